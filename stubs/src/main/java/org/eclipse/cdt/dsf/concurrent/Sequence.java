/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Runs its steps one after the other on the executor: each step gets a monitor, and the next step
 * starts when it completes. A failed step rolls back the steps done before it, in reverse order,
 * and fails the sequence. The sequence's request monitor is completed at the end either way, and
 * {@link #get()} lets another thread wait for it.
 */
public abstract class Sequence implements Runnable, Future<Object> {

	/**
	 * One step of a sequence.
	 */
	public static class Step {

		public void execute(RequestMonitor rm) {
			rm.done();
		}

		public void rollBack(RequestMonitor rm) {
			rm.done();
		}

		public int getTaskSize() {
			return 1;
		}
	}

	private final DsfExecutor fExecutor;
	private final RequestMonitor fRequestMonitor;
	private final IProgressMonitor fProgressMonitor;
	private final String fTaskName;
	private final CountDownLatch fDone = new CountDownLatch(1);
	private Step[] fSteps;
	private boolean fStarted;
	private volatile boolean fCancelled;
	private volatile IStatus fStatus = Status.OK_STATUS;

	public Sequence(DsfExecutor executor, RequestMonitor rm) {
		this(executor, "", rm, null); //$NON-NLS-1$
	}

	public Sequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName) {
		this(executor, taskName, null, pm);
	}

	public Sequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName, String rollbackTaskName) {
		this(executor, taskName, rm, rm.getProgressMonitor());
	}

	private Sequence(DsfExecutor executor, String taskName, RequestMonitor rm, IProgressMonitor pm) {
		fExecutor = executor;
		fRequestMonitor = rm;
		fProgressMonitor = pm != null ? pm : new NullProgressMonitor();
		fTaskName = taskName;
	}

	public abstract Step[] getSteps();

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	/**
	 * Starts the sequence; called away from the executor thread it is submitted to the executor.
	 */
	@Override
	public void run() {
		if (!fExecutor.isInExecutorThread()) {
			fExecutor.execute(this);
			return;
		}
		if (fStarted) {
			return;
		}
		fStarted = true;
		if (fCancelled) {
			finish(Status.CANCEL_STATUS);
			return;
		}
		fSteps = getSteps();
		int total = 0;
		for (Step step : fSteps) {
			total += step.getTaskSize();
		}
		fProgressMonitor.beginTask(fTaskName, total);
		executeStep(0);
	}

	private void executeStep(final int index) {
		if (index == fSteps.length) {
			finish(Status.OK_STATUS);
			return;
		}
		if (fCancelled || fProgressMonitor.isCanceled()) {
			rollBack(index - 1, Status.CANCEL_STATUS);
			return;
		}
		try {
			fSteps[index].execute(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleCompleted() {
					fProgressMonitor.worked(fSteps[index].getTaskSize());
					if (isSuccess()) {
						executeStep(index + 1);
					} else {
						rollBack(index - 1, isCanceled() ? Status.CANCEL_STATUS : getStatus());
					}
				}
			});
		} catch (RuntimeException e) {
			rollBack(index - 1, new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
					"Unhandled exception in sequence step " + index, e)); //$NON-NLS-1$
		}
	}

	private void rollBack(final int index, final IStatus failure) {
		if (index < 0) {
			finish(failure);
			return;
		}
		fSteps[index].rollBack(new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				rollBack(index - 1, failure);
			}
		});
	}

	private void finish(IStatus status) {
		fStatus = status;
		fProgressMonitor.done();
		fDone.countDown();
		if (fRequestMonitor != null) {
			if (status.getSeverity() == IStatus.CANCEL) {
				fRequestMonitor.cancel();
			}
			fRequestMonitor.setStatus(status);
			fRequestMonitor.done();
		}
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		fDone.await();
		return result();
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fDone.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private Object result() throws ExecutionException {
		if (fStatus.getSeverity() == IStatus.CANCEL) {
			throw new CancellationException();
		}
		if (fStatus.getSeverity() == IStatus.ERROR) {
			throw new ExecutionException(new CoreException(fStatus));
		}
		return null;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}
		fCancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCancelled && isDone();
	}

	@Override
	public boolean isDone() {
		return fDone.getCount() == 0;
	}
}
