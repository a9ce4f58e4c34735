/*
 * Action tied to a peripherals view; the constructor only sets a single-space label and keeps no
 * reference to the view.
 */
package com.cyralix.debug.liveexpressions.actions;

import com.cyralix.debug.ui.PeripheralsView;

import org.eclipse.jface.action.Action;

public class ExpandAllAction extends Action {

    public ExpandAllAction(PeripheralsView view) {
        setText(" ");
    }
    
    @Override
    public void run() {
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
