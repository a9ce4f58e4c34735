/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

/**
 * A changed variable object as reported by -var-update.
 */
public class MIVarChange {

	private final Map<String, Object> fTuple;

	public MIVarChange(Map<String, Object> tuple) {
		fTuple = tuple;
	}

	public String getVarName() {
		return MIOutput.asString(fTuple.get("name")); //$NON-NLS-1$
	}

	public String getValue() {
		return MIOutput.asString(fTuple.get("value")); //$NON-NLS-1$
	}
}
