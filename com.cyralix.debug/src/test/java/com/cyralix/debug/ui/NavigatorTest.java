/*
 * Builds a project named flash from a gcc-compiled ELF and a part-number preference, then drives
 * the workbench on its UI thread. It opens both perspectives and checks their view layouts, fills
 * the navigator's context menu for the project as on a right-click, and runs the Download and
 * Erase actions found in its group.port section. The device directory's flash.bin is then checked
 * twice: against the ELF's loadable segments, and for all-0xFF bytes.
 */
package com.cyralix.debug.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.Test;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.adapter.TargetAdapter;

import host.Host;

/**
 * Both perspectives open with the views they name; the navigator's context menu of a project holds
 * Download and Erase in group.port, and running them flashes the project's image into the device
 * stand-in (through OpenOCD) and erases it (through J-Link Commander).
 */
class NavigatorTest {

	@Test
	void perspectivesAndFlashActions() throws Exception {
		Host.run(Body.class);
	}

	/** Runs inside the platform. */
	public static class Body implements Runnable {

		/**
		 * View id of the navigator, checked in both perspective layouts and used afterwards to
		 * fetch the view itself.
		 */
		private static final String NAVIGATOR = "com.cyralix.ui.NavigaterView";

		@Override
		public void run() {
			try {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("flash");
				project.create(null);
				project.open(null);
				Path dir = project.getLocation().toFile().toPath();
				Files.writeString(dir.resolve("main.c"), "int counter = 7;\nint main(void) { return counter; }\n");
				Files.writeString(dir.resolve("openocd.cfg"), "transport select swd\n");
				Files.createDirectories(dir.resolve("Debug"));
				// With -no-pie the executable gets fixed load addresses, which assertLoaded maps
				// to flash offsets; a non-zero gcc exit fails before anything is flashed.
				Process gcc = new ProcessBuilder("gcc", "-g", "-no-pie", "-o", "Debug/blink.elf", "main.c")
						.directory(dir.toFile()).inheritIO().start();
				assertEquals(0, gcc.waitFor());
				// The files were written through java.nio, outside the resource API, so the
				// workspace must be refreshed to see them.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
				ProjectScope scope = new ProjectScope(project);
				scope.getNode("com.cyralix.utils").put(AdapterUtils.KEY_PART_NO, "CX32F103C8");
				scope.getNode("com.cyralix.utils").flush();
				Path flash = Path.of(System.getenv("CYRALIX_DEVICE_DIR"), "flash.bin");
				// Removing any earlier flash.bin means the later read succeeds only if Download
				// wrote the file.
				Files.deleteIfExists(flash);

				List<IAction> actions = new ArrayList<>();
				// The menu work needs the UI thread, and syncExec returns nothing, so the lambda
				// fills this list instead.
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> actions.addAll(openAndFillMenu(project)));
				IAction download = actions.stream().filter(DownloadAction.class::isInstance).findFirst().orElse(null);
				IAction erase = actions.stream().filter(EraseAction.class::isInstance).findFirst().orElse(null);
				assertNotNull(download, "Download in group.port");
				assertNotNull(erase, "Erase in group.port");

				// syncExec blocks until run returns, so the read below follows the action's
				// UI-thread work.
				PlatformUI.getWorkbench().getDisplay().syncExec(download::run);
				byte[] image = Files.readAllBytes(dir.resolve("Debug/blink.elf"));
				assertLoaded(image, Files.readAllBytes(flash));

				// Erase runs with the server path set to J-Link Commander's, and the path is
				// cleared once the action returns.
				TargetAdapter.setServerPath(AdapterUtils.getJlinkServerCLPath());
				PlatformUI.getWorkbench().getDisplay().syncExec(erase::run);
				TargetAdapter.setServerPath(null);
				byte[] erased = Files.readAllBytes(flash);
				// An empty file would pass the loop below with no check at all.
				assertTrue(erased.length > 0);
				for (byte b : erased) {
					assertEquals((byte) 0xFF, b, "erased flash");
				}
			} catch (Exception e) {
				// Runnable.run cannot throw checked exceptions; as an AssertionError they pass out
				// of Host.run as test failures.
				throw new AssertionError(e);
			}
		}

		/**
		 * Opens both perspectives, checks their views, and returns the Download/Erase actions
		 * found in group.port of the navigator's context menu for the selected project.
		 */
		private static List<IAction> openAndFillMenu(IProject project) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			String[][] perspectives = {
					{ "com.cyralix.CPerspective", NAVIGATOR, "org.eclipse.ui.console.ConsoleView",
							"org.eclipse.pde.runtime.LogView", "org.eclipse.ui.views.ProblemView" },
					{ "com.cyralix.DebugPerspective", NAVIGATOR, "org.eclipse.debug.ui.RegisterView",
							"org.eclipse.ui.console.ConsoleView", "com.cyralix.debug.RTTConsoleView",
							"org.eclipse.pde.runtime.LogView", "org.eclipse.debug.ui.ExpressionView",
							"org.eclipse.debug.ui.VariableView", "org.eclipse.debug.ui.BreakpointView" } };
			// After the loop this holds the Debug perspective's page, the last row, and the
			// navigator is taken from it.
			IWorkbenchPage page = null;
			for (String[] perspective : perspectives) {
				try {
					page = PlatformUI.getWorkbench().showPerspective(perspective[0], window);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				assertEquals(perspective[0], page.getPerspective().getId());
				for (int i = 1; i < perspective.length; i++) {
					assertNotNull(page.findViewReference(perspective[i]), perspective[0] + ": " + perspective[i]);
				}
			}
			CommonNavigator navigator = (CommonNavigator) page.findView(NAVIGATOR);
			page.activate(navigator);
			// The project becomes the viewer selection that the action context below is built
			// from.
			navigator.selectReveal(new StructuredSelection(project));
			// What the navigator does when its context menu is shown
			MenuManager menu = new MenuManager();
			navigator.getNavigatorActionService()
					.setContext(new ActionContext(navigator.getCommonViewer().getSelection()));
			navigator.getNavigatorActionService().fillContextMenu(menu);
			List<IAction> actions = new ArrayList<>();
			String group = null;
			// Each group marker or separator sets the current group id, and action items are kept
			// only while that id is group.port. For example, items [marker a, X, marker
			// group.port, D, E, separator b, Y] give [D, E]; items that are not
			// ActionContributionItem are skipped.
			for (IContributionItem item : menu.getItems()) {
				if (item.isGroupMarker() || item.isSeparator()) {
					group = item.getId();
				} else if ("group.port".equals(group) && item instanceof ActionContributionItem) {
					actions.add(((ActionContributionItem) item).getAction());
				}
			}
			return actions;
		}

		/**
		 * Asserts that the flash holds each loadable segment of the (64-bit little-endian) ELF
		 * image at its load address, counted from the lowest one.
		 */
		private static void assertLoaded(byte[] elf, byte[] flash) {
			// Offsets follow the ELF64 header: program header table offset at 32, entry size at
			// 54, entry count at 56.
			ByteBuffer b = ByteBuffer.wrap(elf).order(ByteOrder.LITTLE_ENDIAN);
			long low = Long.MAX_VALUE;
			List<long[]> segments = new ArrayList<>();
			for (int i = 0; i < b.getShort(56); i++) {
				int at = (int) b.getLong(32) + i * b.getShort(54);
				// Each program header has its type at 0 (1 is a load segment), file offset at 8,
				// physical address at 24 and file size at 32. Segments with no file bytes are
				// skipped, each kept entry is {offset, address, size}, and low tracks the smallest
				// address.
				if (b.getInt(at) == 1 && b.getLong(at + 32) > 0) {
					segments.add(new long[] { b.getLong(at + 8), b.getLong(at + 24), b.getLong(at + 32) });
					low = Math.min(low, b.getLong(at + 24));
				}
			}
			assertTrue(!segments.isEmpty());
			for (long[] s : segments) {
				// A segment's flash offset is its address minus low. For example, segments at
				// 0x400000 and 0x401000 (file offset 0x1000, 0x200 bytes) give low 0x400000, so
				// flash[0x1000..0x1200) must equal elf[0x1000..0x1200).
				int from = (int) (s[1] - low);
				assertArrayEquals(Arrays.copyOfRange(elf, (int) s[0], (int) (s[0] + s[2])),
						Arrays.copyOfRange(flash, from, (int) (from + s[2])), "segment at 0x" + Long.toHexString(s[1]));
			}
		}
	}
}
