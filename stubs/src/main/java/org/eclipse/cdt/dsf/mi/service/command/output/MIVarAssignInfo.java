/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -var-assign: the variable object's value.
 */
public class MIVarAssignInfo extends MIInfo {

	public MIVarAssignInfo(MIOutput output) {
		super(output);
	}

	public String getValue() {
		return getMIOutput().getString("value"); //$NON-NLS-1$
	}
}
