package com.cyralix.adapter.jlink;

import java.io.File;

/**
 * Checks on J-Link tool files.
 */
public class JLinkOperation {

	/**
	 * Tells whether the path names an existing J-Link GDB server executable (a file whose name
	 * starts with JLinkGDBServer); false for null.
	 */
	public static boolean checkJlinkGDBServerFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.getName().startsWith("JLinkGDBServer");
	}
}
