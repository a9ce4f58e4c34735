/*
 * Stand-in for CDT's DSF-GDB UI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.commands;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IRestartHandler;

/**
 * The restart command of a GDB session's Debug-view elements: the processes service restarts the
 * element's container with the launch configuration's attributes.
 */
public class GdbRestartCommand implements IRestartHandler {

	private final DsfSession fSession;
	private final GdbLaunch fLaunch;

	public GdbRestartCommand(DsfSession session, GdbLaunch launch) {
		fSession = session;
		fLaunch = launch;
	}

	@Override
	public void canExecute(final IEnabledStateRequest request) {
		request.setEnabled(false);
		withProcesses(request, processes -> processes.canRestart(getContainer(request),
				new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						request.setEnabled(isSuccess() && Boolean.TRUE.equals(getData()));
						request.done();
					}
				}));
	}

	/**
	 * Starts the restart; the request is done when the processes service's restart is.
	 */
	@Override
	public boolean execute(final IDebugCommandRequest request) {
		withProcesses(request, processes -> {
			Map<String, Object> attributes;
			try {
				attributes = fLaunch.getLaunchConfiguration().getAttributes();
			} catch (CoreException e) {
				request.setStatus(e.getStatus());
				request.done();
				return;
			}
			processes.restart(getContainer(request), attributes,
					new DataRequestMonitor<IContainerDMContext>(ImmediateExecutor.getInstance(), null) {
						@Override
						protected void handleCompleted() {
							if (!isSuccess()) {
								request.setStatus(getStatus());
							}
							request.done();
						}
					});
		});
		return true;
	}

	/**
	 * Runs the code with the session's processes service on the session's executor, if the
	 * request's element belongs to the running session; otherwise completes the request.
	 */
	private void withProcesses(final IDebugCommandRequest request, final Consumer<IGDBProcesses> code) {
		if (getContainer(request) != null) {
			try {
				fSession.getExecutor().execute(() -> {
					IGDBProcesses processes = getProcesses();
					if (processes != null) {
						code.accept(processes);
					} else {
						request.done();
					}
				});
				return;
			} catch (RejectedExecutionException e) {
				// the session has ended
			}
		}
		request.done();
	}

	/**
	 * Returns the container of the request's (first) element of this session, or null.
	 */
	private IContainerDMContext getContainer(IDebugCommandRequest request) {
		Object[] elements = request.getElements();
		if (elements.length == 0 || !(elements[0] instanceof IDMVMContext)) {
			return null;
		}
		IContainerDMContext container = DMContexts.getAncestorOfType(((IDMVMContext) elements[0]).getDMContext(),
				IContainerDMContext.class);
		return container != null && container.getSessionId().equals(fSession.getId()) ? container : null;
	}

	private IGDBProcesses getProcesses() {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		try {
			return tracker.getService(IGDBProcesses.class);
		} finally {
			tracker.dispose();
		}
	}
}
