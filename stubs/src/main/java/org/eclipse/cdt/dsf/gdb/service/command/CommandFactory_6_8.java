/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

/**
 * The command factory for GDB 6.8 and later; the commands built here are the same.
 */
public class CommandFactory_6_8 extends CommandFactory {
}
