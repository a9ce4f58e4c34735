/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

/**
 * Texts of the GDB launch.
 */
public class LaunchMessages {

	private static final Map<String, String> MESSAGES = Map.of(
			"FinalLaunchSequence.0", "Configuring GDB", //$NON-NLS-1$ //$NON-NLS-2$
			"FinalLaunchSequence.1", "Aborting configuring GDB"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Returns the text of the key, or the key between '!' if there is none.
	 */
	public static String getString(String key) {
		return MESSAGES.getOrDefault(key, '!' + key + '!');
	}
}
