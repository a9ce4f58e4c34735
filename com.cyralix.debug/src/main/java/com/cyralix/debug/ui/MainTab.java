/*
 * Provides a launch configuration main tab that shows one program row per core of the project's
 * target MCU; when there are several cores, each row can be switched on or off. The tab widgets
 * are built once into comp by createControl, which must run first. Later, initializeFrom reads the
 * core count from the MCU part number, loads the core map and builds the rows into mainComp.
 * performApply writes program names, server-start flags, activation flags and core indices per
 * application index, then rebuilds the " -port" part of the server parameters from the activated
 * cores. AppNum, fCApplications, CoreInfoMap and fConfig are shared by all of these steps.
 */
package com.cyralix.debug.ui;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.debug.Activator;
import com.cyralix.debug.utils.CApplication;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.debug.utils.ToolUtil;
import com.cyralix.utils.constants.DebugConstants;
import com.cyralix.venustool.mcuxmlinfo.CoreInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.launch.internal.ui.LaunchMessages;
import org.eclipse.cdt.launch.internal.ui.LaunchUIPlugin;
import org.eclipse.cdt.launch.ui.CMainTab2;
import org.eclipse.cdt.ui.CElementLabelProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

@SuppressWarnings("restriction")
public class MainTab extends CMainTab2 {
	
	/**
	 * Bit 2 of the constructor flags; when set, isValid skips every check of the program rows.
	 */
	private final boolean fDontCheckProgram;
	/**
	 * Bit 4 of the constructor flags; when set, createControl adds the core file group.
	 */
	private final boolean fSpecifyCoreFile;
	/**
	 * Bit 8 of the constructor flags; when set, createControl adds the build option group.
	 */
	private final boolean fIncludeBuildSettings;

	// Dynamic Applications selected	
	protected int AppNum=0;
	// supported Maximum number of Debug Instances
	protected int MAXAppNum = 10;
	
	/**
	 * One entry per program row, kept in application index order, so entry i matches index i of
	 * the indexed attributes read and written through DebugUtil and ToolUtil.
	 */
	protected List<CApplication> fCApplications = new ArrayList<CApplication>();
	
	/**
	 * Keys are core names, which are also the labels of the activation buttons, so
	 * getSelectedCoreIndex can look a core up by button text; insertion order is the fallback
	 * order used by getCoreIndexList.
	 */
	private LinkedHashMap<String, CoreInfo> CoreInfoMap = new LinkedHashMap<String, CoreInfo>();
	
	int CurIndex = 0;
	
	/**
	 * Wraps comp so a tall set of rows can scroll; its content and minimum size are set at the end
	 * of initializeFrom.
	 */
	private ScrolledComposite scrolledComposite;

	protected Composite comp;
	/**
	 * Holds only the program rows, so initializeFrom can dispose its children and rebuild them
	 * without touching the other groups in comp.
	 */
	protected Composite mainComp;
	
	protected GridData gd;
	
	/**
	 * Created only when there is more than one core and released by disposeImage; they are the
	 * icons of the activation buttons.
	 */
	private Image checkImage;
	private Image uncheckImage;
	
	// the configuration last shown, which the activation buttons update
	private ILaunchConfiguration fConfig;
	
	/**
	 * The flags go both to the base tab and to the three local switches; for example, flags 6 sets
	 * fDontCheckProgram and fSpecifyCoreFile but not fIncludeBuildSettings.
	 */
	public MainTab(int flags) {
		super(flags);
		fDontCheckProgram = (flags & 2) != 0;
		fSpecifyCoreFile = (flags & 4) != 0;
		fIncludeBuildSettings = (flags & 8) != 0;
	}
	
	/**
	 * Returns the core count of the MCU part number found for the configuration's project; the
	 * local AppNum shadows the field, so the field is left unchanged.
	 */
	int GetAppNum(ILaunchConfiguration config){
		int AppNum = 1;
		IProject project = DebugUtil.getCurProject(config);
		String McuNo = AdapterUtils.getTargetMcuPartNo(project);
	    AppNum = McuFactory.getSeletorInfoByPartNo(1,McuNo).getCoreNum();
	    return AppNum;
	}
	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {

		// The tab's control is the scroller, not comp; comp becomes its content only in
		// initializeFrom.
		scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		

		comp = new Composite(scrolledComposite, SWT.NONE);
		setControl(scrolledComposite);
		GridLayout layout = new GridLayout();
		comp.setLayout(layout);
		LaunchUIPlugin.getDefault().getWorkbench().getHelpSystem()
				.setHelp(getControl(), "org.eclipse.cdt.launch.launch_configuration_dialog_main_tab");

		createVerticalSpacer(comp, 1);
		
		createProjectGroup(comp, 1);
		
		
		// Creates only the empty container for the rows, because the number of rows depends on the
		// configuration that initializeFrom receives later.
		createExeFileGroup(comp, 1, 1);
		if (fIncludeBuildSettings) {
			createBuildOptionGroup(comp, 1);
		}
		createVerticalSpacer(comp, 1);
		if (fSpecifyCoreFile) {
			createCoreFileGroup(comp, 1);
		}

		
		
		LaunchUIPlugin.setDialogShell(parent.getShell());
		
		// Releases the images when the parent goes away; dispose calls disposeImage too, and the
		// null and isDisposed checks make the second call do nothing.
		parent.addDisposeListener(e-> {disposeImage();});
	}

	private void disposeImage() {
		if (checkImage != null && !checkImage.isDisposed()) {
			checkImage.dispose();
			checkImage = null;
		}

		if (uncheckImage != null && !uncheckImage.isDisposed()) {
			uncheckImage.dispose();
			uncheckImage = null;
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		disposeImage();
	}

	/**
	 * Builds a zero-margin, single-column container, so each row's label, program composite and
	 * button composite stack vertically; the rows are added by createExeFile.
	 */
	protected void createExeFileGroup(Composite parent, int colSpan, int Num) {
		
		mainComp = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		mainComp.setLayout(mainLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		mainComp.setLayoutData(gd);
	}
	
	// collect the core index of each application, falling back to the cores of the core map
	protected ArrayList<String> getCoreIndexList(ILaunchConfiguration config){
		// single core
		if(AppNum <= 1) return null;
		
		// Entry i is the core index for application i.
		ArrayList<String> CoreIndexList = new ArrayList<String>();
		boolean needUpdatebyCoreMap = false;
		
		for(int i=0; i<AppNum; i++){
			String storedCoreIndex = DebugUtil.getAttribute(config, "com.cyralix.debug.launch.coreIndex", i);
			// Stops at the first application whose core index is already stored; when that is
			// application 0, the list comes back empty, which createExeFile takes as the signal to
			// read every stored index.
			if(storedCoreIndex != null && !storedCoreIndex.equals("")) break;
			String ApplicationStr = DebugUtil.getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, i);
			// The partial list is discarded here too, so the core map fallback starts from empty.
			if(ApplicationStr == null || ApplicationStr.equals("")){
				CoreIndexList.clear();
				needUpdatebyCoreMap = true;
			    break;
			}
			// The core index is derived from the program; an empty result means it is unknown, so
			// the core map fallback is used.
			String CoreIndexStr = DebugUtil.getCoreIndexFromProgram(ApplicationStr, config);
			if(CoreIndexStr.equals("")){
				CoreIndexList.clear();
				needUpdatebyCoreMap = true;
				break;
			}
			
			CoreIndexList.add(CoreIndexStr);		
		}
		
		// The fallback gives application i the i-th key of CoreInfoMap; for example, with a map
		// holding core A then core B, application 0 gets A and application 1 gets B.
		if(needUpdatebyCoreMap){
			Set<String> Cores = CoreInfoMap.keySet();		
			for (String Core:Cores) {
				CoreIndexList.add(Core);	
			}
			return CoreIndexList;
		}
		return CoreIndexList;
	}
	
	// get select Core suffix string
	private String getSelectedCoreIndex(){
		// Appends the AP index of each activated core, found by its activation button label; for
		// example, activated cores with AP indices 0 and 2 give " -port 0 2". This relies on the
		// buttons that exist only for multi-core rows.
		String portCmdString = " -port";
		for (CApplication cApplication : fCApplications) {
			if(cApplication.isfIsActivated()){
				CoreInfo SelectCoreInfo = CoreInfoMap.get(cApplication.getfActivationButton().getText());
				portCmdString += " " + SelectCoreInfo.getAPIndex();
			}
		}		
		
		return portCmdString;
	}
	
	// update arguments with port
	protected void  updateCmdParaPort(ILaunchConfiguration configuration){
		// single core don't process
		if(AppNum<=1) return;
		
		try {
			// The rewrite applies only when the server attribute names the GDLink GDB server,
			// which is also the default when the attribute is absent.
			String mode = configuration.getAttribute("com.cyralix.debug.gdlink.server",
					DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString());
			if(mode.contains(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())){
				String newSelectedCore = getSelectedCoreIndex();
				String CMDPara = configuration.getAttribute("com.cyralix.debug.launch.serverParam", "");
				if(CMDPara.contains(" -port")){
					String oldPara = CMDPara;
					// Everything from " -port" up to the next " -" option is replaced. For
					// example, "x -port 0 1 -speed 4" with " -port 1" becomes "x -port 1 -speed
					// 4"; if no option follows, the rest of the old string is dropped.
					int startIndex = oldPara.indexOf(" -port");
					CMDPara = oldPara.substring(0, startIndex) + newSelectedCore;
					// keep the options following the old port arguments
					String afterPort = oldPara.substring(startIndex+6);
					if(afterPort.contains(" -")){
						int endIndex = afterPort.indexOf(" -");
						CMDPara = CMDPara + afterPort.substring(endIndex);
					}						
				}else {
					// With no port option present, the new one is appended at the end.
					CMDPara = CMDPara + newSelectedCore;
				}
				((ILaunchConfigurationWorkingCopy) configuration).setAttribute("com.cyralix.debug.launch.serverParam", CMDPara);
			}
		}catch (CoreException e) {
			// On failure the server parameters are left as they were.
			e.printStackTrace();
		}			
	}
	
	/**
	 * Program text and the three row buttons are usable only while the row is activated. Colours
	 * and images change only for activable rows, because single-core rows have no activation
	 * button.
	 */
	protected void updateAppWidgetState(CApplication cApplication){
		Boolean debugIsActivated =  cApplication.isfIsActivated();
		cApplication.getfAppProgText().setEditable(debugIsActivated);
		
		if(cApplication.isfIsActivable()) {
			if(debugIsActivated){									
				cApplication.getfActivationButton().setBackground(comp.getDisplay().getSystemColor(SWT.COLOR_GREEN));	
				cApplication.getfActivationButton().setImage(checkImage);	
			}else{
				cApplication.getfActivationButton().setBackground(comp.getDisplay().getSystemColor(SWT.COLOR_RED));	
				cApplication.getfActivationButton().setImage(uncheckImage);	
			}
		}			
		
		cApplication.getfAppVariablesButton().setEnabled(debugIsActivated);
		cApplication.getfAppSearchButton().setEnabled(debugIsActivated);
		cApplication.getfAppBrowseButton().setEnabled(debugIsActivated);
	}
			
	protected void createExeFile(Composite mainComp, int Num, ILaunchConfiguration config){
		
		ArrayList<String> CoreIndexList = getCoreIndexList(config);
		
		boolean readStoredCoreIndex = false;
		// True when no derived list exists; the core index for each application is then read from
		// the stored attribute instead.
		if(CoreIndexList == null || CoreIndexList.size()==0)  readStoredCoreIndex = true;
		
		// Each row adds three children to mainComp: a label, a composite holding the activation
		// button and the program text, and a composite holding the variables, search and browse
		// buttons.
		for(int i=0; i < Num; i++){	
			CApplication cApplication = new CApplication();			
			cApplication.setfIndex(i);
			// Rows get an activation button only when there is more than one core.
			cApplication.setfIsActivable(Num > 1);		
			fCApplications.add(cApplication);	
			
			// C Application name label
			Label fProgLabel = new Label(mainComp, SWT.NONE);
			fProgLabel.setText(LaunchMessages.CMainTab_C_Application);
			cApplication.setfAppProgLabel(fProgLabel);
			gd = new GridData();
			fProgLabel.setLayoutData(gd);
			
			// Composite of program name and button 
			Composite progComp = new Composite(mainComp, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			progComp.setLayout(layout);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			progComp.setLayoutData(gd);
			progComp.setFont(comp.getFont());			  
			
			if(cApplication.isfIsActivable()){
				// core activation button
				
				String CoreIndex = "";
				if(readStoredCoreIndex){
					CoreIndex = DebugUtil.getAttribute(config, "com.cyralix.debug.launch.coreIndex", i);					
				}else {
					// A derived index is written back, which requires config to be a working copy;
					// it becomes the button label that updateAppSelection stores later.
					CoreIndex = CoreIndexList.get(i);
					DebugUtil.setAttribute((ILaunchConfigurationWorkingCopy)config, "com.cyralix.debug.launch.coreIndex", CoreIndex, i);
				}
				
				String debugIsActivatedStr = "";
				debugIsActivatedStr = DebugUtil.getAttribute(config, "com.cyralix.debug.launch.debugIsActivated", i);
				// A missing activation flag defaults to activated and is stored, so every core
				// starts enabled in a new configuration.
				if(debugIsActivatedStr.equals("")){
					debugIsActivatedStr = "true";
					DebugUtil.setAttribute((ILaunchConfigurationWorkingCopy)config, "com.cyralix.debug.launch.debugIsActivated", "true", i);
				}
				Boolean debugIsActivated = false;
				// Only the exact text "true" counts as activated.
				if(debugIsActivatedStr.equals("true"))
					debugIsActivated = true;
				cApplication.setfIsActivated(debugIsActivated);
				
				Button fActivationButton;
				if(debugIsActivated){
					// The button label is the core index, which getSelectedCoreIndex and
					// updateAppSelection read back.
					fActivationButton = createPushButton(progComp, CoreIndex, checkImage);									
				}
				else {
					fActivationButton = createPushButton(progComp, CoreIndex, uncheckImage);
				}
				
				cApplication.setfActivationButton(fActivationButton);		
				fActivationButton.setToolTipText("Activate/Deactivate the program");
				GridData gd = new GridData();
				fActivationButton.setLayoutData(gd);
				// Button monitor
				fActivationButton.addSelectionListener(new SelectionListener() {	
					@Override
					public void widgetSelected(SelectionEvent e) {
						Boolean preState = cApplication.isfIsActivated();	
						cApplication.setfIsActivated(!preState);
						updateAppWidgetState(cApplication);						
						updateLaunchConfigurationDialog();
						// Called after the activation flag is toggled, so the rebuilt port list
						// reflects the new selection. The configuration last shown is cast to a
						// working copy inside the call.
						updateCmdParaPort(fConfig);
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});	
			}			
			
			// program name
			Text fProgText = new Text(progComp, SWT.SINGLE | SWT.BORDER);
			cApplication.setfAppProgText(fProgText);		
			gd = new GridData(GridData.FILL_HORIZONTAL);
			fProgText.setLayoutData(gd);
			// Every edit of the program name triggers revalidation of the dialog.
			fProgText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent evt) {
					updateLaunchConfigurationDialog();
				}
			});
		
	
			// Composite for button
			Composite buttonComp = new Composite(mainComp, SWT.NONE);
			GridLayout layout1 = new GridLayout(3, false);	   
			layout1.marginHeight = 0;
			layout1.marginWidth = 0;
			buttonComp.setLayout(layout1);
			gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
			buttonComp.setLayoutData(gd);
			buttonComp.setFont(comp.getFont());
					    
			// Variables Button
			Button variablesButton = createVariablesButton(buttonComp, LaunchMessages.CMainTab_Variables, fProgText);
			cApplication.setfAppVariablesButton(variablesButton);
			
			// Search button
			Button fSearchButton = createPushButton(buttonComp, LaunchMessages.CMainTab_Search, null);
			// The row index stored on the button tells the handler which row to fill, since all
			// rows share the handler code.
			fSearchButton.setData(i);
			cApplication.setfAppSearchButton(fSearchButton);		
			fSearchButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					handleSearchButtonSelected((Integer)fSearchButton.getData());
					updateLaunchConfigurationDialog();
				}
			});
			
			// Browse Button
			Button browseForBinaryButton = createPushButton(buttonComp, LaunchMessages.Launch_common_Browse_2, null);
			cApplication.setfAppBrowseButton(browseForBinaryButton);
			browseForBinaryButton.setData(i);
			browseForBinaryButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					// A cancelled dialog returns null, which leaves the program name unchanged.
					String text = handleBrowseButtonSelected(LaunchMessages.CMainTab2_Application_Selection, (Integer)browseForBinaryButton.getData());
					if (text != null) {
						fProgText.setText(text);
						}
					updateLaunchConfigurationDialog();
				}
			});	
			
			// Runs after all widgets of the row exist, because it touches the text and all three
			// buttons.
			updateAppWidgetState(cApplication);
		}	
	}

	/**
	 * Any element that is not a binary is replaced by its C project. The configuration is then
	 * named after the project plus the active build configuration, for example "app Debug", made
	 * unique by generateName.
	 */
	protected void initializeProgramName(ICElement cElement, ILaunchConfigurationWorkingCopy config) {
		Object o = cElement;
		boolean renamed = false;
		if (!(o instanceof IBinary)) {
			o = ((ICElement) o).getCProject();
		}

		String buildConfigName = null;
		// It doesn't make sense to set a default name if there is no associated
		// project
		if (o instanceof ICProject) {
			IProject project = ((ICElement) o).getCProject().getProject();

			String name = project.getName();

			ICProjectDescription projDes = CCorePlugin.getDefault().getProjectDescription(project);
			if (projDes != null) {
				buildConfigName = projDes.getActiveConfiguration().getName();
				name += " " + buildConfigName;
			}

			name = getLaunchConfigurationDialog().generateName(name);
			config.rename(name);
			renamed = true;
		}
		IBinary binary = null;
		if (o instanceof ICProject) {
			// The first binary's project-relative path goes into the plain program attribute; each
			// later binary goes into the attribute for its array index through ToolUtil.
			IBinary[] bins = getBinaryFiles((ICProject)o);
			if((bins != null) && (bins.length >= 1)) {
				for(int i=0; i<bins.length; i++) {
					binary = bins[i];
					if( binary != null ) {
						String path = binary.getResource().getProjectRelativePath().toOSString();	
	
						if (i==0){
							config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, path);
						}else{
							try {	
								ToolUtil.setAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, path, i);
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
	
						if (!renamed) {
							String name = binary.getElementName();
							int index = name.lastIndexOf('.');
							if (index > 0) {
								name = name.substring(0, index);
							}
	
							name = getLaunchConfigurationDialog().generateName(name);
							config.rename(name);
							renamed = true;
						}
					}
				}
			}
		} else if (o instanceof IBinary) {
			binary = (IBinary) o;
		}
		
		// When a binary was passed, the configuration is named after that binary's project.
		if (!renamed) {
			String name = getLaunchConfigurationDialog().generateName(
					((ICElement) o).getCProject().getElementName());
			config.rename(name);
		}
	}
	
	private void initializeImage() {
		// The images are made once and reused by later initializations.
		if(AppNum > 1 && checkImage == null) {
			// The paths are resolved through the plugin's Activator.
			String checkImagePath = "icons/check16/checkbox_checked.png";
			String uncheckImagePath = "icons/check16/checkbox_unchecked.png";	
			checkImage = Activator.getImageDescriptor(checkImagePath).createImage();
			uncheckImage = Activator.getImageDescriptor(uncheckImagePath).createImage();		
		}
	}

	public void initializeFrom(ILaunchConfiguration config) {		
		// Kept so the activation buttons, whose listeners have no configuration argument, can
		// update the configuration last shown.
		fConfig = config;
		//Get MCU select the AppNum at first to judge the tab show status		
		IProject project = DebugUtil.getCurProject(config);
		String McuNo = AdapterUtils.getTargetMcuPartNo(project);
	    // The field must be set before initializeImage and the row rebuild, since both depend on
	    // it.
	    AppNum = McuFactory.getSeletorInfoByPartNo(1,McuNo).getCoreNum();
		
		initializeImage();		
		
		// check map
		if (AppNum > 0){
			CoreInfoMap = DebugUtil.getCoreInfo(config);
			// The rows are built on the first initialization and rebuilt when the core count
			// differs from the rows built; otherwise later calls reuse the existing rows.
			if(fCApplications.size() != AppNum){
				// Old rows are disposed first so mainComp holds only the rows of the current core
				// count.
				for (Control row : mainComp.getChildren()) {
					row.dispose();
				}
				fCApplications.clear();
				createExeFile(mainComp, AppNum, config);
			}			
		} else {
			// With no cores the map is emptied and no rows are built.
			CoreInfoMap.clear();		
		}	

		filterPlatform = getPlatform(config);
		updateProjectFromConfig(config);
		updateProgramFromConfig(config);
		updateCoreFromConfig(config);
		updateBuildOptionFromConfig(config);
		
		// Runs after any rebuild so the scrollable area matches the current rows.
		scrolledComposite.setContent(comp);
		scrolledComposite.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	// load the program name of each application from the configuration
	protected void updateProgramFromConfig(ILaunchConfiguration config) {
		if (fProjText != null) {
			// Fills at most MAXAppNum rows and stops at the number of rows built; nothing is
			// filled while the project text field is absent.
			for( int i = 0; i < MAXAppNum; i++ ) {				
				if( i >= fCApplications.size() ) return;
				String programName = DebugUtil.getAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, i);
				if(fCApplications.get(i).getfAppProgText() != null)
					fCApplications.get(i).getfAppProgText().setText(programName);
			}
		}		
	}
	
	/**
	 * Opens a file dialog preset to the row's current text; it returns the chosen path, or null
	 * when cancelled.
	 */
	protected String handleBrowseButtonSelected(String title, int index) {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
		fileDialog.setText(title);
		fileDialog.setFileName(fCApplications.get(index).getfAppProgText().getText());
		return fileDialog.open();
	}
		
	/**
	 * Only non-empty names of activated rows are compared, trimmed and with backslashes turned
	 * into slashes, so "bin\app.elf" and "bin/app.elf" count as the same. Returns false at the
	 * first duplicate.
	 */
	private boolean checkSameProgramName(){
		ArrayList<String> ProgTextList = new ArrayList<String>();
		for(int i=0; i<fCApplications.size(); i++ ) {
			String ProgramName = fCApplications.get(i).getfAppProgText().getText().trim();
			if(!ProgramName.equals("") && fCApplications.get(i).isfIsActivated()){
				ProgramName = ProgramName.replace("\\", "/");
				if(ProgTextList.size()>0 && ProgTextList.contains(ProgramName)) return false;
				ProgTextList.add(ProgramName);
			}
		}
		return true;
	}
	
	/**
	 * Returns true with zero or one row, since a single row cannot be deactivated; with more rows,
	 * at least one must be activated.
	 */
	protected boolean checkHasAcvicatedDebug(){
		boolean fHasAcviced = false;
		if (fCApplications.size() > 1) {
			for( int i = 0; i < fCApplications.size(); i++ ) 
			if(fCApplications.get(i).isfIsActivated()){
				fHasAcviced = true;
				break;
			}
			return fHasAcviced;
		}
		return true;
	}
	
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		setMessage(null);

		if (!fDontCheckProgram) {
			
			if(!checkSameProgramName()){
				setErrorMessage("two or more programs specified are the same");
				return false;
			}
			
			if(!checkHasAcvicatedDebug()){
				setErrorMessage("Requires at least one program activated");
				return false;				
			}
			
			// Expects fCApplications to hold AppNum rows, as initializeFrom ensures; deactivated
			// rows are not checked.
			for( int i = 0; i < AppNum; i++ ) {
				if(fCApplications.get(i).isfIsActivated()){
					String programName = fCApplications.get(i).getfAppProgText().getText().trim();
					
					try {
				        IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
				            // If substitution fails, the raw text is checked instead.
				            programName = manager.performStringSubstitution(programName);				        
				        } catch (CoreException e) {
				        //ignore it
				    }			
					if (programName.length() == 0) {
						setErrorMessage(LaunchMessages.CMainTab_Program_not_specified);
						return false;
					}
					if (programName.equals(".") ||programName.equals("..")){
						setErrorMessage(LaunchMessages.CMainTab_Program_does_not_exist);
						return false;
					}
					IPath exePath = new Path(programName); 

					// Absolute paths are checked on disk; relative paths must name a file inside
					// the open project from the project field.
					if (exePath.isAbsolute()) {
						File executable = exePath.toFile();
						if (!executable.exists()) {
							setErrorMessage(LaunchMessages.CMainTab_Program_does_not_exist);
							return false;
						}
						if (!executable.isFile()) {
							setErrorMessage(LaunchMessages.CMainTab_Selection_must_be_file);
							return false;
						}
					}else {
						String projectName = fProjText.getText().trim();
						if (projectName.length() == 0) {
							setErrorMessage(LaunchMessages.CMainTab_Project_not_specified);
							return false;
						}
						IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
						if (!project.exists()) {
							setErrorMessage(LaunchMessages.Launch_common_Project_does_not_exist);
							return false;
						}
						if (!project.isOpen()) {
							setErrorMessage(LaunchMessages.CMainTab_Project_must_be_opened);
							return false;
						}
						if(!(project.getFile(programName).exists())) {
							setErrorMessage(LaunchMessages.CMainTab_Program_does_not_exist);
							return false;
						}
					}
				}
			}
		}
		// The core file is checked only when the field exists and is non-empty; an existing
		// directory is also accepted.
		if (fCoreText != null) {
			String coreName = fCoreText.getText().trim();
			if (!coreName.equals("")) {
				try {
					IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
					coreName = manager.performStringSubstitution(coreName, false);
				} catch (CoreException e) {
					setErrorMessage(e.getMessage());
					return false;
				}
				coreName = coreName.trim(); 
				File filePath = new File(coreName);
				if (!filePath.isDirectory() && !filePath.exists()) {
					setErrorMessage(LaunchMessages.CMainTab2_File_does_not_exist);
					return false;
				}
			}
		}
		return true;
	}
		
	/**
	 * Needs a project. The upper list shows binary file names, with the run icon for executables;
	 * the lower list shows the CPU, le or be, a dash and the full path. The chosen binary's
	 * project-relative path goes into row index.
	 */
	protected void handleSearchButtonSelected(int index) {
		if (getCProject() == null) {
			MessageDialog.openInformation(getShell(), LaunchMessages.CMainTab_Project_required, LaunchMessages.CMainTab_Enter_project_before_searching_for_program);
			return;
		}
		ILabelProvider programLabelProvider= new CElementLabelProvider() {
            @Override
			public String getText(Object element) {
				if (element instanceof IBinary) {
					IBinary bin = (IBinary)element;
					StringBuilder name = new StringBuilder();
					name.append(bin.getPath().lastSegment());
					return name.toString();
				}
				return super.getText(element);
            }
			
			@Override
			public Image getImage(Object element) {
				if (element instanceof ICElement) {
					ICElement celement = (ICElement) element;
					if (celement.getElementType() == ICElement.C_BINARY) {
						IBinary belement = (IBinary) celement;
						if (belement.isExecutable()) {
							return DebugUITools.getImage(IDebugUIConstants.IMG_ACT_RUN);
						}
					}
				}
				return super.getImage(element);
			}
        };
        
		ILabelProvider qualifierLabelProvider= new CElementLabelProvider() {
            @Override
			public String getText(Object element) {
				if (element instanceof IBinary) {
					IBinary bin = (IBinary)element;
					StringBuilder name = new StringBuilder();
					name.append(bin.getCPU()).append(bin.isLittleEndian() ? "le" : "be" ); //$NON-NLS-2$
					name.append(" - ");
					name.append(bin.getPath().toString());
					return name.toString();
				}
				return super.getText(element);
            }
        };

        TwoPaneElementSelector dialog= new TwoPaneElementSelector(getShell(), programLabelProvider,
                qualifierLabelProvider);
        dialog.setElements(getBinaryFiles(getCProject()));
		dialog.setMessage(LaunchMessages.CMainTab_Choose_program_to_run); 
        dialog.setTitle(LaunchMessages.CMainTab_Program_Selection); 
        dialog.setUpperListLabel(LaunchMessages.Launch_common_BinariesColon); 
        dialog.setLowerListLabel(LaunchMessages.Launch_common_QualifierColon);
        dialog.setMultipleSelection(false);
        if (dialog.open() == Window.OK) {
            IBinary binary = (IBinary) dialog.getFirstResult();
            fCApplications.get(index).getfAppProgText().setText(binary.getResource().getProjectRelativePath().toString());
        }
	}

	/**
	 * Stores each row's activation flag and button label as its core index; this applies only to
	 * multi-core configurations, since single rows have no button.
	 */
	private void updateAppSelection(ILaunchConfigurationWorkingCopy config){	
		if(AppNum > 1){
			for( int i = 0; i < fCApplications.size(); i++ ) {
				CApplication cApplication = fCApplications.get(i);
				DebugUtil.setAttribute(config, "com.cyralix.debug.launch.debugIsActivated", String.valueOf(cApplication.isfIsActivated()), i);
				DebugUtil.setAttribute(config, "com.cyralix.debug.launch.coreIndex", cApplication.getfActivationButton().getText(), i);
			}
		}
	}
	
	/**
	 * Program names are written per index, the plain attribute for index 0 and indexed attributes
	 * through ToolUtil for the rest.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		ICProject cProject = getCProject();
		if(cProject != null && cProject.exists()) {
			config.setMappedResources(new IResource[] {cProject.getProject()});
		} else {
			config.setMappedResources(null);
		}
		
		boolean hasSetDefault = false;

		// Only the first activated application gets serverstart true. For example, activation
		// flags false, true, true give serverstart false, true, false; a single core always gets
		// true.
		for( int i = 0; i < AppNum; i++ ) {
			try {
				String debugIsActivatedStr = "";			
				// The activation flag is read from the widgets, the same state updateAppSelection
				// stores below, so a toggle affects serverstart on this apply.
				debugIsActivatedStr = String.valueOf(fCApplications.get(i).isfIsActivated());			
				
				if( i == 0 ) {
					if(AppNum == 1){
						config.setAttribute( "com.cyralix.debug.launch.serverstart", true );
					}else if(AppNum > 1){
						if(debugIsActivatedStr.equals("true") || debugIsActivatedStr.equals("1")){
							config.setAttribute( "com.cyralix.debug.launch.serverstart",  true);
							hasSetDefault = true;
						}else {
							config.setAttribute( "com.cyralix.debug.launch.serverstart",  false);
						}					
					}
					config.setAttribute( ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
							fCApplications.get(i).getfAppProgText().getText() );
				}else{
					if( hasSetDefault) {
						ToolUtil.setAttribute(config, "com.cyralix.debug.launch.serverstart", false, i);
					} else {
						if(debugIsActivatedStr.equals("true") || debugIsActivatedStr.equals("1")){
								ToolUtil.setAttribute(config, "com.cyralix.debug.launch.serverstart", true, i);
								hasSetDefault = true;
						}else {
							ToolUtil.setAttribute(config, "com.cyralix.debug.launch.serverstart", false, i);
						}	
					}
					
					ToolUtil.setAttribute(config, ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
									fCApplications.get(i).getfAppProgText().getText(), i );
					
				}
			}catch (CoreException e) {
				e.printStackTrace();
			}
		}		
		
		// Activation and core indices are stored before the port rewrite. updateCmdParaPort reads
		// the same widget state and requires config to be a working copy.
		updateAppSelection(config);
		updateCmdParaPort(config);
		
		// The core count is stored so other launch code can read how many indexed applications
		// exist.
		config.setAttribute( "com.cyralix.debug.launch.corecount", AppNum);
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjText.getText());
		if (fCoreText != null) {
			config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH, fCoreText.getText());
			config.setAttribute("org.eclipse.cdt.dsf.gdb.POST_MORTEM_TYPE", getSelectedCoreType());
		}
	}	
}
