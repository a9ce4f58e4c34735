// Stand-in for CDT's CElementLabelProvider: labels C model elements with their names.
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.jface.viewers.LabelProvider;

public class CElementLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		return element instanceof ICElement ? ((ICElement) element).getElementName() : super.getText(element);
	}
}
