/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

/**
 * The service that, in CDT, copies breakpoints made in GDB's console to the workbench. The
 * stand-in has no CDT breakpoint types to create, so it is only registered with the session.
 */
public class MIBreakpointsSynchronizer extends AbstractDsfService {

	public MIBreakpointsSynchronizer(DsfSession session) {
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
				register(new String[] { MIBreakpointsSynchronizer.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		super.shutdown(rm);
	}
}
