/*
 * Stand-in for CDT's DSF-GDB class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.command.CommandFactory_6_8;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.mi.service.MIExpressions;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Creates the services of a GDB session by the type asked for. A launch configuration among the
 * optional arguments replaces the factory's own one.
 */
public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	private final String fVersion;
	private final ILaunchConfiguration fConfiguration;

	public GdbDebugServicesFactory(String version, ILaunchConfiguration config) {
		fVersion = version;
		fConfiguration = config;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		ILaunchConfiguration config = fConfiguration;
		for (Object arg : optionalArguments) {
			if (arg instanceof ILaunchConfiguration) {
				config = (ILaunchConfiguration) arg;
			}
		}
		if (IGDBBackend.class.isAssignableFrom(clazz)) {
			return (V) createBackendGDBService(session, config);
		} else if (ICommandControl.class.isAssignableFrom(clazz)) {
			return (V) createCommandControl(session, config);
		} else if (IProcesses.class.isAssignableFrom(clazz)) {
			return (V) createProcessesService(session);
		} else if (IRunControl.class.isAssignableFrom(clazz)) {
			return (V) new GDBRunControl(session);
		} else if (IExpressions.class.isAssignableFrom(clazz)) {
			return (V) new MIExpressions(session);
		} else if (MIBreakpointsManager.class.isAssignableFrom(clazz)) {
			return (V) new MIBreakpointsManager(session);
		} else if (MIBreakpointsSynchronizer.class.isAssignableFrom(clazz)) {
			return (V) new MIBreakpointsSynchronizer(session);
		}
		return null;
	}

	/**
	 * Compares the factory's GDB version with the given one, as {@link LaunchUtils#compareVersions}.
	 */
	protected int compareVersionWith(String version) {
		return LaunchUtils.compareVersions(fVersion, version);
	}

	protected IGDBBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
		return new GDBBackend(session, lc);
	}

	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		return new GDBControl(session, config, new CommandFactory_6_8());
	}

	/**
	 * createService never consults the stored version. CDT's factory picks the command control,
	 * processes and run control classes by GDB version, while this one always builds the same
	 * ones.
	 */
	protected IProcesses createProcessesService(DsfSession session) {
		return new GDBProcesses_7_2_1(session);
	}
}
