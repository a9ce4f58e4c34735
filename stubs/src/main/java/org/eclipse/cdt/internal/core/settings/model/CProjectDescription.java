// Stand-in for CDT's CProjectDescription: a project's build configurations, taken from the
// project's own build configurations; the unnamed default one is called "Debug".
package org.eclipse.cdt.internal.core.settings.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CProjectDescription implements ICProjectDescription {

	private static final String DEFAULT_NAME = "Debug"; //$NON-NLS-1$

	private ICConfigurationDescription[] configurations;
	private ICConfigurationDescription active;

	public CProjectDescription(IProject project) {
		try {
			// The configurations come from the platform's build configurations of the project,
			// whereas CDT's description loads them from the project's stored CDT settings.
			IBuildConfiguration[] configs = project.getBuildConfigs();
			IBuildConfiguration activeConfig = project.getActiveBuildConfig();
			configurations = new ICConfigurationDescription[configs.length];
			for (int i = 0; i < configs.length; i++) {
				configurations[i] = new Configuration(configs[i].getName());
				if (configs[i].equals(activeConfig)) {
					active = configurations[i];
				}
			}
		} catch (CoreException e) {
			configurations = new ICConfigurationDescription[] { new Configuration("") }; //$NON-NLS-1$
		}
		if (active == null) {
			active = configurations[0];
		}
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return active;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations;
	}

	private record Configuration(String name) implements ICConfigurationDescription {

		@Override
		public String getName() {
			return name.isEmpty() ? DEFAULT_NAME : name;
		}
	}
}
