/*
 * A GDB services factory that returns GDBVarManagerService for variable manager requests. It also
 * picks the command control and processes implementations by GDB version. Every other request is
 * delegated to GdbDebugServicesFactory.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.liveexpressions.GDBVarManagerService;
import com.cyralix.debug.liveexpressions.IGDBVarManagerService;
import com.cyralix.debug.service.command.GdbExtendedControl;
import com.cyralix.debug.utils.DebugUtil;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.CommandFactory_6_8;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class DebugServicesFactory extends GdbDebugServicesFactory {
	/**
	 * Kept so createProcessesService can compare it against the 7.2.1 threshold.
	 */
	private final String fVersion;

	public DebugServicesFactory(String version, ILaunchConfiguration config) {
		super(version, config);
		fVersion = version;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session,
			Object... optionalArguments) {

		// The variable manager is built only when an ILaunchConfiguration is among the optional
		// arguments, as DSFServicesLaunchSequence supplies. Otherwise the request falls through to
		// the base factory. The configuration itself is not handed to the service.
		if (IGDBVarManagerService.class.isAssignableFrom(clazz)) {
			for (Object arg : optionalArguments) {
				if (arg instanceof ILaunchConfiguration) {
					return (V)createGDBVarManagerService(session);
				}
			}
		}

		return super.createService(clazz, session, optionalArguments);
	}

	private IGDBVarManagerService createGDBVarManagerService(DsfSession session) {
		return new GDBVarManagerService(session);
	}
	/**
	 * Uses the extended command control for GDB 6.8 and later, the plain
	 * GDBControl otherwise.
	 */
	@Override
	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		// For example, a factory version of "7.6" compares at least "6.8" and gets
		// GdbExtendedControl with the 6.8 command factory. Older versions get the plain
		// GDBControl.
		if (compareVersionWith("6.8") >= 0) { //$NON-NLS-1$
			return new GdbExtendedControl(session, config, new CommandFactory_6_8());
		}
		return new GDBControl(session, config, new CommandFactory());
	}	
	
	/**
	 * The custom extension of the Processes service is returned
	 * for GDB 7.2.1 and later.
	 */
	@Override
	protected IProcesses createProcessesService(DsfSession session) {		
		// The result is zero or less when fVersion is 7.2.1 or newer. A version such as "7.2"
		// falls back to the base Processes service.
		if (DebugUtil.compareVersions("7.2.1",fVersion)<=0) {
			return new GdbExtendedProcesses(session);
		}
		return super.createProcessesService(session);
	}

}
