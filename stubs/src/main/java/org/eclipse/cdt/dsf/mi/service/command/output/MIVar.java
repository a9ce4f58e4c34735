/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

/**
 * A variable object as listed by -var-list-children.
 */
public class MIVar {

	private final Map<String, Object> fTuple;

	public MIVar(Map<String, Object> tuple) {
		fTuple = tuple;
	}

	public String getVarName() {
		return MIOutput.asString(fTuple.get("name")); //$NON-NLS-1$
	}

	public String getExp() {
		return MIOutput.asString(fTuple.get("exp")); //$NON-NLS-1$
	}

	public int getNumChild() {
		return MIOutput.asInt(fTuple.get("numchild")); //$NON-NLS-1$
	}

	public String getType() {
		return MIOutput.asString(fTuple.get("type")); //$NON-NLS-1$
	}
}
