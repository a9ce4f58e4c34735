/*
 * Shows a modal form for adding or editing one ExtraElfBinding: project, build configuration,
 * program path, and download and symbol-loading options. The constructor picks add mode when no
 * existing binding is given. createDialogArea builds the widgets, wires the listeners and then
 * calls initializeValues to fill them. Until the user edits the path, choosing a project or build
 * configuration recomputes a guessed program path from the project's CDT binaries. Two flags tell
 * user edits apart from edits the dialog makes itself. okPressed validates the fields and stores a
 * fresh binding that getResult returns, and the existing binding is never modified.
 */
package com.cyralix.debug.startup;

import com.cyralix.debug.messages.Messages;

import java.io.File;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExtraElfBindingDialog extends Dialog {
    /**
     * A localized label used as the first build-configuration item. Selecting it, or passing an
     * empty name, means the project's active configuration is used when guessing the path.
     */
    private static final String USE_ACTIVE_BUILD_CONFIG = Messages.SwitchLanguageHandler_ExtraElfDialog_UseActiveBuildConfig;

    /**
     * The binding being edited, or null in add mode. It is only read, never written back.
     */
    private final ExtraElfBinding fExisting;
    private final String fDefaultProjectName;
    private Combo fProjectCombo;
    private Combo fBuildConfigCombo;
    private Text fProgramPathText;
    private Button fPerformBuildButton;
    private Button fDownloadButton;
    private Text fDownloadOffsetText;
    private Button fLoadSymbolsButton;
    private Text fSymbolAddressText;
    /**
     * Stays null unless OK passed validation, so a cancelled dialog yields null from getResult.
     */
    private ExtraElfBinding fResult;
    /**
     * Set once the user changes the path text (by typing or through Browse), or when an existing
     * binding is loaded. It is never cleared, and while it is set no guess overwrites the field.
     */
    private boolean fProgramPathManuallyEdited;
    /**
     * True only inside setProgramPathText, so the modify listener can ignore changes the dialog
     * makes itself.
     */
    private boolean fUpdatingProgramPathProgrammatically;

    public ExtraElfBindingDialog(Shell parentShell, ExtraElfBinding existing, String defaultProjectName) {
        super(parentShell);
        // Adds resizing to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        fExisting = existing;
        fDefaultProjectName = defaultProjectName == null ? "" : defaultProjectName; //$NON-NLS-1$
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title depends only on whether an existing binding was supplied.
        newShell.setText(fExisting == null ?
            Messages.SwitchLanguageHandler_ExtraElfDialog_AddTitle :
            Messages.SwitchLanguageHandler_ExtraElfDialog_EditTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        Composite content = new Composite(comp, SWT.NONE);
        // Three columns: a label, then a control spanning two columns. The exception is the
        // program path row, which puts its Browse button in the third column.
        content.setLayout(new GridLayout(3, false));
        content.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label projectLabel = new Label(content, SWT.NONE);
        projectLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_ProjectLabel);
        // Read-only, so its text is always one of the listed items or empty. Only open workspace
        // projects are listed.
        fProjectCombo = new Combo(content, SWT.READ_ONLY);
        GridData projectGd = new GridData(GridData.FILL_HORIZONTAL);
        projectGd.horizontalSpan = 2;
        fProjectCombo.setLayoutData(projectGd);
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (project.isOpen()) {
                fProjectCombo.add(project.getName());
            }
        }

        Label configLabel = new Label(content, SWT.NONE);
        configLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_BuildConfigLabel);
        fBuildConfigCombo = new Combo(content, SWT.READ_ONLY);
        GridData buildConfigGd = new GridData(GridData.FILL_HORIZONTAL);
        buildConfigGd.horizontalSpan = 2;
        fBuildConfigCombo.setLayoutData(buildConfigGd);

        Label programLabel = new Label(content, SWT.NONE);
        programLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_ProgramPathLabel);
        fProgramPathText = new Text(content, SWT.BORDER);
        fProgramPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Text.setText fires modify events synchronously, so the flag marks programmatic updates.
        // Any other change freezes the path against further guessing.
        fProgramPathText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                if (!fUpdatingProgramPathProgrammatically) {
                    fProgramPathManuallyEdited = true;
                }
            }
        });
        Button browseButton = new Button(content, SWT.PUSH);
        browseButton.setText(Messages.SwitchLanguageHandler_FileSystemButton);
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                String cur = fProgramPathText.getText().trim();
                // Starts the file dialog in the folder part of the current text, e.g.
                // /home/u/Debug/app.elf gives /home/u/Debug. When the text has no platform
                // separator, the dialog's default folder is used.
                int lastSeparatorIndex = cur.lastIndexOf(File.separator);
                if (lastSeparatorIndex != -1) {
                    dialog.setFilterPath(cur.substring(0, lastSeparatorIndex));
                }
                String selected = dialog.open();
                if (selected != null) {
                    // Set directly rather than through setProgramPathText, so a browsed file
                    // counts as a manual edit.
                    fProgramPathText.setText(selected);
                }
            }
        });

        fPerformBuildButton = new Button(content, SWT.CHECK);
        fPerformBuildButton.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_PerformBuild);
        GridData spanGd = new GridData();
        spanGd.horizontalSpan = 3;
        fPerformBuildButton.setLayoutData(spanGd);

        fDownloadButton = new Button(content, SWT.CHECK);
        fDownloadButton.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_Download);
        GridData downloadGd = new GridData();
        downloadGd.horizontalSpan = 3;
        fDownloadButton.setLayoutData(downloadGd);
        Label downloadOffsetLabel = new Label(content, SWT.NONE);
        downloadOffsetLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_DownloadOffset);
        fDownloadOffsetText = new Text(content, SWT.BORDER);
        GridData downloadOffsetGd = new GridData(GridData.FILL_HORIZONTAL);
        downloadOffsetGd.horizontalSpan = 2;
        fDownloadOffsetText.setLayoutData(downloadOffsetGd);

        fLoadSymbolsButton = new Button(content, SWT.CHECK);
        fLoadSymbolsButton.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_LoadSymbols);
        GridData loadSymbolsGd = new GridData();
        loadSymbolsGd.horizontalSpan = 3;
        fLoadSymbolsButton.setLayoutData(loadSymbolsGd);
        Label symbolAddressLabel = new Label(content, SWT.NONE);
        symbolAddressLabel.setText(Messages.SwitchLanguageHandler_ExtraElfDialog_SymbolAddress);
        fSymbolAddressText = new Text(content, SWT.BORDER);
        GridData symbolAddressGd = new GridData(GridData.FILL_HORIZONTAL);
        symbolAddressGd.horizontalSpan = 2;
        fSymbolAddressText.setLayoutData(symbolAddressGd);

        // The offset and address fields follow their check boxes. These listeners fire only on
        // user clicks, so initializeValues sets the starting enabled state itself.
        fDownloadButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fDownloadOffsetText.setEnabled(fDownloadButton.getSelection());
            }
        });
        fLoadSymbolsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fSymbolAddressText.setEnabled(fLoadSymbolsButton.getSelection());
            }
        });

        // A new project resets the configuration list to the active-configuration item. The path
        // is then re-guessed unless the user has edited it.
        fProjectCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refreshBuildConfigCombo(fProjectCombo.getText(), null);
                updateGuessedProgramPath();
            }
        });
        fBuildConfigCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateGuessedProgramPath();
            }
        });

        // Runs last so that every widget and listener exists before values are loaded.
        initializeValues();
        return content;
    }

    private void initializeValues() {
        if (fExisting != null) {
            selectComboItem(fProjectCombo, fExisting.getProject());
            // If the stored configuration is no longer listed, the combo falls back to the
            // active-configuration item. A stored project that is closed or missing leaves the
            // project combo without a selection.
            refreshBuildConfigCombo(fExisting.getProject(), fExisting.getBuildConfig());
            setProgramPathText(fExisting.getProgramPath());
            // Marked as manual so that changing the project or configuration in edit mode keeps
            // the stored path.
            fProgramPathManuallyEdited = true;
            fPerformBuildButton.setSelection(fExisting.isPerformBuild());
            fDownloadButton.setSelection(fExisting.isDownload());
            fDownloadOffsetText.setText(fExisting.getDownloadOffset());
            fLoadSymbolsButton.setSelection(fExisting.isLoadSymbols());
            fSymbolAddressText.setText(fExisting.getSymbolAddress());
        } else {
            selectComboItem(fProjectCombo, fDefaultProjectName);
            refreshBuildConfigCombo(fDefaultProjectName, null);
            fPerformBuildButton.setSelection(true);
            fDownloadButton.setSelection(true);
            fLoadSymbolsButton.setSelection(true);
            // The manual flag is still false here, so the guess is written. If the default project
            // is not listed, the combo text is empty and the guess is an empty path.
            updateGuessedProgramPath();
        }
        // The enabled state is derived after both branches because setSelection does not fire the
        // check boxes' selection listeners.
        fDownloadOffsetText.setEnabled(fDownloadButton.getSelection());
        fSymbolAddressText.setEnabled(fLoadSymbolsButton.getSelection());
    }

    private void setProgramPathText(String text) {
        // The finally block resets the flag even if setText throws, so later user edits are still
        // detected.
        fUpdatingProgramPathProgrammatically = true;
        try {
            fProgramPathText.setText(text == null ? "" : text); //$NON-NLS-1$
        } finally {
            fUpdatingProgramPathProgrammatically = false;
        }
    }

    private void updateGuessedProgramPath() {
        if (fProgramPathManuallyEdited) {
            return;
        }
        // Guesses from the current combo texts. The early return makes this a no-op once the path
        // has been edited.
        setProgramPathText(computeDefaultProgramPath(fProjectCombo.getText(), fBuildConfigCombo.getText()));
    }

    /**
     * Returns a project-relative path, or empty when the project name is empty or the project does
     * not exist. Among the CDT binaries, the first whose first path segment equals the resolved
     * configuration wins; otherwise the first binary with a resource is used. E.g. configuration
     * Release with Debug/app.elf and Release/app.elf yields Release/app.elf in OS form.
     */
    private String computeDefaultProgramPath(String projectName, String buildConfigName) {
        if (projectName == null || projectName.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (project == null || !project.exists()) {
            return ""; //$NON-NLS-1$
        }
        final String resolvedConfigName = resolveBuildConfigName(project, buildConfigName);

        try {
            ICProject cProject = CoreModel.getDefault().create(project);
            if (cProject != null) {
                IBinary fallback = null;
                for (IBinary binary : cProject.getBinaryContainer().getBinaries()) {
                    // Binaries without a workspace resource have no project-relative path, so they
                    // are skipped, even as the fallback.
                    if (binary == null || binary.getResource() == null) {
                        continue;
                    }
                    if (fallback == null) {
                        fallback = binary;
                    }
                    IPath relPath = binary.getResource().getProjectRelativePath();
                    // With an empty configuration name no binary matches, so the first usable
                    // binary is returned.
                    if (!resolvedConfigName.isEmpty() && relPath.segmentCount() > 0
                            && resolvedConfigName.equals(relPath.segment(0))) {
                        return relPath.toOSString();
                    }
                }
                if (fallback != null) {
                    return fallback.getResource().getProjectRelativePath().toOSString();
                }
            }
        } catch (CModelException ex) {
            // fall through to guessed path
        }

        // Reached when there are no usable binaries or the model lookup throws CModelException.
        // Project demo with configuration Release gives Release/demo.elf; with no resolvable
        // configuration it gives Debug/demo.elf.
        String guessedFolder = resolvedConfigName.isEmpty() ? "Debug" : resolvedConfigName; //$NON-NLS-1$
        return guessedFolder + "/" + projectName + ".elf"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Null, empty or the active-configuration item resolve to the active configuration's name. The
     * result is empty if the project has no CDT description or the lookup throws. Any other name
     * is returned without checking that it exists.
     */
    private String resolveBuildConfigName(IProject project, String buildConfigName) {
        if (buildConfigName == null || buildConfigName.isEmpty() || USE_ACTIVE_BUILD_CONFIG.equals(buildConfigName)) {
            try {
                ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
                if (projectDescription == null) {
                    return ""; //$NON-NLS-1$
                }
                ICConfigurationDescription activeConfig = projectDescription.getActiveConfiguration();
                if (activeConfig == null) {
                    return ""; //$NON-NLS-1$
                }
                return activeConfig.getName();
            } catch (Exception e) {
                return ""; //$NON-NLS-1$
            }
        }
        return buildConfigName;
    }

    /**
     * Ignores null, empty and unlisted values, leaving the current selection as it was.
     */
    private void selectComboItem(Combo combo, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        int index = combo.indexOf(value);
        if (index >= 0) {
            combo.select(index);
        }
    }

    /**
     * Rebuilds the list with the active-configuration item always at index 0, followed by the
     * project's configurations; if reading them throws, only that item remains. The preferred name
     * is selected when listed, otherwise index 0, so the combo always has a selection afterwards.
     */
    private void refreshBuildConfigCombo(String projectName, String preferredConfig) {
        fBuildConfigCombo.removeAll();
        fBuildConfigCombo.add(USE_ACTIVE_BUILD_CONFIG);
        if (projectName != null && !projectName.isEmpty()) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            try {
                ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
                if (projectDescription != null) {
                    for (ICConfigurationDescription config : projectDescription.getConfigurations()) {
                        fBuildConfigCombo.add(config.getName());
                    }
                }
            } catch (Exception e) {
                // keep fallback item only
            }
        }
        if (preferredConfig != null && !preferredConfig.isEmpty()) {
            selectComboItem(fBuildConfigCombo, preferredConfig);
        }
        if (fBuildConfigCombo.getSelectionIndex() < 0) {
            fBuildConfigCombo.select(0);
        }
    }

    /**
     * Returning without calling super keeps the dialog open after each error message.
     */
    @Override
    protected void okPressed() {
        String project = fProjectCombo.getText().trim();
        String programPath = fProgramPathText.getText().trim();
        if (project.isEmpty()) {
            MessageDialog.openError(getShell(),
                Messages.SwitchLanguageHandler_ExtraElfDialog_AddTitle,
                Messages.SwitchLanguageHandler_ExtraElfDialog_ProjectNotSpecified);
            return;
        }
        if (programPath.isEmpty()) {
            MessageDialog.openError(getShell(),
                Messages.SwitchLanguageHandler_ExtraElfDialog_AddTitle,
                Messages.SwitchLanguageHandler_ExtraElfDialog_ProgramPathNotSpecified);
            return;
        }
        // Built fresh from the widgets. The configuration is stored exactly as shown, including
        // the active-configuration item text. Offset and address are stored trimmed even when
        // their fields are disabled.
        ExtraElfBinding binding = new ExtraElfBinding();
        binding.setProject(project);
        binding.setBuildConfig(fBuildConfigCombo.getText().trim());
        binding.setProgramPath(programPath);
        binding.setPerformBuild(fPerformBuildButton.getSelection());
        binding.setDownload(fDownloadButton.getSelection());
        binding.setDownloadOffset(fDownloadOffsetText.getText().trim());
        binding.setLoadSymbols(fLoadSymbolsButton.getSelection());
        binding.setSymbolAddress(fSymbolAddressText.getText().trim());
        // Assigned before super.okPressed closes the dialog, so getResult sees it.
        fResult = binding;
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK and Cancel, with OK as the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public ExtraElfBinding getResult() {
        return fResult;
    }
}
