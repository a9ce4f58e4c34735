/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Result of -gdb-version: GDB's banner, printed on the console.
 */
public class MIGDBVersionInfo extends MIInfo {

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+"); //$NON-NLS-1$

	public MIGDBVersionInfo(MIOutput output) {
		super(output);
	}

	public String getFullOutput() {
		return getMIOutput().getText() != null ? getMIOutput().getText() : ""; //$NON-NLS-1$
	}

	/**
	 * Returns the last version number on the banner's first line, e.g. "13.1" of
	 * "GNU gdb (Debian 13.1-3) 13.1", or "" if there is none.
	 */
	public String getVersion() {
		String version = ""; //$NON-NLS-1$
		Matcher m = VERSION.matcher(getFullOutput().split("\n", 2)[0]); //$NON-NLS-1$
		while (m.find()) {
			version = m.group();
		}
		return version;
	}
}
