// Stand-in for CDT Launch Bar's LaunchBarManager: the stand-in shows no launch bar, so there is no list to keep.
package org.eclipse.launchbar.core.internal;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.launchbar.core.ILaunchBarManager;

/**
 * The launch bar manager service (declared in OSGI-INF/launchbar.xml).
 */
public class LaunchBarManager implements ILaunchBarManager {

	@Override
	public void launchConfigurationAdded(ILaunchConfiguration configuration) {
	}

	@Override
	public void launchConfigurationChanged(ILaunchConfiguration configuration) {
	}

	@Override
	public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
	}
}
