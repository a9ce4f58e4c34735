// Stand-in for CDT's BuildException: a managed build option read with the wrong value type.
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;
}
