/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.datamodel;

/**
 * Searches a context's hierarchy.
 */
public class DMContexts {

	/**
	 * Returns the given context or the nearest ancestor (breadth first) of the given type, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null) {
			return null;
		}
		if (ancestorType.isInstance(ctx)) {
			return (V) ctx;
		}
		for (IDMContext parent : ctx.getParents()) {
			if (ancestorType.isInstance(parent)) {
				return (V) parent;
			}
		}
		for (IDMContext parent : ctx.getParents()) {
			V ancestor = getAncestorOfType(parent, ancestorType);
			if (ancestor != null) {
				return ancestor;
			}
		}
		return null;
	}
}
