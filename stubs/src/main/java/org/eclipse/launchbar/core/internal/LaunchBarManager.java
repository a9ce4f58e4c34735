// Stand-in for CDT Launch Bar's LaunchBarManager: keeps the list of configurations the bar offers.
package org.eclipse.launchbar.core.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.launchbar.core.ILaunchBarManager;

/**
 * The launch bar manager service (declared in OSGI-INF/launchbar.xml). It starts with the saved
 * launch configurations, adds new ones and drops removed ones.
 */
public class LaunchBarManager implements ILaunchBarManager {

	private final Set<ILaunchConfiguration> configurations = new LinkedHashSet<>();

	/** Called by Declarative Services when the service is first used. */
	public void activate() {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		launchManager.addLaunchConfigurationListener(this);
		try {
			synchronized (configurations) {
				configurations.addAll(Arrays.asList(launchManager.getLaunchConfigurations()));
			}
		} catch (CoreException e) {
			Platform.getLog(LaunchBarManager.class).log(e.getStatus());
		}
	}

	/** Called by Declarative Services when the service goes away. */
	public void deactivate() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchConfigurationListener(this);
	}

	@Override
	public void launchConfigurationAdded(ILaunchConfiguration configuration) {
		if (!configuration.isWorkingCopy()) {
			synchronized (configurations) {
				configurations.add(configuration);
			}
		}
	}

	@Override
	public void launchConfigurationChanged(ILaunchConfiguration configuration) {
		// The bar lists configurations by identity; a change does not alter the list.
	}

	@Override
	public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
		synchronized (configurations) {
			configurations.remove(configuration);
		}
	}
}
