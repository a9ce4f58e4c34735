/*
 * Stand-in for CDT's MI interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

/**
 * Processes service of GDB/MI.
 */
public interface IMIProcesses extends IProcesses {

	/**
	 * Returns the context of GDB's thread group of the given id.
	 */
	IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc, String groupId);
}
