/*
 * Declares a DSF service with an asynchronous query for whether a restart is possible and an
 * operation that performs it, both completing through request monitors.
 */
package com.cyralix.debug.service.restart;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;

public interface IRestartService extends IDsfService {

    /**
     * The answer arrives as the monitor's Boolean data, not as a return value.
     */
    void canDoRestart(IRunControl.IExecutionDMContext ctx, DataRequestMonitor<Boolean> rm);

    void doRestart(ICommandControlService.ICommandControlDMContext ctx, IDebugCommandRequest request, ILaunch launch, RequestMonitor rm);
}
