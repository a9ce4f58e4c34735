/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.framework.BundleContext;

/**
 * Starts GDB (the configuration's DEBUG_NAME) with the MI interpreter when initialized, and ends
 * it on shutdown.
 */
public class GDBBackend extends AbstractDsfService implements IGDBBackend {

	private static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	private static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	private static final String ATTR_WORKING_DIRECTORY = "org.eclipse.cdt.launch.WORKING_DIRECTORY"; //$NON-NLS-1$

	private final ILaunchConfiguration fLaunchConfiguration;
	private Process fProcess;

	public GDBBackend(DsfSession session, ILaunchConfiguration lc) {
		super(session);
		fLaunchConfiguration = lc;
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
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(RequestMonitor rm) {
		try {
			ProcessBuilder pb = new ProcessBuilder(LaunchUtils.getGDBPath(fLaunchConfiguration), "-q", "-nw", "-nx", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"-i", "mi2").redirectErrorStream(true); //$NON-NLS-1$ //$NON-NLS-2$
			IPath dir = getGDBWorkingDirectory();
			if (dir != null && dir.toFile().isDirectory()) {
				pb.directory(dir.toFile());
			}
			fProcess = pb.start();
		} catch (IOException | CoreException e) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED,
					"Error starting GDB: " + e.getMessage(), e)); //$NON-NLS-1$
			rm.done();
			return;
		}
		register(new String[] { IGDBBackend.class.getName(), GDBBackend.class.getName() },
				new Hashtable<String, String>());
		// The request completes as soon as the process is started. CDT's backend instead waits for
		// GDB to come up within a launch timeout, so a GDB that exits at once or never answers is
		// not seen at this point here.
		rm.done();
	}

	/**
	 * Gives GDB two seconds to leave after -gdb-exit, then kills it.
	 */
	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		final Process process = fProcess;
		if (process != null) {
			Thread t = new Thread(() -> {
				try {
					if (!process.waitFor(2, TimeUnit.SECONDS)) {
						process.destroyForcibly();
					}
				} catch (InterruptedException e) {
					process.destroyForcibly();
				}
			}, "GDB shutdown"); //$NON-NLS-1$
			t.setDaemon(true);
			t.start();
		}
		super.shutdown(rm);
	}

	@Override
	public Process getProcess() {
		return fProcess;
	}

	private IProject getProject() throws CoreException {
		String name = fLaunchConfiguration.getAttribute(ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	@Override
	public IPath getGDBWorkingDirectory() throws CoreException {
		String dir = fLaunchConfiguration.getAttribute(ATTR_WORKING_DIRECTORY, ""); //$NON-NLS-1$
		if (!dir.isEmpty()) {
			return Path.fromOSString(dir);
		}
		IProject project = getProject();
		return project != null ? project.getLocation() : null;
	}

	@Override
	public boolean getClearEnvironment() throws CoreException {
		return !fLaunchConfiguration.getAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
	}

	@Override
	public Properties getEnvironmentVariables() throws CoreException {
		Properties properties = new Properties();
		Map<String, String> variables = fLaunchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES,
				(Map<String, String>) null);
		if (variables != null) {
			properties.putAll(variables);
		}
		return properties;
	}

	/**
	 * Returns the configuration's program, relative paths taken from the project's location.
	 */
	@Override
	public IPath getProgramPath() {
		try {
			String program = fLaunchConfiguration.getAttribute(ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
			if (program.isEmpty()) {
				return Path.EMPTY;
			}
			IPath path = Path.fromOSString(program);
			IProject project = getProject();
			if (!new File(program).isAbsolute() && project != null && project.getLocation() != null) {
				path = project.getLocation().append(path);
			}
			return path;
		} catch (CoreException e) {
			return Path.EMPTY;
		}
	}

	@Override
	public SessionType getSessionType() {
		return LaunchUtils.getSessionType(fLaunchConfiguration);
	}

	@Override
	public boolean getIsAttachSession() {
		return LaunchUtils.getIsAttach(fLaunchConfiguration);
	}
}
