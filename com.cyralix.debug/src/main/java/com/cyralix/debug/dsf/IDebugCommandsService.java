package com.cyralix.debug.dsf;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Builds the GDB commands of the launch steps from the launch configuration. Each method appends
 * its commands to the list, each ending in a line separator, and returns a non-OK status if the
 * commands cannot be built.
 */
public interface IDebugCommandsService {

	/**
	 * Commands run when GDB has started.
	 */
	public IStatus addGdbInitCommandsCommands(List<String> commands);

	/**
	 * Commands connecting GDB to the GDB server.
	 */
	public IStatus addGnuMcuSelectRemoteCommands(List<String> commands);

	/**
	 * Commands resetting the target and loading symbols and images.
	 */
	public IStatus addGnuMcuResetCommands(List<String> commands);

	/**
	 * Commands run to start the program.
	 */
	public IStatus addGnuMcuStartCommands(List<String> commands);

	/**
	 * The first reset and the user's initialization commands.
	 */
	public IStatus addFirstResetCommands(List<String> commands);

	/**
	 * Commands starting or restarting the program, with the second reset if applyReset is set.
	 */
	public IStatus addStartRestartCommands(boolean applyReset, List<String> commands);

	/**
	 * Commands run to restart the program.
	 */
	public IStatus addGnuMcuRestartCommands(List<String> commands);

	public IStatus addLoadSymbolsCommands(List<String> commands);

	public IStatus addLoadImageCommands(List<String> commands);

	/**
	 * Commands loading the extra ELF file and its symbols.
	 */
	public IStatus addExtraElfLoadCommands(List<String> commands);

	/**
	 * Command setting the program counter.
	 */
	public IStatus addSetPcCommands(List<String> commands);

	/**
	 * Command setting the temporary breakpoint the program stops at.
	 */
	public IStatus addStopAtCommands(List<String> commands);
}
