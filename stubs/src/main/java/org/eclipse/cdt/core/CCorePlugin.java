// Stand-in for CDT's CCorePlugin: access to the project descriptions of the C model.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

public class CCorePlugin {

	private static final CCorePlugin plugin = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the build configurations of the project, or null if it is not open.
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}
}
