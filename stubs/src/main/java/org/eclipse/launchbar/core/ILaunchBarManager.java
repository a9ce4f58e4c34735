// Stand-in for CDT Launch Bar's ILaunchBarManager: the launch bar's view of the launch configurations.
package org.eclipse.launchbar.core;

import org.eclipse.debug.core.ILaunchConfigurationListener;

/**
 * The launch bar manager, an OSGi service; launchConfigurationRemoved drops a configuration from the bar.
 */
public interface ILaunchBarManager extends ILaunchConfigurationListener {
}
