/*
 * Callback receiving a LiveVariable each time its value is updated.
 */
package com.cyralix.debug.liveexpressions;

public interface ILiveVarListener {
	public void varUpdate(LiveVariable liveVariable);
}
