// Stand-in for CDT's CProject: any workspace project seen as a C project.
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CProject extends CElement implements ICProject {

	public CProject(IProject project) {
		super(project, C_PROJECT);
	}

	@Override
	public IProject getProject() {
		return (IProject) resource;
	}

	@Override
	public ICProject getCProject() {
		return this;
	}

	/**
	 * The container lists the ELF files in the project as they are now.
	 */
	@Override
	public IBinaryContainer getBinaryContainer() {
		return this::findBinaries;
	}

	private IBinary[] findBinaries() throws CModelException {
		List<IBinary> binaries = new ArrayList<>();
		try {
			resource.accept(member -> {
				if (member instanceof IFile) {
					Binary binary = Binary.read((IFile) member);
					if (binary != null) {
						binaries.add(binary);
					}
				}
				return true;
			});
		} catch (CoreException e) {
			throw new CModelException(e);
		}
		return binaries.toArray(new IBinary[0]);
	}
}
