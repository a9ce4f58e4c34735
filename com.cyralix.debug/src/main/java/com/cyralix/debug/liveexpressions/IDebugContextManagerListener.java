/*
 * Callbacks for GDB session change, suspend, resume and exit events.
 */
package com.cyralix.debug.liveexpressions;

public interface IDebugContextManagerListener {
	
	public void gdbSession(String newSession);
	public void gdbSuspend();
	public void gdbResume();
	public void gdbExited();
}
