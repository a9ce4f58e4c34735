/*
 * Stand-in for CDT's DSF-GDB UI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.internal.ui.commands.GdbRestartCommand;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.model.elements.ElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

/**
 * The Debug-view adapters of a GDB launch's session, registered as the session's model adapters,
 * which its elements (DMVMContexts below the launch) adapt to: the restart and terminate commands,
 * the label, and in the Debug view a model proxy selecting the element when the target suspends,
 * which makes it the debug context. They go with the session's end.
 */
@SuppressWarnings("restriction")
public class GdbSessionAdapters {

	private final GdbLaunch fLaunch;
	private final DsfSession fSession;

	public GdbSessionAdapters(final GdbLaunch launch) {
		fLaunch = launch;
		fSession = launch.getSession();
		fSession.registerModelAdapter(IRestartHandler.class, new GdbRestartCommand(fSession, launch));
		fSession.registerModelAdapter(ITerminateHandler.class, new ITerminateHandler() {
			@Override
			public void canExecute(IEnabledStateRequest request) {
				request.setEnabled(launch.canTerminate());
				request.done();
			}

			@Override
			public boolean execute(IDebugCommandRequest request) {
				try {
					launch.terminate();
				} catch (DebugException e) {
					request.setStatus(e.getStatus());
				}
				request.done();
				return false;
			}
		});
		fSession.registerModelAdapter(IElementLabelProvider.class, new ElementLabelProvider() {
			@Override
			protected String getLabel(TreePath path, IPresentationContext context, String columnId) {
				IDMContext dmc = ((IDMVMContext) path.getLastSegment()).getDMContext();
				String name = dmc instanceof IMIContainerDMContext
						? "Thread group " + ((IMIContainerDMContext) dmc).getGroupId() //$NON-NLS-1$
						: dmc.toString();
				return name + (querySuspended(dmc) ? " (Suspended)" : " (Running)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		fSession.registerModelAdapter(IModelProxyFactory.class, (IModelProxyFactory) (element,
				context) -> IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) ? new ElementProxy(element) : null);
	}

	/**
	 * Tells on the session's executor whether the run control reports the context suspended.
	 */
	private boolean isSuspended(IDMContext dmc) {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		IRunControl runControl = tracker.getService(IRunControl.class);
		tracker.dispose();
		return runControl != null && dmc instanceof IExecutionDMContext
				&& runControl.isSuspended((IExecutionDMContext) dmc);
	}

	/**
	 * Tells from any other thread whether the context is suspended.
	 */
	private boolean querySuspended(final IDMContext dmc) {
		Query<Boolean> query = new Query<Boolean>() {
			@Override
			protected void execute(DataRequestMonitor<Boolean> rm) {
				rm.setData(isSuspended(dmc));
				rm.done();
			}
		};
		try {
			fSession.getExecutor().execute(query);
			return query.get();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Updates the element's label when the target runs or stops, and selects it when it stops
	 * (or is stopped when the element is shown).
	 */
	private class ElementProxy extends AbstractModelProxy {
		private final Object fElement;

		ElementProxy(Object element) {
			fElement = element;
		}

		@Override
		public void installed(Viewer viewer) {
			super.installed(viewer);
			fSession.addServiceEventListener(this, null);
			try {
				fSession.getExecutor().execute(() -> {
					if (isSuspended(((IDMVMContext) fElement).getDMContext())) {
						changed(IModelDelta.STATE | IModelDelta.SELECT);
					}
				});
			} catch (RejectedExecutionException e) {
				// the session has ended
			}
		}

		@Override
		public synchronized void dispose() {
			super.dispose();
			fSession.removeServiceEventListener(this);
		}

		@DsfServiceEventHandler
		public void eventDispatched(ISuspendedDMEvent event) {
			changed(IModelDelta.STATE | IModelDelta.SELECT);
		}

		@DsfServiceEventHandler
		public void eventDispatched(IResumedDMEvent event) {
			changed(IModelDelta.STATE);
		}

		private void changed(int flags) {
			ModelDelta root = new ModelDelta(DebugPlugin.getDefault().getLaunchManager(), IModelDelta.NO_CHANGE);
			int index = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).indexOf(fLaunch);
			root.addNode(fLaunch, index, IModelDelta.EXPAND).addNode(fElement, 0, flags);
			fireModelChanged(root);
		}
	}
}
