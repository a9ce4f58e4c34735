/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.MIControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.BundleContext;

/**
 * Talks MI with the backend's GDB process: each command line is written with a token, and the
 * result record carrying that token completes the command's monitor (an ^error record with an
 * error status). Records not answering a command go to the event listeners. When GDB's output
 * ends, pending commands fail and a shutdown event is sent.
 */
public class GDBControl extends AbstractDsfService implements IGDBControl {

	/**
	 * Sent when GDB has exited.
	 */
	public static class GDBControlShutdownDMEvent extends AbstractDMEvent<ICommandControlDMContext>
			implements ICommandControlShutdownDMEvent {
		public GDBControlShutdownDMEvent(ICommandControlDMContext context) {
			super(context);
		}
	}

	/** A command waiting for the answers to its lines. */
	private static class PendingCommand {
		final MICommand<?> fCommand;
		final DataRequestMonitor<Object> fRm;
		int fRemaining;
		MIOutput fError;

		PendingCommand(MICommand<?> command, DataRequestMonitor<Object> rm, int lines) {
			fCommand = command;
			fRm = rm;
			fRemaining = lines;
		}

		void lineAnswered(MIOutput output) {
			if (fError == null && "error".equals(output.getRecordClass())) { //$NON-NLS-1$
				fError = output;
			}
			if (--fRemaining == 0) {
				MIInfo result = fCommand.getResult(fError != null ? fError : output);
				fRm.setData(result);
				if (result.isError()) {
					fRm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED,
							result.getErrorMsg(), null));
				}
				fRm.done();
			}
		}
	}

	private final ILaunchConfiguration fLaunchConfiguration;
	private final CommandFactory fCommandFactory;
	private final MIControlDMContext fControlDmc;
	private final List<IEventListener> fEventListeners = new CopyOnWriteArrayList<>();
	private final Map<Integer, PendingCommand> fPending = new HashMap<>();
	private final StringBuilder fConsoleOutput = new StringBuilder();
	private Writer fWriter;
	private int fNextToken = 1;
	private volatile boolean fActive;

	public GDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session);
		fLaunchConfiguration = config;
		fCommandFactory = factory;
		fControlDmc = new MIControlDMContext(session.getId(), "gdbControl"); //$NON-NLS-1$
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(RequestMonitor rm) {
		IGDBBackend backend = getServicesTracker().getService(IGDBBackend.class);
		Process process = backend != null ? backend.getProcess() : null;
		if (process == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE,
					"GDB process not started", null)); //$NON-NLS-1$
			rm.done();
			return;
		}
		fWriter = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> readOutput(process), "GDB MI reader - session " + getSession().getId()); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
		fActive = true;
		register(new String[] { ICommandControl.class.getName(), ICommandControlService.class.getName(),
				IMICommandControl.class.getName(), IGDBControl.class.getName(), GDBControl.class.getName() },
				new Hashtable<String, String>());
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		if (fActive) {
			write(List.of("-gdb-exit")); //$NON-NLS-1$
			fActive = false;
		}
		failPendingCommands("GDB control shut down"); //$NON-NLS-1$
		unregister();
		super.shutdown(rm);
	}

	/**
	 * Reads GDB's output lines and handles them on the executor.
	 */
	private void readOutput(Process process) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final String l = line;
				getExecutor().execute(() -> processLine(l));
			}
			getExecutor().execute(this::gdbExited);
		} catch (IOException | RejectedExecutionException e) {
			// GDB is gone or the session has ended
		}
	}

	private void processLine(String line) {
		MIOutput output = MIParser.parse(line);
		if (output == null) {
			return;
		}
		if (output.getKind() == MIOutput.RESULT) {
			String console = fConsoleOutput.toString();
			fConsoleOutput.setLength(0);
			PendingCommand pending = fPending.remove(output.getToken());
			if (pending != null) {
				pending.lineAnswered(new MIOutput(MIOutput.RESULT, output.getToken(), output.getRecordClass(),
						output.getResults(), console));
			}
			return;
		}
		if (output.getKind() == MIOutput.CONSOLE_STREAM) {
			fConsoleOutput.append(output.getText());
		}
		for (IEventListener listener : fEventListeners) {
			listener.eventReceived(output);
		}
	}

	private void gdbExited() {
		failPendingCommands("GDB has exited"); //$NON-NLS-1$
		if (fActive) {
			fActive = false;
			getSession().dispatchEvent(new GDBControlShutdownDMEvent(fControlDmc), getProperties());
		}
	}

	private void failPendingCommands(String message) {
		Set<PendingCommand> pendingCommands = new LinkedHashSet<>(fPending.values());
		fPending.clear();
		for (PendingCommand pending : pendingCommands) {
			pending.fRm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE,
					message, null));
			pending.fRm.done();
		}
	}

	/**
	 * Sends the command's lines, each with its own token. May be called from any thread; the
	 * command is then sent from the executor.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <V extends ICommandResult> void queueCommand(final ICommand<V> command, final DataRequestMonitor<V> rm) {
		if (!getExecutor().isInExecutorThread()) {
			getExecutor().execute(() -> queueCommand(command, rm));
			return;
		}
		if (!(command instanceof MICommand) || !fActive) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					fActive ? IDsfStatusConstants.NOT_SUPPORTED : IDsfStatusConstants.INVALID_STATE,
					fActive ? "Not an MI command: " + command : "GDB is not running", null)); //$NON-NLS-1$ //$NON-NLS-2$
			rm.done();
			return;
		}
		List<String> lines = ((MICommand<?>) command).getCommandLines();
		if (lines.isEmpty()) {
			rm.done();
			return;
		}
		PendingCommand pending = new PendingCommand((MICommand<?>) command, (DataRequestMonitor<Object>) (DataRequestMonitor<?>) rm,
				lines.size());
		List<String> tokenLines = new ArrayList<>();
		for (String line : lines) {
			int token = fNextToken++;
			fPending.put(token, pending);
			tokenLines.add(token + line);
		}
		if (!write(tokenLines)) {
			failPendingCommands("Cannot write to GDB"); //$NON-NLS-1$
		}
	}

	private boolean write(List<String> lines) {
		try {
			for (String line : lines) {
				fWriter.write(line + "\n"); //$NON-NLS-1$
			}
			fWriter.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void addEventListener(IEventListener listener) {
		fEventListeners.add(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		fEventListeners.remove(listener);
	}

	@Override
	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	@Override
	public ICommandControlDMContext getContext() {
		return fControlDmc;
	}

	@Override
	public boolean isActive() {
		return fActive;
	}

	@Override
	public void setEnvironment(Properties props, boolean clear, RequestMonitor requestMonitor) {
		StringBuilder sb = new StringBuilder(clear ? "unset environment\n" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (String name : props.stringPropertyNames()) {
			sb.append("set environment ").append(name).append('=').append(props.getProperty(name)).append('\n'); //$NON-NLS-1$
		}
		queueCommand(new CLICommand<MIInfo>(fControlDmc, sb.toString()),
				new DataRequestMonitor<MIInfo>(getExecutor(), requestMonitor));
	}

	@Override
	public void completeInitialization(RequestMonitorWithProgress rm) {
		try {
			// Unless a subclass overrides getCompleteInitializationSequence, the
			// UnsupportedOperationException it throws is not a CoreException, so it escapes this
			// method and rm is never completed; CDT's GDBControl builds its FinalLaunchSequence
			// from these attributes instead.
			getExecutor().execute(getCompleteInitializationSequence(fLaunchConfiguration.getAttributes(), rm));
		} catch (CoreException e) {
			rm.setStatus(e.getStatus());
			rm.done();
		}
	}

	/**
	 * Returns the final launch sequence; CDT's own one is not part of the stand-in, so subclasses
	 * provide it.
	 *
	 * @param attributes the launch configuration's attributes
	 */
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes,
			RequestMonitorWithProgress rm) {
		throw new UnsupportedOperationException(
				"GDBControl.getCompleteInitializationSequence: CDT's final launch sequence is not part of the stand-in"); //$NON-NLS-1$
	}
}
