package com.cyralix.debug.liveexpressions;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.eclipse.jface.action.IContributionItem;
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
 * assigns a value, shows hex values, marks an unknown expression and keeps the list in var.txt.
 */
class LiveVarExpressionViewTest {

	@Test
	void expressionsThroughGdb() throws Exception {
		Host.run(Body.class);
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

				edit(counter, 2, "7");
				assertEquals("7", value(launch, "counter"));

				ui(() -> {
					MenuManager formats = (MenuManager) view.getViewSite().getActionBars().getMenuManager()
							.find("number_format");
					for (IContributionItem item : formats.getItems()) {
						if (((ActionContributionItem) item).getAction().getText().equals("Hex")) {
							((ActionContributionItem) item).getAction().run();
						}
					}
				});
				assertEquals("0x7", counter.getValue());
				assertEquals("ctrl=0x1 status=0x80", children(periph));
				assertEquals("0x7", text(counter));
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
