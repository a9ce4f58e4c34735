/*
 * Stand-in for CDT's MI interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

/**
 * A GDB thread.
 */
public interface IMIExecutionDMContext extends IExecutionDMContext {
}
