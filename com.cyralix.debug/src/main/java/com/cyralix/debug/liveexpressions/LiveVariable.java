package com.cyralix.debug.liveexpressions;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One watched expression or child node; an empty gdbVarName means no GDB variable exists for it.
 */
public class LiveVariable {

	private String expVar;
	private String gdbVarName = "";
	private LiveVariable parent;

	private String type = "";
	private String value = "";
	private int nrChildren = 0;
	private ArrayList<LiveVariable> children = new ArrayList<LiveVariable>();

	private boolean editable;

	public LiveVariable(String expVar, LiveVariable parent) {
		this.expVar = expVar;
		this.parent = parent;
		// Until GDB creates the variable, this text is what the entry shows.
		this.value = "Effective after re-debugging";
	}

	public boolean isComplex() {
		if (nrChildren > 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getExpression() {
		return expVar;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setNumChildren(int nrChildren) {
		this.nrChildren = nrChildren;
	}

	public int getNumChildren() {
		return nrChildren;
	}

	public ArrayList<LiveVariable> getExpressions() {
		return children;
	}

	public LiveVariable getParent() {
		return parent;
	}

	public String getGdbVarName() {
		return gdbVarName;
	}

	public void setGdbVarName(String gdbVarName) {
		this.gdbVarName = gdbVarName;
	}

	public void addChildExpression(LiveVariable childExpr) {
		this.children.add(childExpr);
	}

	/*
	 * clears the gdb state and the children of this expression
	 */
	public void reset() {
		// Expression text and the editable flag survive, so reCreateVar can rebuild from them.
		parent = null;
		gdbVarName = "";
		type = "";
		value = "";
		nrChildren = 0;
		children.clear();
	}

	/*
	 * Determines whether expression is in context by checking whether a name of
	 * a GDB variable is assigned to the expression/variable
	 */
	public boolean inContext() {
		// reset() and the empty default name make a fresh or reset entry count as out of context.
		return !gdbVarName.isEmpty();
	}

	private LiveVariable findChild(LiveVariable expr, String childName) {
		Iterator<LiveVariable> it = expr.getExpressions().iterator();
		while (it.hasNext()) {
			LiveVariable child = it.next();
			if (child.getGdbVarName().equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/*
	 * Input: var.field.deeperfield output: returns the expression with the
	 * specified gdbVarName pathString in the list
	 */
	public LiveVariable findExpression(String path) {
		int pathSegCtr = 1;

		LiveVariable found = null;

		// test if this is the right one
		if (path.equals(gdbVarName)) {
			found = this;
		}
		// check if field of this is needed one
		else if (path.startsWith(gdbVarName + ".")) {
			found = this;

			String[] pathSeg = path.split("\\.");
			String name = pathSeg[0];
			while (path.contains(".")) {
				name = name + "." + pathSeg[pathSegCtr];
				found = findChild(found, name);
				// A missing intermediate child ends the search with null.
				if (found == null) {
					return found;
				}
				// remove first stuff from path
				path = path.substring(path.indexOf(".") + 1);
				pathSegCtr++;
			}
		}

		return found;
	}
}
