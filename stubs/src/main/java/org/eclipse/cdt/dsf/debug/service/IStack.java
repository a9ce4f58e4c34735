/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Stack service; here only its frame context.
 */
public interface IStack extends IDsfService {

	/**
	 * A stack frame of a thread; level 0 is the innermost frame.
	 */
	interface IFrameDMContext extends IDMContext {
	}
}
