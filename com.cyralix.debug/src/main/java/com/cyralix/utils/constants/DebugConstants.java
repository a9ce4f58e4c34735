package com.cyralix.utils.constants;

import java.io.File;

/**
 * Names shared by the debugger tab, the server panels and the launch: the debugger kinds, the GDB
 * server kinds, the debug interfaces and the debug log file.
 */
public class DebugConstants {

	/**
	 * Debugger (probe) kinds. The text is the key of GdbServerFactory's server map, the item of
	 * the debugger combo and the stored jtagDevice value.
	 */
	public enum debuggerEnum {
		GDLink("GD-Link"), JLink("J-Link");

		private final String text;

		debuggerEnum(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * GDB server kinds: the items of the server combo and the stored gdlink.server value. The
	 * GDLinkGDBServer name is also part of its executable's file name.
	 */
	public enum GDLinkDebuggerServerEnum {
		GDLinkGDBServer, Openocd, JGDBServer
	}

	/**
	 * Debug interfaces, named as the tools take them on their command lines.
	 */
	public enum interfaceEnum {
		swd, jtag
	}

	/**
	 * File name of the debug log, appended directly to the project location, hence the leading
	 * separator.
	 */
	public static final String Debug_Log_FileName = File.separator + "debug.log";
}
