/*
 * Clears every expression from the view's data model, then redraws the view.
 */
package com.cyralix.debug.liveexpressions.actions;

import com.cyralix.debug.liveexpressions.LiveVarExpressionView;
import com.cyralix.debug.liveexpressions.LiveVarManager;

import org.eclipse.jface.action.Action;

public class RemoveAllAction extends Action {
    private LiveVarExpressionView view; 

    public RemoveAllAction(LiveVarExpressionView view) {
        setText("Remove All");
        this.view = view;
    }
    
    @Override
    public void run() {
    	LiveVarManager expressions = view.getDataModel();
    	// A size of 0 or 1 leaves the model unchanged and skips the refresh.
    	if (expressions.getSize() > 1) {
    		expressions.removeAllExpressions();
    		view.refreshUI();
    	}
    }
}
