/*
 * Holds the plug-in's localized UI strings as static fields that Eclipse NLS fills when the class
 * loads. Each public static String field is matched by name to a key in this package's messages
 * properties bundle, and NLS picks any locale-specific variant. Callers such as the download and
 * erase actions read the fields directly.
 */
package com.cyralix.debug.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties file, resolved as messages.properties beside this class, plus
	 * any variants with locale suffixes.
	 */
	private static final String BUNDLE_NAME = "com.cyralix.debug.ui.messages"; //$NON-NLS-1$

	/**
	 * Field names must match the property keys exactly and must stay non-final, because NLS
	 * assigns them by reflection. A field without a matching key gets a missing-message
	 * placeholder instead of null.
	 */
	public static String DebugTab_Name;
	public static String DebugTab_DebuggerGroup_Text;
	public static String DebugTab_DebuggerLabel_Text;
	public static String DebugTab_CoreIDLabel_Text;
	public static String DebugTab_ScanButton_Text;
	public static String DebugTab_ErrorDialog_Title;
	public static String DebugTab_ReadCoreID_FailMessage;
	public static String DebugTab_ConnectConfigGroup_Text;
	public static String DebugTab_ConnectUnderReset_Text;
	public static String DebugTab_GDBServerSetupGroup_Text;
	public static String DebugTab_IPAddressLabel_Text;
	public static String DebugTab_PortLabel_Text;
	public static String DebugTab_APLabel_Text;
	public static String DebugTab_DeviceLabel_Text;
	public static String DebugTab_CodeInRAM_Text;
	public static String DebugTab_InterfaceLabel_Text;
	public static String DebugTab_SpeedRateLabel_Text;
	public static String DebugTab_SWD_Text;
	public static String DebugTab_JTAG_Text;
	public static String DebugTab_GDBServerLabel_Text;
	public static String DebugTab_ExeLocationLabel_Text;
	public static String DebugTab_BrowseButton_Text;
	public static String DebugTab_SelectGDBServerDialog_Title;
	public static String DebugTab_GDBServerOtherOptionsGroup_Text;
	public static String DebugTab_OtherConfigGroup_Text;
	public static String DebugTab_NonStopMode_Text;
	public static String DebugTab_DownloadConfigGroup_Text;
	public static String DebugTab_SramDownloadAddressLabel_Text;
	public static String DebugTab_SelectJLinkGDBServer_FailMessage;
	public static String DownloadAction_Name;
	public static String EraseAction_Name;
	public static String DownloadAction_WarningTitle;
	public static String DownloadAction_WarningSelect;
	public static String DownloadAction_WarningLd;
	public static String DownloadAction_InputTitle;
	public static String DownloadAction_InputTip;
	public static String DownloadAction_InputBtnOK;
	public static String DownloadAction_InputBtnCancel;
	public static String DownloadAction_InputInvalid;
	public static String DownloadAction_Progress;
	public static String EraseAction_Progress;
	public static String svdTab_group;
	public static String svdTab_label;
	public static String svdTab_browse;
	public static String svdTab_dialogTitle;
	public static String svdTab_tabName;
	public static String DebugTab_GDBClientSetupGroup_Text;
	public static String DebugTab_GDBClientExecutableLabel_Text;
	public static String DebugTab_SelectGDBClientDialog_Title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; it only holds static fields.
	 */
	private Messages() {
	}
}
