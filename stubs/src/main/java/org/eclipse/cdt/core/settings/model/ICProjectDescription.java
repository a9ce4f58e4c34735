// Stand-in for CDT's ICProjectDescription: the build configurations of a project.
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {

	ICConfigurationDescription getActiveConfiguration();

	ICConfigurationDescription[] getConfigurations();
}
