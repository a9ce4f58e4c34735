/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Creates the services of a GDB session through the launch's service factory and initializes them
 * in turn: backend (starts GDB), command control, processes, run control, expressions and
 * breakpoints manager.
 */
public class ServicesLaunchSequence extends Sequence {

	private final DsfSession fSession;
	private final GdbLaunch fLaunch;

	public ServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
		super(session.getExecutor(), pm, "Initializing debugger services", //$NON-NLS-1$
				"Aborting debugger services initialization"); //$NON-NLS-1$
		fSession = session;
		fLaunch = launch;
	}

	@Override
	public Step[] getSteps() {
		return new Step[] { startService(IGDBBackend.class), startService(IGDBControl.class),
				startService(IGDBProcesses.class), startService(IRunControl.class), startService(IExpressions.class),
				startService(MIBreakpointsManager.class) };
	}

	private Step startService(final Class<?> serviceType) {
		return new Step() {
			@Override
			public void execute(RequestMonitor rm) {
				Object service = fLaunch.getServiceFactory().createService(serviceType, fSession,
						fLaunch.getLaunchConfiguration());
				if (service instanceof IDsfService) {
					((IDsfService) service).initialize(rm);
				} else {
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
							"No service for " + serviceType.getName(), null)); //$NON-NLS-1$
					rm.done();
				}
			}
		};
	}
}
