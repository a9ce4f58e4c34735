/*
 * Shows the watch expressions held by a LiveVarManager as a three-column tree (Name, Type, Value)
 * inside an Eclipse view, and lets the user add, rename and edit expressions inline. The
 * constructor registers the view as the manager's listener. createPartControl then builds the
 * tree, its providers, the toolbar actions and the delay spinner, and only afterwards starts the
 * GDB context manager. Debug callbacks (gdbSession, gdbResume, gdbSuspend) switch the manager's
 * live service and auto-update mode. Change notifications from the manager arrive through
 * varUpdate and are batched into one asyncExec flush, with pendingUpdates as the lock guarding the
 * batch state.
 */
package com.cyralix.debug.liveexpressions;

import com.cyralix.debug.liveexpressions.actions.NumberFormatMenu;
import com.cyralix.debug.liveexpressions.actions.RemoveAction;
import com.cyralix.debug.liveexpressions.actions.RemoveAllAction;
import com.cyralix.debug.utils.GdbDebugUtil;
import com.cyralix.venustool.GeneralPathUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * The view is both the manager's variable listener and the debug context listener; its tree work
 * goes through Display.syncExec or asyncExec in refreshUI and varUpdate.
 */
@SuppressWarnings("restriction")
public class LiveVarExpressionView extends ViewPart implements ILiveVarListener, IDebugContextManagerListener {
	private Tree tree;
	private TreeViewer fTreeView;
	private TreeColumn typeColumn;
	private TreeColumn valueColumn;
	private TreeColumn exprColumn;
	private TreeViewerColumn exprViewerColumn;
	Composite delayComposite;
	protected Spinner delaySpinBox;

	/**
	 * Tells a shared label provider or editing support instance which column it is serving.
	 */
	private enum ColumnInfo {
		COLUMN_NAME,
		COLUMN_TYPE,
		COLUMN_VALUE
	}

	/**
	 * Set only by handleNoDebugContext and handleDebugContext and null before either runs; getText
	 * swaps in a failure message only in DEBUG_LIVE.
	 */
	private enum DebugState {
		NO_DEBUG, DEBUG, DEBUG_LIVE
	}

	/**
	 * Starts at 500 and is kept in step with the spinner and the manager by setDelay.
	 */
	protected int delay = 500;

	private RemoveAction removeAction;
	private RemoveAllAction removeAllAction;
	private NumberFormatMenu numberFormatMenu;
	public LiveVarManager fVarManager;
	private MyPartListener myPartListener;
	public static Object curSession = null;

	/**
	 * The debug context manager used to listen to debug context changes.
	 */
	private GDBDebugManager fContextManager = new GDBDebugManager(this);
	public boolean isOpenView;

	private Image variableViewImage;
	private Image addExpressionImage;
	/**
	 * Variables waiting for a tree update. LinkedHashSet drops duplicates, so a variable reported
	 * several times before a flush is updated once, in first-report order. The set also serves as
	 * the lock for fullRefreshPending and uiUpdateScheduled.
	 */
	private final Set<LiveVariable> pendingUpdates = new LinkedHashSet<LiveVariable>();
	private boolean fullRefreshPending;
	private boolean uiUpdateScheduled;

	private DebugState viewState;

	/**
	 * The listener is registered before any widget exists, so a varUpdate that arrives early is
	 * absorbed by the null check in flushPendingUpdates.
	 */
	public LiveVarExpressionView() {
		// create the initial set of expressions
		fVarManager = new LiveVarManager();
		fVarManager.addExpressionListener(this);
		isOpenView = true;
	}

	private class ViewerEditingSupport extends EditingSupport {
		private ColumnInfo columnId;
		private TextCellEditor editor;

		@SuppressWarnings("static-access")
		public ViewerEditingSupport(TreeViewer viewer, ColumnInfo columnId) {
			super(viewer);
			this.columnId = columnId;
			editor = new TextCellEditor(viewer.getTree());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		/**
		 * The Name cell is editable only on top-level rows, which includes the placeholder row
		 * whose expression is null; Value cells defer to isEditable.
		 */
		@Override
		protected boolean canEdit(Object element) {
			boolean ret = false;
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				switch (columnId) {
				case COLUMN_NAME:
					// Can't edit children variables
					if (expr.getParent() == null)
						ret = true;
					break;
				case COLUMN_VALUE:
					ret = expr.isEditable();
					break;
				default:
					break;
				}
			}
			return ret;
		}

		@Override
		protected Object getValue(Object element) {
			Object ret = null;
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				switch (columnId) {

				case COLUMN_NAME:
					String gdbExpression = expr.getExpression();
					// The placeholder row has a null expression, so its editor opens empty instead
					// of receiving null.
					ret = gdbExpression == null ? "" : gdbExpression;
					break;
				case COLUMN_VALUE:
					ret = expr.getValue();
					break;
				default:
					break;
				}
			}
			return ret;
		}

		@Override
		protected void setValue(Object element, Object value) {
			if (element instanceof LiveVariable && value instanceof String) {
				LiveVariable expr = (LiveVariable) element;
				switch (columnId) {
				case COLUMN_NAME:
					String newExpression = (String) value;
					// Empty input is ignored, so clearing a name neither deletes nor creates an
					// expression.
					if (!newExpression.isEmpty()) {
						// A null expression marks the "Add new expression" row, so text typed
						// there adds a new expression; unchanged text on an existing row skips
						// both the update and the refresh.
						if (expr.getExpression() == null) {
							fVarManager.addExpression(newExpression);
							refreshUI();
						} else if (!newExpression.equals(expr.getExpression())) {
							fVarManager.updateExpression(expr, newExpression);
							refreshUI();
						}
					}
					break;
				case COLUMN_VALUE:
					// Value edits go straight to the manager, and no refreshUI call is made here.
					fVarManager.setExpressionValue(expr, (String) value);
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * Provides the label text, font and image for each tree column.
	 */
	private class ViewerLabelProvider extends ColumnLabelProvider {

		private ColumnInfo columnId;

		public ViewerLabelProvider(ColumnInfo columnId) {
			this.columnId = columnId;
		}

		@Override
		public Font getFont(Object element) {
			// Every cell in every column gets the same italic default font, whatever the element.
			//set italic font
			FontRegistry fontReg = JFaceResources.getFontRegistry();
			return fontReg.getItalic(JFaceResources.DEFAULT_FONT);
		}
	
		@Override
		public Image getImage(Object element) {
			Image imageObj = null;
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				switch (columnId) {
				case COLUMN_NAME:
					if (expr.getExpression() != null) {
						// Both icons are loaded lazily into view fields shared by all columns and
						// recreated if disposed; dispose() releases them.
						if (variableViewImage == null || variableViewImage.isDisposed()) {
							variableViewImage = new Image(null, GeneralPathUtil.ResourcePath + "icons/varWatch/variable_view.gif");
						}
						imageObj = variableViewImage;
					} else {
						if (addExpressionImage == null || addExpressionImage.isDisposed()) {
							addExpressionImage = new Image(null, GeneralPathUtil.ResourcePath + "icons/varWatch/addexpression.gif");
						}
						imageObj = addExpressionImage;
					}
					break;
				default:
					break;
				}
			}
			return imageObj;
		}

		@Override
		public String getText(Object element) {
			String ret = "";
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				final String expression = expr.getExpression();
				switch (columnId) {
				case COLUMN_NAME:
					if (expression != null) {
						ret = expression;
					} else {
						ret = "Add new expression ";
					}
					break;
				case COLUMN_TYPE:
					if (expression != null) {
						ret = expr.getType();
					}
					break;
				case COLUMN_VALUE:
					if (expression != null) {

						ret = expr.getValue();
						// In DEBUG_LIVE, an expression that is out of context shows "Failed to
						// evaluate expression"; in other states the stored value is shown as is.
						if (viewState == DebugState.DEBUG_LIVE) {
							if (!expr.inContext()) {
								ret = "Failed to evaluate expression";
							} else {
								ret = expr.getValue();
							}
						}
					}
					break;
				default:
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * The root input is the manager's expression list, and children of complex variables are
	 * fetched lazily from the data model.
	 */
	private class LiveExpressionsContentProvider implements ITreeContentProvider {

		private LiveVarExpressionView view;

		public LiveExpressionsContentProvider(LiveVarExpressionView view) {
			this.view = view;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * Only an ArrayList input yields top-level rows; any other input, or a non-complex
		 * variable, returns null and shows no children.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof ArrayList) {
				return ((ArrayList<?>) parentElement).toArray();
			} else if (parentElement instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) parentElement;
				if (expr.isComplex()) {
					// The first time a complex variable with no children is expanded, listChildren
					// fills it; whatever is present after that call is returned.
					if (expr.getExpressions().size() == 0) {
						view.getDataModel().listChildren(expr);
					}
					return expr.getExpressions().toArray();
				}
			}
			return null;
		}

		public Object getParent(Object element) {
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				return expr.getParent();
			}
			return null;
		}

		/**
		 * Any complex variable reports children even before they are listed, so the expand arrow
		 * appears and the first expansion triggers getChildren.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				if (expr.isComplex()) {
					return true;
				}
			}
			return false;
		}

	}

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		fTreeView = new TreeViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		tree = fTreeView.getTree();
		tree.setLinesVisible(true);

		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		exprViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		exprColumn = exprViewerColumn.getColumn();
		exprColumn.setWidth(250);
		exprColumn.setText("Name");
		exprViewerColumn.setEditingSupport(new ViewerEditingSupport(fTreeView, ColumnInfo.COLUMN_NAME));
		exprViewerColumn.setLabelProvider(new ViewerLabelProvider(ColumnInfo.COLUMN_NAME));

		TreeViewerColumn typeViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);
		typeColumn = typeViewerColumn.getColumn();
		typeColumn.setWidth(200);
		typeColumn.setText("Type");
		typeViewerColumn.setLabelProvider(new ViewerLabelProvider(ColumnInfo.COLUMN_TYPE));

		TreeViewerColumn valueViewerColumn = new TreeViewerColumn(fTreeView, SWT.NONE);

		valueColumn = valueViewerColumn.getColumn();
		valueColumn.setWidth(300);
		valueColumn.setText("Value");
		valueViewerColumn.setEditingSupport(new ViewerEditingSupport(fTreeView, ColumnInfo.COLUMN_VALUE));
		valueViewerColumn.setLabelProvider(new ViewerLabelProvider(ColumnInfo.COLUMN_VALUE));

		fTreeView.setContentProvider(new LiveExpressionsContentProvider(this));

		// addListener also creates numberFormatMenu and the actions. It must run before
		// fContextManager.start(), because handleDebugContext and handleNoDebugContext dereference
		// numberFormatMenu.
		addListener();

		// The manager's list is the viewer input itself, so later refresh calls re-read it rather
		// than a copy made here.
		fTreeView.setInput(fVarManager.getExpressions());

		// activate the context listener
		fContextManager.start();
		fTreeView.expandAll();

		final IWorkbenchPage page = getSite().getPage();
		myPartListener = new MyPartListener();
		page.addPartListener(myPartListener);
	}

	private void addListener() {
		// support tree selection
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateRowAction();
			}
		});

		// add context menu to tree
		MenuManager menuMgr = new MenuManager();
		// The menu is emptied before each display, so updateMenuState can re-add both actions
		// without duplicating them.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				updateMenuState(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(fTreeView.getControl());
		fTreeView.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, fTreeView);

		fTreeView.getTree().addTreeListener(new TreeAdapter() {
			@Override
			public void treeExpanded(TreeEvent e) {
				if (e.getSource() instanceof Tree) {
					Object node = e.item.getData();
					if (node instanceof LiveVariable) {
						LiveVariable expr = (LiveVariable) node;
						// Expanding a variable re-applies the number format to its child
						// expressions.
						fVarManager.changeNumberFormat(expr.getExpressions());
					}
				}
			}

			@Override
			public void treeCollapsed(TreeEvent e) {

			}
		});
		createActions();
	}

	/**
	 * Remove All is enabled only when the manager holds more than one entry; with getSize() of 1
	 * it stays disabled. Remove is enabled only when the first selected row is a top-level row
	 * that is not the placeholder.
	 */
	public void updateRowAction() {
		removeAllAction.setEnabled(fVarManager.getSize() > 1);
		removeAction.setEnabled(false);
		ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
		if (selection != null) {
			Object element = selection.getFirstElement();
			if (element instanceof LiveVariable) {
				LiveVariable expr = (LiveVariable) element;
				if (expr.getExpression() != null && expr.getParent() == null) {
					removeAction.setEnabled(true);
				}
			}
		}
	}

	/**
	 * syncExec blocks the caller until the UI thread has finished. expandAll runs after refresh so
	 * that complex rows are re-expanded, which can call listChildren through getChildren.
	 */
	public void refreshUI() {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				fTreeView.refresh();
				fTreeView.expandAll();
			}
		});
	}

	/**
	 * delaySpin is a field initialised with the instance, so it already exists when it is added to
	 * the toolbar here.
	 */
	private void createActions() {
		removeAction = new RemoveAction(this);
		removeAllAction = new RemoveAllAction(this);
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolbar = bars.getToolBarManager();
		toolbar.add(delaySpin);
		toolbar.add(new Separator());
		toolbar.add(removeAction);
		toolbar.add(removeAllAction);

		IMenuManager menuMan = bars.getMenuManager();
		numberFormatMenu = new NumberFormatMenu(this);
		menuMan.add(numberFormatMenu);

		delaySpin.setVisible(true);

	}

	/**
	 * Both actions start disabled each time the menu opens. With one expression or none, nothing
	 * is enabled; otherwise Remove All is enabled and Remove depends on the selection, using the
	 * same top-level, non-placeholder test as updateRowAction.
	 */
	protected void updateMenuState(IMenuManager manager) {
		removeAction.setEnabled(false);
		removeAllAction.setEnabled(false);
		int nrExpressions = fVarManager.getExpressions().size();
		if (nrExpressions > 1) {
			removeAllAction.setEnabled(true);
			ITreeSelection selection = (ITreeSelection) fTreeView.getSelection();
			if (selection != null) {
				Object element = selection.getFirstElement();
				if (element instanceof LiveVariable) {
					LiveVariable expr = (LiveVariable) element;
					// Only top-level expressions can be removed
					if (expr.getExpression() != null && expr.getParent() == null) {
						removeAction.setEnabled(true);
					}
				}
			}
		}

		manager.add(removeAction);
		manager.add(removeAllAction);
	}

	public ITreeSelection getSelection() {
		return (ITreeSelection) fTreeView.getSelection();
	}

	public LiveVarManager getDataModel() {
		return fVarManager;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Resuming changes the auto-update mode only while this view is the active part; otherwise the
	 * mode is left as it was.
	 */
	@Override
	public void gdbResume() {
		if (!isViewActive()) {
			return;
		}
		fVarManager.setAutoUpdate(2);
	}

	@Override
	public void gdbSuspend() {
		fVarManager.setAutoUpdate(1);
	}

	/**
	 * Clears the manager and drops its live service before the refresh, so the tree redraws from
	 * the reset list and number formatting is disabled.
	 */
	public void handleNoDebugContext() {
		fVarManager.setAutoUpdate(1);
		fVarManager.reset();
		fVarManager.setLiveService(null);
		viewState = DebugState.NO_DEBUG;
		refreshUI();
		numberFormatMenu.setEnabled(false);
	}

	/**
	 * When the live service exists: non-stop and running runs reCreateVar and then
	 * setAutoUpdate(2); non-stop and suspended runs reCreateVar once; all-stop and suspended also
	 * runs reCreateVar once; all-stop and running only calls setAutoUpdate(2). Without the
	 * service, the view stays in DEBUG with formatting disabled.
	 */
	public void handleDebugContext() {
		viewState = DebugState.DEBUG;
		fVarManager.setAutoUpdate(1);
		fVarManager.reset();
		numberFormatMenu.setEnabled(false);
		DsfServicesTracker tracker = fContextManager.getServicesTracker();
		IGDBVarManagerService liveService = tracker.getService(IGDBVarManagerService.class);
		if (liveService != null) {
			fVarManager.setLiveService(liveService);
			viewState = DebugState.DEBUG_LIVE;
			numberFormatMenu.setEnabled(true);
			if (GdbDebugUtil.isNonStop) {
				fVarManager.reCreateVar();
			}
			if (!fContextManager.getIsSuspendedState()) {
				fVarManager.setAutoUpdate(2);
			} else if (!GdbDebugUtil.isNonStop) {
				fVarManager.reCreateVar();
			}

		} else {
			fVarManager.setLiveService(null);
		}
		refreshUI();
	}

	/**
	 * Calls after dispose are ignored. A non-null id sets the shared fGDBDebug flag, which
	 * partActivated checks later.
	 */
	@Override
	public void gdbSession(String id) {
		if (!isOpenView) {
			return;
		}
		if (id != null) {
			GdbDebugUtil.fGDBDebug = true;
			handleDebugContext();
		} else {
			handleNoDebugContext();
		}
	}

	@Override
	public void gdbExited() {
	}

	/**
	 * The part listener and the manager listener are removed before the manager is disposed.
	 * isOpenView is cleared last so that later gdbSession calls return early.
	 */
	@Override
	public void dispose() {
		IWorkbenchPage page = getSite().getPage();
		if (page != null && myPartListener != null) {
			page.removePartListener(myPartListener);
		}
		fContextManager.dispose();
		fVarManager.removeExpressionListener(this);
		fVarManager.dispose();
		if (variableViewImage != null && !variableViewImage.isDisposed()) {
			variableViewImage.dispose();
			variableViewImage = null;
		}
		if (addExpressionImage != null && !addExpressionImage.isDisposed()) {
			addExpressionImage.dispose();
			addExpressionImage = null;
		}

		super.dispose();
		isOpenView = false;
	}

	protected void updateData() {
		fVarManager.updateExpressionList();
	}

	/**
	 * A null variable requests a full refresh. Only the first call after a flush schedules
	 * asyncExec; later calls just join the batch. Example: updates for A, B, A before the flush
	 * produce one run that updates [A, B].
	 */
	@Override
	public void varUpdate(LiveVariable variable) {
		synchronized (pendingUpdates) {
			if (variable == null) {
				fullRefreshPending = true;
			} else {
				pendingUpdates.add(variable);
			}
			// A pending UI flush is already scheduled; merge this update into the existing batch.
			if (uiUpdateScheduled) {
				return;
			}
			uiUpdateScheduled = true;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				flushPendingUpdates();
			}
		});
	}

	private void flushPendingUpdates() {
		final Object[] elements;
		final boolean fullRefresh;
		// State is swapped out under the lock and widgets are touched outside it.
		// uiUpdateScheduled is reset here, so an update that arrives after the copy schedules a
		// fresh flush instead of being lost.
		synchronized (pendingUpdates) {
			elements = pendingUpdates.toArray();
			pendingUpdates.clear();
			fullRefresh = fullRefreshPending;
			fullRefreshPending = false;
			uiUpdateScheduled = false;
		}
		// The flush can run after the view is disposed, so it returns without touching widgets.
		if (fTreeView == null || fTreeView.getControl().isDisposed()) {
			return;
		}
		// A pending full refresh replaces the per-element updates collected in the same batch.
		if (fullRefresh) {
			// Collapse to a single tree refresh when the manager asks for a full UI refresh.
			fTreeView.refresh();
			fTreeView.expandAll();
		} else if (elements.length > 0) {
			// update() relabels the given rows without re-reading their children.
			fTreeView.update(elements, null);
		}
	}

	protected final ContributionItem delaySpin = new ContributionItem("delaySpin") {
		protected int minValue = 100;
		protected int maxValue = 10000;
		@Override
		public void fill(ToolBar parent, int index) {
			ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
			delayComposite = new Composite(parent, SWT.NONE);
			delayComposite.setToolTipText("test");
			delayComposite.setBounds(0, 0, 150, 23);

			Label delayLabel = new Label(delayComposite, SWT.NONE);
			delayLabel.setBounds(0, 5, 40, 18);
			delayLabel.setText("Delay:");

			delaySpinBox = new Spinner(delayComposite, SWT.BORDER);
			delaySpinBox.setBounds(40, 2, 80, 22);
			delaySpinBox.setToolTipText("valid range: [500,10000]");
			delaySpinBox.setIncrement(100);
			delaySpinBox.setMinimum(minValue);
			delaySpinBox.setMaximum(maxValue);
			delaySpinBox.setSelection(delay);

			// mouseUp commits spinner arrow clicks. widgetSelected commits only while a mouse
			// button is down, so typing does not commit each keystroke; Enter commits through
			// widgetDefaultSelected.
			delaySpinBox.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					setDelay(delaySpinBox.getSelection());
				}
			});
			
			delaySpinBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					setDelay(delaySpinBox.getSelection());
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					if ((e.stateMask & SWT.BUTTON_MASK) != 0) {
						setDelay(delaySpinBox.getSelection());
					}
				}

			});
			delaySpinBox.setEnabled(true);
			item.setWidth(120);
			item.setControl(delayComposite);
		}
		
		// Rounds to the nearest multiple of increment, and ties go down. Example: 250 gives lower
		// 200 and upper 300; 50 > 50 is false, so the result is 200, while 260 gives 300.
		private int round(int number, int increment){
			int lower = (number / increment) * increment;
			int upper = lower + increment;

			return (number - lower) > (upper - number) ? upper : lower;
		}

		// Rounds, clamps to [minValue, maxValue] and writes the result back to the spinner, the
		// view and the manager. Examples: 10049 becomes 10000, and 149 becomes 100.
		final void setDelay(int spinnerValue) {
			int value = round(spinnerValue, 100);
			if (value < minValue) {
				value = minValue;
			} else if (value > maxValue) {
				value = maxValue;
			}
			delaySpinBox.setSelection(value);
			delay = value;
			fVarManager.setDelay(value);
		}
		
		@Override
		public void fill(CoolBar parent, int index) {
			super.fill(parent, index);
			Spinner spinner = new Spinner(parent, SWT.NONE);
			spinner.setLayoutData(new GridData());
		}
	};

	/**
	 * Reacts only to events for this view, apart from partOpened, which logs for every part.
	 */
	private class MyPartListener implements IPartListener {

		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part == LiveVarExpressionView.this) {
				// Restarting auto update on activation applies only when a GDB session has been
				// seen and non-stop mode is on; 2 is not requested again if the update thread
				// already reports state 2.
				if (!GdbDebugUtil.fGDBDebug || !GdbDebugUtil.isNonStop) {
					return;
				}
				if (fVarManager.updateThread.getThreadState() != 2) {
					fVarManager.setAutoUpdate(2);
				}
				System.out.println("LiveVarExpressionView_partActivated");
			}
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			if (part == LiveVarExpressionView.this) {
				System.out.println("LiveVarExpressionView_partBroughtToTop");
			}
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			if (part == LiveVarExpressionView.this) {
				System.out.println("LiveVarExpressionView_partClosed");
				// Closing the view passes 1 to setAutoUpdate, the same value used on suspend.
				fVarManager.setAutoUpdate(1);
			}
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			if (part == LiveVarExpressionView.this) {
				System.out.println("LiveVarExpressionView_partDeactivated");
			}
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
			System.out.println("LiveVarExpressionView_partOpened");
		}
	}

	/**
	 * True only when the page's active part is this view; gdbResume uses it to decide whether to
	 * change the update mode.
	 */
	public boolean isViewActive() {
		if (getSite().getPage().getActivePart() == this) {
			return true;
		}
		return false;

	}

}
