/*
 * Submenu with id number_format that lists five radio actions for format codes 0 to 4. All five
 * share the view's data model, so choosing one changes the value that every item compared against
 * when it was built.
 */
package com.cyralix.debug.liveexpressions.actions;

import com.cyralix.debug.liveexpressions.LiveVarExpressionView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;

/**
 * Number format menu for the LiveVar view.
 */
public class NumberFormatMenu extends MenuManager {

	private Action actionDef;
	private Action actionHex;
	private Action actionDec;
	private Action actionOct;
	private Action actionBin;
	
	/**
     * Creates Number Format menu
     */
	public NumberFormatMenu(LiveVarExpressionView view) {
		super("Number Format", "number_format");
		
		// Code 5, the Number Format label, is never added to this menu. Each action reads the
		// model's format in its constructor, so the initial checks reflect the model at the moment
		// the menu is created.
		actionDef = new NumberFormatAction(0, view.getDataModel());
		actionHex = new NumberFormatAction(1, view.getDataModel());
		actionDec = new NumberFormatAction(2, view.getDataModel());
		actionOct = new NumberFormatAction(3, view.getDataModel());
		actionBin = new NumberFormatAction(4, view.getDataModel());

		this.add(actionDef);
		this.add(actionHex);
		this.add(actionDec);
		this.add(actionOct);
		this.add(actionBin);
	}
	
    /**
     * Enables or disables the five items together; the menu's own enabled state is left as it is.
     */
    public void setEnabled(boolean enabled) {
		actionDef.setEnabled(enabled);
		actionHex.setEnabled(enabled);
		actionDec.setEnabled(enabled);
		actionOct.setEnabled(enabled);
		actionBin.setEnabled(enabled);
    }
    
    @Override
    public void dispose() {
        super.dispose();
    }
}
