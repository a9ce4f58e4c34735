// Stand-in for CDT's IBinaryContainer: the binaries of a C project.
package org.eclipse.cdt.core.model;

public interface IBinaryContainer {

	/**
	 * Returns the ELF executables and shared objects found in the project, in resource order.
	 */
	IBinary[] getBinaries() throws CModelException;
}
