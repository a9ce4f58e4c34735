/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

/**
 * Receives the debugger's asynchronous output (records not answering a command).
 */
public interface IEventListener {

	void eventReceived(Object output);
}
