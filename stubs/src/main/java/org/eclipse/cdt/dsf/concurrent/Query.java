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

import org.eclipse.core.runtime.CoreException;

/**
 * Lets a client thread wait for an asynchronous request: submit the query to the DSF executor,
 * then call get(). A failed request makes get() throw an ExecutionException whose cause is a
 * CoreException carrying the request's status.
 */
public abstract class Query<V> implements Runnable, Future<V> {

	private final CountDownLatch fDone = new CountDownLatch(1);
	private volatile boolean fCancelled;
	private volatile boolean fStarted;
	private V fResult;
	private Throwable fException;

	/**
	 * Starts the request; it must complete the given monitor.
	 */
	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		if (fStarted || fCancelled) {
			return;
		}
		fStarted = true;
		DataRequestMonitor<V> rm = new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				synchronized (Query.this) {
					if (isSuccess()) {
						fResult = getData();
					} else {
						fException = new CoreException(getStatus());
					}
				}
				fDone.countDown();
			}
		};
		try {
			execute(rm);
		} catch (RuntimeException e) {
			fException = e;
			fDone.countDown();
		}
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fDone.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fDone.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private synchronized V result() throws ExecutionException {
		if (fCancelled) {
			throw new CancellationException();
		}
		if (fException != null) {
			throw new ExecutionException(fException);
		}
		return fResult;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (fDone.getCount() == 0) {
			return false;
		}
		fCancelled = true;
		fDone.countDown();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCancelled;
	}

	@Override
	public boolean isDone() {
		return fDone.getCount() == 0;
	}
}
