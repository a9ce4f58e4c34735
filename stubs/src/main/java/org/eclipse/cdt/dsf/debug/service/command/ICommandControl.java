/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

/**
 * Sends commands to the debugger.
 */
public interface ICommandControl {

	/**
	 * Sends the command; the monitor gets its result, and an error status if the debugger
	 * rejected it.
	 */
	<V extends ICommandResult> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);

	void addEventListener(IEventListener listener);

	void removeEventListener(IEventListener listener);
}
