// Stand-in for CDT's CElement: base of the C model elements, each holding its resource.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public abstract class CElement implements ICElement {

	protected final IResource resource;
	private final int type;

	protected CElement(IResource resource, int type) {
		this.resource = resource;
		this.type = type;
	}

	@Override
	public int getElementType() {
		return type;
	}

	@Override
	public String getElementName() {
		return resource.getName();
	}

	@Override
	public IResource getResource() {
		return resource;
	}

	@Override
	public IPath getPath() {
		return resource.getFullPath();
	}

	@Override
	public boolean exists() {
		return resource.isAccessible();
	}

	@Override
	public ICProject getCProject() {
		return new CProject(resource.getProject());
	}

	/**
	 * Adapts to the resource (so views and the launch context see the file behind the element),
	 * else asks the platform's adapters.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(resource)) {
			return adapter.cast(resource);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
