/*
 * Builds the Startup tab of a debug launch configuration. It shows a table whose row 0 holds the
 * main program's download and symbol settings and whose later rows list extra ELF bindings. Below
 * the table sit one per-core settings panel, or a tab folder of panels when the configuration
 * reports more than one core. initializeFrom rebuilds the core panels and reloads the fMain*
 * fields and fExtraElfBindings from the configuration. The Add, Edit and Remove buttons change
 * only those in-memory copies and call scheduleUpdateJob. performApply writes the main fields to
 * unsuffixed attributes and each core panel's widgets to attributes suffixed "_i" for cores after
 * the first. isValid checks the base tab, each activated core panel, the main image file and then
 * the extra binding, stopping at the first failure.
 */
package com.cyralix.debug.ui;

import com.cyralix.debug.messages.Messages;
import com.cyralix.debug.startup.ExtraElfBinding;
import com.cyralix.debug.startup.ExtraElfBindingDialog;
import com.cyralix.debug.startup.IStartupCoreTab;
import com.cyralix.debug.startup.IStartupTab;
import com.cyralix.debug.startup.MainElfEditDialog;
import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.logging.ide.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;

/***********************************************************************************************************************
 * Class : StartupTab extends AbstractLaunchConfigurationTab
 * Descrip: Startup tab of the debug launch configuration: per-core startup settings plus the main/extra ELF table
 *
 **********************************************************************************************************************/

@SuppressWarnings("restriction")
public class StartupTab extends AbstractLaunchConfigurationTab implements IStartupTab 
{
	/**
	 * Upper bound on extra bindings, checked by Add and by its enablement. loadExtraElfBindings
	 * and saveExtraElfBindings only ever handle a single binding (get(0)), so raising this also
	 * needs those methods changed.
	 */
	private static final int MAX_EXTRA_ELF_BINDINGS = 1;
  protected Composite fMainComp;
  protected Composite fTabComp;
  /**
   * Keyed by the tab name given to createCoreTab (binary name, or "Core i" when the name is
   * empty). performApply rebuilds the same name to find a panel, while isValid looks panels up by
   * the fBinaries entry itself.
   */
  protected Map<String, IStartupCoreTab> fmapCoreTab;
  /**
   * Binary names from DebugUtil.getBinaries, refreshed by doSetDefaults, updateWizardFromConfig
   * and performApply. Entry i belongs to core i and supplies its tab name.
   */
  protected List<String> fBinaries;

  // Main ELF Binding (root row, one per launch)
  private String  fMainProjectName    = "";
  private String  fMainProgramPath    = "";
  private boolean fMainDownload       = true;
  /**
   * These fields mirror the unsuffixed attributes of core 0. refreshExtraElfState fills them,
   * editMainElfBinding changes the six download/symbol values, and performApply writes them back.
   * fMainUseFile is stored inverted, as useProjBinaryForImage.
   */
  private boolean fMainUseFile        = false;
  private String  fMainImageFile      = "";
  private String  fMainDownloadOffset = "";
  private boolean fMainLoadSymbols    = true;
  private String  fMainSymbolAddress  = "";

/**
 * Extra ELF Bindings (at most MAX_EXTRA_ELF_BINDINGS)
 */
  private final List<ExtraElfBinding> fExtraElfBindings = new ArrayList<>();
  /**
   * Row 0 always shows the main ELF and row k+1 shows fExtraElfBindings.get(k). Every selection
   * index is converted to a list index by subtracting one.
   */
  private Table  fExtraElfTable;
  private Button fAddExtraElfButton;
  private Button fEditExtraElfButton;
  private Button fRemoveExtraElfButton;

  /**
   * Creates only the outer composite and the ELF group. The core panels are added later by
   * updateWizardFromConfig during initializeFrom, so they are laid out below the group. The map is
   * created here so initializeFrom can iterate it on the first call.
   */
  @Override
  public void createControl(Composite parent)
  {
    fMainComp = new Composite(parent, SWT.NONE);
    setControl(fMainComp);

    fMainComp.setLayout(new GridLayout());

    fmapCoreTab = new HashMap<>();

    // Add the Extra ELF Bindings group above the per-core sub-tabs
    createExtraElfGroup(fMainComp);
  }

  // ----- Extra ELF Bindings group -----

  private void createExtraElfGroup(Composite parent)
  {
    Group group = CompositeUtils.createGroup(
        parent, Messages.SwitchLanguageHandler_ExtraElfGroupTitle, SWT.NONE, GridData.FILL_HORIZONTAL);

    Composite comp = CompositeUtils.createComposite(
        group, SWT.NONE, GridData.FILL_HORIZONTAL, 2, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT);

    // Single-selection table; row 0 is the main ELF, the following rows are the extra bindings.
    fExtraElfTable = new Table(comp, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
    fExtraElfTable.setHeaderVisible(true);
    fExtraElfTable.setLinesVisible(true);
    GridData tableGd = new GridData(GridData.FILL_BOTH);
    tableGd.heightHint = 90;
    // The table spans two grid columns, so it sits on its own row and the button composite follows
    // beneath it.
    tableGd.horizontalSpan = 2;
    fExtraElfTable.setLayoutData(tableGd);

    // Column indices 0 to 3 are File, Build, Download and Load Symbols. rebuildExtraElfRows,
    // refreshExtraElfState and updateMainElfRowDisplay write cells by these indices, so reordering
    // columns means changing those calls too.
    TableColumn fileColumn = new TableColumn(fExtraElfTable, SWT.LEFT);
    fileColumn.setText(Messages.SwitchLanguageHandler_ExtraElfColumnFile);
    fileColumn.setWidth(220);

    TableColumn buildColumn = new TableColumn(fExtraElfTable, SWT.LEFT);
    buildColumn.setText(Messages.SwitchLanguageHandler_ExtraElfColumnBuild);
    buildColumn.setWidth(90);

    TableColumn downloadColumn = new TableColumn(fExtraElfTable, SWT.LEFT);
    downloadColumn.setText(Messages.SwitchLanguageHandler_ExtraElfColumnDownload);
    downloadColumn.setWidth(70);

    TableColumn loadSymbolsColumn = new TableColumn(fExtraElfTable, SWT.LEFT);
    loadSymbolsColumn.setText(Messages.SwitchLanguageHandler_ExtraElfColumnLoadSymbols);
    loadSymbolsColumn.setWidth(90);

    /* Right-hand button column - always visible. Edit and Remove remain disabled until a row is
     * selected. Main-ELF row (index 0) cannot be removed but can be edited (Edit opens MainElfEditDialog). */
    Composite buttonComp = CompositeUtils.createComposite(
        comp, SWT.NONE, GridData.HORIZONTAL_ALIGN_END, 3, 0, SWT.DEFAULT, SWT.DEFAULT, SWT.DEFAULT, 2);

    // The buttons have no image; creation goes through this class's public createPushButton
    // wrapper.
    fAddExtraElfButton = createPushButton(buttonComp,
        Messages.SwitchLanguageHandler_AddButton, null);
    fEditExtraElfButton = createPushButton(buttonComp,
        Messages.SwitchLanguageHandler_EditButton, null);
    fRemoveExtraElfButton = createPushButton(buttonComp,
        Messages.SwitchLanguageHandler_RemoveButton, null);

    // Selection listener keeps Edit/Remove enablement in sync with the selection state
    fExtraElfTable.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Re-evaluated on every selection change, so Remove is disabled again whenever the main
        // row is picked.
        updateExtraElfButtonsEnablement();
      }
    });

    // Add / Edit / Remove handlers
    fAddExtraElfButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        addExtraElfBinding();
      }
    });
    fEditExtraElfButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        editExtraElfBinding();
      }
    });
    fRemoveExtraElfButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        removeExtraElfBinding();
      }
    });

    // No row is selected yet, so Edit and Remove start disabled. Add starts enabled because the
    // binding list is still empty here.
    updateExtraElfButtonsEnablement();
  }

  /**
   * Opens the dialog with no existing binding and the main project name as context. A confirmed
   * result is appended, the table rows are rebuilt, and an update is scheduled so the dialog
   * re-runs isValid.
   */
  private void addExtraElfBinding()
  {
    ExtraElfBindingDialog dialog =
        new ExtraElfBindingDialog(getShell(), null, fMainProjectName);
    // The size check is made after the dialog closes, so a result confirmed while the list is
    // already at MAX_EXTRA_ELF_BINDINGS is dropped without being stored.
    if (dialog.open() == Window.OK && fExtraElfBindings.size() < MAX_EXTRA_ELF_BINDINGS)
    {
      fExtraElfBindings.add(dialog.getResult());
      rebuildExtraElfRows();
      scheduleUpdateJob();
    }
  }

  /**
   * Maps the selected table row to its target. -1 (no selection) does nothing, 0 goes to the main
   * ELF dialog, and row 1 edits binding 0.
   */
  private void editExtraElfBinding()
  {
    int index = fExtraElfTable.getSelectionIndex();
    if (index < 0)
    {
      return;
    }
    if (index == 0)
    {
      editMainElfBinding();
      return;
    }
    int bindingIndex = index - 1;
    // Guards against a selected row with no matching binding, which returns without opening a
    // dialog.
    if (bindingIndex >= fExtraElfBindings.size())
    {
      return;
    }
    ExtraElfBinding existing = fExtraElfBindings.get(bindingIndex);
    ExtraElfBindingDialog dialog =
        new ExtraElfBindingDialog(getShell(), existing, fMainProjectName);
    if (dialog.open() == Window.OK)
    {
      // The dialog's result replaces the binding at the same position, so row order is preserved.
      fExtraElfBindings.set(bindingIndex, dialog.getResult());
      rebuildExtraElfRows();
      scheduleUpdateJob();
    }
  }

  /**
   * Project and program path are passed in for display only. Just the six download/symbol values
   * are read back, so the main program and project cannot be changed from here.
   */
  private void editMainElfBinding()
  {
    MainElfEditDialog dialog =
        new MainElfEditDialog(getShell(),
            fMainProjectName,
            fMainProgramPath,
            fMainDownload,
            fMainUseFile,
            fMainImageFile,
            fMainDownloadOffset,
            fMainLoadSymbols,
            fMainSymbolAddress);
    if (dialog.open() == Window.OK)
    {
      fMainDownload       = dialog.isDownload();
      fMainUseFile        = dialog.isUseFile();
      fMainImageFile      = dialog.getImageFile();
      fMainDownloadOffset = dialog.getDownloadOffset();
      fMainLoadSymbols    = dialog.isLoadSymbols();
      fMainSymbolAddress  = dialog.getSymbolAddress();
      // Only the values displayed on the row change (Download Program / Load Symbols Info).
      // The launch-configuration attributes are written in performApply, so we
      // only need to refresh the row display here.
      updateMainElfRowDisplay();
      scheduleUpdateJob();
    }
  }

  /**
   * index <= 0 covers both no selection (-1) and the main row (0). The main ELF can never be
   * removed.
   */
  private void removeExtraElfBinding()
  {
    int index = fExtraElfTable.getSelectionIndex();
    if (index <= 0)
    {
      return;
    }
    int bindingIndex = index - 1;
    if (bindingIndex >= fExtraElfBindings.size())
    {
      return;
    }
    // Removal shifts later bindings down one place. rebuildExtraElfRows then recreates every extra
    // row so rows and list stay aligned.
    fExtraElfBindings.remove(bindingIndex);
    rebuildExtraElfRows();
    scheduleUpdateJob();
  }

  /** Edit / Remove / Add - always visible; enabled only when their action is valid. */
  private void updateExtraElfButtonsEnablement()
  {
    // Tolerates being called before the table and buttons exist. With no table the index is -1,
    // which disables Edit and Remove.
    int index = (fExtraElfTable != null) ? fExtraElfTable.getSelectionIndex() : -1;
    boolean isRowSelected = index >= 0;
    // Only rows after the main row count as removable.
    boolean isExtraRowSelected = index > 0;
    if (fEditExtraElfButton != null)
    {
      fEditExtraElfButton.setEnabled(isRowSelected);
    }
    if (fRemoveExtraElfButton != null)
    {
      fRemoveExtraElfButton.setEnabled(isExtraRowSelected);
    }
    if (fAddExtraElfButton != null)
    {
      // Add is only allowed while the maximum number of extra bindings has not been reached.
      fAddExtraElfButton.setEnabled(fExtraElfBindings.size() < MAX_EXTRA_ELF_BINDINGS);
    }
  }

  /**
   * Returns "No" when the flag is off, and plain "Yes" when there is no value. Otherwise it
   * appends the value after a 0x prefix: flag true with "8000000" gives "Yes (0x8000000)".
   */
  private static String formatYesNo(boolean flag, String hexValue)
  {
    if (!flag)
    {
      return Messages.SwitchLanguageHandler_ExtraElfNo;
    }
    if (hexValue == null || hexValue.isEmpty())
    {
      return Messages.SwitchLanguageHandler_ExtraElfYes;
    }
    return Messages.SwitchLanguageHandler_ExtraElfYes + " (0x" + hexValue + ")";
  }

  /**
   * Download column for the Main ELF row: show "Yes (filename @0xOFFSET)" when the
   * user picks an external image file, otherwise fall back to plain "Yes"/"No".
   */
  private String formatMainDownload()
  {
    // Only when downloading from an external file is the file name shown. For example,
    // "${var:/p/app.bin}" with offset "1000" keeps "app.bin}" after the last slash. Dropping the
    // trailing brace then gives "Yes (app.bin @0x1000)".
    if (fMainDownload && fMainUseFile)
    {
      String name = fMainImageFile;
      // Takes the later of the last '/' and the last '\\', so both path styles are cut to the bare
      // file name. -1 means no separator and keeps the whole string.
      int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
      if (sep >= 0)
      {
        name = name.substring(sep + 1);
      }
      if (name.endsWith("}"))
      {
        name = name.substring(0, name.length() - 1);
      }
      String offset = fMainDownloadOffset.isEmpty() ? "" : " @0x" + fMainDownloadOffset;
      return Messages.SwitchLanguageHandler_ExtraElfYes + " (" + name + offset + ")";
    }
    // An empty value is passed so no offset is shown even when fMainDownloadOffset is set but the
    // project binary is used.
    return formatYesNo(fMainDownload, "");
  }

  /** File column wording: show the full path and append the referenced project name. */
  private static String formatFileLabel(String programPath, String projectName)
  {
    // A null path becomes "". With path "Debug/app.elf" and project "proj" the label is
    // "Debug/app.elf [proj]", and with an empty project just the path.
    String path = (programPath == null) ? "" : programPath;
    if (projectName == null || projectName.isEmpty())
    {
      return path;
    }
    return path + " [" + projectName + "]";
  }

  /**
   * Refresh just the two display columns owned by the Main ELF row (Download Program
   * and Load Symbols Info). Used after Main ELF Edit updates the local fMain* fields,
   * because the Main ELF row is not rebuilt from a binding list and therefore cannot
   * be reached via {@link #rebuildExtraElfRows()}.
   */
  private void updateMainElfRowDisplay()
  {
    // Does nothing until refreshExtraElfState has created row 0.
    if (fExtraElfTable == null || fExtraElfTable.getItemCount() == 0)
    {
      return;
    }
    TableItem row0 = fExtraElfTable.getItem(0);
    row0.setText(2, formatMainDownload());
    row0.setText(3, formatYesNo(fMainLoadSymbols, fMainSymbolAddress));
  }

  /**
   * Keeps row 0, removes index 1 until only one row is left, then appends one row per binding in
   * list order. It relies on row 0 already being present, so the bindings start at index 1.
   */
  private void rebuildExtraElfRows()
  {
    // Remove all items except index 0 (the Main ELF anchor row).
    while (fExtraElfTable.getItemCount() > 1)
    {
      fExtraElfTable.remove(1);
    }
    for (ExtraElfBinding binding : fExtraElfBindings)
    {
      TableItem item = new TableItem(fExtraElfTable, SWT.NONE);
      item.setText(0, formatFileLabel(binding.getProgramPath(), binding.getProject()));
      item.setText(1, binding.getBuildConfig());
      item.setText(2, formatYesNo(binding.isDownload(), binding.getDownloadOffset()));
      item.setText(3, formatYesNo(binding.isLoadSymbols(), binding.getSymbolAddress()));
    }
    // Recomputed here because the binding count, and so whether Add is allowed, may have changed.
    updateExtraElfButtonsEnablement();
  }

  /**
   * Attributes are read into locals whose defaults match doSetDefaults. If a read throws, the
   * values already read are kept and the rest stay at their defaults before being copied into the
   * fields.
   */
  private void refreshExtraElfState(ILaunchConfiguration configuration)
  {
    String projectName = "";
    String programPath = "";
    boolean download = true;
    boolean useFile = false;
    String imageFile = "";
    String downloadOffset = "";
    boolean loadSymbols = true;
    String symbolAddress = "";
    try
    {
      projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
      programPath = configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "");
      download    = configuration.getAttribute("com.cyralix.debug.launch.loadImage", true);
      // The configuration stores "use project binary", so it is negated; a missing attribute
      // (true) means useFile is false.
      useFile     = !configuration.getAttribute("com.cyralix.debug.launch.useProjBinaryForImage", true);
      imageFile   = configuration.getAttribute("com.cyralix.debug.launch.imageFileName", "");
      downloadOffset = configuration.getAttribute("com.cyralix.debug.launch.imageOffset", "");
      loadSymbols = configuration.getAttribute("com.cyralix.debug.launch.loadSymbols", true);
      symbolAddress = configuration.getAttribute("com.cyralix.debug.launch.symbolsOffset", "");
    }
    catch (CoreException e)
    {
      logConfigError(e);
    }
    fMainProjectName = projectName;
    fMainProgramPath = programPath;
    fMainDownload    = download;
    fMainUseFile     = useFile;
    fMainImageFile   = imageFile;
    fMainDownloadOffset = downloadOffset;
    fMainLoadSymbols   = loadSymbols;
    fMainSymbolAddress = symbolAddress;

    // Clearing first keeps repeated initializeFrom calls from accumulating bindings.
    fExtraElfBindings.clear();
    fExtraElfBindings.addAll(loadExtraElfBindings(configuration));

    // Removes the old row 0 too, so it is recreated from the freshly read values before the extra
    // rows are rebuilt.
    fExtraElfTable.removeAll();
    // Row 0: Main ELF anchor (mirrors project/program path)
    TableItem row0 = new TableItem(fExtraElfTable, SWT.NONE);
    row0.setText(0, formatFileLabel(programPath, fMainProjectName));
    // The main row shows a fixed label in the Build column instead of a build configuration.
    row0.setText(1, Messages.SwitchLanguageHandler_ExtraElfBuildSeeMainTab);
    row0.setText(2, formatMainDownload());
    row0.setText(3, formatYesNo(fMainLoadSymbols, fMainSymbolAddress));
    rebuildExtraElfRows();
  }

  private static void logConfigError(CoreException e)
  {
    // Every configuration read or write failure in this class is logged under this fixed tag.
    LogManager.getInstance().logThrowable("GDLogTest", e);
  }

  // ----- Extra ELF attribute serialization -----

  private List<ExtraElfBinding> loadExtraElfBindings(ILaunchConfiguration configuration)
  {
    // Returns an empty list unless the enabled flag is true. Otherwise it returns exactly one
    // binding with defaults of true for performBuild, download and loadSymbols and "" for the
    // strings. If a read throws, the binding is never added, so the result is empty.
    List<ExtraElfBinding> result = new ArrayList<>();
    try
    {
      // Verify if extra ELF is enabled and we have one binding
      if (configuration.getAttribute("com.cyralix.debug.launch.extraElf.enabled", false))
      {
        ExtraElfBinding binding = new ExtraElfBinding();
        binding.setProject(configuration.getAttribute("com.cyralix.debug.launch.extraElf.project", ""));
        binding.setBuildConfig(configuration.getAttribute("com.cyralix.debug.launch.extraElf.buildConfig", ""));
        binding.setProgramPath(configuration.getAttribute("com.cyralix.debug.launch.extraElf.programPath", ""));
        binding.setPerformBuild(configuration.getAttribute("com.cyralix.debug.launch.extraElf.performBuild", true));
        binding.setDownload(configuration.getAttribute("com.cyralix.debug.launch.extraElf.download", true));
        binding.setDownloadOffset(configuration.getAttribute("com.cyralix.debug.launch.extraElf.downloadOffset", ""));
        binding.setLoadSymbols(configuration.getAttribute("com.cyralix.debug.launch.extraElf.loadSymbols", true));
        binding.setSymbolAddress(configuration.getAttribute("com.cyralix.debug.launch.extraElf.symbolAddress", ""));
        result.add(binding);
      }
    }
    catch (CoreException e)
    {
      logConfigError(e);
    }
    return result;
  }

  /**
   * With no binding only the enabled flag is set to false, and the other extraElf attributes stay
   * as the working copy already had them. Otherwise only binding 0 is written.
   */
  private void saveExtraElfBindings(ILaunchConfigurationWorkingCopy configuration)
  {
    // Single binding model for extra ELF - only one binding allowed
    if (fExtraElfBindings.isEmpty())
    {
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.enabled", false);
    }
    else
    {
      ExtraElfBinding binding = fExtraElfBindings.get(0);
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.enabled", true);
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.project", binding.getProject());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.buildConfig", binding.getBuildConfig());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.programPath", binding.getProgramPath());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.performBuild", binding.isPerformBuild());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.download", binding.isDownload());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.downloadOffset", binding.getDownloadOffset());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.loadSymbols", binding.isLoadSymbols());
      configuration.setAttribute("com.cyralix.debug.launch.extraElf.symbolAddress", binding.getSymbolAddress());
    }
  }

  /**
   * An empty list is valid. Checks in order that project and path are non-empty, that the project
   * exists in the workspace, and that the variable-substituted path exists on disk. Each failure
   * sets the same error message.
   */
  private boolean isExtraElfValid()
  {
    if (fExtraElfBindings.isEmpty())
    {
      return true;
    }
    ExtraElfBinding binding = fExtraElfBindings.get(0);
    if (binding.getProject().isEmpty() || binding.getProgramPath().isEmpty())
    {
      setErrorMessage(Messages.SwitchLanguageHandler_ExtraElf_InvalidBinding);
      return false;
    }
    // Check if the project exists in workspace
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(binding.getProject());
    if (!project.exists())
    {
      setErrorMessage(Messages.SwitchLanguageHandler_ExtraElf_InvalidBinding);
      return false;
    }
    // Check if the binary exists at the specified path
    try
    {
      String resolvedPath = VariablesPlugin.getDefault().getStringVariableManager()
          .performStringSubstitution(binding.getProgramPath());
      IPath path = new Path(resolvedPath);
      // A relative path is resolved against the project's location. For example, "Debug/boot.elf"
      // in a project at /ws/boot is checked as /ws/boot/Debug/boot.elf.
      if (!path.isAbsolute())
      {
        path = project.getLocation().append(path);
      }
      if (!path.toFile().exists())
      {
        setErrorMessage(Messages.SwitchLanguageHandler_ExtraElf_InvalidBinding);
        return false;
      }
    }
    catch (CoreException e)
    {
      // If we can't resolve the path, consider it invalid
      setErrorMessage(Messages.SwitchLanguageHandler_ExtraElf_InvalidBinding);
      return false;
    }
    return true;
  }

  /**
   * Checks run in order: base tab, activated core panels, main image file, extra binding. The
   * first failure returns false and leaves its own error message in place.
   */
  @Override
  public boolean isValid(ILaunchConfiguration launchConfig)
  {
    if(!super.isValid(launchConfig))
    {
      return false;
    }

    // Messages are cleared only after the base check passes, so stale messages from an earlier
    // pass do not remain.
    setErrorMessage(null);
    setWarningMessage(null);
    setMessage(null);

    // Needs fBinaries set beforehand by doSetDefaults or initializeFrom. Only cores whose indexed
    // debugIsActivated attribute is true (the default) are validated, and a core with no panel
    // under its tab name (the binary name, or "Core i" for an empty one) is skipped.
    for(int i=0;i<fBinaries.size();i++)
    {
      if (DebugUtil.getAttribute(launchConfig,
          "com.cyralix.debug.launch.debugIsActivated",i,true))
      {
        IStartupCoreTab coreTab = fmapCoreTab.get(fBinaries.get(i).isEmpty() ? "Core " + i : fBinaries.get(i));

        if(coreTab != null && !coreTab.isValid(launchConfig))
        {
          return false;
        }
      }
    }

    // Validate image file if main ELF download from file is enabled
    if (fMainDownload && fMainUseFile)
    {
      // validateImageFile returns null when the file is acceptable, and otherwise the message to
      // show.
      String imageError = com.cyralix.debug.startup.MainElfEditDialog.validateImageFile(fMainImageFile);
      if (imageError != null)
      {
        setErrorMessage(imageError);
        return false;
      }
    }

    if (!isExtraElfValid())
    {
      return false;
    }

    return true;
  }

  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
  {
    doSetDefaults(configuration);
  }

  /**
   * Writes defaults for each binary, or for one core when there are none. Core 0 uses unsuffixed
   * keys and later cores add "_i": three binaries give loadImage, loadImage_1 and loadImage_2. It
   * also refreshes fBinaries and disables the extra ELF binding.
   */
  @Override
  public void doSetDefaults(ILaunchConfigurationWorkingCopy configuration)
  {
    String strIndex;

    fBinaries = DebugUtil.getBinaries(configuration);
    int coreCount = fBinaries.size();

    if (coreCount == 0)
    {
      coreCount = 1;
    }

    strIndex = "";

    for(int i=0;i<coreCount;i++)
    {
      if (i > 0)
      {
        // The suffix changes only from the second core on, so core 0 writes the bare keys shared
        // with the main ELF row.
        strIndex = "_" + i;
      }

      configuration.setAttribute("com.cyralix.debug.launch.doFirstReset" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.firstResetType" + strIndex, "init");
      configuration.setAttribute("com.cyralix.debug.launch.otherInitCommands" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.loadSymbols" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.useFileForSymbols" + strIndex, false);
      configuration.setAttribute("com.cyralix.debug.launch.symbolsFileName" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.symbolsOffset" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.loadImage" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForImage" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.useFileForImage" + strIndex, false);
      configuration.setAttribute("com.cyralix.debug.launch.imageFileName" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.imageOffset" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.doSecondReset" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.secondResetType" + strIndex, "halt");
      configuration.setAttribute("com.cyralix.debug.launch.otherRunCommands" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.setPcRegister" + strIndex, false);
      configuration.setAttribute("com.cyralix.debug.launch.pcRegister" + strIndex, "");
      configuration.setAttribute("com.cyralix.debug.launch.setStopAt" + strIndex, true);
      configuration.setAttribute("com.cyralix.debug.launch.stopAt" + strIndex, "main");
      configuration.setAttribute("com.cyralix.debug.launch.doContinue" + strIndex, true);
    }

    // Initialize extra ELF bindings attributes
    configuration.setAttribute("com.cyralix.debug.launch.extraElf.enabled", false);
  }

  /**
   * Lets holders of the IStartupTab interface reach this tab as the base launch-tab type.
   */
  @Override
  public AbstractLaunchConfigurationTab  getAbstractLaunchConfigurationTab()
  {
    return this;
  }

  /**
   * This and the following pass-through overrides are public, so code holding this tab as an
   * IStartupTab, such as the StartupCoreTab built in createCoreTab, can call them.
   */
  @Override
  public Shell  getShell()
  {
    return super.getShell();
  }

  @Override
  public Button createPushButton(Composite parent,String label,Image image)
  {
    return super.createPushButton(parent,label,image);
  }

  /**
   * Order matters. updateWizardFromConfig recreates the panels and resets the map, then each new
   * panel loads its values, then the ELF table is reloaded. Layout runs last so the newly created
   * composite gets a size.
   */
  @Override
  public void initializeFrom(ILaunchConfiguration configuration)
  {
    updateWizardFromConfig(configuration);

    for(Map.Entry<String,IStartupCoreTab> entry : fmapCoreTab.entrySet())
    {
      IStartupCoreTab coreTab = entry.getValue();

      if (coreTab != null)
      {
        coreTab.initializeFrom(configuration);
      }
    }

    refreshExtraElfState(configuration);

    fMainComp.layout();
  }

  @Override
  public void updateLaunchConfigurationDialog()
  {
    super.updateLaunchConfigurationDialog();
  }

  @Override
  public void setMessage(String message)
  {
    super.setMessage(message);
  }

  @Override
  public void setErrorMessage(String errorMessage)
  {
    super.setErrorMessage(errorMessage);
  }

  @Override
  public void setWarningMessage(String warningMessage)
  {
    super.setWarningMessage(warningMessage);
  }

  /**
   * Disposes the previous core composite and clears the map before building new panels, since the
   * core count and binaries can differ between configurations.
   */
  private void updateWizardFromConfig(ILaunchConfiguration config)
  {
    IStartupCoreTab coreTab;
    CTabItem tabItem;
    GridData gd;
    CTabItem     tabItemCandidateForFocus = null;
    String          tabName;
    // On every resize of the core area, the scrolled parent's minimum height is recomputed.
    Listener        listener = new Listener()
    {
      @Override
      public void           handleEvent(Event event)
      {
        adjustSize();
      }
    };

    fBinaries = DebugUtil.getBinaries(config);

    if (fTabComp != null)
    {
      fmapCoreTab.clear();

      fTabComp.dispose();

    }

    fTabComp = new Composite(fMainComp,SWT.NONE);

    GridLayout grid = new GridLayout ();
    fTabComp.setLayoutData (new GridData(GridData.FILL_BOTH));

    int nbCores = DebugUtil.getCoreNum(config);

    // With several cores a tab folder is built with one panel per core. A single core gets its
    // panel placed directly in fTabComp.
    if (nbCores > 1)
    {
      grid.marginHeight = 10;

      CTabFolder tabFolder = new CTabFolder(fTabComp, SWT.NONE);
      IPreferenceStore prefStore = PlatformUI.getPreferenceStore();

      // The folder follows the workbench preference for traditional or modern tab style.
      tabFolder.setSimple(prefStore.getBoolean(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS));
      tabFolder.setBorderVisible(true);
      gd = new GridData(GridData.FILL_BOTH);
      gd.horizontalSpan = 2;
      tabFolder.setLayoutData(gd);

      for(int i=0;i < nbCores;i++)
      {
        tabItem = new CTabItem(tabFolder,SWT.NONE);

        tabName = "Core " + i;

        // Uses the binary name when present and non-empty. With binaries ["app0", ""] and two
        // cores the tabs are "app0" and "Core 1".
        if (fBinaries.size() > i && fBinaries.get(i) != null && !fBinaries.get(i).isEmpty())
        {
          tabName = fBinaries.get(i);
        }

        tabItem.setText(tabName);

        coreTab = createCoreTab(tabFolder,tabName,i);

        tabItem.setControl(coreTab.getComposite());

        // The first core whose debugIsActivated attribute is true gets the initial selection; if
        // none is activated, tab 0 is selected.
        if (tabItemCandidateForFocus == null)
        {
          if (DebugUtil.getAttribute(config,
              "com.cyralix.debug.launch.debugIsActivated",i,true))
          {
            tabItemCandidateForFocus = tabItem;
          }
        }
      }

      if (tabItemCandidateForFocus == null)
      {
        tabItemCandidateForFocus = tabFolder.getItem(0);
      }

      tabFolder.setSelection(tabItemCandidateForFocus);
    }
    else
    {
      tabName = "Core 0";

      // With a single core, the first binary name is used when there is a non-empty one, otherwise
      // "Core 0", as performApply derives it.
      if (!fBinaries.isEmpty() && !fBinaries.get(0).isEmpty())
      {
        tabName = fBinaries.get(0);
      }

      createCoreTab(fTabComp,tabName,0);

    }

    fTabComp.setLayout(grid);
    fTabComp.addListener(SWT.Resize, listener);

    adjustSize();
  }

  @Override
  public void scheduleUpdateJob()
  {
    super.scheduleUpdateJob();
  }

  /**
   * Requires the tab's parent to be a ScrolledComposite, since the cast fails otherwise. It
   * computes fTabComp's preferred height at its current width and makes that the minimum height,
   * so the page scrolls instead of clipping the panels.
   */
  public void adjustSize()
  {
    int width = -1;

    int newWidth = fTabComp.getSize().x;

    if (newWidth != width)
    {
      ScrolledComposite SC = (ScrolledComposite)fMainComp.getParent();

      Point point =   fTabComp.computeSize(newWidth,SWT.DEFAULT);

      SC.setMinHeight(point.y);

      width = newWidth;
    }
  }

  /**
   * Registers the panel under tabName. A repeated name replaces the earlier entry, so two cores
   * with the same binary name leave only the last panel reachable.
   */
  public IStartupCoreTab createCoreTab(Composite parent,String tabName,int index)
  {
    StartupCoreTab coreTab;

    coreTab = new StartupCoreTab(this,parent,index);

    fmapCoreTab.put(tabName,coreTab);

    return(coreTab);
  }

  /**
   * The main fields go first to the unsuffixed keys. useFileForImage and useProjBinaryForImage are
   * written as complements, and useProjBinaryForSymbols is forced to true.
   */
  @Override
  public void performApply(ILaunchConfigurationWorkingCopy configuration)
  {
    int                 coreCount;
    String                strIndex;
    IStartupCoreTab    coreTab;
    String tabName;

    configuration.setAttribute("com.cyralix.debug.launch.loadImage", fMainDownload);
    configuration.setAttribute("com.cyralix.debug.launch.imageOffset", fMainDownloadOffset);
    configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForImage", !fMainUseFile);
    configuration.setAttribute("com.cyralix.debug.launch.useFileForImage", fMainUseFile);
    configuration.setAttribute("com.cyralix.debug.launch.imageFileName", fMainImageFile);

    configuration.setAttribute("com.cyralix.debug.launch.loadSymbols", fMainLoadSymbols);
    configuration.setAttribute("com.cyralix.debug.launch.symbolsOffset", fMainSymbolAddress);
    configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols", true);

    fBinaries = DebugUtil.getBinaries(configuration);
    coreCount = fBinaries.size();

    if (coreCount == 0)
    {
      coreCount = 1;
    }

    strIndex = "";

    for(int i=0;i<coreCount;i++)
    {
      // Derives the tab name the same way as updateWizardFromConfig, so the lookup finds the panel
      // created there. Cores without a panel are skipped.
      tabName = "Core " + i;

      if (fBinaries.size() > i && !fBinaries.get(i).isEmpty())
      {
        tabName = fBinaries.get(i);
      }

      coreTab = fmapCoreTab.get(tabName);

      if (coreTab != null)
      {
        if (i > 0)
        {
          strIndex = "_"+i;
        }

        configuration.setAttribute("com.cyralix.debug.launch.doFirstReset"+strIndex,coreTab.getfDoFirstReset().getSelection());
        configuration.setAttribute("com.cyralix.debug.launch.firstResetType"+strIndex,coreTab.getfFirstResetType().getText().trim());
        configuration.setAttribute("com.cyralix.debug.launch.otherInitCommands"+strIndex,coreTab.getfInitCommands().getText().trim());

        // Symbol and image attributes come from the panel only for cores after the first. For core
        // 0 they were already written from the main ELF fields above.
        if (i > 0)
        {
          configuration.setAttribute("com.cyralix.debug.launch.loadSymbols"+strIndex,coreTab.getfLoadSymbols().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols"+strIndex,coreTab.getfUseProjectBinaryForSymbols().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.useFileForSymbols"+strIndex,coreTab.getfUseFileForSymbols().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.symbolsFileName"+strIndex,coreTab.getfSymbolsFileName().getText().trim());
          // Offsets, PC register and stop-at text are stored exactly as typed. File names and
          // command texts are trimmed.
          configuration.setAttribute("com.cyralix.debug.launch.symbolsOffset"+strIndex,coreTab.getfSymbolsOffset().getText());
          configuration.setAttribute("com.cyralix.debug.launch.loadImage"+strIndex,coreTab.getfLoadExecutable().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.useProjBinaryForImage"+strIndex,coreTab.getfUseProjectBinaryForImage().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.useFileForImage"+strIndex,coreTab.getfUseFileForImage().getSelection());
          configuration.setAttribute("com.cyralix.debug.launch.imageFileName"+strIndex,coreTab.getfImageFileName().getText().trim());
          configuration.setAttribute("com.cyralix.debug.launch.imageOffset"+strIndex,coreTab.getfImageOffset().getText());
        }

        configuration.setAttribute("com.cyralix.debug.launch.doSecondReset"+strIndex,coreTab.getfDoSecondReset().getSelection());
        configuration.setAttribute("com.cyralix.debug.launch.secondResetType"+strIndex,coreTab.getfSecondResetType().getText().trim());
        configuration.setAttribute("com.cyralix.debug.launch.otherRunCommands"+strIndex,coreTab.getfRunCommands().getText().trim());

        configuration.setAttribute("com.cyralix.debug.launch.setPcRegister"+strIndex,coreTab.getfSetPcRegister().getSelection());
        configuration.setAttribute("com.cyralix.debug.launch.pcRegister"+strIndex,coreTab.getfPcRegister().getText());
        configuration.setAttribute("com.cyralix.debug.launch.setStopAt"+strIndex,coreTab.getfSetStopAt().getSelection());
        configuration.setAttribute("com.cyralix.debug.launch.stopAt"+strIndex,coreTab.getfStopAt().getText());
        configuration.setAttribute("com.cyralix.debug.launch.doContinue"+strIndex,coreTab.getfDoContinue().getSelection());
      }
    }

    // Save extra ELF bindings to launch configuration
    saveExtraElfBindings(configuration);

  }

  /**
   * Tab title taken from the message bundle.
   */
  @Override
  public String getName()
  {
    return(Messages.SwitchLanguageHandler_Startup);
  }
}
