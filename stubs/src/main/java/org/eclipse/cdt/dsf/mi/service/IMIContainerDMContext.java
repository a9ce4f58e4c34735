/*
 * Stand-in for CDT's MI interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;

/**
 * A GDB inferior (thread group).
 */
public interface IMIContainerDMContext extends IContainerDMContext {

	/**
	 * Returns GDB's thread group id, e.g. "i1".
	 */
	String getGroupId();
}
