/*
 * Debug action that runs the platform restart command on the current debug context. Its label,
 * tooltip, ids and icons are fixed values.
 */
package com.cyralix.debug.reset;

import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.actions.DebugCommandAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ResetCommandAction extends DebugCommandAction {

    public ResetCommandAction() {
    	// Links the action to this command id so that key bindings for the command reach it.
    	setActionDefinitionId("com.cyralix.debug.commands.Reset");
    }

    @Override
    public String getText() {
        return "Reset";
    }
    
    @Override
    public String getHelpContextId() {
    	// The help context and the action id both reuse the disconnect identifiers of the debug UI
    	// plugin.
    	return IDebugUIConstants.PLUGIN_ID + ".disconnect_action_context"; //$NON-NLS-1$
    }
    
    @Override
    public String getId() {
    	return IDebugUIConstants.PLUGIN_ID + ".debugview.toolbar.disconnect"; //$NON-NLS-1$
    }
    
    @Override
    public String getToolTipText() {
    	return "Reset target and restart debugging";
    }
    
    public ImageDescriptor getDisabledImageDescriptor() {
    	// The disabled and enabled icons use the same file name, taken from the dlcl16 and elcl16
    	// folders of the com.cyralix.debug bundle.
    	return AbstractUIPlugin.imageDescriptorFromPlugin("com.cyralix.debug", "icons/dlcl16/restart_co.gif");
    }
    
    public ImageDescriptor getHoverImageDescriptor() {
    	return null;
    }
       
	public ImageDescriptor getImageDescriptor() {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.cyralix.debug", "icons/elcl16/restart_co.gif");
	}

    /**
     * @see org.eclipse.debug.ui.actions.DebugCommandAction#getCommandType()
     */
    @Override
    protected Class<IRestartHandler> getCommandType() {
        // Enablement and execution go through the IRestartHandler adapters of the selected debug
        // elements.
        return IRestartHandler.class;
    }
}
