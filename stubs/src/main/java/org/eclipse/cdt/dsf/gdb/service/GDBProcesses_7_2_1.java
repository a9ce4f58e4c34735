/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

/**
 * Processes service for GDB 7.2.1 and later: GDB's thread groups as container contexts, and the
 * restart of a process through the start-or-restart sequence.
 */
public class GDBProcesses_7_2_1 extends AbstractDsfService implements IGDBProcesses {

	/**
	 * A GDB thread group, child of the command control's context.
	 */
	public static class MIContainerDMC extends AbstractDMContext implements IMIContainerDMContext {
		private final String fGroupId;

		public MIContainerDMC(String sessionId, ICommandControlDMContext controlDmc, String groupId) {
			super(sessionId, new IDMContext[] { controlDmc });
			fGroupId = groupId;
		}

		@Override
		public String getGroupId() {
			return fGroupId;
		}

		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fGroupId.equals(((MIContainerDMC) obj).fGroupId);
		}

		@Override
		public int hashCode() {
			return baseHashCode() + fGroupId.hashCode();
		}

		@Override
		public String toString() {
			return getSessionId() + ".group[" + fGroupId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public GDBProcesses_7_2_1(DsfSession session) {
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
				register(new String[] { IProcesses.class.getName(), IMIProcesses.class.getName(),
						IGDBProcesses.class.getName(), GDBProcesses_7_2_1.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		super.shutdown(rm);
	}

	@Override
	public IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc,
			String groupId) {
		return new MIContainerDMC(getSession().getId(), controlDmc, groupId);
	}

	/**
	 * A process can be restarted unless GDB attached to it, debugs a core file or a remote target
	 * (CDT's rule; a launch is remote by its start mode).
	 */
	@Override
	public void canRestart(IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm) {
		IGDBBackend backend = getServicesTracker().getService(IGDBBackend.class);
		rm.setData(backend != null && !backend.getIsAttachSession() && backend.getSessionType() == SessionType.LOCAL);
		rm.done();
	}

	@Override
	public void restart(IContainerDMContext containerDmc, Map<String, Object> attributes,
			DataRequestMonitor<IContainerDMContext> rm) {
		getExecutor().execute(getStartOrRestartProcessSequence(getExecutor(), containerDmc, attributes, true, rm));
	}

	/**
	 * Returns the sequence starting or restarting the process; CDT's own one (which starts a local
	 * program) is not part of the stand-in, so subclasses provide it.
	 */
	protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, DataRequestMonitor<IContainerDMContext> rm) {
		throw new UnsupportedOperationException(
				"GDBProcesses_7_2_1.getStartOrRestartProcessSequence: CDT's process start sequence is not part of the stand-in"); //$NON-NLS-1$
	}
}
