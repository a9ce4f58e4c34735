/*
 * Wraps a CLI command string as a DSF CLICommand for the given context, with a plain MIInfo result
 * and no extra parsing.
 */
package com.cyralix.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CliExtendedCommand extends CLICommand<MIInfo> {
    public CliExtendedCommand(IDMContext ctx, String oper) {
        super(ctx, oper);
    }
}
