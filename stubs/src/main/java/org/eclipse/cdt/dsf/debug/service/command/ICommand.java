/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A command sent to the debugger, with the type of its result.
 */
public interface ICommand<V extends ICommandResult> {

	IDMContext getContext();
}
