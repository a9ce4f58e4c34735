package com.cyralix.debug.liveexpressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.debug.Activator;
import com.cyralix.debug.LaunchFixture;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * On a Debug launch of the board program stopped at main, the Live Expressions view creates
 * expressions typed on its "Add new expression" row through GDB, lists a struct's children,
 * assigns a value, shows hex and octal values, marks an unknown expression, enables Remove All from
 * its context menu, reads memory through GDB's service and keeps the list in var.txt.
 */
class LiveVarExpressionViewTest {

	@Test
	void expressionsThroughGdb() throws Exception {
		Host.run(Body.class);
	}

	/** GDB's variable var10 is not var1's, and an entry with no GDB variable matches none. */
	@Test
	void findByGdbName() {
		LiveVariable first = new LiveVariable("periph", null);
		first.setGdbVarName("var1");
		LiveVariable ctrl = new LiveVariable("ctrl", first);
		ctrl.setGdbVarName("var1.ctrl");
		first.addChildExpression(ctrl);
		assertEquals(Arrays.asList(first, ctrl, null, null), Arrays.asList(first.findExpression("var1"),
				first.findExpression("var1.ctrl"), first.findExpression("var10"),
				new LiveVariable("counter", null).findExpression("var1")));
	}

	/** Runs inside the platform. */
	public static class Body implements Callable<Void> {

		private LiveVarExpressionView view;

		@Override
		public Void call() throws Exception {
			File varFile = Activator.getDefault().getStateLocation().append("var.txt").toFile();
			varFile.delete();
			// open before the launch: the view learns of the session when the launch becomes the debug context
			showView();
			GdbLaunch launch = LaunchFixture.debug(LaunchFixture.configuration(LaunchFixture.project("live"), "GD-Link")
					.doSave());
			try {
				LaunchFixture.debugContext(launch);
				LiveVarManager manager = view.getDataModel();
				LaunchFixture.waitFor(() -> manager.getLiveService() != null, 30, "GDB's service");
				edit(placeholder(manager), 0, "counter");
				edit(placeholder(manager), 0, "periph");
				edit(placeholder(manager), 0, "no_such_var");
				LiveVariable counter = manager.getExpressions().get(0);
				LiveVariable periph = manager.getExpressions().get(1);
				assertEquals(List.of("int", value(launch, "counter")), List.of(counter.getType(), counter.getValue()));
				assertEquals(List.of("struct regs", "{...}"), List.of(periph.getType(), periph.getValue()));
				LaunchFixture.waitFor(() -> periph.getExpressions().size() == 2, 10, "the struct's children");
				assertEquals("ctrl=1 status=128", children(periph));
				assertEquals("Failed to evaluate expression", text(manager.getExpressions().get(2)));
				// opening the context menu leaves Remove All enabled, also on the toolbar
				ui(() -> viewer().getTree().getMenu().notifyListeners(SWT.Show, new Event()));
				assertTrue(action(view.getViewSite().getActionBars().getToolBarManager(), "Remove All").isEnabled());

				edit(counter, 2, "7");
				assertEquals("7", value(launch, "counter"));

				format("Hex");
				assertEquals("0x7", counter.getValue());
				assertEquals("ctrl=0x1 status=0x80", children(periph));
				assertEquals("0x7", text(counter));
				// GDB no longer has counter's variable: its hex value stays, the rows after it change
				LaunchFixture.gdb(launch, "-var-delete " + counter.getGdbVarName());
				format("Octal");
				assertEquals(List.of("0x7", "ctrl=01 status=0200"), List.of(counter.getValue(), children(periph)));

				// 8 bytes read with the top bit set
				LaunchFixture.gdb(launch, "set var periph.status = 0x80000000");
				assertEquals(0x8000000000000001L, manager.getLiveService().getMemoryValue("&periph", 8, new boolean[1]));
			} finally {
				LaunchFixture.terminate(launch);
				ui(() -> page().hideView(view));
			}
			assertEquals(List.of("counter", "periph", "no_such_var"), Files.readAllLines(varFile.toPath()));
			showView();
			assertEquals(Arrays.asList("counter", "periph", "no_such_var", null), view.getDataModel().getExpressions()
					.stream().map(LiveVariable::getExpression).collect(Collectors.toList()));
			ui(() -> page().hideView(view));
			return null;
		}

		private void showView() {
			ui(() -> {
				try {
					view = (LiveVarExpressionView) page().showView("com.cyralix.debug.LiveVarExpressionView");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}

		private static IWorkbenchPage page() {
			return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		}

		private static LiveVariable placeholder(LiveVarManager manager) {
			return manager.getExpressions().get(manager.getSize() - 1);
		}

		private static String children(LiveVariable parent) {
			return parent.getExpressions().stream().map(c -> c.getExpression() + "=" + c.getValue())
					.collect(Collectors.joining(" "));
		}

		/** Runs the view's Number Format menu item of that name. */
		private void format(String name) {
			ui(() -> action((MenuManager) view.getViewSite().getActionBars().getMenuManager().find("number_format"),
					name).run());
		}

		private static IAction action(IContributionManager manager, String text) {
			return Arrays.stream(manager.getItems()).filter(item -> item instanceof ActionContributionItem)
					.map(item -> ((ActionContributionItem) item).getAction()).filter(a -> text.equals(a.getText()))
					.findFirst().get();
		}

		/** Types the text into the cell of the expression's row and column, as the user does. */
		private void edit(LiveVariable expression, int column, String text) {
			ui(() -> {
				page().activate(view);
				TreeViewer viewer = viewer();
				viewer.editElement(expression, column);
				Text editor = (Text) Arrays.stream(viewer.getTree().getChildren())
						.filter(c -> c instanceof Text && c.isVisible()).findFirst().get();
				editor.setText(text);
				editor.notifyListeners(SWT.DefaultSelection, new Event());
			});
		}

		/** Returns the text the view shows in the Value column of the expression's row. */
		private String text(LiveVariable expression) {
			String[] text = new String[1];
			ui(() -> {
				viewer().refresh();
				text[0] = ((TreeItem) viewer().testFindItem(expression)).getText(2);
			});
			return text[0];
		}

		private TreeViewer viewer() {
			try {
				Field field = LiveVarExpressionView.class.getDeclaredField("fTreeView");
				field.setAccessible(true);
				return (TreeViewer) field.get(view);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		/** Runs on the UI thread; what it throws comes out here. */
		private static void ui(Runnable runnable) {
			Throwable[] thrown = new Throwable[1];
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				try {
					runnable.run();
				} catch (RuntimeException | Error e) {
					thrown[0] = e;
				}
			});
			if (thrown[0] != null) {
				throw new AssertionError(thrown[0]);
			}
		}

		/** Returns GDB's value of the expression. */
		private static String value(GdbLaunch launch, String expression) throws Exception {
			return LaunchFixture.gdb(launch, "-data-evaluate-expression " + expression).getString("value");
		}
	}
}
