package com.cyralix.debug.dsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.debug.LaunchFixture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * Debug and run launches of the plug-in's type in the platform, with Debian's gdb and the device
 * stand-in's GDB servers (LaunchFixture).
 */
public class LaunchTest {

	@Test
	public void debugStopsAtMain() throws Exception {
		Host.run(Debug.class);
	}

	@Test
	public void debugEndsWhatHoldsThePort() throws Exception {
		Host.run(PortHeld.class);
	}

	@Test
	public void runEndsByItself() throws Exception {
		Host.run(Run.class);
	}

	@Test
	public void missingServerFailsTheLaunch() throws Exception {
		Host.run(NoServer.class);
	}

	public static class Debug implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			LaunchFixture.deviceLog(true);
			ILaunchConfiguration config = LaunchFixture.configuration(LaunchFixture.project("launch"), "GD-Link")
					.doSave();
			GdbLaunch launch = LaunchFixture.debug(config);
			String port = ":" + config.getAttribute(LaunchFixture.L + "portNumber", 0);
			assertEquals(List.of("monitor reset init", "monitor halt", "monitor reset halt", "monitor halt",
					"monitor reg"), LaunchFixture.deviceLog(false));
			// GDB's console in the launch echoes the commands it got
			assertInOrder(LaunchFixture.console(launch), "target remote localhost" + port,
					"set mem inaccessible-by-default off", "monitor reset init", "symbol-file", "load",
					"monitor reset halt", "tbreak main");
			assertEquals(2, LaunchFixture.debugProcesses().stream()
					.filter(p -> p.matches(".*\\b(gdb -q|gdlink)\\b.*")).count());
			LaunchFixture.terminate(launch);
			return null;
		}
	}

	public static class PortHeld implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			ILaunchConfiguration config = LaunchFixture.configuration(LaunchFixture.project("launch"), "GD-Link")
					.doSave();
			// a process left from an earlier session listens on the port
			int port = config.getAttribute(LaunchFixture.L + "portNumber", 0);
			Process left = new ProcessBuilder("python3", "-c", "import socket, time\ns = socket.create_server(('localhost', "
					+ port + "))\nprint(1, flush=True)\ntime.sleep(300)").start();
			try {
				assertEquals('1', left.getInputStream().read());
				GdbLaunch launch = LaunchFixture.debug(config);
				assertTrue(left.waitFor(10, TimeUnit.SECONDS));
				LaunchFixture.terminate(launch);
			} finally {
				left.destroyForcibly();
			}
			return null;
		}
	}

	public static class Run implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			ILaunchConfiguration config = LaunchFixture
					.configuration(LaunchFixture.project("launch"), "J-Link").doSave();
			String port = ":" + config.getAttribute(LaunchFixture.L + "portNumber", 0);
			ILaunch launch = config.launch(ILaunchManager.RUN_MODE, null);
			LaunchFixture.waitFor(() -> launch.isTerminated() && LaunchFixture.debugProcesses().isEmpty(), 30,
					"the run launch to end");
			String console = LaunchFixture.console(launch);
			assertInOrder(console, "target remote localhost" + port, "monitor flash download = 1", "load",
					"monitor reset halt", "monitor reg");
			assertFalse(console.contains("tbreak"));
			// the console telling "run successfully"
			assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
					.anyMatch(c -> c.getName().equals("Cyralix MCU Eclipse console")));
			return null;
		}
	}

	public static class NoServer implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			ILaunchConfigurationWorkingCopy wc = LaunchFixture.configuration(LaunchFixture.project("launch"),
					"GD-Link");
			wc.setAttribute("com.cyralix.debug.openocd.location", "/no/such/GDLinkGDBServer");
			CoreException e = assertThrows(CoreException.class, () -> wc.launch(ILaunchManager.DEBUG_MODE, null));
			assertTrue(e.getMessage().startsWith("Cannot start the GDB server"), e.getMessage());
			LaunchFixture.waitFor(() -> LaunchFixture.debugProcesses().isEmpty(), 10, "GDB to end");
			return null;
		}
	}

	static void assertInOrder(String text, String... parts) {
		int from = 0;
		for (String part : parts) {
			int at = text.indexOf(part, from);
			assertTrue(at >= 0, "\"" + part + "\" after position " + from + " in:\n" + text);
			from = at + part.length();
		}
	}
}
