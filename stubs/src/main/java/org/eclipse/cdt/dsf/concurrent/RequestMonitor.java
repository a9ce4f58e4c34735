/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion callback of an asynchronous request. The requester creates it, the request calls
 * {@link #done()} exactly once, and the handlers then run on the monitor's executor. By default a
 * success completes the parent monitor and a failure passes its status on to the parent.
 */
public class RequestMonitor {

	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fDone;
	private boolean fCanceled;

	/**
	 * @param executor the executor running the handlers; null runs them in the thread calling done()
	 * @param parentRequestMonitor the monitor completed by the default handlers, may be null
	 */
	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor != null ? executor : ImmediateExecutor.getInstance();
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public synchronized boolean isSuccess() {
		return !isCanceled() && fStatus.getSeverity() <= IStatus.INFO;
	}

	public synchronized void cancel() {
		fCanceled = true;
	}

	public synchronized boolean isCanceled() {
		return fCanceled;
	}

	/**
	 * Marks the request complete and runs {@link #handleCompleted()} on the executor. A second
	 * call is an error.
	 */
	public void done() {
		synchronized (this) {
			if (fDone) {
				throw new IllegalStateException("RequestMonitor: " + this + ", done() method called more than once"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			fDone = true;
		}
		try {
			fExecutor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			handleRejectedExecutionException();
		}
	}

	/**
	 * Called when the executor no longer takes runnables (the session has ended).
	 */
	protected void handleRejectedExecutionException() {
		GdbPlugin.log(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
				"Request for monitor: '" + this + "' resulted in a rejected execution exception.", null)); //$NON-NLS-1$ //$NON-NLS-2$
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					IDsfStatusConstants.INTERNAL_ERROR, "Executor shut down", null)); //$NON-NLS-1$
			fParentRequestMonitor.done();
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	protected void handleSuccess() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.done();
		}
	}

	protected void handleFailure() {
		if (isCanceled()) {
			handleCancel();
		} else if (getStatus().getSeverity() == IStatus.ERROR) {
			handleError();
		} else {
			handleWarning();
		}
	}

	protected void handleError() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		} else {
			GdbPlugin.log(getStatus());
		}
	}

	protected void handleWarning() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		}
	}

	protected void handleCancel() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.cancel();
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " [" + getStatus() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
