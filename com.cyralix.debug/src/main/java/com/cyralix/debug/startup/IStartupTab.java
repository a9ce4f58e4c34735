/*
 * Lets callers reach the underlying Eclipse launch configuration tab and apply default attributes
 * to a working copy.
 */
package com.cyralix.debug.startup;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

public interface IStartupTab {

    public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab();

    public void doSetDefaults(ILaunchConfigurationWorkingCopy config);
}
