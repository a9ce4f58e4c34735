// Stand-in for CDT's IOption: an option of a managed build tool.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	/** The option this one is derived from. */
	IOption getSuperClass();

	String getId();

	String[] getStringListValue() throws BuildException;
}
