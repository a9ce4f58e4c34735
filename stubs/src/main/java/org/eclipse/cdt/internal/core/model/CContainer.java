// Stand-in for CDT's CContainer: a folder of a C project in the C model.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.core.resources.IContainer;

public class CContainer extends CElement {

	public CContainer(IContainer container) {
		super(container, C_CCONTAINER);
	}

	@Override
	public IContainer getResource() {
		return (IContainer) resource;
	}
}
