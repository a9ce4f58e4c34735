package com.cyralix.debug;

import com.cyralix.adapter.TargetAdapter;
import com.cyralix.debug.ui.DebugTab;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

/**
 * A kind of GDB server, as the debugger tab shows it: its settings panel, its defaults and the
 * location of its executable. GdbServerFactory keeps one instance per debugger.
 */
public abstract class AbstractDebugServer {

	/**
	 * The debugger tab holding the server's panel, set by createControl.
	 */
	protected DebugTab debuggerTab;

	/**
	 * Creates the server's settings panel in the parent. Subclasses build their widgets after
	 * calling this.
	 */
	public void createControl(Composite parent, DebugTab dt) {
		debuggerTab = dt;
	}

	/**
	 * Tells the launch dialog that the panel has changed.
	 */
	protected void updateLaunchDialog() {
		debuggerTab.subPageChanged();
	}

	/**
	 * Returns the address GDB connects to by default: the server runs on this host.
	 */
	public String getDefaultIpAddress() {
		return "localhost";
	}

	/**
	 * Returns the GDB commands that start the program; the base server has none.
	 */
	public String getRunCommands(boolean isDebugging) {
		return "";
	}

	/**
	 * Returns the GDB commands that reset the target and load the program; the base server has
	 * none.
	 */
	public String getResetCommands(boolean isDebugging, TargetAdapter.MbsType clientTool) {
		return "";
	}

	/**
	 * Puts the value after the option (e.g. "-device ") in the options text, in place of the old
	 * value up to the next " -" option; the option is found in any letter case. Text without the
	 * option is returned as it is.
	 */
	protected static String setOptionValue(String text, String option, String value) {
		int start = text.toLowerCase().indexOf(option);
		if (start < 0) {
			return text;
		}
		start += option.length();
		int end = text.indexOf(" -", start);
		return text.substring(0, start) + value + (end < 0 ? "" : text.substring(end));
	}

	/**
	 * Returns the settings panel.
	 */
	public abstract Composite getControl();

	/**
	 * Returns the port the server listens on by default.
	 */
	public abstract String getDefaultPortNumber();

	/**
	 * Seconds the server takes to start.
	 */
	public abstract int getSleepTime();

	public abstract void setDefaults(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool,
			String gdbServer, String serverArgs);

	public abstract void initializeFrom(ILaunchConfiguration configuration, TargetAdapter.MbsType clientTool,
			String gdbServer, String serverArgs);

	public abstract void performApply(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool);

	/**
	 * Updates the panel and the stored server options for a new server kind, interface, device or
	 * speed.
	 */
	public abstract void UpdateGroup(ILaunchConfigurationWorkingCopy configuration, String gdbServer,
			String interfaceType, String mcuNo, String speed);

	/**
	 * Returns the path of the server executable.
	 *
	 * @param server the server kind (a DebugConstants.GDLinkDebuggerServerEnum text)
	 * @param location the stored location, or an empty string
	 */
	public abstract String getServerLocation(TargetAdapter.MbsType clientTool, String mcuNo, String server,
			String location);
}
