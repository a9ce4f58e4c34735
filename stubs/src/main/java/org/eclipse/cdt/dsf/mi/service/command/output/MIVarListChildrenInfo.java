/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;

/**
 * Result of -var-list-children.
 */
public class MIVarListChildrenInfo extends MIInfo {

	private final MIVar[] fChildren;

	public MIVarListChildrenInfo(MIOutput output) {
		super(output);
		List<Object> children = MIOutput.asList(output.getValue("children")); //$NON-NLS-1$
		fChildren = new MIVar[children.size()];
		for (int i = 0; i < fChildren.length; i++) {
			fChildren[i] = new MIVar(MIOutput.asTuple(children.get(i)));
		}
	}

	public MIVar[] getMIVars() {
		return fChildren;
	}
}
