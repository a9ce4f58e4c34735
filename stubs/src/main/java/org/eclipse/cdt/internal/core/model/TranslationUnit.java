// Stand-in for CDT's TranslationUnit: a source file of a C project in the C model.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.core.resources.IFile;

public class TranslationUnit extends CElement {

	public TranslationUnit(IFile file) {
		super(file, C_UNIT);
	}
}
