/*
 * Builds a launch-dialog panel with one multi-line options field for a GDB server, and keeps that
 * field in step with the launch configuration's serverParam and OpenocdFilePath attributes.
 * initializeFrom fills the field from the configuration, performApply writes it back, and
 * UpdateGroup rewrites it when the device, interface or speed change. For OpenOCD the field shows
 * "-f" plus a .cfg path; for the GDLink server it shows the server options. The text field is
 * shared state, so createControl must run before any method that reads or sets it. A missing or
 * unusable .cfg path falls back to a lookup through DebugUtil.
 */
package com.cyralix.debug.gdlink;

import com.cyralix.adapter.TargetAdapter;
import com.cyralix.debug.AbstractDebugServer;
import com.cyralix.debug.ui.DebugTab;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.utils.constants.DebugConstants;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OpenocdDebug extends AbstractDebugServer {

	private Composite fSettingsComp;
	private Text fGdbServerOtherOptions;

	public String getDefaultPortNumber() {
		return "5099";
	}

	@Override
	public void createControl(Composite parent, DebugTab dt) {
		super.createControl(parent, dt);

		fSettingsComp = new Composite(parent, SWT.NONE);
		// Two columns put the label and the options field on one row.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fSettingsComp);
		GridDataFactory.swtDefaults().grab(true, false).applyTo(fSettingsComp);

		Label label = new Label(fSettingsComp, SWT.NONE);
		label.setText(Messages.OpenocdDebug_ConfigOptions);

		GridDataFactory.swtDefaults().applyTo(label);

		// Multi-line with wrapping and a vertical scroll bar, so long option strings stay
		// readable.
		fGdbServerOtherOptions = new Text(fSettingsComp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		// The field fills its cell and takes extra width, but not extra height.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fGdbServerOtherOptions);
		// TODO try FillLayout
		fGdbServerOtherOptions.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// SWT also fires this for programmatic setText, so initializeFrom and UpdateGroup
				// trigger updateLaunchDialog too.
				updateLaunchDialog();
			}
		});
	}

	/**
	 * Matches gdbServer case-insensitively; if it names neither server, the field keeps its
	 * previous text.
	 */
	public void initializeFrom(ILaunchConfiguration configuration, TargetAdapter.MbsType clientTool, String gdbServer, String serverArgs) {
		String serverParam = "";
		try {
			// serverArgs is used only when the attribute is absent; on a read failure serverParam
			// stays empty.
			serverParam = configuration.getAttribute("com.cyralix.debug.launch.serverParam", serverArgs);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		if (gdbServer.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString())) {
			try {
				// The configuration is cast here, so this branch needs a working copy; the default
				// path is settled before it is read back.
				setDefaultOpenocdFilePath((ILaunchConfigurationWorkingCopy) configuration);
				String openocdFilePath = configuration.getAttribute("com.cyralix.debug.launch.OpenocdFilePath", "");

				// An empty stored path still shows as "-f ".
				fGdbServerOtherOptions.setText("-f " + openocdFilePath);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else if (gdbServer.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())) {
			// Everything from " -port" onward is dropped, e.g. "-device X -speed 2000 -port 2331"
			// shows as "-device X -speed 2000"; the option is found in any letter case.
			if (serverParam.toLowerCase().contains(" -port")) {
				serverParam = serverParam.substring(0, serverParam.toLowerCase().indexOf(" -port"));
			}

			fGdbServerOtherOptions.setText(serverParam);
		}
	}

	final boolean debug = false;

	/**
	 * Chooses the branch by a case-sensitive substring test on the stored server name; for any
	 * other server, serverParam is left as it was.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool) {
		try {
			String gdLinkDebuggerServer = configuration.getAttribute("com.cyralix.debug.gdlink.server", "");

			if (gdLinkDebuggerServer.contains(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString())) {
				String stringValue = fGdbServerOtherOptions.getText();
				// Passing false means the path is parsed only when the server attribute equals the
				// Openocd name exactly, not merely contains it.
				setOpenocdFilePath(configuration, stringValue, false);

				// The whole field text, including its "-f " prefix, becomes serverParam.
				configuration.setAttribute("com.cyralix.debug.launch.serverParam", stringValue);
			} else if (gdLinkDebuggerServer.contains(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())) {
				configuration.setAttribute("com.cyralix.debug.launch.serverParam", fGdbServerOtherOptions.getText());
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Runs even when reading the attributes failed, so the remote command is always written.
		UpdateCommands(configuration, clientTool);
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool, String gdbServer, String serverArgs) {
		UpdateCommands(configuration, clientTool);

		// The default .cfg path is set before doSave, so both attributes are persisted together.
		setDefaultOpenocdFilePath(configuration);

		try {
			configuration.doSave();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the stored path only if it contains ".cfg" and names an existing file. Otherwise it
	 * asks DebugUtil for a first "openocd" file and stores that result only when it is non-empty.
	 * For example, a path to a missing board.cfg is replaced, while an empty lookup leaves the old
	 * value in place.
	 */
	public void setDefaultOpenocdFilePath(ILaunchConfigurationWorkingCopy configuration) {
		try {
			String openocdFilePath = configuration.getAttribute("com.cyralix.debug.launch.OpenocdFilePath", "");
			File openocdFile = new File(openocdFilePath);
			if (!openocdFilePath.contains(".cfg") || openocdFilePath.equals("") || !openocdFile.exists()) {
				String defaultOpenocdFileAbsolutePath = DebugUtil.getFirstFileAbsolutePath(configuration, "openocd", true);
				if (defaultOpenocdFileAbsolutePath != null && !defaultOpenocdFileAbsolutePath.equals("")) {
					configuration.setAttribute("com.cyralix.debug.launch.OpenocdFilePath", defaultOpenocdFileAbsolutePath);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from the stored serverParam rather than the field, so unsaved edits in the field are
	 * overwritten.
	 */
	public void UpdateGroup(ILaunchConfigurationWorkingCopy configuration, String gdbServer, String interfaceType, String mcuNo,
			String speed) {
		String text = fGdbServerOtherOptions.getText();

		try {
			// If reading fails, text stays the panel's current text.
			text = configuration.getAttribute("com.cyralix.debug.launch.serverParam", fGdbServerOtherOptions.getText());
		} catch (CoreException e) {
			e.printStackTrace();
		}

		if (gdbServer.contains(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())) {

			// Without both -device and -speed, the text is reset to the template below.
			if (text.toLowerCase().contains("-device ") && text.toLowerCase().contains("-speed ")) {
				// Looks for the device name followed by a space anywhere in the text; a name that
				// ends the text has no trailing space, so it is rewritten even if it is already
				// correct.
				if (!text.toLowerCase().contains(mcuNo.toLowerCase() + " ")) {
					// Swaps only the device name; everything from the next option on is kept,
					// whatever the order and letter case.
					text = setOptionValue(text, "-device ", mcuNo);
				}
			} else {
				// The template's speed and interface are then adjusted by the steps below. Trace
				// with mcuNo "M1", interfaceType "jtag" and speed "4000": "-device M1 -speed 2000
				// -if swd" becomes "-device M1 -speed 2000 -if jtag", then "-device M1 -speed 4000
				// -if jtag".
				text = "-device " + mcuNo + " -speed 2000 -if swd";
			}

			// Any -port option resets the whole text to the template, so all other custom options
			// are lost.
			if (text.toLowerCase().contains("-port ")) {
				text = "-device " + mcuNo + " -speed 2000 -if swd";
			}

			// "jtag" or "swd" is replaced in any letter case.
			if (!text.toLowerCase().contains(interfaceType)) {
				// interfaceType is compared with lowercased text, so it matches only when given in
				// lowercase; jtag is tried before swd, and every occurrence in the text is
				// replaced.
				if (text.toLowerCase().contains("jtag")) {
					text = text.replaceAll("(?i)jtag", interfaceType);
				} else if (text.toLowerCase().contains("swd")) {
					text = text.replaceAll("(?i)swd", interfaceType);
				}
			}

			if (speed != null && text.toLowerCase().contains("-speed")) {
				int startIndex = text.toLowerCase().indexOf("-speed");
				// Skips the six letters of "-speed" to reach its value.
				startIndex += 6;

				// speed value runs to the next option or to the end of the text
				int endIndex = text.length();
				int index = text.indexOf(" -", startIndex);

				if (index > 0) {
					endIndex = index;
				}

				// If "-speed" ends the text, there is no value and nothing is replaced.
				if (endIndex > startIndex) {
					String replaceStr = text.substring(startIndex, endIndex);
					replaceStr = replaceStr.trim();
					// Replaces the old value only where it follows -speed.
					text = text.substring(0, startIndex) + text.substring(startIndex, endIndex).replace(replaceStr, speed) + text.substring(endIndex);
				}
			}

			fGdbServerOtherOptions.setText(text);

			// Only the working copy is changed here; nothing is saved.
			configuration.setAttribute("com.cyralix.debug.launch.serverParam", text);
		}

		else if (gdbServer.contains(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString())) {
			try {
				// Passing true forces the .cfg path to be parsed from the text whatever the stored
				// server attribute says.
				UpdateOpenocdArgs(configuration, text, true);

				String openocdFilePath = configuration.getAttribute("com.cyralix.debug.launch.OpenocdFilePath", "");
				fGdbServerOtherOptions.setText("-f " + openocdFilePath);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null until createControl has run.
	 */
	public Composite getControl() {
		return fSettingsComp;
	}

	public int getSleepTime() {
		return 4;
	}

	/**
	 * 设置Openocd config.cfg文件的绝对路径
	 * 
	 * @param configuration
	 * @param txt
	 * @param isOpenocdDebugPara
	 */
	public void setOpenocdFilePath(ILaunchConfigurationWorkingCopy configuration, String txt, boolean isOpenocdDebugPara) {
		// When the server attribute is missing it defaults to the GDLink name, so only
		// isOpenocdDebugPara can enable parsing.
		try {
			String gdLinkDebuggerServer = configuration.getAttribute("com.cyralix.debug.gdlink.server",
					DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString());

			Boolean isOpenocdDebug = gdLinkDebuggerServer.equals(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString());
			if (isOpenocdDebug || isOpenocdDebugPara) {
				// Example: " -f /boards/a.cfg " stores "/boards/a.cfg"; text without ".cfg" falls
				// back to the default lookup.
				if (txt.contains("-f")) {
					// Strips the leading "-f" option, leaving any "-f" inside the path.
					String openocdFilePathString = txt.trim().replaceFirst("^-f", "").trim();
					if (openocdFilePathString.contains(".cfg")) {
						configuration.setAttribute("com.cyralix.debug.launch.OpenocdFilePath", openocdFilePathString);
					} else {
						setDefaultOpenocdFilePath(configuration);
					}
				} else {
					setDefaultOpenocdFilePath(configuration);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same "target remote" command whatever clientTool is.
	 */
	public void UpdateCommands(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool) {

		try {
			// Set Target Command
			configuration.setAttribute("com.cyralix.debug.launch.remoteCommand", "target remote");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update OpenocdArgs
	 * 
	 * @param configuration
	 * @param args
	 * @param isOpenocdDebugPara
	 */
	public void UpdateOpenocdArgs(ILaunchConfigurationWorkingCopy configuration, String args, boolean isOpenocdDebugPara) {
		try {
			String gdLinkDebuggerServer = configuration.getAttribute("com.cyralix.debug.gdlink.server",
					DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString());

			boolean isOpenocdDebug = gdLinkDebuggerServer.equals(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString());
			// This is the same gate setOpenocdFilePath applies; the flag is passed on unchanged.
			if (isOpenocdDebug || isOpenocdDebugPara) {
				setOpenocdFilePath(configuration, args, isOpenocdDebugPara);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Openocd name is checked first, so a server string containing both names gets the OpenOCD
	 * path. A GDLink location is kept only if it is non-empty and contains "GDLinkGDBServer"
	 * (case-sensitive); any other server yields "".
	 */
	public String getServerLocation(TargetAdapter.MbsType type, String mcuNo, String server, String location) {
		if (server.contains(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString())) {
			return DebugUtil.getOpenocdEXEPath();
		} else if (server.contains(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())) {
			if (!location.equalsIgnoreCase("") && location.contains("GDLinkGDBServer")) {
				return location;
			} else {
				return DebugUtil.getGDLinkGDBServerEXEPath();
			}
		} else {
			return "";
		}

	}
}
