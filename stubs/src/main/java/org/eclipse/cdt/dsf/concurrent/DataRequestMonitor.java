/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * A request monitor that also carries the request's result.
 */
public class DataRequestMonitor<V> extends RequestMonitor {

	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}
}
