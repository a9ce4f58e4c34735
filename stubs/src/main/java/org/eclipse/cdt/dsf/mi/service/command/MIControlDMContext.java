/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

/**
 * The context of a GDB command control: the root of its session's contexts.
 */
public class MIControlDMContext extends AbstractDMContext implements ICommandControlDMContext {

	private final String fCommandControlId;

	public MIControlDMContext(String sessionId, String commandControlId) {
		super(sessionId, new IDMContext[0]);
		fCommandControlId = commandControlId;
	}

	@Override
	public boolean equals(Object obj) {
		return baseEquals(obj) && fCommandControlId.equals(((MIControlDMContext) obj).fCommandControlId);
	}

	@Override
	public int hashCode() {
		return baseHashCode() + fCommandControlId.hashCode();
	}

	@Override
	public String toString() {
		return getSessionId() + ".control(" + fCommandControlId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
