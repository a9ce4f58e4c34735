/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Expressions service: creates expression contexts.
 */
public interface IExpressions extends IDsfService {

	/**
	 * An expression evaluated in the context of its parent (a frame, thread or the debugger).
	 */
	interface IExpressionDMContext extends IDMContext {
	}

	IExpressionDMContext createExpression(IDMContext ctx, String expression);
}
