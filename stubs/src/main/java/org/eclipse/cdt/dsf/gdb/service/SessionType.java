/*
 * Stand-in for CDT's DSF-GDB enum of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

/**
 * The kind of a GDB debug session.
 */
public enum SessionType {
	LOCAL, REMOTE, CORE
}
