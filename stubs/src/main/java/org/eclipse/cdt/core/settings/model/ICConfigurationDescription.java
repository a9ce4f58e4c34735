// Stand-in for CDT's ICConfigurationDescription: one build configuration of a project.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	String getName();
}
