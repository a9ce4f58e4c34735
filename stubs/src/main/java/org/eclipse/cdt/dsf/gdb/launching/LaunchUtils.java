/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.mi.service.command.output.MIGDBVersionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the GDB settings of a launch configuration.
 */
public class LaunchUtils {

	/** The GDB executable (IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME). */
	public static final String ATTR_DEBUG_NAME = "org.eclipse.cdt.dsf.gdb.DEBUG_NAME"; //$NON-NLS-1$
	public static final String ATTR_NON_STOP = "org.eclipse.cdt.dsf.gdb.NON_STOP"; //$NON-NLS-1$
	/** ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE: run, attach, core, remote... */
	public static final String ATTR_DEBUGGER_START_MODE = "org.eclipse.cdt.launch.DEBUGGER_START_MODE"; //$NON-NLS-1$

	public static boolean getIsNonStopMode(ILaunchConfiguration config) {
		try {
			return config.getAttribute(ATTR_NON_STOP, false);
		} catch (CoreException e) {
			return false;
		}
	}

	public static SessionType getSessionType(ILaunchConfiguration config) {
		String mode = startMode(config);
		if (mode.equals("core")) { //$NON-NLS-1$
			return SessionType.CORE;
		}
		return mode.startsWith("remote") ? SessionType.REMOTE : SessionType.LOCAL; //$NON-NLS-1$
	}

	public static boolean getIsAttach(ILaunchConfiguration config) {
		return startMode(config).endsWith("attach"); //$NON-NLS-1$
	}

	private static String startMode(ILaunchConfiguration config) {
		try {
			return config.getAttribute(ATTR_DEBUGGER_START_MODE, "run"); //$NON-NLS-1$
		} catch (CoreException e) {
			return "run"; //$NON-NLS-1$
		}
	}

	/**
	 * Returns the GDB executable of the configuration, "gdb" by default.
	 */
	public static String getGDBPath(ILaunchConfiguration config) throws CoreException {
		String path = config.getAttribute(ATTR_DEBUG_NAME, "gdb"); //$NON-NLS-1$
		return path.trim().isEmpty() ? "gdb" : path.trim(); //$NON-NLS-1$
	}

	/**
	 * Runs "gdb --version" and returns the version number it prints.
	 */
	public static String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		String gdb = getGDBPath(config);
		String text;
		try {
			Process process = new ProcessBuilder(gdb, "--version").redirectErrorStream(true).start(); //$NON-NLS-1$
			try (InputStream in = process.getInputStream()) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Could not run " + gdb, e)); //$NON-NLS-1$
		}
		String version = new MIGDBVersionInfo(new MIOutput(MIOutput.RESULT, -1, "done", null, text)).getVersion(); //$NON-NLS-1$
		if (version.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					"Could not determine the GDB version of " + gdb + ": " + text)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return version;
	}

	/**
	 * Compares dotted version numbers: negative, zero or positive as v1 is lower than, equal to or
	 * higher than v2.
	 */
	public static int compareVersions(String v1, String v2) {
		String[] p1 = v1.split("\\."); //$NON-NLS-1$
		String[] p2 = v2.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int n1 = i < p1.length ? parse(p1[i]) : 0;
			int n2 = i < p2.length ? parse(p2[i]) : 0;
			if (n1 != n2) {
				return Integer.compare(n1, n2);
			}
		}
		return 0;
	}

	private static int parse(String part) {
		String digits = part.replaceAll("\\D.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
