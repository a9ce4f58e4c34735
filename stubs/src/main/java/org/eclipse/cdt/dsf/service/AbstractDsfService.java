/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Base of DSF services: session, executor, a services tracker between initialize() and
 * shutdown(), and the OSGi registration under the session's id.
 */
public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession fSession;
	private final int fStartupNumber;
	private DsfServicesTracker fTracker;
	private ServiceRegistration<?> fRegistration;
	private Dictionary<String, String> fProperties = new Hashtable<>();

	public AbstractDsfService(DsfSession session) {
		fSession = session;
		fStartupNumber = session.getAndIncrementServiceStartupCounter();
	}

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public Dictionary<String, ?> getProperties() {
		return fProperties;
	}

	@Override
	public int getStartupNumber() {
		return fStartupNumber;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(getBundleContext(), fSession.getId());
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		if (fTracker != null) {
			fTracker.dispose();
			fTracker = null;
		}
		rm.done();
	}

	@Override
	public boolean isRegistered() {
		return fRegistration != null;
	}

	/**
	 * Returns the bundle context used to register the service and to find the other services.
	 */
	protected abstract BundleContext getBundleContext();

	protected DsfServicesTracker getServicesTracker() {
		return fTracker;
	}

	/**
	 * Registers the service under the given class names, IDsfService and its own class, with the
	 * given properties plus the session id.
	 */
	protected void register(String[] classes, Dictionary<String, String> properties) {
		List<String> names = new ArrayList<>();
		for (String name : classes) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		for (String name : new String[] { IDsfService.class.getName(), getClass().getName() }) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		properties.put(PROP_SESSION_ID, fSession.getId());
		fProperties = properties;
		fRegistration = getBundleContext().registerService(names.toArray(new String[names.size()]), this, properties);
	}

	protected void unregister() {
		if (fRegistration != null) {
			try {
				fRegistration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered with its bundle
			}
			fRegistration = null;
		}
	}
}
