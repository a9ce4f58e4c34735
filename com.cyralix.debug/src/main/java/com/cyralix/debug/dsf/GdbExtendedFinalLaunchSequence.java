/*
 * Runs the final stage of a GDB launch as a DSF reflection sequence: it starts the GDB server,
 * collects DSF services through a tracker, then sends GDB a fixed series of MI and CLI commands
 * and releases the tracker. A step finishes by completing its request monitor, either directly or
 * through the monitor handed to a queued command, and the sequence moves on only then. Later steps
 * rely on fields filled by earlier ones (tracker, control, command factory, backend, processes,
 * debugCommandsService), so the order returned by getExecutionOrder matters. Command lists go to
 * GDB either concatenated into one command or one command per entry.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.AbstractDebugServer;
import com.cyralix.debug.Activator;
import com.cyralix.debug.GdbServerDebugUtil;
import com.cyralix.debug.GdbServerFactory;
import com.cyralix.debug.service.command.CliExtendedCommand;
import com.cyralix.debug.utils.GdbDebugUtil;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.venustool.TargetOSInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIGDBVersionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

@SuppressWarnings("restriction")
public class GdbExtendedFinalLaunchSequence extends ReflectionSequence {
	final boolean debug = false;

	GdbLaunch fLaunch;

	SessionType fSessionType;

	boolean fAttach;

	private IGDBControl fGdbControl;

	private IGDBBackend fGdbBackend;

	private IMIProcesses fMIProcesses;

	private CommandFactory fCommandFactory;

	/**
	 * Set by stepGetDebugger from the jtag device attribute; that step fails when it stays null.
	 */
	private AbstractDebugServer fDebugger;

	/**
	 * Created in stepInitializeBaseSequence and disposed and set to null in stepDispose, so only
	 * steps between those two may use it.
	 */
	DsfServicesTracker fTracker;

	/**
	 * Launch mode, read once in the constructor; stepDispose compares it with "run", ignoring
	 * case.
	 */
	String mode = "";

	/**
	 * Built in stepInitializeBaseSequence from the configuration, mode and backend; supplies the
	 * remote, reset and start command lines.
	 */
	DebugCommandsService debugCommandsService;

	/**
	 * The progress monitor receives the outcome of the whole sequence once the last step completes
	 * or a step fails.
	 */
	public GdbExtendedFinalLaunchSequence(DsfExecutor executor, GdbLaunch launch, SessionType sessionType,
			boolean attach, RequestMonitorWithProgress pm) {
		super(executor, pm, LaunchMessages.getString("FinalLaunchSequence.0"), //$NON-NLS-1$
				LaunchMessages.getString("FinalLaunchSequence.1")); //$NON-NLS-1$
		fLaunch = launch;
		fSessionType = sessionType;
		fAttach = attach;
		mode = fLaunch.getLaunchMode();
	}

	@Override
	protected String[] getExecutionOrder(String groupName) {

		if ("GROUP_TOP_LEVEL".equals(groupName)) { //$NON-NLS-1$
			return new String[] {
					// start gdb server
					"stepStartServer",
					// Create and configure tracker that services use
					"stepInitializeBaseSequence",
					// Query gdb version and change the working directory
					"stepCreateMIEnvironmentCD",
					// Set-up environment variables if any
					"stepSetEnvironment",
					// Enable auto load of shared library symbols
					"stepCreateMIGDBSetAutoSolib",
					// get debugger implementation
					"stepGetDebugger",
					// Turn on async and non-stop mode if necessary
					"stepSetNonStop",
					// Load the executable file and symbols
					"stepCreateMIFileExecAndSymbols",
					// Handle remote connection
					"stepTargetRemote",
					// Issue CLI commands to run before any
					// breakpoints are set.
					"stepExecInitCommands",
					// Turn reset commands
					"stepExecResetCommands",
					// Allow pending breakpoints
					"stepCreateMIGDBSetBreakpointPending",
					// After setting up all the breakpoints, start tracking bp
					// for process events.
					"stepStartTrackingBpForProcess",
					// Run the startup commands
					"stepExecRunCommands",
					// Continue the target if requested
					"stepExecContinueCommands",
					// Release the services tracker
					"stepDispose",

			};

		}
		// no sequence for other groups
		return null;
	}

	/**
	 * Clears the debug log, then starts the server with the jtag device (default "GD-Link") and
	 * server parameters; any exception becomes an error status, and done() is still called so the
	 * sequence fails at this step.
	 */
	@Execute
	public void stepStartServer(RequestMonitor requestMonitor) {
		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		try {
			GdbServerDebugUtil.ClearDebugLogFile(config);
			GdbServerDebugUtil.startServer(
					config.getAttribute("com.cyralix.debug.launch.jtagDevice", "GD-Link"),
					config.getAttribute("com.cyralix.debug.launch.serverParam", ""), fLaunch);
		} catch (Exception e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", e.getMessage()));
		}
		requestMonitor.done();
	}

	@Execute
	public void stepInitializeBaseSequence(RequestMonitor requestMonitor) {
		// The tracker is bound to this session's id, so the services it returns belong to this
		// launch.
		fTracker = new DsfServicesTracker(Activator.getBundleContext(), fLaunch.getSession().getId());
		// Obtain specific services from tracker:
		fGdbBackend = fTracker.getService(IGDBBackend.class);
		// gdb mi control context
		fGdbControl = fTracker.getService(IGDBControl.class);
		// With no control service fCommandFactory stays null; the checks here do not return early,
		// and the error status set before done() stops the sequence.
		if (fGdbControl == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get command control", null)); //$NON-NLS-1$
		} else {
			fCommandFactory = fGdbControl.getCommandFactory();
		}
		// process controller
		fMIProcesses = fTracker.getService(IMIProcesses.class);
		if (fGdbBackend == null || fMIProcesses == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get gdb backend service or mi process", null)); //$NON-NLS-1$
		}

		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		debugCommandsService = new DebugCommandsService(config, mode, fGdbBackend);
		requestMonitor.done();
	}

	@Execute
	public void stepCreateMIEnvironmentCD(RequestMonitor requestMonitor) {
		// environment directory
		IPath dir = null;
		try {
			dir = fGdbBackend.getGDBWorkingDirectory();
		} catch (CoreException e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get gdb working directory", e)); //$NON-NLS-1$
			requestMonitor.done();
			return;
		}
		// Query gdb version
		fGdbControl.queueCommand(fCommandFactory.createMIGDBVersion(fGdbControl.getContext()),
				new DataRequestMonitor<MIGDBVersionInfo>(getExecutor(), requestMonitor) {
					// The empty body keeps this monitor from forwarding its result or error to
					// requestMonitor, so a failed version query does not fail the step.
					@Override
					protected void handleCompleted() {
						// The directory change below, or the else branch, completes the step.
					}
				});

		// Change gdb working directory
		if (dir != null) {
			// Queued after the version query, so GDB handles them in that order; the path is sent
			// in portable form with forward slashes.
			fGdbControl.queueCommand(
					fCommandFactory.createMIEnvironmentCD(fGdbControl.getContext(), dir.toPortableString()),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} else {
			requestMonitor.done();
		}
	}

	@Execute
	public void stepSetEnvironment(RequestMonitor requestMonitor) {
		// environment variables
		boolean clear = false;
		Properties properties = new Properties();
		try {
			clear = fGdbBackend.getClearEnvironment();
			properties = fGdbBackend.getEnvironmentVariables();
		} catch (CoreException e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get environment vars", e)); //$NON-NLS-1$
			requestMonitor.done();
			return;
		}
		// if clear is set or list is not empty
		if (clear || properties.size() > 0) {
			// Called when clearing is requested or at least one variable exists; otherwise there
			// is nothing to send and the step completes at once.
			fGdbControl.setEnvironment(properties, clear, requestMonitor);
		} else {
			requestMonitor.done();
		}
	}

	@Execute
	public void stepCreateMIGDBSetAutoSolib(RequestMonitor requestMonitor) {
		try {
			// Auto-loading of shared library symbols defaults to on when the attribute is absent.
			boolean autolib = fLaunch.getLaunchConfiguration().getAttribute("org.eclipse.cdt.dsf.gdb.AUTO_SOLIB",
					true);
			fGdbControl.queueCommand(fCommandFactory.createMIGDBSetAutoSolib(fGdbControl.getContext(), autolib),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} catch (CoreException e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get auto solib", e)); //$NON-NLS-1$
			requestMonitor.done();
		}
	}

	@Execute
	public void stepGetDebugger(RequestMonitor requestMonitor) {
		Exception exception = null;
		try {
			// A NullPointerException from the lookup is caught like a CoreException; either leaves
			// fDebugger null and is attached to the error status below.
			fDebugger = getDebugger(fLaunch.getLaunchConfiguration());
		} catch (NullPointerException e) {
			exception = e;
		} catch (CoreException e) {
			exception = e;
		}
		if (fDebugger == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get debugger", exception)); //$NON-NLS-1$
		}
		requestMonitor.done();
	}

	@Execute
	public void stepCreateMIFileExecAndSymbols(RequestMonitor requestMonitor) {
		// Load executable and symbols...
		IPath execPath = fGdbBackend.getProgramPath();
		// No program path means nothing to load; the container context is made with an empty group
		// id.
		if (execPath != null && !execPath.isEmpty()) {
			IMIContainerDMContext containerDmc = fMIProcesses.createContainerContextFromGroupId(
					fGdbControl.getContext(), ""); //$NON-NLS-1$

			fGdbControl.queueCommand(
					// use file-exec/symbol-file approach.
					fCommandFactory.createMIFileExecAndSymbols(containerDmc, execPath.toPortableString()),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} else {
			requestMonitor.done();
		}
	}

	/**
	 * Wraps a path containing a space in double quotes: "my app.elf" becomes "\"my app.elf\"",
	 * while "app.elf" is returned unchanged.
	 */
	protected String escapeSpaces(String file) {
		if (file.indexOf(' ') >= 0) {
			return '"' + file + '"';
		}
		return file;
	}

	@Execute
	public void stepSetExecutableFile(RequestMonitor requestMonitor) {
		// Load executable and symbols...

		@SuppressWarnings("deprecation")
		Process process = fGdbBackend.getProcess();

		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		try {
			if (config.getAttribute("com.cyralix.debug.launch.loadImage", true)) {
				String execPathString = "";
				if (config.getAttribute("com.cyralix.debug.launch.useProjBinaryForImage", true)) {
					IPath execPath = fGdbBackend.getProgramPath();
					execPathString = execPath.toPortableString();
				} else {
					execPathString = config.getAttribute("com.cyralix.debug.launch.imageFileName", "");
				}
				if (process != null) {
					if (!execPathString.isEmpty()) {
						// Read offset (empty if not set)
						String imageOffset = config.getAttribute("com.cyralix.debug.launch.imageOffset", "");
						// Fixup offset, to support hex radix format (prepend 0x)
						// (except for .elf, that needs no offset)
						if (!imageOffset.isEmpty()) {
							// Offsets are stored without a radix prefix: with "fw.bin" and offset
							// "1000" the command becomes "load fw.bin 0x1000", while "fw.elf"
							// drops the offset and gives "load fw.elf " whose trailing space is
							// trimmed later.
							imageOffset = execPathString.endsWith(".elf") ? "" : "0x" + imageOffset;
						}

						// Prepare the load command
						List<String> commands = new ArrayList<String>();
						commands.add("load " + execPathString + ' ' + imageOffset);
						// Issue commands one by one
						queueCommandsSecondaryGDB(commands, requestMonitor);
					}
				}
				// no process.
				else {
				requestMonitor.done();
				}

			}
			// no need to call 'load'
			else {
				// just done
				requestMonitor.done();
			}

		} catch (CoreException e) {
			// A configuration read error is only printed; the step still completes without an
			// error status.
			e.printStackTrace();
			requestMonitor.done();
		}
	}

	@Execute
	public void stepExecSymbolFile(RequestMonitor requestMonitor) {
		// Load executable and symbols...

		@SuppressWarnings("deprecation")
		Process process = fGdbBackend.getProcess();

		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		try {
			if (config.getAttribute("com.cyralix.debug.launch.loadSymbols", true)) {
				String symbolsFileName = "";
				if (config.getAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols", true)) {
					IPath execPath = fGdbBackend.getProgramPath();
					symbolsFileName = execPath.toPortableString();
				} else {
					symbolsFileName = config.getAttribute("com.cyralix.debug.launch.symbolsFileName", "");
				}
				if (process != null) {
					if (!symbolsFileName.isEmpty()) {
						// Read offset (empty if not set)
						String symbolsOffset = config.getAttribute("com.cyralix.debug.launch.symbolsOffset", "");

						// Prepare the load command
						List<String> commands = new ArrayList<String>();
						if (!symbolsOffset.isEmpty()) {
							// Fixup offset, to support hex radix format (prepend 0x)
							symbolsOffset = "0x" + symbolsOffset;
							// With symbols "app.elf" and offset "8000" this gives add-symbol-file
							// "app.elf" 0x8000; the quotes keep paths with spaces intact and the
							// line separator is trimmed by queueCommandsSecondaryGDB.
							commands.add("add-symbol-file \"" + symbolsFileName + "\"" + " " + symbolsOffset
									+ System.getProperty("line.separator"));
						} else {
							commands.add(
									"symbol-file \"" + symbolsFileName + "\"" + System.getProperty("line.separator"));
						}

						// Issue commands one by one
						queueCommandsSecondaryGDB(commands, requestMonitor);

					}
				}
				// no process.
				else {
				requestMonitor.done();
				}

			}
			// no need to load symbols
			else {
				// just done
				requestMonitor.done();
			}

		} catch (CoreException e) {
			e.printStackTrace();
			requestMonitor.done();
		}
	}

	@Execute
	public void stepTargetRemote(RequestMonitor requestMonitor) {
		try {
			List<String> commands = new ArrayList<String>();
			// On Linux "set mi-async on" goes first; its line separator keeps it on its own line
			// once queueCommands concatenates it with the remote commands.
			if (TargetOSInfo.isLinux()) {
				commands.add("set mi-async on" + System.getProperty("line.separator"));
			}
			debugCommandsService.addGnuMcuSelectRemoteCommands(commands);
			queueCommands(commands, requestMonitor);
		} catch (Exception e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not connect to client", e)); //$NON-NLS-1$
			requestMonitor.done();
		}
	}

	/* set up asynchronous mode and setup non-stop mode */
	@Execute
	public void stepSetNonStop(RequestMonitor rm) {
		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		// The non-stop choice is stored in a static field of GdbDebugUtil, so it is shared beyond
		// this sequence and the latest launch overwrites it.
		GdbDebugUtil.isNonStop = LaunchUtils.getIsNonStopMode(config);
		try {
			IMICommandControl commandControl = fTracker.getService(IMICommandControl.class);
			if (commandControl != null) {
				// The step completes once the async and, in non-stop mode, the non-stop command have
				// completed, failing with the first of their errors.
				final CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
				// Target async is set to the same value as non-stop, so it is on only in non-stop
				// mode.
				final ICommand<MIInfo> setTargetAsyncCommand = commandControl.getCommandFactory()
						.createMIGDBSetTargetAsync(commandControl.getContext(), GdbDebugUtil.isNonStop);

				commandControl.queueCommand(setTargetAsyncCommand,
						new DataRequestMonitor<MIInfo>(fLaunch.getDsfExecutor(), crm) {
							@Override
							protected void handleError() {
								// Overriding handleError replaces the default forwarding to crm,
								// so this code must set the status and complete crm itself; GDB's
								// own error text is replaced by this fixed message.
								crm.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch",
										"failed to start async"));
								crm.done();
							}
						});

				if (GdbDebugUtil.isNonStop) {
					final ICommand<MIInfo> setNonStopCommand = commandControl.getCommandFactory()
							.createMIGDBSetNonStop(commandControl.getContext(), true);

					commandControl.queueCommand(setNonStopCommand,
							new DataRequestMonitor<MIInfo>(fLaunch.getDsfExecutor(), crm) {
								@Override
								protected void handleError() {
									crm.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch",
											"failed to set non-stop mode"));
									crm.done();
								}
							});
				}
				// Setting the count after queuing is fine because crm only completes rm once the
				// count is set and reached: non-stop needs both replies (2), all-stop needs one.
				crm.setDoneCount(GdbDebugUtil.isNonStop ? 2 : 1);

			} else {
				// Without an MI command control no command can be queued, so the step fails here.
				rm.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch",
						"Failed to start Live expression"));
				rm.done();
			}
		} catch (Exception e) {
			rm.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"Failed to start Live expression", e));
			rm.done();
		}

	}

	@Execute
	public void stepExecContinueCommands(RequestMonitor requestMonitor) {
		ILaunchConfiguration config = fLaunch.getLaunchConfiguration();
		try {
			// Continue the target if requested
			if (config.getAttribute("com.cyralix.debug.launch.doContinue", true)) {
				List<String> commands = new ArrayList<String>();
				commands.add("-exec-continue");
				queueCommands(commands, requestMonitor);
			} else {
				requestMonitor.done();
			}
		} catch (CoreException e) {
			// A configuration read error is only printed and the target is simply not continued.
			e.printStackTrace();
			requestMonitor.done();
		}
	}

	@Execute
	public void stepExecInitCommands(RequestMonitor requestMonitor) {
		// The init commands DebugTab stores, one per line
		String script = "";
		try {
			script = fLaunch.getLaunchConfiguration().getAttribute("com.cyralix.debug.launch.initCommands", "");
		} catch (CoreException e) {
			// A read failure is logged and leaves the script empty, so the step completes without
			// sending anything.
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		if (!script.isEmpty()) {
			List<String> commands = new ArrayList<String>();

			// Splits on both Unix and Windows line ends, so "monitor reset\r\nmonitor halt" yields
			// two lines; blank lines are kept, and each line is re-terminated so the concatenated
			// command keeps one line per entry.
			String[] lines = script.split("\r?\n");

			for (int i = 0; i < lines.length; i++) {
				commands.add(lines[i] + System.lineSeparator());
			}
			queueCommands(commands, requestMonitor);
		} else {
			requestMonitor.done();
		}
	}

	@Execute
	public void stepExecResetCommands(RequestMonitor requestMonitor) {
		try {
			List<String> commands = new ArrayList<String>();

			debugCommandsService.addGnuMcuResetCommands(commands);

			// Unlike queueCommands, all reset lines are joined into a single plain CLICommand.
			fGdbControl.queueCommand(new CLICommand(fGdbControl.getContext(), composeCommand(commands)),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} catch (Exception e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get source startup command", e)); //$NON-NLS-1$
			requestMonitor.done();
		}
	}

	@Execute
	public void stepCreateMIGDBSetBreakpointPending(RequestMonitor requestMonitor) {
		// pending breakpoints are not set for core sessions
		if (fGdbBackend.getSessionType() != SessionType.CORE) {
			// Pending breakpoints are turned on for all session types except core-file sessions.
			fGdbControl.queueCommand(
					fCommandFactory.createMIGDBSetBreakpointPending(fGdbControl.getContext(), true),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} else {
			requestMonitor.done();
		}
	}

	@Execute
	public void stepStartTrackingBpForProcess(RequestMonitor requestMonitor) {
		// Get a reference to the breakpoint manager
		MIBreakpointsManager bpmService = fTracker.getService(MIBreakpointsManager.class);
		// Tracking is started for the container with group id "i1", the id GDB gives its first
		// inferior.
		bpmService.startTrackingBpForProcess(
				fMIProcesses.createContainerContextFromGroupId(fGdbControl.getContext(), "i1"), //$NON-NLS-1$
				requestMonitor);
	}

	@Execute
	public void stepExecRunCommands(RequestMonitor requestMonitor) {
		try {
			List<String> commands = new ArrayList<String>();

			debugCommandsService.addGnuMcuStartCommands(commands);

			// The start lines are joined into one CLICommand, just as the reset lines are.
			fGdbControl.queueCommand(new CLICommand(fGdbControl.getContext(), composeCommand(commands)),
					new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
		} catch (Exception e) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug.launch", -1,
					"can not get source startup command", e)); //$NON-NLS-1$
			requestMonitor.done();
		}
	}

	@SuppressWarnings("unused")
	@Execute
	public void stepDispose(RequestMonitor requestMonitor) {
		// Cleanup
		fTracker.dispose();
		fTracker = null;

		// The step completes before the run-mode handling below, so the sequence reports success
		// without waiting for it.
		requestMonitor.done();

		// In run mode, stop the session after a delay and report success
		if (mode.equalsIgnoreCase("run")) {
			String debugName = "";
			try {
				debugName = fLaunch.getLaunchConfiguration().getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "");
			} catch (CoreException e2) {
				e2.printStackTrace();
			}
			try {
				// The wait before termination is 8 seconds when the debug name contains "riscv"
				// and 3 seconds otherwise; this blocks the calling thread.
				if (debugName.contains("riscv")) {
					Thread.sleep(8000L);
				} else {
					Thread.sleep(3000L);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				fLaunch.terminate();
			} catch (DebugException e) {
				e.printStackTrace();
			}
			// Called with -1 here, whereas GdbExtendedLaunch passes its own launch id on shutdown.
			GdbServerDebugUtil.shutdownServerProcess(-1);
			IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
			// A new console is created and added on every successful run-mode launch, rather than
			// reusing an existing one.
			MessageConsole console = new MessageConsole("Cyralix MCU Eclipse console", null);
			MessageConsoleStream out = console.newMessageStream();
			manager.addConsoles(new IConsole[] { console });
			out.println(System.lineSeparator() + "information: run successfully.");
		}
	}

	/**
	 * Returns the debug server selected by the jtag device of the launch configuration.
	 * 
	 * @param config
	 *             the launch configuration
	 * @return debug server for the configured jtag device
	 * @throws CoreException
	 *             if unable to retrieve launch configuration attribute
	 */
	private AbstractDebugServer getDebugger(ILaunchConfiguration config) throws CoreException, NullPointerException {
		// An absent attribute yields an empty name; whatever the factory returns for it, including
		// null, is passed back unchanged.
		String debuggerName = config.getAttribute("com.cyralix.debug.launch.jtagDevice", "");
		return GdbServerFactory.getServer(debuggerName);
	}

	/**
	 * Assumes the given list of string commands contain MI commands. Wraps the commands in a CLI-MI command object so
	 * gdb can process them.
	 */
	public void queueCommands(List<String> commands, RequestMonitor rm) {
		// The entries are joined with no separator added, so each must carry its own line end; the
		// whole list becomes one command answered by one reply, and an empty list completes at
		// once.
		if (!commands.isEmpty()) {
			fGdbControl.queueCommand(new CliExtendedCommand(fGdbControl.getContext(), composeCommand(commands)),
					new DataRequestMonitor<MIInfo>(getExecutor(), rm));
		} else {
			// No data retrieval involved
			rm.done();
		}
	}

	/**
	 * Sends each entry as its own CLICommand and completes rm after every entry has been counted
	 * down, failing if any command fails.
	 */
	public void queueCommandsSecondaryGDB(List<String> commands, RequestMonitor rm) {
		if (commands == null || commands.isEmpty()) { // No data retrieval involved
			rm.done();
		} else {
			CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
			// The count equals the list size, so skipped entries must still call done(): for
			// ["load a.bin 0x1000", "# note"] the comment counts down at once and rm completes
			// after GDB answers the load.
			crm.setDoneCount(commands.size());
			for (Iterator<String> it = commands.iterator(); it.hasNext();) {
				String s = it.next().trim();
				if (s.isEmpty() || s.startsWith("#")) {
					crm.done();
				} else {
					fGdbControl.queueCommand(new CLICommand(fGdbControl.getContext(), s),
							new DataRequestMonitor<MIInfo>(getExecutor(), crm));
				}
			}
		}
	}

	/**
	 * Concatenate the given list of commands into one string object that can be sent to gdb. Return null if list is
	 * empty.
	 */
	private String composeCommand(Collection<String> commands) {
		// The caller passes on the null for an empty list without checking it.
		if (commands.isEmpty()) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		// Appends in iteration order with nothing in between: ["a\n", "b\n"] gives "a\nb\n".
		for (Iterator it = commands.iterator(); it.hasNext();) {
			sb.append((String) it.next());
		}

		return sb.toString();
	}

}
