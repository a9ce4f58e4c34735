/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.osgi.framework.BundleContext;

/**
 * Keeps GDB's breakpoints in step with the workbench's C/C++ line breakpoints: once tracking
 * starts, the enabled ones are inserted, and added, removed, enabled or disabled ones follow.
 */
public class MIBreakpointsManager extends AbstractDsfService implements IBreakpointListener {

	/** The debug model of CDT's breakpoints. */
	private static final String CDT_DEBUG_MODEL_ID = "org.eclipse.cdt.debug.core"; //$NON-NLS-1$

	private IMICommandControl fCommandControl;
	private IDMContext fTargetDmc;
	/** GDB's number of each inserted breakpoint. */
	private final Map<IBreakpoint, String> fInserted = new HashMap<>();

	public MIBreakpointsManager(DsfSession session) {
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
				fCommandControl = getServicesTracker().getService(IMICommandControl.class);
				register(new String[] { MIBreakpointsManager.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		unregister();
		super.shutdown(rm);
	}

	/**
	 * Inserts the enabled workbench breakpoints into the given process, then follows their changes.
	 * A breakpoint GDB refuses is logged and does not fail the request.
	 */
	public void startTrackingBpForProcess(IDMContext dmc, RequestMonitor rm) {
		fTargetDmc = dmc;
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		int count = 0;
		for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDT_DEBUG_MODEL_ID)) {
			if (insert(bp, crm)) {
				count++;
			}
		}
		crm.setDoneCount(count);
	}

	private boolean insert(final IBreakpoint bp, final RequestMonitor rm) {
		IPath location = bp.getMarker().getResource().getLocation();
		try {
			// Only enabled line breakpoints are sent here, as a bare file:line spec with no
			// condition or ignore count, unlike CDT, whose manager also installs function and
			// address breakpoints and watchpoints, with their conditions, through the
			// MIBreakpoints service.
			if (!(bp instanceof ILineBreakpoint) || !bp.isEnabled() || location == null || fInserted.containsKey(bp)) {
				return false;
			}
			String spec = location.toOSString() + ':' + ((ILineBreakpoint) bp).getLineNumber();
			fCommandControl.queueCommand(new MICommand<MIInfo>(fTargetDmc, MIInfo::new, "-break-insert", "-f", spec), //$NON-NLS-1$ //$NON-NLS-2$
					new DataRequestMonitor<MIInfo>(getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							if (isSuccess()) {
								Object number = MIOutput.asTuple(getData().getMIOutput().getValue("bkpt")).get("number"); //$NON-NLS-1$ //$NON-NLS-2$
								fInserted.put(bp, (String) number);
							} else {
								GdbPlugin.log(getStatus());
							}
							rm.done();
						}
					});
			return true;
		} catch (CoreException e) {
			GdbPlugin.log(e.getStatus());
			return false;
		}
	}

	private void delete(IBreakpoint bp) {
		String number = fInserted.remove(bp);
		if (number != null) {
			fCommandControl.queueCommand(new MICommand<MIInfo>(fTargetDmc, MIInfo::new, "-break-delete", number), //$NON-NLS-1$
					new DataRequestMonitor<MIInfo>(getExecutor(), null));
		}
	}

	@Override
	public void breakpointAdded(final IBreakpoint breakpoint) {
		if (CDT_DEBUG_MODEL_ID.equals(breakpoint.getModelIdentifier())) {
			getExecutor().execute(() -> insert(breakpoint, new ImmediateRequestMonitor()));
		}
	}

	@Override
	public void breakpointRemoved(final IBreakpoint breakpoint, IMarkerDelta delta) {
		getExecutor().execute(() -> delete(breakpoint));
	}

	@Override
	public void breakpointChanged(final IBreakpoint breakpoint, IMarkerDelta delta) {
		if (!CDT_DEBUG_MODEL_ID.equals(breakpoint.getModelIdentifier())) {
			return;
		}
		getExecutor().execute(() -> {
			delete(breakpoint);
			insert(breakpoint, new ImmediateRequestMonitor());
		});
	}
}
