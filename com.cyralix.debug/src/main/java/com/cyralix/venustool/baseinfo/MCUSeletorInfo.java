package com.cyralix.venustool.baseinfo;

import com.cyralix.venustool.mcuxmlinfo.CoreInfo;

import java.util.LinkedHashMap;

/**
 * What the MCU catalogue says about one part number: its cores, its SVD file and its J-Link device
 * name. The cores are keyed "&lt;core index&gt;-&lt;core name&gt;" (e.g. "1-CM4") in catalogue
 * order. A part lists its cores itself or shares those of its sub-group (a family of parts with
 * the same cores).
 */
public class MCUSeletorInfo {

	private final String svdPath;
	private final String jlinkDevice;
	private final LinkedHashMap<String, CoreInfo> coreInfoMap;
	private final LinkedHashMap<String, CoreInfo> subGroupCoreInfoMap;

	/**
	 * @param svdPath SVD file name, or null if the catalogue names none
	 * @param jlinkDevice J-Link device name, or null if the catalogue names none
	 * @param coreInfoMap the cores listed for the part itself
	 * @param subGroupCoreInfoMap the cores of the part's sub-group
	 */
	public MCUSeletorInfo(String svdPath, String jlinkDevice, LinkedHashMap<String, CoreInfo> coreInfoMap,
			LinkedHashMap<String, CoreInfo> subGroupCoreInfoMap) {
		this.svdPath = svdPath;
		this.jlinkDevice = jlinkDevice;
		this.coreInfoMap = coreInfoMap;
		this.subGroupCoreInfoMap = subGroupCoreInfoMap;
	}

	/**
	 * Returns the number of cores: those of the part, else those of its sub-group. A part the
	 * catalogue lists no cores for has the one core every MCU has.
	 */
	public int getCoreNum() {
		int count = coreInfoMap.isEmpty() ? subGroupCoreInfoMap.size() : coreInfoMap.size();
		return Math.max(count, 1);
	}

	public String getSvdPath() {
		return svdPath;
	}

	public String getJlinkDevice() {
		return jlinkDevice;
	}

	public LinkedHashMap<String, CoreInfo> getCoreInfoMap() {
		return coreInfoMap;
	}

	public LinkedHashMap<String, CoreInfo> getMCUSubGroupCoreInfoMap() {
		return subGroupCoreInfoMap;
	}
}
