/*
 * Stand-in for CDT's DSF-GDB interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.util.Properties;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

/**
 * The command control of a GDB session.
 */
public interface IGDBControl extends IMICommandControl {

	/**
	 * Sets the environment of the programs GDB starts; clear first removes the inherited one.
	 */
	void setEnvironment(Properties props, boolean clear, RequestMonitor requestMonitor);

	/**
	 * Runs the final launch sequence, once all services are started.
	 */
	void completeInitialization(RequestMonitorWithProgress rm);
}
