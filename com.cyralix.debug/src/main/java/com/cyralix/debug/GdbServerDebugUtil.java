package com.cyralix.debug;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.debug.dsf.GdbExtendedLaunch;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.debug.utils.KillPort;
import com.cyralix.utils.constants.DebugConstants;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Starts and stops the GDB servers of the launches. Every GdbExtendedLaunch registers here and
 * takes the number of launches before it as its id; the server started for a launch is kept under
 * that id until the launch shuts it down.
 */
public class GdbServerDebugUtil {

	/**
	 * SVD file of the running launch; empty when the Peripherals view uses its preference.
	 */
	public static String SVDFilePath = "";

	/**
	 * A server gets five times its start time (getSleepTime) to accept connections.
	 */
	private static final int START_TIMEOUT_FACTOR = 5;

	private static final List<GdbExtendedLaunch> launches = new ArrayList<GdbExtendedLaunch>();
	private static final Map<Integer, Process> serverProcesses = new HashMap<Integer, Process>();

	/**
	 * Returns the number of launches registered so far, the id of the next one.
	 */
	public static synchronized int getLaunchCount() {
		return launches.size();
	}

	public static synchronized void addInnerLaunch(GdbExtendedLaunch launch) {
		launches.add(launch);
	}

	/**
	 * Empties the file the launch's console output is captured in, if there is one.
	 */
	public static void ClearDebugLogFile(ILaunchConfiguration config) throws CoreException, IOException {
		String file = config.getAttribute("org.eclipse.debug.ui.ATTR_CAPTURE_IN_FILE", "");
		if (!file.isEmpty() && Files.isRegularFile(Paths.get(file))) {
			Files.write(Paths.get(file), new byte[0]);
		}
	}

	/**
	 * Starts the GDB server of the debugger for the launch and returns once it accepts connections
	 * on the launch's port. A launch whose serverstart attribute is false uses a server another
	 * launch has started: it only waits for the port.
	 *
	 * @param jtagDevice the debugger name (a DebugConstants.debuggerEnum text)
	 * @param serverParam the server's command line arguments
	 * @param launch the launch, a GdbExtendedLaunch
	 * @throws CoreException if the server cannot be started or does not accept connections in time
	 */
	public static void startServer(String jtagDevice, String serverParam, GdbLaunch launch) throws CoreException {
		ILaunchConfiguration config = launch.getLaunchConfiguration();
		AbstractDebugServer server = GdbServerFactory.getServer(jtagDevice);
		if (server == null) {
			throw error("Unknown debugger: " + jtagDevice, null);
		}
		String host = config.getAttribute("com.cyralix.debug.launch.ipAddress", server.getDefaultIpAddress());
		int port = config.getAttribute("com.cyralix.debug.launch.portNumber",
				Integer.parseInt(server.getDefaultPortNumber()));
		Process process = null;
		try {
			if (config.getAttribute("com.cyralix.debug.launch.serverstart", true)) {
				// a server left over from an earlier launch may hold the port
				new KillPort().start(port);
				for (int i = 0; i < 25 && isPortOpen(host, port); i++) {
					Thread.sleep(200);
				}
				List<String> command = new ArrayList<String>();
				command.add(getServerLocation(config, jtagDevice, server));
				command.addAll(Arrays.asList(DebugPlugin.parseArguments(serverParam)));
				ProcessBuilder builder = new ProcessBuilder(command)
						.directory(new File(command.get(0)).getAbsoluteFile().getParentFile()).redirectErrorStream(true);
				String logFile = config.getAttribute("org.eclipse.debug.ui.ATTR_CAPTURE_IN_FILE", "");
				builder.redirectOutput(logFile.isEmpty() ? ProcessBuilder.Redirect.DISCARD
						: ProcessBuilder.Redirect.appendTo(new File(logFile)));
				process = builder.start();
				Process previous;
				synchronized (GdbServerDebugUtil.class) {
					previous = serverProcesses.put(((GdbExtendedLaunch) launch).getLaunchID(), process);
				}
				stop(previous);
			}
			long deadline = System.currentTimeMillis() + server.getSleepTime() * START_TIMEOUT_FACTOR * 1000L;
			while (!isPortOpen(host, port)) {
				if (process != null && !process.isAlive()) {
					throw error("The GDB server ended with exit code " + process.exitValue(), null);
				}
				if (System.currentTimeMillis() > deadline) {
					throw error("The GDB server does not accept connections on " + host + ":" + port, null);
				}
				Thread.sleep(200);
			}
		} catch (IOException e) {
			throw error("Cannot start the GDB server: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			throw error("Interrupted while starting the GDB server", e);
		}
	}

	/**
	 * Stops the GDB server started for the launch with the id, or every server for -1. Stopping a
	 * server that is already stopped does nothing.
	 */
	public static void shutdownServerProcess(int launchID) {
		List<Process> processes = new ArrayList<Process>();
		synchronized (GdbServerDebugUtil.class) {
			if (launchID == -1) {
				processes.addAll(serverProcesses.values());
				serverProcesses.clear();
			} else if (serverProcesses.containsKey(launchID)) {
				processes.add(serverProcesses.remove(launchID));
			}
		}
		for (Process process : processes) {
			stop(process);
		}
	}

	/**
	 * Returns the server executable: the stored location of the debugger's server, else the
	 * server's own default location.
	 */
	private static String getServerLocation(ILaunchConfiguration config, String jtagDevice, AbstractDebugServer server)
			throws CoreException {
		boolean isGDLink = DebugConstants.debuggerEnum.GDLink.toString().equals(jtagDevice);
		String location = config.getAttribute(
				isGDLink ? "com.cyralix.debug.openocd.location" : "com.cyralix.debug.jlink.location", "");
		if (location.isEmpty()) {
			String kind = isGDLink
					? config.getAttribute("com.cyralix.debug.gdlink.server",
							DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())
					: DebugConstants.GDLinkDebuggerServerEnum.JGDBServer.toString();
			location = server.getServerLocation(AdapterUtils.getToolChainType(DebugUtil.getCurProject(config)),
					config.getAttribute("com.cyralix.debug.launch.device", ""), kind, "");
		}
		return location;
	}

	/**
	 * Tells whether a process of this host listens on the port: binding it fails. A connection
	 * would end a server started for a single GDB connection.
	 */
	private static boolean isPortOpen(String host, int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Ends the process and the processes it started, forcibly if it does not end within two
	 * seconds.
	 */
	private static void stop(Process process) {
		if (process == null) {
			return;
		}
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		try {
			if (!process.waitFor(2, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}

	private static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, cause));
	}
}
