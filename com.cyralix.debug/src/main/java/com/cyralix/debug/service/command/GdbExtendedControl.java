/*
 * Builds the GDB command control whose complete-initialization step returns a
 * GdbExtendedFinalLaunchSequence. getCompleteInitializationSequence takes the session type and
 * attach flag from the IGDBBackend service. It passes them to the sequence along with the
 * executor, the progress monitor and the launch that getLaunch finds by scanning the launch
 * manager.
 */
package com.cyralix.debug.service.command;

import com.cyralix.debug.dsf.GdbExtendedFinalLaunchSequence;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * GDB command control whose final launch sequence is GdbExtendedFinalLaunchSequence: it starts
 * the GDB server, connects GDB to it and prepares the target.
 */
public class GdbExtendedControl extends GDBControl {

	public GdbExtendedControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, config, factory);
	}

	@Override
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes,
			RequestMonitorWithProgress rm) {
		IGDBBackend backend = getServicesTracker().getService(IGDBBackend.class);
		return new GdbExtendedFinalLaunchSequence(getExecutor(), getLaunch(), backend.getSessionType(),
				backend.getIsAttachSession(), rm);
	}

	/**
	 * Returns the launch of this control's session.
	 */
	private GdbLaunch getLaunch() {
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			// Sessions are compared by identity, so only a GdbLaunch holding this very DsfSession
			// object matches. The first such launch in the launch manager's order is returned.
			if (launch instanceof GdbLaunch && ((GdbLaunch) launch).getSession() == getSession()) {
				return (GdbLaunch) launch;
			}
		}
		// When no launch matches, this null is what getCompleteInitializationSequence hands to the
		// sequence.
		return null;
	}
}
