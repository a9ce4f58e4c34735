package com.cyralix.debug.dsf;

import com.cyralix.debug.GdbServerDebugUtil;
import com.cyralix.debug.ui.PeripheralsView;

import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * Delegate of the launch type com.cyralix.debug.launchConfigurationType. Debug and run launches
 * both start a GDB session with this plug-in's services; GdbExtendedControl's final launch
 * sequence then starts the GDB server, connects GDB to it and prepares the target (in run mode it
 * lets the target run and ends the session).
 */
public class GdbExtendedLaunchDelegate extends GdbLaunchDelegate {

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// the Peripherals view reads the SVD file of the running launch
		GdbServerDebugUtil.SVDFilePath = config.getAttribute("com.cyralix.debug.launch.svdpath", "");
		PeripheralsView.onSVDFilePathChanged();
		launchDebugger(config, launch, monitor);
	}

	@Override
	protected GdbLaunch createGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator)
			throws CoreException {
		return new GdbExtendedLaunch(configuration, mode, locator);
	}

	@Override
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return new DebugServicesFactory(version, config);
	}

	@Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor progressMonitor) {
		return new DSFServicesLaunchSequence(session, (GdbLaunch) launch, progressMonitor);
	}
}
