/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -var-show-attributes.
 */
public class MIVarShowAttributesInfo extends MIInfo {

	public MIVarShowAttributesInfo(MIOutput output) {
		super(output);
	}

	public boolean isEditable() {
		return "editable".equals(getMIOutput().getString("attr")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
