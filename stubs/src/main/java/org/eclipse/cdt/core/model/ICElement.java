// Stand-in for CDT's ICElement: an element of the C model, backed by a workspace resource.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface ICElement extends IAdaptable {

	int C_PROJECT = 11;
	int C_CCONTAINER = 12;
	int C_BINARY = 14;
	int C_UNIT = 60;

	/** One of the C_ constants. */
	int getElementType();

	String getElementName();

	IResource getResource();

	/** The full workspace path of the element. */
	IPath getPath();

	boolean exists();

	ICProject getCProject();
}
