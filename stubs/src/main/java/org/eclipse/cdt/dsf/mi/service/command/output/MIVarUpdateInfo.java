/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;

/**
 * Result of -var-update.
 */
public class MIVarUpdateInfo extends MIInfo {

	private final MIVarChange[] fChanges;

	public MIVarUpdateInfo(MIOutput output) {
		super(output);
		List<Object> changes = MIOutput.asList(output.getValue("changelist")); //$NON-NLS-1$
		fChanges = new MIVarChange[changes.size()];
		for (int i = 0; i < fChanges.length; i++) {
			fChanges[i] = new MIVarChange(MIOutput.asTuple(changes.get(i)));
		}
	}

	public MIVarChange[] getMIVarChanges() {
		return fChanges;
	}
}
