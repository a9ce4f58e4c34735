// Stand-in for CDT's ICDTLaunchConfigurationConstants: the launch configuration attribute keys used here.
package org.eclipse.cdt.debug.core;

/**
 * Keys and values of the C/C++ launch configuration attributes.
 */
public interface ICDTLaunchConfigurationConstants {

	String CDT_LAUNCH_ID = "org.eclipse.cdt.launch"; //$NON-NLS-1$

	/** Name of the project the launched program belongs to. */
	String ATTR_PROJECT_NAME = CDT_LAUNCH_ID + ".PROJECT_ATTR"; //$NON-NLS-1$

	/** Path of the program, absolute or relative to the project. */
	String ATTR_PROGRAM_NAME = CDT_LAUNCH_ID + ".PROGRAM_NAME"; //$NON-NLS-1$

	/** Platform (operating system) the configuration was made for. */
	String ATTR_PLATFORM = CDT_LAUNCH_ID + ".PLATFORM_ATTR"; //$NON-NLS-1$

	/** Path of the post mortem (core or trace) file. */
	String ATTR_COREFILE_PATH = CDT_LAUNCH_ID + ".COREFILE_PATH"; //$NON-NLS-1$

	/** Whether the project is built before the launch, one of the BUILD_BEFORE_LAUNCH values. */
	String ATTR_BUILD_BEFORE_LAUNCH = CDT_LAUNCH_ID + ".ATTR_BUILD_BEFORE_LAUNCH_ATTR"; //$NON-NLS-1$

	int BUILD_BEFORE_LAUNCH_DISABLED = 0;
	int BUILD_BEFORE_LAUNCH_ENABLED = 1;
	int BUILD_BEFORE_LAUNCH_USE_WORKSPACE_SETTING = 2;
}
