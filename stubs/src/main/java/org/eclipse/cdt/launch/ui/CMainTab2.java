// Stand-in for CDT's CMainTab2: base of the Main tab of C/C++ launch configurations, with the
// project, build option and post mortem file groups and the defaults taken from the selection.
package org.eclipse.cdt.launch.ui;

import java.util.Arrays;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.internal.core.model.Binary;
import org.eclipse.cdt.launch.internal.ui.LaunchMessages;
import org.eclipse.cdt.launch.internal.ui.LaunchUIPlugin;
import org.eclipse.cdt.ui.CElementLabelProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public abstract class CMainTab2 extends AbstractLaunchConfigurationTab {

	/** DSF-GDB's post mortem type attribute and its values. */
	private static final String ATTR_POST_MORTEM_TYPE = "org.eclipse.cdt.dsf.gdb.POST_MORTEM_TYPE"; //$NON-NLS-1$
	private static final String CORE_FILE = "CORE_FILE"; //$NON-NLS-1$
	private static final String TRACE_FILE = "TRACE_FILE"; //$NON-NLS-1$

	/** Platform of the configuration; the projects here carry none, so all of them match it. */
	protected String filterPlatform = ""; //$NON-NLS-1$

	protected Text fProjText;
	protected Text fCoreText;
	protected Combo fCoreTypeCombo;
	protected Button fEnableBuildButton;
	protected Button fDisableBuildButton;
	protected Button fWorkspaceSettingsButton;

	/**
	 * @param flags the groups the subclass's tab shows (it reads them itself)
	 */
	public CMainTab2(int flags) {
	}

	@Override
	public String getName() {
		return LaunchMessages.CMainTab_Main;
	}

	/** A composite spanning colSpan columns of the parent, laid out in the given columns. */
	private static Composite createGroupComposite(Composite parent, int colSpan, int columns) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		comp.setLayoutData(gd);
		return comp;
	}

	private Text createText(Composite parent, int colSpan) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		text.setLayoutData(gd);
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	private Button createButton(Composite parent, String label, Runnable action) {
		Button button = createPushButton(parent, label, null);
		button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			action.run();
			updateLaunchConfigurationDialog();
		}));
		return button;
	}

	protected void createProjectGroup(Composite parent, int colSpan) {
		Composite comp = createGroupComposite(parent, colSpan, 2);
		Label label = new Label(comp, SWT.NONE);
		label.setText(LaunchMessages.CMainTab_ProjectColon);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fProjText = createText(comp, 1);
		createButton(comp, LaunchMessages.Launch_common_Browse_1, this::chooseProject);
	}

	private void chooseProject() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new CElementLabelProvider());
		dialog.setTitle(LaunchMessages.CMainTab_Project_Selection);
		dialog.setMessage(LaunchMessages.CMainTab_Choose_project_to_constrain_search_for_program);
		// Every open workspace project is offered, whereas CDT's tab lists only the projects of
		// the C model, those with a C or C++ nature.
		dialog.setElements(Arrays.stream(projects).filter(IProject::isOpen)
				.map(CoreModel.getDefault()::create).toArray());
		if (dialog.open() == Window.OK) {
			fProjText.setText(((ICProject) dialog.getFirstResult()).getElementName());
		}
	}

	/**
	 * Creates a push button that inserts a chosen string variable into the text field.
	 */
	protected Button createVariablesButton(Composite parent, String label, Text textField) {
		return createButton(parent, label, () -> {
			StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
			if (dialog.open() == Window.OK && dialog.getVariableExpression() != null) {
				textField.insert(dialog.getVariableExpression());
			}
		});
	}

	protected void createBuildOptionGroup(Composite parent, int colSpan) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(LaunchMessages.CMainTab_Build_options);
		group.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		group.setLayoutData(gd);
		// The group holds only the three radio buttons, whereas CDT's group also has a link that
		// opens the workspace launch settings.
		fEnableBuildButton = createRadioButton(group, LaunchMessages.CMainTab_Enable_build);
		fDisableBuildButton = createRadioButton(group, LaunchMessages.CMainTab_Disable_build);
		fWorkspaceSettingsButton = createRadioButton(group, LaunchMessages.CMainTab_Workspace_settings);
		for (Button button : new Button[] { fEnableBuildButton, fDisableBuildButton, fWorkspaceSettingsButton }) {
			button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateLaunchConfigurationDialog()));
		}
	}

	protected void createCoreFileGroup(Composite parent, int colSpan) {
		Composite comp = createGroupComposite(parent, colSpan, 3);
		new Label(comp, SWT.NONE).setText(LaunchMessages.CMainTab2_Post_mortem_file_type);
		fCoreTypeCombo = new Combo(comp, SWT.READ_ONLY | SWT.DROP_DOWN);
		fCoreTypeCombo.setItems(LaunchMessages.CMainTab2_Core_file, LaunchMessages.CMainTab2_Trace_file);
		fCoreTypeCombo.select(0);
		fCoreTypeCombo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		fCoreTypeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateLaunchConfigurationDialog()));
		fCoreText = createText(comp, 2);
		createButton(comp, LaunchMessages.Launch_common_Browse_2, () -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
			dialog.setText(LaunchMessages.CMainTab2_Post_mortem_file_selection);
			dialog.setFileName(fCoreText.getText());
			String path = dialog.open();
			if (path != null) {
				fCoreText.setText(path);
			}
		});
	}

	/**
	 * Returns the post mortem type for DSF-GDB: "CORE_FILE" or "TRACE_FILE".
	 */
	protected String getSelectedCoreType() {
		return fCoreTypeCombo != null && fCoreTypeCombo.getSelectionIndex() == 1 ? TRACE_FILE : CORE_FILE;
	}

	/**
	 * Returns the C project named in the project field, or null if the field is empty.
	 */
	protected ICProject getCProject() {
		String projectName = fProjText.getText().trim();
		return projectName.isEmpty() ? null
				: CoreModel.getDefault().create(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
	}

	/**
	 * Returns the binaries of the project; none if it is null or not open.
	 */
	protected IBinary[] getBinaryFiles(ICProject cProject) {
		if (cProject == null || !cProject.exists()) {
			return new IBinary[0];
		}
		try {
			return cProject.getBinaryContainer().getBinaries();
		} catch (CModelException e) {
			LaunchUIPlugin.log(e);
			return new IBinary[0];
		}
	}

	protected String getPlatform(ILaunchConfiguration config) {
		return getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PLATFORM, Platform.getOS());
	}

	private static String getAttribute(ILaunchConfiguration config, String key, String defaultValue) {
		try {
			return config.getAttribute(key, defaultValue);
		} catch (CoreException e) {
			LaunchUIPlugin.log(e);
			return defaultValue;
		}
	}

	/**
	 * Sets the project of the context (the project named in the configuration, else the
	 * workbench selection) and lets initializeProgramName choose the program and name.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		ICElement cElement = getContext(config);
		if (cElement == null) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			return;
		}
		ICProject cProject = cElement.getCProject();
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, cProject.getElementName());
		config.setMappedResources(new IResource[] { cProject.getProject() });
		initializeProgramName(cElement, config);
	}

	/** The selected ELF file as a binary, else the C project of the context, or null. */
	private ICElement getContext(ILaunchConfiguration config) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String projectName = getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		IResource resource = projectName.isEmpty() ? null : root.getProject(projectName);
		if (resource == null) {
			IWorkbench workbench = LaunchUIPlugin.getDefault().getWorkbench();
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if (window == null && workbench.getWorkbenchWindowCount() > 0) {
				window = workbench.getWorkbenchWindows()[0];
			}
			ISelection selection = window == null ? null : window.getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection) {
				resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			}
		}
		if (resource == null || !resource.getProject().isOpen()) {
			return null;
		}
		Binary binary = resource instanceof IFile ? Binary.read((IFile) resource) : null;
		return binary != null ? binary : CoreModel.getDefault().create(resource.getProject());
	}

	/**
	 * Sets the program and the name of a new configuration for the context element.
	 */
	protected abstract void initializeProgramName(ICElement cElement, ILaunchConfigurationWorkingCopy config);

	protected void updateProjectFromConfig(ILaunchConfiguration config) {
		fProjText.setText(getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
	}

	protected void updateCoreFromConfig(ILaunchConfiguration config) {
		if (fCoreText != null) {
			fCoreText.setText(getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH, "")); //$NON-NLS-1$
			fCoreTypeCombo.select(TRACE_FILE.equals(getAttribute(config, ATTR_POST_MORTEM_TYPE, CORE_FILE)) ? 1 : 0);
		}
	}

	protected void updateBuildOptionFromConfig(ILaunchConfiguration config) {
		if (fEnableBuildButton != null) {
			int option = ICDTLaunchConfigurationConstants.BUILD_BEFORE_LAUNCH_USE_WORKSPACE_SETTING;
			try {
				option = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_BUILD_BEFORE_LAUNCH, option);
			} catch (CoreException e) {
				LaunchUIPlugin.log(e);
			}
			fEnableBuildButton.setSelection(option == ICDTLaunchConfigurationConstants.BUILD_BEFORE_LAUNCH_ENABLED);
			fDisableBuildButton.setSelection(option == ICDTLaunchConfigurationConstants.BUILD_BEFORE_LAUNCH_DISABLED);
			fWorkspaceSettingsButton.setSelection(option == ICDTLaunchConfigurationConstants.BUILD_BEFORE_LAUNCH_USE_WORKSPACE_SETTING);
		}
	}
}
