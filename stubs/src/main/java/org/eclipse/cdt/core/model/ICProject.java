// Stand-in for CDT's ICProject: the C model view of a workspace project.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {

	IBinaryContainer getBinaryContainer();

	IProject getProject();
}
