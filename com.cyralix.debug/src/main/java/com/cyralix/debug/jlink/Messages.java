/*
 * Binds the static string fields to the jlink messages bundle when the class loads; each field
 * name must match a key in that bundle.
 */
package com.cyralix.debug.jlink;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.cyralix.debug.jlink.messages"; //$NON-NLS-1$

	public static String JlinkDebug_ConfigOptions;

	public static String JlinkDebug_ResetType;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
