/*
 * Drives the Reset command end to end on a debug launch. The JUnit method hands the Reset callable
 * to Host.run. The callable builds and debugs a project through LaunchFixture and waits for the
 * command to become enabled. It then executes the command on the UI thread and checks the device
 * log, the function the target stopped in and the new console text. Finally it terminates the
 * launch and waits for the command to turn disabled.
 */
package com.cyralix.debug.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.debug.LaunchFixture;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.commands.Command;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * The Reset command on a debug launch (LaunchFixture): its handler restarts the target through
 * the Debug-view element's restart handler and GdbExtendedProcesses, and is enabled only while the
 * session runs.
 */
public class ResetTest {

	@Test
	public void resetRestartsTheTarget() throws Exception {
		Host.run(Reset.class);
	}

	public static class Reset implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			GdbLaunch launch = LaunchFixture.debug(
					LaunchFixture.configuration(LaunchFixture.project("reset"), "GD-Link").doSave());
			IDMVMContext element = LaunchFixture.debugContext(launch);
			Command reset = PlatformUI.getWorkbench().getService(ICommandService.class)
					.getCommand("com.cyralix.debug.commands.Reset");
			// IHandlerService.executeCommand refuses a disabled command, so the test first waits
			// until the session has enabled it.
			LaunchFixture.waitFor(reset::isEnabled, 10, "Reset enabled");
			LaunchFixture.deviceLog(true);
			// Console text so far; only what is appended after this point is matched against the
			// tbreak/continue pattern below.
			String before = LaunchFixture.console(launch);
			// The one-element array lets the UI-thread lambda hand back the debug context, since
			// captured locals must be effectively final.
			Object[] context = new Object[1];
			// Both calls need the UI thread; syncExec blocks until they finish, so the command has
			// been issued before the asserts run.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				try {
					context[0] = DebugUITools.getDebugContext();
					PlatformUI.getWorkbench().getService(IHandlerService.class)
							.executeCommand("com.cyralix.debug.commands.Reset", null);
				} catch (Exception e) {
					// Wrapped so that a checked exception from executeCommand surfaces as a test
					// failure from inside the Runnable.
					throw new AssertionError(e);
				}
			});
			assertEquals(element, context[0]);
			// Polls until exactly two device commands are logged and the target is stopped in
			// main, giving up after 30.
			LaunchFixture.waitFor(() -> LaunchFixture.deviceLog(false).size() == 2 && "main".equals(
					LaunchFixture.function(launch)), 30, "the target reset and stopped at main");
			assertEquals(List.of("monitor reset halt", "monitor halt"), LaunchFixture.deviceLog(false));
			String after = LaunchFixture.console(launch).substring(before.length());
			// (?s) lets the dot match newlines, so "tbreak main" and a later "continue" may sit on
			// different console lines.
			assertTrue(after.matches("(?s).*tbreak main.*continue.*"), after);
			LaunchFixture.terminate(launch);
			// After termination the command must become disabled again, which shows that its
			// enablement follows the session.
			LaunchFixture.waitFor(() -> !reset.isEnabled(), 10, "Reset disabled");
			return null;
		}
	}
}
