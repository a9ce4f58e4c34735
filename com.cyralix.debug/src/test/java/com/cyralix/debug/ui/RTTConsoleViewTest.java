package com.cyralix.debug.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.cyralix.adapter.AdapterUtils;

import host.Host;

/**
 * Start runs the RTT client stand-in, which reads a loopback server on 19021: its three lines show
 * without the client's banner and without control characters; Clear empties the console; Stop ends
 * the client without waiting out the two-second join; with the tool setting on a folder without a
 * client, Start shows the not-found message and the view is no longer running afterwards.
 */
class RTTConsoleViewTest {

	@Test
	void startStopClearAndMissingClient() throws Exception {
		Host.run(Body.class);
	}

	/** Runs inside the platform. */
	public static class Body implements Runnable {

		@Override
		public void run() {
			Display display = PlatformUI.getWorkbench().getDisplay();
			String tools = System.getProperty(AdapterUtils.TOOLS_PROPERTY);
			try (ServerSocket server = new ServerSocket(19021, 1, InetAddress.getLoopbackAddress())) {
				RTTConsoleView[] view = new RTTConsoleView[1];
				display.syncExec(() -> {
					try {
						view[0] = (RTTConsoleView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
								.showView("com.cyralix.debug.RTTConsoleView");
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				});
				Map<String, IAction> actions = new HashMap<>();
				for (IContributionItem item : view[0].getViewSite().getActionBars().getToolBarManager().getItems()) {
					IAction action = ((ActionContributionItem) item).getAction();
					actions.put(action.getText(), action);
				}

				display.syncExec(actions.get("Start RTT")::run);
				server.setSoTimeout(20000);
				try (Socket target = server.accept()) {
					OutputStream out = target.getOutputStream();
					out.write("first line\r\nsecond\u0007 line\nthird line\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					waitFor(() -> text(view[0]).contains("third line"), "lines from the client");
					String text = text(view[0]);
					assertTrue(text.contains("first line") && text.contains("second line"), text);
					assertFalse(text.contains("RTT Client:"), text);
					assertTrue(client() != null, "client running");

					display.syncExec(actions.get("Clear")::run);
					waitFor(() -> !text(view[0]).contains("first line"), "cleared console");

					long stop = System.nanoTime();
					display.syncExec(actions.get("Stop RTT")::run);
					display.syncExec(() -> {});
					assertTrue(System.nanoTime() - stop < 2_000_000_000L, "stop waited for the reader");
					waitFor(() -> client() == null, "client ended");
				}

				File empty = Files.createTempDirectory("no-tools").toFile();
				System.setProperty(AdapterUtils.TOOLS_PROPERTY, empty.getPath());
				display.syncExec(actions.get("Start RTT")::run);
				String missing = "JLinkRTTClient not found: " + AdapterUtils.getJLinkRTTExePath();
				waitFor(() -> text(view[0]).contains(missing), missing);
				waitFor(() -> !view[0].isRTTRunning(), "not running once the reader ended");
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				System.setProperty(AdapterUtils.TOOLS_PROPERTY, tools);
			}
		}

		/** The process of the RTT client stand-in started by the view, or null. */
		private static ProcessHandle client() {
			return ProcessHandle.current().descendants()
					.filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("jlink-rtt-client"))
					.findFirst().orElse(null);
		}

		private static String text(RTTConsoleView view) {
			String[] text = new String[1];
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				try {
					Field console = RTTConsoleView.class.getDeclaredField("console");
					console.setAccessible(true);
					text[0] = ((StyledText) console.get(view)).getText();
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
			return text[0];
		}

		private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
			for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
				Thread.sleep(100);
			}
			assertTrue(condition.getAsBoolean(), what);
		}
	}
}
