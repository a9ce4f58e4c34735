/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Run control service: execution state of the target's threads and processes, and the events
 * announcing its changes.
 */
public interface IRunControl extends IDsfService {

	/**
	 * A thread or a process (container) that can run and stop.
	 */
	interface IExecutionDMContext extends IDMContext {
	}

	/**
	 * A process: an execution context holding threads.
	 */
	interface IContainerDMContext extends IExecutionDMContext {
	}

	enum StateChangeReason {
		USER_REQUEST
	}

	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
		StateChangeReason getReason();
	}

	interface IContainerSuspendedDMEvent extends ISuspendedDMEvent {
	}

	interface IContainerResumedDMEvent extends IResumedDMEvent {
	}

	interface IExitedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	boolean isSuspended(IExecutionDMContext context);
}
