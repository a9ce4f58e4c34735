/*
 * Extends the GDB launch so each launch registers itself with GdbServerDebugUtil and takes the
 * launch count at creation as its id. Ending the session also shuts down the server process for
 * that id. A private helper switches the workbench to a fixed perspective on the UI thread.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.GdbServerDebugUtil;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

@ThreadSafe
public class GdbExtendedLaunch extends GdbLaunch {
	// The launch id of this launch
	private int launchID;

	public int getLaunchID() {
		return launchID;
	}

	public void setLaunchID(int launchID) {
		this.launchID = launchID;
	}

	public GdbExtendedLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		// The id is the count read before this launch is registered.
		launchID = GdbServerDebugUtil.getLaunchCount();
		GdbServerDebugUtil.addInnerLaunch(this);
	}

	@Override
	public void shutdownSession(RequestMonitor rm) {
		super.shutdownSession(rm);
		// The server shutdown for this launch's id is requested after the session shutdown is
		// started.
		GdbServerDebugUtil.shutdownServerProcess(launchID);
	}

	@SuppressWarnings("restriction")
	private void switchPerspective() {
		String finalPerspId = "com.cyralix.CPerspective";
		IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
		IPerspectiveDescriptor finalPersp = reg.findPerspectiveWithId(finalPerspId);
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				System.out.println(window);
				IWorkbenchPage page = window.getActivePage();
				if (page == null) {
					return;
				}
				IViewReference reference = page.findViewReference("com.cyralix.debug.PeripheralsView");
				if (reference != null) {
					page.hideView(reference);
				}
				page.setPerspective(finalPersp);
			}
		});
	}
}
