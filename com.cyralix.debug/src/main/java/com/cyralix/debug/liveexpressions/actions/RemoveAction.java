/*
 * Removes the first selected live expression from the view's data model, then redraws the view.
 */
package com.cyralix.debug.liveexpressions.actions;

import com.cyralix.debug.liveexpressions.LiveVarExpressionView;
import com.cyralix.debug.liveexpressions.LiveVariable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ITreeSelection;

public class RemoveAction extends Action {
	/** View. */
    private LiveVarExpressionView view;
    
    public RemoveAction(LiveVarExpressionView view) {
        setText("Remove");
        this.view = view;
    }
    
    @Override
    public void run() {
    	// Does nothing when the selection is null, when the element is not a LiveVariable, when
    	// the variable has a parent, or when its expression is null. Only the first element is
    	// removed, even when several are selected.
    	ITreeSelection sel = view.getSelection();
    	if(sel != null) {
    		Object o = sel.getFirstElement();
	        if(o instanceof LiveVariable) {
	        	LiveVariable exprToRem = (LiveVariable)o;
	        	if(exprToRem.getParent() == null)
	        		if(exprToRem.getExpression() != null) {
	        			view.getDataModel().removeExpression(exprToRem);
	        			view.refreshUI();
	        		}
	        }
    	}
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
