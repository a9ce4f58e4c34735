/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches a GDB debug session: a GdbLaunch, the services started by the services sequence, GDB's
 * console in the launch, then the command control's final launch sequence. Any failure shuts the
 * session down. The subclass launches (calling launchDebugger) and makes the launch, the service
 * factory and the services sequence.
 */
public abstract class GdbLaunchDelegate extends LaunchConfigurationDelegate {

	public static final String GDB_DEBUG_MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return createGdbLaunch(configuration, mode, null);
	}

	/**
	 * CDT's delegate builds a GdbLaunch from these three arguments itself; this stub leaves the
	 * method abstract, so each subclass must supply it.
	 */
	protected abstract GdbLaunch createGdbLaunch(ILaunchConfiguration configuration, String mode,
			ISourceLocator locator) throws CoreException;

	/**
	 * Starts the services and runs the final launch sequence, waiting for both.
	 */
	protected void launchDebugger(ILaunchConfiguration config, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		SubMonitor sub = SubMonitor.convert(monitor, "Launching debugger session", 10); //$NON-NLS-1$
		final GdbLaunch gdbLaunch = (GdbLaunch) launch;
		final DsfSession session = gdbLaunch.getSession();
		try {
			gdbLaunch.setServiceFactory(newServiceFactory(config, LaunchUtils.getGDBVersion(config)));
			Sequence servicesSequence = getServicesSequence(session, gdbLaunch, sub.newChild(3));
			session.getExecutor().execute(servicesSequence);
			servicesSequence.get();
			gdbLaunch.addCLIProcess(LaunchUtils.getGDBPath(config));

			final IProgressMonitor finalMonitor = sub.newChild(7);
			Query<Object> initialization = new Query<Object>() {
				@Override
				protected void execute(final DataRequestMonitor<Object> rm) {
					DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), session.getId());
					IGDBControl control = tracker.getService(IGDBControl.class);
					tracker.dispose();
					if (control == null) {
						rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
								"No GDB command control", null)); //$NON-NLS-1$
						rm.done();
						return;
					}
					control.completeInitialization(
							new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), finalMonitor) {
								@Override
								protected void handleCompleted() {
									if (isCanceled()) {
										rm.cancel();
									}
									rm.setStatus(getStatus());
									rm.done();
								}
							});
				}
			};
			session.getExecutor().execute(initialization);
			initialization.get();
		} catch (ExecutionException e) {
			gdbLaunch.shutdownSession(new ImmediateRequestMonitor());
			if (e.getCause() instanceof CoreException) {
				throw (CoreException) e.getCause();
			}
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Error launching GDB", e.getCause())); //$NON-NLS-1$
		} catch (CancellationException | InterruptedException e) {
			gdbLaunch.shutdownSession(new ImmediateRequestMonitor());
		} catch (CoreException | RuntimeException e) {
			gdbLaunch.shutdownSession(new ImmediateRequestMonitor());
			throw e;
		}
	}

	/**
	 * In CDT this returns a GdbDebugServicesFactory for the version and configuration; here each
	 * subclass must build the factory.
	 */
	protected abstract IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version);

	/**
	 * In CDT this returns a ServicesLaunchSequence over the session and launch; this stub makes
	 * subclasses supply one.
	 */
	protected abstract Sequence getServicesSequence(DsfSession session, ILaunch launch,
			IProgressMonitor progressMonitor);
}
