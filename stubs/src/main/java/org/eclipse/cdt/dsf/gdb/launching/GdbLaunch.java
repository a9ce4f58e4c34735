/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlShutdownDMEvent;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.DMVMContext;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * A launch with its own DSF session and executor. Terminating it has GDB kill the inferior, shuts
 * the session's services down, newest first, and ends the session; so does GDB's exit.
 */
@ThreadSafe
public class GdbLaunch extends Launch {

	private final DefaultDsfExecutor fExecutor;
	private final DsfSession fSession;
	private IDsfDebugServicesFactory fServiceFactory;
	private boolean fShutDown;
	private volatile boolean fTerminated;
	private volatile DMVMContext fContainerElement;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		fExecutor = new DefaultDsfExecutor(GdbLaunchDelegate.GDB_DEBUG_MODEL_ID);
		fSession = DsfSession.startSession(fExecutor, GdbLaunchDelegate.GDB_DEBUG_MODEL_ID);
		fSession.registerModelAdapter(ILaunch.class, this);
		fSession.addServiceEventListener(this, null);
		new GdbSessionAdapters(this);
	}

	public DsfSession getSession() {
		return fSession;
	}

	public DsfExecutor getDsfExecutor() {
		return fExecutor;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return fServiceFactory;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	/**
	 * Adds GDB's console to the launch, as a process with the label. The session's services must
	 * be running.
	 */
	public void addCLIProcess(String label) {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		IGDBBackend backend = tracker.getService(IGDBBackend.class);
		IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		addProcess(new GDBProcess(this, backend.getProcess(), control, label));
	}

	@DsfServiceEventHandler
	public void eventDispatched(ICommandControlShutdownDMEvent event) {
		shutdownSession(new ImmediateRequestMonitor());
	}

	/**
	 * The first event of the inferior's container (GDB's thread group) puts its element below the
	 * launch in the Debug view.
	 */
	@DsfServiceEventHandler
	public void eventDispatched(IDMEvent<?> event) {
		if (fContainerElement == null && event.getDMContext() instanceof IContainerDMContext) {
			fContainerElement = new DMVMContext(event.getDMContext());
			fireChanged();
		}
	}

	/**
	 * Returns the container's element, while the session runs, and the processes.
	 */
	@Override
	public Object[] getChildren() {
		Object[] children = super.getChildren();
		if (fContainerElement == null || fTerminated) {
			return children;
		}
		List<Object> all = new ArrayList<>(List.of(fContainerElement));
		all.addAll(List.of(children));
		return all.toArray();
	}

	/**
	 * Kills the inferior while GDB runs, then shuts the session's services down in the reverse order
	 * of their start, ends the session and reports the launch terminated. Later calls only complete
	 * their monitor.
	 */
	public void shutdownSession(final RequestMonitor rm) {
		if (!fExecutor.isInExecutorThread()) {
			try {
				fExecutor.execute(() -> shutdownSession(rm));
			} catch (RejectedExecutionException e) {
				rm.done();
			}
			return;
		}
		if (fShutDown) {
			rm.done();
			return;
		}
		fShutDown = true;
		// As CDT's terminate, kill the inferior first: GDB's =thread-group-exited becomes the exited event
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		if (control == null || !control.isActive()) {
			shutdownServices(getServices(), 0, rm);
			return;
		}
		control.queueCommand(new CLICommand<MIInfo>(control.getContext(), "kill"), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(fExecutor, null) {
					@Override
					protected void handleCompleted() {
						shutdownServices(getServices(), 0, rm);
					}
				});
	}

	private List<IDsfService> getServices() {
		List<IDsfService> services = new ArrayList<>();
		BundleContext context = GdbPlugin.getBundleContext();
		if (context == null) {
			return services;
		}
		try {
			ServiceReference<?>[] refs = context.getServiceReferences(IDsfService.class.getName(),
					"(" + IDsfService.PROP_SESSION_ID + "=" + fSession.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (ServiceReference<?> ref : refs != null ? refs : new ServiceReference<?>[0]) {
				services.add((IDsfService) context.getService(ref));
				context.ungetService(ref);
			}
		} catch (InvalidSyntaxException e) {
			GdbPlugin.log(e);
		}
		services.sort(Comparator.comparingInt(IDsfService::getStartupNumber).reversed());
		return services;
	}

	private void shutdownServices(final List<IDsfService> services, final int index, final RequestMonitor rm) {
		if (index == services.size()) {
			DsfSession.endSession(fSession);
			fTerminated = true;
			fireTerminate();
			rm.done();
			fExecutor.shutdown();
			return;
		}
		services.get(index).shutdown(new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess()) {
					GdbPlugin.log(getStatus());
				}
				shutdownServices(services, index + 1, rm);
			}
		});
	}

	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	/**
	 * Starts the shutdown of the session and returns; the launch reports its termination when done.
	 */
	@Override
	public void terminate() throws DebugException {
		shutdownSession(new ImmediateRequestMonitor());
	}
}
