// Stand-in for CDT's CoreModel: every open workspace project is a C project.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.model.CProject;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.core.resources.IProject;

public class CoreModel {

	private static final CoreModel model = new CoreModel();

	public static CoreModel getDefault() {
		return model;
	}

	/**
	 * Returns the C project of the given project (a handle, which exists while the project is
	 * open), or null for null.
	 */
	public ICProject create(IProject project) {
		return project == null ? null : new CProject(project);
	}

	/**
	 * Returns the build configurations of the project, or null if it is not open.
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		return project != null && project.isOpen() ? new CProjectDescription(project) : null;
	}
}
