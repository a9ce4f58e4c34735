/*
 * Builds the launch step list from the standard service launch steps and appends two more. The
 * first creates the MI breakpoints synchronizer through the launch's service factory and
 * initializes it. The second creates the variable manager service the same way and initializes it.
 * A sequence runs its steps in array order, so both extra services start only after every standard
 * service has been initialized.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.liveexpressions.IGDBVarManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.ServicesLaunchSequence;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extends the standard service launch steps with the breakpoints synchronizer
 * and the variable manager service.
 */
public class DSFServicesLaunchSequence extends ServicesLaunchSequence {

	/**
	 * Kept because the added steps need the launch's service factory, session and launch
	 * configuration when they run.
	 */
	private GdbLaunch fLaunch;
	
	public DSFServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
		super(session, launch, pm);
		fLaunch = launch;
	}

	@Override
	public Step[] getSteps() {
		// The base array is copied into an ArrayList because the list returned by Arrays.asList
		// has a fixed size, and the add calls below would throw on it.
		final List<Step> steps = new ArrayList<Step>(Arrays.asList(super.getSteps()));
		steps.add(new Step() {
			@Override
			public void execute(RequestMonitor rm) {
					fLaunch.getServiceFactory().createService(MIBreakpointsSynchronizer.class, fLaunch.getSession()).initialize(rm);
			}
		});
		try {
			steps.add(new Step() {
				@Override
				public void execute(RequestMonitor rm) {
					// The launch configuration is passed as an extra argument because
					// DebugServicesFactory builds GDBVarManagerService only when an
					// ILaunchConfiguration is among the optional arguments.
					IGDBVarManagerService theService = fLaunch
							.getServiceFactory().createService(
									IGDBVarManagerService.class,
									fLaunch.getSession(),
									fLaunch.getLaunchConfiguration());
					// When the factory yields null, the step completes its own monitor, so the
					// sequence still moves on instead of stalling.
					if (theService != null)
						theService.initialize(rm);
					else
						rm.done();
				}
			});
		} catch (Exception e1) {
		}
		return steps.toArray(new Step[steps.size()]);
	}

	@Override
	public void run() {
		super.run();
	}
}
