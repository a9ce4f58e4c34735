/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service.command;

/**
 * The result of a debugger command.
 */
public interface ICommandResult {
}
