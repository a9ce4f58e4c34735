/*
 * Holds the localized text for the OpenOCD options label; NLS fills the field from the messages
 * bundle when the class loads.
 */
package com.cyralix.debug.gdlink;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.cyralix.debug.gdlink.messages"; //$NON-NLS-1$

	public static String OpenocdDebug_ConfigOptions;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
