/*
 * Builds and manages the SWT panel that edits one core's startup settings in a launch
 * configuration: initialization reset and commands, loading of symbols and an executable image,
 * and run/restart options. The constructor lays out three groups top to bottom and wires their
 * listeners; every user edit ends in the parent StartupTab's scheduleUpdateJob, and checkbox or
 * radio edits first recompute which dependent controls are enabled. initializeFrom fills the
 * widgets from configuration attributes whose keys get a per-core suffix from fIndex, reapplies
 * enablement, then may disable every leaf control through activateTab. isValid checks the checked
 * options against the widget contents and reports problems through the parent's error message, and
 * the getters expose each widget through IStartupCoreTab.
 */
package com.cyralix.debug.ui;

import com.cyralix.debug.messages.Messages;
import com.cyralix.debug.startup.IStartupCoreTab;
import com.cyralix.debug.utils.DebugUtil;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class StartupCoreTab implements IStartupCoreTab
{
	/**
	 * Parent tab that supplies the shell for dialogs, the push-button factory, the error message
	 * line and the update job that every listener in this class schedules.
	 */
	protected StartupTab fStartupTab;
	private Composite fComp;
	private Text fInitCommands;
	private Button fDoFirstReset;
	private Text fFirstResetType;
	private Button fDoSecondReset;
	private Text fSecondResetType;
	private Button fLoadExecutable;
	private Text fImageFileName;
	private Button fImageFileBrowseWs;
	private Button fImageFileBrowse;
	private Text fImageOffset;
	private Button fLoadSymbols;
	private Text fSymbolsFileName;
	private Button fSymbolsFileBrowseWs;
	private Button fSymbolsFileBrowse;
	private Text fSymbolsOffset;
	private Button fSetPcRegister;
	private Text fPcRegister;
	private Button fSetStopAt;
	private Text fStopAt;
	private Text fRunCommands;
	private Button fDoContinue;
	private Button fUseProjectBinaryForImage;
	private Button fUseFileForImage;
	private Button fUseProjectBinaryForSymbols;
	private Button fUseFileForSymbols;
	private Label fImageOffsetLabel;
	private Label fSymbolsOffsetLabel;
	private Label fProjBinaryLabel1;
	private Label fProjBinaryLabel2;
	/**
	 * File-name part of the program name read by the last initializeFrom; stays "" until then.
	 */
	private String fSavedProgName = "";
	/**
	 * Core index; 0 (the default from the two-argument constructor) selects the unsuffixed
	 * attribute keys, any other value adds "_" plus the index in initializeFrom and is also passed
	 * to DebugUtil in activateTab.
	 */
	private int fIndex;

	/**
	 * Creates the bordered container inside comp and fills it; the widgets exist once this
	 * returns, but they hold no configuration values until initializeFrom runs.
	 */
	public StartupCoreTab(StartupTab parent, Composite comp) {
		fStartupTab = parent;
		fComp  = new Composite(comp, SWT.BORDER);
		fComp.setLayout(new GridLayout());
		// Fill and grab in both directions so the panel takes all the space its parent gives it.
		GridData gd  = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		fComp.setLayoutData(gd);

		// The single-column GridLayout stacks the groups in call order, so this order is the
		// vertical order on screen.
		createInitGroup();
		createLoadGroup();
		createRunGroup();

	}

	/**
	 * Builds the panel of the core with the given index; the index picks the attribute key suffix
	 * read by initializeFrom.
	 */
	public StartupCoreTab(StartupTab parent, Composite comp, int index) {
		// The two-argument constructor builds every widget first; fIndex is set afterwards because
		// building does not read it.
		this(parent, comp);
		fIndex = index;
	}

	/**
	 * Initialization Settings
	 */
	private void createInitGroup() {
		// A one-column inner composite, so the reset row and the init-commands box each take a
		// full row.
		Group group  = CompositeUtils.createGroup(fComp, Messages.SwitchLanguageHandler_InitializationSettings, SWT.NONE, GridData.FILL_HORIZONTAL);
		Composite comp = CompositeUtils.createComposite(group, SWT.NONE, GridData.FILL_HORIZONTAL, 1, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);

		// first reset line
		Composite row = CompositeUtils.createComposite(comp, SWT.NONE, GridData.FILL_HORIZONTAL, 3, 0, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);
		// Reset row of three cells: the checkbox, a "type" label and a narrow text field for the
		// reset type.
		fDoFirstReset = CompositeUtils.createButton(row, Messages.SwitchLanguageHandler_InitialReset, SWT.CHECK);
		CompositeUtils.createLabel(row, Messages.SwitchLanguageHandler_TypeLabel, SWT.NONE);
		// Width hint of 30 keeps the reset-type field short, since it holds a single reset keyword
		// such as the default "init".
		GridData gd = CompositeUtils.createGridData(SWT.DEFAULT, 30, SWT.DEFAULT, SWT.DEFAULT);
		fFirstResetType = CompositeUtils.createText(row, gd, SWT.BORDER);


		// other commands
		gd = CompositeUtils.createGridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL, SWT.DEFAULT, 60, SWT.DEFAULT);
		// Multi-line, wrapping, vertically scrolling box with a height hint of 60 for free-form
		// initialization commands.
		fInitCommands = CompositeUtils.createText(comp, gd, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		// listeners
		fDoFirstReset.addSelectionListener(new SelectionAdapter() {
			// Enablement is updated before the update job is scheduled, so the reset-type field is
			// already enabled or disabled when the parent reacts.
			public void widgetSelected(SelectionEvent e) {
				doFirstResetChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});

		// One shared listener instance serves both text fields, since each only needs to schedule
		// the parent's update job.
		ModifyListener scheduleUpdateJobModifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		};
		fFirstResetType.addModifyListener(scheduleUpdateJobModifyListener);
		fInitCommands.addModifyListener(scheduleUpdateJobModifyListener);
	}


	/**
	 * Load Symbols and Executable
	 */
	private void createLoadGroup() {
		Group group  = CompositeUtils.createGroup(fComp, Messages.SwitchLanguageHandler_LoadSymbolsAndExecutable, SWT.NONE, GridData.FILL_HORIZONTAL);
		Composite comp = CompositeUtils.createComposite(group, SWT.NONE, GridData.FILL_HORIZONTAL, 1, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);

		// 'Load Symbols' button
		fLoadSymbols = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_LoadSymbols, SWT.CHECK);

		// Subcomposite to be disabled when 'Load symbols' button is not checked
		Composite local = CompositeUtils.createComposite(comp, SWT.NONE, GridData.FILL_HORIZONTAL, 4, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);
		fUseProjectBinaryForSymbols = CompositeUtils.createButton(local, Messages.SwitchLanguageHandler_UseProjectBinary, SWT.RADIO);
		fProjBinaryLabel2 = CompositeUtils.createLabel(local, null, SWT.NONE);
		// Four columns per row here: the "use project binary" radio takes one cell and this label,
		// which initializeFrom fills with the program's file name, is given numColumns-1, that is
		// 3, so the pair fills one row.
		fProjBinaryLabel2.setLayoutData(CompositeUtils.createGridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, SWT.DEFAULT, ((GridLayout)local.getLayout()).numColumns-1));
		fUseFileForSymbols = CompositeUtils.createButton(local, Messages.SwitchLanguageHandler_UseFile, SWT.RADIO);
		fSymbolsFileName = CompositeUtils.createText(local, CompositeUtils.createGridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT), SWT.BORDER);
		fSymbolsFileBrowseWs = fStartupTab.createPushButton(local, Messages.SwitchLanguageHandler_WorkspaceButton, null);
		fSymbolsFileBrowse = fStartupTab.createPushButton(local, Messages.SwitchLanguageHandler_FileSystemButton, null);

		fSymbolsOffsetLabel = CompositeUtils.createLabel(local, Messages.SwitchLanguageHandler_SymbolsOffsetLabel, SWT.NONE);
		// Offset label plus this field given 3 of the 4 columns fill the last row; the row above
		// is radio, file text, workspace button and file-system button, exactly 4 cells.
		fSymbolsOffset = CompositeUtils.createText(local, CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)local.getLayout()).numColumns-1), SWT.BORDER);


		// 'Load Executable' button
		fLoadExecutable = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_LoadExecutable, SWT.CHECK);

		// Subcomposite to be disabled when 'Load executable' button is not checked
		local = CompositeUtils.createComposite(comp, SWT.NONE, GridData.FILL_HORIZONTAL, 4, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);
		// The executable block repeats the symbols block's four-column layout, so the two stay
		// aligned and both feed updateUseFileEnablement in the same way.
		fUseProjectBinaryForImage = CompositeUtils.createButton(local, Messages.SwitchLanguageHandler_UseProjectBinary, SWT.RADIO);
		fProjBinaryLabel1 = CompositeUtils.createLabel(local, null, SWT.NONE);
		fProjBinaryLabel1.setLayoutData(CompositeUtils.createGridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, SWT.DEFAULT, ((GridLayout)local.getLayout()).numColumns-1));
		fUseFileForImage = CompositeUtils.createButton(local, Messages.SwitchLanguageHandler_UseFile, SWT.RADIO);
		fImageFileName = CompositeUtils.createText(local, CompositeUtils.createGridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT), SWT.BORDER);
		fImageFileBrowseWs = fStartupTab.createPushButton(local, Messages.SwitchLanguageHandler_WorkspaceButton, null);
		fImageFileBrowse = fStartupTab.createPushButton(local, Messages.SwitchLanguageHandler_FileSystemButton, null);

		fImageOffsetLabel = CompositeUtils.createLabel(local, Messages.SwitchLanguageHandler_ExecutableOffsetLabel, SWT.NONE);
		fImageOffset = CompositeUtils.createText(local, CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)local.getLayout()).numColumns-1), SWT.BORDER);


		// listeners
		fLoadExecutable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				loadExecutableChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});
		// Shared by all four radio buttons: switching between project binary and file only changes
		// whether the file-name field and its two browse buttons are enabled.
		SelectionListener radioButtonListener = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updateUseFileEnablement();
				fStartupTab.scheduleUpdateJob();
			}
			// Default selection (for example Enter on a focused radio) is ignored; only a plain
			// selection recomputes enablement.
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		};
		fUseProjectBinaryForImage.addSelectionListener(radioButtonListener);
		fUseFileForImage.addSelectionListener(radioButtonListener);
		fUseProjectBinaryForSymbols.addSelectionListener(radioButtonListener);
		fUseFileForSymbols.addSelectionListener(radioButtonListener);
		fImageFileName.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});
		// The workspace browser writes a ${workspace_loc:...} expression, not a plain path, into
		// the file-name field; isValid resolves it again before checking the file.
		fImageFileBrowseWs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseWsButtonSelected(Messages.SwitchLanguageHandler_ExecutableFileBrowseWs_Title, fImageFileName);
			}
		});
		fImageFileBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseButtonSelected(Messages.SwitchLanguageHandler_ExecutableFileBrowse_Title, fImageFileName);
			}
		});
		fImageOffset.addVerifyListener(new VerifyListener() {
			// The check looks only at the typed character: '7' or 'B' (lowered to "b") pass, 'x'
			// or 'G' are rejected, and control keys such as backspace pass so editing still works;
			// a "0x" prefix therefore cannot be typed.
			@Override
			public void verifyText(VerifyEvent e) {
				// Only allow hexadecimal values
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || "abcdef".contains(String.valueOf(e.character).toLowerCase()); //$NON-NLS-1$
			}
		});
		fImageOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});

		fLoadSymbols.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				loadSymbolsChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});
		fSymbolsFileName.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});
		fSymbolsFileBrowseWs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseWsButtonSelected(Messages.SwitchLanguageHandler_SymbolsFileBrowseWs_Title, fSymbolsFileName);
			}
		});
		fSymbolsFileBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browseButtonSelected(Messages.SwitchLanguageHandler_SymbolsFileBrowse_Title, fSymbolsFileName);
			}
		});
		fSymbolsOffset.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only allow hexadecimal values
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || "abcdef".contains(String.valueOf(e.character).toLowerCase()); //$NON-NLS-1$
			}
		});
		fSymbolsOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});
	}

	/**
	 * Run/Restart settings
	 */
	private void createRunGroup() {
		Group group  = CompositeUtils.createGroup(fComp, Messages.SwitchLanguageHandler_RunRestartSettings, SWT.NONE, GridData.FILL_HORIZONTAL);
		Composite comp = CompositeUtils.createComposite(group, SWT.NONE, GridData.FILL_HORIZONTAL, 4, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);

		// Set 'PC' register
		fSetPcRegister = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_SetPcRegister, SWT.CHECK);
		// Checkbox in the first column and a 100-wide text field given numColumns-1, i.e. 3 of 4
		// columns, so each option sits on one row.
		GridData gd = CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)comp.getLayout()).numColumns-1);
		fPcRegister = CompositeUtils.createText(comp, gd, SWT.BORDER);

		// Set temporary breakpoint
		fSetStopAt = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_SetBreakpoint, SWT.CHECK);
		gd = CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)comp.getLayout()).numColumns-1);
		fStopAt = CompositeUtils.createText(comp, gd, SWT.BORDER);

		// Do continue
		fDoContinue = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_DoContinue, SWT.CHECK);
		// Given all 4 columns, so the continue checkbox takes a whole row alone.
		gd = CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)comp.getLayout()).numColumns);
		fDoContinue.setLayoutData(gd);

		// Second reset
		fDoSecondReset = CompositeUtils.createButton(comp, Messages.SwitchLanguageHandler_PreRunRestartReset, SWT.CHECK);
		gd = CompositeUtils.createGridData(SWT.DEFAULT, 100, SWT.DEFAULT, ((GridLayout)comp.getLayout()).numColumns-1);
		CompositeUtils.createLabel(comp, Messages.SwitchLanguageHandler_TypeLabel, SWT.NONE);
		gd = CompositeUtils.createGridData(SWT.DEFAULT, 30, SWT.DEFAULT, SWT.DEFAULT);
		// Second reset row: checkbox, "type" label and a 30-wide field that initializeFrom
		// defaults to "halt".
		fSecondResetType = CompositeUtils.createText(comp, gd, SWT.BORDER);

		// run commands
		gd = CompositeUtils.createGridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL, SWT.DEFAULT, 60, ((GridLayout)comp.getLayout()).numColumns);
		// Given all 4 columns, so the run-commands box starts on its own row under the reset row.
		fRunCommands = CompositeUtils.createText(comp, gd, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		// Listeners
		fDoSecondReset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSecondResetChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});
		fSetPcRegister.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pcRegisterChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});
		fPcRegister.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only allow hexadecimal values
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || "abcdef".contains(String.valueOf(e.character).toLowerCase()); //$NON-NLS-1$
			}
		});
		fPcRegister.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});
		fSetStopAt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				stopAtChanged();
				fStartupTab.scheduleUpdateJob();
			}
		});
		fStopAt.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		});

		// Text fields and the continue checkbox have no dependent controls, so their listeners
		// only schedule the parent's update job.
		ModifyListener scheduleUpdateJobModifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		};
		SelectionAdapter scheduleUpdateJobSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fStartupTab.scheduleUpdateJob();
			}
		};
		fSecondResetType.addModifyListener(scheduleUpdateJobModifyListener);
		fRunCommands.addModifyListener(scheduleUpdateJobModifyListener);
		// fDoContinue needs no enablement step because no other control depends on it.
		fDoContinue.addSelectionListener(scheduleUpdateJobSelectionAdapter);

	}

	/**
	 * Stop at changed
	 */
	protected void stopAtChanged()
	{
		// The 'stop at' field is editable only while its checkbox is checked; initializeFrom also
		// calls this because setting the checkbox from code sends no selection event.
		fStopAt.setEnabled(fSetStopAt.getSelection());
	}


	/**
	 * Pc register changed
	 */
	protected void pcRegisterChanged()
	{
		// The PC value field is editable only while its checkbox is checked.
		fPcRegister.setEnabled(fSetPcRegister.getSelection());
	}


	/**
	 * Second reset changed
	 */
	protected void doSecondResetChanged() {
		// The second reset-type field is editable only while its checkbox is checked.
		fSecondResetType.setEnabled(fDoSecondReset.getSelection());
		
	}

	private void browseWsButtonSelected(String title, Text text) {
		// Select resource from the workspace
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(fStartupTab.getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		// Opens a tree over the whole workspace, sorted by resource name.
		dialog.setTitle(title);
		dialog.setMessage(Messages.SwitchLanguageHandler_FileBrowseWs_Message);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		// Cancel leaves the text field untouched.
		if(dialog.open() == Window.OK) {
			// The first selected element is cast to IResource; the tree's content comes from
			// WorkbenchContentProvider rooted at the workspace root.
			IResource resource = (IResource)dialog.getFirstResult();
			// Full workspace path in OS form, e.g. "/proj/Debug/app.elf", or with backslashes on
			// Windows.
			String workspacePath = resource.getFullPath().toOSString();
			// Wraps the path as a workspace_loc variable expression, e.g.
			// "${workspace_loc:/proj/Debug/app.elf}", so the stored value follows the workspace
			// location and is resolved by performStringSubstitution in isValid.
			text.setText(VariablesPlugin.getDefault().getStringVariableManager().generateVariableExpression("workspace_loc", workspacePath)); //$NON-NLS-1$
		}
	}

	/**
	 * Pops up a file browser and sets the resulting file name in
	 * the given field.
	 * 
	 * @param title dialog title
	 * @param text the text field that will get the file name
	 */
	private void browseButtonSelected(String title, Text text) {
		FileDialog dialog = new FileDialog(fStartupTab.getShell(), SWT.NONE);
		dialog.setText(title);
		// Starts the dialog in the folder of the current value: for "C:\proj\out\app.elf" on
		// Windows the filter path becomes "C:\proj\out".
		String path = text.getText().trim();
		// A value with no platform separator, such as "" or a bare name, leaves the dialog at its
		// default folder.
		int lastSeparatorIndex = path.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(path.substring(0, lastSeparatorIndex));
		}
		// The dialog returns the chosen absolute path, or null on cancel.
		path = dialog.open();
		// Only a real selection replaces the field's text; its modify listener then schedules the
		// update job.
		if (path != null) {
			text.setText(path);
		}
	}

	/**
	 * First reset changed
	 */
	protected void doFirstResetChanged() {
		// The first reset-type field is editable only while its checkbox is checked.
		fFirstResetType.setEnabled(fDoFirstReset.getSelection());
	}

	/**
	 * Initialization the value of the corresponding control.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Attribute keys for the first core carry no suffix; any other index appends "_" plus the
		// index. For example, index 2 reads "com.cyralix.debug.launch.loadSymbols_2". setfIndex
		// must therefore be called before initializeFrom.
		String strIndex = fIndex!=0 ? "_" + fIndex : "";

		// Any exception is only printed, so the controls filled before the failing attribute keep
		// their new values and the rest keep their old ones; the enablement calls at the end are
		// skipped in that case.
		try {
			//Initialization Settings
			fDoFirstReset
					.setSelection(configuration
							.getAttribute(
									"com.cyralix.debug.launch.doFirstReset"
											+ strIndex, true));
			// Defaults when the attribute is absent: first reset checked with type "init", and
			// empty init commands.
			fFirstResetType
					.setText(configuration
							.getAttribute(
									"com.cyralix.debug.launch.firstResetType"
											+ strIndex, "init"));
			fInitCommands
					.setText(configuration.getAttribute("com.cyralix.debug.launch.otherInitCommands"+strIndex, ""));

			//Load Symbols and Executable group
			fLoadSymbols.setSelection(configuration.getAttribute("com.cyralix.debug.launch.loadSymbols"+strIndex, true));
			fUseProjectBinaryForSymbols.setSelection(configuration.getAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols"+strIndex, true));
			fUseFileForSymbols.setSelection(configuration.getAttribute("com.cyralix.debug.launch.useFileForSymbols"+strIndex, false));
			fSymbolsFileName.setText(configuration.getAttribute("com.cyralix.debug.launch.symbolsFileName"+strIndex, ""));
			fSymbolsOffset.setText(configuration.getAttribute("com.cyralix.debug.launch.symbolsOffset"+strIndex, ""));

			// Text.setText fires the modify listeners, so filling these fields also schedules the
			// parent's update job; Button.setSelection sends no selection event, which is why
			// enablement is recomputed explicitly below.
			fLoadExecutable.setSelection(configuration.getAttribute("com.cyralix.debug.launch.loadImage"+strIndex, true));
			fUseProjectBinaryForImage.setSelection(configuration.getAttribute("com.cyralix.debug.launch.useProjBinaryForImage"+strIndex, true));
			fUseFileForImage.setSelection(configuration.getAttribute("com.cyralix.debug.launch.useFileForImage"+strIndex, false));
			fImageFileName.setText(configuration.getAttribute("com.cyralix.debug.launch.imageFileName"+strIndex, ""));
			fImageOffset.setText(configuration.getAttribute("com.cyralix.debug.launch.imageOffset"+strIndex, ""));

			// Unlike the other keys this one is outside the com.cyralix namespace, yet it gets the
			// same per-core suffix.
			String programName = configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME"+strIndex, ""); //$NON-NLS-1$
			// Strips directories of either separator style; "C:\ws\proj/Debug/app.elf" becomes
			// "proj/Debug/app.elf" after the backslash cut and "app.elf" after the slash cut.
			if (programName != null) {
				// keep only the file name for the labels
				int lastSlash = programName.lastIndexOf('\\');
				if (lastSlash >= 0) {
					programName = programName.substring(lastSlash + 1);
				}
				lastSlash = programName.lastIndexOf('/');
				if (lastSlash >= 0) {
					programName = programName.substring(lastSlash + 1);
				}
				// Both "use project binary" radio rows show the same program file name.
				fProjBinaryLabel1.setText(programName);
				fProjBinaryLabel2.setText(programName);                
			}
			
			// Saves the shortened name, not the full attribute value.
			fSavedProgName = programName;

			// Run/Restart Settings group
			fDoSecondReset.setSelection(configuration.getAttribute("com.cyralix.debug.launch.doSecondReset"+strIndex, true));
			fSecondResetType.setText(configuration.getAttribute("com.cyralix.debug.launch.secondResetType"+strIndex, "halt"));
			fRunCommands.setText(configuration.getAttribute("com.cyralix.debug.launch.otherRunCommands"+strIndex, ""));
			fSetPcRegister.setSelection(configuration.getAttribute("com.cyralix.debug.launch.setPcRegister"+strIndex, false));

			fPcRegister.setText(configuration.getAttribute("com.cyralix.debug.launch.pcRegister"+strIndex, ""));

			fSetStopAt.setSelection(configuration.getAttribute("com.cyralix.debug.launch.setStopAt"+strIndex, true));
			fStopAt.setText(configuration.getAttribute("com.cyralix.debug.launch.stopAt"+strIndex, "main"));

			fDoContinue.setSelection(configuration.getAttribute("com.cyralix.debug.launch.doContinue"+strIndex, true));

			// These calls are needed because the setSelection calls above send no selection
			// events; loadExecutableChanged and loadSymbolsChanged already call
			// updateUseFileEnablement, so the last call repeats that work with the same result.
			doFirstResetChanged();
			doSecondResetChanged();
			loadExecutableChanged();
			loadSymbolsChanged();
			pcRegisterChanged();
			stopAtChanged();
			updateUseFileEnablement();
			// This comes last because, when debugging is deactivated, it disables every leaf control
			// and overrides the enablement set above; an activated tab keeps that enablement.
			activateTab(configuration);
		} catch (Exception e) {
			// Errors go only to standard error; the panel stays open with whatever was filled so
			// far.
			e.printStackTrace();
		}
	}

	/**
	 * Update the use file enablement 
	 */
	private void updateUseFileEnablement() {
		// A file field and its two browse buttons are enabled only when both its load checkbox and
		// its "use file" radio are selected; for example, load executable checked with "use
		// project binary" selected disables all three.
		boolean enabled = fLoadExecutable.getSelection() && fUseFileForImage.getSelection();
		fImageFileName.setEnabled(enabled);
		fImageFileBrowseWs.setEnabled(enabled);
		fImageFileBrowse.setEnabled(enabled);
		// Same rule for the symbols block, computed from its own checkbox and radio.
		enabled = fLoadSymbols.getSelection() && fUseFileForSymbols.getSelection();
		fSymbolsFileName.setEnabled(enabled);
		fSymbolsFileBrowseWs.setEnabled(enabled);
		fSymbolsFileBrowse.setEnabled(enabled);		
	}

	/**
	 * Update the components when 'load symbols' is changed
	 */
	private void loadSymbolsChanged() {
		// The load checkbox gates both radios and the offset field and its label.
		boolean enabled = fLoadSymbols.getSelection();
		fUseProjectBinaryForSymbols.setEnabled(enabled);
		fUseFileForSymbols.setEnabled(enabled);
		fSymbolsOffset.setEnabled(enabled);
		fSymbolsOffsetLabel.setEnabled(enabled);
		// Needed because the file field also depends on the checkbox; without it, unchecking 'load
		// symbols' would leave the file field and browse buttons enabled.
		updateUseFileEnablement();
	}

	/**
	 * Load executable has changed; update the enablement of the other components.
	 */
	private void loadExecutableChanged() {
		// Same gating as loadSymbolsChanged, applied to the image radios and the image offset.
		boolean enabled = fLoadExecutable.getSelection();
		fUseProjectBinaryForImage.setEnabled(enabled);
		fUseFileForImage.setEnabled(enabled);
		fImageOffset.setEnabled(enabled);
		fImageOffsetLabel.setEnabled(enabled);
		updateUseFileEnablement();
	}

	/**
	 * Checks the executable and symbols file names, the PC register value and
	 * the 'stop at' location for the options that are checked.
	 * <br>Note that this method sets the error message in the StartupTab.
	 * A missing 'stop at' location only sets the error message and does not
	 * make the configuration invalid.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration configuration) {
		// Checks run in a fixed order (executable, symbols, PC register, stop at) and the first
		// failing one sets its message and returns false.
		if (fLoadExecutable.getSelection()) {
			// The project binary is not checked here.
			if (fUseProjectBinaryForImage.getSelection()) {
				// nothing to check
			} else {
				// check the binary image file name			
				String fileName = fImageFileName.getText().trim();
				// Whitespace-only input counts as empty because the text is trimmed first.
				if (fileName.length() == 0) {
					fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_ExecutableFileName_not_specified);
					return false;
				}
				try {
					// Resolves variable expressions such as ${workspace_loc:/proj/Debug/app.elf}
					// to a file-system path before the existence test, so values written by the
					// workspace browser are checked as real files.
					fileName = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(fileName);
					Path path = new Path(fileName);
					// Directories also pass this test, since only exists() is checked.
					if (path.toFile().exists() == false) {
						fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_ExecutableFileName_does_not_exist);
						return false;
					}
				} catch (CoreException e) {
					// A CoreException from substitution, such as an unknown variable, is reported
					// with the same "does not exist" message.
					fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_ExecutableFileName_does_not_exist);
					return false;
				}
			}
		} else {
			// An unchecked option clears the parent's error message.
			fStartupTab.setErrorMessage(null);
		}

		if (fLoadSymbols.getSelection()) {
			if (fUseProjectBinaryForSymbols.getSelection()) {
				// nothing to check
			} else {
				String fileName = fSymbolsFileName.getText().trim();
				if (fileName.length() == 0) {
					fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_SymbolsFileName_not_specified);
					return false;
				}
				// check the symbols file name
				try {
					fileName = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(fileName);
					Path path = new Path(fileName);
					if (path.toFile().exists() == false) {
						fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_SymbolsFileName_does_not_exist);
						return false;
					}
				} catch (CoreException e) {
					fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_SymbolsFileName_does_not_exist);
					return false;
				}
			}
		} else {
			fStartupTab.setErrorMessage(null);
		}

		// Only emptiness is checked; the verify listener already limits typed characters to hex
		// digits.
		if (fSetPcRegister.getSelection()) {
			// check to see if a PC register value was specified
			if (fPcRegister.getText().trim().length() == 0) {
				fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_PcRegister_not_specified);
				return false;
			}
		} else {
			fStartupTab.setErrorMessage(null);
		}

		// An empty 'stop at' location only sets a message and falls through to return true.
		if (fSetStopAt.getSelection()) {
			// check to see if a 'stop at' location is specified
			if (fStopAt.getText().trim().length() == 0) {
				fStartupTab.setErrorMessage(Messages.SwitchLanguageHandler_StopAt_not_specified);
			}
		} else {
			fStartupTab.setErrorMessage(null);
		}

		// Reached when every checked option passed, or only the 'stop at' location was missing.
		return true;
	}

	/**
	 * Can only disable: when the per-core "debugIsActivated" attribute is true, nothing changes
	 * and the enablement set by initializeFrom stays.
	 */
	public void activateTab(ILaunchConfiguration configuration)
			throws CoreException {
		// fIndex is passed so the per-core value is read; the default true treats a missing
		// attribute as activated.
		Boolean isActivated = DebugUtil.getAttribute(configuration,
				"com.cyralix.debug.launch.debugIsActivated", fIndex, true);

		if (!isActivated)
			doActivateTabRecursively(this.fComp, false);
	}

	/**
	 * Walks the widget tree depth-first and calls setEnabled only on leaf controls; composites and
	 * groups are entered but not themselves changed. For example, fComp, then a group, its inner
	 * composite and the reset row are walked, and only fDoFirstReset and the other leaves receive
	 * the flag.
	 */
	public void doActivateTabRecursively(Control ctrl, boolean enabled) {
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			Control[] children = comp.getChildren();
			for (int i = 0; i < children.length; i++) {
				doActivateTabRecursively(children[i], enabled);
			}
		} else {// is not composite
			ctrl.setEnabled(enabled);
		}

	}

	/**
	 * Returns the same container as getfComp.
	 */
	@Override
	public Composite getComposite() {
		return fComp;
	}
	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfStartupTab()
	 */
	@Override
	public StartupTab getfStartupTab() {
		return fStartupTab;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfComp()
	 */
	@Override
	public Composite getfComp() {
		return fComp;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfInitCommands()
	 */
	@Override
	public Text getfInitCommands() {
		return fInitCommands;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfDoFirstReset()
	 */
	@Override
	public Button getfDoFirstReset() {
		return fDoFirstReset;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfFirstResetType()
	 */
	@Override
	public Text getfFirstResetType() {
		return fFirstResetType;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfDoSecondReset()
	 */
	@Override
	public Button getfDoSecondReset() {
		return fDoSecondReset;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSecondResetType()
	 */
	@Override
	public Text getfSecondResetType() {
		return fSecondResetType;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfLoadExecutable()
	 */
	@Override
	public Button getfLoadExecutable() {
		return fLoadExecutable;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfImageFileName()
	 */
	@Override
	public Text getfImageFileName() {
		return fImageFileName;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfImageFileBrowseWs()
	 */
	@Override
	public Button getfImageFileBrowseWs() {
		return fImageFileBrowseWs;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfImageFileBrowse()
	 */
	@Override
	public Button getfImageFileBrowse() {
		return fImageFileBrowse;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfImageOffset()
	 */
	@Override
	public Text getfImageOffset() {
		return fImageOffset;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfLoadSymbols()
	 */
	@Override
	public Button getfLoadSymbols() {
		return fLoadSymbols;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSymbolsFileName()
	 */
	@Override
	public Text getfSymbolsFileName() {
		return fSymbolsFileName;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSymbolsFileBrowseWs()
	 */
	@Override
	public Button getfSymbolsFileBrowseWs() {
		return fSymbolsFileBrowseWs;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSymbolsFileBrowse()
	 */
	@Override
	public Button getfSymbolsFileBrowse() {
		return fSymbolsFileBrowse;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSymbolsOffset()
	 */
	@Override
	public Text getfSymbolsOffset() {
		return fSymbolsOffset;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSetPcRegister()
	 */
	@Override
	public Button getfSetPcRegister() {
		return fSetPcRegister;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfPcRegister()
	 */
	@Override
	public Text getfPcRegister() {
		return fPcRegister;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSetStopAt()
	 */
	@Override
	public Button getfSetStopAt() {
		return fSetStopAt;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfStopAt()
	 */
	@Override
	public Text getfStopAt() {
		return fStopAt;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfRunCommands()
	 */
	@Override
	public Text getfRunCommands() {
		return fRunCommands;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfDoContinue()
	 */
	@Override
	public Button getfDoContinue() {
		return fDoContinue;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfUseProjectBinaryForImage()
	 */
	@Override
	public Button getfUseProjectBinaryForImage() {
		return fUseProjectBinaryForImage;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfUseFileForImage()
	 */
	@Override
	public Button getfUseFileForImage() {
		return fUseFileForImage;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfUseProjectBinaryForSymbols()
	 */
	@Override
	public Button getfUseProjectBinaryForSymbols() {
		return fUseProjectBinaryForSymbols;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfUseFileForSymbols()
	 */
	@Override
	public Button getfUseFileForSymbols() {
		return fUseFileForSymbols;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfImageOffsetLabel()
	 */
	@Override
	public Label getfImageOffsetLabel() {
		return fImageOffsetLabel;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSymbolsOffsetLabel()
	 */
	@Override
	public Label getfSymbolsOffsetLabel() {
		return fSymbolsOffsetLabel;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfProjBinaryLabel1()
	 */
	@Override
	public Label getfProjBinaryLabel1() {
		return fProjBinaryLabel1;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfProjBinaryLabel2()
	 */
	@Override
	public Label getfProjBinaryLabel2() {
		return fProjBinaryLabel2;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfSavedProgName()
	 */
	@Override
	public String getfSavedProgName() {
		// Reflects the last initializeFrom call; "" before the first one.
		return fSavedProgName;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#getfIndex()
	 */
	@Override
	public int getfIndex() {
		// 0 means the first core with unsuffixed keys.
		return fIndex;
	}

	/* (non-Javadoc)
	 * @see com.cyralix.debug.startup.IStartupCoreTab#setfIndex(int)
	 */
	@Override
	public void setfIndex(int fIndex) {
		// Takes effect on the next initializeFrom or activateTab call; widgets already filled keep
		// their values.
		this.fIndex = fIndex;
	}
	
}
