/*
 * Defines the initial layout of a debug perspective with three folders placed around the editor.
 * Explorer and registers go on the left, consoles and log at the bottom, and expressions,
 * variables, breakpoints and disassembly on the right.
 */
package com.cyralix.debug.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ExtendedGDDebugPerspectiveFactory implements IPerspectiveFactory {

	/**
	 * The factory
	 */
	public ExtendedGDDebugPerspectiveFactory() {
	}

	/**
	 * Create the initial layout on the input page.
	 * 
	 * @param layout
	 *            the layout of the perspective.
	 */
	public void createInitialLayout(IPageLayout layout) {

		String editorArea = layout.getEditorArea();

		IFolderLayout leftFolder = layout.createFolder("Cyralix Explorer", IPageLayout.LEFT, (float) 0.25, editorArea);
		leftFolder.addView("com.cyralix.ui.NavigaterView");
		leftFolder.addView("org.eclipse.debug.ui.RegisterView");
		
		// Each folder splits whatever remains of the editor area. After the left folder takes 25%
		// of the width, this one takes the lower 25% of the remaining height.
		IFolderLayout bottomFolder = layout.createFolder("Cyralix output", IPageLayout.BOTTOM, (float) 0.75, editorArea);
		bottomFolder.addView("org.eclipse.ui.console.ConsoleView");
		bottomFolder.addView("com.cyralix.debug.RTTConsoleView");
		bottomFolder.addView("org.eclipse.pde.runtime.LogView");
		
		// The editor keeps the left 65% of its remaining top region, so this folder gets the other
		// 35% of that width.
		IFolderLayout rightFolder = layout.createFolder("Gigadevie property", IPageLayout.RIGHT, (float) 0.65, editorArea);
		rightFolder.addView("org.eclipse.debug.ui.ExpressionView");
		rightFolder.addView("org.eclipse.debug.ui.VariableView");
		rightFolder.addView("org.eclipse.debug.ui.BreakpointView");
		rightFolder.addView("org.eclipse.cdt.dsf.debug.ui.disassembly.view");
	}
}
