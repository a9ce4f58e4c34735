/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -var-evaluate-expression: the variable object's value.
 */
public class MIVarEvaluateExpressionInfo extends MIInfo {

	public MIVarEvaluateExpressionInfo(MIOutput output) {
		super(output);
	}

	public String getValue() {
		return getMIOutput().getString("value"); //$NON-NLS-1$
	}
}
