/*
 * Static helpers for CDT debug launches that turn a launch configuration into project-specific
 * data: the workspace project, file and SVD paths, debug-server executables, per-core attributes
 * and GDB command batches. Most lookups start at getCurProject and then ask AdapterUtils or
 * McuFactory for MCU data, so they all depend on the project-name attribute. Multi-core launches
 * work out the current core by matching the project name against the keys of the MCU's core map.
 * That core's position in the map then sets its default port. The class keeps no state, and the
 * methods can be called in any order.
 */
package com.cyralix.debug.utils;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.ProjectUtils;
import com.cyralix.utils.preferences.EclipsePreferences;
import com.cyralix.venustool.GeneralPathUtil;
import com.cyralix.venustool.TargetOSInfo;
import com.cyralix.venustool.baseinfo.MCUSeletorInfo;
import com.cyralix.venustool.mcuxmlinfo.CoreInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.launch.internal.ui.LaunchUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * The "restriction" warning is suppressed because LaunchUIPlugin comes from an internal CDT
 * package.
 */
@SuppressWarnings("restriction")
public class DebugUtil {

	public DebugUtil() {
	}

	/**
	 * Returns null when the project-name attribute is empty or cannot be read, because a
	 * CoreException leaves the name as "". Otherwise it returns the workspace handle, which may
	 * point to a project that does not exist.
	 */
	public static IProject getCurProject(ILaunchConfiguration configuration) {
		IProject project = null;
		String projectStr = "";
		try {
			projectStr = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		} catch (CoreException e1) {
			e1.printStackTrace();

		}
		if (projectStr.equals("") || projectStr == null) {
			return project;
		}
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectStr);
		return project;
	}
	
	/**
	 * AdapterUtils.getFirstFileByType(IProject project, String type, true)
	 * @param config
	 * @param type The extension of the file
	 * @return the first file of the current project which has the specified extension
	 */
	public static String getFirstFileByType(ILaunchConfiguration config, String type) {
		// Results depend on getCurProject, so a configuration without a project name passes null
		// on to AdapterUtils.
		IProject project = getCurProject(config);
		return AdapterUtils.getFirstFileByType(project, type, true);
	}
	
	/**
	 * AdapterUtils.getFirstFileByType(IProject project, String type, boolean doInitMcuSeletorInfo)
	 * @param configuration
	 * @param type The extension of the file
	 * @param doInitMcuSeletorInfo passed on to AdapterUtils.getFirstFileByType
	 * @return return the absolute path of the file which has the specified extension
	 */
	public static String getFirstFileAbsolutePath(ILaunchConfiguration configuration, String type, boolean doInitMcuSeletorInfo)
	{
		// On a CoreException the error is logged and "" is returned.
		String absolutePath = "";
		try {
			String projectName = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// The project location is rewritten with the platform separator before
			// ProjectUtils.parseFilePath joins it with the relative path that AdapterUtils finds.
			String filePath = project.getLocation().toString();
			filePath = filePath.replace("/", File.separator);
			
			String relativePath = AdapterUtils.getFirstFileByType(project, type, doInitMcuSeletorInfo);
			absolutePath = ProjectUtils.parseFilePath(filePath, relativePath);
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}

		return absolutePath;
	}

	/**
	 * if an SVD file is known for the project's MCU, return the absolute path of the
	 * SVDFile, otherwise return an empty string
	 */
	public static String getSVDFilePath(ILaunchConfiguration configuration) {
		// The SVD name comes first from the MCU selector info. Only when that is null does it fall
		// back to the preference stored for the project.
		EclipsePreferences preferences = new EclipsePreferences("com.cyralix.utils");
		IProject project = getCurProject(configuration);
		MCUSeletorInfo info = AdapterUtils.initMCUSeletorInfoByIProject(project);

		if(info != null) {
			String svdFileName = info.getSvdPath();
			if (svdFileName == null) {
				try {
					svdFileName = preferences.getMCUTargetSVD(
							ResourcesPlugin.getWorkspace().getRoot().getProject(configuration.getAttribute(
									ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")));
				} catch (CoreException e) {
					LogManager.getInstance().logThrowable("GDLogTest", e);
				}
			}

			if(svdFileName != null && !svdFileName.isEmpty())
			{
				// The path is built as ResourcePath + "svd" + separator + name. For "x.svd" on
				// Windows that gives ResourcePath followed by "svd\x.svd", so ResourcePath must
				// end in a separator.
				String svdFilePath = GeneralPathUtil.ResourcePath + "svd" + File.separator + svdFileName;
				return svdFilePath;
			}
			else
				return "";
		} else 
			return "";
	}

	public static int getProjectTypeByConfiguration(ILaunchConfiguration configuration) {
		IProject project = getCurProject(configuration);
		return AdapterUtils.getProjectTypeByIProject(project);
	}

	public static String getEclipsePath() {
		String filePath = "";
		// The install URL has its "file:" prefix cut off by OS. On Windows "file:/C:/eclipse/"
		// starts at index 6 and becomes "C:\eclipse\". On Linux "file:/opt/eclipse/" starts at
		// index 5 and stays "/opt/eclipse/". On any other OS both bounds stay 0, so the result is
		// "".
		Location l = Platform.getInstallLocation();
		filePath = l.getURL().toString();
		int startPoint = 0;
		int length = 0;
		if (TargetOSInfo.isWindows()) {
			startPoint = filePath.indexOf("file:/") + "file:/".length();
			length = filePath.length() - filePath.indexOf("file:/");
		} else if (TargetOSInfo.isLinux()) {
			startPoint = filePath.indexOf("file:") + "file:".length();
			length = filePath.length() - filePath.indexOf("file:");
		}
		filePath = filePath.substring(startPoint, length);
		filePath = filePath.replace("/", File.separator);
		return filePath;
	}

	public static String getToolsPath() {
		String filePath = getEclipsePath();
		// Dropping the last character removes the trailing separator, and the cut after the last
		// separator keeps the parent. For example, "C:\tools\eclipse\" becomes "C:\tools\".
		filePath = filePath.substring(0, filePath.length() - 1);
		filePath = filePath.substring(0, filePath.lastIndexOf(File.separator) + 1);

		return filePath;
	}

	/**
	 * Sends each line to GDB as a CLI command and calls rm.done only after every line has
	 * finished.
	 */
	public static void queueCommands(List<String> texts, final RequestMonitor rm, IGDBControl control,
			DsfExecutor executor) {
		// With no lines there is nothing to count, so rm is completed at once instead of waiting
		// forever.
		if (texts == null || texts.isEmpty()) {
			rm.done();
			return;
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(executor, rm);
		// The done count equals the full list size, so every entry must complete crm exactly once.
		// Skipped lines call crm.done directly, and sent lines complete through their
		// DataRequestMonitor. For ["reset", "", "# x"], two entries finish at once and rm fires
		// after GDB answers "reset".
		crm.setDoneCount(texts.size());
		for (String unit : texts) {
			unit = unit.trim();
			// Blank lines and lines starting with "#" are treated as comments and are not sent.
			if (unit.isEmpty() || unit.startsWith("#")) {
				crm.done();
				continue;
			}
			control.queueCommand(new CLICommand<MIInfo>(control.getContext(), unit), new DataRequestMonitor<MIInfo>(executor, crm));
		}
	}

	/**
	 * compare two version,support [0-9]. and []
	 * 
	 * @param v1
	 * @param v2
	 * @return 1 of v1 > v2; -1 of v1 < v2; 0 of v1 = v2;
	 */
	public static int compareVersions(String v1, String v2) {
		// Parts are compared as integers, position by position, and the first difference decides
		// the result. A part that is not numeric is skipped at that position. For example, "1.10"
		// vs "1.9" gives 1, and "1.a" vs "1.b" gives 0.
		if (v1 == null || v2 == null) {
			throw new NullPointerException();
		}

		String[] v1Parts = v1.split("\\.");
		String[] v2Parts = v2.split("\\.");

		for (int i = 0; i < v1Parts.length && i < v2Parts.length; i++) {
			try {
				int v1Part = Integer.parseInt(v1Parts[i]);
				int v2Part = Integer.parseInt(v2Parts[i]);
				if (v1Part > v2Part) {
					return 1;
				} else if (v1Part < v2Part) {
					return -1;
				}
			} catch (NumberFormatException e) {
				continue;
			}
		}

		// Extra trailing parts count only when they are non-zero numbers. So "1.2" vs "1.2.0"
		// gives 0, while "1.2" vs "1.2.3" gives -1.
		if (v1Parts.length < v2Parts.length) {
			for (int i = v1Parts.length; i < v2Parts.length; i++) {
				try {
					int v2Part = Integer.parseInt(v2Parts[i]);
					
					if (v2Part != 0) {
						return -1;
					}
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}

		if (v1Parts.length > v2Parts.length) {
			for (int i = v2Parts.length; i < v1Parts.length; i++) {
				try {
					int v1Part = Integer.parseInt(v1Parts[i]);
					if (v1Part != 0) {
						return 1;
					}
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}

		return 0;
	}

	public static String getGDLinkGDBServerEXEPath() {
		// The executable name is appended directly, so the directory from AdapterUtils must end in
		// a separator. On an OS that is neither Windows nor Linux, the bare directory is returned.
		String gdLinkGdbServerExePath = AdapterUtils.getGDLinkDirPath();
		if (TargetOSInfo.isWindows()) {
			gdLinkGdbServerExePath = gdLinkGdbServerExePath + "GDLinkGDBServer.exe";
		}else if(TargetOSInfo.isLinux()) {
			gdLinkGdbServerExePath = gdLinkGdbServerExePath + "bin" + File.separator + "GDLinkGDBServer";

		}
		return gdLinkGdbServerExePath;
	}

	public static String getOpenocdEXEPath() {
		// The same concatenation rule applies here, except that on Linux the executable sits
		// directly in the directory rather than under bin.
		String openocdExePath = AdapterUtils.getOpenocdDirPath();
		if (TargetOSInfo.isWindows()) {
			openocdExePath = openocdExePath + "openocd.exe";
			
		}else if(TargetOSInfo.isLinux()) {
			openocdExePath = openocdExePath + "openocd";
		}
		
		return openocdExePath;
	}

	/*
	 * *  The two function blow has the similar duty and role  *
	 */
	public static int getCoreNum(ILaunchConfiguration config) {
		IProject project = DebugUtil.getCurProject(config);
	    return getCoreNumByProject(project);
	}

	public static int getCoreNumByProject(IProject project) {
		MCUSeletorInfo mcuSelectorInfo;
		String mcuNo = AdapterUtils.getTargetMcuPartNo(project);
		// Looks up selector info by the project's target part number and returns its declared core
		// count.
		mcuSelectorInfo = McuFactory.getSeletorInfoByPartNo(1, mcuNo);
		return mcuSelectorInfo.getCoreNum();
	}
	
	public static LinkedHashMap<String, CoreInfo> getCoreInfo(ILaunchConfiguration config) {
		IProject project = DebugUtil.getCurProject(config);
		String mcuNo = AdapterUtils.getTargetMcuPartNo(project);
		MCUSeletorInfo mcuSelectorInfo = McuFactory.getSeletorInfoByPartNo(1, mcuNo);
		LinkedHashMap<String, CoreInfo> coreInfoMap = mcuSelectorInfo.getCoreInfoMap();
		// If the MCU lists no cores directly, the sub-group core map is used instead.
		if(coreInfoMap == null || coreInfoMap.size() == 0)
			coreInfoMap = mcuSelectorInfo.getMCUSubGroupCoreInfoMap();
		return coreInfoMap;
	}

	/**
	 * Find current core's key by matching project name with core mapping.
	 * 
	 * @param config The configuration
	 * @return The core key, or empty string if not found
	 */
	private static String findCurrentCoreKeyByProjectName(ILaunchConfiguration config) {
		// Returns "" for single-core parts, for projects with no core map, and on any exception,
		// so callers only need to check for "".
		try {
			IProject project = DebugUtil.getCurProject(config);
			if (project == null) {
				return "";
			}

			int coreNum = getCoreNumByProject(project);
			if (coreNum <= 1) {
				return "";
			}

			LinkedHashMap<String, CoreInfo> mapping = getCoreInfo(config);
			if (mapping == null || mapping.size() == 0) {
				return "";
			}

			String name = project.getName().toLowerCase();
			for (String key : mapping.keySet()) {
				// Each key's text after the first "-" is lowercased and searched for in the
				// lowercased project name, and the first key in map order wins. For example, key
				// "0-CM33" matches project "demo_cm33". Keys with nothing after the dash, such as
				// "0-", are skipped so they cannot match every name.
				String[] parts = key.split("-", 2);
				String normalized = (parts.length > 1 ? parts[1] : key).toLowerCase().trim();
				if (normalized.equals("")) {
					continue;
				}
				if (name.contains(normalized)) {
					return key;
				}
			}
		} catch (Exception exp) {
			return "";
		}

		return "";
	}

	/**
	 * Get current core information according to project name
	 * 
	 * @param config The configuration
	 * @return The current core info, or null if not found
	 */
	public static CoreInfo getCurrentCoreInfo(ILaunchConfiguration config) {
		String currentCoreKey = findCurrentCoreKeyByProjectName(config);
		if (currentCoreKey.equals("")) {
			return null;
		}

		// The core map is fetched a second time because findCurrentCoreKeyByProjectName returns
		// only the key.
		LinkedHashMap<String, CoreInfo> mapping = getCoreInfo(config);
		if (mapping == null) {
			return null;
		}

		return mapping.get(currentCoreKey);
	}

	/**
	 * Get current core's order index in the mapping
	 * 
	 * @param config The configuration
	 * @return The order index, or -1 if not found
	 */
	public static int getCurrentCoreOrderIndex(ILaunchConfiguration config) {
		String currentCoreKey = findCurrentCoreKeyByProjectName(config);
		if (currentCoreKey.equals("")) {
			return -1;
		}

		LinkedHashMap<String, CoreInfo> mapping = getCoreInfo(config);
		if (mapping == null) {
			return -1;
		}

		// The index follows LinkedHashMap insertion order, so it matches the order of cores in the
		// MCU data.
		int index = 0;
		for (String key : mapping.keySet()) {
			if (key.equals(currentCoreKey)) {
				return index;
			}
			++index;
		}

		return -1;
	}

	/**
	 * Get default AP value for current core
	 * 
	 * @param config The configuration
	 * @return The default AP value, or empty string if not found
	 */
	public static String getDefaultApValue(ILaunchConfiguration config) {
		CoreInfo currentCoreInfo = getCurrentCoreInfo(config);
		if (currentCoreInfo == null) {
			return "";
		}

		String ap = currentCoreInfo.getAPIndex();
		// A core without an AP index yields "" rather than null.
		return (ap == null) ? "" : ap;
	}

	/**
	 * Get default port value with core order offset
	 * 
	 * @param config          The configuration
	 * @param baseDefaultPort The base default port (e.g., "3333")
	 * @return The port with offset applied (e.g., "3333" + order index), or
	 *         baseDefaultPort if not found
	 */
	public static String getDefaultPortByCoreOrder(ILaunchConfiguration config, String baseDefaultPort) {
		int orderIndex = getCurrentCoreOrderIndex(config);
		// Both core 0 and "no core found" (-1) keep the base port. Otherwise the index is added:
		// "3333" with index 2 gives "3335". A base that is not numeric is returned unchanged.
		if (orderIndex <= 0) {
			return baseDefaultPort;
		}

		try {
			int port = Integer.parseInt(baseDefaultPort.trim());
			return String.valueOf(port + orderIndex);
		} catch (NumberFormatException e) {
			return baseDefaultPort;
		}
	}

	public static List<String> getBinaries(ILaunchConfiguration config) {

		List<String> binaries = new ArrayList<String>();

		try {
			// Reads one program-name attribute per core. If an exception occurs partway, it is
			// logged and the list built so far is returned.
			int coreNum = getCoreNum(config);
			for (int i = 0; i < coreNum; i++) {
				binaries.add(getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, i));
			}
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return binaries;
	}

	public static String getAttribute(ILaunchConfiguration configuration, String name, int coreId) {
		String retString = "";
		try {
			// Core 0 uses the plain attribute, and other cores go through ToolUtil.
			if(coreId == 0)
			{
				retString = configuration.getAttribute(name, "");
			}
			else
			{
				retString = ToolUtil.getAttribute(configuration, name, "", coreId);
			}
		} catch (CoreException e) {
			LaunchUIPlugin.log(e);
		}
		return retString;
	}
	
	public static Boolean getAttribute(ILaunchConfiguration configuration, String name, int coreId,
			boolean defaultValue) {
		Boolean retBool = defaultValue;
		String str = "";
		try {
			if(coreId == 0)
			{
				str = configuration.getAttribute(name, "");
			}
			else
			{
				str = ToolUtil.getAttribute(configuration, name, "", coreId);
			}
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		// Only the exact strings "0"/"false" and "1"/"true" change the result. Anything else,
		// including "" from a missing attribute or "TRUE", keeps defaultValue.
		switch (str) {
		case "0":
		case "false":
			retBool = false;
			break;
		case "1":
		case "true":
			retBool = true;
			break;
		}
		return retBool;
	}

	public static void setAttribute(ILaunchConfigurationWorkingCopy configuration, String name, String value,
			int coreId) {
		try {
			// Writes use the same core-0 versus ToolUtil split as the getters, so values written
			// here read back through getAttribute with the same coreId. Any exception is logged
			// and swallowed.
			if(coreId == 0)
			{
				configuration.setAttribute(name, value);
			}
			else
			{
				ToolUtil.setAttribute(configuration, name, value, coreId);
			}
		} catch (Exception e) {
			LaunchUIPlugin.log(e);
		}
	}
	
	public static void setAttribute(ILaunchConfigurationWorkingCopy configuration, String name, int value,
			int coreId) {
		try {
			if(coreId == 0)
			{
				configuration.setAttribute(name, value);
			}
			else
			{
				ToolUtil.setAttribute(configuration, name, value, coreId);
			}
		} catch (Exception e) {
			LaunchUIPlugin.log(e);
		}
	}

	public static String getCoreIndexFromProgram(String application, ILaunchConfiguration config) {
		String coreStr = "";
		try {
			// Here is a worked example for "/ws/app_0-CM33/app_0-CM33.elf". The folder's last "_"
			// segment is "0-CM33". The file name after its last "_" and before its last "." is
			// also "0-CM33". Because the two match, the core item is resolved through the core
			// map; otherwise, or on any parse failure, the method returns "".
			String projectName = application.substring(0, application.lastIndexOf(File.separator));
			String[] folderParts = projectName.split("_");
			projectName = folderParts[folderParts.length-1];
			
			application = application.substring(application.lastIndexOf(File.separator));
			application = application.substring(application.lastIndexOf("_") + 1);
			coreStr = application.substring(0, application.lastIndexOf("."));
			
			if(coreStr.equalsIgnoreCase(projectName))
			{
				coreStr = findItemByCoreItem(coreStr, config);
				return coreStr;
			}
			return "";
		} catch (Exception e) {
			return "";
		}
		
	}
	
	private static String findItemByCoreItem(String coreItem, ILaunchConfiguration config) {
		try {
			LinkedHashMap<String, CoreInfo> map = getCoreInfo(config);
			Set<String> coreItems = map.keySet();
			
			// The core item is split at "-" into an index part and an id part. A core map key is
			// returned only if its CoreInfo index equals the first part and the lowercased key
			// contains the second. An item without a "-" throws and yields "".
			String CoreIndex = coreItem.split("-")[0].trim();
			String CoreID = coreItem.split("-")[1].toLowerCase().trim();
			for (String core : coreItems) {
				CoreInfo coreInfo = map.get(core);
				if(coreInfo.getCoreIndex().equals(CoreIndex) && core.toLowerCase().contains(CoreID))
					return core;
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	public static void addMultiLine(String multiLine, List<String> commandsList) {
		if (!multiLine.isEmpty()) {
			// Splits on LF or CRLF, trims each line, drops blank ones and turns backslashes into
			// forward slashes. For example, "load C:\a.elf\r\n\r\n reset" adds "load C:/a.elf" and
			// "reset", each ending in the platform line separator.
			String[] commandsStr = multiLine.split("\\r?\\n");
			for (String str : commandsStr) {
				str = str.trim();
				if (!str.isEmpty()) {
					str = str.replace("\\", "/");
					commandsList.add(str + System.lineSeparator());
				}
			}
		}

	}
	
	public static String resolveAll(String stringToResolve) {
		try {
			// Expands Eclipse string variables without reporting undefined ones as errors. On a
			// CoreException the input is returned untrimmed.
			stringToResolve = VariablesPlugin.getDefault()
					.getStringVariableManager()
					.performStringSubstitution(stringToResolve, false)
					.trim();
		}
		catch (CoreException e) {} // ignore
		return stringToResolve;
	}

	/**
	 * Get code in RAM configuration from launch configuration
	 * @param configuration The launch configuration
	 * @return true if code should be loaded in RAM, false otherwise
	 */
	public static boolean getCodeinRAMBooleanValue(ILaunchConfiguration configuration) {
		boolean result = false; // default to disabled
		
		try {
			// Read directly from the launch configuration attributes
			Map<String, Object> attributes = configuration.getAttributes();
			// The raw attribute map is read so the value is accepted whether it was stored as a
			// Boolean or as a String. A string counts as true only if it equals "true", ignoring
			// case. A missing value or any other type gives false.
			Object value = attributes.get("com.cyralix.debug.launch.codeinRAM");
			
			if (value instanceof Boolean) {
				result = (Boolean) value;
			} else if (value instanceof String) {
				result = Boolean.parseBoolean(((String) value).trim());
			}
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		return result;
	}
}
