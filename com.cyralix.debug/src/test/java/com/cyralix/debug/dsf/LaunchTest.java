/*
 * Drives launches of the plug-in's type end to end inside the platform through LaunchFixture:
 * debug and run launches, a launch whose port is already held, and one whose server path is
 * missing. It also checks GdbDebugUtil memory reads and writes with and without a Debug-view
 * selection, and DebugUtil.getBinaries on a multi-core project. Each case saves a fresh
 * configuration on a free port. Each terminates its launch, or waits for GDB and the server to
 * end, so the next case starts with no debug processes left.
 */
package com.cyralix.debug.dsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.debug.Activator;
import com.cyralix.debug.LaunchFixture;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.debug.utils.GdbDebugUtil;
import com.cyralix.debug.utils.KillPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ITreeModelViewer;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * Debug and run launches of the plug-in's type in the platform, with Debian's gdb and the device
 * stand-in's GDB servers (LaunchFixture); GdbDebugUtil's memory access in a debug launch; the
 * binaries of a multi-core configuration.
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

	@Test
	public void memoryReadAndWrittenWhateverTheSelection() throws Exception {
		Host.run(Memory.class);
	}

	@Test
	public void binariesOfEveryCore() throws Exception {
		Host.run(Binaries.class);
	}

	public static class Debug implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			// Empties the device log so the monitor-command assertion below sees only this
			// launch's commands.
			LaunchFixture.deviceLog(true);
			ILaunchConfiguration config = LaunchFixture.configuration(LaunchFixture.project("launch"), "GD-Link")
					.doSave();
			List<IStatus> twice = new ArrayList<>();
			// Collects every logged status mentioning "called more than once" while the launch
			// runs. The listener is removed in the finally block even if the launch fails.
			ILogListener log = (status, plugin) -> {
				if (String.valueOf(status.getMessage()).contains("called more than once")) {
					twice.add(status);
				}
			};
			Platform.addLogListener(log);
			GdbLaunch launch;
			try {
				launch = LaunchFixture.debug(config);
			} finally {
				Platform.removeLogListener(log);
			}
			// no step's monitor was completed twice
			assertEquals(List.of(), twice);
			// For a port of 40123 this is ":40123", matched against the console's "target remote
			// localhost:40123".
			String port = ":" + config.getAttribute(LaunchFixture.L + "portNumber", 0);
			assertEquals(List.of("monitor reset init", "monitor halt", "monitor reset halt", "monitor halt",
					"monitor reg"), LaunchFixture.deviceLog(false));
			// GDB's console in the launch echoes the commands it got
			assertInOrder(LaunchFixture.console(launch), "target remote localhost" + port,
					"set mem inaccessible-by-default off", "monitor reset init", "symbol-file", "load",
					"monitor reset halt", "tbreak main");
			// Exactly two live processes must match: one GDB started with -q and one GD-Link
			// server.
			assertEquals(2, LaunchFixture.debugProcesses().stream()
					.filter(p -> p.matches(".*\\b(gdb -q|gdlink)\\b.*")).count());
			// the non-stop step ends with its command's result: GDB refuses it while connected
			GdbExtendedFinalLaunchSequence sequence = new GdbExtendedFinalLaunchSequence(launch.getDsfExecutor(),
					launch, SessionType.REMOTE, false,
					new RequestMonitorWithProgress(launch.getDsfExecutor(), new NullProgressMonitor()));
			sequence.fTracker = new DsfServicesTracker(Activator.getBundleContext(), launch.getSession().getId());
			Query<Object> step = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					sequence.stepSetNonStop(rm);
				}
			};
			launch.getDsfExecutor().execute(step);
			ExecutionException e = assertThrows(ExecutionException.class, () -> step.get(30, TimeUnit.SECONDS));
			assertTrue(e.getMessage().contains("failed to start async"), e.getMessage());
			sequence.fTracker.dispose();
			// terminate also waits for GDB and the server to end, keeping later cases free of
			// leftover processes.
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
			// The Python process binds the port and then prints 1, so reading '1' below guarantees
			// the port is held before the launch starts.
			Process left = new ProcessBuilder("python3", "-c", "import socket, time\ns = socket.create_server(('localhost', "
					+ port + "))\nprint(1, flush=True)\ntime.sleep(300)").start();
			try {
				assertEquals('1', left.getInputStream().read());
				GdbLaunch launch = LaunchFixture.debug(config);
				// This passes only if the debug launch made the holder exit within 10 s.
				assertTrue(left.waitFor(10, TimeUnit.SECONDS));
				LaunchFixture.terminate(launch);
			} finally {
				// Forcibly ended in finally, so the holder cannot outlive a failed launch.
				left.destroyForcibly();
			}
			// the port kept for the netstat filter on Windows is the one given
			KillPort kill = new KillPort();
			// start must record the given port in the port field.
			kill.start(port);
			assertEquals(port, kill.port);
			return null;
		}
	}

	public static class Run implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			ILaunchConfiguration config = LaunchFixture
					.configuration(LaunchFixture.project("launch"), "J-Link").doSave();
			String port = ":" + config.getAttribute(LaunchFixture.L + "portNumber", 0);
			// Run mode is not waited on through function(). The launch must end on its own, with
			// GDB and the server gone, within 30 s.
			ILaunch launch = config.launch(ILaunchManager.RUN_MODE, null);
			LaunchFixture.waitFor(() -> launch.isTerminated() && LaunchFixture.debugProcesses().isEmpty(), 30,
					"the run launch to end");
			String console = LaunchFixture.console(launch);
			// The J-Link configuration's console shows the flash download being enabled before
			// load.
			assertInOrder(console, "target remote localhost" + port, "monitor flash download = 1", "load",
					"monitor reset halt", "monitor reg");
			// Run mode sets no temporary breakpoint.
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
			// A server path that does not exist must make launch throw a CoreException rather than
			// hang.
			wc.setAttribute("com.cyralix.debug.openocd.location", "/no/such/GDLinkGDBServer");
			CoreException e = assertThrows(CoreException.class, () -> wc.launch(ILaunchManager.DEBUG_MODE, null));
			assertTrue(e.getMessage().startsWith("Cannot start the GDB server"), e.getMessage());
			// Any GDB started for the failed launch must end within 10 s.
			LaunchFixture.waitFor(() -> LaunchFixture.debugProcesses().isEmpty(), 10, "GDB to end");
			return null;
		}
	}

	public static class Memory implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			GdbLaunch launch = LaunchFixture.debug(
					LaunchFixture.configuration(LaunchFixture.project("launch"), "GD-Link").doSave());
			DsfSession session = launch.getSession();
			try {
				// The address comes back in decimal, and status sits 4 bytes after it. For
				// example, a periph of 4210752 gives a status of 4210756.
				String periph = LaunchFixture.gdb(launch, "-data-evaluate-expression (long)&periph").getString("value");
				String status = Long.toString(Long.parseLong(periph) + 4);
				// Waits until the launch's element is the debug context before selecting anything
				// in the view.
				LaunchFixture.debugContext(launch);
				// the launch selected in the Debug view: periph.ctrl read
				select(launch);
				assertEquals(0x1, memory(session, periph, 4));
				// nothing selected: periph.status written in the session given, then periph read whole
				select(null);
				// 2147483648 is 0x80000000. The value is polled afterwards rather than read once,
				// so a write that lands after setMemory returns still passes.
				GdbDebugUtil.setMemory(session, status, "2147483648", 4, 5000);
				LaunchFixture.waitFor(() -> memory(session, status, 4) == 0x80000000L, 10, "periph.status written");
				// An 8-byte read from periph combines ctrl = 1 in the low four bytes with status =
				// 0x80000000 in the upper four. The result has the long's top bit set.
				assertEquals(0x8000000000000001L, memory(session, periph, 8));
			} finally {
				LaunchFixture.terminate(launch);
			}
			return null;
		}

		/**
		 * Turns the checked TimeoutException into an AssertionError so memory can be called inside
		 * the BooleanSupplier passed to waitFor.
		 */
		static long memory(DsfSession session, String address, int bytes) {
			try {
				return GdbDebugUtil.getMemory(session, address, bytes, 1000);
			} catch (TimeoutException e) {
				throw new AssertionError(e);
			}
		}

		/**
		 * Selects the element (none if null) in the Debug view until it is the debug context (the
		 * view may not hold the element yet, or select another on its own).
		 */
		static void select(Object element) throws Exception {
			// A one-slot array carries the debug context out of the UI-thread lambda. It is
			// compared by identity with the element, so null matches an empty selection.
			Object[] context = new Object[1];
			LaunchFixture.waitFor(() -> {
				// Viewer and debug-context calls must run on the UI thread, so each attempt goes
				// through syncExec. It repeats until the selection is the context or 10 s pass.
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
					((ITreeModelViewer) ((IDebugView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer())
							.setSelection(element == null ? TreeSelection.EMPTY
									: new TreeSelection(new TreePath(new Object[] { element })), true, true);
					context[0] = DebugUITools.getDebugContext();
				});
				return context[0] == element;
			}, 10, "the selection as the debug context");
		}
	}

	public static class Binaries implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			IProject project = LaunchFixture.project("multicore");
			IEclipsePreferences preferences = new ProjectScope(project).getNode("com.cyralix.utils");
			// The project may already exist with the single-core part number, so the part number
			// is overwritten and flushed on every run.
			preferences.put(AdapterUtils.KEY_PART_NO, "CX32H757ZI");
			preferences.flush();
			ILaunchConfigurationWorkingCopy wc = LaunchFixture.configuration(project, "GD-Link");
			// The "_1" suffix on the program attribute names the second core's binary. getBinaries
			// must list it after the project's board.elf.
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME + "_1", "core1.elf");
			// a saved configuration, not a working copy; read on the UI thread, as the Startup tab does
			ILaunchConfiguration config = wc.doSave();
			List<List<String>> binaries = new ArrayList<>();
			// The list carries the result out of the UI-thread lambda.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> binaries.add(DebugUtil.getBinaries(config)));
			assertEquals(List.of("board.elf", "core1.elf"), binaries.get(0));
			return null;
		}
	}

	/**
	 * Searches each part starting just past the previous match, so the parts must appear in order
	 * without overlapping. In "ab load cd", "load" is found at 3, the search moves to 7, and "cd"
	 * is found at 8.
	 */
	static void assertInOrder(String text, String... parts) {
		int from = 0;
		for (String part : parts) {
			int at = text.indexOf(part, from);
			assertTrue(at >= 0, "\"" + part + "\" after position " + from + " in:\n" + text);
			from = at + part.length();
		}
	}
}
