/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

/**
 * A command control that passes each command on to another one after the given number of
 * executor cycles, so that commands queued together reach the debugger together.
 */
public class BufferedCommandControl implements ICommandControl {

	private final ICommandControl fControlDelegate;
	private final Executor fExecutor;
	private final int fDepth;

	public BufferedCommandControl(ICommandControl controlDelegate, Executor executor, int depth) {
		fControlDelegate = controlDelegate;
		fExecutor = executor;
		fDepth = depth;
	}

	@Override
	public <V extends ICommandResult> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		queueCommand(command, rm, fDepth);
	}

	private <V extends ICommandResult> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm, int cycles) {
		if (cycles <= 0) {
			fControlDelegate.queueCommand(command, rm);
		} else {
			fExecutor.execute(() -> queueCommand(command, rm, cycles - 1));
		}
	}

	@Override
	public void addEventListener(IEventListener listener) {
		fControlDelegate.addEventListener(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		fControlDelegate.removeEventListener(listener);
	}
}
