/*
 * Defines the initial page layout of a perspective: an explorer folder to the left of the editor,
 * and an output folder below it holding the console, log and problems views.
 */
package com.cyralix.debug.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ExtendedGDCPerspectiveFactory implements IPerspectiveFactory {

	/**
	 * The factory
	 */
	public ExtendedGDCPerspectiveFactory() {
	}

	/**
	 * Create the initial layout on the input page.
	 * 
	 * @param layout
	 *            the layout of the perspective.
	 */
	public void createInitialLayout(IPageLayout layout) {

		String editorArea = layout.getEditorArea();

		// The ratio applies to the left or top part, so here the explorer folder gets 25% of the
		// editor area's width.
		IFolderLayout leftTopFolder = layout.createFolder("Cyralix Explorer",
				IPageLayout.LEFT, (float) 0.25, editorArea);

		leftTopFolder.addView("com.cyralix.ui.NavigaterView");

		// With BOTTOM and 0.75, the editor keeps the top 75% of its space and the output folder
		// takes the lower 25%.
		IFolderLayout centerBottomFolder = layout.createFolder("Cyralix output",
				IPageLayout.BOTTOM, (float) 0.75, editorArea);

		centerBottomFolder.addView("org.eclipse.ui.console.ConsoleView");
		centerBottomFolder.addView("org.eclipse.pde.runtime.LogView");
		centerBottomFolder.addView("org.eclipse.ui.views.ProblemView");
	}
}
