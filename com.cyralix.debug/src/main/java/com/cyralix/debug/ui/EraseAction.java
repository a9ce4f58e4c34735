/*
 * Context-menu action that erases the target chip for the project of the current workbench
 * selection. run checks for a selected project, reusing the download action's warning texts. It
 * then runs TargetAdapter.eraseChip inside a modal progress dialog with an indeterminate bar.
 */
package com.cyralix.debug.ui;

import com.cyralix.adapter.TargetAdapter;
import com.cyralix.logging.ide.LogManager;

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

public class EraseAction extends Action {

	public EraseAction(){
		
	}

	@Override	
	public void run() {

		/*Get current project. */
		final IProject proj = getCurrentProject();
		if (proj == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
					Messages.DownloadAction_WarningTitle, Messages.DownloadAction_WarningSelect);
			return;
		}
		
		IRunnableWithProgress iRunnableWithProgress = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.EraseAction_Progress, IProgressMonitor.UNKNOWN);
				TargetAdapter.eraseChip(proj);
				monitor.done();
			}
		};
		
		Shell shell = Display.getCurrent().getActiveShell();
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
		try{
			// The erase runs on a forked thread and cannot be cancelled; any failure is only
			// logged, so the user gets no error dialog.
			progressMonitorDialog.run(true, false, iRunnableWithProgress);
		} catch(InvocationTargetException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		} catch(InterruptedException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}
	
	/**
	 * Same lookup as DownloadAction.getCurrentProject: the project of the first
	 * structured-selection element, or null when that element is not a resource.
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
