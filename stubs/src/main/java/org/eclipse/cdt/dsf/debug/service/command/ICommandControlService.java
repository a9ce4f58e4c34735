/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * A command control that is a DSF service.
 */
public interface ICommandControlService extends ICommandControl, IDsfService {

	/**
	 * The context of the debugger itself, root of the session's contexts.
	 */
	interface ICommandControlDMContext extends IDMContext {
	}

	/**
	 * Sent when the debugger has gone away.
	 */
	interface ICommandControlShutdownDMEvent extends IDMEvent<ICommandControlDMContext> {
	}

	ICommandControlDMContext getContext();

	boolean isActive();
}
