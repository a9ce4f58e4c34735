/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.service;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Finds the OSGi services of one DSF session, by class, and releases them on dispose().
 */
public class DsfServicesTracker {

	private final BundleContext fBundleContext;
	private final String fSessionId;
	private final Map<String, ServiceReference<?>> fReferences = new HashMap<>();
	private final Map<ServiceReference<?>, Object> fServices = new HashMap<>();
	private boolean fDisposed;

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fBundleContext = bundleContext;
		fSessionId = sessionId;
	}

	/**
	 * Returns a service of the given class registered for the session, or null.
	 */
	public <V> V getService(Class<V> serviceClass) {
		return getService(serviceClass, null);
	}

	/**
	 * Returns a service of the given class registered for the session and matching the extra
	 * OSGi filter (may be null), or null.
	 */
	public synchronized <V> V getService(Class<V> serviceClass, String filter) {
		if (fDisposed || fBundleContext == null) {
			return null;
		}
		String key = serviceClass.getName() + (filter != null ? filter : ""); //$NON-NLS-1$
		ServiceReference<?> ref = fReferences.get(key);
		if (ref == null || ref.getBundle() == null) {
			String sessionFilter = "(" + IDsfService.PROP_SESSION_ID + "=" + fSessionId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (filter != null) {
				sessionFilter = "(&" + sessionFilter + filter + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			ServiceReference<?>[] refs;
			try {
				refs = fBundleContext.getServiceReferences(serviceClass.getName(), sessionFilter);
			} catch (InvalidSyntaxException | IllegalStateException e) {
				return null;
			}
			if (refs == null || refs.length == 0) {
				return null;
			}
			ref = refs[0];
			fReferences.put(key, ref);
		}
		Object service = fServices.get(ref);
		if (service == null) {
			service = fBundleContext.getService(ref);
			if (service == null) {
				return null;
			}
			fServices.put(ref, service);
		}
		return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
	}

	public synchronized void dispose() {
		for (ServiceReference<?> ref : fServices.keySet()) {
			try {
				fBundleContext.ungetService(ref);
			} catch (IllegalStateException e) {
				// the bundle has stopped
			}
		}
		fServices.clear();
		fReferences.clear();
		fDisposed = true;
	}
}
