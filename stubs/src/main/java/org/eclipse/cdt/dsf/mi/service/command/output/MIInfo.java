/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

/**
 * The result of an MI command: its result record, and the console output that came before it.
 */
public class MIInfo implements ICommandResult {

	private final MIOutput fOutput;

	public MIInfo(MIOutput output) {
		fOutput = output;
	}

	public MIOutput getMIOutput() {
		return fOutput;
	}

	public boolean isError() {
		return "error".equals(fOutput.getRecordClass()); //$NON-NLS-1$
	}

	public String getErrorMsg() {
		return fOutput.getString("msg"); //$NON-NLS-1$
	}
}
