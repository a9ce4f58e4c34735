/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

/**
 * A request monitor whose handlers run in the thread that calls done().
 */
public class ImmediateRequestMonitor extends RequestMonitor {

	public ImmediateRequestMonitor() {
		this(null);
	}

	public ImmediateRequestMonitor(RequestMonitor parentRequestMonitor) {
		super(ImmediateExecutor.getInstance(), parentRequestMonitor);
	}
}
