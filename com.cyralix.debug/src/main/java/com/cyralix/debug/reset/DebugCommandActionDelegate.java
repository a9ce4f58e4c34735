/*
 * Adapts a DebugCommandAction to the workbench window action delegate contract by passing every
 * lifecycle call to the wrapped action. A subclass supplies the concrete action through the
 * constructor. The workbench then calls init with the contributed proxy action and with the
 * window, and later calls run and dispose.
 */
package com.cyralix.debug.reset;

import org.eclipse.debug.ui.actions.DebugCommandAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class DebugCommandActionDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2 {
    private DebugCommandAction fDebugAction;
    
    public DebugCommandActionDelegate(DebugCommandAction action) {
        fDebugAction = action;
    }
        
    public void dispose() {
        fDebugAction.dispose();
    }
    
    public void init(IAction action) {
        // Gives the contributed action to the wrapped command so the command can drive that
        // proxy's state.
        fDebugAction.setActionProxy(action);
    }
    
    public void init(IWorkbenchWindow window) {
        fDebugAction.init(window);
    }

    public void run(IAction action) {
        fDebugAction.run();
    }
    
    public void runWithEvent(IAction action, Event event) {
        // The event is ignored, so event-driven calls take the same path as run.
        run(action);
    }
    
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /**
     * Returns the wrapped debug command action.
     */
    protected DebugCommandAction getAction() {
        return fDebugAction;
    }
}
