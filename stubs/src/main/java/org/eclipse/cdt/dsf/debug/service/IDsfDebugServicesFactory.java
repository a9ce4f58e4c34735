/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Creates the services of a debug session.
 */
public interface IDsfDebugServicesFactory {

	/**
	 * Returns a new service of the given type, or null if the factory has none.
	 */
	<V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments);
}
