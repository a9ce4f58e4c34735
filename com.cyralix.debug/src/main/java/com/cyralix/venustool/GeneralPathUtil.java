package com.cyralix.venustool;

import com.cyralix.logging.ide.LogManager;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Locates the plug-in's resource folder, which holds the MCU catalogue, SVD files and view icons.
 */
public class GeneralPathUtil {

	private static final String RESOURCE_FOLDER = "resources/";

	/**
	 * Absolute path of the plug-in's resource folder, ending in a separator; empty if the folder
	 * cannot be found. In the platform it is the bundle's folder, as a file on disk; outside it
	 * (plain unit tests) the folder of that name on the class path.
	 */
	public static final String ResourcePath = findResourcePath();

	private static String findResourcePath() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(GeneralPathUtil.class);
			File folder;
			if (bundle != null) {
				// toFileURL extracts the folder from a packed bundle and returns an unencoded URL
				folder = URIUtil.toFile(URIUtil.toURI(FileLocator.toFileURL(bundle.getEntry(RESOURCE_FOLDER))));
			} else {
				folder = new File(GeneralPathUtil.class.getResource("/" + RESOURCE_FOLDER).toURI());
			}
			return folder.getAbsolutePath() + File.separator;
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
			return "";
		}
	}
}
