package com.cyralix.venustool;

import java.util.Locale;

/**
 * Tells the host operating system from the os.name system property.
 */
public class TargetOSInfo {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}
}
