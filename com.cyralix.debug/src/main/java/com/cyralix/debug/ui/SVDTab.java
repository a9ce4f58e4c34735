/*
 * Launch tab where the user picks an SVD file path, either by typing it or through a file dialog.
 * initializeFrom reads the stored path and, if it does not name an existing file, replaces it with
 * the one DebugUtil.getSVDFilePath supplies, writing that value back to the configuration.
 * performApply saves the trimmed field text both as the configuration attribute and as the
 * plugin's preference-store default. Editing the field schedules a dialog update, which leads to
 * performApply running. Both methods do nothing when the configuration has no current project.
 */
package com.cyralix.debug.ui;

import com.cyralix.debug.Activator;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.utils.ProjectUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Launch tab that holds the SVD file path in the attribute "com.cyralix.debug.launch.svdpath"
 * and also records it as the preference-store default.
 */
public class SVDTab extends AbstractLaunchConfigurationTab {
	private Button fBrowse;
	private Text fSVDPath;

	protected SVDTab() {
		super();
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);

		GridLayout layout = new GridLayout();
		comp.setLayout(layout);
		GridLayoutFactory.swtDefaults().applyTo(comp);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(comp);

		Group group = new Group(comp, SWT.NONE);
		GridLayout groupLayout = new GridLayout();
		group.setLayout(groupLayout);
		GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(groupData);
		group.setText(Messages.svdTab_group);

		Composite pathRow = new Composite(group, SWT.NONE);
		GridLayout pathRowLayout = new GridLayout();
		pathRowLayout.numColumns = 5;
		pathRowLayout.marginHeight = 0;
		pathRow.setLayout(pathRowLayout);
		GridData pathRowData = new GridData(GridData.FILL_HORIZONTAL);
		pathRow.setLayoutData(pathRowData);
		Label label = new Label(pathRow, SWT.NONE);
		label.setText(Messages.svdTab_label);
		Composite pathFieldComp = new Composite(pathRow, SWT.NONE);
		GridLayout pathFieldLayout = new GridLayout();
		pathFieldLayout.numColumns = 3;
		pathFieldLayout.marginHeight = 0;
		pathFieldLayout.marginWidth = 0;
		pathFieldComp.setLayout(pathFieldLayout);
		GridData pathFieldData = new GridData(GridData.FILL_HORIZONTAL);
		// The row has five columns and the label takes one, so this composite spans the other four
		// (5 - 1 = 4).
		pathFieldData.horizontalSpan = ((GridLayout) pathRow.getLayout()).numColumns - 1;
		pathFieldComp.setLayoutData(pathFieldData);
		// The field and the Browse button are the only two children of a three-column layout, so
		// they sit side by side on one row.
		this.fSVDPath = new Text(pathFieldComp, SWT.SINGLE | SWT.BORDER);
		pathFieldData = new GridData(GridData.FILL_HORIZONTAL);
		this.fSVDPath.setLayoutData(pathFieldData);
		this.fBrowse = new Button(pathFieldComp, SWT.NONE);
		this.fBrowse.setText(Messages.svdTab_browse);

		this.fSVDPath.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				scheduleUpdateJob();
			}
		});

		this.fBrowse.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				browseButtonSelected(Messages.svdTab_dialogTitle, fSVDPath);
			}
		});
	}

	/**
	 * Opens a file dialog that starts in the folder of the path already typed, and copies the
	 * chosen path into the given field.
	 */
	private void browseButtonSelected(String title, Text text) {
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		dialog.setText(title);
		String path = text.getText().trim();
		// For a field holding /boards/chip.svd the dialog starts in /boards. With no
		// File.separator in the text, no filter path is set and the dialog uses its own starting
		// folder.
		int lastSeparatorIndex = path.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(path.substring(0, lastSeparatorIndex));
		}
		// open returns null when the dialog is cancelled, so the field keeps its text.
		path = dialog.open();
		if (path != null) {
			text.setText(path);
		}
	}

	/**
	 * No default is written here, so a new configuration reads "" in initializeFrom and gets the
	 * fallback path.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Without a current project the field is left as it was.
		if (DebugUtil.getCurProject(configuration) == null) {
			return;
		}
		String svdPath = "";
		try {
			svdPath = configuration.getAttribute("com.cyralix.debug.launch.svdpath", ""); //$NON-NLS-1$
		} catch (CoreException e) {
			e.printStackTrace();
		}

		if (!ProjectUtils.isExistingFilePath(svdPath)) {
			String latestSVDFilePath = DebugUtil.getSVDFilePath(configuration);
			// The configuration is only changed when the fallback differs from what is stored.
			if (!svdPath.equals(latestSVDFilePath)) {
				svdPath = latestSVDFilePath;
				((ILaunchConfigurationWorkingCopy) configuration).setAttribute("com.cyralix.debug.launch.svdpath",
						latestSVDFilePath);
			}
		}
		this.fSVDPath.setText(svdPath);

	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		if (DebugUtil.getCurProject(configuration) == null) {
			return;
		}
		// Both stores get the same trimmed text, so surrounding whitespace is never saved.
		Activator.getInstance().getPreferenceStore().setDefault("com.cyralix.debug.launch.svdpath", this.fSVDPath.getText()
				.trim());
		configuration.setAttribute("com.cyralix.debug.launch.svdpath", this.fSVDPath.getText().trim());

	}

	@Override
	public String getName() {
		return Messages.svdTab_tabName;
	}

}
