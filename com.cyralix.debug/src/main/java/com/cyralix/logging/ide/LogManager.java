package com.cyralix.logging.ide;

import com.cyralix.debug.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes caught exceptions to the plug-in's log. Outside a running platform, where the plug-in has
 * no log, they go to the standard error stream.
 */
public class LogManager {

	private static final LogManager INSTANCE = new LogManager();

	private LogManager() {
	}

	public static LogManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Logs the throwable as an error whose message starts with the tag.
	 */
	public void logThrowable(String tag, Throwable throwable) {
		String message = tag + ": " + throwable;
		Activator plugin = Activator.getDefault();
		if (plugin != null) {
			plugin.getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, throwable));
		} else {
			System.err.println(message);
			throwable.printStackTrace();
		}
	}
}
