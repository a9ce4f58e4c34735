/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

/**
 * Run control in all-stop mode: GDB's *stopped and *running records set the target's state and
 * become suspended and resumed events of the inferior's container; its exit becomes an exited
 * event.
 */
public class GDBRunControl extends AbstractDsfService implements IRunControl, IEventListener {

	public static class ContainerSuspendedEvent extends AbstractDMEvent<IExecutionDMContext>
			implements IContainerSuspendedDMEvent {
		public ContainerSuspendedEvent(IExecutionDMContext ctx) {
			super(ctx);
		}
	}

	public static class ContainerResumedEvent extends AbstractDMEvent<IExecutionDMContext>
			implements IContainerResumedDMEvent {
		private final StateChangeReason fReason;

		public ContainerResumedEvent(IExecutionDMContext ctx, StateChangeReason reason) {
			super(ctx);
			fReason = reason;
		}

		@Override
		public StateChangeReason getReason() {
			return fReason;
		}
	}

	public static class ExitedEvent extends AbstractDMEvent<IExecutionDMContext> implements IExitedDMEvent {
		public ExitedEvent(IExecutionDMContext ctx) {
			super(ctx);
		}
	}

	private ICommandControlService fCommandControl;
	private IMIContainerDMContext fContainerDmc;
	private volatile boolean fSuspended;

	public GDBRunControl(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fCommandControl = getServicesTracker().getService(ICommandControlService.class);
				IMIProcesses processes = getServicesTracker().getService(IMIProcesses.class);
				// All events name one container, thread group i1, which is GDB's first inferior;
				// CDT's run control tracks each inferior and its threads instead.
				fContainerDmc = processes.createContainerContextFromGroupId(fCommandControl.getContext(), "i1"); //$NON-NLS-1$
				fCommandControl.addEventListener(GDBRunControl.this);
				register(new String[] { IRunControl.class.getName(), GDBRunControl.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		if (fCommandControl != null) {
			fCommandControl.removeEventListener(this);
		}
		unregister();
		super.shutdown(rm);
	}

	@Override
	public boolean isSuspended(IExecutionDMContext context) {
		return fSuspended;
	}

	@Override
	public void eventReceived(Object output) {
		MIOutput out = (MIOutput) output;
		String recordClass = out.getRecordClass();
		if (out.getKind() == MIOutput.EXEC_ASYNC && "stopped".equals(recordClass)) { //$NON-NLS-1$
			// an exit is also announced by =thread-group-exited
			String reason = out.getString("reason"); //$NON-NLS-1$
			fSuspended = reason == null || !reason.startsWith("exited"); //$NON-NLS-1$
			if (fSuspended) {
				// Only the container's suspended event is sent; CDT's run control also reports the
				// stopped thread.
				dispatch(new ContainerSuspendedEvent(fContainerDmc));
			}
		} else if (out.getKind() == MIOutput.EXEC_ASYNC && "running".equals(recordClass)) { //$NON-NLS-1$
			// MI does not tell which command resumed the target; the project's commands (continue,
			// -exec-continue) are all user requests.
			fSuspended = false;
			dispatch(new ContainerResumedEvent(fContainerDmc, StateChangeReason.USER_REQUEST));
		} else if (out.getKind() == MIOutput.NOTIFY_ASYNC && "thread-group-exited".equals(recordClass)) { //$NON-NLS-1$
			fSuspended = false;
			dispatch(new ExitedEvent(fContainerDmc));
		}
	}

	private void dispatch(Object event) {
		getSession().dispatchEvent(event, getProperties());
	}
}
