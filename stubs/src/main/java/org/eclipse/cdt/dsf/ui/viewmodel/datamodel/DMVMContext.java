/*
 * Stand-in for the Debug-view element of CDT's DSF view model (AbstractDMVMNode's DMVMContext; CDT
 * can't be had here; see README).
 */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A Debug-view element standing for a data model context. It adapts to the context (and the
 * context's own types) and otherwise to the model adapters of the context's session, e.g. its
 * launch and its debug command handlers.
 */
public class DMVMContext implements IDMVMContext {

	private final IDMContext fDmc;

	public DMVMContext(IDMContext dmc) {
		fDmc = dmc;
	}

	@Override
	public IDMContext getDMContext() {
		return fDmc;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return fDmc.getAdapter(adapter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DMVMContext && fDmc.equals(((DMVMContext) obj).fDmc);
	}

	@Override
	public int hashCode() {
		return fDmc.hashCode();
	}

	@Override
	public String toString() {
		return fDmc.toString();
	}
}
