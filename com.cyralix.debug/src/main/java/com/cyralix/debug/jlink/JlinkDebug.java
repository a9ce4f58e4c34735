/*
 * Provides the J-Link settings panel for a debug launch configuration and keeps its widgets and
 * the configuration attributes in step. createControl builds a two-column SWT panel with a server
 * options text and a reset type text. setDefaults seeds the reset and run command scripts,
 * initializeFrom loads the reset type, and performApply writes the reset type, remote command and
 * server options back. UpdateGroup rewrites the options text for the selected device, interface
 * and speed. createControl must run before the other methods, since they all read or write the two
 * text fields it creates.
 */
package com.cyralix.debug.jlink;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.adapter.TargetAdapter;
import com.cyralix.debug.AbstractDebugServer;
import com.cyralix.debug.ui.DebugTab;
import com.cyralix.utils.constants.DebugConstants;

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

public class JlinkDebug extends AbstractDebugServer {
	/**
	 * Reset type field; initializeFrom disables and empties it for ARM, and each edit calls
	 * updateLaunchDialog.
	 */
	private Text fResetType;
	private Composite fSettingsComp;
	/**
	 * Multi-line GDB server arguments; UpdateGroup rewrites it and performApply stores it as
	 * serverParam.
	 */
	private Text fGdbServerOtherOptions;

	/*
	 * (non-Javadoc)
	 * @see com.cyralix.debug.AbstractDebugServer#setDefaults(org.eclipse.
	 * debug.core.ILaunchConfigurationWorkingCopy,com.cyralix.adapter.TargetAdapter.MbsType,java.lang.String,java.lang.String)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool,
			String GdbServer, String ServerArgs) {
		// The indebug and inrun attributes come from the same two generators, with isDebugging set
		// to true and false.
		configuration.setAttribute("com.cyralix.debug.launch.resetCommands.indebug", //$NON-NLS-1$
				getResetCommands(true, clientTool));
		configuration.setAttribute("com.cyralix.debug.launch.runCommands.indebug", getRunCommands(true)); //$NON-NLS-1$

		configuration.setAttribute("com.cyralix.debug.launch.resetCommands.inrun", //$NON-NLS-1$
				getResetCommands(false, clientTool));
		configuration.setAttribute("com.cyralix.debug.launch.runCommands.inrun", getRunCommands(false)); //$NON-NLS-1$

		configuration.setAttribute("com.cyralix.debug.launch.remoteCommand", "target remote"); //$NON-NLS-1$ //$NON-NLS-2$

		// Only RISCV gets a default reset type of "1"; ARM leaves it unset, which matches
		// initializeFrom clearing the field for ARM.
		if (clientTool == TargetAdapter.MbsType.RISCV)
			configuration.setAttribute("com.cyralix.debug.launch.resettype", "1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.cyralix.debug.AbstractDebugServer#initializeFrom(org.eclipse.
	 * debug.core.ILaunchConfiguration,com.cyralix.adapter.TargetAdapter.MbsType,java.lang.String,java.lang.String)
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration, TargetAdapter.MbsType clientTool, String GdbServer,
			String ServerArgs) {
		if (clientTool == TargetAdapter.MbsType.ARM) {
			//ARM内核不使用复位类型，禁用并清空该输入框
			fResetType.setEnabled(false);
			fResetType.setText("");
			return;
		}
		// If reading the attribute throws, the field falls back to the empty string.
		String resetType = "";
		try {
			resetType = configuration.getAttribute("com.cyralix.debug.launch.resettype", ""); //$NON-NLS-1$
		} catch (CoreException e) {
			e.printStackTrace();
		}
		fResetType.setText(resetType);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyralix.debug.AbstractDebugServer#performApply(org.eclipse.debug.
	 * core.ILaunchConfigurationWorkingCopy,com.cyralix.adapter.TargetAdapter.MbsType)
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration, TargetAdapter.MbsType clientTool) {
		// Both fields are stored verbatim, so for ARM the cleared field stores an empty reset
		// type.
		configuration.setAttribute("com.cyralix.debug.launch.resettype", fResetType.getText()); //$NON-NLS-1$
		configuration.setAttribute("com.cyralix.debug.launch.remoteCommand", "target remote"); //$NON-NLS-1$ //$NON-NLS-2$

		configuration.setAttribute("com.cyralix.debug.launch.serverParam", fGdbServerOtherOptions.getText()); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cyralix.debug.AbstractDebugServer#getControl()
	 */
	@Override
	public Composite getControl() {
		return fSettingsComp;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cyralix.debug.AbstractDebugServer#UpdateGroup()
	 */
	@Override
	public void UpdateGroup(ILaunchConfigurationWorkingCopy configuration, String GdbServer, String Interface,
			String McuNo, String speed) {
		// The options applied for J-Link are kept and updated below; options applied for another
		// debugger, or none, are replaced by the tab's startup arguments.
		String oldOptions = null;
		try {
			// The current text is the fallback when no serverParam is stored; if the read throws,
			// oldOptions stays null and the tab defaults are used.
			oldOptions = configuration.getAttribute("com.cyralix.debug.launch.serverParam", //$NON-NLS-1$
					fGdbServerOtherOptions.getText());
			if (oldOptions.equals("") || !configuration.getAttribute("com.cyralix.debug.launch.jtagDevice", "") //$NON-NLS-1$ //$NON-NLS-2$
					.equals(DebugConstants.debuggerEnum.JLink.toString()))
				oldOptions = null;
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Only a server name containing the J-Link GDB server name triggers a rewrite; for any
		// other server the options text is left unchanged.
		if (GdbServer.contains(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer.toString())) {
			//转换为JLink的 -device 参数所用的型号名
			String jlinkMcuNo = AdapterUtils.getJlinkMCUPart(McuNo);
			String defaultConfig = debuggerTab.getJlinkServerStartupArgs();
			// The interface check below compares Interface with the lowercased options. For
			// example, "-if SWD -speed 4000" with Interface "jtag" lacks "jtag" but contains
			// "swd", so it becomes "-if jtag -speed 4000".
			String newConfig = oldOptions != null ? oldOptions : defaultConfig;
			//用所选型号替换 -device 之后的值
			newConfig = setOptionValue(newConfig, "-device ", jlinkMcuNo);
			//参数中没有所选接口时，将其中的"jtag"或"swd"替换为所选接口
			if (!newConfig.toLowerCase().contains(Interface))
			{
				// "jtag" or "swd" is replaced in any letter case.
				if (newConfig.toLowerCase().contains("jtag"))
					newConfig = newConfig.replaceAll("(?i)jtag", Interface);
				else if (newConfig.toLowerCase().contains("swd"))
					newConfig = newConfig.replaceAll("(?i)swd", Interface);
			}
			//用所选速度替换 -speed 之后的值
			if (speed != null && newConfig.toLowerCase().contains("-speed")) {
				// The position comes from a lowercased copy, so "-Speed" is found too, and +6
				// moves just past the six characters of "-speed".
				int startIndex = newConfig.toLowerCase().indexOf("-speed");
				startIndex = startIndex + 6;
				int endIndex = newConfig.length();
				// The value ends at the next " -" option or at the end of the text. For example,
				// in "-speed 4000 -port 2331" the span is " 4000", its trimmed value is "4000",
				// and speed "1000" gives "-speed 1000 -port 2331".
				int index = newConfig.indexOf(" -", startIndex);
				if (index > 0)
					endIndex = index;

				// This guards against "-speed" being the last thing in the text, where the span
				// would be empty.
				if (endIndex > startIndex) {
					String oldSpeed = newConfig.substring(startIndex, endIndex);
					oldSpeed = oldSpeed.trim();
					// Replaces the old value only where it follows -speed.
					newConfig = newConfig.substring(0, startIndex) + newConfig.substring(startIndex, endIndex).replace(oldSpeed, speed) + newConfig.substring(endIndex);
				}
			}
			// The rewritten options are only shown in the field; they reach the configuration when
			// performApply runs.
			fGdbServerOtherOptions.setText(newConfig);
		}
	}

	@Override
	public void createControl(Composite parent, DebugTab dt) {
		super.createControl(parent, dt);
		// The panel returned by getControl holds a label and a field on each row.
		fSettingsComp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fSettingsComp);
		GridDataFactory.swtDefaults().grab(true, false).applyTo(fSettingsComp);
		Label label = new Label(fSettingsComp, SWT.NONE);
		label.setText(Messages.JlinkDebug_ConfigOptions);
		GridDataFactory.swtDefaults().applyTo(label);
		fGdbServerOtherOptions = new Text(fSettingsComp, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fGdbServerOtherOptions);
		fGdbServerOtherOptions.setEditable(true);

		label = new Label(fSettingsComp, SWT.NONE);
		label.setText(Messages.JlinkDebug_ResetType);
		GridDataFactory.swtDefaults().applyTo(label);
		fResetType= new Text(fSettingsComp, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fResetType);
		// SWT also raises modify events for programmatic setText, so initializeFrom triggers this
		// listener as well.
		fResetType.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				//每次输入字符，则更新state
				updateLaunchDialog();
			}
		});
	}

	@Override
	public String getDefaultPortNumber() {
		// Default port for the remote GDB connection to the J-Link server.
		return "2331"; //$NON-NLS-1$
	}

	@Override
	public int getSleepTime() {
		return 4;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cyralix.debug.AbstractDebugServer#getServerLocation()
	 */
	@Override
	public String getServerLocation(TargetAdapter.MbsType clientTool, String McuNo, String ServerFull, String ServerStartup) {
		// The path comes from AdapterUtils whatever the core type, MCU or startup arguments.
		return AdapterUtils.getJlinkServerCLPath();
	}

	@Override
	public String getRunCommands(boolean isDebugging) {
		// When debugging, the target is reset, a temporary breakpoint is set at main and execution
		// continues, so it stops at main. In run mode there is no breakpoint and it continues
		// twice.
		if (isDebugging) {
			return "monitor reset" + System.lineSeparator() + "tbreak main" + System.lineSeparator() + "continue" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ System.lineSeparator();
		}
		return "monitor reset" + System.lineSeparator() + "continue" + System.lineSeparator() + "continue" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ System.lineSeparator();
	}

	@Override
	public String getResetCommands(boolean isDebugging, TargetAdapter.MbsType clientTool) {
		// The debug and run branches return the same scripts. RISCV adds "monitor reset 1" before
		// load and otherwise matches ARM; any other core type gets an empty string.
		if (isDebugging) {
			if (clientTool == TargetAdapter.MbsType.RISCV)
				return  "monitor speed 30" //$NON-NLS-1$
						+ System.lineSeparator() + "monitor endian little" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor speed 500" + System.lineSeparator()//$NON-NLS-1$
						+ "monitor flash download = 1" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset 1" + System.lineSeparator() //$NON-NLS-1$
						+ "load" + System.lineSeparator(); //$NON-NLS-1$
			else if (clientTool == TargetAdapter.MbsType.ARM)
				return  "monitor speed 30"                              //$NON-NLS-1$
						+ System.lineSeparator() + "monitor endian little"+System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset" + System.lineSeparator()     //$NON-NLS-1$
						+ "monitor speed 500" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor flash download = 1" + System.lineSeparator() //$NON-NLS-1$
						+ "load" + System.lineSeparator();    //$NON-NLS-1$
			else
				return "";
		}
		else
		{
			if (clientTool == TargetAdapter.MbsType.RISCV)
				return  "monitor speed 30"                              //$NON-NLS-1$
						+ System.lineSeparator() + "monitor endian little"+System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor speed 500" + System.lineSeparator()                             //$NON-NLS-1$
						+ "monitor flash download = 1" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset 1" + System.lineSeparator() //$NON-NLS-1$
						+ "load" + System.lineSeparator();   //$NON-NLS-1$
			else if (clientTool == TargetAdapter.MbsType.ARM)
				return  "monitor speed 30"                              //$NON-NLS-1$
						+ System.lineSeparator() + "monitor endian little"+System.lineSeparator() //$NON-NLS-1$
						+ "monitor reset" + System.lineSeparator() //$NON-NLS-1$
						+ "monitor speed 500" + System.lineSeparator()                             //$NON-NLS-1$
						+ "monitor flash download = 1" + System.lineSeparator() //$NON-NLS-1$
						+ "load" + System.lineSeparator() ;  //$NON-NLS-1$
			else
				return "";
		}
	}
}
