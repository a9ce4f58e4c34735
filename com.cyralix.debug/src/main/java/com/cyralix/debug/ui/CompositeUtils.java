/*
 * Static helpers that build SWT widgets and their grid settings in one call. Group and Composite
 * creation delegate to createGridData and createGridLayout, which treat -1 in any numeric argument
 * as "keep the SWT default" rather than as a real value. The other methods create a control with a
 * style and its text or layout data, or pass a listener on to the widget.
 */
package com.cyralix.debug.ui;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CompositeUtils {
	
	/**
	 * The group always gets a fresh single-column GridLayout, and its layout data passes -1 for
	 * every hint, so only GridDataStyle takes effect.
	 */
	public static Group createGroup(Composite parent, String text, int GroupStyle, int GridDataStyle) {
		Group group = new Group(parent, GroupStyle);
		group.setText(text);
		group.setLayout(new GridLayout());
		
		group.setLayoutData(createGridData(GridDataStyle, -1, -1, -1));
		
		return group;
	}
	
	/**
	 * Any numeric argument may be -1 to keep the default; for example, numColumns 2 with all
	 * others -1 gives a two-column layout with default margins and no size hints or span.
	 */
	public static Composite createComposite(Composite parent, int CompositeStyle, int GridDataStyle, int numColumns, int marginHeight, int marginWidth,
			int widthHint, int heightHint, int horizontalSpan) {
		Composite composite = new Composite(parent, CompositeStyle);
		composite.setLayout(createGridLayout(numColumns, marginHeight, marginWidth));
		composite.setLayoutData(createGridData(GridDataStyle, widthHint, heightHint, horizontalSpan));
		
		return composite;
	}
	
	/**
	 * Example: createGridData(-1, 200, -1, 2) builds a plain GridData, sets widthHint to 200 and
	 * horizontalSpan to 2, and leaves heightHint at its default.
	 */
	public static GridData createGridData(int GridDataStyle, int widthHint, int heightHint, int horizontalSpan) {
		GridData gridData = null;
		if(GridDataStyle != -1) {
			gridData = new GridData(GridDataStyle);
		} else {
			gridData = new GridData();
		}
		
		if(heightHint != -1) {
			gridData.heightHint = heightHint;
		}
		
		if(widthHint != -1) {
			gridData.widthHint = widthHint;
		}
		
		if(horizontalSpan != -1) {
			gridData.horizontalSpan = horizontalSpan;
		}
		
		return gridData;
	}
	
	public static GridLayout createGridLayout(int numColumns, int marginHeight, int marginWidth) {
		GridLayout layout = new GridLayout();
		
		if(numColumns != -1) {
			layout.numColumns = numColumns;
		}
		
		if(marginHeight != -1) {
			layout.marginHeight = marginHeight;
		}
		
		if(marginWidth != -1) {
			layout.marginWidth = marginWidth;
		}
		
		return layout;
	}
	
	public static Button createButton(Composite parent, String text, int style) {
		Button button = new Button(parent, style);
		button.setText(text);
		return button;
	}
	
	public static Label createLabel(Composite parent, String text, int style) {
		Label label = new Label(parent, style);
		if(text != null && text != "") {
			label.setText(text);
		}
		
		return label;
	}
	
	public static Text createText(Composite parent, GridData gd, int style) {
		Text text = new Text(parent, style);
		text.setLayoutData(gd);
		return text;
	}
	
	public static void addSelectionListener(Button button, SelectionListener listener) {
		button.addSelectionListener(listener);
	}
	
	public static void addModifyListener(Text text, ModifyListener listener) {
		text.addModifyListener(listener);
	}
	
	public static void addVerifyListener(Text text, VerifyListener listener) {
		text.addVerifyListener(listener);
	}
	
	
}
