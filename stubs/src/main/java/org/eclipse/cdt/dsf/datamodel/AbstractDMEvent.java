/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.datamodel;

/**
 * Base of DSF events: holds the event's context.
 */
public abstract class AbstractDMEvent<V extends IDMContext> implements IDMEvent<V> {

	private final V fContext;

	public AbstractDMEvent(V context) {
		fContext = context;
	}

	@Override
	public V getDMContext() {
		return fContext;
	}
}
