package com.cyralix.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import host.Host;

/**
 * The plug-in starts in the Eclipse IDE host: its bundle resolves and its activator runs.
 */
class StartTest {

	@Test
	void pluginIsActive() {
		Host.run(Active.class);
	}

	/** Runs inside the platform. */
	public static class Active implements Runnable {

		@Override
		public void run() {
			assertNotNull(Activator.getDefault(), "activator did not run");
			assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		}
	}
}
