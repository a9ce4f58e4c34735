/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sends commands through a command control and keeps their successful results: an equal command
 * is answered from the cache. Commands are only sent for contexts marked available. Its state is
 * used on the session's executor.
 */
public class CommandCache {

	private final DsfSession fSession;
	private final ICommandControl fCommandControl;
	private final Map<ICommand<?>, ICommandResult> fCachedResults = new HashMap<>();
	private final Set<IDMContext> fAvailableContexts = new HashSet<>();

	public CommandCache(DsfSession session, ICommandControl control) {
		fSession = session;
		fCommandControl = control;
	}

	public <V extends ICommandResult> void execute(final ICommand<V> command, final DataRequestMonitor<V> rm) {
		if (!fSession.getExecutor().isInExecutorThread()) {
			fSession.getExecutor().execute(() -> execute(command, rm));
			return;
		}
		@SuppressWarnings("unchecked")
		V cached = (V) fCachedResults.get(command);
		if (cached != null) {
			rm.setData(cached);
			rm.done();
			return;
		}
		if (!isContextAvailable(command.getContext())) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE,
					"Context not available", null)); //$NON-NLS-1$
			rm.done();
			return;
		}
		// An equal command queued again before the first one's result arrives is sent to the
		// debugger a second time, since each call queues its own command; CDT's CommandCache
		// instead joins it to the pending command and answers both with that one result.
		fCommandControl.queueCommand(command, new DataRequestMonitor<V>(fSession.getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				fCachedResults.put(command, getData());
				rm.setData(getData());
				rm.done();
			}
		});
	}

	public void setContextAvailable(IDMContext context, boolean isAvailable) {
		runOnExecutor(() -> {
			if (isAvailable) {
				fAvailableContexts.add(context);
			} else {
				fAvailableContexts.remove(context);
			}
		});
	}

	private boolean isContextAvailable(IDMContext context) {
		for (IDMContext available : fAvailableContexts) {
			if (available.equals(context) || isAncestor(available, context)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAncestor(IDMContext ancestor, IDMContext context) {
		for (IDMContext parent : context.getParents()) {
			if (parent.equals(ancestor) || isAncestor(ancestor, parent)) {
				return true;
			}
		}
		return false;
	}

	private void runOnExecutor(Runnable r) {
		if (fSession.getExecutor().isInExecutorThread()) {
			r.run();
		} else {
			fSession.getExecutor().execute(r);
		}
	}
}
