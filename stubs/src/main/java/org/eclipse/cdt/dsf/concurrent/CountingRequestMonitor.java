/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;

/**
 * A request monitor that completes once done() has been called as many times as set by
 * {@link #setDoneCount(int)}; done() calls made before that count too. The first failure of the
 * sub-requests is kept as its status.
 */
public class CountingRequestMonitor extends RequestMonitor {

	private int fDoneCounter;
	private boolean fCountSet;

	public CountingRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setDoneCount(int count) {
		boolean complete;
		synchronized (this) {
			fCountSet = true;
			fDoneCounter += count;
			complete = fDoneCounter <= 0;
		}
		if (complete) {
			super.done();
		}
	}

	@Override
	public void done() {
		boolean complete;
		synchronized (this) {
			fDoneCounter--;
			complete = fCountSet && fDoneCounter == 0;
		}
		if (complete) {
			super.done();
		}
	}

	@Override
	public synchronized void setStatus(IStatus status) {
		if (getStatus().isOK() || status.getSeverity() > getStatus().getSeverity()) {
			super.setStatus(status);
		}
	}
}
