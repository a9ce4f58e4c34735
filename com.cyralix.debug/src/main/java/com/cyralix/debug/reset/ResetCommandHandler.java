/*
 * Command handler whose enablement and execution use the IRestartHandler adapters of the active
 * debug context, the same command type ResetCommandAction uses.
 */
package com.cyralix.debug.reset;

import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.ui.actions.DebugCommandHandler;

public class ResetCommandHandler extends DebugCommandHandler {
    /**
     * @see org.eclipse.debug.ui.actions.DebugCommandHandler#getCommandType()
     */
    @Override
    protected Class<IRestartHandler> getCommandType() {
        return IRestartHandler.class;
    }
}
