/*
 * Shows, in a workbench view, how much of each linker-script memory region a build uses and which
 * symbols sit in each region. The project comes from the workbench selection or from
 * resource-change events. updateCompilerResults then finds a .ld file and a <project>.lst file
 * under the project directory, parses the MEMORY block and the listing's section and symbol
 * tables, and fills a summary table, a region/section tree and a details table. Parsed maps stay
 * in fields, so tree clicks fill the details table without rereading files, and the last clicked
 * node per project is reselected after each refresh. Widget work runs on the display thread;
 * resource events reach it through asyncExec.
 */
package com.cyralix.debug.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.model.CContainer;
import org.eclipse.cdt.internal.core.model.TranslationUnit;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

public class CompilationResultsView extends ViewPart implements ISelectionListener, IResourceChangeListener {
	// for arm, the mbs arm linker tool names and linker script option ids
	public static String ARMLinker = "GD ARM MCU Linker";
	public static String ARMCLinker = "GD ARM MCU C Linker";
	/**
	 * Tool names are compared exactly with the target tool's name in
	 * getLinkerScriptsFromConfiguration. The plain and C linker names both select the C script
	 * option id, and the C++ linker name selects the C++ id.
	 */
	public static String ARMCLinkerScriptFileID = "com.cyralix.mbs.arm.option.linker.general.scriptFile";
	public static String ARMCAddLinker = "GD ARM MCU C++ Linker";
	public static String ARMCAddLinkerScriptFileID = "com.cyralix.mbs.arm.option.cpp.linker.general.scriptFile";

	// for risc-v, the mbs risc-v linker tool names and linker script option ids
	public static String RISCVLinker = "GD RISC-V MCU Linker";
	/**
	 * Mapped the same way as the ARM set: the plain and C linker names share the C option id.
	 */
	public static String RISCVCLinker = "GD RISC-V MCU C Linker";
	public static String RISCVCLinkerScriptFileID = "com.cyralix.mbs.riscv.option.linker.general.scriptFile";
	public static String RISCVCAddLinker = "GD RISC-V MCU C++ Linker";
	public static String RISCVCAddLinkerScriptFileID = "com.cyralix.mbs.riscv.option.cpp.linker.general.scriptFile";

	/**
	 * Project whose results are shown. It stays null until a resource in some project is selected,
	 * and resourceChanged ignores every event while it is null.
	 */
	public IProject curPro = null;
	public Text textReminder;
	public Text textName;
	public Text separatorText;
	public Table table;
	/**
	 * Last path segment of the shown project's location, set only once a listing has been found.
	 * It keys treeNodeStateMap both when a selection is saved and when it is restored.
	 */
	public String projectName = null;
	/**
	 * Set once the parent composite is disposed; selectionChanged checks it before refreshing for
	 * a plain resource selection.
	 */
	public boolean disposedFlag = false;
	public boolean selectionChangedFlag = false;
	public TabFolder tabFoleder;

	public Table tableDetails;
	public Tree tree;
	private TabItem tabItem;

	/**
	 * Maps a section name to [size, VMA, LMA], all as hex text from the listing's section table.
	 * It is replaced on every refresh and read by analyzeMemoryUsage, getTreeItemInfo and
	 * updateTableDetails(String).
	 */
	private LinkedHashMap<String, List<String>> sectionsMap = new LinkedHashMap<String, List<String>>();
	/**
	 * Maps a symbol name to all tokens of its symbol-table line. getTableColumnInfo builds it, and
	 * it must run before getTreeItemInfo, which iterates this map.
	 */
	private LinkedHashMap<String, List<String>> tableInfoMap;
	/**
	 * Maps a section name to detail rows; getTreeItemInfo rebuilds it from scratch on every call.
	 */
	private LinkedHashMap<String, List<List<String>>> treeNodeInfoMap;

	/**
	 * Maps a project name to [region text, section text] of the last clicked child node. It is
	 * kept across refreshes so the same node can be reselected after the tree is rebuilt.
	 */
	private LinkedHashMap<String, List<String>> treeNodeStateMap = new LinkedHashMap<String, List<String>>();
	/**
	 * Maps a key such as "RAM Details" (region name plus " Details") to a section name, then to
	 * rows of [symbol, VMA, size]. Top-level keys become tree parents and section keys become
	 * children, and updateTableDetails(parent, item) looks rows up by those two texts.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, List<List<String>>>> symbolTableMap = new LinkedHashMap<String, LinkedHashMap<String, List<List<String>>>>();

	/**
	 * Registers for POST_CHANGE workspace events here and unregisters in dispose, so the listener
	 * lives exactly as long as the view. The first project comes from the active window's
	 * selection and may be null.
	 */
	public CompilationResultsView() {
		curPro = getCurrentProject();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		sectionsMap.clear();
		treeNodeStateMap.clear();
		symbolTableMap.clear();
	}

	/**
	 * Lays out a two-column grid: the header text and the summary table span both columns, then
	 * the tree sits in the left column beside the details table. Everything but the header stays
	 * hidden until a refresh finds data. The page selection listener is added only after every
	 * widget exists, because selectionChanged refreshes those widgets.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		textName = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		textName.setBounds(10, 10, 1099, 46);
		textName.setForeground(new Color(null, 0, 0, 0));
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		textName.setText(
				"No compilation results are displayed at this time \nTips: 1.When opening the page for the first time, you need to select a project first.");

		// Summary table: one row per memory region, with the region name first and then the six
		// values built by analyzeMemoryUsage.
		table = new Table(parent, SWT.NONE);
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3);
		tableLayoutData.heightHint = 50; // 根据需要调整高度
		table.setLayoutData(tableLayoutData);
		table.setBackground(new Color(null, 255, 255, 255));
		table.setVisible(false);
		String[] tableHeader = { "", "Start address", "End address", "Size", "Unoccupied", "Occupied",
				"Occupancy(%)" };
		int[] Headerlength = { 120, 120, 120, 120, 120, 120, 120 };

		for (int i = 0; i < tableHeader.length; i++) {
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(tableHeader[i]);
			tableColumn.setWidth(Headerlength[i]);
			tableColumn.setMoveable(true);
			tableColumn.setAlignment(SWT.CENTER);
		}

		// 分割线
		separatorText = new Text(parent, SWT.READ_ONLY);
		separatorText.setBounds(10, 10, 1099, 23);
		separatorText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		separatorText.setVisible(false);

		tree = new Tree(parent, SWT.NONE);
		GridData gd_tree = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		gd_tree.widthHint = 167;
		tree.setLayoutData(gd_tree);
		tree.setVisible(false);
		// Clicking a child node records [parent text, child text] for the current project and
		// shows that section's symbols. Clicking a top-level node leaves parentItem empty, so
		// updateTableDetails finds no region and the details table ends up cleared.
		tree.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem treeItem = (TreeItem) e.item;
				String item = treeItem.getText();
				TreeItem parentTeeItem = treeItem.getParentItem();
				String parentItem = "";
				if (parentTeeItem != null) {
					parentItem = parentTeeItem.getText();
					List<String> tempList = new ArrayList<String>();
					tempList.add(parentItem);
					tempList.add(item);
					treeNodeStateMap.put(projectName, tempList);
				}
				// Details refresh only when the clicked item's text equals the text of a selected
				// item.
				TreeItem[] selectedItemArr = tree.getSelection();
				for (int i = 0; i < selectedItemArr.length; i++) {
					TreeItem selectedItem = selectedItemArr[i];
					String selectedItemStr = selectedItem.getText();
					if (item.equals(selectedItemStr)) {
						updateTableDetails(parentItem, item);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Details table: rows of [symbol, run address, size] for the section chosen in the tree.
		tableDetails = new Table(parent, SWT.BORDER);
		tableDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableDetails.setLinesVisible(true);
		tableDetails.setVisible(false);
		String[] HeadertableDetails = { "", "Run Address(VMA)", "Size" };
		int[] Headersize = { 150, 150, 150 };

		for (int i = 0; i < HeadertableDetails.length; i++) {
			TableColumn tableColumn = new TableColumn(tableDetails, SWT.NONE);
			tableColumn.setText(HeadertableDetails[i]);
			tableColumn.setWidth(Headersize[i]);
			tableColumn.setMoveable(true);
			tableColumn.setAlignment(SWT.CENTER);
		}

		tableDetails.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
			}
		});

		this.getSite().getPage().addSelectionListener(this);
		// Marks the view as closed so later selection events skip refreshing disposed widgets.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				disposedFlag = true;
			}
		});
		parent.setFocus();
	}

	/**
	 * Removes the workspace listener added in the constructor and the selection listener added in
	 * createPartControl, so neither calls into this view after it closes.
	 */
	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	/**
	 * Rereads the linker script and listing from disk each time the view gains focus, so results
	 * follow the latest build even without a resource event.
	 */
	@Override
	public void setFocus() {
		table.setFocus();
		if (this.curPro == null) {
			return;
		}
		updateCompilerResults(this.curPro);
	}

	/**
	 * Takes the project from the first selected element. A plain workspace resource always
	 * triggers a refresh unless the view is disposed. C model containers and translation units
	 * refresh only when no project was set yet or when their project's name differs from the
	 * current one.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection == null) {
			return;
		}
		Object element = null;
		if (selection instanceof IStructuredSelection) {
			element = ((IStructuredSelection) selection).getFirstElement();
			// Any workspace resource counts, the project itself included, and its project becomes
			// current even when unchanged.
			if (element instanceof IResource) {
				this.curPro = ((IResource) element).getProject();
				if (!disposedFlag) {
					updateCompilerResults(this.curPro);
				}

			} else if (element instanceof CContainer) {
				IContainer container = ((CContainer) element).getResource();
				if (container instanceof IResource) {
					IProject selectPro = container.getProject();
					if (this.curPro == null) {
						updateCompilerResults(selectPro);
						this.curPro = selectPro;
						return;
					}
					// Comparing by name means reselecting another element of the same project does
					// not reread any files.
					if (!selectPro.getName().equals(this.curPro.getName())) {
						updateCompilerResults(selectPro);
						this.curPro = selectPro;
					}
				}
			} else if (element instanceof TranslationUnit) {
				IResource resource = ((TranslationUnit) element).getResource();
				if (resource instanceof IResource) {
					IProject selectPro = resource.getProject();
					if (this.curPro == null) {
						updateCompilerResults(selectPro);
						this.curPro = selectPro;
						return;
					}
					if (!selectPro.getName().equals(this.curPro.getName())) {
						updateCompilerResults(selectPro);
						this.curPro = selectPro;
					}
				}
			}
		}
	}

	/**
	 * Workspace notifications may arrive on a non-UI thread, so widget work is posted to the
	 * display thread with asyncExec. The .lst probe itself runs here, off the display thread, and
	 * decides whether a refresh or a clear is queued.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}
		if (this.curPro == null) {
			return;
		}
		try {
			event.getDelta().accept(new IResourceDeltaVisitor() {
				@Override
				public boolean visit(IResourceDelta delta) throws CoreException {
					IResource resource = delta.getResource();
					// Only project-level deltas trigger work. The root and file or folder deltas
					// fall through and return true, so the visitor keeps descending.
					if (resource instanceof IProject) {
						IProject project = (IProject) resource;
						// Returning false prunes the subtree of every project other than the shown
						// one.
						if (!curPro.getName().equals(project.getName())) {
							return false;
						}
						// This probe looks only one folder deep, for any name ending in .lst.
						// updateCompilerResults searches the whole tree for <project>.lst, so a
						// queued refresh can still end with the compile-first message.
						String lstfileString = findLstFilePath(project, ".lst");
						if (lstfileString != null) {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									updateCompilerResults(project);
								}
							});
						} else {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									clearUI();
								}
							});
						}
					}
					return true;
				}
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the active window's current selection once. Any exception is swallowed and yields
	 * null, for example when there is no active window. A first element that is not a workspace
	 * resource also yields null.
	 */
	public static IProject getCurrentProject() {
		IProject project = null;
		try {
			ISelectionService selectionService = Workbench.getInstance().getActiveWorkbenchWindow()
					.getSelectionService();
			ISelection selection = selectionService.getSelection();
			Object element = null;
			if (selection instanceof IStructuredSelection) {
				element = ((IStructuredSelection) selection).getFirstElement();
				if (element instanceof IResource) {
					project = ((IResource) element).getProject();
				}
			}
			return project;
		} catch (Exception e) {
		}
		return project;
	}

	/**
	 * Returns early when any widget is already disposed, since this runs later through asyncExec
	 * and the view may have closed in between.
	 */
	public void clearUI() {
		if ((this.textName.isDisposed()) || (this.table.isDisposed()) || (this.tree.isDisposed())
				|| (this.tableDetails.isDisposed())) {
			return;
		}
		this.textName.setText(
				"No compilation results are displayed at this time,Please compile the project first.");
		this.textName.setForeground(new Color(null, 0, 0, 0));
		this.table.setVisible(false);
		this.table.removeAll();
		this.table.update();
		this.tree.setVisible(false);
		this.tableDetails.setVisible(false);
		this.tableDetails.removeAll();
		this.tableDetails.update();
	}

	/**
	 * Refresh pipeline, in this order: clear the tree and details, find a linker script and the
	 * listing, parse MEMORY and the section table, compute and show usage, parse symbols into the
	 * tree, then restore the saved node. A missing file in either search ends with a message and
	 * hidden tables. Only the tree is checked for disposal, and callers must be on the display
	 * thread.
	 */
	public void updateCompilerResults(IProject curPro) {
		if (tree.isDisposed()) {
			return;
		}
		tree.removeAll();
		tableDetails.removeAll();
		// IPath text uses '/' on every platform, so the last segment is the project folder name.
		// For example, /ws/blinky gives the listing name blinky.lst.
		String projectPath = curPro.getLocation().toString();
		String fileName = projectPath.substring(projectPath.lastIndexOf("/") + 1) + ".lst";

		// 递归遍历指定目录，得到文件名数组
		File file = new File(projectPath);
		List<String> fileLdList = new ArrayList<>();
		// This is a substring match on whole absolute paths, searched recursively from the project
		// location. Every file or folder whose path contains ".ld" anywhere is collected.
		List<String> ldList = getALLFilesPath(file, ".ld", fileLdList);
		if (ldList.isEmpty()) {
			this.textName.setText(
					"Failed to obtain the ld file,please configure the ld file in the project path.");
			this.textName.setForeground(new Color(null, 0, 0, 0));
			this.table.setVisible(false);
			this.table.removeAll();
			this.table.update();
			this.tree.setVisible(false);
			this.tableDetails.setVisible(false);
			this.tableDetails.removeAll();
			this.tableDetails.update();
			return;
		}
		// Falls back to the first match, and File.listFiles guarantees no ordering of that list.
		String ldFileName = ldList.get(0);
		for (int i = 0; i < ldList.size(); i++) {
			// The last match under an "ldscripts" folder wins; if none contains it, the first
			// match is used.
			if (ldList.get(i).contains("ldscripts")) {
				ldFileName = ldList.get(i);
			}
		}

		// An unreadable script, or one without a matching MEMORY block, yields an empty map. The
		// summary table and tree are then left empty, with no exception.
		LinkedHashMap<String, List<String>> memoryMap = parseMemorySection(ldFileName);

		// 递归遍历指定目录，得到文件名数组
		List<String> fileLstList = new ArrayList<>();
		// Same substring search, now for <project>.lst; a path such as .../Debug/blinky.lst
		// matches.
		List lstlist = getALLFilesPath(file, fileName, fileLstList);
		if (lstlist.isEmpty()) {
			this.textName.setText(
					"No compilation results are displayed at this time,Please compile the project first.");
			this.textName.setForeground(new Color(null, 0, 0, 0));
			this.table.setVisible(false);
			this.table.removeAll();
			this.table.update();
			this.tree.setVisible(false);
			this.tableDetails.setVisible(false);
			this.tableDetails.removeAll();
			this.tableDetails.update();
			return;
		}
		// For .../blinky/Debug/blinky.lst, tempdebugString is .../blinky/Debug and debugString is
		// Debug. File.separator fits here because these paths come from File.getAbsolutePath.
		String lstFileName = lstlist.get(0).toString();
		String tempdebugString = lstFileName.substring(0, lstFileName.lastIndexOf(File.separator));
		String debugString = tempdebugString.substring(tempdebugString.lastIndexOf(File.separator) + 1);
		projectName = projectPath.substring(projectPath.lastIndexOf("/") + 1);

		// Header text, for example blinky.elf - /blinky/Debug.
		String path = projectName + ".elf" + " - " + "/" + projectName + "/" + debugString;
		this.textName.setForeground(new Color(null, 1, 104, 181));
		this.textName.setText(path);

		// The result is stored in the field, not passed on, because getTreeItemInfo and
		// updateTableDetails(String) read the field directly.
		this.sectionsMap = parseSectionsInfo(lstFileName);
		LinkedHashMap<String, List<String>> buildAnalyerMap = analyzeMemoryUsage(memoryMap, this.sectionsMap);

		table.setHeaderVisible(true);
		table.setVisible(true);
		updateTable(buildAnalyerMap);

		// 建立symbolTableMap
		this.symbolTableMap = parseSymbolTable(lstFileName, memoryMap);
		// Parent nodes follow the order in which regions first received a symbol, not the script's
		// MEMORY order, since parseSymbolLine creates keys lazily.
		for (String memorykey : this.symbolTableMap.keySet()) {
			TreeItem parentTreeItem = new TreeItem(tree, SWT.NONE);
			parentTreeItem.setText(memorykey);
			LinkedHashMap<String, List<List<String>>> symbolMap = this.symbolTableMap.get(memorykey);
			for (String symbolkey : symbolMap.keySet()) {
				TreeItem childItem = new TreeItem(parentTreeItem, SWT.NONE);
				childItem.setText(symbolkey);
			}
		}
		this.tree.setVisible(true);
		// Reselects the node last clicked in this project, which also refills the details table.
		// Nothing happens if that region or section no longer exists.
		if (this.treeNodeStateMap.containsKey(projectName)) {
			List<String> tempList = this.treeNodeStateMap.get(projectName);
			SetTreeNodeChecked(tempList);
		}
		this.tableDetails.setHeaderVisible(true);
		this.tableDetails.setVisible(true);
	}

	/**
	 * Selects and shows each direct child of item whose text equals tempList.get(1). It takes the
	 * section-keyed details path, which needs tableInfoMap to be filled by getTableColumnInfo
	 * first.
	 */
	public void SetTreeNodeChecked(TreeItem item, List<String> tempList) {
		TreeItem[] items = item.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem tempItem = items[i];
			if (tempItem.getText().equals(tempList.get(1))) {
				this.tree.setSelection(tempItem);
				updateTableDetails(tempList.get(1));
			}
		}
	}

	/**
	 * Finds the parent whose text equals tempList.get(0), then under it the child equal to
	 * tempList.get(1). The search stops after the first matching parent.
	 */
	public void SetTreeNodeChecked(List<String> tempList) {
		TreeItem[] parentitems = this.tree.getItems();
		for (TreeItem parentItemkey : parentitems) {
			if (parentItemkey.getText().equals(tempList.get(0))) {
				TreeItem[] tempItem = parentItemkey.getItems();
				for (TreeItem tempItemkey : tempItem) {
					if (tempItemkey.getText().equals(tempList.get(1))) {
						// 设置当前项为选中状态
						tree.setSelection(tempItemkey);
						updateTableDetails(parentItemkey.getText(), tempItemkey.getText());
					}
				}
				break;
			}
		}

	}

	/*
	 * 递归遍历指定目录，得到路径中包含fileName的文件路径 @param dir @param fileName @param fileList @return
	 */
	public static List<String> getALLFilesPath(File dir, String fileName, List<String> fileList) {
		// listFiles returns null for a non-directory or on an I/O error, which ends that branch.
		// Matches are appended to the caller's list, and that same list is returned.
		File[] fs = dir.listFiles();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].getAbsolutePath().contains(fileName)) {
					fileList.add(fs[i].getAbsolutePath());
				}

				// A directory is first tested against the name and then descended into. A folder
				// whose path contains the text is therefore listed together with every entry
				// beneath it.
				if (fs[i].isDirectory()) {
					try {
						getALLFilesPath(fs[i], fileName, fileList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			return fileList;
		}
		return fileList;
	}

	/**
	 * Collapses each run of spaces to one by emitting a space only before a non-space: "a   b"
	 * gives "a b" and "  x" gives " x". At the last character charAt(i + 1) throws, and the
	 * swallowed exception drops trailing spaces, so "a  " gives "a". Tabs and other whitespace
	 * pass through unchanged.
	 */
	public String modifyString(String text) {
		StringBuffer sBuffer = new StringBuffer();// 可接收字符串的类
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != ' ') {
				sBuffer.append(text.charAt(i));
			}
			try {
				if (text.charAt(i) == ' ' && text.charAt(i + 1) != ' ') {
					sBuffer.append(' ');
				}
			} catch (Exception e) {
			}
		}
		return sBuffer.toString();
	}

	// 以KB为单位显示size占用
	public String getKBSize(int size) {
		// Whole kilobytes print without decimals and others with two decimals, using the default
		// locale: 2048 gives 2KB, 1536 gives 1.50KB and 1023 gives 1023B.
		String KBSize;
		if (size >= 1024) {
			if (size % 1024 == 0) {
				KBSize = String.valueOf(size / 1024) + "KB";
			} else {
				double tempSize = size / 1024.0;
				String tempStr = String.format("%.2f", tempSize);
				KBSize = tempStr + "KB";
			}
		} else {
			KBSize = String.valueOf(size) + "B";
		}
		return KBSize;
	}

	/**
	 * Joins every line of the file with no separator, so the last token of one line runs into the
	 * first token of the next unless spaces divide them. It then returns the text from the first
	 * beginStr up to, but not including, the first endStr. A read error is printed and keeps
	 * whatever was read so far.
	 */
	public String getNeedText(String filename, String beginStr, String endStr) {
		String tempstr = "";
		String tempLineStr = null;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			while ((tempLineStr = reader.readLine()) != null) {
				tempstr += tempLineStr;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 将冗余部分去掉
		int beginIndex = tempstr.indexOf(beginStr);
		int endIndex = tempstr.indexOf(endStr);

		return tempstr.substring(beginIndex, endIndex);
	}

	/**
	 * After space collapsing, every token containing a dot becomes a key whose value is the next
	 * two tokens. For example, ".data 00000120 20000000" maps .data to [00000120, 20000000]. A
	 * later duplicate key replaces the earlier entry.
	 */
	public LinkedHashMap<String, List<String>> getlstMapInfo(String filename, String beginStr, String endStr) {
		String subString = modifyString(getNeedText(filename, beginStr, endStr));

		LinkedHashMap<String, List<String>> sectionsMap = new LinkedHashMap<String, List<String>>();
		String[] Sections = subString.split(" ");
		for (int i = 0; i < Sections.length; i++) {
			if (Sections[i].contains(".")) {
				List<String> tempList = new ArrayList<String>();
				tempList.add(Sections[i + 1]);
				tempList.add(Sections[i + 2]);
				sectionsMap.put(Sections[i], tempList);
			}
		}
		return sectionsMap;
	}

	/**
	 * Works on fixed token offsets after space collapsing. "FLASH (rx) : ORIGIN = 0x08000000,
	 * LENGTH = 256K" splits into FLASH, (rx), :, ORIGIN, =, 0x08000000,, LENGTH, =, 256K, so
	 * offset 5 is the origin with its comma and offset 8 is the length. A later hit overwrites the
	 * single FLASH or RAM entry.
	 */
	public LinkedHashMap<String, List<String>> getldMapInfo(String filename, String beginStr, String endStr) {
		String subString = modifyString(getNeedText(filename, beginStr, endStr));
		LinkedHashMap<String, List<String>> memorysMap = new LinkedHashMap<String, List<String>>();
		String[] memoryStr = subString.split(" ");
		for (int i = 0; i < memoryStr.length; i++) {
			if (memoryStr[i].contains("FLASH") || memoryStr[i].contains("flash")) {
				// A flash token whose next token contains * is skipped.
				if (!memoryStr[i + 1].contains("*")) {
					List<String> tempList = new ArrayList<String>();
					String tempStr = memoryStr[i + 5];
					String addressStr = tempStr.substring(0, tempStr.length() - 1);
					tempList.add(addressStr);

					String tempstr = memoryStr[i + 8];
					// Cuts the length just after a lowercase k, so "256k)" gives "256k"; an
					// uppercase K is left as it is.
					int index = tempstr.indexOf("k");
					if (index > 0) {
						tempstr = tempstr.substring(0, index + 1);
					}
					tempList.add(tempstr);
					memorysMap.put("FLASH", tempList);
				}
			}
			if (memoryStr[i].contains("RAM") || memoryStr[i].contains("ram")) {
				List<String> tempList = new ArrayList<String>();
				String tempStr = memoryStr[i + 5];
				String addressStr = tempStr.substring(0, tempStr.length() - 1);
				String sizeStr = memoryStr[i + 8];
				// Drops a closing brace glued to the size, so "64K}" gives "64K".
				int index = sizeStr.indexOf("}");
				if (index > 0) {
					sizeStr = sizeStr.substring(0, index);
				}
				tempList.add(addressStr);
				tempList.add(sizeStr);
				memorysMap.put("RAM", tempList);
			}
		}
		return memorysMap;
	}

	/**
	 * Rows follow the map's insertion order. Each value list fills columns 1 onward, so it may
	 * hold at most six entries.
	 */
	public void updateTable(LinkedHashMap<String, List<String>> buildAnalyerMap) {
		table.removeAll();
		Set<String> keyset = buildAnalyerMap.keySet();
		Iterator<String> it = keyset.iterator();
		while (it.hasNext()) {
			String key = it.next();

			String[] info = new String[table.getColumnCount()];
			info[0] = key;
			List<String> tempList = buildAnalyerMap.get(key);
			for (int i = 0; i < tempList.size(); i++) {
				info[i + 1] = tempList.get(i);
			}
			TableItem item = new TableItem(table, SWT.CENTER);
			item.setText(info);
		}
		table.update();
	}

	/**
	 * Left-pads with zeros to eight characters, so 1a2b gives 00001a2b; text of eight or more
	 * characters is returned unchanged.
	 */
	public String strToEightStr(String text) {
		String eightStr = "";
		int length = text.length();
		if (length < 8) {
			int addLength = 8 - length;
			for (int i = 0; i < addLength; i++) {
				eightStr = "0" + eightStr;
			}
			return eightStr + text;
		}
		return text;
	}

	/**
	 * Reads the listing line by line. A line holding <name>: yields an address and a name, so
	 * "08000130 <main>:" gives 08000130 and main once the < and >: are stripped. From the SYMBOL
	 * TABLE: line up to a Disassembly of section line, each line is space-collapsed and stored in
	 * tableInfoMap under its last token, and a later symbol with the same name replaces an earlier
	 * one.
	 */
	public void getTableColumnInfo(String filename) {

		LinkedHashMap<String, String> tableColumnMap = new LinkedHashMap<String, String>();
		tableInfoMap = new LinkedHashMap<String, List<String>>();

		String rex = "<(.*?)>:";
		Pattern pattern = Pattern.compile(rex);
		boolean inSymbolTable = false;
		try {
			List<String> allLines = Files.readAllLines(Paths.get(filename));

			for (String line : allLines) {
				Matcher matcher = pattern.matcher(line);
				while (matcher.find()) {
					matcher.group();

					String[] tempArr = line.split(" ");
					String VMAAddress = tempArr[0];
					String tableColName = tempArr[1].substring(1, tempArr[1].length() - 2);
					tableColumnMap.put(VMAAddress, tableColName);

				}

				if (line.contains("SYMBOL TABLE:")) {
					inSymbolTable = true;
				} else if (line.contains("Disassembly of section")) {
					inSymbolTable = false;
				}
				if (inSymbolTable) {
					String tempLine = modifyString(line);
					String[] tempArr = tempLine.split(" ");
					tableInfoMap.put(tempArr[tempArr.length - 1], new ArrayList<String>(Arrays.asList(tempArr)));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// collects the table rows belonging to the given tree item
	public List<List<String>> getTreeItemInfo(String itemValue) {
		// For each stored symbol, a token containing some section name other than the symbol's own
		// name marks the section it belongs to, and the last eight characters of that token are
		// read as a hex size. Rows are [symbol, first token, sizes...], grouped by section, and
		// symbols with no such token collect under a null key. Returns the rows for itemValue, or
		// null when there are none.
		treeNodeInfoMap = new LinkedHashMap<String, List<List<String>>>();

		for (String key : tableInfoMap.keySet()) {
			List<String> tempList = tableInfoMap.get(key);
			String treeNodeValue = null;
			List<List<String>> itemList = new ArrayList<List<String>>();
			List<String> tempitem = new ArrayList<String>();
			tempitem.add(key);
			tempitem.add(tempList.get(0));
			for (int i = 0; i < tempList.size(); i++) {
				String tempStr = tempList.get(i);
				for (String keySection : sectionsMap.keySet()) {
					if (tempStr.contains(keySection)) {
						if (!key.equals(keySection)) {
							treeNodeValue = keySection;
							String size = tempStr.substring(tempStr.length() - 8, tempStr.length());
							tempitem.add(getKBSize(Integer.parseInt(size, 16)));
						}
					}
				}
			}
			if (treeNodeInfoMap.containsKey(treeNodeValue)) {

				treeNodeInfoMap.get(treeNodeValue).add(tempitem);
			} else {
				itemList.add(tempitem);
				treeNodeInfoMap.put(treeNodeValue, itemList);
			}
		}
		return treeNodeInfoMap.get(itemValue);
	}

	/**
	 * Only section names known from the listing's section table are shown; an unknown name just
	 * leaves the details table cleared.
	 */
	public void updateTableDetails(String item) {
		tableDetails.removeAll();
		if ((sectionsMap.containsKey(item))) {

			List<List<String>> nodeList = getTreeItemInfo(item);
			for (int i = 0; i < nodeList.size(); i++) {
				String[] tableInfo = nodeList.get(i).toArray(new String[nodeList.size()]);
				TableItem tableItem = new TableItem(tableDetails, SWT.NONE);
				tableItem.setText(tableInfo);
			}
		}
		tableDetails.update();
	}

	/**
	 * Clears the table first, so a missing region or section leaves it empty rather than showing
	 * the previous rows.
	 */
	public void updateTableDetails(String parentItem, String item) {
		tableDetails.removeAll();
		if (symbolTableMap.containsKey(parentItem)) {
			LinkedHashMap<String, List<List<String>>> itemMap = symbolTableMap.get(parentItem);
			if (itemMap.containsKey(item)) {
				List<List<String>> nodeList = itemMap.get(item);
				for (int i = 0; i < nodeList.size(); i++) {
					String[] tableInfo = nodeList.get(i).toArray(new String[nodeList.size()]);
					TableItem tableItem = new TableItem(tableDetails, SWT.NONE);
					tableItem.setText(tableInfo);
				}
			}
		}
		tableDetails.update();
	}

	/**
	 * 解析.ld文件获取memory节中的信息
	 * 
	 * @param ldFilePath ld文件路径
	 * @return 包含memory信息的LinkedHashMap，key为内存块名称，value为包含地址和大小的List
	 */
	public static LinkedHashMap<String, List<String>> parseMemorySection(String ldFilePath) {
		// A missing or unreadable file is reported on stderr and returns an empty map. Only the
		// first MEMORY block is parsed.
		LinkedHashMap<String, List<String>> memoryMap = new LinkedHashMap<>();

		try (BufferedReader reader = new BufferedReader(new FileReader(ldFilePath))) {
			StringBuilder content = new StringBuilder();
			String line;

			// 读取整个文件内容
			while ((line = reader.readLine()) != null) {
				// Newlines are kept so that line comments can be cut at their line end.
				content.append(line).append("\n");
			}

			// 查找MEMORY节
			String memorySection = extractMemorySection(content.toString());

			if (memorySection != null && !memorySection.isEmpty()) {
				parseMemoryRegions(memorySection, memoryMap);
			}

		} catch (IOException e) {
			System.err.println("读取文件失败: " + e.getMessage());
			e.printStackTrace();
		}

		return memoryMap;
	}

	/**
	 * 从内容中提取MEMORY节
	 */
	private static String extractMemorySection(String content) {
		// 使用正则表达式查找MEMORY节，考虑注释
		Pattern memoryPattern = Pattern.compile(
				"MEMORY\\s*\\{([^}]*)\\}",
				Pattern.DOTALL);

		// 移除注释（/* */ 和 //）
		content = removeComments(content);

		// Comments are stripped before matching, so a brace or the word MEMORY inside a comment
		// cannot start or end the match. The capture stops at the first closing brace and is
		// trimmed.
		Matcher matcher = memoryPattern.matcher(content);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		return null;
	}

	/**
	 * 移除注释
	 */
	private static String removeComments(String content) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		int length = content.length();

		while (i < length) {
			// 检查块注释 /* */
			if (i < length - 1 && content.charAt(i) == '/' && content.charAt(i + 1) == '*') {
				i = skipBlockComment(content, i);
				continue;
			}

			// 检查行注释 //
			if (i < length - 1 && content.charAt(i) == '/' && content.charAt(i + 1) == '/') {
				i = skipLineComment(content, i);
				continue;
			}

			// 不是注释，添加到结果中
			if (i < length) {
				result.append(content.charAt(i));
				i++;
			}
		}

		return result.toString();
	}

	/**
	 * 跳过块注释
	 */
	private static int skipBlockComment(String content, int startIndex) {
		int i = startIndex + 2; // 跳过 /*
		int nestLevel = 1;
		int length = content.length();

		// Stops one short of the end because each test reads two characters. An unclosed comment
		// swallows the rest of the content, except possibly its final character.
		while (i < length - 1 && nestLevel > 0) {
			if (content.charAt(i) == '/' && content.charAt(i + 1) == '*') {
				nestLevel++;
				i += 2;
			} else if (content.charAt(i) == '*' && content.charAt(i + 1) == '/') {
				nestLevel--;
				i += 2;
			} else {
				i++;
			}
		}

		return i;
	}

	/**
	 * 跳过行注释
	 */
	private static int skipLineComment(String content, int startIndex) {
		int i = startIndex + 2; // 跳过 //
		int length = content.length();

		// Stops at \r or \n, then consumes one \r\n, \r or \n, so the newline is dropped along
		// with the comment.
		while (i < length && content.charAt(i) != '\n' && content.charAt(i) != '\r') {
			i++;
		}

		// 跳过换行符
		if (i < length && content.charAt(i) == '\r') {
			i++;
		}
		if (i < length && content.charAt(i) == '\n') {
			i++;
		}

		return i;
	}

	/**
	 * 解析内存区域
	 */
	private static void parseMemoryRegions(String memoryContent, LinkedHashMap<String, List<String>> memoryMap) {
		// 内存区域模式: 名称 (属性) : ORIGIN = 起始地址, LENGTH = 大小
		Pattern regionPattern = Pattern.compile(
				"(\\w+)\\s*\\([^)]+\\)\\s*:\\s*ORIGIN\\s*=\\s*(0x[0-9a-fA-F]+)\\s*,\\s*LENGTH\\s*=\\s*((?:0x[0-9a-fA-F]+|\\d+)[KkMmGg]?)",
				Pattern.CASE_INSENSITIVE);

		// An entry needs a name, a parenthesised attribute list, a 0x origin and a decimal or 0x
		// length with an optional K, M or G suffix, all matched case-insensitively. "RAM (xrw) :
		// ORIGIN = 0x20000000, LENGTH = 64K" gives RAM -> [0x20000000, 64K]. Entries without
		// attributes or with a decimal origin are skipped, and "64K - 16" keeps only 64K.
		Matcher matcher = regionPattern.matcher(memoryContent);

		while (matcher.find()) {
			String regionName = matcher.group(1).trim();
			String origin = matcher.group(2).trim();
			String length = matcher.group(3).trim();

			// 将信息存入Map
			List<String> regionInfo = new ArrayList<>();
			regionInfo.add(origin);
			regionInfo.add(length);

			// A repeated region name keeps its first insertion position but takes the last values.
			memoryMap.put(regionName, regionInfo);
		}
	}

	/**
	 * 通用LST文件解析方法
	 * 解析LST文件中的段信息
	 * 
	 * @param lstFilePath LST文件路径
	 * @return 包含段信息的LinkedHashMap，key为段名，value为List [大小, VMA, LMA]
	 */
	public static LinkedHashMap<String, List<String>> parseSectionsInfo(String lstFilePath) {
		// Collects section rows after either spelling of the header, up to the SYMBOL TABLE: line;
		// lines before the header are ignored.
		LinkedHashMap<String, List<String>> sectionsMap = new LinkedHashMap<>();

		try (BufferedReader reader = new BufferedReader(new FileReader(lstFilePath))) {
			String line;

			// 查找Sections:节
			boolean inSectionsBlock = false;
			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// The line right after the header is read and discarded as the column title row,
				// without being checked.
				if (line.equals("Sections:") || line.equals("节：")) {
					inSectionsBlock = true;
					// 跳过标题行（Idx Name Size VMA LMA File off Algn等）
					reader.readLine();
					continue;
				}

				if (line.startsWith("SYMBOL TABLE:")) {
					break;
				}

				// Empty lines are skipped. Other lines in the block that are not section rows fail
				// the pattern in parseSectionLine and are ignored.
				if (inSectionsBlock && !line.isEmpty()) {
					// 解析段行：空格分隔的字段
					parseSectionLine(line, sectionsMap);
				}
			}

		} catch (IOException e) {
			System.err.println("读取LST文件失败: " + e.getMessage());
			e.printStackTrace();
		}

		return sectionsMap;
	}

	/**
	 * 解析段行信息
	 *
	 * @param line        段行内容
	 * @param sectionsMap 段信息Map
	 */
	private static void parseSectionLine(String line, LinkedHashMap<String, List<String>> sectionsMap) {
		// 段行模式: Idx Name Size VMA LMA File off Algn
		// 例如: 0 .text 0019d8e8 10000000 10000000 000000e8 2**2

		// 正则表达式解析空格分隔的字段
		Pattern sectionPattern = Pattern.compile("^\\s*(\\d+)\\s+(\\S+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+.*");

		// A row needs an index number, a name, three word fields and at least one more field. "2
		// .data 00000120 20000000 08004a10 00010000 2**2" stores .data -> [00000120, 20000000,
		// 08004a10]; shorter lines are dropped.
		Matcher matcher = sectionPattern.matcher(line);
		if (matcher.matches()) {
			String name = matcher.group(2);
			String size = matcher.group(3);
			String vma = matcher.group(4);
			String lma = matcher.group(5);

			// 存储信息：大小、VMA、LMA
			List<String> sectionInfo = new ArrayList<>();
			sectionInfo.add(size);
			sectionInfo.add(vma);
			sectionInfo.add(lma);

			sectionsMap.put(name, sectionInfo);
		}
	}

	/**
	 * 在指定工程的一级文件夹中查找 .lst 文件
	 * 
	 * @param project     工程对象
	 * @param lstSuffix   .lst文件后缀
	 * @return 第一个找到的 .lst 文件的绝对路径，如果未找到则返回 null
	 */
	public String findLstFilePath(IProject project, String lstSuffix) {
		// 检查工程是否有效且打开
		if (project == null || !project.exists() || !project.isOpen()) {
			// Returns null for a null, missing or closed project, and for a blank suffix, before
			// the resource tree is touched.
			return null;
		}

		// 检查后缀是否有效
		if (lstSuffix == null || lstSuffix.trim().isEmpty()) {
			return null;
		}

		try {
			// 遍历工程下的文件夹
			IResource[] members = project.members();
			// Only the project's direct child folders are searched, none of them recursively, and
			// files at the project root are not checked. The first hit in members() order wins.
			for (IResource member : members) {
				if (member.getType() == IResource.FOLDER) {
					String lstPath = findLstFileInFolder(member, lstSuffix);
					if (lstPath != null) {
						return lstPath;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 在文件夹中查找 .lst 文件（不进入子文件夹）
	 * 
	 * @param folder    要查找的文件夹
	 * @param lstSuffix .lst文件后缀
	 * @return 找到的 .lst 文件的绝对路径，如果未找到则返回 null
	 */
	private String findLstFileInFolder(IResource folder, String lstSuffix) {
		try {
			if (folder.getType() != IResource.FOLDER) {
				return null;
			}

			IFolder eclipseFolder = (IFolder) folder;
			IResource[] members = eclipseFolder.members();

			// Only the file name is lowercased, so the suffix must be given in lowercase; app.LST
			// then matches .lst. Any exception is swallowed and treated as not found.
			for (IResource member : members) {
				if (member.getType() == IResource.FILE) {
					IFile file = (IFile) member;
					String fileName = file.getName();

					// 检查文件后缀是否匹配
					if (fileName.toLowerCase().endsWith(lstSuffix)) {
						// 找到匹配的文件，返回绝对路径
						return file.getLocation().toOSString();
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * 分析内存使用情况
	 * 
	 * @param memoryMap  内存布局信息
	 * @param sectionsMap 段信息
	 * @return 构建分析结果
	 */
	public static LinkedHashMap<String, List<String>> analyzeMemoryUsage(
			LinkedHashMap<String, List<String>> memoryMap,
			LinkedHashMap<String, List<String>> sectionsMap) {

		// One row per region, in script order: [start as written, end, total, free, used,
		// percent].
		LinkedHashMap<String, List<String>> BuildAnalyzerMap = new LinkedHashMap<String, List<String>>();

		// 遍历所有内存区域
		for (String regionName : memoryMap.keySet()) {
			List<String> regionInfo = memoryMap.get(regionName);
			String startAddress = regionInfo.get(0); // 起始地址
			String sizeStr = regionInfo.get(1); // 区域总大小

			// Example: ORIGIN 0x08000000 and LENGTH 256K give a start of 134217728, a size of
			// 262144 and an end of 0x08040000, the first address past the region.
			long regionStartAddr = parseHexAddress(startAddress);
			long regionTotalSize = parseSizeToBytes(sizeStr);
			long regionEndAddr = regionStartAddr + regionTotalSize;

			// 计算该区域内被使用的空间
			long usedSize = calculateRegionUsage(regionName, regionStartAddr, regionEndAddr, sectionsMap);
			// With 65536 bytes used, free is 196608 (shown as 192KB) and the rate 0.25 prints as
			// 25%. Because this is double division, a zero total gives NaN or infinity instead of
			// throwing.
			long freeSize = regionTotalSize - usedSize;
			double usageRate = (double) usedSize / regionTotalSize;

			// 格式化百分比
			DecimalFormat percentFormat = new DecimalFormat("##.##%");
			// The pattern multiplies by 100 and keeps at most two decimals, so 0.123456 shows as
			// 12.35%.
			String usageRateStr = percentFormat.format(usageRate);

			// 格式化大小显示
			String startAddrStr = startAddress;
			// The end address is written as eight uppercase hex digits after 0x and lies just past
			// the region, for example 0x08040000.
			String endAddrStr = "0x" + String.format("%08X", regionEndAddr);
			String totalSizeStr = formatSize(regionTotalSize);
			String freeSizeStr = formatSize(freeSize);
			String usedSizeStr = formatSize(usedSize);

			List<String> resultList = new ArrayList<String>();
			resultList.add(startAddrStr);
			resultList.add(endAddrStr);
			resultList.add(totalSizeStr);
			resultList.add(freeSizeStr);
			resultList.add(usedSizeStr);
			resultList.add(usageRateStr);

			BuildAnalyzerMap.put(regionName, resultList);
		}

		return BuildAnalyzerMap;
	}

	/**
	 * 计算内存区域的使用情况
	 */
	private static long calculateRegionUsage(String regionName, long regionStartAddr, long regionEndAddr,
			LinkedHashMap<String, List<String>> sectionsMap) {
		// Sums the sizes of sections whose address falls in [start, end). A section counts toward
		// every region it lands in, so .data with VMA 0x20000000 and LMA 0x08004a10 adds to both
		// FLASH and RAM.
		long usedSize = 0;

		for (String sectionName : sectionsMap.keySet()) {
			List<String> sectionInfo = sectionsMap.get(sectionName);
			// Rows with fewer than three values are skipped. Sizes and addresses are parsed as
			// hex, and a non-hex field throws NumberFormatException to the caller.
			if (sectionInfo.size() < 3)
				continue;

			long sectionSize = Long.parseLong(sectionInfo.get(0), 16);
			long vmaAddress = Long.parseLong(sectionInfo.get(1), 16);
			long lmaAddress = Long.parseLong(sectionInfo.get(2), 16);

			// 判断该段是否占用当前区域
			boolean occupiesRegion = false;

			// Only a region named exactly FLASH, ignoring case, is tested by load address; every
			// other name, such as FLASH2 or RAM, is tested by run address.
			if (regionName.toUpperCase().equals("FLASH")) {
				// FLASH区域使用LMA判断（存储地址）
				occupiesRegion = occupiesFlashMemory(sectionName, lmaAddress, regionStartAddr, regionEndAddr);
			} else {
				// RAM区域使用VMA判断（运行时地址）
				occupiesRegion = occupiesRuntimeMemory(sectionName, vmaAddress, regionStartAddr, regionEndAddr);
			}

			if (occupiesRegion) {
				usedSize += sectionSize;
			}
		}

		return usedSize;
	}

	/**
	 * 判断段是否占用Flash存储空间
	 */
	private static boolean occupiesFlashMemory(String sectionName, long lmaAddress,
			long regionStartAddr, long regionEndAddr) {
		// Debug sections, the zero-filled sections .bss, .heap_stack and COMMON, and
		// .ARM.attributes take no flash, whatever their load address.
		if (isDebugSection(sectionName))
			return false;
		if (sectionName.equals(".bss") || sectionName.equals(".heap_stack") || sectionName.contains("COMMON"))
			return false;
		if (sectionName.equals(".ARM.attributes"))
			return false;

		return lmaAddress >= regionStartAddr && lmaAddress < regionEndAddr;
	}

	/**
	 * 判断段是否占用运行时内存空间
	 */
	private static boolean occupiesRuntimeMemory(String sectionName, long vmaAddress,
			long regionStartAddr, long regionEndAddr) {
		// 排除不占用运行时空间的段
		if (isDebugSection(sectionName))
			return false;
		if (sectionName.equals(".ARM.attributes"))
			return false;
		if (sectionName.equals(".comment"))
			return false;

        // .bss and .heap_stack do count here, since this test excludes only debug sections,
        // .ARM.attributes and .comment.
        return vmaAddress >= regionStartAddr && vmaAddress < regionEndAddr;
	}

	/**
	 * 判断是否为调试段
	 */
	private static boolean isDebugSection(String sectionName) {
		// Names treated as debug data and excluded from both flash and run-time usage.
		return sectionName.startsWith(".debug_") ||
				sectionName.equals(".stab") ||
				sectionName.equals(".stabstr") ||
				sectionName.startsWith(".gnu.debug") ||
				sectionName.equals(".dwarf");
	}

	/**
	 * 格式化大小显示
	 */
	private static String formatSize(long bytes) {
		// Thresholds are powers of 1024, and 1024 * 1024 * 1024 still fits in an int, so the
		// comparisons do not overflow. For example, 65536 gives 64KB, 1536 gives 1.50KB, 1572864
		// gives 1.50MB and 500 gives 500B.
		if (bytes >= 1024 * 1024 * 1024) { // >= 1GB
			double gb = bytes / (1024.0 * 1024.0 * 1024.0);
			return String.format("%.2fGB", gb);
		} else if (bytes >= 1024 * 1024) { // >= 1MB
			double mb = bytes / (1024.0 * 1024.0);
			return String.format("%.2fMB", mb);
		} else if (bytes >= 1024) { // >= 1KB
			double kb = bytes / 1024.0;
			// 如果是整数KB，显示整数；否则保留两位小数
			if (kb == (long) kb) {
				return String.format("%.0fKB", kb);
			} else {
				return String.format("%.2fKB", kb);
			}
		} else {
			return bytes + "B";
		}
	}

	/**
	 * 通用LST文件符号表解析方法
	 * 
	 * @param lstFilePath LST文件路径
	 * @param memoryMap 内存布局信息（包含FLASH和RAM区域）
	 * @return 包含符号表信息的嵌套LinkedHashMap，key为内存区域+details，value为段信息Map
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, List<List<String>>>> parseSymbolTable(String lstFilePath,
			LinkedHashMap<String, List<String>> memoryMap) {

		// Rows go under "<region> Details" and then under the section name, in the order symbols
		// appear. Regions and sections that keep no symbol never get a key.
		LinkedHashMap<String, LinkedHashMap<String, List<List<String>>>> symbolTableMap = new LinkedHashMap<>();

		// 解析内存布局，确定FLASH和RAM的地址范围
		LinkedHashMap<String, MemoryRegion> memoryRegions = parseMemoryRegions(memoryMap);

		// Reads from the SYMBOL TABLE: line to the first Disassembly of section line or the end of
		// the file. Empty lines inside the table are skipped, and lines containing *ABS* never
		// reach parseSymbolLine.
		try (BufferedReader reader = new BufferedReader(new FileReader(lstFilePath))) {
			String line;
			boolean inSymbolTable = false;

			while ((line = reader.readLine()) != null) {
				line = line.trim();

				// 查找符号表开始
				if (line.startsWith("SYMBOL TABLE:")) {
					inSymbolTable = true;
					continue;
				}

				// 解析符号表中的每一行
				if (inSymbolTable && (line.startsWith("Disassembly of section") || line.isEmpty())) {
					if (line.startsWith("Disassembly of section")) {
						break;
					}
				} else if (inSymbolTable && !line.isEmpty()) {
					// 解析符号行，过滤不必要信息
					if (!line.contains("*ABS*")) {
						parseSymbolLine(line, symbolTableMap, memoryRegions);
					}
				}
			}

		} catch (IOException e) {
			System.err.println("读取LST文件失败: " + e.getMessage());
			e.printStackTrace();
		}

		return symbolTableMap;
	}

	/**
	 * 解析符号行信息，根据VMA地址和memoryRegions内存范围进行区域和段分类
	 */
	private static void parseSymbolLine(String line,
			LinkedHashMap<String, LinkedHashMap<String, List<List<String>>>> symbolTableMap,
			LinkedHashMap<String, MemoryRegion> memoryRegions) {
		// After tabs and space runs are collapsed: six tokens give the address, two fields,
		// section, size and name; five tokens have one field between address and section; four
		// have none. Any other count leaves symbolName empty, and isIgnorableSymbol rejects it
		// before the address is parsed.
		String size;
		String vmaStr = "";
		String sectionName = "";
		String sizeStr = "";
		String symbolName = "";

		// 解析符号行格式：VMA 标志 段名 大小 符号名
		String[] linestr = line.replaceAll("\\t", " ").replaceAll("\\s+", " ").split(" ");
		// For example, "20000010 g O .bss 00000004 counter" gives VMA 20000010, section .bss, size
		// 00000004 and name counter.
		if (linestr.length == 6) {
			vmaStr = linestr[0];
			sectionName = linestr[3];
			sizeStr = linestr[4];
			symbolName = linestr[5];
		}

		if (linestr.length == 5) {
			vmaStr = linestr[0];
			sectionName = linestr[2];
			sizeStr = linestr[3];
			symbolName = linestr[4];
		}

		if (linestr.length == 4) {
			vmaStr = linestr[0];
			sectionName = linestr[1];
			sizeStr = linestr[2];
			symbolName = linestr[3];
		}

		if (isIgnorableSection(sectionName) || isIgnorableSymbol(symbolName)) {
			return;
		}

		// The address is parsed as hex with no prefix; the size text is kept unparsed for display.
		long vmaAddress = Long.parseLong(vmaStr, 16);
		size = sizeStr; // 保持十六进制格式

		// 确定符号所属的内存区域
		String memoryRegionName = findMemoryRegion(vmaAddress, memoryRegions);
		// Symbols whose address lies outside every script region are dropped.
		if (memoryRegionName == null) {
			return;
		}

		// 存储符号信息，包含VMA地址信息
		List<String> symbolInfo = new ArrayList<>();
		symbolInfo.add(symbolName); // 符号名
		symbolInfo.add(vmaStr); // VMA地址（用于显示）
		symbolInfo.add(size); // 大小

		// 构建层次结构：区域名+details -> 段名 -> 符号列表
		symbolTableMap.computeIfAbsent(memoryRegionName + " Details", k -> new LinkedHashMap<>())
				.computeIfAbsent(sectionName, k -> new ArrayList<>())
				.add(symbolInfo);
	}

	/**
	 * 根据VMA地址确定符号所属的内存区域
	 * @param vmaAddress 虚拟内存地址（运行时地址）
	 * @param memoryRegions 内存布局信息
	 * @return 内存区域名称，如果未找到则返回null
	 */
	private static String findMemoryRegion(long vmaAddress, LinkedHashMap<String, MemoryRegion> memoryRegions) {
		// 遍历所有内存区域，找到包含该VMA地址的区域
		for (String regionName : memoryRegions.keySet()) {
			MemoryRegion region = memoryRegions.get(regionName);
			// Ranges are half-open and scanned in script order, so with overlapping regions the
			// first one listed wins. An address equal to a region's end belongs to the next region
			// that contains it, if any.
			if (vmaAddress >= region.startAddress && vmaAddress < region.endAddress) {
				return regionName;
			}
		}

		return null; // 未找到匹配的区域
	}

	/**
	 * 解析内存布局信息，返回内存区域的地址范围
	 */
	private static LinkedHashMap<String, MemoryRegion> parseMemoryRegions(
			LinkedHashMap<String, List<String>> memoryMap) {

		// Uses the same start and end arithmetic as analyzeMemoryUsage, so tree grouping and usage
		// figures share identical bounds.
		LinkedHashMap<String, MemoryRegion> regions = new LinkedHashMap<>();

        // 遍历所有内存区域
        for (String regionName : memoryMap.keySet()) {
            List<String> regionInfo = memoryMap.get(regionName);
            String startAddressStr = regionInfo.get(0); // 起始地址
            String sizeStr = regionInfo.get(1); // 区域大小

            // 解析地址和大小
            long startAddress = parseHexAddress(startAddressStr);
            long size = parseSizeToBytes(sizeStr);

            // 计算结束地址
            long endAddress = startAddress + size;

            // 直接使用内存块名称作为key，不进行分类
            regions.put(regionName, new MemoryRegion(startAddress, endAddress));
        }

		return regions;
	}

	/**
	 * 辅助方法
	 */
	private static boolean isIgnorableSection(String sectionName) {
		// Symbols in debug sections and in the *ABS*, *UND* and *COM* entries are skipped.
		return sectionName.startsWith(".debug_") ||
				sectionName.equals("*ABS*") ||
				sectionName.equals("*UND*") ||
				sectionName.equals("*COM*") ||
				sectionName.startsWith(".gnu.debug");
	}

	/**
	 * Skips names starting with $, names containing crtstuff or __EH_FRAME, and empty or blank
	 * names. The empty check also catches lines whose token count matched no layout.
	 */
	private static boolean isIgnorableSymbol(String symbolName) {
		return symbolName.startsWith("$") ||
				symbolName.contains("crtstuff") ||
				symbolName.contains("__EH_FRAME") ||
				symbolName.equals("") ||
				symbolName.trim().isEmpty();
	}

	/**
	 * Accepts hex with or without a 0x or 0X prefix, so 08000000 and 0x08000000 both give
	 * 134217728. Invalid text throws NumberFormatException.
	 */
	private static long parseHexAddress(String addressStr) {
		if (addressStr.startsWith("0x") || addressStr.startsWith("0X")) {
			return Long.parseLong(addressStr.substring(2), 16);
		}
		return Long.parseLong(addressStr, 16);
	}

	/**
	 * Null or blank input gives 0. One K, M or G suffix multiplies by 1024, 1024^2 or 1024^3, and
	 * the rest is read as decimal unless it starts with 0X after uppercasing. So 64K gives 65536,
	 * 0x10000 gives 65536, 0x10K gives 16384, and 12abc gives 0 because the parse error is caught.
	 */
	private static long parseSizeToBytes(String sizeStr) {
		if (sizeStr == null || sizeStr.trim().isEmpty()) {
			return 0;
		}

		sizeStr = sizeStr.trim().toUpperCase();
		long multiplier = 1;

		// 处理K/M/G后缀
		if (sizeStr.endsWith("K")) {
			multiplier = 1024L;
			sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
		} else if (sizeStr.endsWith("M")) {
			multiplier = 1024L * 1024L;
			sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
		} else if (sizeStr.endsWith("G")) {
			multiplier = 1024L * 1024L * 1024L;
			sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
		}

		try {
			// 按十进制解析，0x前缀按十六进制解析
			long value = sizeStr.startsWith("0X") ? parseHexAddress(sizeStr) : Long.parseLong(sizeStr);
			return value * multiplier;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 内存区域信息类
	 */
	private static class MemoryRegion {
		/**
		 * Region bounds as absolute byte addresses; endAddress is exclusive.
		 */
		final long startAddress;
		final long endAddress;

		MemoryRegion(long startAddress, long endAddress) {
			this.startAddress = startAddress;
			this.endAddress = endAddress;
		}
	}

	/**
	 * 获取当前工程的构建配置信息
	 * 使用ManagedBuildManager.getConfigurationForDescription()获取IConfiguration对象
	 * 
	 * @return 当前构建配置对象，如果工程未配置托管构建则返回null
	 */
	public static IConfiguration getCurrentProjectConfiguration(IProject project) {
		// Goes from the project to CDT's project description, then its active configuration
		// description, then the managed-build configuration. A null at any step, or any exception,
		// yields null.
		if (project == null) {
			return null;
		}
		try {
			// 获取工程描述
			ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
			if (projectDescription == null) {
				return null;
			}
			// 获取当前激活的构建配置描述
			ICConfigurationDescription activeConfigDescription = projectDescription.getActiveConfiguration();
			if (activeConfigDescription == null) {
				return null;
			}
			// 使用ManagedBuildManager获取对应的IConfiguration对象
			IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(activeConfigDescription);
			return configuration;
		} catch (Exception e) {
			System.err.println("获取工程配置失败: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从构建配置中获取链接器脚本文件路径
	 * 
	 * @param project 要获取配置的工程
	 * @return 链接器脚本文件路径，如果未找到则返回null
	 */
	private String[] getLinkerScriptsFromConfiguration(IProject project) {
		// Takes the configuration's target tool and picks the script option id from the tool's
		// name. It returns the first option whose superclass id equals that id and whose
		// string-list value is non-empty, or null otherwise.
		try {
			IConfiguration config = getCurrentProjectConfiguration(project);
			if (config == null) {
				return null;
			}

			// 获取构建配置的目标工具（链接器）
			ITool linkerTool = config.calculateTargetTool();
			if (linkerTool != null) {
				// 遍历链接器的选项
				IOption[] options = linkerTool.getOptions();
				for (IOption option : options) {
					if (option == null) {
						continue;
					}
					// 查找链接器脚本选项
					String idString = "";
					if (linkerTool.getName().equals(ARMLinker) || linkerTool.getName().equals(ARMCLinker)) {
						idString = ARMCLinkerScriptFileID;
					} else if (linkerTool.getName().equals(ARMCAddLinker)) {
						idString = ARMCAddLinkerScriptFileID;
					} else if (linkerTool.getName().equals(RISCVLinker) || linkerTool.getName().equals(RISCVCLinker)) {
						idString = RISCVCLinkerScriptFileID;
					} else if (linkerTool.getName().equals(RISCVCAddLinker)) {
						idString = RISCVCAddLinkerScriptFileID;
					}
					if (option.getSuperClass().getId().equals(idString)) {
						try {
							String[] LdFilePathList = option.getStringListValue();
							if(LdFilePathList.length > 0) {
								return LdFilePathList;
							}
						} catch (BuildException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
		} catch (Exception e) {
			System.err.println("获取链接器脚本配置时出错: " + e.getMessage());
			return null;
		}
		return null;
	}

}
