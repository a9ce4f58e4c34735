// Stand-in for CDT's LaunchUIPlugin: the C/C++ launch UI's workbench and log.
package org.eclipse.cdt.launch.internal.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class LaunchUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.launch"; //$NON-NLS-1$

	private static final LaunchUIPlugin plugin = new LaunchUIPlugin();

	public static LaunchUIPlugin getDefault() {
		return plugin;
	}

	public IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	/** The stand-in's launch UI opens no dialog of its own, so it needs no shell. */
	public static void setDialogShell(Shell shell) {
	}

	/**
	 * Writes the exception to the platform log, with its own status for a CoreException.
	 */
	public static void log(Throwable e) {
		IStatus status = e instanceof CoreException ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
		Platform.getLog(LaunchUIPlugin.class).log(status);
	}
}
