package com.cyralix.debug.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.debug.LaunchFixture;
import com.cyralix.debug.utils.TreeField;
import com.cyralix.debug.utils.TreePeripheral;
import com.cyralix.debug.utils.TreeRegister;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import host.Host;

/**
 * The board program's global "periph" is the peripheral of an SVD file (svd/board.svd at the
 * address nm gives). The Peripherals view, open before a Debug launch of that SVD, shows its tree;
 * stopped at main, expanding the peripheral reads its registers through GDB, editing a field's
 * value writes the register into the program, and terminating the launch clears the values.
 */
class PeripheralsViewTest {

	@Test
	void registersReadAndFieldWrittenThroughGdb() throws Exception {
		Host.run(Body.class);
	}

	@Test
	void listenerAddedWhileNotifyingIsNotifiedNextTime() throws Exception {
		PeripheralsViewManager manager = new PeripheralsViewManager();
		CountDownLatch notifying = new CountDownLatch(1);
		CountDownLatch added = new CountDownLatch(1);
		CountDownLatch later = new CountDownLatch(1);
		// a view adds a listener while the update thread notifies the first one
		manager.addListener(() -> {
			notifying.countDown();
			try {
				added.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		manager.setUpdateTimer(10);
		manager.setThreadState(3);
		assertTrue(notifying.await(10, TimeUnit.SECONDS));
		manager.addListener(later::countDown);
		added.countDown();
		try {
			for (int i = 0; i < 100 && later.getCount() > 0; i++) {
				manager.setThreadState(3);
				later.await(100, TimeUnit.MILLISECONDS);
			}
			assertEquals(0, later.getCount(), "the next update reaches the added listener");
		} finally {
			manager.setThreadState(0);
		}
	}

	/** Runs inside the platform. */
	public static class Body implements Callable<Void> {

		private PeripheralsView view;

		@Override
		public Void call() throws Exception {
			Process nm = new ProcessBuilder("nm", LaunchFixture.program().toString()).start();
			String base = new String(nm.getInputStream().readAllBytes()).lines()
					.filter(line -> line.endsWith(" periph")).findFirst().get().split(" ")[0];
			Path svd = Files.createTempFile("board", ".svd");
			svd.toFile().deleteOnExit();
			Files.writeString(svd, new String(getClass().getResourceAsStream("/svd/board.svd").readAllBytes())
					.replace("BASE", "0x" + base));
			ILaunchConfigurationWorkingCopy wc = LaunchFixture.configuration(LaunchFixture.project("peripherals"),
					"GD-Link");
			wc.setAttribute(LaunchFixture.L + "svdpath", svd.toString());
			showView();
			assertFalse(view.isloadSVDInfo);
			GdbLaunch launch = LaunchFixture.debug(wc.doSave());
			try {
				LaunchFixture.debugContext(launch);
				showView();
				LaunchFixture.waitFor(() -> ui(() -> view.isloadSVDInfo && view.fPeriRegManager.getLiveService() != null),
						30, "the SVD tree and GDB's service");
				// the view's update pass for an earlier request is over, as when a user expands
				Field thread = PeripheralsViewManager.class.getDeclaredField("updateThread");
				thread.setAccessible(true);
				PeripheralsViewManager.PeriRegUpdateThread updates = (PeripheralsViewManager.PeriRegUpdateThread) thread
						.get(view.fPeriRegManager);
				LaunchFixture.waitFor(() -> updates.getThreadState() == 1, 10, "the update pass");
				TreePeripheral periph = (TreePeripheral) view.peripheralGroup.getChild("PERIPH");
				TreeRegister ctrl = (TreeRegister) periph.getChild("CTRL");
				TreeRegister status = (TreeRegister) periph.getChild("STATUS");
				ui(() -> {
					view.viewer.expandToLevel(periph, 1);
					Event expand = new Event();
					expand.item = view.viewer.testFindItem(periph);
					view.tree.notifyListeners(SWT.Expand, expand);
					return true;
				});
				// the values the program holds at main
				LaunchFixture.waitFor(() -> ctrl.getValue() == 0x1 && status.getValue() == 0x80, 10, "the registers read");
				LaunchFixture.waitFor(() -> ui(() -> ((TreeItem) view.viewer.testFindItem(status)).getText(2)
						.equals("0x 00000080")), 10, "the value shown");

				// MODE (bits 4-7) := 5 through the value column's cell editor
				ui(() -> {
					view.viewer.expandToLevel(ctrl, 1);
					return true;
				});
				edit(ctrl.getChild("MODE"), "5");
				LaunchFixture.waitFor(() -> value(launch, "periph.ctrl").equals("81"), 10, "the register written");
				assertEquals("128", value(launch, "periph.status"));
				// the hex column takes a read-write register's value as it shows it
				edit(ctrl, "0x 000000A1");
				LaunchFixture.waitFor(() -> value(launch, "periph.ctrl").equals("161"), 10, "the register edited");
				// a value wider than MODE keeps to its 4 bits (0x21 gives 1); EN stays
				edit(ctrl.getChild("MODE"), "21");
				LaunchFixture.waitFor(() -> value(launch, "periph.ctrl").equals("17"), 10, "the field masked");
				// a read-only register, or a field of one, is not editable
				assertFalse(ui(() -> {
					view.viewer.editElement(status, 2);
					return view.viewer.isCellEditorActive();
				}));
				TreeRegister readOnly = new TreeRegister("RO", "");
				readOnly.setAccess("read-only");
				TreeField bit = new TreeField("BIT", "");
				readOnly.addChild(bit);
				assertFalse(ui(() -> view.new ValueColumnEditSupport(view.viewer, 2).canEdit(bit)));

				// the exit GDB reports on terminate clears the values (a cleared register holds 0)
				LaunchFixture.terminate(launch);
				LaunchFixture.waitFor(() -> ui(() -> ((TreeItem) view.viewer.testFindItem(status)).getText(2)
						.equals("0x 00000000")), 10, "the values cleared");
				assertEquals(0, ctrl.getValue());
			} finally {
				LaunchFixture.terminate(launch);
				ui(() -> {
					view.getSite().getPage().hideView(view);
					return true;
				});
			}
			return null;
		}

		/** Types the text into the value column's cell editor of the element and presses Enter. */
		private void edit(Object element, String text) {
			ui(() -> {
				view.getSite().getPage().activate(view);
				view.viewer.editElement(element, 2);
				Text editor = (Text) Arrays.stream(view.tree.getChildren())
						.filter(c -> c instanceof Text && c.isVisible()).findFirst().get();
				editor.setText(text);
				editor.notifyListeners(SWT.DefaultSelection, new Event());
				return true;
			});
		}

		private void showView() {
			ui(() -> {
				try {
					view = (PeripheralsView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
							.showView("com.cyralix.debug.PeripheralsView");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return true;
			});
		}
	}

	/** Returns GDB's value of the expression. */
	static String value(GdbLaunch launch, String expression) {
		try {
			return LaunchFixture.gdb(launch, "-data-evaluate-expression " + expression).getString("value");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Returns the condition's value on the UI thread; what it throws comes out here. */
	static boolean ui(BooleanSupplier condition) {
		Object[] result = new Object[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = condition.getAsBoolean();
			} catch (RuntimeException | Error e) {
				result[0] = e;
			}
		});
		if (result[0] instanceof Throwable) {
			throw new AssertionError((Throwable) result[0]);
		}
		return (Boolean) result[0];
	}
}
