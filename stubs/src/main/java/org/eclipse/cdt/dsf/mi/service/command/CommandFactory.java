/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIGDBVersionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

/**
 * Builds the MI commands sent to GDB.
 */
public class CommandFactory {

	/** Word formats of the memory commands, as numbered by CDT's MIFormat. */
	private static final char[] FORMATS = { 'x', 'o', 't', 'd', 'r', 'N' };

	/**
	 * Only the commands built below exist in this stub; CDT's factory has builders for the whole
	 * MI command set, such as execution, stack, thread and breakpoint commands.
	 */
	public ICommand<MIGDBVersionInfo> createMIGDBVersion(ICommandControlDMContext ctx) {
		return new MICommand<>(ctx, MIGDBVersionInfo::new, "-gdb-version"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIEnvironmentCD(ICommandControlDMContext ctx, String path) {
		return new MICommand<>(ctx, MIInfo::new, "-environment-cd", path); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBSetAutoSolib(ICommandControlDMContext ctx, boolean isSet) {
		return gdbSet(ctx, "auto-solib-add", isSet); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBSetTargetAsync(ICommandControlDMContext ctx, boolean isSet) {
		return gdbSet(ctx, "target-async", isSet); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBSetNonStop(ICommandControlDMContext ctx, boolean isSet) {
		return gdbSet(ctx, "non-stop", isSet); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIGDBSetBreakpointPending(ICommandControlDMContext ctx, boolean enable) {
		return new MICommand<>(ctx, MIInfo::new, "-gdb-set", "breakpoint", "pending", enable ? "on" : "off"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private ICommand<MIInfo> gdbSet(ICommandControlDMContext ctx, String setting, boolean isSet) {
		return new MICommand<>(ctx, MIInfo::new, "-gdb-set", setting, isSet ? "on" : "off"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public ICommand<MIInfo> createMIFileExecAndSymbols(IMIContainerDMContext dmc, String file) {
		return new MICommand<>(dmc, MIInfo::new, "-file-exec-and-symbols", file); //$NON-NLS-1$
	}

	public ICommand<MIVarCreateInfo> createMIVarCreate(IExpressionDMContext ctx, String expression) {
		return new MICommand<>(ctx, MIVarCreateInfo::new, "-var-create", "-", "*", expression); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public ICommand<MIVarShowAttributesInfo> createMIVarShowAttributes(ICommandControlDMContext ctx, String name) {
		return new MICommand<>(ctx, MIVarShowAttributesInfo::new, "-var-show-attributes", name); //$NON-NLS-1$
	}

	public ICommand<MIVarUpdateInfo> createMIVarUpdate(ICommandControlDMContext dmc, String name) {
		return new MICommand<>(dmc, MIVarUpdateInfo::new, "-var-update", "1", name); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ICommand<MIVarListChildrenInfo> createMIVarListChildren(ICommandControlDMContext ctx, String name) {
		return new MICommand<>(ctx, MIVarListChildrenInfo::new, "-var-list-children", name); //$NON-NLS-1$
	}

	public ICommand<MIVarListChildrenInfo> createMIVarListChildren(ICommandControlDMContext ctx, String name,
			int from, int to) {
		return new MICommand<>(ctx, MIVarListChildrenInfo::new, "-var-list-children", name, //$NON-NLS-1$
				Integer.toString(from), Integer.toString(to));
	}

	public ICommand<MIVarEvaluateExpressionInfo> createMIVarEvaluateExpression(ICommandControlDMContext dmc,
			String name) {
		return new MICommand<>(dmc, MIVarEvaluateExpressionInfo::new, "-var-evaluate-expression", name); //$NON-NLS-1$
	}

	/**
	 * @param fmt a format id: "NATURAL.Format", "HEX.Format", "DECIMAL.Format", "OCTAL.Format" or
	 *            "BINARY.Format"
	 */
	public ICommand<MIVarSetFormatInfo> createMIVarSetFormat(ICommandControlDMContext ctx, String name, String fmt) {
		String format;
		switch (fmt) {
		case "HEX.Format": //$NON-NLS-1$
			format = "hexadecimal"; //$NON-NLS-1$
			break;
		case "DECIMAL.Format": //$NON-NLS-1$
			format = "decimal"; //$NON-NLS-1$
			break;
		case "OCTAL.Format": //$NON-NLS-1$
			format = "octal"; //$NON-NLS-1$
			break;
		case "BINARY.Format": //$NON-NLS-1$
			format = "binary"; //$NON-NLS-1$
			break;
		default:
			format = "natural"; //$NON-NLS-1$
		}
		return new MICommand<>(ctx, MIVarSetFormatInfo::new, "-var-set-format", name, format); //$NON-NLS-1$
	}

	public ICommand<MIVarAssignInfo> createMIVarAssign(ICommandControlDMContext ctx, String name, String expression) {
		return new MICommand<>(ctx, MIVarAssignInfo::new, "-var-assign", name, expression); //$NON-NLS-1$
	}

	public ICommand<MIVarDeleteInfo> createMIVarDelete(ICommandControlDMContext ctx, String name) {
		return new MICommand<>(ctx, MIVarDeleteInfo::new, "-var-delete", name); //$NON-NLS-1$
	}

	/**
	 * -data-read-memory [-o offset] address word-format word-size rows cols [aschar]
	 */
	public ICommand<MIDataReadMemoryInfo> createMIDataReadMemory(IDMContext ctx, long offset, String address,
			int wordFormat, int wordSize, int rows, int cols, Character asChar) {
		List<String> params = offset(offset);
		params.add(address);
		params.add(String.valueOf(FORMATS[wordFormat]));
		params.add(Integer.toString(wordSize));
		params.add(Integer.toString(rows));
		params.add(Integer.toString(cols));
		if (asChar != null) {
			params.add(asChar.toString());
		}
		return new MICommand<>(ctx, output -> new MIDataReadMemoryInfo(output, wordSize), "-data-read-memory", //$NON-NLS-1$
				params.toArray(new String[params.size()]));
	}

	/**
	 * -data-write-memory [-o offset] address word-format word-size value
	 */
	public ICommand<MIDataWriteMemoryInfo> createMIDataWriteMemory(IDMContext ctx, long offset, String address,
			int wordFormat, int wordSize, String value) {
		List<String> params = offset(offset);
		params.add(address);
		params.add(String.valueOf(FORMATS[wordFormat]));
		params.add(Integer.toString(wordSize));
		params.add(value);
		return new MICommand<>(ctx, MIDataWriteMemoryInfo::new, "-data-write-memory", //$NON-NLS-1$
				params.toArray(new String[params.size()]));
	}

	private static List<String> offset(long offset) {
		List<String> params = new ArrayList<>();
		if (offset != 0) {
			params.add("-o"); //$NON-NLS-1$
			params.add(Long.toString(offset));
		}
		return params;
	}
}
