/*
 * Launch fixture for tests running inside the platform (Host.run bodies, off the UI thread).
 * program() builds the board program (src/test/resources/board/board.c, gcc -g -no-pie) at
 * CYRALIX_BOARD_PROGRAM, the program the device stand-in runs; that variable and
 * CYRALIX_DEVICE_DIR (where the stand-in keeps device.log) are set by surefire's
 * environmentVariables in com.cyralix.debug/pom.xml and reach the GDB servers through the JVM's
 * environment. project() makes a workspace project holding the program with a CX32F103C8's MCU
 * settings; configuration() a launch configuration of the plug-in's type with the attributes the
 * tabs write, for the GD-Link server (GDLinkGDBServer) or the J-Link server of the stand-in, on a
 * free port (not the default 5099/2331, so that tests can run beside others), and Debian's gdb.
 * debug() launches it and waits until the target is suspended at main; debugContext() makes the
 * launch's Debug-view element the debug context; terminate() ends a launch and waits until GDB and
 * the server are gone. gdb() sends GDB a command, console() is GDB's console output and
 * deviceLog() the monitor commands the stand-in got.
 */
package com.cyralix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.utils.constants.DebugConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.PlatformUI;

public class LaunchFixture {

	public static final String L = "com.cyralix.debug.launch.";

	/**
	 * Returns the board program, built on the first call.
	 */
	public static synchronized Path program() throws Exception {
		Path program = Paths.get(System.getenv("CYRALIX_BOARD_PROGRAM"));
		if (!Files.exists(program)) {
			Files.createDirectories(program.getParent());
			Process gcc = new ProcessBuilder("gcc", "-g", "-no-pie", "-o", program.toString(),
					Paths.get("src/test/resources/board/board.c").toAbsolutePath().toString()).inheritIO().start();
			assertEquals(0, gcc.waitFor(), "gcc");
		}
		return program;
	}

	/**
	 * Returns the workspace project of the name, made on the first call: board.elf (the board
	 * program) and the MCU settings of a CX32F103C8 (Cortex-M3, ARM toolchain).
	 */
	public static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IEclipsePreferences preferences = new ProjectScope(project).getNode("com.cyralix.utils");
			preferences.put(AdapterUtils.KEY_PART_NO, "CX32F103C8");
			preferences.put(AdapterUtils.KEY_CORE_TYPE, "ARMFamily.cortex-m3");
			preferences.put(AdapterUtils.KEY_TOOLCHAIN_TYPE, "ARM");
			preferences.flush();
			project.getFile("board.elf").create(Files.newInputStream(program()), true, null);
		}
		return project;
	}

	/**
	 * Returns a new configuration of the plug-in's launch type for the project, as the tabs write
	 * it for the debugger ("GD-Link" or "J-Link"), the GDB server on a free port: program
	 * board.elf, GDB "gdb", the init, reset and load commands, stop at main, console captured in
	 * the project's debug.log.
	 */
	public static ILaunchConfigurationWorkingCopy configuration(IProject project, String debugger) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType("com.cyralix.debug.launchConfigurationType")
				.newInstance(null, manager.generateLaunchConfigurationName(project.getName()));
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "board.elf");
		wc.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb");
		wc.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);
		wc.setAttribute("org.eclipse.debug.ui.ATTR_APPEND_TO_FILE", true);
		wc.setAttribute("org.eclipse.debug.ui.ATTR_CAPTURE_IN_FILE",
				project.getLocation().toOSString() + DebugConstants.Debug_Log_FileName);
		wc.setAttribute(L + "jtagDevice", debugger);
		wc.setAttribute(L + "device", "CX32F103C8");
		wc.setAttribute(L + "interface", "swd");
		wc.setAttribute(L + "codeinRAM", "false");
		wc.setAttribute(L + "ipAddress", "localhost");
		wc.setAttribute(L + "initCommands", "set mem inaccessible-by-default off");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		wc.setAttribute(L + "portNumber", port);
		if (debugger.equals(DebugConstants.debuggerEnum.GDLink.toString())) {
			wc.setAttribute("com.cyralix.debug.gdlink.server", "GDLinkGDBServer");
			wc.setAttribute("com.cyralix.debug.openocd.location", AdapterUtils.getGDLinkDirPath() + "bin/GDLinkGDBServer");
			wc.setAttribute(L + "serverParam", "-device CX32F103C8 -speed 500 -if swd -port " + port);
		} else {
			wc.setAttribute("com.cyralix.debug.jlink.location", AdapterUtils.getJlinkServerCLPath());
			wc.setAttribute(L + "serverParam",
					"-port " + port + " -s -device CX32F103C8 -endian little -speed 4000 -timeout 5000 -if swd");
			wc.setAttribute(L + "resettype", "1");
		}
		wc.setAttribute(L + "doFirstReset", true);
		wc.setAttribute(L + "firstResetType", "init");
		wc.setAttribute(L + "loadSymbols", true);
		wc.setAttribute(L + "useProjBinaryForSymbols", true);
		wc.setAttribute(L + "loadImage", true);
		wc.setAttribute(L + "useProjBinaryForImage", true);
		wc.setAttribute(L + "doSecondReset", true);
		wc.setAttribute(L + "secondResetType", "halt");
		wc.setAttribute(L + "setStopAt", true);
		wc.setAttribute(L + "stopAt", "main");
		wc.setAttribute(L + "doContinue", true);
		return wc;
	}

	/**
	 * Launches the configuration in debug mode and waits until the target is suspended at main.
	 */
	public static GdbLaunch debug(ILaunchConfiguration config) throws Exception {
		GdbLaunch launch = (GdbLaunch) config.launch(ILaunchManager.DEBUG_MODE, null);
		waitFor(() -> "main".equals(function(launch)), 60, "the target suspended at main");
		return launch;
	}

	/**
	 * Terminates the launch and waits until it is terminated and GDB and the GDB server (the
	 * processes this JVM started) have ended.
	 */
	public static void terminate(ILaunch launch) throws Exception {
		if (!launch.isTerminated()) {
			launch.terminate();
		}
		waitFor(() -> launch.isTerminated() && debugProcesses().isEmpty(), 30, "the launch, GDB and the server ended");
	}

	/**
	 * Returns the command lines of the GDB, GDB server and gdbserver processes this JVM has
	 * started that are still running.
	 */
	public static List<String> debugProcesses() {
		return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
				.map(p -> p.info().commandLine().orElse("")).filter(
						command -> command.matches(".*\\b(gdb|gdbserver|gdlink|openocd|jlink-gdb-server)\\b.*"))
				.collect(Collectors.toList());
	}

	/**
	 * Sends the line (a CLI or MI command) to the launch's GDB and returns its result record, whose
	 * text is the console output before it; an error record throws ExecutionException.
	 */
	public static MIOutput gdb(GdbLaunch launch, String line) throws Exception {
		Query<MIInfo> query = new Query<MIInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIInfo> rm) {
				DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(),
						launch.getSession().getId());
				IGDBControl control = tracker.getService(IGDBControl.class);
				tracker.dispose();
				control.queueCommand(new CLICommand<MIInfo>(control.getContext(), line), rm);
			}
		};
		launch.getSession().getExecutor().execute(query);
		return query.get(30, TimeUnit.SECONDS).getMIOutput();
	}

	/**
	 * Returns the function of GDB's selected frame, or null while the target runs.
	 */
	public static String function(GdbLaunch launch) {
		try {
			return MIOutput.asString(MIOutput.asTuple(gdb(launch, "-stack-info-frame").getValue("frame")).get("func"));
		} catch (ExecutionException e) {
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Shows the Debug view and waits until the launch's element (the IDMVMContext of GDB's thread
	 * group) is the debug context, as when the target stops; returns it.
	 */
	public static IDMVMContext debugContext(GdbLaunch launch) throws Exception {
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(IDebugUIConstants.ID_DEBUG_VIEW);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		IDMVMContext[] element = new IDMVMContext[1];
		waitFor(() -> {
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				IAdaptable context = DebugUITools.getDebugContext();
				element[0] = context instanceof IDMVMContext && ((IDMVMContext) context).getDMContext()
						.getSessionId().equals(launch.getSession().getId()) ? (IDMVMContext) context : null;
			});
			return element[0] != null;
		}, 30, "the launch's element as the debug context");
		return element[0];
	}

	/**
	 * Returns the lines the device stand-in has logged (monitor and flash commands), and empties
	 * the log if asked.
	 */
	public static List<String> deviceLog(boolean clear) {
		Path log = Paths.get(System.getenv("CYRALIX_DEVICE_DIR"), "device.log");
		try {
			List<String> lines = Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
			if (clear) {
				Files.deleteIfExists(log);
			}
			return lines;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the output of GDB's console in the launch (it echoes the CLI commands GDB gets).
	 */
	public static String console(ILaunch launch) {
		return launch.getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().getContents();
	}

	/**
	 * Waits until the condition holds, failing after the seconds with the description.
	 */
	public static void waitFor(BooleanSupplier condition, int seconds, String description) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting for " + description);
			}
			Thread.sleep(200);
		}
	}
}
