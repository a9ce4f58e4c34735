/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;

/**
 * A DSF executor running everything on one daemon thread. Exceptions thrown by the runnables are
 * logged, as nobody else would see them.
 */
public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	private volatile Thread fThread;

	public DefaultDsfExecutor(String name) {
		super(1);
		setThreadFactory(r -> {
			Thread t = new Thread(r, "DSF Executor - " + name); //$NON-NLS-1$
			t.setDaemon(true);
			fThread = t;
			return t;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
			try {
				((Future<?>) r).get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (CancellationException | InterruptedException e) {
				// not an error of the runnable
			}
		}
		if (t != null) {
			GdbPlugin.log(t);
		}
	}
}
