// Stand-in for CDT's ITool: a tool of a managed build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {

	IOption[] getOptions();

	String getName();
}
