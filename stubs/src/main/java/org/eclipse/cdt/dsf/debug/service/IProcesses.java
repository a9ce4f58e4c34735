/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Processes service: the processes the debugger controls.
 */
public interface IProcesses extends IDsfService {
}
