/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * An MI command: operation and parameters, written to GDB as one line, and the parser building
 * its result from GDB's result record.
 */
public class MICommand<V extends MIInfo> implements ICommand<V> {

	private final IDMContext fContext;
	private final Function<MIOutput, V> fParser;
	private final String fOperation;
	private final String[] fParameters;

	public MICommand(IDMContext ctx, Function<MIOutput, V> parser, String operation, String... parameters) {
		fContext = ctx;
		fParser = parser;
		fOperation = operation;
		fParameters = parameters;
	}

	@Override
	public IDMContext getContext() {
		return fContext;
	}

	public String getOperation() {
		return fOperation;
	}

	/**
	 * Returns the text written to GDB: the operation and its parameters, quoted where needed.
	 */
	public String constructCommand() {
		StringBuilder sb = new StringBuilder(fOperation);
		for (String p : fParameters) {
			sb.append(' ');
			if (p.isEmpty() || p.matches(".*[\\s\"\\\\].*")) { //$NON-NLS-1$
				sb.append('"').append(p.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else {
				sb.append(p);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the lines written to GDB, each with its own token; the command completes when all
	 * have been answered.
	 */
	public List<String> getCommandLines() {
		return Collections.singletonList(constructCommand());
	}

	/**
	 * Builds the result from GDB's answer to the (last) line of the command.
	 */
	public V getResult(MIOutput output) {
		return fParser.apply(output);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MICommand && obj.getClass() == getClass()
				&& Objects.equals(fContext, ((MICommand<?>) obj).fContext)
				&& getCommandLines().equals(((MICommand<?>) obj).getCommandLines());
	}

	@Override
	public int hashCode() {
		return Objects.hash(fContext, getCommandLines());
	}

	@Override
	public String toString() {
		return String.join("\n", getCommandLines()); //$NON-NLS-1$
	}
}
