package com.cyralix.utils;

import java.io.File;

/**
 * File path helpers for project files.
 */
public class ProjectUtils {

	/**
	 * Tells whether the path names an existing file (not a folder).
	 */
	public static boolean isExistingFilePath(String path) {
		return path != null && !path.isEmpty() && new File(path).isFile();
	}

	/**
	 * Returns the absolute path of a path relative to the base folder; an absolute path is kept
	 * as it is. Null when there is no relative path.
	 */
	public static String parseFilePath(String baseDir, String relPath) {
		if (relPath == null || relPath.isEmpty()) {
			return null;
		}
		File file = new File(relPath);
		if (!file.isAbsolute()) {
			file = new File(baseDir, relPath);
		}
		return file.getAbsolutePath();
	}
}
