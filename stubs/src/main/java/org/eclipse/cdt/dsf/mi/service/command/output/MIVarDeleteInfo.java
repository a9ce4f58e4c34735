/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -var-delete.
 */
public class MIVarDeleteInfo extends MIInfo {

	public MIVarDeleteInfo(MIOutput output) {
		super(output);
	}
}
