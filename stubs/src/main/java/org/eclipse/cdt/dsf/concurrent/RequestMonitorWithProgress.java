/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A request monitor with a progress monitor; cancelling the progress monitor cancels the request.
 */
public class RequestMonitorWithProgress extends RequestMonitor {

	private final IProgressMonitor fProgressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		fProgressMonitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	@Override
	public synchronized boolean isCanceled() {
		return super.isCanceled() || fProgressMonitor.isCanceled();
	}
}
