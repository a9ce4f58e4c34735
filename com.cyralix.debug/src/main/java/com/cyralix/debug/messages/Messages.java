/*
 * Holds the localized UI strings for startup and run settings, file selection, the additional ELF
 * table and its dialog, and main ELF hints. A static initializer asks Eclipse NLS to load the
 * bundle. NLS then gives each public static String field the value of the key with the same name,
 * so callers read the fields directly once the class is loaded.
 */
package com.cyralix.debug.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle on the classpath. NLS checks locale-specific variants of
	 * this name before it falls back to the default file.
	 */
	private static final String BUNDLE_NAME = "com.cyralix.debug.messages.messages";

    /**
     * Each field name must match a bundle key exactly, so renaming a field without renaming its
     * key leaves the field without its text. The fields must stay public, static and non-final so
     * that NLS can assign them.
     */
    public static String SwitchLanguageHandler_Startup;
    public static String SwitchLanguageHandler_InitializationSettings;
    public static String SwitchLanguageHandler_InitialReset;
    public static String SwitchLanguageHandler_TypeLabel;
    public static String SwitchLanguageHandler_LoadSymbolsAndExecutable;
    public static String SwitchLanguageHandler_LoadSymbols;
    public static String SwitchLanguageHandler_UseProjectBinary;
    public static String SwitchLanguageHandler_UseFile;
    public static String SwitchLanguageHandler_WorkspaceButton;
    public static String SwitchLanguageHandler_FileSystemButton;
    public static String SwitchLanguageHandler_SymbolsOffsetLabel;
    public static String SwitchLanguageHandler_LoadExecutable;
    public static String SwitchLanguageHandler_ExecutableOffsetLabel;
    public static String SwitchLanguageHandler_RunRestartSettings;
    public static String SwitchLanguageHandler_SetPcRegister;
    public static String SwitchLanguageHandler_SetBreakpoint;
    public static String SwitchLanguageHandler_DoContinue;
    public static String SwitchLanguageHandler_PreRunRestartReset;
    /**
     * Titles and message for the workspace and file system dialogs that pick executable and symbol
     * files.
     */
    public static String SwitchLanguageHandler_ExecutableFileBrowseWs_Title;
    public static String SwitchLanguageHandler_ExecutableFileBrowse_Title;
    public static String SwitchLanguageHandler_SymbolsFileBrowseWs_Title;
    public static String SwitchLanguageHandler_SymbolsFileBrowse_Title;
    public static String SwitchLanguageHandler_FileBrowseWs_Message;
    /**
     * Validation messages for a required file, PC value or stop location that is missing, or a
     * file that cannot be found.
     */
    public static String SwitchLanguageHandler_ExecutableFileName_not_specified;
    public static String SwitchLanguageHandler_ExecutableFileName_does_not_exist;
    public static String SwitchLanguageHandler_SymbolsFileName_not_specified;
    public static String SwitchLanguageHandler_SymbolsFileName_does_not_exist;
    public static String SwitchLanguageHandler_PcRegister_not_specified;
    public static String SwitchLanguageHandler_StopAt_not_specified;
    /**
     * Labels and yes/no values for the table of additional ELF files, plus its add, edit and
     * remove buttons.
     */
    public static String SwitchLanguageHandler_ExtraElfGroupTitle;
    public static String SwitchLanguageHandler_ExtraElfColumnFile;
    public static String SwitchLanguageHandler_ExtraElfColumnBuild;
    public static String SwitchLanguageHandler_ExtraElfColumnDownload;
    public static String SwitchLanguageHandler_ExtraElfColumnLoadSymbols;
    public static String SwitchLanguageHandler_ExtraElfBuildSeeMainTab;
    public static String SwitchLanguageHandler_ExtraElfYes;
    public static String SwitchLanguageHandler_ExtraElfNo;
    public static String SwitchLanguageHandler_AddButton;
    public static String SwitchLanguageHandler_EditButton;
    public static String SwitchLanguageHandler_RemoveButton;
    public static String SwitchLanguageHandler_ExtraElf_InvalidBinding;
    /**
     * Dialog text for adding or editing a single additional ELF entry, including its validation
     * messages.
     */
    public static String SwitchLanguageHandler_ExtraElfDialog_AddTitle;
    public static String SwitchLanguageHandler_ExtraElfDialog_EditTitle;
    public static String SwitchLanguageHandler_ExtraElfDialog_ProjectLabel;
    public static String SwitchLanguageHandler_ExtraElfDialog_BuildConfigLabel;
    public static String SwitchLanguageHandler_ExtraElfDialog_UseActiveBuildConfig;
    public static String SwitchLanguageHandler_ExtraElfDialog_ProgramPathLabel;
    public static String SwitchLanguageHandler_ExtraElfDialog_PerformBuild;
    public static String SwitchLanguageHandler_ExtraElfDialog_Download;
    public static String SwitchLanguageHandler_ExtraElfDialog_DownloadOffset;
    public static String SwitchLanguageHandler_ExtraElfDialog_LoadSymbols;
    public static String SwitchLanguageHandler_ExtraElfDialog_SymbolAddress;
    public static String SwitchLanguageHandler_ExtraElfDialog_ProjectNotSpecified;
    public static String SwitchLanguageHandler_ExtraElfDialog_ProgramPathNotSpecified;
    /**
     * Hints and warnings for the main ELF image, such as an unsupported extension or an image
     * older than the ELF.
     */
    public static String SwitchLanguageHandler_MainElfDialog_Hint;
    public static String SwitchLanguageHandler_MainElfDialog_UseProjectBinary;
    public static String SwitchLanguageHandler_MainElfDialog_ImageOffset;
    public static String SwitchLanguageHandler_MainElfDialog_UnsupportedExtension;
    public static String SwitchLanguageHandler_MainElfDialog_ImageOlderThanElf;

    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
