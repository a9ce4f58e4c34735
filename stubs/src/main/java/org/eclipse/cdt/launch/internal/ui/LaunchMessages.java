// Stand-in for CDT's LaunchMessages: the texts of the C/C++ launch tabs.
package org.eclipse.cdt.launch.internal.ui;

/**
 * The texts are fixed English strings here, whereas CDT's LaunchMessages extends NLS and fills
 * these fields from its properties bundle, so its texts follow the locale.
 */
public class LaunchMessages {

	public static String CMainTab_Main = "Main";
	public static String CMainTab_ProjectColon = "&Project:";
	public static String CMainTab_Project_Selection = "Project Selection";
	public static String CMainTab_Choose_project_to_constrain_search_for_program = "Choose a &project to constrain the search for a program:";
	public static String CMainTab_C_Application = "C/C++ Application:";
	public static String CMainTab_Variables = "Variables...";
	public static String CMainTab_Search = "Search Project...";
	public static String CMainTab_Program_not_specified = "Program not specified";
	public static String CMainTab_Program_does_not_exist = "Program does not exist";
	public static String CMainTab_Selection_must_be_file = "Selection must be a file";
	public static String CMainTab_Project_not_specified = "Project not specified";
	public static String CMainTab_Project_must_be_opened = "Project must be opened";
	public static String CMainTab_Project_required = "Project required";
	public static String CMainTab_Enter_project_before_searching_for_program = "Enter a project before searching for a program";
	public static String CMainTab_Choose_program_to_run = "Choose a &program to run:";
	public static String CMainTab_Program_Selection = "Program Selection";
	public static String CMainTab_Build_options = "Build (if required) before launching";
	public static String CMainTab_Enable_build = "Enable auto build";
	public static String CMainTab_Disable_build = "Disable auto build";
	public static String CMainTab_Workspace_settings = "Use workspace settings";
	public static String CMainTab2_Application_Selection = "Application Selection";
	public static String CMainTab2_File_does_not_exist = "File does not exist";
	public static String CMainTab2_Post_mortem_file_type = "Post mortem file type:";
	public static String CMainTab2_Core_file = "Core file";
	public static String CMainTab2_Trace_file = "Trace file";
	public static String CMainTab2_Post_mortem_file_selection = "Post Mortem File Selection";
	public static String Launch_common_Browse_1 = "&Browse...";
	public static String Launch_common_Browse_2 = "B&rowse...";
	public static String Launch_common_Project_does_not_exist = "Project does not exist";
	public static String Launch_common_BinariesColon = "Binaries:";
	public static String Launch_common_QualifierColon = "Qualifier:";
}
