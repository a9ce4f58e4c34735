/*
 * Adds the erase action, labelled and given an icon, to a navigator context menu.
 */
package com.cyralix.debug.ui;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class EraseActionProvider extends CommonActionProvider {

	private EraseAction eraseAction;
	
	public EraseActionProvider(){
		super();
	}
	
	public void fillContextMenu(IMenuManager aMenu) {
		eraseAction = new EraseAction();
		eraseAction.setText(Messages.EraseAction_Name);
		// The bundle is found through DownloadActionpProvider, so erase.png is looked up in
		// whichever bundle loaded that class.
		Bundle bundle = FrameworkUtil.getBundle(DownloadActionpProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons" + File.separator + "elcl16" + File.separator + "erase.png"));
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		eraseAction.setImageDescriptor(image);
		
		// The target menu must already define group.port, the same group the download action
		// joins.
		aMenu.appendToGroup("group.port", eraseAction);
	}
}
