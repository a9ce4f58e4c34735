/*
 * Runs a two-step DSF sequence on the given executor. The first step looks up the GDB control, the
 * command factory and the process services for the container's session. The second step queues GDB
 * console commands that reset and halt the target, set a temporary breakpoint at main and
 * continue. The steps run in the order returned by getExecutionOrder, and the second step relies
 * on fGdbControl being set by the first. The result is reported through the request monitor passed
 * to the constructor.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.Activator;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.utils.constants.DebugConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResetProcessSequence extends ReflectionSequence {
	private IGDBControl fGdbControl;

	private CommandFactory fCommandFactory;

	private IGDBProcesses fGdbProcesses;
	
	private DsfServicesTracker fTracker;

	/**
	 * Container context whose session id selects the DSF services looked up in the first step.
	 */
	private IRunControl.IContainerDMContext fContainerDmc;

	/**
	 * Launch attributes, never null after construction: a null argument becomes an empty map, so
	 * stepResetCommands finds no debugger and takes the default command branch.
	 */
	private final Map<String, Object> fAttributes;

	public ResetProcessSequence(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, 
			DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		super(executor, rm);
		assert executor != null;
		assert containerDmc != null;

		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}

		fContainerDmc = containerDmc;
		fAttributes = attributes;
	}

	/**
	 * Sequence execution order
	 */
	@Override
	protected String[] getExecutionOrder(String groupName) {

		// Only the top-level group has steps, and any other group gets null. ReflectionSequence
		// calls the named @Execute methods by reflection, so these strings must match the method
		// names exactly.
		if (GROUP_TOP_LEVEL.equals(groupName))
			return new String[] { "stepInitializeBaseSequence", "stepResetCommands" };
		return null;
	}

	/**
	 * init the control, commandFactory,gdbProcesses
	 * @param rm
	 */
	@Execute
	public void stepInitializeBaseSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(Activator.getBundleContext(), fContainerDmc.getSessionId());
		fGdbControl = fTracker.getService(IGDBControl.class);
		fCommandFactory = fGdbControl != null ? fGdbControl.getCommandFactory() : null;
		fGdbProcesses = fTracker.getService(IGDBProcesses.class);
		fTracker.dispose();

		// Setting an error status on rm makes the sequence stop here instead of going on to
		// stepResetCommands.
		if (fGdbControl == null || fCommandFactory == null || fGdbProcesses == null) {
			rm.setStatus(new Status(IStatus.ERROR, "com.cyralix.debug",
					10005, "Cannot obtain service", null));
			rm.done();
			return;
		}
		rm.done();
	}

	/**
	 * reset commands cyralix special
	 * @param rm
	 */
	@Execute
	public void stepResetCommands(RequestMonitor rm) {
		List<String> commandsList = new ArrayList<String>();
		
		// The attribute is cast to String. A value equal to GDLink's toString selects "monitor
		// reset halt", and anything else, including a missing value, selects plain "monitor
		// reset"; the last three commands are the same in both branches.
		String debugger = (String)(fAttributes.get("com.cyralix.debug.launch.jtagDevice"));
		if(DebugConstants.debuggerEnum.GDLink.toString().equals(debugger)) {
			commandsList.add("monitor reset halt");
			commandsList.add("monitor halt");
			commandsList.add("tbreak main");
			commandsList.add("continue");
		} else {
			commandsList.add("monitor reset");
			commandsList.add("monitor halt");
			commandsList.add("tbreak main");
			commandsList.add("continue");
		}
		// rm is passed on, so this step's completion is left to DebugUtil.queueCommands, which
		// gets the GDB control from the first step and this sequence's executor.
		queueCommands(commandsList, rm);
	}

	private void queueCommands(List<String> commands, RequestMonitor rm) {
		DebugUtil.queueCommands(commands, rm, fGdbControl, getExecutor());
	}
}
