/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.datamodel;

import java.util.Arrays;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Base of data model contexts: session id and parents. Subclasses compare their own fields in
 * equals() together with {@link #baseEquals(Object)}.
 */
public abstract class AbstractDMContext implements IDMContext {

	private final String fSessionId;
	private final IDMContext[] fParents;

	public AbstractDMContext(String sessionId, IDMContext[] parents) {
		fSessionId = sessionId;
		fParents = parents;
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return fParents;
	}

	protected boolean baseEquals(Object other) {
		return other != null && other.getClass() == getClass()
				&& fSessionId.equals(((AbstractDMContext) other).fSessionId)
				&& Arrays.equals(fParents, ((AbstractDMContext) other).fParents);
	}

	protected int baseHashCode() {
		return fSessionId.hashCode() + Arrays.hashCode(fParents);
	}

	/**
	 * Returns this context for its own types, else the adapter registered with the session.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		DsfSession session = DsfSession.getSession(fSessionId);
		return session != null ? session.getModelAdapter(adapter) : null;
	}
}
