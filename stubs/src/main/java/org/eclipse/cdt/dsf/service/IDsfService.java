/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

/**
 * A DSF service: an OSGi service registered for one DSF session, used on the session's executor.
 */
public interface IDsfService {

	/**
	 * The service property holding the id of the service's session.
	 */
	String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IService.session_id"; //$NON-NLS-1$

	DsfExecutor getExecutor();

	Dictionary<String, ?> getProperties();

	void initialize(RequestMonitor requestMonitor);

	void shutdown(RequestMonitor requestMonitor);

	boolean isRegistered();

	/**
	 * Returns the order in which the service was created in its session.
	 */
	int getStartupNumber();
}
