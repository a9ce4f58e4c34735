/*
 * Target operations through the flash tool of the configured debugger, started from the tool root
 * (AdapterUtils): J-Link Commander (JLinkExe, with a command file) when the GDB server chosen in
 * the debugger tab is a J-Link one, else OpenOCD with the project's OpenOCD .cfg file. The core ID
 * is taken from what the tool prints while connecting: "DPIDR 0x...", "device found: 0x..." or
 * "ID 0x...".
 */
package com.cyralix.adapter;

import com.cyralix.adapter.jlink.JLinkOperation;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.constants.DebugConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

public class TargetAdapter {

	/**
	 * Toolchain (core architecture) of a project.
	 */
	public enum MbsType {
		ARM, RISCV
	}

	private static final Pattern CORE_ID = Pattern.compile("(?i)\\b(?:dpidr|id:?|found:)\\s+(0x[0-9a-f]+)");

	/**
	 * Seconds a flash operation may take; reading the core ID, which the debugger tab does on the
	 * UI thread, gets less.
	 */
	private static final int FLASH_TIMEOUT = 120;
	private static final int READ_ID_TIMEOUT = 10;

	private static final String SPEED = "4000";

	/**
	 * The GDB server last chosen in the debugger tab.
	 */
	private static String serverPath;

	public static void setServerPath(String path) {
		serverPath = path;
	}

	/**
	 * Connects to the target and returns its core ID (e.g. "0x2BA01477"), or null on failure.
	 *
	 * @param debuggerName the debugger, a DebugConstants.debuggerEnum text
	 * @param iface the debug interface, "swd" or "jtag"
	 */
	public static String readMcuID(IProject project, String debuggerName, String iface) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		List<String> command = DebugConstants.debuggerEnum.JLink.toString().equals(debuggerName)
				? jlinkCommand(project, iface, "connect")
				: openocdCommand(project, "init", "shutdown");
		String output = run(command, READ_ID_TIMEOUT);
		Matcher matcher = CORE_ID.matcher(output != null ? output : "");
		return matcher.find() ? "0x" + matcher.group(1).substring(2).toUpperCase() : null;
	}

	/**
	 * Writes the project's ELF image to the target's flash and resets the target.
	 */
	public static void downloadBin(IProject project) {
		String image = getImagePath(project);
		if (image == null) {
			LogManager.getInstance().logThrowable("GDLogTest",
					new IOException("No ELF image in project " + project.getName()));
			return;
		}
		run(isJLink() ? jlinkCommand(project, getInterface(project), "loadfile " + image, "r", "g")
				: openocdCommand(project, "program " + image.replace('\\', '/') + " verify reset exit"),
				FLASH_TIMEOUT);
	}

	/**
	 * Erases the target's flash.
	 */
	public static void eraseChip(IProject project) {
		run(isJLink() ? jlinkCommand(project, getInterface(project), "erase")
				: openocdCommand(project, "init", "reset halt", "flash erase_sector 0 0 last", "shutdown"),
				FLASH_TIMEOUT);
	}

	private static boolean isJLink() {
		return JLinkOperation.checkJlinkGDBServerFile(serverPath);
	}

	/**
	 * RISC-V targets are reached through JTAG, the others through SWD.
	 */
	private static String getInterface(IProject project) {
		return AdapterUtils.getToolChainType(project) == MbsType.RISCV ? DebugConstants.interfaceEnum.jtag.toString()
				: DebugConstants.interfaceEnum.swd.toString();
	}

	/**
	 * Returns the absolute path of the first ELF file of the project, or null.
	 */
	private static String getImagePath(IProject project) {
		String image = AdapterUtils.getFirstFileByType(project, "elf", false);
		return image != null ? project.getFile(image).getLocation().toOSString() : null;
	}

	/**
	 * Returns the J-Link Commander command line running the commands (followed by exit) from a
	 * command file, or null if the file cannot be written.
	 */
	private static List<String> jlinkCommand(IProject project, String iface, String... commands) {
		try {
			File script = File.createTempFile("jlink", ".jlink");
			script.deleteOnExit();
			List<String> lines = new ArrayList<String>(Arrays.asList(commands));
			lines.add("exit");
			Files.write(script.toPath(), lines);
			String device = AdapterUtils.getJlinkMCUPart(AdapterUtils.getTargetMcuPartNo(project));
			return Arrays.asList(AdapterUtils.getJLinkExePath(), "-device", device, "-if", iface, "-speed", SPEED,
					"-CommanderScript", script.getAbsolutePath());
		} catch (IOException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
			return null;
		}
	}

	/**
	 * Returns the OpenOCD command line with the project's configuration file and the commands, or
	 * null (after logging) if the project has no configuration file.
	 */
	private static List<String> openocdCommand(IProject project, String... commands) {
		String cfg = AdapterUtils.getFirstFileByType(project, "openocd", true);
		if (cfg == null) {
			LogManager.getInstance().logThrowable("GDLogTest",
					new IOException("No OpenOCD configuration file in project " + project.getName()));
			return null;
		}
		List<String> command = new ArrayList<String>(Arrays.asList(DebugUtil.getOpenocdEXEPath(), "-f",
				project.getFile(cfg).getLocation().toOSString()));
		for (String c : commands) {
			command.add("-c");
			command.add(c);
		}
		return command;
	}

	/**
	 * Runs the tool in its own folder and returns what it printed, or null (after logging) if it
	 * cannot be started, times out or fails.
	 */
	private static String run(List<String> command, int timeoutSeconds) {
		if (command == null) {
			return null;
		}
		File output = null;
		try {
			File tool = new File(command.get(0));
			if (!tool.isFile()) {
				throw new IOException("Tool not found: " + tool);
			}
			output = File.createTempFile("cyralix-tool", ".log");
			Process process = new ProcessBuilder(command).directory(tool.getParentFile()).redirectErrorStream(true)
					.redirectOutput(output).start();
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException(tool.getName() + " did not finish in " + timeoutSeconds + " s");
			}
			String text = new String(Files.readAllBytes(output.toPath()));
			if (process.exitValue() != 0) {
				throw new IOException(tool.getName() + " failed (exit code " + process.exitValue() + "): " + text);
			}
			return text;
		} catch (IOException | InterruptedException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
			return null;
		} finally {
			if (output != null) {
				output.delete();
			}
		}
	}
}
