/*
 * Stand-in for CDT's DSF-GDB plug-in class of the same name (CDT can't be had here; see README).
 * It is the activator of the stand-in bundle.
 */
package org.eclipse.cdt.dsf.gdb.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the stand-in bundle: keeps its bundle context, used to register and find the DSF
 * services.
 */
public class GdbPlugin implements BundleActivator {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private static volatile BundleContext fgBundleContext;

	@Override
	public void start(BundleContext context) throws Exception {
		fgBundleContext = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		fgBundleContext = null;
	}

	public static BundleContext getBundleContext() {
		return fgBundleContext;
	}

	public static void log(IStatus status) {
		if (fgBundleContext != null) {
			ILog.of(fgBundleContext.getBundle()).log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	public static void log(Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage() != null ? e.getMessage() : e.toString(), e));
	}
}
