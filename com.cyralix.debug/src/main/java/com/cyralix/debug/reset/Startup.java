/*
 * Workbench early-startup hook whose earlyStartup callback does no work.
 */
package com.cyralix.debug.reset;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
	}
}
