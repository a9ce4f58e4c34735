/*
 * Stand-in for CDT's DSF-GDB interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;

/**
 * Processes service of GDB.
 */
public interface IGDBProcesses extends IMIProcesses {

	/**
	 * Tells through the monitor's data whether the process can be restarted.
	 */
	void canRestart(IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm);

	/**
	 * Restarts the process.
	 *
	 * @param attributes the launch configuration's attributes
	 */
	void restart(IContainerDMContext containerDmc, Map<String, Object> attributes,
			DataRequestMonitor<IContainerDMContext> rm);
}
