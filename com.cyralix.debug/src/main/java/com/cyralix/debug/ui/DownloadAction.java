/*
 * Context-menu action that downloads a binary to the target for the project of the current
 * workbench selection. run resolves the project through getCurrentProject and warns and stops if
 * there is none. Otherwise it calls downloadBin, which runs TargetAdapter.downloadBin inside a
 * modal progress dialog. downloadBin is static, so other code can start a download for a known
 * project without the selection check.
 */
package com.cyralix.debug.ui;

import com.cyralix.adapter.TargetAdapter;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.preferences.EclipsePreferences;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.Workbench;

public class DownloadAction extends Action {
	public String flashAddressStr = "";
	
	@SuppressWarnings("unused")
	private EclipsePreferences projPreferences;

	public DownloadAction() {
		
	}
	

	public void run() {

		/*Get current project. */
		IProject proj = getCurrentProject();
		// A null project means nothing structured is selected or the first selected element is not
		// a workspace resource.
		if (proj == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					Messages.DownloadAction_WarningTitle, Messages.DownloadAction_WarningSelect);
			return;
		}
		

		downloadBin(proj);
	}
	
	public static void downloadBin(final IProject project) {
		
		IRunnableWithProgress iRunnableWithProgress = new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.DownloadAction_Progress, IProgressMonitor.UNKNOWN);
				TargetAdapter.downloadBin(project);
				monitor.done();
			}
			
		};
		
		// Display.getCurrent is non-null only on the UI thread, so downloadBin must be called from
		// that thread.
		Shell shell = Display.getCurrent().getActiveShell();
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
		try{
			// fork is true, so the download runs off the UI thread, and cancelable is false.
			// Errors thrown by the runnable arrive wrapped in InvocationTargetException and are
			// only logged, with no dialog shown.
			progressMonitorDialog.run(true, false, iRunnableWithProgress);
		} catch(InvocationTargetException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		} catch(InterruptedException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}

	}

	/**
	 * Only the first element of a structured selection is considered; a text selection or a
	 * non-resource element yields null.
	 */
	public static IProject getCurrentProject() {
		IProject project = null;

		IWorkbench wb = Workbench.getInstance();
		ISelectionService service = wb.getActiveWorkbenchWindow().getSelectionService();
		ISelection selection = service.getSelection();
		Object element = null;

		if (selection instanceof IStructuredSelection) {
			element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IResource) {
				project = ((IResource) element).getProject();
			}
		}
		
		return project;
	}

}
