/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * Runs each runnable at once in the calling thread.
 */
public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor fInstance = new ImmediateExecutor();

	public static Executor getInstance() {
		return fInstance;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
