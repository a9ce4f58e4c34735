/*
 * Checks the commands DebugCommandsService builds, using a real launch configuration working copy
 * of the plug-in's type and a proxied GDB backend, so it runs inside the platform through
 * Host.run. The reset phase, a "|" marker, then the start phase are flattened into one list per
 * case. Every case changes the same working copy, so each inherits the attributes of the cases
 * before it. For example, the resets turned off for the run case stay off in the file-symbol and
 * RAM cases.
 */
package com.cyralix.debug.dsf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * The command lists DebugCommandsService builds (reset phase, then start phase) for a few
 * attribute sets, in the platform (launch configurations, string variables).
 */
public class DebugCommandsServiceTest {

	private static final String L = "com.cyralix.debug.launch.";

	@Test
	public void buildsCommandLists() throws Exception {
		Host.run(Lists.class);
	}

	public static class Lists implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			// The working copy is never saved; newInstance with a null container is enough for the
			// service to read attributes from it.
			ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType("com.cyralix.debug.launchConfigurationType").newInstance(null, "dcs");
			wc.setAttribute(L + "jtagDevice", "GD-Link");
			wc.setAttribute(L + "stopAt", "main");
			// Only the debugger and stop symbol are set, so the defaults give both resets, each
			// followed by monitor halt, symbols and image from the backend's /w/app.elf, and, in
			// debug mode, a tbreak at main.
			assertEquals(List.of("monitor reset init", "monitor halt", "symbol-file \"/w/app.elf\"",
					"load \"/w/app.elf\"", "|", "monitor reset halt", "monitor halt", "tbreak main", "monitor reg"),
					commands(wc, "debug"));
			// no resets, run mode: no temporary breakpoint
			wc.setAttribute(L + "doFirstReset", false);
			wc.setAttribute(L + "doSecondReset", false);
			// With both resets off, the reset phase keeps only the symbol and image commands, and
			// run mode adds no tbreak.
			assertEquals(List.of("symbol-file \"/w/app.elf\"", "load \"/w/app.elf\"", "|", "monitor halt",
					"monitor reg"), commands(wc, "run"));
			// symbols and image from files, with offsets; an extra ELF
			wc.setAttribute(L + "useProjBinaryForSymbols", false);
			wc.setAttribute(L + "symbolsFileName", "/w/sym.elf");
			wc.setAttribute(L + "symbolsOffset", "1000");
			wc.setAttribute(L + "useProjBinaryForImage", false);
			wc.setAttribute(L + "imageFileName", "/w/app.bin");
			wc.setAttribute(L + "imageOffset", "8000000");
			wc.setAttribute(L + "extraElf.enabled", true);
			wc.setAttribute(L + "extraElf.programPath", "/w/boot.elf");
			wc.setAttribute(L + "extraElf.downloadOffset", "100");
			wc.setAttribute(L + "extraElf.symbolAddress", "2000");
			// Offsets given without a prefix come out in hex form: "1000" gives 0x1000. The extra
			// ELF is loaded and its symbols are added at its symbol address after the main image.
			assertEquals(List.of("add-symbol-file \"/w/sym.elf\" 0x1000", "load \"/w/app.bin\" 0x8000000",
					"load \"/w/boot.elf\"", "add-symbol-file \"/w/boot.elf\" 0x2000", "|", "monitor halt",
					"monitor reg"), commands(wc, "run"));
			// code in RAM on J-Link: the image is loaded after the halt, no flash download
			wc.setAttribute(L + "extraElf.enabled", false);
			wc.setAttribute(L + "jtagDevice", "J-Link");
			// The extra ELF was turned off just above, so only the file symbols and image remain.
			// The image load moves from the reset phase to after the halt in the start phase.
			wc.setAttribute(L + "codeinRAM", "true");
			assertEquals(List.of("add-symbol-file \"/w/sym.elf\" 0x1000", "|", "monitor halt",
					"load \"/w/app.bin\" 0x8000000", "tbreak main", "monitor reg"), commands(wc, "debug"));
			return null;
		}
	}

	/**
	 * Returns the reset commands, "|", then the start commands, for a GDB running /w/app.elf.
	 */
	static List<String> commands(ILaunchConfigurationWorkingCopy wc, String mode) throws Exception {
		// A process that exits at once is what the backend hands out as GDB's process.
		Process gdb = new ProcessBuilder("true").start();
		// The proxy answers getProcess with that process and every other method with the path
		// /w/app.elf, which is where the expected lists' /w/app.elf comes from.
		IGDBBackend backend = (IGDBBackend) Proxy.newProxyInstance(IGDBBackend.class.getClassLoader(),
				new Class<?>[] { IGDBBackend.class },
				(proxy, method, args) -> method.getName().equals("getProcess") ? gdb : new Path("/w/app.elf"));
		DebugCommandsService service = new DebugCommandsService(wc, mode, backend);
		List<String> commands = new ArrayList<String>();
		service.addGnuMcuResetCommands(commands);
		commands.add("|");
		service.addGnuMcuStartCommands(commands);
		// Commands are compared trimmed, so surrounding spaces in what the service builds don't
		// affect the assertions.
		return commands.stream().map(String::trim).collect(Collectors.toList());
	}
}
