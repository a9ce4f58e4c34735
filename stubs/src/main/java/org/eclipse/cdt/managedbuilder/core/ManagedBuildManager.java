// Stand-in for CDT's ManagedBuildManager: no project here carries managed build settings.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public class ManagedBuildManager {

	/**
	 * Returns the managed build configuration behind the description: always null, as CDT does
	 * for a configuration that is not a managed build.
	 */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		return null;
	}
}
