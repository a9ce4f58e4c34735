package com.cyralix.venustool.mcuxmlinfo;

/**
 * One core of an MCU as listed in the MCU catalogue.
 */
public class CoreInfo {

	private final String coreIndex;
	private final String apIndex;
	private final String coreType;

	/**
	 * @param coreIndex index of the core within the MCU, e.g. "0"
	 * @param apIndex index of the debug access port the core sits behind
	 * @param coreType core type, "ARMFamily.&lt;core&gt;" for ARM cores, e.g. "ARMFamily.cortex-m4"
	 */
	public CoreInfo(String coreIndex, String apIndex, String coreType) {
		this.coreIndex = coreIndex;
		this.apIndex = apIndex;
		this.coreType = coreType;
	}

	public String getCoreIndex() {
		return coreIndex;
	}

	public String getAPIndex() {
		return apIndex;
	}

	public String getCoreType() {
		return coreType;
	}
}
