/*
 * Builds the Debug tab of an Eclipse launch configuration and keeps its widgets and the stored
 * configuration attributes in step. createControl lays out SWT groups for the debugger choice,
 * core ID, GDB server connection, a stack of per-server option panels, other options, the download
 * address, connect options and the GDB client path. Eclipse then calls setDefaults to seed a new
 * configuration, initializeFrom to copy stored attributes into the widgets, and performApply to
 * write widget state back under string keys. The fields fConfiguration, mbsType, McuNo and
 * coreType are shared state: they are filled while a configuration is loaded and read by every
 * listener, so createControl must run first and a configuration must be loaded before any listener
 * fires. Work that depends on the chosen debugger goes to the AbstractDebugServer that
 * GdbServerFactory returns for the debugger combo's text.
 */
package com.cyralix.debug.ui;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.adapter.TargetAdapter;
import com.cyralix.adapter.jlink.JLinkOperation;
import com.cyralix.debug.AbstractDebugServer;
import com.cyralix.debug.Activator;
import com.cyralix.debug.GdbServerFactory;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.constants.DebugConstants;
import com.cyralix.venustool.TargetOSInfo;
import com.cyralix.venustool.xmlparse.CPNChangeXmlParse;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Create debug page
 */
public class DebugTab extends AbstractLaunchConfigurationTab {

    /**
     * The configuration last passed to setDefaults or initializeFrom. Listeners cast it to
     * ILaunchConfigurationWorkingCopy when calling UpdateGroup, so they need it to be a working
     * copy, or the cast throws ClassCastException.
     */
    private ILaunchConfiguration fConfiguration;
    private Text fGdbServerPort;
    private Text fApValue;
    protected int CoreNum = 0;
    private Text fGdbServerExeLoc;
    private Button fGdbServerBrowseButton;
    private Text fServerIpAddress;
    private Combo fDbgCombo;
    private Button fIDEBrowseButton;
    private Text fIDEText;
    private Button fInterfaceSwd;
    private Button fInterfaceJtag;
    private Text fSpeedRate;
    private Button fCodeinRAM;
    private Text fDevice;
    private Combo fGDLinkDebuggerServerCombo;
    private Button fConnectUnderResetButton;
    /**
     * Toolchain type of the current project, set by updateMcuNoandToolchainPath or by
     * initializeFrom. A RISCV value forces the JTAG interface and selects the RISC-V GDB init
     * commands.
     */
    private TargetAdapter.MbsType mbsType;
    /**
     * Device part number. It is taken from the device attribute after CPNChangeXmlParse.getNewCPN,
     * or from the project when that attribute is empty, with null turned into an empty string. The
     * fDevice modify listener also overwrites it with whatever is typed.
     */
    private String McuNo;
    /**
     * Core type read from the project by updateMcuNoandToolchainPath. getJlinkServerStartupArgs
     * rewrites it in place, so later reads see the trimmed form.
     */
    private String coreType;
    /**
     * Check box whose state performApply stores as the NON_STOP attribute. It is enabled only
     * while GDLinkGDBServer is selected on an OS whose name contains "win"; otherwise it is
     * cleared and disabled.
     */
    private Button btnEnableLiveExpress;
	/**
	 * Holds the SRAM download address that performApply stores as sramCodeAddress. initializeFrom
	 * fills it with a default when the attribute is empty.
	 */
	private Text sramDownloadAddress;
	private Button fGdbClientBrowseButton;
	/**
	 * GDB client executable path. initializeFrom disables it and its browse button when a path can
	 * be computed from the project toolchain.
	 */
	private Text fGdbClientExeLoc;

	
	/**
	 * Widgets are built later, in createControl, so every widget field stays null until then and
	 * no other method may run first.
	 */
	protected DebugTab() {
	}

	@Override
    public String getName() {
	    return Messages.DebugTab_Name;
    }

	@Override
    public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Registering the root composite as the tab's control lets Eclipse show and dispose the
		// whole tab; every group below is a child of it.
		setControl(comp);
		GridLayout layout = new GridLayout();
		comp.setLayout(layout);
		GridLayoutFactory.swtDefaults().applyTo(comp);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(comp);
		Group group = new Group(comp, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		group.setLayout(layout1);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
        group.setText(Messages.DebugTab_DebuggerGroup_Text);

		Composite comp1 = new Composite(group, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 5;
		layout2.marginHeight = 0;
		comp1.setLayout(layout2);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp1.setLayoutData(gd1);

		Label label = new Label(comp1, SWT.NONE);
        label.setText(Messages.DebugTab_DebuggerLabel_Text);

		// The items are the keys of GdbServerFactory.getServerMap. The combo text is later passed
		// to getServer as the key everywhere, so each item must match a map key exactly.
		fDbgCombo = new Combo(comp1, SWT.READ_ONLY|SWT.DROP_DOWN);			
	    Set<String> set = GdbServerFactory.getServerMap().keySet();
	    Iterator<String> iterator = set.iterator();
	    while (iterator.hasNext()) {
		    fDbgCombo.add(iterator.next());
	    }
	    if (!iterator.toString().equals("")) { //$NON-NLS-1$
    	    // Selecting the first entry gives getServer a usable key before any configuration is
    	    // loaded, because showSubView and the listeners read fDbgCombo.getText().
    	    fDbgCombo.select(0);
	    }
		
		// Core ID
		Composite comp2 = new Composite(group, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 5;
		layout3.marginHeight = 0;
		comp2.setLayout(layout3);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		comp2.setLayoutData(gd2);
		Label label1 = new Label(comp2, SWT.NONE);
        label1.setText(Messages.DebugTab_CoreIDLabel_Text);

		Composite idComp = new Composite(comp2, SWT.NONE);
		GridLayout layout4 = new GridLayout();
		layout4.numColumns = 3;
		layout4.marginHeight = 0;
		layout4.marginWidth = 0;
		idComp.setLayout(layout4);
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning numColumns - 1 (5 - 1 = 4) columns lets the label and this composite fill one
		// five-column row together.
		gd3.horizontalSpan = ((GridLayout)comp2.getLayout()).numColumns - 1; 
		idComp.setLayoutData(gd3);	
		fIDEText = new Text(idComp, SWT.SINGLE|SWT.BORDER);
		gd3 = new GridData();
		gd3.widthHint = 120;
		fIDEText.setLayoutData(gd3);	
		fIDEBrowseButton = new Button(idComp, SWT.NONE);
        fIDEBrowseButton.setText(Messages.DebugTab_ScanButton_Text);
        fIDEBrowseButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				// The Scan button asks the target for its core ID through getCoreID. A null or
				// empty answer clears the field and opens an information dialog, unlike the other
				// callers, which clear the field without a message.
				String CoreIDStr = getCoreID();
				if (CoreIDStr != null && !CoreIDStr.isEmpty()) {
					fIDEText.setText(CoreIDStr);
				} else {
					fIDEText.setText(""); //$NON-NLS-1$
					MessageDialog.openInformation(
					        Display.getCurrent().getActiveShell(),
                            Messages.DebugTab_ErrorDialog_Title,
					        Messages.DebugTab_ReadCoreID_FailMessage);
				}
			}
		});

		// The call order sets the vertical order of the groups. createOtherSettingsControl also
		// adds the other-config and download groups, so the tab reads: debugger, GDB server,
		// server options stack, other config, download config, connect option, GDB client.
		createGdbServerGroup(comp);
		createOtherSettingsControl(comp);
		createConnectOptionGroup(comp);
		createGdbClientGroup(comp);
	}

    /**
     * Lays out one three-column row: label, path text and Browse button. Editing the path only
     * schedules a dialog update; the value is read later by performApply.
     */
    private void createGdbClientGroup(Composite parent) {
    	Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);

        group.setText(Messages.DebugTab_GDBClientSetupGroup_Text);

		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 3;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);

        Label label1 = new Label(comp, SWT.NONE);
        label1.setText(Messages.DebugTab_GDBClientExecutableLabel_Text);
        
        fGdbClientExeLoc = new Text(comp, SWT.SINGLE|SWT.BORDER);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        fGdbClientExeLoc.setLayoutData(gd2);
        
        fGdbClientBrowseButton = new Button(comp, SWT.NONE);
        fGdbClientBrowseButton.setText(Messages.DebugTab_BrowseButton_Text);
        
        fGdbClientExeLoc.addModifyListener(new ModifyListener() {

			@Override
            public void modifyText(ModifyEvent arg0) {
				// scheduleUpdateJob comes from AbstractLaunchConfigurationTab and runs a deferred
				// dialog update, so fast typing does not revalidate on every key.
				scheduleUpdateJob();
			}});
        
        fGdbClientBrowseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The shared browse routine also runs its JLink check here, because that check
                // depends only on the stored debugger attribute, not on which field is being
                // browsed.
                browseButtonSelected(Messages.DebugTab_SelectGDBClientDialog_Title, fGdbClientExeLoc);
            }
        });
    }

	/**
	 * Group that holds one option panel per debug server. Its StackLayout shows only the panel
	 * chosen by showSubView.
	 */
	private Group settings_group;
	private StackLayout settings_layout;

	/**
	 * Puts the option panel of the server keyed by the current debugger combo text on top of the
	 * stack. Calling layout() is needed; without it the StackLayout keeps showing the previous
	 * panel.
	 */
	private void showSubView() {
		settings_layout.topControl = GdbServerFactory.getServer(fDbgCombo.getText()).getControl();
		settings_group.layout();
	}
	
	/**
	 * A single full-width check box. Its enabled state is managed by
	 * doGDLinkDebuggerServerChanged, and performApply stores its selection as connectUnderReset.
	 */
	private void createConnectOptionGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);

        group.setText(Messages.DebugTab_ConnectConfigGroup_Text);

		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);
		
		fConnectUnderResetButton = new Button(comp, SWT.CHECK);
        fConnectUnderResetButton.setText(Messages.DebugTab_ConnectUnderReset_Text);
		GridData gd2 = new GridData();
		// Spanning every column of the one-column grid, with a width hint of 300, keeps the label
		// text from being cut short.
		gd2.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns;
		gd2.widthHint = 300;
		fConnectUnderResetButton.setLayoutData(gd2);
		fConnectUnderResetButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				scheduleUpdateJob();
			}
		});
	}
	
	/**
	 * Builds a five-column grid in which each row is a label plus a control spanning the other
	 * four columns. The listeners for the debugger combo are added here rather than in
	 * createControl because they touch widgets that are created in this method.
	 */
	private void createGdbServerGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
        group.setText(Messages.DebugTab_GDBServerSetupGroup_Text);

		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 5;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);

		Label label1 = new Label(comp, SWT.NONE);
        label1.setText(Messages.DebugTab_IPAddressLabel_Text);

		fServerIpAddress = new Text(comp, SWT.SINGLE|SWT.BORDER);
		GridData gd2 = new GridData();
		gd2.widthHint = 60;
		gd2.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns - 1;
		fServerIpAddress.setLayoutData(gd2);

		Label label2 = new Label(comp, SWT.NONE);
        label2.setText(Messages.DebugTab_PortLabel_Text);

		fGdbServerPort = new Text(comp, SWT.SINGLE | SWT.BORDER);
		GridData gdPort = new GridData();
		gdPort.widthHint = 60;
		gdPort.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns - 1;
		fGdbServerPort.setLayoutData(gdPort);

		Label label3 = new Label(comp, SWT.NONE);
        label3.setText(Messages.DebugTab_APLabel_Text);

		fApValue = new Text(comp, SWT.SINGLE | SWT.BORDER);
		GridData gd3 = new GridData();
		gd3.widthHint = 60;
		gd3.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns - 1;
		fApValue.setLayoutData(gd3);

		// Unlike the other fields, AP value edits refresh the dialog at once instead of scheduling
		// a deferred update.
		fApValue.addModifyListener(new ModifyListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			@Override
            public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	
		Label label4 = new Label(comp, SWT.NONE);
        label4.setText(Messages.DebugTab_DeviceLabel_Text);

		Composite deviceComp = new Composite(comp, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 2;
		layout2.marginHeight = 0;
		deviceComp.setLayout(layout2);
		GridData gd4 = new GridData(GridData.FILL_HORIZONTAL);
		gd4.horizontalSpan = ((GridLayout)comp.getLayout()).numColumns - 1; 
		deviceComp.setLayoutData(gd4);	
		
		fDevice = new Text(deviceComp, SWT.SINGLE|SWT.BORDER);
		gd4 = new GridData();
		gd4.widthHint = 120;
		fDevice.setLayoutData(gd4);	
		
		fCodeinRAM = new Button(deviceComp, SWT.CHECK);
        fCodeinRAM.setText(Messages.DebugTab_CodeInRAM_Text);
		gd4 = new GridData();
		gd4.horizontalIndent = 20;
		gd4.widthHint = 120;
		fCodeinRAM.setLayoutData(gd4);
		
		Label label5 = new Label(comp, SWT.NONE);
        label5.setText(Messages.DebugTab_InterfaceLabel_Text);

		Composite interfaceComp = new Composite(comp, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 2;
		layout3.marginHeight = 0;
		interfaceComp.setLayout(layout3);
		GridData gd5 = new GridData(GridData.FILL_HORIZONTAL);
		gd5.horizontalSpan = ((GridLayout)comp.getLayout()).numColumns - 1; 
		interfaceComp.setLayoutData(gd5);	

		fInterfaceSwd = new Button(interfaceComp, SWT.RADIO);
        fInterfaceSwd.setText(Messages.DebugTab_SWD_Text);
		gd5 = new GridData();
		gd5.widthHint = 60;
		fInterfaceSwd.setLayoutData(gd5);

		fInterfaceJtag = new Button(interfaceComp, SWT.RADIO);
        fInterfaceJtag.setText(Messages.DebugTab_JTAG_Text);
		gd5 = new GridData();
		gd5.widthHint = 60;
		fInterfaceJtag.setLayoutData(gd5);

		Label label6 = new Label(comp, SWT.NONE);
        label6.setText(Messages.DebugTab_SpeedRateLabel_Text);

		fSpeedRate = new Text(comp, SWT.SINGLE | SWT.BORDER);
		GridData gd6 = new GridData();
		gd6.widthHint = 120;
		gd6.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns - 1;
		fSpeedRate.setLayoutData(gd6);
		// Initial speed text. initializeFrom replaces it with the speedRate attribute, whose
		// default is the same "4000".
		fSpeedRate.setText("4000"); //$NON-NLS-1$
		
		Label label7 = new Label(comp, SWT.NONE);
        label7.setText(Messages.DebugTab_GDBServerLabel_Text);

		fGDLinkDebuggerServerCombo = new Combo(comp, SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData gd7 = new GridData();
		gd7.widthHint = 120;
		gd7.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns - 1; 
		fGDLinkDebuggerServerCombo.setLayoutData(gd7);	
		// Starting list only. doDebuggerChanged and initializeFrom clear and rebuild the list
		// according to the chosen debugger.
		fGDLinkDebuggerServerCombo.add(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString());
		fGDLinkDebuggerServerCombo.add(DebugConstants.GDLinkDebuggerServerEnum.Openocd.toString());
		
		
		Label label8 = new Label(comp, SWT.NONE);
        label8.setText(Messages.DebugTab_ExeLocationLabel_Text);

		Composite composite6 = new Composite(comp, SWT.NONE);
		GridLayout layout6 = new GridLayout();
		layout6.numColumns = 3;
		layout6.marginHeight = 0;
		layout6.marginWidth = 0;
		composite6.setLayout(layout6);
		GridData gd8 = new GridData(GridData.FILL_HORIZONTAL);
		gd8.horizontalSpan = ((GridLayout)comp.getLayout()).numColumns - 1; 
		composite6.setLayoutData(gd8);	
		fGdbServerExeLoc = new Text(composite6, SWT.SINGLE|SWT.BORDER);
		gd8 = new GridData(GridData.FILL_HORIZONTAL);
		fGdbServerExeLoc.setLayoutData(gd8);	
		fGdbServerBrowseButton = new Button(composite6, SWT.NONE);
        fGdbServerBrowseButton.setText(Messages.DebugTab_BrowseButton_Text);

		fDbgCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Switching the debugger rewrites the stored configuration and most widgets in
				// doDebuggerChanged. The core ID is then read again because getCoreID depends on
				// the debugger and interface; a null answer just clears the field.
				doDebuggerChanged(fDbgCombo.getText());
				scheduleUpdateJob();
				String CoreIDStr = getCoreID();
				if (CoreIDStr != null) {
					fIDEText.setText(CoreIDStr);
				} else {
					fIDEText.setText(""); //$NON-NLS-1$
				}
			}
		});
		
		fGDLinkDebuggerServerCombo.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Applies the new server's path, port, panel and option states, then schedules a
				// dialog update so the new values are validated.
				doGDLinkDebuggerServerChanged(fGDLinkDebuggerServerCombo.getText());
				scheduleUpdateJob();

			}
		});
		
		fGdbServerExeLoc.addModifyListener(new ModifyListener() {

			@Override
            public void modifyText(ModifyEvent arg0) {
				scheduleUpdateJob();
			}
		});

		fCodeinRAM.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				scheduleUpdateJob();
			}
		});
		
		fGdbServerBrowseButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				browseButtonSelected(Messages.DebugTab_SelectGDBServerDialog_Title, fGdbServerExeLoc);
			}
		});
		
		fDevice.addModifyListener(new ModifyListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			@Override
            public void modifyText(ModifyEvent e) {
				// Keeping McuNo in step with the typed device means later calls to
				// doDebuggerChanged and getJlinkServerStartupArgs use the edited name. The server
				// panel is then refreshed with the current server, interface, device and speed.
				McuNo = fDevice.getText();
				
				scheduleUpdateJob();
				
				GdbServerFactory
						.getServer(fDbgCombo.getText())
						.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,fGDLinkDebuggerServerCombo.getText(), getInterfaceStr(),fDevice.getText(),fSpeedRate.getText());
				
				if(fDbgCombo.getText().equalsIgnoreCase(DebugConstants.debuggerEnum.JLink.toString())){
		
				}
				
			}
		});
		
		// SWT radio buttons also send a selection event when they lose the selection, so this runs
		// on every change of the pair. The core ID is read again because getCoreID passes the
		// interface to TargetAdapter.readMcuID.
		fInterfaceSwd.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				scheduleUpdateJob();
				
				String CoreIDStr = getCoreID();
				if (CoreIDStr != null) {
					fIDEText.setText(CoreIDStr);
				} else {
					fIDEText.setText(""); //$NON-NLS-1$
				}
				
				// The literal "swd" is passed rather than getInterfaceStr, so the panel is told
				// SWD even when this event comes from SWD being deselected.
				GdbServerFactory
						.getServer(fDbgCombo.getText())
						.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,fGDLinkDebuggerServerCombo.getText(), "swd",fDevice.getText(),fSpeedRate.getText());
			}
		});
			
		fInterfaceJtag.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				scheduleUpdateJob();
				String CoreIDStr = getCoreID();
				if (CoreIDStr != null) {
					fIDEText.setText(CoreIDStr);
				} else {
					fIDEText.setText(""); //$NON-NLS-1$
				}
				// Mirrors the SWD listener with the literal "jtag". Both listeners run when the
				// selection moves between the two radios.
				GdbServerFactory
						.getServer(fDbgCombo.getText())
						.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,fGDLinkDebuggerServerCombo.getText(), "jtag",fDevice.getText(),fSpeedRate.getText());
			}
		});
		
		// Every keystroke in the speed field pushes the whole current state to the server panel,
		// so the panel never lags behind the text.
		fSpeedRate.addModifyListener(new ModifyListener() {

			@Override
            public void modifyText(ModifyEvent arg0) {
				scheduleUpdateJob();
				GdbServerFactory
						.getServer(fDbgCombo.getText())
						.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,fGDLinkDebuggerServerCombo.getText(), getInterfaceStr(),fDevice.getText(),fSpeedRate.getText());
			}});
		
	}
	
	/**
	 * Treats any state other than SWD selected as JTAG, including neither radio being selected.
	 * This differs from the other readers in this class, which yield an empty string in that case.
	 */
	private String getInterfaceStr(){
		String Interface ="";
		if(fInterfaceSwd.getSelection()){
			Interface ="swd";
		}else{
			Interface ="jtag";
		}

		return Interface;
	}
	
	/**
	 * Every registered server builds its own panel into settings_group and receives this tab. Only
	 * the panel picked by showSubView is visible at a time.
	 */
	private void createOtherSettingsControl(Composite parent) {
		settings_group = new Group(parent, SWT.NONE);
		settings_layout = new StackLayout();
		settings_group.setLayout(settings_layout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(settings_group);
        settings_group.setText(Messages.DebugTab_GDBServerOtherOptionsGroup_Text);
		// INHERIT_DEFAULT makes the stacked server panels take the group's background instead of
		// drawing their own.
		settings_group.setBackgroundMode(SWT.INHERIT_DEFAULT);
		for (AbstractDebugServer serv : GdbServerFactory.getServerMap().values()) {
			serv.createControl(settings_group, this);
		}
		// These two groups are created after the stack so they appear below it in the parent's
		// grid.
		createOtherControl(parent);
		createDownloadConfigGroup(parent);
	}

	private void createOtherControl(Composite parent){
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		group.setLayout(layout1);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
        group.setText(Messages.DebugTab_OtherConfigGroup_Text);

		Composite comp1 = new Composite(group, SWT.NONE);
		GridLayout layout3 = new GridLayout();
		layout3.numColumns = 5;
		layout3.marginHeight = 0;
		comp1.setLayout(layout3);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp1.setLayoutData(gd1);
		btnEnableLiveExpress = new Button(comp1, SWT.CHECK);
		btnEnableLiveExpress.setText(Messages.DebugTab_NonStopMode_Text);
		// The check box only schedules an update; performApply copies its state into NON_STOP.
		btnEnableLiveExpress.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
            public void widgetSelected(SelectionEvent e) {
				scheduleUpdateJob();
			}
		});
	}
	
    /**
     * One label and text in a five-column grid. The starting address is overwritten by
     * initializeFrom, which also disables the field for devices other than the checked family.
     */
    private void createDownloadConfigGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        group.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);
        group.setText(Messages.DebugTab_DownloadConfigGroup_Text);
        Composite comp = new Composite(group, SWT.NONE);
        GridLayout layout1 = new GridLayout();
        layout1.numColumns = 5;
        layout1.marginHeight = 0;
        comp.setLayout(layout1);
        GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(gd1);
        
        Label label1 = new Label(comp, SWT.NONE);
        label1.setText(Messages.DebugTab_SramDownloadAddressLabel_Text);
        sramDownloadAddress = new Text(comp, SWT.SINGLE | SWT.BORDER);
        sramDownloadAddress.setText("0x20000000");
       
    }

	private void doDebuggerChanged(String text) {
		String debuggerName = ""; //$NON-NLS-1$
		try {
			// The new choice is compared with the stored jtagDevice attribute, case-insensitively.
			// Picking the debugger that is already stored returns at once, so the server settings
			// are not reset.
			debuggerName = fConfiguration.getAttribute("com.cyralix.debug.launch.jtagDevice", "");
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		if (debuggerName.equalsIgnoreCase(text)) {
			return;
		}
		// For GDLink the server combo is unlocked and rebuilt with its two choices, and the stored
		// server is selected again.
		if (text.equalsIgnoreCase(DebugConstants.debuggerEnum.GDLink
				.toString())) {
			fGDLinkDebuggerServerCombo.setEnabled(true);
			
			String GDLinkDebuggerServer = ""; //$NON-NLS-1$
			try {
				GDLinkDebuggerServer = fConfiguration.getAttribute("com.cyralix.debug.gdlink.server", ""); //$NON-NLS-1$
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}
			// remove(0) called length times empties the list, since each removal moves the next
			// item to index 0.
			int length = fGDLinkDebuggerServerCombo.getItems().length;
			for(int i=0;i<length;i++){
				fGDLinkDebuggerServerCombo.remove(0); 
			}
			
			length = fGDLinkDebuggerServerCombo.getItems().length; 
			fGDLinkDebuggerServerCombo
					.add(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer
							.toString());
			fGDLinkDebuggerServerCombo
					.add(DebugConstants.GDLinkDebuggerServerEnum.Openocd
							.toString());
			
			
			// A stored JGDBServer value, which belongs to the other debugger branch, is mapped to
			// GDLinkGDBServer so that it matches an item. For example, going back from JLink to
			// GDLink selects GDLinkGDBServer.
			if(!GDLinkDebuggerServer.equals("") && GDLinkDebuggerServer.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer
					.toString())){
				GDLinkDebuggerServer= DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer
						.toString();
			}
			
			// When no item equals the stored value, for example when it is empty, nothing is
			// selected here and the server text read further down is empty.
			for(int i=0;i<fGDLinkDebuggerServerCombo.getItemCount();i++){
				if(fGDLinkDebuggerServerCombo.getItem(i).equals(GDLinkDebuggerServer)){
					 fGDLinkDebuggerServerCombo.select(i);
					 showSubView();
					 doGDLinkDebuggerServerChanged(GDLinkDebuggerServer);
				}
			}

			
		} else {
			// Any other debugger gets a single locked JGDBServer entry, and its path and panel are
			// set up by doJLinkDebuggerServerChanged.
			int length = fGDLinkDebuggerServerCombo.getItems().length;
			for(int i=0;i<length;i++){
				fGDLinkDebuggerServerCombo.remove(0); 
			}

			length = fGDLinkDebuggerServerCombo.getItems().length; 

			fGDLinkDebuggerServerCombo.add(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer
					.toString());
			fGDLinkDebuggerServerCombo.select(0);
			fGDLinkDebuggerServerCombo.setEnabled(false);
			doJLinkDebuggerServerChanged(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer
					.toString());
		}

		showSubView();
		String DebuggerServerText = fGDLinkDebuggerServerCombo.getText();
		try {
			// All changes go into a working copy of fConfiguration and are saved by doSave at the
			// end of this try block; a CoreException skips the save and is only logged.
			ILaunchConfigurationWorkingCopy copy = fConfiguration.getWorkingCopy();
			String ServerArgs = "";
			try {
				// This first value is always replaced below. For example, with McuNo "ABC" on
				// RISCV the result is "-device ABC -speed 500 -if jtag".
				ServerArgs = "-device "+McuNo+" -speed 500 -if "+copy.getAttribute("com.cyralix.debug.launch.interface", "");
			} catch (CoreException e1) {
				LogManager.getInstance().logThrowable("GDLogTest", e1);
			}

			// RISCV targets get JTAG only: SWD is disabled and deselected. Every other toolchain
			// re-enables SWD and selects it.
			if(mbsType == TargetAdapter.MbsType.RISCV){
				fInterfaceSwd.setEnabled(false);
				fInterfaceSwd.setSelection(false);
				fInterfaceJtag.setSelection(true);
				ServerArgs = "-device "+McuNo+" -speed 500 -if jtag";
			}else{
				fInterfaceSwd.setEnabled(true);
				fInterfaceSwd.setSelection(true);
				fInterfaceJtag.setSelection(false);
				ServerArgs = "-device "+McuNo+" -speed 500 -if swd";
			}
			
			// The server's defaults are written first and then read back with initializeFrom, so
			// its panel shows the freshly reset values.
			GdbServerFactory.getServer(fDbgCombo.getText()).setDefaults(copy,mbsType,DebuggerServerText,ServerArgs);
			GdbServerFactory.getServer(fDbgCombo.getText()).initializeFrom(
					copy,
					mbsType,
					DebuggerServerText,ServerArgs);
			copy.doSave();
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		showSubView();
		// The server's default port is shifted through getDefaultPortByCoreOrder before it is
		// shown, so the port depends on the core order of fConfiguration.
		String port = GdbServerFactory.getServer(fDbgCombo.getText()).getDefaultPortNumber();
		fGdbServerPort.setText(DebugUtil.getDefaultPortByCoreOrder(fConfiguration, port));

		String ServerPath = "";
		// Debugger names containing JLink take their path from jlink.location; all others take it
		// from openocd.location. A NullPointerException here is logged and leaves the path empty.
		if(text.contains(DebugConstants.debuggerEnum.JLink.toString())){
			try {
				ServerPath = fConfiguration.getAttribute("com.cyralix.debug.jlink.location", "");
			} catch (NullPointerException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}	
		}else{
			try {
				ServerPath = fConfiguration.getAttribute("com.cyralix.debug.openocd.location", "");
			} catch (NullPointerException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}
		}
		// An empty path, or GDLinkGDBServer, makes the server compute the location, with the
		// stored path passed as the last argument.
		if (ServerPath.equalsIgnoreCase("") 
				|| DebuggerServerText.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())){
			ServerPath = GdbServerFactory.getServer(fDbgCombo.getText()).getServerLocation(mbsType, McuNo,  "",ServerPath);
		}

		// The path is shown only if it contains the current server combo text, case-sensitively;
		// otherwise the field keeps its earlier text.
		if(ServerPath.contains(fGDLinkDebuggerServerCombo.getText())) {
			fGdbServerExeLoc.setText(ServerPath);	
		}
	}

	/**
	 * Case-sensitive substring test: it is true only when the path contains "plugins", "Tools" and
	 * "OpenOCD". For example ".../plugins/x/Tools/OpenOCD/bin/openocd" is true, while a path with
	 * lowercase "openocd" only is false.
	 */
	public boolean isOpenocdInEB(String ServerPath){
		
		if(ServerPath.contains("plugins") && ServerPath.contains("Tools")&& ServerPath.contains("OpenOCD")){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Applies a change of the server combo: it picks the executable path, the default port and the
	 * panel contents, and it enables or disables connect-under-reset and the non-stop box to match
	 * the server.
	 */
	private void doGDLinkDebuggerServerChanged(String text) {
		String ServerPath = ""; //$NON-NLS-1$
		try {
			ServerPath = fConfiguration.getAttribute("com.cyralix.debug.openocd.location", ""); //$NON-NLS-1$
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}

		String debuggerServerText = fGDLinkDebuggerServerCombo.getText();

		// The stored openocd.location is replaced by a server-computed location when it is empty,
		// does not mention the server name (case-insensitive), belongs to GDLinkGDBServer, or
		// matches isOpenocdInEB. The location is looked up using the combo text, not the text
		// argument.
		if (ServerPath.equalsIgnoreCase("") //$NON-NLS-1$
				|| !ServerPath.toLowerCase().contains(text.toLowerCase()) 
				|| debuggerServerText.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())
				|| isOpenocdInEB(ServerPath)) {
			ServerPath = GdbServerFactory.getServer(fDbgCombo.getText()).getServerLocation(mbsType,
					McuNo, debuggerServerText, ""); 
		}
		
		boolean liveExpressEnable = false;
		
		if (text.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())) {
			// Each server has its own base port string, "5099" here and "3333" below, which
			// getDefaultPortByCoreOrder adjusts by core order.
			String port = "5099"; //$NON-NLS-1$
			fGdbServerPort.setText(DebugUtil.getDefaultPortByCoreOrder(fConfiguration, port));
			// The interface string stays empty if neither radio is selected. Only this branch
			// passes an interface; the other branch always passes an empty one.
			String interfaceStr = "";
			if (fInterfaceSwd.getSelection())
				interfaceStr  = "swd";
			else if (fInterfaceJtag.getSelection())
				interfaceStr  = "jtag";
			GdbServerFactory
					.getServer(fDbgCombo.getText())
					.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration, text,interfaceStr, fDevice.getText(),fSpeedRate.getText());

			liveExpressEnable = true;
			fConnectUnderResetButton.setEnabled(true);
			
		} else {
			String port = "3333"; //$NON-NLS-1$
			fGdbServerPort.setText(DebugUtil.getDefaultPortByCoreOrder(fConfiguration, port));
			
			GdbServerFactory
			.getServer(fDbgCombo.getText())
			.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration, text ,"", fDevice.getText(),fSpeedRate.getText());

			// Disabling the box also clears it, so performApply stores connectUnderReset as false
			// for servers that are not GDLinkGDBServer.
			fConnectUnderResetButton.setEnabled(false);
			fConnectUnderResetButton.setSelection(false);
			
		}
		
		// Non-stop needs both GDLinkGDBServer and an os.name containing "win". In every other case
		// the box is cleared, so NON_STOP is applied as false.
		if(liveExpressEnable == true && System.getProperty("os.name").toLowerCase().contains("win")) {
			btnEnableLiveExpress.setEnabled(true);
		}else {
			btnEnableLiveExpress.setSelection(false);
			btnEnableLiveExpress.setEnabled(false);
		}
		fGdbServerExeLoc.setText(ServerPath);
		// The chosen path goes into both the text field and TargetAdapter's shared server path, so
		// the two agree until the user edits the field.
		TargetAdapter.setServerPath(ServerPath);
	}

	/**
	 * Sets up the single JGDBServer entry used by non-GDLink debuggers: its executable path, the
	 * panel contents, and a permanently cleared non-stop box.
	 */
	private void doJLinkDebuggerServerChanged(String text) {
		String ServerPath = ""; //$NON-NLS-1$
		try {
			ServerPath = fConfiguration.getAttribute("com.cyralix.debug.openocd.location", ""); //$NON-NLS-1$
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}

		// The stored openocd.location is kept only when it is non-empty and contains the server
		// name, case-insensitively; otherwise the server computes a location.
		if (ServerPath.equalsIgnoreCase("") //$NON-NLS-1$
				|| !ServerPath.toLowerCase().contains(text.toLowerCase())) {
			ServerPath = GdbServerFactory.getServer(fDbgCombo.getText()).getServerLocation(mbsType,
					McuNo,fGDLinkDebuggerServerCombo.getText(), ""); 
		}
		
		if (text
				.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer.toString())) {	
			getJlinkServerStartupArgs();
			
			String interfaceStr = "";
			if (fInterfaceSwd.getSelection())
				interfaceStr  = "swd";
			else if (fInterfaceJtag.getSelection())
				interfaceStr  = "jtag";
			
			// An empty interface string is passed if neither radio is selected, the same rule as
			// in doGDLinkDebuggerServerChanged.
			GdbServerFactory
					.getServer(fDbgCombo.getText())
					.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,text, interfaceStr ,fDevice.getText(),fSpeedRate.getText());
			
		}
		
		fGdbServerExeLoc.setText(ServerPath);
		TargetAdapter.setServerPath(ServerPath);
		
		// This server never allows non-stop mode, so the box is cleared and locked whatever its
		// earlier state.
		btnEnableLiveExpress.setSelection(false);
		btnEnableLiveExpress.setEnabled(false);
	}
	
	private void browseButtonSelected(String title, Text text) {
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		dialog.setText(title);
		String path = text.getText().trim();
		// The dialog opens in the folder of the current text. For example "C:\tools\srv.exe" gives
		// the filter path "C:\tools"; text without a separator leaves the dialog's default folder.
		int lastSeparatorIndex = path.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(path.substring(0, lastSeparatorIndex));
		}
		
		// open() returns null when the dialog is cancelled, and the field is then left unchanged.
		path = dialog.open();	
		String debugger = ""; //$NON-NLS-1$
		try {
			debugger = fConfiguration.getAttribute("com.cyralix.debug.launch.jtagDevice",
					""); //$NON-NLS-1$
			// The check uses the stored jtagDevice attribute, not the combo. For a JLink debugger
			// and a chosen server file, a file that fails checkJlinkGDBServerFile shows a message
			// and returns before the field is touched; a valid one is also sent to
			// AdapterUtils.setServerPath.
			if(path != null && text == fGdbServerExeLoc && debugger.contains(DebugConstants.debuggerEnum.JLink.toString())){
				if(!JLinkOperation.checkJlinkGDBServerFile(path)){
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
                            Messages.DebugTab_ErrorDialog_Title,
                            Messages.DebugTab_SelectJLinkGDBServer_FailMessage);
					return;
				}
				AdapterUtils.setServerPath(path);
			}
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		String platformPath =null;
		if(path != null){
			// Forward slashes become the platform separator. On Windows "C:/a/b.exe" becomes
			// "C:\a\b.exe"; on Linux the text is unchanged.
			platformPath = path.replace("/", File.separator);
		}
		if (path != null)
			text.setText(platformPath);
	}

	@Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// fConfiguration is set even when the method returns early, so listeners still have a
		// configuration to work with.
		fConfiguration = configuration;
		if(DebugUtil.getCurProject(configuration) == null){
			return;
		}
		configuration.setAttribute("com.cyralix.debug.launch.useRemoteTarget", true);
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false);    

		// Defaults always come from the GDLink server, matching the jtagDevice value written
		// below.
		AbstractDebugServer curServer = GdbServerFactory.getServer(DebugConstants.debuggerEnum.GDLink.toString());
		
		// This must run before the lines below, because it sets mbsType and McuNo, which the init
		// commands and ServerArgs depend on.
		updateMcuNoandToolchainPath(configuration);
		
		// Automatically calculate and set GDB path
		String autoGdbPath = getAutoCalculatedGdbPath(configuration);
        // A toolchain-derived GDB path is stored only when one can be computed; otherwise
        // DEBUG_NAME is left as it was.
        if (autoGdbPath != null && !autoGdbPath.isEmpty()) {
            configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", autoGdbPath);
        }
        
        // RISCV gets the RISC-V init commands and JTAG; every other toolchain gets the shorter
        // command list and SWD.
        if(mbsType == TargetAdapter.MbsType.RISCV){
        	configuration.setAttribute("com.cyralix.debug.launch.initCommands", riscvInitCommands);
            configuration.setAttribute("com.cyralix.debug.launch.interface", DebugConstants.interfaceEnum.jtag.toString());
        }else{
        	configuration.setAttribute("com.cyralix.debug.launch.initCommands", armInitCommands);
            configuration.setAttribute("com.cyralix.debug.launch.interface", DebugConstants.interfaceEnum.swd.toString());
        }
        
		configuration.setAttribute("com.cyralix.debug.launch.codeinRAM","false"); //$NON-NLS-1$
		configuration.setAttribute("com.cyralix.debug.launch.sramCodeAddress","");
		configuration.setAttribute("com.cyralix.debug.launch.jtagDevice", DebugConstants.debuggerEnum.GDLink.toString());
		configuration.setAttribute("com.cyralix.debug.gdlink.server", DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString());
		configuration.setAttribute("com.cyralix.debug.launch.ipAddress", curServer.getDefaultIpAddress());
		// The default port string is parsed with Integer.parseInt, so a non-numeric value from the
		// server would throw NumberFormatException out of setDefaults.
		configuration.setAttribute("com.cyralix.debug.launch.portNumber", Integer.parseInt(DebugUtil.getDefaultPortByCoreOrder(configuration, curServer.getDefaultPortNumber())));
		configuration.setAttribute("com.cyralix.debug.launch.apValue", DebugUtil.getDefaultApValue(configuration));
		try {
			configuration.getAttribute("com.cyralix.debug.launch.corecount",1);
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);

		String ServerArgs = "";
		try {
			// The interface attribute was written just above. For example, McuNo "ABC" on ARM
			// yields "-device ABC -speed 500 -if swd".
			ServerArgs = "-device "+McuNo+" -speed 500 -if "+configuration.getAttribute("com.cyralix.debug.launch.interface", "");
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		curServer.setDefaults(configuration, mbsType,DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString(),ServerArgs);
		
	}

	@Override
    public void initializeFrom(ILaunchConfiguration configuration) {		
		fConfiguration = configuration;
		// With no project, nothing is loaded, and the widgets keep whatever they showed before.
		if(DebugUtil.getCurProject(configuration) == null){
			return;
		}
		try {
			String debugger = configuration.getAttribute("com.cyralix.debug.launch.jtagDevice",
					""); //$NON-NLS-1$
			
			// The debugger item must equal the stored value exactly; if none matches, the earlier
			// selection stays and drives every getServer call below.
			for (int i = 0; i < fDbgCombo.getItemCount(); i++) {
				if (fDbgCombo.getItem(i).equals(debugger)) {
					fDbgCombo.select(i);
					showSubView();
				}
			}

			// The IP address field always shows the server's default, not the stored ipAddress
			// attribute.
			fServerIpAddress.setText(GdbServerFactory.getServer(
					fDbgCombo.getText()).getDefaultIpAddress());
			fGdbServerPort.setText(DebugUtil.getDefaultPortByCoreOrder(configuration, GdbServerFactory.getServer(
					fDbgCombo.getText()).getDefaultPortNumber()));

	        String apValueAttr = ""; 
	        
			try {
	            apValueAttr = configuration.getAttribute("com.cyralix.debug.launch.apValue", ""); //$NON-NLS-1$
	        } catch (CoreException e) {
	        	LogManager.getInstance().logThrowable("GDLogTest", e);
	        }
	        
	        // An empty stored AP value falls back to DebugUtil.getDefaultApValue, so the field is
	        // never left blank by this step.
	        if (apValueAttr.equals("")) {
	        	apValueAttr = DebugUtil.getDefaultApValue(configuration);
	        }

			fApValue.setText(apValueAttr);

			String interfaceAttr = configuration.getAttribute("com.cyralix.debug.launch.interface", ""); 
			// An empty or unknown interface value falls back to SWD. Radios set in code do not clear
			// each other, so both are cleared first.
			fInterfaceSwd.setSelection(false);
			fInterfaceJtag.setSelection(false);
			if(interfaceAttr.equalsIgnoreCase(DebugConstants.interfaceEnum.swd.toString())){
				fInterfaceSwd.setSelection(true);
			}else if(interfaceAttr.equalsIgnoreCase(DebugConstants.interfaceEnum.jtag.toString())){
				fInterfaceJtag.setSelection(true);
			}else{
				fInterfaceSwd.setSelection(true);
			}
			
			fCodeinRAM.setSelection(DebugUtil.getCodeinRAMBooleanValue(configuration));
			
			String device = configuration.getAttribute("com.cyralix.debug.launch.device", "");
			// mbsType and coreType (which getJlinkServerStartupArgs reads for ARM) always come from
			// the project, McuNo only when the device attribute is empty. A non-empty device is
			// normalized by getNewCPN and written back, which again requires a working copy.
			IProject project = DebugUtil.getCurProject(configuration);
			mbsType = AdapterUtils.getToolChainType(project);
			coreType = AdapterUtils.getTargetMcuCoreType(project);
			if(device.equalsIgnoreCase("")){
				McuNo = AdapterUtils.getTargetMcuPartNo(project);
				if(McuNo == null){
					McuNo ="";
				}				
			}else{
				device = CPNChangeXmlParse.getNewCPN(device,false);
				McuNo = device;
				((ILaunchConfigurationWorkingCopy) configuration).setAttribute("com.cyralix.debug.launch.device", McuNo);
			}

			fDevice.setText(McuNo);
			String sramCodeAddress = configuration.getAttribute("com.cyralix.debug.launch.sramCodeAddress", "");
			// Device names containing "GD32H7" default to 0x24000000 with the field editable;
			// all others default to 0x20000000 with the field disabled. A stored non-empty address
			// is kept in both cases.
			if(McuNo.contains("GD32H7")) {
				sramDownloadAddress.setEnabled(true);
				if(sramCodeAddress.equals("")) {
					sramCodeAddress = "0x24000000";
				}
			}else {
				if(sramCodeAddress.equals("")) {
					sramCodeAddress = "0x20000000";
				}
				sramDownloadAddress.setEnabled(false);
			}
			sramDownloadAddress.setText(sramCodeAddress);

			String ServerArgs = "";
			try {
				// Here the speed is 4000, unlike the 500 used in doDebuggerChanged. For example
				// "-device ABC -speed 4000 -if swd".
				ServerArgs = "-device "+fDevice.getText()
				+" -speed 4000 -if "
				+configuration.getAttribute("com.cyralix.debug.launch.interface", "");
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}
	
			if(mbsType == TargetAdapter.MbsType.RISCV){
				fInterfaceSwd.setEnabled(false);
				fInterfaceSwd.setSelection(false);
				fInterfaceJtag.setSelection(true);
				ServerArgs = "-device "+fDevice.getText()+" -speed 4000 -if jtag";
			}else{
				fInterfaceSwd.setEnabled(true);
			}
			
			// The server is initialized with the server combo text as it is now, before the list
			// is rebuilt below.
			GdbServerFactory.getServer(fDbgCombo.getText()).initializeFrom(configuration,mbsType,fGDLinkDebuggerServerCombo.getText(),ServerArgs);
			
			if(debugger
					.equalsIgnoreCase(DebugConstants.debuggerEnum.GDLink.toString())){
				fGDLinkDebuggerServerCombo.setEnabled(true);
				
				String GDLinkDebuggerServer = ""; //$NON-NLS-1$
				GDLinkDebuggerServer = configuration.getAttribute("com.cyralix.debug.gdlink.server", ""); //$NON-NLS-1$

				int length = fGDLinkDebuggerServerCombo.getItems().length;
				for(int i=0;i<length;i++){
					fGDLinkDebuggerServerCombo.remove(0); 
				}
				
				length = fGDLinkDebuggerServerCombo.getItems().length; 
				
				fGDLinkDebuggerServerCombo
						.add(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer
								.toString());
				fGDLinkDebuggerServerCombo
						.add(DebugConstants.GDLinkDebuggerServerEnum.Openocd
								.toString());
				// Every match selects and applies that item, and every non-match selects and
				// applies the first item, so the last iteration sets the final choice. For a
				// stored "Openocd": i=0 gives GDLinkGDBServer, then i=1 matches and Openocd wins.
				// For a stored GDLinkGDBServer, both steps leave index 0 selected.
				for(int i=0;i<fGDLinkDebuggerServerCombo.getItemCount();i++){
					if(fGDLinkDebuggerServerCombo.getItem(i).equals(GDLinkDebuggerServer)){
						 fGDLinkDebuggerServerCombo.select(i);
						 showSubView();
						 doGDLinkDebuggerServerChanged(GDLinkDebuggerServer);
					}else{
						 fGDLinkDebuggerServerCombo.select(0);
						 showSubView();
						 doGDLinkDebuggerServerChanged(fGDLinkDebuggerServerCombo.getText());
					}
				}
			
			}else{
				// Non-GDLink debuggers show one locked JGDBServer entry, and non-stop is switched
				// off for them.
				int length = fGDLinkDebuggerServerCombo.getItems().length;
				for(int i=0;i<length;i++){
					fGDLinkDebuggerServerCombo.remove(0); 
				}

				length = fGDLinkDebuggerServerCombo.getItems().length; 
	
				fGDLinkDebuggerServerCombo.add(DebugConstants.GDLinkDebuggerServerEnum.JGDBServer
						.toString());
				fGDLinkDebuggerServerCombo.select(0);
				fGDLinkDebuggerServerCombo.setEnabled(false);
				btnEnableLiveExpress.setSelection(false);
				btnEnableLiveExpress.setEnabled(false);
			}

			// The stored path is used only to fill an empty field. The server-computed location
			// serves as the attribute default, so a missing attribute still gives a path.
			if(fGdbServerExeLoc.getText().equalsIgnoreCase("") ) {

				String ServerPath = ""; //$NON-NLS-1$
				if(debugger.contains(DebugConstants.debuggerEnum.JLink.toString())){
						ServerPath = configuration
								.getAttribute(
										"com.cyralix.debug.jlink.location",
										GdbServerFactory.getServer(
												fDbgCombo.getText())
												.getServerLocation(mbsType,
														McuNo, "", 
														fConfiguration.getAttribute("com.cyralix.debug.jlink.location", "")));

						// Only the JLink branch publishes the path to TargetAdapter here; the
						// other branch has already done so through doGDLinkDebuggerServerChanged.
						TargetAdapter.setServerPath(ServerPath);
				}else{
						ServerPath = configuration
						.getAttribute(
								"com.cyralix.debug.openocd.location",
								GdbServerFactory.getServer(
									fDbgCombo.getText())
									.getServerLocation(mbsType,
										McuNo, "", 
										fConfiguration.getAttribute("com.cyralix.debug.openocd.location", "")));
				}
				fGdbServerExeLoc.setText(ServerPath);
			}

			String DebuggerServerText = fGDLinkDebuggerServerCombo.getText();
			// GDLinkGDBServer always uses its default executable location
			if(DebuggerServerText.equalsIgnoreCase(DebugConstants.GDLinkDebuggerServerEnum.GDLinkGDBServer.toString())){
				
				String GDLinkServerPath = DebugUtil.getGDLinkGDBServerEXEPath();

				//Set GUI to the default location
				fGdbServerExeLoc.setText(GDLinkServerPath);
				
				((ILaunchConfigurationWorkingCopy) configuration).setAttribute("com.cyralix.debug.openocd.location", fGdbServerExeLoc.getText());

			}	

			// A missing attribute means connect-under-reset is off.
			fConnectUnderResetButton
					.setSelection(configuration.getAttribute("com.cyralix.debug.connectUnderReset", false));

			// A missing speed attribute gives "4000", the same as the field's starting text.
			String speedRate = configuration.getAttribute("com.cyralix.debug.speedRate", "4000");
			fSpeedRate.setText(speedRate);
			
			// Automatically calculate and set GDB path
            String autoGdbPath = getAutoCalculatedGdbPath(configuration);
            String currentConfigGdbPath = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "");
            // A computable toolchain GDB path overrides the stored DEBUG_NAME and locks the field
            // and its browse button. Otherwise the stored value is shown and left editable.
            if (autoGdbPath != null && !autoGdbPath.isEmpty()) {
                fGdbClientExeLoc.setText(autoGdbPath);
                fGdbClientExeLoc.setEnabled(false);
                fGdbClientBrowseButton.setEnabled(false);
            } else {
                fGdbClientExeLoc.setText(currentConfigGdbPath);
                fGdbClientExeLoc.setEnabled(true);
                fGdbClientBrowseButton.setEnabled(true);
            }
		} catch (CoreException e) {
			// A CoreException skips the rest of the try block and is logged. The core ID, non-stop
			// and panel steps below still run.
			Activator.getDefault().getLog().log(e.getStatus());
		}
		
		// The core ID is read from the target every time the tab loads, with the current debugger
		// and interface.
		String CoreIDStr = getCoreID();
		if (CoreIDStr != null) {
			fIDEText.setText(CoreIDStr);
		} else {
			fIDEText.setText(""); //$NON-NLS-1$
		}
	
		boolean enableNonStop = true;  
		try {
			// The non-stop flag is restored from NON_STOP, whose default is false; the preset true
			// is only used if the read fails.
			enableNonStop = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		// Live expressions is for GDLinkGDBServer only
		btnEnableLiveExpress.setSelection(enableNonStop);

		// Recomputes the interface the same way as doGDLinkDebuggerServerChanged, with an empty
		// string when neither radio is selected, so the final UpdateGroup sees the loaded state.
		String interfaceStr = "";
		if (fInterfaceSwd.getSelection())
			interfaceStr  = "swd";
		else if (fInterfaceJtag.getSelection())
			interfaceStr  = "jtag";
		
		GdbServerFactory
				.getServer(fDbgCombo.getText())
				.UpdateGroup((ILaunchConfigurationWorkingCopy) fConfiguration,fGDLinkDebuggerServerCombo.getText(), interfaceStr,fDevice.getText(),fSpeedRate.getText());

	}

	@Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Without a project, nothing is written, so the attributes keep their earlier values.
		if(DebugUtil.getCurProject(configuration) == null){
			return;
		}
		String dbgDevice = fDbgCombo.getText();
		configuration.setAttribute("com.cyralix.debug.launch.jtagDevice",dbgDevice);
		configuration.setAttribute("com.cyralix.debug.launch.ipAddress", fServerIpAddress.getText().trim());
		configuration.setAttribute("com.cyralix.debug.gdlink.server", fGDLinkDebuggerServerCombo.getText());
		
		try { 
			// A non-numeric port is stored as 0. For example " 3333 " becomes 3333, while "abc"
			// becomes 0.
			configuration.setAttribute("com.cyralix.debug.launch.portNumber", Integer.parseInt(fGdbServerPort.getText().trim()));
		} catch (NumberFormatException e) {
			configuration.setAttribute("com.cyralix.debug.launch.portNumber", 0);
		}
		configuration.setAttribute("com.cyralix.debug.launch.apValue", fApValue.getText().trim());
		
		// The executable path goes to openocd.location only for an exact GDLink match; every other
		// debugger stores it in jlink.location.
		if(dbgDevice.equals(DebugConstants.debuggerEnum.GDLink.toString())){
			configuration.setAttribute("com.cyralix.debug.openocd.location",fGdbServerExeLoc.getText());
		}else{
			configuration.setAttribute("com.cyralix.debug.jlink.location",fGdbServerExeLoc.getText());
		}
		// mbsType, McuNo and coreType are refreshed here, before getJlinkServerStartupArgs reads
		// them below.
		updateMcuNoandToolchainPath(configuration);
		
        configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", fGdbClientExeLoc.getText().trim());
		
		configuration.setAttribute("com.cyralix.debug.launch.device", fDevice.getText().trim());
		
		if(dbgDevice.equals(DebugConstants.debuggerEnum.JLink.toString())){
			// JLink gets a full server argument line. For example: "-port 2331 -s -device P
			// -endian little -speed 4000 -timeout 5000 -if swd".
			String serverParam = getJlinkServerStartupArgs();
			configuration.setAttribute("com.cyralix.debug.launch.serverParam",serverParam);
		}
		
		// If neither radio is selected, an empty interface string is stored.
		String interfaceStr = "";
		if(fInterfaceSwd.getSelection()){
			interfaceStr = DebugConstants.interfaceEnum.swd.toString();
		}else if(fInterfaceJtag.getSelection()){
			interfaceStr = DebugConstants.interfaceEnum.jtag.toString();
		}
		configuration.setAttribute("com.cyralix.debug.launch.interface",interfaceStr); //$NON-NLS-1$
		
		// The flag is stored as the string "true" or "false", which is the form setDefaults writes
		// as well.
		String codeinRAMStr = "";
		if(fCodeinRAM.getSelection()){
			codeinRAMStr = "true";
		}else if(!fCodeinRAM.getSelection()){
			codeinRAMStr = "false";
		}
		configuration.setAttribute("com.cyralix.debug.launch.codeinRAM",codeinRAMStr); 
		
		String sramCodeAddress = sramDownloadAddress.getText();
		configuration.setAttribute("com.cyralix.debug.launch.sramCodeAddress", sramCodeAddress);
	
		// capture console output into the project's debug log file
		configuration.setAttribute("org.eclipse.debug.ui.ATTR_APPEND_TO_FILE", true);
		
		IProject project = DebugUtil.getCurProject(configuration);
		// The log file name is appended to the project's absolute path with no separator added, so
		// DebugConstants.Debug_Log_FileName decides where the file lands.
		String file =  project.getLocation().makeAbsolute().toFile().getAbsolutePath() + DebugConstants.Debug_Log_FileName; 
		configuration.setAttribute("org.eclipse.debug.ui.ATTR_CAPTURE_IN_FILE", file);
		configuration.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", btnEnableLiveExpress.getSelection());
		configuration.setAttribute("com.cyralix.debug.connectUnderReset", fConnectUnderResetButton.getSelection());
		String speedRate = fSpeedRate.getText().trim();
		configuration.setAttribute("com.cyralix.debug.speedRate", speedRate);
		
		// The server writes its own attributes last, so it can overwrite anything set above.
		GdbServerFactory.getServer(fDbgCombo.getText()).performApply(configuration,mbsType);

	}

    /**
     * Public hook that refreshes the dialog immediately instead of scheduling a deferred update.
     */
    public void subPageChanged() {
		updateLaunchConfigurationDialog();
	}
	
	/**
	 * The three commands are joined with the platform line separator. setDefaults stores them as
	 * initCommands for RISCV projects.
	 */
	private static final String riscvInitCommands =
			"set mem inaccessible-by-default off" + System.lineSeparator()  
	        + "set arch riscv:rv32" + System.lineSeparator()
	        +"set remotetimeout 250";

	private static final String armInitCommands =
			"set mem inaccessible-by-default off";

	/**
	 * Builds the GDB client path from the project's toolchain path and prefix. For example, path
	 * "C:/tc/bin" with prefix "x-" gives "C:\tc\bin\x-gdb.exe" on Windows, and "C:/tc/bin/x-gdb"
	 * on Linux. A missing project, path or prefix gives null, and any other OS gives an empty
	 * string.
	 */
	private String getAutoCalculatedGdbPath(ILaunchConfiguration conf) {
        IProject project = DebugUtil.getCurProject(conf);
        if (project == null) {
            return null;
        }
        String toolchainPath = AdapterUtils.getToolChainPath(project);
        String toolchainPrefix = AdapterUtils.getToolChainPrefix(project);

        if (toolchainPath == null || toolchainPath.isEmpty() || toolchainPrefix == null || toolchainPrefix.isEmpty()) {
            return null;
        }
        String gdbName = "";
        if(TargetOSInfo.isWindows()) {
        	gdbName = toolchainPath+File.separator+toolchainPrefix+"gdb.exe";
        	gdbName = gdbName.replace("/","\\");
        } else if(TargetOSInfo.isLinux()) {
        	//for linux
        	gdbName = toolchainPath+File.separator+toolchainPrefix+"gdb";
        }
        return gdbName;
    }
	
	//Set toolchain type, Mcu No and core type
	public void updateMcuNoandToolchainPath(ILaunchConfigurationWorkingCopy conf){
		// Refreshes mbsType, McuNo and coreType from the project and the device attribute. A
		// non-empty device is normalized by getNewCPN and written back to conf; a missing project
		// leaves all three fields unchanged.
		IProject project = DebugUtil.getCurProject(conf);
		if(project == null) {
			return;
	 	}
		mbsType = AdapterUtils.getToolChainType(project);	
		if (project != null) {
			String device = "";
			try {
				device = conf.getAttribute("com.cyralix.debug.launch.device", "");
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}
			
			if(device.equalsIgnoreCase("")){
				McuNo = AdapterUtils.getTargetMcuPartNo(project);
				if(McuNo == null){
					McuNo ="";
				}				
			}else{
				device = CPNChangeXmlParse.getNewCPN(device,false);
				McuNo = device;
				conf.setAttribute("com.cyralix.debug.launch.device", McuNo);
			}
			// coreType is set on every call with a project, even when McuNo came from the
			// attribute.
			coreType = AdapterUtils.getTargetMcuCoreType(project);

		}
	}
	
	/**
	 * Reads the target's core ID through TargetAdapter.readMcuID for the project named in
	 * PROJECT_ATTR, the selected debugger and the interface. Anything other than SWD counts as
	 * JTAG, and the result may be null.
	 */
	public String getCoreID() {
		
		IProject project = null;
		try {
			// If the attribute cannot be read, project stays null and is passed on to readMcuID as
			// it is.
			project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(fConfiguration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "")); //$NON-NLS-1$
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		String gdbSel = fDbgCombo.getText();
    	String gdbInterface = ""; 
    	if (fInterfaceSwd.getSelection()){
    		gdbInterface  = DebugConstants.interfaceEnum.swd.toString();
    	}else {
    		gdbInterface = DebugConstants.interfaceEnum.jtag.toString();
    	}
		return TargetAdapter.readMcuID(project, gdbSel,gdbInterface);
	}
	public String getJlinkServerStartupArgs(){
		// The arguments always start with "-port 2331 -s", then add device, endianness, speed,
		// timeout and, if a radio is selected, the interface.
		String srvArgs ="";

			srvArgs += "-port 2331";
		
			srvArgs += " -s";
		
		if(mbsType== TargetAdapter.MbsType.ARM){
			// The text after the "ARMFamily" marker is kept. The nine-letter marker plus one more
			// character is skipped, so "ARMFamily.cortex-m4" becomes "cortex-m4". coreType must
			// already be set, or indexOf throws NullPointerException.
			if(coreType.indexOf("ARMFamily") > -1){
				coreType = coreType.substring(coreType.indexOf("ARMFamily")+10, coreType.length());
			}
		
			// The rewrite of cortex-m0 to cortex-m23 stays in the field. The device argument comes
			// from McuNo through getJlinkMCUPart in both branches.
			if(coreType.equalsIgnoreCase("cortex-m0")){
				coreType = "cortex-m23";
			}
			srvArgs +=" -device " + AdapterUtils.getJlinkMCUPart(McuNo);
		}else{
			srvArgs +=" -device " + AdapterUtils.getJlinkMCUPart(McuNo);
		}
		srvArgs += " -endian little";

		String speedRate = fSpeedRate.getText().trim(); 
		// The speed text is used verbatim. For example "4000" gives " -speed 4000 -timeout 5000".
		srvArgs += " -speed " + speedRate +" -timeout 5000";
		
		// With neither radio selected, no -if option is added.
		if(fInterfaceSwd.getSelection()){
			srvArgs += " -if " + DebugConstants.interfaceEnum.swd.toString();
		}else if(fInterfaceJtag.getSelection()){
			srvArgs += " -if " + DebugConstants.interfaceEnum.jtag.toString();
		}
		
		return srvArgs;
	}

}
