/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Identifies an object of a DSF session's data model; contexts form a hierarchy through their
 * parents.
 */
public interface IDMContext extends IAdaptable {

	String getSessionId();

	IDMContext[] getParents();
}
