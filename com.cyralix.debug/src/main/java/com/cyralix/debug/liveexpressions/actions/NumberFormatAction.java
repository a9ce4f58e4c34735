/*
 * Radio-style action that picks one numeric display format in a LiveVarManager. Each instance
 * holds an integer format code. The constructor chooses its label from that code and checks itself
 * if the manager already uses that code. Running it writes the code back to the manager.
 */
package com.cyralix.debug.liveexpressions.actions;

import com.cyralix.debug.liveexpressions.LiveVarManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class NumberFormatAction extends Action {

	public static final String FORMAT_DEFAULT = "Default";
	public static final String FORMAT_HEX = "Hex";
	public static final String FORMAT_DEC = "Decimal";
	public static final String FORMAT_OCTAL = "Octal";
	public static final String FORMAT_BINARY = "Binary";
	public static final String FORMAT_STRING = "Number Format";

	private int type;
	private LiveVarManager expressions;
	
    public NumberFormatAction(int type, LiveVarManager expressions) {
        super("", IAction.AS_RADIO_BUTTON);
        this.type = type;
        this.expressions = expressions;
        // Codes 0 to 5 map to the six label constants; any other code keeps the empty label passed
        // to the super constructor.
        switch(type) {
        case 0:
        	setText(FORMAT_DEFAULT);
        	break; 
        case 1:
        	setText(FORMAT_HEX);
        	break; 
        case 2:
        	setText(FORMAT_DEC);
        	break;
        case 3:
        	setText(FORMAT_OCTAL);
        	break;
        case 4:
        	setText(FORMAT_BINARY);
        	break;
        case 5:
        	setText(FORMAT_STRING);
        	break;
        }
        // The checked state is read only once, here. For example, a manager at format 1 checks
        // only the instance built with code 1, the Hex one.
        setChecked(expressions.getNumberFormat() == type);
    }
    
    @Override
    public void run() {
    	expressions.setNumberFormat(type);
        super.run();
    }
}
