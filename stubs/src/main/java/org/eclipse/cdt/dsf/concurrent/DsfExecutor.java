/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The single-threaded executor of a DSF session. Service state is only touched on its thread.
 */
public interface DsfExecutor extends ScheduledExecutorService {

	/**
	 * Returns whether the calling thread is this executor's thread.
	 */
	boolean isInExecutorThread();
}
