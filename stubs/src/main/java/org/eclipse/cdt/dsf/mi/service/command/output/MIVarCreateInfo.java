/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -var-create.
 */
public class MIVarCreateInfo extends MIInfo {

	public MIVarCreateInfo(MIOutput output) {
		super(output);
	}

	public String getName() {
		return getMIOutput().getString("name"); //$NON-NLS-1$
	}

	public String getType() {
		return getMIOutput().getString("type"); //$NON-NLS-1$
	}

	public String getValue() {
		return getMIOutput().getString("value"); //$NON-NLS-1$
	}

	public int getNumChildren() {
		return MIOutput.asInt(getMIOutput().getValue("numchild")); //$NON-NLS-1$
	}
}
