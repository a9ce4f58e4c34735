package com.cyralix.debug.ui;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.debug.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the output of a JLinkRTTClient process launched on demand. The start, stop and append
 * methods are expected to run on the UI thread.
 */
public class RTTConsoleView extends ViewPart {
	
	private StyledText console; // Multi-line text control for RTT console display
	private Font consoleFont; // Monospace font for authentic console appearance
	private Color backgroundColor; // Dark background for console aesthetics
	private Color textColor; // Light text color for readability
	private AtomicBoolean isRTTActive = new AtomicBoolean(false); // Flag to control RTT monitoring thread
	private Thread rttReaderThread; // Background thread for continuous RTT data reading
	/**
	 * The reader thread checks this between polls; isRTTActive records the state that the UI sees.
	 */
	private volatile boolean shouldStop = false; // Stop flag with volatile for immediate thread visibility
	private Process jlinkProcess = null; // JLinkRTTClient process for RTT operations
	private DsfSession.SessionStartedListener sessionStartedListener; // Session start event listener
	private DsfSession.SessionEndedListener sessionEndedListener; // Session end event listener
	
	// Configuration constants
	private static final int MAX_LINES = 10000; // Maximum number of lines to display before truncation
	private static final String RTT_CONSOLE_NAME = "RTT Console"; // Console name for identification
	/**
	 * Overwritten each time the reader starts, with the adapter's path to the executable.
	 */
	private static String JLINKRTT_PATH = ""; // Path to JLinkRTTClient executable
	
	/**
	 * Creates the RTT Console UI layout and components.
	 * This method is called by the Eclipse Workbench when the view is created.
	 * 
	 * @param parent The parent composite component
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Initialize the main layout using FillLayout for responsive UI
		parent.setLayout(new FillLayout());

		// Create the main console text area with multi-line and read-only properties
		console = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);

		// Setup console appearance with monospace font and appropriate colors
		setupConsoleAppearance();

		// Initialize debug session listeners to reset the console when debugging begins or ends
		initializeDebugSessionListeners();

		// Display initialization message to user
		appendToConsole("RTT Console initialized. Waiting for debug session...\n");

		// Create toolbar and menu actions
		createActions();
	}
	
	private void setupConsoleAppearance() {
		Display display = Display.getCurrent();

		// Create monospace font with appropriate size for authentic console appearance
		FontDescriptor fontDescriptor = FontDescriptor.createFrom("Consolas", 9, SWT.NORMAL);
		// createFrom returns a descriptor even for a missing font, so this fallback does not run
		// in practice; the platform substitutes a font instead.
		if (fontDescriptor == null) {
			fontDescriptor = FontDescriptor.createFrom("Courier New", 9, SWT.NORMAL);
		}
		consoleFont = fontDescriptor.createFont(display);

		console.setFont(consoleFont);

		// Set background and foreground colors for better readability
		backgroundColor = display.getSystemColor(SWT.COLOR_BLACK);
		// These are system colors and are not disposed in dispose().
		textColor = display.getSystemColor(SWT.COLOR_GREEN);

		console.setBackground(backgroundColor);
		console.setForeground(textColor);

		// Configure margins for better text presentation
		console.setMargins(5, 5, 5, 5);
	}
	
	private void initializeDebugSessionListeners() {
		// Listener for when a debug session starts - reset the console
		sessionStartedListener = new DsfSession.SessionStartedListener() {
			@Override
			public void sessionStarted(DsfSession session) {
				// Execute on UI thread to ensure thread-safe GUI access
				Display.getDefault().asyncExec(() -> {
					// Clear existing console content and display session start notification
					console.setText("");
					appendToConsole("=== Debug session started: " + session.getId() + " ===\n");
					appendToConsole("RTT Console ready. Click 'Start RTT' to start RTT monitoring.\n");
					// RTT监控将通过按钮手动启动
				});
			}
		};
		DsfSession.addSessionStartedListener(sessionStartedListener);

		// Listener for when a debug session ends - cleanup RTT resources
		sessionEndedListener = new DsfSession.SessionEndedListener() {
			@Override
			public void sessionEnded(DsfSession session) {
				// Execute on UI thread for safe GUI updates
				Display.getDefault().asyncExec(() -> {
					// Notify user that debug session has ended
					appendToConsole("=== Debug session ended ===\n");
					if (isRTTActive.get()) {
						stopRTT();
						appendToConsole("RTT monitoring stopped automatically.\n");
					}
				});
			}
		};
		DsfSession.addSessionEndedListener(sessionEndedListener);
	}
	
	/**
	 * Starts RTT monitoring and real-time data display.
	 * Creates a background thread that launches JLinkRTTClient and continuously
	 * monitors its output, displaying it in the console.
	 * 
	 * This method:
	 * - Clears old RTT data from the console, keeping session information
	 * - Sets the monitoring state flags
	 * - Starts the background reader thread
	 */
	private synchronized void startRTT() {
		// Prevent multiple concurrent RTT monitoring instances
		if (isRTTActive.get()) {
			return;
		}

		// Clear existing console content, keeping only session info lines
		String currentText = console.getText();
		String[] lines = currentText.split("\n");
		StringBuilder sessionInfo = new StringBuilder();

		// Preserve session information but remove old RTT data
		for (String line : lines) {
			if (line.contains("Debug session started") || 
					line.contains("RTT Console ready") ||
					line.contains("===")) {
				sessionInfo.append(line).append("\n");
			}
		}

		// Reset console with session info and prepare for new RTT session
		console.setText(sessionInfo.toString());
		appendToConsole("Starting RTT monitoring...\n");

		// Set monitoring state flags for thread coordination
		isRTTActive.set(true);
		shouldStop = false; // Reset stop flag for new session

		// Create background reader thread with proper naming and daemon status
		rttReaderThread = new Thread(() -> rttReaderLoop(), "RTT-Reader-Thread");
		rttReaderThread.setDaemon(true);
		rttReaderThread.start();

		appendToConsole("RTT monitoring started successfully.\n");
	}
	
	/**
	 * Stops RTT monitoring and cleans up background resources.
	 * This method safely terminates the RTT monitoring thread and any associated
	 * processes. Runs on the UI thread and does not hold the view's monitor while joining, so the
	 * reader's cleanup in terminateJLinkProcess can take it.
	 * 
	 * This method:
	 * - Checks if RTT monitoring is active
	 * - Signals background thread to stop
	 * - Waits for thread completion with timeout
	 * - Cleans up thread references
	 * - Provides user feedback
	 */
	private void stopRTT() {
		if (!isRTTActive.get()) {
			return;
		}

		// Notify user that RTT monitoring is being stopped
		appendToConsole("Stopping RTT monitoring...\n");

		// Signal all threads and processes to stop
		shouldStop = true;
		isRTTActive.set(false);

		// Terminate JLinkRTTClient process if running
		terminateJLinkProcess();

		// Wait for background thread to complete gracefully
		if (rttReaderThread != null) {
			try {
				// Interrupt thread as backup mechanism
				rttReaderThread.interrupt();

				// Wait up to 2 seconds for thread to finish naturally
				rttReaderThread.join(2000);
			} catch (InterruptedException e) {
				// Handle interruption during cleanup (should not happen under normal circumstances)
			}

			// Clear thread reference to help garbage collection
			rttReaderThread = null;
		}

		// Notify user of successful RTT monitoring termination
		appendToConsole("RTT monitoring stopped.\n");
	}
	/**
	 * Main loop for reading RTT data from JLinkRTTClient.exe process.
	 * Continuously reads output from the process and appends it to the console.
	 * Handles process lifecycle, error conditions, and graceful termination.
	 * 
	 * This method:
	 * - Launches the JLinkRTTClient.exe process
	 * - Continuously reads RTT data from process stdout
	 * - Processes and displays RTT data to the console
	 * - Handles process termination and cleanup
	 * - Provides error handling and logging
	 */
	private void rttReaderLoop() {
		BufferedReader reader = null;
		
		try {
			// A fresh lookup on every start, so a changed path takes effect on the next start.
			JLINKRTT_PATH = AdapterUtils.getJLinkRTTExePath();
			Path path = Paths.get(JLINKRTT_PATH);
			// Validate JLinkRTTClient executable existence before starting
			if (!Files.exists(path)) {
				// Notify user via console
				Display.getDefault().asyncExec(() -> {
					appendToConsole("JLinkRTTClient not found: " + path + "\n");
				});
				return;
			}
			
			// Launch the JLinkRTTClient process
			ProcessBuilder processBuilder = new ProcessBuilder(JLINKRTT_PATH);
			synchronized(this) {
				// The process is published under the monitor so that terminateJLinkProcess can see
				// it and destroy it from the UI thread.
				jlinkProcess = processBuilder.start();
			};
			
			Display.getDefault().asyncExec(() -> {
				appendToConsole("JLinkRTTClient started successfully\n");
			});
			
			// Initialize reader for continuous data processing
			reader = new BufferedReader(new InputStreamReader(jlinkProcess.getInputStream()));

			// Main monitoring and reading loop; liveness is read before draining, so lines printed
			// just before the client exits are still shown.
			boolean alive = true;
			while (alive && !shouldStop && !Thread.currentThread().isInterrupted()) {
				try {
					alive = jlinkProcess.isAlive();
					// Read all available data first to avoid blocking
					String line;
					// ready() keeps the loop from blocking on an incomplete line, so the stop
					// checks still run. A partial line waits for the next poll, one second later.
					while (reader.ready() && (line = reader.readLine()) != null) {
						final String rttData = line;
						
						// Filter out the initial "RTT Client:" line
						if (rttData.contains("RTT Client:")) {
							continue;
						}
						
						// 进一步过滤：移除所有非打印字符和控制字符
						String filteredData = rttData.replaceAll("[^\\p{Print}\\p{Space}]", "");
						
						if (filteredData != null && !filteredData.isEmpty()) {
							Display.getDefault().asyncExec(() -> {
								// 直接显示过滤后的数据，不添加RTT Data前缀
								appendToConsole(filteredData + System.lineSeparator());
							});
						}
					}

					// No data available, sleep briefly and continue
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Thread was interrupted, exit loop gracefully
					break;
				} catch (IOException e) {
					// Log IO errors and stop reading
					Activator.log(new Status(IStatus.ERROR, "com.cyralix.debug", "Error reading RTT data: " + e.getMessage(), e));
					break;
				}
			}
			
			// Query process termination status
			if (jlinkProcess != null && !jlinkProcess.isAlive()) {
				try {
					jlinkProcess.exitValue();
				} catch (IllegalThreadStateException e) {
					// Process is still alive, this should not happen in this context
				}
			}
			
		} catch (IOException e) {
			// Handle process startup errors with logging
			Activator.log(new Status(IStatus.ERROR, "com.cyralix.debug", "Failed to start JLinkRTTClient: " + e.getMessage(), e));
		} catch (Exception e) {
			// Handle any unexpected exceptions with proper error logging
			Activator.log(new Status(IStatus.ERROR, "com.cyralix.debug", "Unexpected error in RTT reader loop: " + e.getMessage(), e));
		} finally {
			// Cleanup resources to prevent leaks
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore reader cleanup errors
				}
			}
			
			// Runs on this background thread; appendToConsole posts its text to the UI thread.
			terminateJLinkProcess();
			// The reader has ended (client missing or exited), so Start may run it again.
			isRTTActive.set(false);
		}
	}
	
	/**
	 * Appends text to the console with automatic scroll management and line limit enforcement.
	 * Off the UI thread the text is posted to the UI thread.
	 * 
	 * @param text The text to append to the console
	 */
	private void appendToConsole(String text) {
		if (Display.getCurrent() == null) {
			outputText(text);
			return;
		}
		// Ensure console widget is valid before attempting any operations
		if (console == null || console.isDisposed()) {
			return;
		}

		// Enforce maximum line limit to prevent memory issues and performance degradation
		String currentText = console.getText();
		String[] lines = currentText.split("\n");

		// Trimming removes 100 lines beyond the limit so the text is not rebuilt on every append.
		// Example: 10001 lines keep 9900 lines.
		if (lines.length > MAX_LINES) {
			// Calculate number of oldest lines to remove
			int linesToRemove = lines.length - MAX_LINES + 100;
			StringBuilder newText = new StringBuilder();

			// Reconstruct text with only the most recent lines
			for (int i = linesToRemove; i < lines.length; i++) {
				newText.append(lines[i]).append("\n");
			}

			console.setText(newText.toString());
		}

		// Append new text and ensure latest content is visible
		console.append(text);
		// Scroll to bottom to show most recent RTT data
		console.setTopIndex(console.getLineCount() - 1);
	}
	
	/**
	 * Clears all content from the RTT console.
	 * Thread-safe implementation that executes on the UI thread.
	 */
	public void clearConsole() {
		// Ensure console is available before attempting operations
		if (console != null && !console.isDisposed()) {
			// Can be called from any thread, but the isDisposed check may run off the UI thread.
			Display.getDefault().asyncExec(() -> {
				console.setText("");
				appendToConsole("RTT Console cleared.\n");
			});
		}
	}
	
	/**
	 * Sets focus to the console view for keyboard interaction.
	 * Called by Eclipse Workbench when the view needs focus.
	 */
	@Override
	public void setFocus() {
		// Transfer focus to console widget for text selection and copying
		if (console != null && !console.isDisposed()) {
			console.setFocus();
		}
	}
	
	/**
	 * Disposes of all resources used by the RTT Console view.
	 * Called by Eclipse Workbench when the view is being destroyed.
	 * Handles cleanup of threads, fonts and listeners.
	 */
	@Override
	public void dispose() {
		// Stop RTT monitoring and terminate background thread
		stopRTT();

		// Dispose of font resources to prevent memory leaks
		if (consoleFont != null) {
			consoleFont.dispose();
		}

		// Note: Color resources (backgroundColor, textColor) obtained from Display
		// are managed by the system and don't need explicit disposal

		// Remove debug session listeners to prevent memory leaks
		if (sessionStartedListener != null) {
			DsfSession.removeSessionStartedListener(sessionStartedListener);
		}

		if (sessionEndedListener != null) {
			DsfSession.removeSessionEndedListener(sessionEndedListener);
		}

		// Call superclass dispose for any remaining cleanup
		super.dispose();
	}
	
	/**
	 * Returns the current RTT connection status.
	 * Used to check if RTT monitoring is active.
	 * 
	 * @return true if RTT monitoring is active, false otherwise
	 */
	public boolean isRTTConnected() {
		return isRTTActive.get();
	}
	
	/**
	 * Manually reconnect RTT.
	 * Stops monitoring if it is active and starts it again.
	 */
	public void reconnectRTT() {
		// The 500 ms sleep runs on the UI thread and blocks it.
		Display.getDefault().asyncExec(() -> {
			if (isRTTActive.get()) {
				appendToConsole("Manual RTT reconnection requested...\n");
				stopRTT();
				// Small delay before reconnecting
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			startRTT();
		});
	}
	
	public void startRTTManually() {
		Display.getDefault().asyncExec(() -> {
			if (!isRTTActive.get()) {
				appendToConsole("Manual RTT start requested...\n");
				startRTT();
			} else {
				appendToConsole("RTT monitoring is already running\n");
			}
		});
	}
	
	public void stopRTTManually() {
		Display.getDefault().asyncExec(() -> {
			if (isRTTActive.get()) {
				appendToConsole("Manual RTT stop requested...\n");
				stopRTT();
			} else {
				appendToConsole("RTT monitoring is not running\n");
			}
		});
	}
	
	public void outputText(String text) {
		if (text != null) {
			Display.getDefault().asyncExec(() -> {
				appendToConsole(text);
			});
		}
	}
	
	public boolean isRTTRunning() {
		return isRTTActive.get();
	}
	
	public boolean shouldStopRTTThread() {
		return shouldStop;
	}
	
	private void terminateJLinkProcess() {
		// Shared with the reader thread so the process is destroyed once and the reference is
		// cleared exactly once.
		synchronized (this) {
			// Terminate JLinkRTTClient process if running
			if (jlinkProcess != null && jlinkProcess.isAlive()) {
				appendToConsole("Terminating JLinkRTTClient process...\n");
				try {
					// Attempt graceful termination with timeout
					jlinkProcess.destroy();

					// Wait up to 3 seconds for process to terminate gracefully
					boolean terminated = jlinkProcess.waitFor(3, TimeUnit.SECONDS);

					if (!terminated) {
						// Force termination if graceful shutdown fails
						appendToConsole("Force terminating JLinkRTTClient process...\n");
						jlinkProcess.destroyForcibly();
						// Wait additional time for forced termination
						terminated = jlinkProcess.waitFor(2, TimeUnit.SECONDS);

						if (!terminated) {
							// Warn if process still doesn't terminate
							appendToConsole("Warning: JLinkRTTClient process may not have terminated completely\n");
						} else {
							appendToConsole("JLinkRTTClient process forcibly terminated\n");
						}
					} else {
						appendToConsole("JLinkRTTClient process terminated gracefully\n");
					}
				} catch (InterruptedException e) {
					// Handle interruption during termination
					appendToConsole("Termination interrupted, force killing JLinkRTTClient process...\n");
					jlinkProcess.destroyForcibly();
					// Restores the interrupt status so the interrupted thread's loops can see it.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					// Handle any other exceptions during termination
					appendToConsole("Error terminating JLinkRTTClient process: " + e.getMessage() + "\n");
					Activator.log(new Status(IStatus.ERROR, "com.cyralix.debug", "Error terminating JLinkRTTClient process: " + e.getMessage(), e));
				} finally {
					// Clear process reference regardless of termination outcome
					jlinkProcess = null;
				}
			}
		}
	}
	
	private void createActions() {
		// Create toolbar actions for manual RTT control
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();

		// Start RTT action
		Action startAction = new Action("Start RTT") {
			@Override
			public void run() {
				startRTTManually();
			}
		};
		startAction.setToolTipText("Start RTT Monitoring");
		startAction.setImageDescriptor(ImageDescriptor.createFromFile(this.getClass(), "/icons/elcl16/start.png"));

		// Stop RTT action
		Action stopAction = new Action("Stop RTT") {
			@Override
			public void run() {
				stopRTTManually();
			}
		};
		stopAction.setToolTipText("Stop RTT Monitoring");
		stopAction.setImageDescriptor(ImageDescriptor.createFromFile(this.getClass(), "/icons/elcl16/stop.png"));

		// Clear console action
		Action clearAction = new Action("Clear") {
			@Override
			public void run() {
				clearConsole();
			}
		};
		clearAction.setToolTipText("Clear RTT Console");
		clearAction.setImageDescriptor(ImageDescriptor.createFromFile(this.getClass(), "/icons/elcl16/clear.png"));
		
		// Add actions to toolbar
		toolBarManager.add(startAction);
		toolBarManager.add(stopAction);
		toolBarManager.add(clearAction);
		
		// Add actions to menu
		menuManager.add(startAction);
		menuManager.add(stopAction);
		menuManager.add(clearAction);
	}
}
