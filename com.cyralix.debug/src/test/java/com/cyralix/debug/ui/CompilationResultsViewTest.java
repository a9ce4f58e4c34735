/*
 * Builds a real host program with gcc and writes its objdump listing under Debug. It then writes a
 * linker script whose MEMORY regions are derived from the section addresses that size reports.
 * Next it opens the view, selects the project in the navigator and reads the table rows and the
 * .text symbol details. Last it selects a project without a script, which must show the failure
 * text. Expected used sizes are sums of section sizes inside each region, formatted by size() the
 * way the view shows them. All UI work happens in one syncExec, and the row comparison runs
 * afterwards on the calling thread.
 */
package com.cyralix.debug.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * A project with ldscripts/x.ld and the objdump listing of a program built by the test, selected
 * in the navigator: the view shows FLASH and RAM (its length in hex) with their end addresses, the
 * used sizes of the sections in them and the symbols of .text; a project without a .ld shows the
 * failure text.
 */
class CompilationResultsViewTest {

	@Test
	void memoryUseFromLinkerScriptAndListing() throws Exception {
		Host.run(Body.class);
	}

	/** Runs inside the platform. */
	public static class Body implements Runnable {

		@Override
		public void run() {
			try {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("memuse");
				project.create(null);
				project.open(null);
				Path dir = project.getLocation().toFile().toPath();
				Files.writeString(dir.resolve("main.c"),
						"int table[100] = {1};\nchar buffer[300];\nint main(void) { return table[0] + buffer[0]; }\n");
				Files.createDirectories(dir.resolve("Debug"));
				Files.createDirectories(dir.resolve("ldscripts"));
				// -no-pie keeps link addresses absolute, so .text and .data sit at fixed addresses
				// that the derived ORIGIN values can match.
				run(dir, "gcc", "-g", "-no-pie", "-o", "Debug/memuse.elf", "main.c");
				Files.writeString(dir.resolve("Debug/memuse.lst"),
						run(dir, "objdump", "--all-headers", "--source", "--wide", "Debug/memuse.elf"));
				// Sections as name, size, address (decimal); FLASH ends where the 1K page of .data begins
				List<String[]> sections = new ArrayList<>();
				// size -A -d prints one line per section as name, size and address in decimal; the
				// header and Total lines fail the three-field, leading-dot filter.
				for (String line : run(dir, "size", "-A", "-d", "Debug/memuse.elf").split("\n")) {
					String[] s = line.trim().split("\\s+");
					if (s.length == 3 && s[0].startsWith(".")) {
						sections.add(s);
					}
				}
				// Clears the low 16 bits, e.g. .text at 0x401040 gives a FLASH origin of 0x400000.
				long flash = address(sections, ".text") & ~0xFFFFL;
				// Rounds .data down to a 1K boundary for the RAM origin, e.g. 0x404028 gives
				// 0x404000.
				long ram = address(sections, ".data") & ~0x3FFL;
				// FLASH LENGTH is written in K, so (ram - flash) / 1024 must be whole. It is,
				// because flash is 64K-aligned and ram is 1K-aligned. RAM is a fixed 0x10000
				// bytes.
				Files.writeString(dir.resolve("ldscripts/x.ld"), String.format("MEMORY\n{\n"
						+ "  FLASH (rx) : ORIGIN = 0x%08x, LENGTH = %dK\n  RAM (xrw) : ORIGIN = 0x%08x, LENGTH = 0x10000\n}\n",
						flash, (ram - flash) / 1024, ram));
				long flashUsed = 0, ramUsed = 0;
				for (String[] s : sections) {
					long at = Long.parseLong(s[2]), size = Long.parseLong(s[1]);
					// A section counts toward FLASH when its address lies in [flash, ram) and it
					// is not .bss, and toward RAM when it lies in [ram, ram + 64K); the two ranges
					// are disjoint.
					flashUsed += at >= flash && at < ram && !s[0].equals(".bss") ? size : 0;
					ramUsed += at >= ram && at < ram + 65536 ? size : 0;
				}
				// nm -S prints address, size, type and name, so fields 0 and 1 of the " T main"
				// line are what the details table must show for main.
				String[] main = run(dir, "nm", "-S", "Debug/memuse.elf").lines().filter(l -> l.endsWith(" T main"))
						.findFirst().get().split(" ");
				IProject noLd = ResourcesPlugin.getWorkspace().getRoot().getProject("nold");
				noLd.create(null);
				noLd.open(null);
				// Refreshes so that the workspace sees main.c, Debug and ldscripts, which were
				// written straight to disk.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);

				// The FLASH end is the RAM origin and the RAM end is origin + 0x10000; start
				// addresses are lower-case hex and end addresses upper-case.
				String[] expected = { "FLASH " + String.format("0x%08x 0x%08X", flash, ram) + " " + size(flashUsed),
						"RAM " + String.format("0x%08x 0x%08X", ram, ram + 0x10000) + " " + size(ramUsed) };
				List<String> shown = new ArrayList<>();
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
					try {
						IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
						CompilationResultsView view = (CompilationResultsView) page
								.showView("com.cyralix.debug.CompilationResultsView");
						CommonNavigator navigator = (CommonNavigator) page.showView("com.cyralix.ui.NavigaterView");
						page.activate(navigator);
						// The table is read right after this call, so the view must have updated
						// from the navigator selection by the time it returns.
						navigator.selectReveal(new StructuredSelection(project));
						for (TableItem row : view.table.getItems()) {
							// Columns 0, 1, 2 and 5 are joined in the same order that expected is
							// built: name, start, end, used size.
							shown.add(row.getText(0) + " " + row.getText(1) + " " + row.getText(2) + " " + row.getText(5));
						}
						TreeItem flashItem = Arrays.stream(view.tree.getItems())
								.filter(i -> i.getText().equals("FLASH Details")).findFirst().get();
						TreeItem text = Arrays.stream(flashItem.getItems()).filter(i -> i.getText().equals(".text"))
								.findFirst().get();
						view.tree.setSelection(text);
						// Tree.setSelection sends no SWT.Selection event, so the event is fired by
						// hand with its item set to the .text node.
						Event event = new Event();
						event.item = text;
						view.tree.notifyListeners(SWT.Selection, event);
						assertTrue(Arrays.stream(view.tableDetails.getItems()).anyMatch(r -> r.getText(0).equals("main")
								&& r.getText(1).equals(main[0]) && r.getText(2).equals(main[1])), "main in .text");

						navigator.selectReveal(new StructuredSelection(noLd));
						assertTrue(view.textName.getText().startsWith("Failed to obtain the ld file"),
								view.textName.getText());
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				});
				// shown was filled on the UI thread, and syncExec has returned before this
				// comparison.
				assertEquals(Arrays.asList(expected), shown);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		private static long address(List<String[]> sections, String name) {
			// Address of the named section; getAsLong throws if size did not list it.
			return sections.stream().filter(s -> s[0].equals(name)).mapToLong(s -> Long.parseLong(s[2])).findFirst()
					.getAsLong();
		}

		/** The size as the view shows it. */
		private static String size(long bytes) {
			// Below 1024 the size is shown in plain bytes, exact multiples of 1024 as whole KB,
			// and anything else with two decimals: 1536 gives 1.50KB, 2048 gives 2KB.
			return bytes < 1024 ? bytes + "B"
					: bytes % 1024 == 0 ? bytes / 1024 + "KB" : String.format("%.2fKB", bytes / 1024.0);
		}

		private static String run(Path dir, String... command) throws Exception {
			// stderr is merged into the output, so a failing tool's message appears in the
			// assertion text.
			Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot block on a full pipe.
			String out = new String(process.getInputStream().readAllBytes());
			assertEquals(0, process.waitFor(), out);
			return out;
		}
	}
}
