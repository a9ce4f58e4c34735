/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * GDB's console in the launch: a process whose output is GDB's console, target and log stream
 * records and whose input lines go to GDB as CLI commands.
 */
public class GDBProcess extends PlatformObject implements IProcess, IEventListener {

	/** An output stream of the process: the text so far and the listeners of new text. */
	private static class StreamMonitor implements IStreamMonitor {
		private final StringBuilder fContents = new StringBuilder();
		private final CopyOnWriteArrayList<IStreamListener> fListeners = new CopyOnWriteArrayList<>();

		@Override
		public synchronized void addListener(IStreamListener listener) {
			fListeners.add(listener);
		}

		@Override
		public void removeListener(IStreamListener listener) {
			fListeners.remove(listener);
		}

		@Override
		public synchronized String getContents() {
			return fContents.toString();
		}

		synchronized void append(String text) {
			fContents.append(text);
			for (IStreamListener listener : fListeners) {
				listener.streamAppended(text, this);
			}
		}
	}

	private final GdbLaunch fLaunch;
	private final Process fProcess;
	private final IGDBControl fControl;
	private final String fLabel;
	private final Map<String, String> fAttributes = new HashMap<>();
	private final StreamMonitor fOutput = new StreamMonitor();
	private final StreamMonitor fError = new StreamMonitor();

	public GDBProcess(GdbLaunch launch, Process process, IGDBControl control, String label) {
		fLaunch = launch;
		fProcess = process;
		fControl = control;
		fLabel = label;
		control.addEventListener(this);
		fireEvent(DebugEvent.CREATE);
		process.onExit().thenRun(() -> fireEvent(DebugEvent.TERMINATE));
	}

	private void fireEvent(int kind) {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, kind) });
	}

	@Override
	public void eventReceived(Object output) {
		MIOutput out = (MIOutput) output;
		if (out.getKind() == MIOutput.CONSOLE_STREAM || out.getKind() == MIOutput.TARGET_STREAM
				|| out.getKind() == MIOutput.LOG_STREAM) {
			fOutput.append(out.getText());
		}
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return new IStreamsProxy() {
			@Override
			public IStreamMonitor getOutputStreamMonitor() {
				return fOutput;
			}

			@Override
			public IStreamMonitor getErrorStreamMonitor() {
				return fError;
			}

			@Override
			public void write(String input) {
				fControl.queueCommand(new CLICommand<MIInfo>(fControl.getContext(), input),
						new DataRequestMonitor<MIInfo>(null, null) {
							@Override
							protected void handleError() {
								fError.append(getStatus().getMessage() + "\n"); //$NON-NLS-1$
							}
						});
			}
		};
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	@Override
	public GdbLaunch getLaunch() {
		return fLaunch;
	}

	@Override
	public void setAttribute(String key, String value) {
		fAttributes.put(key, value);
	}

	@Override
	public String getAttribute(String key) {
		return fAttributes.get(key);
	}

	@Override
	public int getExitValue() throws DebugException {
		// While GDB still runs this returns 0, whereas the platform's IProcess contract throws a
		// DebugException when the exit value is asked for before the process has terminated.
		return fProcess.isAlive() ? 0 : fProcess.exitValue();
	}

	@Override
	public boolean canTerminate() {
		return fLaunch.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return !fProcess.isAlive();
	}

	/**
	 * Terminates the launch, which ends GDB.
	 */
	@Override
	public void terminate() throws DebugException {
		fLaunch.terminate();
	}
}
