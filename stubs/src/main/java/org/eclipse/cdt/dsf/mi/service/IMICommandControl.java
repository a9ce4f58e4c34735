/*
 * Stand-in for CDT's MI interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

/**
 * A command control sending MI commands.
 */
public interface IMICommandControl extends ICommandControlService {

	CommandFactory getCommandFactory();
}
