/*
 * Declares the DSF service contract for GDB/MI variable objects and target memory. It covers
 * creating, updating, assigning, deleting, formatting and listing children of variable objects,
 * evaluating expressions, and reading or writing memory.
 */
package com.cyralix.debug.liveexpressions;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IGDBVarManagerService extends IDsfService {
	/**
	 * checkResult is a one-element out-parameter that the implementation writes into, so callers
	 * must pass an array with at least one slot.
	 */
	public MIVarCreateInfo createExpVar(String expression, boolean[] checkResult);
	
	public MIVarUpdateInfo updateExpVarValue(String varName, long timeoutMs);

	/**
	 * Batch update: queue a -var-update MI command for every variable, then collect all
	 * results under one shared timeout.
	 */
	public MIVarUpdateInfo[] updateExpVarValues(String[] varNames, long timeoutMs);

	public MIVarAssignInfo setExpVarValue(String varName, String expression);
	
	public MIVarDeleteInfo deleteExpVar(String varName);
	
	public MIVarShowAttributesInfo showExpVarAttr(String varName);

	public MIVarListChildrenInfo listExpVarChildren(String varName, int from, int to);

	public String evaluateVarExpression(String expression);

	public String evaluateExpression(String expression);
	
	public MIVarSetFormatInfo setExpVarFormat(String varName, String fmt);

	/**
	 * In GDBVarManagerService, getMemoryValue reads through getMemoryBlock and returns 0 whenever
	 * checkResult[0] comes back false.
	 */
	public byte[] getMemoryBlock(String address, int iByteCount, boolean[] checkResult);
	
	public long getMemoryValue(String address, int iByteCount, boolean[] checkResult);

	int setMemory(String address,String value,int iByteCount);
}
