/*
 * Stand-in for CDT's DSF UI interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

/**
 * A view model element (e.g. in the Debug view) standing for a data model context.
 */
public interface IDMVMContext extends IAdaptable {

	IDMContext getDMContext();
}
