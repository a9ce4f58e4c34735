/*
 * Processes service for GDB 7.2.1 and later that swaps the restart sequence for
 * ResetProcessSequence. A first start keeps the inherited sequence.
 */
package com.cyralix.debug.dsf;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_2_1;
import org.eclipse.cdt.dsf.service.DsfSession;

public class GdbExtendedProcesses extends GDBProcesses_7_2_1 {

	public GdbExtendedProcesses(DsfSession session) {
		super(session);
	}
	
	@Override
	protected Sequence getStartOrRestartProcessSequence(
			final DsfExecutor executor,
			final IRunControl.IContainerDMContext containerDmc,
            final Map<String, Object> attributes,
            final boolean restart,
            final DataRequestMonitor<IRunControl.IContainerDMContext> rm)
    {
		// Example: restart true returns a ResetProcessSequence built from the same executor,
		// container, attributes and monitor; false defers to GDBProcesses_7_2_1.
		if(restart) {
	        return new ResetProcessSequence(executor, containerDmc, attributes, restart, rm);
		}else {
			return super.getStartOrRestartProcessSequence(executor, containerDmc, attributes, restart, rm);
		}
	}
}
