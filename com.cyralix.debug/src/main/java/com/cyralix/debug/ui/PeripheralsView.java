/*
 * Shows the peripherals, registers and fields of an SVD file in a four-column tree (name, address,
 * hex value, binary value) and reads and writes their values on the target through a DSF/GDB
 * session. The constructor takes the SVD path from preferences and creates a
 * PeripheralsViewManager with this view as its listener. createPartControl builds the columns and
 * the expand/collapse hooks and registers session and context listeners. It then queues
 * initSVDInfo, which loads the tree through ViewContentProvider; that constructor assigns
 * peripheralGroup as a side effect. Debugger callbacks switch the manager between SINGLE_UPDATE,
 * REALTIMER_UPDATE and WAIT_UPDATE, and periRegUpdate repaints the root and the expanded
 * peripherals. The static CurSession and fSuspended are shared by every instance and by the static
 * getMemory and setMemory.
 */
package com.cyralix.debug.ui;

import com.cyralix.debug.Activator;
import com.cyralix.debug.GdbServerDebugUtil;
import com.cyralix.debug.liveexpressions.GDBDebugManager;
import com.cyralix.debug.liveexpressions.IDebugContextManagerListener;
import com.cyralix.debug.liveexpressions.IGDBVarManagerService;
import com.cyralix.debug.liveexpressions.actions.ExpandAllAction;
import com.cyralix.debug.utils.GdbDebugUtil;
import com.cyralix.debug.utils.SVDUtil;
import com.cyralix.debug.utils.ToolUtil;
import com.cyralix.debug.utils.TreeField;
import com.cyralix.debug.utils.TreePeripheral;
import com.cyralix.debug.utils.TreePeripheralGroup;
import com.cyralix.debug.utils.TreeRegister;
import com.cyralix.debug.utils.TreeUnit;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Acts as the debug-context listener, as the listener handed to GDBDebugManager, and as the
 * listener of its own PeripheralsViewManager, which calls periRegUpdate back.
 */
public class PeripheralsView extends ViewPart implements IDebugContextListener, IDebugContextManagerListener, IPeriRegListener {

    protected TreeViewer viewer;
    /**
     * Root of the displayed tree; assigned inside ViewContentProvider.initPerisTree, and null
     * before a load or after a failed one.
     */
    public TreePeripheralGroup peripheralGroup;
    /**
     * SVD path of the last load attempt; initSVDInfo compares the newly resolved path against it
     * to decide whether to reload.
     */
    public String filePath;
    /**
     * Peripherals currently expanded in the tree, kept free of duplicates by the expand handler;
     * periRegUpdate refreshes only these, and initSVDInfo replaces the list on reload.
     */
    ArrayList<TreeUnit> periUnits;
    /**
     * Static and typed as Object, so it is tested with instanceof DsfSession before use; shared by
     * all instances and by the static memory methods.
     */
    private static Object CurSession = null;
    private DsfSession.SessionStartedListener sessionStartedListener;
    private DsfSession.SessionEndedListener sessionEndedListener;
	/**
	 * When false and GdbDebugUtil.isNonStop is false, the label provider shows "Invalid Value"
	 * instead of register and field values.
	 */
	public static boolean fSuspended = true;

    protected TreeColumnLayout layout;
    protected Tree tree;
    /**
     * Set once initSVDInfo has installed a tree; together with an unchanged path it makes later
     * initSVDInfo calls return at once.
     */
    public boolean isloadSVDInfo=false;
    
    /**
     * Started in createPartControl and disposed in dispose; supplies the services tracker used to
     * find the live variable service.
     */
    private GDBDebugManager fContextManager = new GDBDebugManager(this);
    Composite delayComposite;
	protected Spinner delaySpinBox;
	/**
	 * Refresh period in milliseconds shown in the spinner; setDelay keeps it a multiple of 100
	 * within [1000, 10000].
	 */
	protected int delay = 1000;

	private ExpandAllAction expandAllAction;
		
	private MyPartListener myPartListener;

	public PeripheralsViewManager fPeriRegManager;
	
	// Static reference to the active instance for SVD file updates
	private static PeripheralsView activeInstance;

	public int tmp=0;

    /**
     * Runs before createPartControl, so the manager exists before any tree event can reach
     * addUpdateTreeUnits.
     */
    public PeripheralsView() {
		periUnits = new ArrayList<TreeUnit>();
		filePath = "";
		
		// Get SVD file path from preferences
		filePath = Activator.getInstance().getPreferenceStore().getString(
            "com.cyralix.debug.launch.svdpath");
		
		fPeriRegManager = new PeripheralsViewManager();
		// Registering here lets the manager call periRegUpdate once it starts updating.
		fPeriRegManager.addListener(this);
		
		// The most recently constructed view becomes the target of onSVDFilePathChanged until
		// another one is activated.
		activeInstance = this;
		System.out.println("PeripheralsView: Constructor called, activeInstance set");
    }

    @Override
    public void createPartControl(Composite parent) {
		// MULTI allows several rows to be selected; FULL_SELECTION highlights whole rows across
		// all four columns.
		tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        layout = new TreeColumnLayout();
        // TreeColumnLayout sizes the columns from the ColumnWeightData given below, so the layout
        // must be set on the parent before columns get their data.
        parent.setLayout(layout);
        // Building the provider loads the SVD tree and assigns peripheralGroup as a side effect.
        ViewContentProvider vcp = new ViewContentProvider(filePath);

        viewer = new TreeViewer(tree);

        // All four columns get weight 2 with a minimum of 10 pixels, so they start at equal width.
        for (int i = 0; i < 4; i++) {
            TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
            final TreeColumn treeColumn = tvc.getColumn();
            if (i == 0) {
            treeColumn.setText("  Name");
            layout.setColumnData(treeColumn, new ColumnWeightData(2, 10, true));
            tvc.setLabelProvider(new ViewLabelProvider(viewer, 0));
            } else if (i == 1)
            {
            treeColumn.setText("  Address");
            layout.setColumnData(treeColumn, new ColumnWeightData(2, 10, true));
            tvc.setLabelProvider(new ViewLabelProvider(viewer, 1));
            } else if (i == 2) {
            treeColumn.setText("  HEX Value");
            layout.setColumnData(treeColumn, new ColumnWeightData(2, 10, true));
            tvc.setLabelProvider(new ViewLabelProvider(viewer, 2));
            // Only the hex column gets editing support, so in-place edits go through the hex
            // branch of checkValidInput.
            tvc.setEditingSupport(new ValueColumnEditSupport(viewer, 2));
            } else if (i == 3) {
            treeColumn.setText("  BINARY Value");
            layout.setColumnData(treeColumn, new ColumnWeightData(2, 10, true));
            tvc.setLabelProvider(new ViewLabelProvider(viewer, 3));
            }
            treeColumn.setResizable(true);
            treeColumn.setMoveable(true);
        }
        // Expanding a peripheral registers its registers for live updates and records it in
        // periUnits; registers and fields are ignored here.
        viewer.getTree().addListener(SWT.Expand, new Listener() {
        @Override
        public void handleEvent(Event event) {
            TreeItem item = (TreeItem) event.item;
            Object unit = item.getData();
            if (unit instanceof TreePeripheral) {
                addUpdateTreeUnits((TreeUnit)unit);
                if(!periUnits.contains(unit)) {
                    periUnits.add((TreeUnit)unit);
                }
                System.out.println("PeripheralsView: Expanded peripheral: " + ((TreeUnit)unit).getName());
                
                // Refresh the expanded peripheral asynchronously
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        viewer.refresh(peripheralGroup);
                        viewer.refresh(unit);
                    }
                });
            }
        }
        });
        // Collapsing a peripheral takes its registers out of the update set again, which keeps
        // polling limited to what is visible.
        viewer.getTree().addListener(SWT.Collapse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                TreeItem item = (TreeItem) event.item;
                final Object unit = item.getData();
                if (unit instanceof TreePeripheral) {
                    deleteUpdateTreeUnits((TreeUnit)unit);
                    periUnits.remove(unit);
                }
            }
        });
        viewer.refresh();
        tree.update();
        
        // Must come before the queued initSVDInfo: the started-listener constructor replays
        // sessions that are already active.
        sessionCreate();        
        
        // Load SVD info asynchronously once the view is initialized
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                initSVDInfo();
            }
        });
        
        // enable tool bars
        createActions();
        // make sure that the view is being able to connect to the debugger
        
		fContextManager.start();
		IWorkbenchPage page = getSite().getPage();
        myPartListener = new MyPartListener();
        page.addPartListener(myPartListener);
        
        // Reconnect liveService once the view is set up
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                reconnectLiveService();
            }
        });
    }
    
    /**
     * delaySpin is a field initializer, so it already exists here; the spinner is added before the
     * expand-all button and so appears to its left.
     */
    private void createActions() {
		// refresh delay spinner
		expandAllAction = new ExpandAllAction(this);

		IActionBars bars = getViewSite().getActionBars();	
		IToolBarManager toolbar = bars.getToolBarManager();
		
		toolbar.add(delaySpin);	

		toolbar.add(expandAllAction);

		delaySpin.setVisible(true);
		
	}

    public void initSVDInfo() {
		// Try to get SVD file path from GdbServerDebugUtil first
		String newFilePath = GdbServerDebugUtil.SVDFilePath;
		// GdbServerDebugUtil.SVDFilePath wins over the preference; the preference is read only
		// when that path is empty.
		if (newFilePath.equals("")) {
			// Fallback to preference store
			newFilePath = Activator.getInstance().getPreferenceStore().getString(
                "com.cyralix.debug.launch.svdpath");
		}
		
		boolean filePathChanged = !newFilePath.equals(filePath);
		
		// For example, when "a.svd" is already loaded and both sources still resolve to "a.svd",
		// nothing is reloaded.
		if (isloadSVDInfo && !filePathChanged)
			return;
			
		System.out.println("PeripheralsView: initSVDInfo - Loading SVD file: " + newFilePath);
		
        // Clean up existing data
        clrTreeUnits(peripheralGroup);
		
		// Stop any ongoing updates and clear existing units
		if (periUnits != null && !periUnits.isEmpty()) {
			System.out.println("PeripheralsView: Cleaning up " + periUnits.size() + " expanded peripheral units");
			for (TreeUnit unit : periUnits) {
				if (unit instanceof TreePeripheral) {
					deleteUpdateTreeUnits(unit);
					System.out.println("PeripheralsView: Cleaned up peripheral: " + unit.getName());
				}
			}
		}
		
		// Update file path and reset state
		filePath = newFilePath;
		// Cleared so the null check below reflects only the load done by the new provider.
		peripheralGroup = null;
		periUnits = new ArrayList<>();
		
        // The provider resolves its own path with the same precedence as above and assigns
        // peripheralGroup.
        ViewContentProvider vcp = new ViewContentProvider(filePath);
        
        // On a failed or empty load the method returns before setInput, so the viewer keeps its
        // previous input and isloadSVDInfo is not changed.
        if (peripheralGroup == null) {
            System.err.println("PeripheralsView: Failed to load SVD file: " + filePath);
			return;
		}
		
        if (!peripheralGroup.hasChildUnits()) {
            System.out.println("PeripheralsView: SVD file has no peripheral units: " + filePath);
			return;
		}
		
		// Set content provider and input
		viewer.setContentProvider(vcp);
		viewer.setInput(peripheralGroup);
		
		// Collapse all expanded items
		TreeItem[] ti = tree.getItems();
		// Top-level items are collapsed one by one before collapseAll, so no peripheral is left
		// expanded without an entry in the fresh periUnits list.
		for (int i = 0; i < ti.length; i++) {
			if (ti[i].getExpanded())
				ti[i].setExpanded(false);
		}
		
        viewer.collapseAll();
        viewer.refresh();
        tree.update();
		
		// Force UI update to ensure changes are visible
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				viewer.refresh();
				System.out.println("PeripheralsView: SVD info reloaded successfully");
			}
		});

		// Set before the session check, so a later call with the same path is skipped even when no
		// session was found.
		isloadSVDInfo = true;
        // The session is looked up only when none is cached; without one, live updates are not
        // started.
        if (CurSession == null) {
			CurSession = GdbDebugUtil.getSession();
            if (CurSession == null)
				return;
        }
		
		// Starts periodic updates; only peripherals that were registered through expansion are
		// polled.
		fPeriRegManager.setThreadState(GdbDebugUtil.REALTIMER_UPDATE);
	}

	@Override
	public void dispose() {
		// The manager is stopped first, before the session and listeners it may use are torn down.
		fPeriRegManager.setThreadState(GdbDebugUtil.THREAD_DISPOSED);		
		
		// Being static, this also clears the session for any other instance and for the static
		// memory methods.
		CurSession = null;
		fContextManager.dispose();
		DebugUITools.getDebugContextManager().removeDebugContextListener(this);
		DsfSession.removeSessionStartedListener(sessionStartedListener);
		DsfSession.removeSessionEndedListener(sessionEndedListener);
		
		// Clear active instance reference
		if (activeInstance == this) {
			activeInstance = null;
		}
		
		super.dispose();
		
		// 只移除当前 View 的监听器，不影响其他 View
		IWorkbenchPage page = getSite().getPage();
		// getSite() is still used after super.dispose(); the null checks cover a page or listener
		// that was never set.
		if (page != null && myPartListener != null) {
			page.removePartListener(myPartListener);
		}
	}
	
	public void sessionCreate() {
		
        // The listener's constructor calls sessionStarted for every session already active, so
        // sessions begun before the view opened are covered.
        sessionStartedListener = new DsfSessionStartedListener();
        DsfSession.addSessionStartedListener(sessionStartedListener);
        sessionEndedListener = new DsfSession.SessionEndedListener() {
            @Override
            public void sessionEnded(DsfSession session) {
				// Session end is reported as a TERMINATE DebugEvent whose source wraps the ended
				// session.
				DebugEvent event = new DebugEvent(new DsfSessionChangedDebugEvent(session),
						DebugEvent.TERMINATE);
                DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
            }
        };
        DsfSession.addSessionEndedListener(sessionEndedListener);
        // Removed again in dispose, along with both session listeners.
        DebugUITools.getDebugContextManager().addDebugContextListener(this);
	}
    /**
     * One SessionListener is created per session, either replayed at construction or reported by
     * DSF later.
     */
    public class DsfSessionStartedListener implements DsfSession.SessionStartedListener {
        public DsfSessionStartedListener() {
            // call sessionStarted for each active session
            DsfSession[] sessions = DsfSession.getActiveSessions();
            for (int i = 0; i < sessions.length; i++)
                sessionStarted(sessions[i]);
        }

        @Override
        public void sessionStarted(DsfSession session) {
            // The SessionListener registers itself with the session's event dispatch in its
            // constructor, so no reference needs to be kept.
            new SessionListener(session);
            
            // Debug session started - reload SVD info for new debug session
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Set on the UI thread; reconnectLiveService and partActivated do nothing
                    // until it is true.
                    GdbDebugUtil.fGDBDebug = true;
                    System.out.println("PeripheralsView: Debug session started, reloading SVD info");
                    
                    // Defer the reload until the session is established
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            initSVDInfo();
                            
                            // Force UI refresh after initSVDInfo
                            if (peripheralGroup != null) {
                                viewer.refresh();
                                tree.update();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Synchronized on the class, so concurrent reads share the cached session one at a time; the
     * session is looked up again only when the cached one is a DsfSession that is no longer
     * active.
     */
    public static synchronized long getMemory(long addr, int size) {
		if (CurSession instanceof DsfSession && !((DsfSession)CurSession).isActive()) {
			CurSession = GdbDebugUtil.getSession();
		}
		try {
            // The address is passed as a decimal string and the read times out after 1000 ms.
            long retVal = GdbDebugUtil.getMemory(CurSession, Long.toString(addr), size,1000);
			// Each completed read copies the debugger's suspended state into fSuspended, which the
			// label provider uses.
			fSuspended = GdbDebugUtil.fSuspended;
			return retVal;
		} catch (TimeoutException e) {
			System.out.println(e);
			// A timeout yields -1.
			return -1;
		}
    }

    /**
     * Looks the session up again, as getMemory does, when CurSession is unset or has ended.
     * Returns -1 on a 5000 ms timeout.
     */
    public static int setMemory(long addr, long val, int size) {
		if (!(CurSession instanceof DsfSession) || !((DsfSession)CurSession).isActive())
			CurSession = GdbDebugUtil.getSession();
		try {
			// Unlike getMemory this method is not synchronized; address and value go out as
			// decimal strings.
			return GdbDebugUtil.setMemory(CurSession, Long.toString(addr), Long.toString(val), size,5000);
		} catch (TimeoutException e) {
			System.out.println(e);
			return -1;
		}
	}

    /**
     * Loads the tree in its constructor; getElements loads it lazily again when the input is the
     * view site.
     */
    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
        public ViewContentProvider(String filePath) {
            String filepath = filePath;
			if (!GdbServerDebugUtil.SVDFilePath.equalsIgnoreCase("")){
				filepath = GdbServerDebugUtil.SVDFilePath;
				System.out.println("ViewContentProvider: Using GdbServerDebugUtil.SVDFilePath: " + filepath);
				initPerisTree(filepath);
			} else if (!filepath.equalsIgnoreCase("")) {
				System.out.println("ViewContentProvider: Using provided filePath: " + filepath);
				initPerisTree(filepath);
			} else {
				System.out.println("ViewContentProvider: No valid filePath provided");
			}
		}

        @Override
        public Object[] getChildren(Object element) {
            // Only TreePeripheralGroup instances yield children; every other element gets an empty
            // array.
            if (element instanceof TreePeripheralGroup) {
                @SuppressWarnings("static-access")
                TreeUnit[] children = ((TreePeripheralGroup) element).getChildUnits();
                return children;
            } else
                return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof TreeUnit)
                return ((TreeUnit) element).getParentUnit();
            else return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Fields and any other element report no children.
            if (element instanceof TreePeripheral)
                return ((TreePeripheral) element).getChildUnits().length > 0;
			else if (element instanceof TreeRegister)
				return ((TreeRegister) element).getChildUnits().length > 0;
			else
				return false;
        }

        @Override
        public Object[] getElements(Object element) {
            // When the view site is the input, the tree is loaded on demand and the root group's
            // children become the top-level rows.
            if (element.equals(getViewSite())) {
				if (peripheralGroup == null)
					initPerisTree(filePath);
                return getChildren(peripheralGroup);
            }
            return getChildren(element);
        }

        void initPerisTree(String path) {
			System.out.println("ViewContentProvider: Loading peripherals tree from: " + path);
			// Replaces the enclosing view's peripheralGroup, so it is left null when SVDUtil
			// returns no tree.
			peripheralGroup = new SVDUtil().getPeripheralsTree(path);
			
            if (peripheralGroup == null) {
				System.err.println("ViewContentProvider: Failed to load peripherals tree from: " + path);
				return;
			}
			
			System.out.println("ViewContentProvider: Successfully loaded " + 
				(peripheralGroup.hasChildUnits() ? peripheralGroup.getChildUnits().length : 0) + 
				" peripheral units");
        }
    }

    /*
     * Supplies the text of one tree column for peripherals, registers and
     * fields. */
    public class ViewLabelProvider extends ColumnLabelProvider {
        /**
         * The same class serves all four columns; columnIndex selects which text getText returns.
         */
        final TreeViewer viewer;
        final int columnIndex;

        public ViewLabelProvider(TreeViewer viewer, int columnIndex) {
            this.viewer = viewer;
            this.columnIndex = columnIndex;
        }

        @Override
        public String getText(Object element) {
            if (element instanceof TreeUnit) {
                TreeUnit unit = (TreeUnit) element;

                if (columnIndex == 0)
                    return unit.getName();
                else if (columnIndex == 1) {
                    if (element instanceof TreeRegister) {
					// Register addresses are shown as "0x " followed by the hex digits after
					// ToolUtil.appendZeroto32bits has padded them.
					return "0x "+ToolUtil.appendZeroto32bits(Long.toHexString
								(((TreeRegister) element).getRegisterAddr()));
                    } else if (element instanceof TreePeripheral) {
                        return "";
                    } else if (element instanceof TreeField) {
                        return "";
                    }
                } else if (columnIndex == 2) {
                        if (element instanceof TreeRegister) {
                            TreeRegister register = (TreeRegister) element;
							
                            // While Activator reports debugging, the register value is shown in
                            // decimal; for example 255 gives "255" here, but "0x " plus padded
                            // "ff" in the branch below.
                            if (Activator.getInstance().isDebugging()){
							long register_val = register.getValue();							
							// Values are shown only when the target is in non-stop mode or
							// reported as suspended; otherwise the cell reads "Invalid Value".
							if (GdbDebugUtil.isNonStop || fSuspended)
								return Long.toString(register_val);
							else
                                    return "Invalid Value";
							}
                            if (GdbDebugUtil.isNonStop || fSuspended) {
                                
                                long register_val = register.getValue();
                                return "0x "+ToolUtil.appendZeroto32bits(Long.toHexString(register_val));
                            }   
                            else
                                return "Invalid Value";
                        }
                        else if (element instanceof TreeField)
                            if (GdbDebugUtil.isNonStop || fSuspended) {
                            // The field's hex text comes from getFieldValueinHex applied to the
                            // field's own value.
                            TreeField field_unit = (TreeField)unit;
                            return field_unit.getFieldValueinHex(field_unit.getValue());
                            }
                        else
                            return "Invalid Value";

                    else if (element instanceof TreePeripheral) {
                        return "";
                    }
                } else if (columnIndex == 3) {
                    // Only fields have a binary text; registers and peripherals show an empty cell
                    // in this column.
                    if (element instanceof TreeField)
                        if (GdbDebugUtil.isNonStop || fSuspended) {
                            TreeField field_unit = (TreeField)unit;
                            return field_unit.getFieldValueinBinary(field_unit.getValue());
                        }
                        else
                            return "Invalid Value";
                    else
                        return "";
                }
            }
            // Reached for non-TreeUnit elements and for column and type combinations not handled
            // above.
            return "";
        }

        public Color getColor(int id) {
            // Display.getCurrent() is null off the UI thread, so this must be called on the UI
            // thread.
            Display display = Display.getCurrent();
            return display.getSystemColor(id);
        }
    }

    public class ValueColumnEditSupport extends EditingSupport {
        final TreeViewer viewer;
        final int columnIndex;
        /**
         * A single cell editor serves every editable row of the column.
         */
        private TextCellEditor valueEditor;
        public ValueColumnEditSupport(TreeViewer viewer, int columnIndex) {
            super(viewer);
            this.viewer = viewer;
            this.columnIndex = columnIndex;

            valueEditor = new TextCellEditor(this.viewer.getTree());
        }

        @Override
        protected CellEditor getCellEditor(Object element) {
            // Peripherals get no editor, so they can never be edited.
            if ((element instanceof TreeField) || (element instanceof TreeRegister))
                return valueEditor;
            else
                return null;
        }

        @Override
        protected boolean canEdit(Object element) {
            // Without a debug context nothing is editable, since there is no target to write to.
            IAdaptable context = DebugUITools.getDebugContext();

            if (context == null)
                return false;

            if (columnIndex == 0 || columnIndex == 1)
                return false;
            TreeUnit unit = (TreeUnit) element;
            if (unit instanceof TreeRegister) {
                TreeRegister register = (TreeRegister) unit;
                // A register is editable unless its RW state is 2.
                if (register.getRWState() != 2)
                    return true;
            } else if (unit instanceof TreeField) {
                // For a field the parent register's state decides first: state 1 makes the field
                // editable, state 2 blocks it, and state 0 defers to the field's own state, which
                // must not be 2.
                TreeRegister register = (TreeRegister) unit.getParentUnit();
                if (register.getRWState() != 0 && register.getRWState() != 2)
                    return true;
                if (register.getRWState() == 0 && unit.getRWState() != 2)
                    return true;
            }
            return false;
        }

        @Override
        protected Object getValue(Object element) {
            if (element instanceof TreeUnit)
                return "0x" + Long.toHexString(((TreeUnit) element).getValue());
            else
                return null;
        }

        @Override
        protected void setValue(Object element, Object value) {
            // A cancelled or empty edit arrives as null and leaves the unit untouched.
            if (value == null)
                return;
            if (element instanceof TreeUnit) {
                TreeUnit unit = (TreeUnit) element;
                long[] retVal = new long[2];
                // retVal[0] receives the parsed value from checkValidInput.
                if (unit instanceof TreeField) {
                    if (checkValidInput(unit, (String)value, retVal)) {
                        // The field's new bits are merged into the parent register's current
                        // value, so the register is written as a whole.
                        long registerVal = getRegisterValue((TreeField) unit, retVal[0]);
                        ((TreeRegister) unit.getParentUnit()).setValue(registerVal); // Write the field through its register
                        // The whole viewer is refreshed so the register row and its sibling fields
                        // show the merged value; register edits below do not refresh here.
                        viewer.refresh();
                    }
                } else if (unit instanceof TreeRegister) {
                    if (checkValidInput(unit, (String)value, retVal))
                        unit.setValue(retVal[0]);
                }
            }
        }

        /**
         * Writes the parsed value into retVal[0]. For the hex column, anything up to and including
         * the first "0x", or the first "x", is dropped and the rest is read as hex. For the binary
         * column, input longer than the field's bit width is rejected.
         */
        public boolean checkValidInput(TreeUnit unit, String inputStr, long[] retVal) {
            // Returns false only for the binary width check; text that is not a valid number makes
            // the parse below throw NumberFormatException.
            String valStr = "";
            if (columnIndex == 2) {
                if (inputStr.indexOf("0x") > -1) {
                    valStr = inputStr.substring(inputStr.indexOf("0x") + 2);
                } else if (inputStr.contains("x")) {
                    valStr = inputStr.substring(inputStr.indexOf("x") + 1);}
                	else
                    	valStr = inputStr;
            } else if (columnIndex == 3) {
                if (inputStr.indexOf("0b") > -1) {
                    valStr = inputStr.substring(inputStr.indexOf("0b"));
                }
                if (valStr.length() > ((TreeField) unit).getBitWidth())
                    return false;
            }

            // The hex parse is unsigned, so values up to 0xFFFFFFFFFFFFFFFF are accepted; trim
            // drops spaces left after the prefix, so "0x 1F" becomes "1F" and parses to 31.
            retVal[0] = columnIndex == 2 ? Long.parseUnsignedLong(valStr.trim(), 16) : Long.valueOf(valStr);

            return true;
        }

        long getRegisterValue(TreeField unit, long val) {
		// For example, bit width 4, bit offset 8, register 0x1234 and input 0xA: the mask is 0xF,
		// clearing bits 8 to 11 gives 0x1034, and OR with 0xA00 gives 0x1A34.
		long registerVal = ((TreeRegister) unit.getParentUnit()).getValue();
        long fieldMask = 0L;
		for (int i = 0; i < unit.getBitWidth(); i++)
			fieldMask |= 1 << i;

        registerVal &= ~(fieldMask << unit.getBitOffset());
        // Masking before the shift drops input bits beyond the field width, so input 0x1F in a
        // 4-bit field writes only 0xF.
        registerVal |= (val & fieldMask) << unit.getBitOffset();
		return registerVal;
        
	}
    }

    @Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void gdbTerminatedClr() {
		// WAIT_UPDATE pauses the manager instead of disposing it, so a later session can resume
		// updates.
		fPeriRegManager.setThreadState(GdbDebugUtil.WAIT_UPDATE);
		
		if (CurSession != null){
			// Clearing the static session makes the next getMemory or setMemory look the session
			// up again.
			CurSession=null;
		}			
		
        clrTreeUnits(peripheralGroup);
		
		// Force UI update to ensure changes are visible; the view may be closed by then
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!tree.isDisposed())
					viewer.refresh();
			}
		});
	}

	public void gdbSuspendedUpdate() {
		// Called from gdbSuspend after fSuspended is set, so refreshed labels show values.
		fPeriRegManager.setThreadState(GdbDebugUtil.SINGLE_UPDATE);
	}

	public void gdbResumeUpdate() {
		fPeriRegManager.setThreadState(GdbDebugUtil.REALTIMER_UPDATE);
	}

    /**
     * A null element matches neither branch and is ignored; recursion descends only through
     * TreePeripheralGroup children.
     */
    private void clrTreeUnits(TreeUnit element) {
		// Clears the register values; nothing is removed from the tree
        if (element instanceof TreeRegister)
            ((TreeRegister) element).clearValue();
        else if (element instanceof TreePeripheralGroup)
            if (((TreePeripheralGroup) element).hasChildUnits()) {
				TreePeripheralGroup pelement = ((TreePeripheralGroup) element);
				for (TreeUnit telement : pelement.getChildUnits())
					clrTreeUnits(telement);
				return;
			}
	}

	/**
	 * Synchronized on the view so expand handling and the SVD cleanup cannot interleave their
	 * calls to the manager; mode 0 is the expand case.
	 */
	synchronized private void addUpdateTreeUnits(TreeUnit pelement) {
		if (pelement instanceof TreePeripheral)
			if (((TreePeripheralGroup) pelement).hasChildUnits())
               fPeriRegManager.updatePeriRegs(pelement, 0);
		// The state is set even when the peripheral has no child units.
		fPeriRegManager.setThreadState(GdbDebugUtil.REALTIMER_UPDATE);
	}

	/**
	 * Mode 1 is the collapse and cleanup case; unlike the expand path, the manager's thread state
	 * is left unchanged.
	 */
	synchronized private void deleteUpdateTreeUnits(TreeUnit pelement) {
		if (pelement instanceof TreePeripheral)
			if (((TreePeripheralGroup) pelement).hasChildUnits())
               fPeriRegManager.updatePeriRegs(pelement, 1);
	}

    /**
     * Prints the name of each child of each peripheral in the list and changes nothing; an empty
     * list returns at once.
     */
    synchronized private void updateTreeUnits(ArrayList<TreeUnit> pelements) {
      if (pelements.size() == 0)
          return;
      for (TreeUnit pelement : pelements)
      if (pelement instanceof TreePeripheral)
          if (((TreePeripheralGroup) pelement).hasChildUnits()) {
              for (TreeUnit telement : ((TreePeripheral) pelement).getChildUnits()) {
				System.out.println("element " + telement.getName() + "  : ");
			}
		}
	}

	@Override
	public void debugContextChanged(final DebugContextEvent event) {
		  // Unlike reconnectLiveService, this neither recreates a missing tracker nor checks
		  // isRegistered on the service.
		  DsfServicesTracker tracker = fContextManager.getServicesTracker();
		  
		  if (tracker == null) {
			  return;
		  }
		  IGDBVarManagerService liveService = (IGDBVarManagerService) tracker.getService(IGDBVarManagerService.class);
		  if (liveService != null){
			  fPeriRegManager.setLiveService(liveService);
			  System.out.println("PeripheralsView: liveService set successfully in debugContextChanged");
		  }else{
		  	System.out.println("PeripheralsView: liveService is null in debugContextChanged, setting WAIT_UPDATE state");
			  // Without the live service, updates are paused rather than stopped.
			  fPeriRegManager.setThreadState(GdbDebugUtil.WAIT_UPDATE);
		  }
		
	}
	
	/**
	 * Translates DSF run-control events of one session into platform debug events.
	 */
	public class SessionListener {

        /**
         * Only the id is stored; the session is looked up by id each time an event is forwarded.
         */
        private String fSessionId;

        public SessionListener(DsfSession session) {
            fSessionId = session.getId();
            session.addServiceEventListener(this, null);
           
        }

        @DsfServiceEventHandler
        public void eventDispatched(IRunControl.ISuspendedDMEvent e) {
            // Only container-level suspends are forwarded as SUSPEND; thread-level suspends are
            // dropped.
            if (e instanceof IRunControl.IContainerSuspendedDMEvent) {
                DebugEvent[] event = new DebugEvent[1];
                event[0] = new DebugEvent(new DsfSessionChangedDebugEvent(DsfSession.getSession(fSessionId)),
                        DebugEvent.SUSPEND);
                DebugPlugin.getDefault().fireDebugEventSet(event);
            }
        }

        @DsfServiceEventHandler
        public void eventDispatched(IRunControl.IResumedDMEvent e) {
            // Only container-level resumes are forwarded as RESUME, mirroring the suspend handler.
            if (e instanceof IRunControl.IContainerResumedDMEvent) {
                DebugEvent[] event = new DebugEvent[1];
                event[0] = new DebugEvent(new DsfSessionChangedDebugEvent(DsfSession.getSession(fSessionId)),
                        DebugEvent.RESUME);
                DebugPlugin.getDefault().fireDebugEventSet(event);
            }
        }
    }

    /**
     * Serves as the source object of the DebugEvents fired above, carrying the session they
     * concern.
     */
    public class DsfSessionChangedDebugEvent {

        private DsfSession session;

        public DsfSessionChangedDebugEvent(DsfSession newSession) {
            session = newSession;
        }
    }
    
	/**
	 * Hands the period straight to the manager's update timer; the spinner's setDelay has already
	 * rounded and clamped it.
	 */
	public void setDelay(int value) {
		fPeriRegManager.setUpdateTimer(value);
	}

	/**
	 * Toolbar item hosting the delay spinner; its setDelay(int) shadows the view's setDelay, which
	 * it reaches through PeripheralsView.this.
	 */
	protected final ContributionItem delaySpin = new ContributionItem("delaySpin") { //$NON-NLS-1$
		
		protected int minValue = 1000;
		protected int maxValue = 10000;
		@Override
		public void fill(ToolBar parent, int index) {
			// A separator ToolItem can host a control, which is how the composite with label and
			// spinner is placed in the toolbar.
			ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
			delayComposite = new Composite(parent, SWT.NONE);
			delayComposite.setToolTipText("test");
			delayComposite.setBounds(0, 0, 150, 23);
			
			Label delayLabel = new Label(delayComposite, SWT.NONE);
			delayLabel.setBounds(0, 5, 40, 18);
			delayLabel.setText("Delay:");
			
			delaySpinBox = new Spinner(delayComposite, SWT.BORDER);
			delaySpinBox.setBounds(40, 2, 80, 22);
			delaySpinBox.setToolTipText("valid range: [1000,10000]");
			
			delaySpinBox.setIncrement(100);
			delaySpinBox.setMinimum(minValue);
			delaySpinBox.setMaximum(maxValue);
			delaySpinBox.setSelection(delay);
			// The value is applied when the mouse is released over the spinner, when Enter is
			// pressed, or on a selection made with a mouse button held.
			delaySpinBox.addMouseListener(new MouseAdapter() {
				@Override
                public void mouseUp(MouseEvent e)
                {
                    setDelay(delaySpinBox.getSelection());
                }
			});
			
			delaySpinBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e)
                {
                    setDelay(delaySpinBox.getSelection());
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Arrow-key or typed changes carry no mouse button in stateMask and are
                    // applied only on Enter or the next mouse release.
                    if ((e.stateMask & SWT.BUTTON_MASK) != 0)
                        setDelay(delaySpinBox.getSelection());
                }
			});
			
			delaySpinBox.setEnabled(true);

			item.setWidth(120);
			item.setControl(delayComposite);
		}

		private int round(int number, int increment)
        {
            // Rounds to the nearest multiple of increment, ties going down: with 100, 1250 gives
            // 1200 and 1260 gives 1300.
            int lower = number / increment * increment;
            int upper = lower + increment;
            return number - lower > upper - number ? upper : lower;
        }
		
		final void setDelay(int spinnerValue)
        {
            // After rounding the value is clamped, so 950 becomes 1000 and 10040 becomes 10000.
            int value = round(spinnerValue, 100);
            if (value < minValue)
                value = minValue;
            else if (value > maxValue)
                value = maxValue;
			// Writing the rounded value back keeps the spinner, the delay field and the manager
			// timer in agreement.
			delaySpinBox.setSelection(value);
			delay = value;
			PeripheralsView.this.setDelay(delay);
		}

		@Override
		public void fill(CoolBar parent, int index) {
			// In a CoolBar only a plain spinner is added, with no listeners, so it does not change
			// the delay.
			super.fill(parent, index);
			Spinner spinner = new Spinner(parent, SWT.NONE);
			spinner.setLayoutData(new GridData());
		}

	};
	
	@Override
	public void gdbSession(String SessionID) {
		
	}

	@Override
    public void gdbSuspend() {
		System.out.println("gdbSuspend");
		// The flag is set before the single update so labels refreshed afterwards show values.
		fSuspended = true;
		gdbSuspendedUpdate();
	}

	@Override
    public void gdbResume() {
		System.out.println("gdbResume");
		fSuspended = false;
		// The refresh runs after fSuspended is cleared, so unless the target is non-stop the cells
		// switch to "Invalid Value" before periodic updates resume.
		periRegUpdate();
		gdbResumeUpdate();
		
	}

	@Override
    public void gdbExited() {
		System.out.println("gdbExited");
		// Values are cleared first; clearing fGDBDebug then stops reconnect attempts on later
		// activations.
		gdbTerminatedClr();
		GdbDebugUtil.fGDBDebug = false;
	}
	
	/**
	 * Reacts only to events about this view, except for the log line in partOpened.
	 */
	private class MyPartListener implements IPartListener {
	
		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part == PeripheralsView.this){
				// Activating a view makes it the target of onSVDFilePathChanged, even when no
				// debug session is running.
				activeInstance = PeripheralsView.this;
				// When activated, try to reconnect liveService
				if (!GdbDebugUtil.fGDBDebug) return;
				
                reconnectLiveService();
			}
		}
	
		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			System.out.println("PeripheralsView_partBroughtToTop");
		}
	
		@Override
		public void partClosed(IWorkbenchPart part) {
			// Closing the view clears values and pauses updates; dispose later sets
			// THREAD_DISPOSED.
			if (part==PeripheralsView.this){
				System.out.println("PeripheralsView_partDeactivated");
								
				gdbTerminatedClr();					
			}
		}
	
		@Override
		public void partDeactivated(IWorkbenchPart part) {
			if (part==PeripheralsView.this){
				System.out.println("PeripheralsView_partDeactivated");
			}
			
		}
	
		@Override
		public void partOpened(IWorkbenchPart part) {
			if (part==PeripheralsView.this){
                reconnectLiveService();
			}
			System.out.println("PeripheralsView_partOpened");
		}
		
	}
	
	public boolean isViewActive() {
		// True only when this view is the page's active part.
		if (getSite().getPage().getActivePart() == this){
			return true;
		}
		return false;
	}
	
	// Method to reconnect liveService for shortcut access
	private void reconnectLiveService() {
		// Only reconnect if GDB debugging is enabled
		if (!GdbDebugUtil.fGDBDebug) return;
		
		// Exceptions are caught and logged, so a failed reconnect does not break view creation or
		// activation.
		try {
			DsfServicesTracker tracker = fContextManager.getServicesTracker();
			if (tracker == null) {
				// Try to recreate tracker if it's null
				System.out.println("PeripheralsView: ServicesTracker is null, attempting to recreate...");
				// Falls back to creating a tracker when the context manager has none yet.
				tracker = fContextManager.getOrCreateServicesTracker();
			}
			if (tracker != null) {
				IGDBVarManagerService liveService = (IGDBVarManagerService) tracker.getService(IGDBVarManagerService.class);
				// The service is handed to the manager only when it reports itself registered;
				// otherwise the manager keeps what it had.
				if (liveService != null && liveService.isRegistered()) {
					fPeriRegManager.setLiveService(liveService);
					System.out.println("PeripheralsView: Successfully reconnected liveService");
				} else {
					System.out.println("PeripheralsView: liveService not available from tracker, will retry in getLiveService");
				}
			} else {
				System.out.println("PeripheralsView: Failed to create ServicesTracker");
			}
		} catch (Exception e) {
			System.err.println("PeripheralsView: Failed to reconnect liveService: " + e.getMessage());
            e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the SVD info of the active PeripheralsView after the SVD file has changed
	 */
	public static void onSVDFilePathChanged() {
		// Without a view instance this does nothing; the reload is posted to the UI thread, so the
		// method may be called from any thread.
		if (activeInstance != null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					activeInstance.initSVDInfo();
				}
			});
		}
	}

	@Override
	public void periRegUpdate() {
		// Posted to the UI thread so the manager can call this from its own thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Skipped when no tree is loaded or the view's tree widget is already disposed.
				if (peripheralGroup != null && !tree.isDisposed()) {
					// The root is refreshed first, then each expanded peripheral; collapsed
					// peripherals are left alone.
					viewer.refresh(peripheralGroup);
					// Only refresh expanded (visible) peripherals
					for (TreeUnit unit : periUnits) {
						if (unit instanceof TreePeripheral) {
							viewer.refresh(unit);
						}
					}
				}
			}
		});
	}
}
