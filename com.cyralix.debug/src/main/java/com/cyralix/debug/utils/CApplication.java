package com.cyralix.debug.utils;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The widgets and state of one application (one core's program) row of the main tab. A row is
 * activated (debugged) unless it is switched off.
 */
public class CApplication {

	private int fIndex;
	private boolean fIsActivable;
	private boolean fIsActivated = true;
	private Label fAppProgLabel;
	private Text fAppProgText;
	private Button fActivationButton;
	private Button fAppVariablesButton;
	private Button fAppSearchButton;
	private Button fAppBrowseButton;

	public void setfIndex(int fIndex) {
		this.fIndex = fIndex;
	}

	/**
	 * Tells whether the row can be switched off, which it can only when there are several rows.
	 */
	public boolean isfIsActivable() {
		return fIsActivable;
	}

	public void setfIsActivable(boolean fIsActivable) {
		this.fIsActivable = fIsActivable;
	}

	public boolean isfIsActivated() {
		return fIsActivated;
	}

	public void setfIsActivated(boolean fIsActivated) {
		this.fIsActivated = fIsActivated;
	}

	public void setfAppProgLabel(Label fAppProgLabel) {
		this.fAppProgLabel = fAppProgLabel;
	}

	public Text getfAppProgText() {
		return fAppProgText;
	}

	public void setfAppProgText(Text fAppProgText) {
		this.fAppProgText = fAppProgText;
	}

	public Button getfActivationButton() {
		return fActivationButton;
	}

	public void setfActivationButton(Button fActivationButton) {
		this.fActivationButton = fActivationButton;
	}

	public Button getfAppVariablesButton() {
		return fAppVariablesButton;
	}

	public void setfAppVariablesButton(Button fAppVariablesButton) {
		this.fAppVariablesButton = fAppVariablesButton;
	}

	public Button getfAppSearchButton() {
		return fAppSearchButton;
	}

	public void setfAppSearchButton(Button fAppSearchButton) {
		this.fAppSearchButton = fAppSearchButton;
	}

	public Button getfAppBrowseButton() {
		return fAppBrowseButton;
	}

	public void setfAppBrowseButton(Button fAppBrowseButton) {
		this.fAppBrowseButton = fAppBrowseButton;
	}
}
