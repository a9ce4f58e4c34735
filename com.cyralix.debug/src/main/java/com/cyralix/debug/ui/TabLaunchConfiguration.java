package com.cyralix.debug.ui;

import com.cyralix.debug.Activator;

import org.eclipse.cdt.launch.ui.CMainTab2;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.launchbar.core.ILaunchBarManager;

/**
 * The class <em>TabLaunchConfiguration</em> is the link between a launch
 * configuration type and its configuration pages.
 * 
 */
public class TabLaunchConfiguration extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Tab order sets the page order in the dialog: main, debugger, startup, then SVD.
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[4];
		tabs[0] = new MainTab(8);
		tabs[1] = new DebugTab(); // DebugTab
		tabs[2] = new StartupTab(); // StartupTab
		tabs[3] = new SVDTab();

		setTabs(tabs);

		// Drop launch configurations whose project no longer exists in the workspace.
		ILaunchBarManager manager = Activator.getService(ILaunchBarManager.class);
		ILaunchConfiguration[] launches = null;
		try {
			launches = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// If the configurations cannot be read, no cleanup is done.
		if (launches == null) {
			return;
		}
		if (launches.length == 0) {
			return;
		}
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		ILaunchConfiguration[] configurations = launches;
		int launchCount = launches.length;
		// Each configuration storing the CDT project attribute is removed from the launch bar
		// manager when it names no project, or when no workspace project has the name it stores.
		// Configurations without the attribute (of other launch types) are left alone.
		for (int i = 0; i < launchCount; i++) {
			ILaunchConfiguration launch = configurations[i];

			boolean existed = false;
			String name = "";
			try {
				// Project name stored by the CDT launch configuration
				if (!launch.hasAttribute("org.eclipse.cdt.launch.PROJECT_ATTR"))
					continue;
				name = launch.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
			} catch (CoreException e) {

				e.printStackTrace();
			}
			// A failed read leaves the name empty, so that configuration is also removed.
			if (name.equals("")) {
				manager.launchConfigurationRemoved(launch);
			} else {

				IProject[] workspaceProjects = projects;
				int projectCount = projects.length;
				for (int j = 0; j < projectCount; j++) {
					IProject project = workspaceProjects[j];
					if (name.equals(project.getName())) {
						existed = true;
						break;
					}
				}
				if (!existed) {
					manager.launchConfigurationRemoved(launch);
				}
			}
		}
	}
}
