/*
 * Adds the download action, with its label and an icon from the bundle, to a navigator context
 * menu.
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

public class DownloadActionpProvider extends CommonActionProvider {

	private DownloadAction downloadAction;

	public DownloadActionpProvider() {
		super();
	}
	
	/**
	 * A new DownloadAction is created each time the menu is filled. The menu must already contain
	 * a group named group.port, since appendToGroup fails when that group is absent.
	 */
	public void fillContextMenu(IMenuManager aMenu) {
		downloadAction = new DownloadAction();
		downloadAction.setText(Messages.DownloadAction_Name);
		
		Bundle bundle = FrameworkUtil.getBundle(DownloadActionpProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons" + File.separator + "elcl16" + File.separator + "run.png"));
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		downloadAction.setImageDescriptor(image);
		aMenu.appendToGroup("group.port", downloadAction);
	}
}
