// Stand-in for CDT's IConfiguration: a managed build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	/** The tool that builds the final artifact (the linker). */
	ITool calculateTargetTool();
}
