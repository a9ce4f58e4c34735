/*
 * Tracks the DSF debug session selected in the workbench and passes its state to an
 * IDebugContextManagerListener. start registers for debug context changes in the active window.
 * When a container, thread or frame of an active session is selected, it subscribes to that
 * session's service events, builds a services tracker, records whether the thread is suspended and
 * reports the session id. Suspend, user-requested resume and exit events are forwarded to the
 * listener on the SWT display thread. dispose undoes the registrations, and
 * getOrCreateServicesTracker rebuilds the tracker from the current debug context after it has been
 * cleared.
 */
package com.cyralix.debug.liveexpressions;

import com.cyralix.logging.ide.LogManager;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class GDBDebugManager implements IDebugContextListener {
	
	private DsfServicesTracker servicesTracker;
	
	private DsfSession dsfSession = null;
	
	/**
	 * Receives the session id (or null), suspend, resume and exit notifications.
	 */
	private IDebugContextManagerListener debugManageListener;
	
	/**
	 * Window whose context service is used. It is set in start and read again in dispose, so start
	 * must run before dispose.
	 */
	private IWorkbenchWindow workbenchWindow;
	
	/**
	 * Starts as true. It is overwritten from the run control on each activation and by suspend and
	 * resume events.
	 */
	private boolean isSuspended = true;
	
	public GDBDebugManager(IDebugContextManagerListener listener) {
		debugManageListener = listener;
	}
		
	public void start() {
		workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IDebugContextService contextService = DebugUITools.getDebugContextManager().getContextService(workbenchWindow);
		contextService.addDebugContextListener(this);
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
	    // Only activation events are handled; every other flag is ignored.
	    if (event.getFlags() != DebugContextEvent.ACTIVATED)
	    	return;
		// Reads the current global debug context rather than the context carried by the event.
		IAdaptable context = DebugUITools.getDebugContext();
		if (context != null) {
			IDMContext dmc = context.getAdapter(IDMContext.class);
			// Any other kind of DM context, or no adapter at all (null fails instanceof), is
			// ignored and the listener is not notified.
			if (dmc instanceof IMIContainerDMContext || 
				dmc instanceof IMIExecutionDMContext || 
				dmc instanceof IStack.IFrameDMContext)
			{
				String eventSessionId = dmc.getSessionId();
				if (!DsfSession.isSessionActive(eventSessionId))
					return;
		    	if (dsfSession != null) {
		    		dsfSession.removeServiceEventListener(this);
		    	}
		    	dsfSession = DsfSession.getSession(eventSessionId);
		    	if (dsfSession != null) {
		    		// Subscribing makes the session dispatch its events to the
		    		// @DsfServiceEventHandler method below.
		    		dsfSession.addServiceEventListener(this, null);
		    	}
		    	if (servicesTracker != null) {
		    		servicesTracker.dispose();
		    	}
		    	servicesTracker= new DsfServicesTracker(GdbPlugin.getBundleContext(), eventSessionId);
		    	System.out.println("GDBDebugManager: Created new servicesTracker for session: " + eventSessionId);
		    	
		    	// Suspension is checked on the execution context that is an ancestor of the
		    	// selected DM context, so a selected stack frame resolves to its thread. If there
		    	// is no run control service, isSuspended becomes false.
		    	IRunControl rc = servicesTracker.getService(IRunControl.class);
		    	if (rc != null &&
		    		rc instanceof IRunControl &&
		    		rc.isSuspended (DMContexts.getAncestorOfType (((IDMVMContext)context).getDMContext(), IRunControl.IExecutionDMContext.class))) {
		    		isSuspended = true;
		    	}else {
		    		isSuspended = false;
		    	}
		    	
		    	debugManageListener.gdbSession(eventSessionId);
			}
		} else {
			// A null context means nothing is selected for debugging: the event subscription and
			// the tracker are released, and the listener receives null.
			if (dsfSession != null) {
				dsfSession.removeServiceEventListener(this);
				if (servicesTracker != null) {
					servicesTracker.dispose();
				}
			}
			dsfSession = null;
			servicesTracker = null;
			System.out.println("GDBDebugManager: Cleared servicesTracker and dsfSession");
			debugManageListener.gdbSession(null);
		}
	}
	
	@DsfServiceEventHandler
	public void DsfServiceEvent(Object event)
	{
		// DSF delivers every event of the subscribed session here; only events on execution
		// contexts are acted on.
		if (event instanceof IDMEvent)
		{
			IDMEvent idmEvent = (IDMEvent) event;
			IDMContext context = idmEvent.getDMContext();
			if (context instanceof IRunControl.IExecutionDMContext)
			{
				if (idmEvent instanceof IRunControl.ISuspendedDMEvent)
				{
					isSuspended = true;
					// asyncExec runs the listener later on the UI thread, after this handler
					// returns; isSuspended is already updated by then.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							debugManageListener.gdbSuspend();
						}
					});
				}
				else if (idmEvent instanceof IRunControl.IResumedDMEvent)
				{
					IRunControl.IResumedDMEvent realEvent = (IRunControl.IResumedDMEvent) idmEvent;
					// Resumes for any other reason, such as stepping, change neither isSuspended
					// nor the listener.
					if (realEvent.getReason() == IRunControl.StateChangeReason.USER_REQUEST)
					{
						isSuspended = false;
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								debugManageListener.gdbResume();
							}
						});
					}
				}
				else if (idmEvent instanceof IRunControl.IExitedDMEvent)
				{
					// An exit leaves isSuspended unchanged.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							debugManageListener.gdbExited();
						}
					});
				}
			}
		}
	}
	
    public void dispose() {
    	DebugUITools.getDebugContextManager().getContextService(workbenchWindow).removeDebugContextListener(this);
    	if (dsfSession != null)
    		dsfSession.removeServiceEventListener(this);
    	if (servicesTracker != null)
    		servicesTracker.dispose();
    }
    
    /**
     * Reflects the last activation or the last suspend or user resume event.
     */
    public boolean getIsSuspendedState() {
    	return this.isSuspended;
    }

    /**
     * Returns null before any activation and after the debug context has been cleared.
     */
    public DsfServicesTracker getServicesTracker() {
    	return servicesTracker;
    }
    
    /**
     * An existing tracker is returned unchanged. Otherwise the same context checks as on
     * activation are repeated, and null is returned when no suitable active session is selected.
     */
    public DsfServicesTracker getOrCreateServicesTracker() {
		if (servicesTracker != null)
			return servicesTracker;
		
    	try {
			IAdaptable context = DebugUITools.getDebugContext();
			if (context == null) {
				return null;
			}
			
			IDMContext dmc = context.getAdapter(IDMContext.class);
			if (dmc == null || !(dmc instanceof IMIContainerDMContext || 
				dmc instanceof IMIExecutionDMContext || 
				dmc instanceof IStack.IFrameDMContext)) {
				return null;
			}
			
			String sessionId = dmc.getSessionId();
			if (!DsfSession.isSessionActive(sessionId)) {
				return null;
			}
			
			servicesTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), sessionId);
			
			// The event listener is moved only when the session changed, so the same session never
			// gets this listener added twice here.
			if (dsfSession == null || !dsfSession.getId().equals(sessionId)) {
				if (dsfSession != null) {
					dsfSession.removeServiceEventListener(this);
				}
				dsfSession = DsfSession.getSession(sessionId);
				if (dsfSession != null) {
					dsfSession.addServiceEventListener(this, null);
				}
			}
			
			System.out.println("GDBDebugManager: Successfully recreated servicesTracker for session: " + sessionId);
			return servicesTracker;
		} catch (Exception e) {
			System.err.println("GDBDebugManager: Failed to recreate servicesTracker: " + e.getMessage());
			LogManager.getInstance().logThrowable("GDLogTest",e);
			return null;
		}
    }
    
}
