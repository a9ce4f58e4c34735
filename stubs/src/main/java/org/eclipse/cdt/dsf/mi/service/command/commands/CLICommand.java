/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * GDB console input sent as is. Text of several lines runs line by line in turn; blank lines are
 * dropped, so empty (or null) text completes at once.
 */
public class CLICommand<V extends MIInfo> extends MICommand<V> {

	@SuppressWarnings("unchecked")
	public CLICommand(IDMContext ctx, String oper) {
		super(ctx, output -> (V) new MIInfo(output), oper != null ? oper : ""); //$NON-NLS-1$
	}

	@Override
	public String constructCommand() {
		return getOperation();
	}

	@Override
	public List<String> getCommandLines() {
		List<String> lines = new ArrayList<>();
		for (String line : getOperation().split("\r?\n|\r")) { //$NON-NLS-1$
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		return lines;
	}
}
