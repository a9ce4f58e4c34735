/*
 * Shows a resizable JFace dialog for how a project's main program image is downloaded and whether
 * its symbols are loaded. The constructor copies the starting values into fields, createDialogArea
 * builds the widgets from them, and selection and text listeners call updateEnablement and then
 * validate to enable dependent controls, show an error or warning, and gate the OK button.
 * okPressed copies the widget state back into the same fields, which the getters expose after the
 * dialog closes. Image paths may hold string variables, which resolveFile expands through the
 * Eclipse variable manager before any file check.
 */
package com.cyralix.debug.startup;

import com.cyralix.debug.messages.Messages;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class MainElfEditDialog extends Dialog {

	/**
	 * Checked against the lowercased file name, so entries must be lowercase and include the dot;
	 * "FW.HEX" therefore passes.
	 */
	private static final String[] IMAGE_EXTENSIONS = { ".elf", ".hex", ".srec" };

	/**
	 * Shown only in disabled text fields, but fProgramPath also feeds the image-older-than-ELF
	 * check in validate.
	 */
	private final String fProjectName;
	private final String fProgramPath;

	/**
	 * Hold the starting values until OK is pressed and the confirmed values afterwards; on Cancel
	 * okPressed is never called, so the getters still return what the constructor received.
	 */
	private boolean fDownload;
	private boolean fUseFile;
	private String fImageFile;
	private String fDownloadOffset;
	private boolean fLoadSymbols;
	private String fSymbolAddress;

	/**
	 * Widgets exist only after createDialogArea has run, so updateEnablement and validate must not
	 * be called before it.
	 */
	private Button fDownloadButton;
	private Button fUseProjectBinaryButton;
	private Button fUseFileButton;
	private Text fImageFileText;
	private Button fImageFileBrowseWs;
	private Button fImageFileBrowse;
	private Label fDownloadOffsetLabel;
	private Text fDownloadOffsetText;
	private Button fLoadSymbolsButton;
	private Text fSymbolAddressText;
	private Label fErrorLabel;
	private Label fWarningLabel;

	public MainElfEditDialog(Shell parentShell, String projectName, String programPath, boolean download, boolean useFile,
			String imageFile, String downloadOffset, boolean loadSymbols, String symbolAddress) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		// Nulls become empty strings so every later setText call and Path construction gets a
		// non-null value.
		fProjectName = projectName == null ? "" : projectName; //$NON-NLS-1$
		fProgramPath = programPath == null ? "" : programPath; //$NON-NLS-1$
		fDownload = download;
		fUseFile = useFile;
		fImageFile = imageFile == null ? "" : imageFile; //$NON-NLS-1$
		fDownloadOffset = downloadOffset == null ? "" : downloadOffset; //$NON-NLS-1$
		fLoadSymbols = loadSymbols;
		fSymbolAddress = symbolAddress == null ? "" : symbolAddress; //$NON-NLS-1$
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_EditTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(comp, SWT.NONE);
		// Four columns; every row either spans all four or, like the file row (radio, text, two
		// browse buttons), fills them cell by cell, so adding a control means fixing the spans.
		content.setLayout(new GridLayout(4, false));
		GridData contentGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentGd.widthHint = 560;
		content.setLayoutData(contentGd);

		Label hint = new Label(content, SWT.WRAP);
		hint.setText(Messages.SwitchLanguageHandler_MainElfDialog_Hint);
		hint.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 4));

		new Label(content, SWT.NONE).setText(Messages.SwitchLanguageHandler_ExtraElfDialog_ProjectLabel);
		Text projectText = new Text(content, SWT.BORDER);
		projectText.setText(fProjectName);
		projectText.setEnabled(false);
		projectText.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 3));

		new Label(content, SWT.NONE).setText(Messages.SwitchLanguageHandler_ExtraElfDialog_ProgramPathLabel);
		Text programPathText = new Text(content, SWT.BORDER);
		programPathText.setText(fProgramPath);
		programPathText.setEnabled(false);
		programPathText.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 3));

		fDownloadButton = new Button(content, SWT.CHECK);
		fDownloadButton.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_Download);
		fDownloadButton.setSelection(fDownload);
		fDownloadButton.setLayoutData(spanGridData(GridData.BEGINNING, 4));

		fUseProjectBinaryButton = new Button(content, SWT.RADIO);
		// For "Debug/app.elf" the radio reads "... (app.elf)"; an empty program path has no last
		// segment, so no suffix is added.
		String elfName = new Path(fProgramPath).lastSegment();
		fUseProjectBinaryButton.setText(Messages.SwitchLanguageHandler_MainElfDialog_UseProjectBinary
				+ (elfName == null ? "" : " (" + elfName + ")")); //$NON-NLS-1$ //$NON-NLS-2$
		// The two radios are exclusive, so the project binary is chosen exactly when a file is
		// not.
		fUseProjectBinaryButton.setSelection(!fUseFile);
		GridData projBinGd = spanGridData(GridData.BEGINNING, 4);
		projBinGd.horizontalIndent = 20;
		fUseProjectBinaryButton.setLayoutData(projBinGd);

		fUseFileButton = new Button(content, SWT.RADIO);
		fUseFileButton.setText(Messages.SwitchLanguageHandler_UseFile);
		fUseFileButton.setSelection(fUseFile);
		GridData useFileGd = new GridData();
		useFileGd.horizontalIndent = 20;
		fUseFileButton.setLayoutData(useFileGd);

		fImageFileText = new Text(content, SWT.BORDER);
		fImageFileText.setText(fImageFile);
		fImageFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fImageFileBrowseWs = new Button(content, SWT.PUSH);
		fImageFileBrowseWs.setText(Messages.SwitchLanguageHandler_WorkspaceButton);

		fImageFileBrowse = new Button(content, SWT.PUSH);
		fImageFileBrowse.setText(Messages.SwitchLanguageHandler_FileSystemButton);

		// The offset row sits under the file row and is enabled together with it, so it applies
		// only to a chosen image file.
		fDownloadOffsetLabel = new Label(content, SWT.NONE);
		fDownloadOffsetLabel.setText(Messages.SwitchLanguageHandler_MainElfDialog_ImageOffset);
		GridData offsetLabelGd = spanGridData(GridData.BEGINNING, 2);
		offsetLabelGd.horizontalIndent = 20;
		fDownloadOffsetLabel.setLayoutData(offsetLabelGd);
		fDownloadOffsetText = new Text(content, SWT.BORDER);
		fDownloadOffsetText.setText(fDownloadOffset);
		fDownloadOffsetText.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 2));

		fLoadSymbolsButton = new Button(content, SWT.CHECK);
		fLoadSymbolsButton.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_LoadSymbols);
		fLoadSymbolsButton.setSelection(fLoadSymbols);
		fLoadSymbolsButton.setLayoutData(spanGridData(GridData.BEGINNING, 4));

		Label symbolLabel = new Label(content, SWT.NONE);
		symbolLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_SymbolAddress);
		symbolLabel.setLayoutData(spanGridData(GridData.BEGINNING, 2));
		fSymbolAddressText = new Text(content, SWT.BORDER);
		fSymbolAddressText.setText(fSymbolAddress);
		fSymbolAddressText.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 2));

		fErrorLabel = new Label(content, SWT.WRAP);
		fErrorLabel.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_RED));
		fErrorLabel.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 4));

		fWarningLabel = new Label(content, SWT.WRAP);
		fWarningLabel.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
		fWarningLabel.setLayoutData(spanGridData(GridData.FILL_HORIZONTAL, 4));

		// One listener serves all four buttons; enablement is refreshed before validate, which
		// reads the same selections.
		SelectionAdapter refreshOnSelection = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnablement();
				validate();
			}
		};
		fDownloadButton.addSelectionListener(refreshOnSelection);
		fUseProjectBinaryButton.addSelectionListener(refreshOnSelection);
		fUseFileButton.addSelectionListener(refreshOnSelection);
		fLoadSymbolsButton.addSelectionListener(refreshOnSelection);

		// Typing changes no enablement, so only validation is rerun.
		fImageFileText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		fImageFileBrowseWs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseWorkspace();
			}
		});
		fImageFileBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFileSystem();
			}
		});

		// validate is not called here because the OK button does not exist yet;
		// createButtonsForButtonBar runs it once the buttons are made.
		updateEnablement();
		return content;
	}

	private static GridData spanGridData(int style, int span) {
		GridData gd = new GridData(style);
		gd.horizontalSpan = span;
		return gd;
	}

	private void updateEnablement() {
		boolean download = fDownloadButton.getSelection();
		// The file controls need both the download box and the file radio; the symbol address
		// depends only on its own checkbox, whatever the download state.
		boolean useFile = download && fUseFileButton.getSelection();
		fUseProjectBinaryButton.setEnabled(download);
		fUseFileButton.setEnabled(download);
		fImageFileText.setEnabled(useFile);
		fImageFileBrowseWs.setEnabled(useFile);
		fImageFileBrowse.setEnabled(useFile);
		fDownloadOffsetLabel.setEnabled(useFile);
		fDownloadOffsetText.setEnabled(useFile);
		fSymbolAddressText.setEnabled(fLoadSymbolsButton.getSelection());
	}

	private void browseWorkspace() {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
				new WorkbenchContentProvider());
		dialog.setTitle(Messages.SwitchLanguageHandler_ExecutableFileBrowseWs_Title);
		dialog.setMessage(Messages.SwitchLanguageHandler_FileBrowseWs_Message);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		if (dialog.open() == Window.OK) {
			// The chosen resource is stored as a workspace_loc variable expression rather than an
			// absolute path, so the entry follows the workspace; resolveFile expands it again when
			// validating.
			IResource resource = (IResource) dialog.getFirstResult();
			fImageFileText.setText(VariablesPlugin.getDefault().getStringVariableManager()
					.generateVariableExpression("workspace_loc", resource.getFullPath().toOSString())); //$NON-NLS-1$
		}
	}

	private void browseFileSystem() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText(Messages.SwitchLanguageHandler_ExecutableFileBrowse_Title);
		// The first filter lists the three supported image types at once; the second lets any file
		// be picked.
		dialog.setFilterExtensions(new String[] { "*.hex;*.elf;*.srec", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		// The dialog opens in the folder of the current entry, after its variables are expanded;
		// with an empty entry no start folder is set.
		File current = resolveFile(fImageFileText.getText().trim());
		if (current != null && current.getParentFile() != null) {
			dialog.setFilterPath(current.getParentFile().getPath());
		}
		String selected = dialog.open();
		// open returns null on cancel, leaving the text as it was.
		if (selected != null) {
			fImageFileText.setText(selected);
		}
	}

	private void validate() {
		String error = null;
		String warning = null;
		// Only a file-based download is checked; with the project binary or no download there is
		// never an error and OK stays enabled.
		if (fDownloadButton.getSelection() && fUseFileButton.getSelection()) {
			String path = fImageFileText.getText().trim();
			error = validateImageFile(path);
			if (error == null) {
				File image = resolveFile(path);
				File elf = resolveProgramFile(fProjectName, fProgramPath);
				// Warns only when both files resolve and the ELF exists, e.g. an image modified at
				// time 1000 and an ELF at 2000; a warning never disables OK.
				if (image != null && elf != null && elf.exists() && image.lastModified() < elf.lastModified()) {
					warning = Messages.SwitchLanguageHandler_MainElfDialog_ImageOlderThanElf;
				}
			}
		}
		fErrorLabel.setText(error == null ? "" : error); //$NON-NLS-1$
		fWarningLabel.setText(warning == null ? "" : warning); //$NON-NLS-1$
		// Label text length changes, so the wrapping labels need a fresh layout to show fully.
		fErrorLabel.getParent().layout(true, true);
		// getButton returns null until the button bar is built.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}
	}

	/**
	 * Returns null when the path is usable, otherwise the first failing message in order: empty,
	 * not a regular file (an undefined variable or a directory count here too), then wrong
	 * extension. Public and static so the same rule can be applied outside the dialog.
	 */
	public static String validateImageFile(String rawPath) {
		if (rawPath == null || rawPath.trim().isEmpty()) {
			return Messages.SwitchLanguageHandler_ExecutableFileName_not_specified;
		}
		File file = resolveFile(rawPath.trim());
		if (file == null || !file.isFile()) {
			return Messages.SwitchLanguageHandler_ExecutableFileName_does_not_exist;
		}
		String lower = file.getName().toLowerCase(Locale.ROOT);
		for (String ext : IMAGE_EXTENSIONS) {
			if (lower.endsWith(ext)) {
				return null;
			}
		}
		return Messages.SwitchLanguageHandler_MainElfDialog_UnsupportedExtension;
	}

	/**
	 * Does not trim; callers trim first. An undefined variable makes substitution throw, and that
	 * is reported as null, the same as an empty path.
	 */
	private static File resolveFile(String rawPath) {
		if (rawPath == null || rawPath.isEmpty()) {
			return null;
		}
		try {
			return new File(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(rawPath));
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * An absolute path after substitution is used as is; a relative one is placed under the
	 * project's location, and null is returned when the project does not exist or has no location,
	 * which suppresses the staleness warning.
	 */
	private static File resolveProgramFile(String projectName, String programPath) {
		File file = resolveFile(programPath);
		if (file != null && !file.isAbsolute()) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			IPath location = project.exists() ? project.getLocation() : null;
			return location == null ? null : location.append(new Path(file.getPath())).toFile();
		}
		return file;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Runs after both buttons exist so OK starts disabled when the initial file settings are
		// already invalid.
		validate();
	}

	@Override
	protected void okPressed() {
		// fUseFile is stored even when download is off, so the file choice survives for the next
		// edit; text values are stored trimmed.
		fDownload = fDownloadButton.getSelection();
		fUseFile = fUseFileButton.getSelection();
		fImageFile = fImageFileText.getText().trim();
		fDownloadOffset = fDownloadOffsetText.getText().trim();
		fLoadSymbols = fLoadSymbolsButton.getSelection();
		fSymbolAddress = fSymbolAddressText.getText().trim();
		super.okPressed();
	}

	/**
	 * All getters return the values captured by okPressed, or the constructor values if the dialog
	 * was cancelled.
	 */
	public boolean isDownload() {
		return fDownload;
	}

	public boolean isUseFile() {
		return fUseFile;
	}

	public String getImageFile() {
		return fImageFile;
	}

	public String getDownloadOffset() {
		return fDownloadOffset;
	}

	public boolean isLoadSymbols() {
		return fLoadSymbols;
	}

	public String getSymbolAddress() {
		return fSymbolAddress;
	}
}
