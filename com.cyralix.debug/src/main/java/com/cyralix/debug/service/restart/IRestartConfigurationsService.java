/*
 * Declares a DSF service that restarts configurations for a command-control context, using the
 * debug request and launch, and reports completion through the request monitor.
 */
package com.cyralix.debug.service.restart;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;

public interface IRestartConfigurationsService extends IDsfService {

    void doRestartConfigurations(ICommandControlService.ICommandControlDMContext ctx, IDebugCommandRequest request, ILaunch launch,
                                 RequestMonitor rm);
}
