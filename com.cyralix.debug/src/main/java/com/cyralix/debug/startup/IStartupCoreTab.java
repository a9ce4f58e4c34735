/*
 * Declares what a startup tab component exposes to its owner: loading from and validating against
 * a launch configuration, its top-level composite, the owning StartupTab, and the saved program
 * name. It also gives direct access to each of its SWT widgets. Returning the widgets themselves
 * lets callers read or change them without further accessors.
 */
package com.cyralix.debug.startup;

import com.cyralix.debug.ui.StartupTab;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public interface IStartupCoreTab {

    public void initializeFrom(ILaunchConfiguration config);

    /**
     * Reports only a boolean; this contract carries no error message.
     */
    public boolean isValid(ILaunchConfiguration config);

    public Composite getComposite();

    public StartupTab getfStartupTab();

    public Composite getfComp();

    public Text getfInitCommands();

    public Button getfDoFirstReset();

    public Text getfFirstResetType();

    public Button getfDoSecondReset();

    public Text getfSecondResetType();

    public Button getfLoadExecutable();

    public Text getfImageFileName();

    public Button getfImageFileBrowseWs();

    public Button getfImageFileBrowse();

    public Text getfImageOffset();

    public Button getfLoadSymbols();

    public Text getfSymbolsFileName();

    public Button getfSymbolsFileBrowseWs();

    public Button getfSymbolsFileBrowse();

    public Text getfSymbolsOffset();

    public Button getfSetPcRegister();

    public Text getfPcRegister();

    public Button getfSetStopAt();

    public Text getfStopAt();

    public Text getfRunCommands();

    public Button getfDoContinue();

    public Button getfUseProjectBinaryForImage();

    public Button getfUseFileForImage();

    public Button getfUseProjectBinaryForSymbols();

    public Button getfUseFileForSymbols();

    public Label getfImageOffsetLabel();

    public Label getfSymbolsOffsetLabel();

    public Label getfProjBinaryLabel1();

    public Label getfProjBinaryLabel2();

    public String getfSavedProgName();

    /**
     * getfIndex and setfIndex form a read/write pair for one int, and no range is declared here.
     */
    public int getfIndex();

    public void setfIndex(int index);
}
