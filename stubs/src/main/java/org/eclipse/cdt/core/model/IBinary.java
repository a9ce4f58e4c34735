// Stand-in for CDT's IBinary: an ELF file of a C project, described by its header.
package org.eclipse.cdt.core.model;

public interface IBinary extends ICElement {

	/** The machine, for example "x86_64", "arm" or "riscv". */
	String getCPU();

	boolean isLittleEndian();

	boolean isExecutable();
}
