/*
 * Stand-in for CDT's DSF interface of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.datamodel;

/**
 * A DSF service event about a data model context.
 */
public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
