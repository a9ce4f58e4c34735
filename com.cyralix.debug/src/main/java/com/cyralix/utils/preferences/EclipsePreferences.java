package com.cyralix.utils.preferences;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;

/**
 * Reads a project's preferences under one qualifier, stored in the project's
 * .settings/&lt;qualifier&gt;.prefs file.
 */
public class EclipsePreferences {

	/**
	 * Key of the SVD file name of the project's MCU.
	 */
	public static final String KEY_MCU_SVD = "mcu.svd";

	private final String qualifier;

	public EclipsePreferences(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * Returns the trimmed value of the key, or null if the project is null or closed or the key
	 * has no non-empty value.
	 */
	public String get(IProject project, String key) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		String value = new ProjectScope(project).getNode(qualifier).get(key, "").trim();
		return value.isEmpty() ? null : value;
	}

	/**
	 * Returns the SVD file name set for the project's MCU, or null.
	 */
	public String getMCUTargetSVD(IProject project) {
		return get(project, KEY_MCU_SVD);
	}
}
