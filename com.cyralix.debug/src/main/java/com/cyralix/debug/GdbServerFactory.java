package com.cyralix.debug;

import com.cyralix.debug.gdlink.OpenocdDebug;
import com.cyralix.debug.jlink.JlinkDebug;
import com.cyralix.utils.constants.DebugConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one GDB server per debugger, keyed by the debugger's name. Each server keeps its panel's
 * widgets, so the same instance is returned on every call.
 */
public class GdbServerFactory {

	private static final Map<String, AbstractDebugServer> SERVERS = new LinkedHashMap<String, AbstractDebugServer>();

	static {
		SERVERS.put(DebugConstants.debuggerEnum.GDLink.toString(), new OpenocdDebug());
		SERVERS.put(DebugConstants.debuggerEnum.JLink.toString(), new JlinkDebug());
	}

	/**
	 * Returns the servers by debugger name, GD-Link first.
	 */
	public static Map<String, AbstractDebugServer> getServerMap() {
		return Collections.unmodifiableMap(SERVERS);
	}

	/**
	 * Returns the server of the debugger, or null for an unknown name.
	 */
	public static AbstractDebugServer getServer(String name) {
		return SERVERS.get(name);
	}
}
