/*
 * Stand-in for CDT's DSF-GDB interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Properties;

import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The GDB process of a session and the launch settings it was started with.
 */
public interface IGDBBackend extends IDsfService {

	/**
	 * Returns GDB's working directory, or null if none is set and there is no project.
	 */
	IPath getGDBWorkingDirectory() throws CoreException;

	boolean getClearEnvironment() throws CoreException;

	Properties getEnvironmentVariables() throws CoreException;

	/**
	 * Returns the program to debug; the empty path if none is set.
	 */
	IPath getProgramPath();

	SessionType getSessionType();

	boolean getIsAttachSession();

	/**
	 * Returns the GDB process, or null while it is not started.
	 */
	Process getProcess();
}
