/*
 * Project MCU settings, read from the project's preferences under the qualifier com.cyralix.utils
 * (the project's .settings/com.cyralix.utils.prefs file):
 *   mcu.partNo        part number of the target MCU, as in the MCU catalogue (e.g. CX32F103C8)
 *   mcu.coreType      core type, "ARMFamily.<core>" for ARM parts (e.g. ARMFamily.cortex-m3);
 *                     when absent, the catalogue's type of the part's first core
 *   mcu.svd           SVD file name, used when the catalogue names none (EclipsePreferences)
 *   toolchain.type    ARM or RISCV
 *   toolchain.path    folder holding the toolchain's GDB
 *   toolchain.prefix  toolchain prefix, e.g. arm-none-eabi-
 *   project.type      project type number, 1 when absent
 * The debug tools lie under one tool root, the folder named by the system property
 * com.cyralix.tools (else the folder holding the Eclipse installation): GDLink/, OpenOCD/,
 * JLink/JLinkGDBServerCLExe, JLink/JLinkRTTClient and JLink/JLinkExe.
 */
package com.cyralix.adapter;

import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.preferences.EclipsePreferences;
import com.cyralix.venustool.baseinfo.MCUSeletorInfo;
import com.cyralix.venustool.mcuxmlinfo.CoreInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class AdapterUtils {

	public static final String KEY_PART_NO = "mcu.partNo";
	public static final String KEY_CORE_TYPE = "mcu.coreType";
	public static final String KEY_TOOLCHAIN_TYPE = "toolchain.type";
	public static final String KEY_TOOLCHAIN_PATH = "toolchain.path";
	public static final String KEY_TOOLCHAIN_PREFIX = "toolchain.prefix";
	public static final String KEY_PROJECT_TYPE = "project.type";

	/**
	 * System property naming the tool root folder.
	 */
	public static final String TOOLS_PROPERTY = "com.cyralix.tools";

	private static final EclipsePreferences PREFERENCES = new EclipsePreferences("com.cyralix.utils");

	/**
	 * Returns the project's toolchain type, or null if none is set.
	 */
	public static TargetAdapter.MbsType getToolChainType(IProject project) {
		String type = PREFERENCES.get(project, KEY_TOOLCHAIN_TYPE);
		for (TargetAdapter.MbsType mbsType : TargetAdapter.MbsType.values()) {
			if (mbsType.name().equalsIgnoreCase(type)) {
				return mbsType;
			}
		}
		return null;
	}

	/**
	 * Returns the part number of the project's MCU, or null if none is set.
	 */
	public static String getTargetMcuPartNo(IProject project) {
		return PREFERENCES.get(project, KEY_PART_NO);
	}

	/**
	 * Returns the core type of the project's MCU: the one set for the project, else the catalogue's
	 * type of the part's first core; null if neither is known.
	 */
	public static String getTargetMcuCoreType(IProject project) {
		String coreType = PREFERENCES.get(project, KEY_CORE_TYPE);
		MCUSeletorInfo info = coreType == null ? initMCUSeletorInfoByIProject(project) : null;
		if (info != null) {
			Map<String, CoreInfo> cores = info.getCoreInfoMap().isEmpty() ? info.getMCUSubGroupCoreInfoMap()
					: info.getCoreInfoMap();
			if (!cores.isEmpty()) {
				coreType = cores.values().iterator().next().getCoreType();
			}
		}
		return coreType;
	}

	public static String getToolChainPath(IProject project) {
		return PREFERENCES.get(project, KEY_TOOLCHAIN_PATH);
	}

	public static String getToolChainPrefix(IProject project) {
		return PREFERENCES.get(project, KEY_TOOLCHAIN_PREFIX);
	}

	/**
	 * Returns the J-Link device name of the part: the catalogue's, else the part number itself.
	 */
	public static String getJlinkMCUPart(String mcuNo) {
		String device = McuFactory.getSeletorInfoByPartNo(1, mcuNo).getJlinkDevice();
		return device != null ? device : mcuNo;
	}

	public static String getJlinkServerCLPath() {
		return getToolRoot() + "JLink" + File.separator + "JLinkGDBServerCLExe";
	}

	public static String getJLinkRTTExePath() {
		return getToolRoot() + "JLink" + File.separator + "JLinkRTTClient";
	}

	/**
	 * Returns the path of J-Link Commander, the J-Link flash tool.
	 */
	public static String getJLinkExePath() {
		return getToolRoot() + "JLink" + File.separator + "JLinkExe";
	}

	/**
	 * Records the GDB server chosen in the debugger tab, which picks the flash tool.
	 */
	public static void setServerPath(String path) {
		TargetAdapter.setServerPath(path);
	}

	/**
	 * Returns the GD-Link tool folder, ending in a separator.
	 */
	public static String getGDLinkDirPath() {
		return getToolRoot() + "GDLink" + File.separator;
	}

	/**
	 * Returns the OpenOCD folder, ending in a separator.
	 */
	public static String getOpenocdDirPath() {
		return getToolRoot() + "OpenOCD" + File.separator;
	}

	/**
	 * Returns the catalogue entry of the project's MCU, or null if the project has no part number.
	 */
	public static MCUSeletorInfo initMCUSeletorInfoByIProject(IProject project) {
		String partNo = getTargetMcuPartNo(project);
		return partNo != null ? McuFactory.getSeletorInfoByPartNo(1, partNo) : null;
	}

	/**
	 * Returns the project-relative path of the first file of the given type in the project, or
	 * null if there is none. The type is a file extension, except "openocd", which stands for an
	 * OpenOCD configuration (.cfg) file.
	 *
	 * @param doInitMcuSeletorInfo not used: the files are found in the project alone
	 */
	public static String getFirstFileByType(IProject project, String type, boolean doInitMcuSeletorInfo) {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		String extension = "openocd".equals(type) ? "cfg" : type;
		try {
			IFile file = findFirstFile(project, extension);
			return file != null ? file.getProjectRelativePath().toString() : null;
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
			return null;
		}
	}

	/**
	 * Returns the project's type number from its settings, 1 if none is set.
	 */
	public static int getProjectTypeByIProject(IProject project) {
		String type = PREFERENCES.get(project, KEY_PROJECT_TYPE);
		return type != null ? Integer.parseInt(type) : 1;
	}

	/**
	 * Depth-first search of the container for a file with the extension.
	 */
	private static IFile findFirstFile(IContainer container, String extension) throws CoreException {
		for (IResource member : container.members()) {
			if (member instanceof IFile && extension.equalsIgnoreCase(member.getFileExtension())) {
				return (IFile) member;
			}
			if (member instanceof IContainer) {
				IFile file = findFirstFile((IContainer) member, extension);
				if (file != null) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the tool root folder, ending in a separator.
	 */
	private static String getToolRoot() {
		String root = System.getProperty(TOOLS_PROPERTY);
		if (root == null || root.isEmpty()) {
			return DebugUtil.getToolsPath();
		}
		return root.endsWith(File.separator) ? root : root + File.separator;
	}
}
