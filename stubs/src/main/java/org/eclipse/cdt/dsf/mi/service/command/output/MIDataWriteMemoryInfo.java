/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * Result of -data-write-memory.
 */
public class MIDataWriteMemoryInfo extends MIInfo {

	public MIDataWriteMemoryInfo(MIOutput output) {
		super(output);
	}
}
