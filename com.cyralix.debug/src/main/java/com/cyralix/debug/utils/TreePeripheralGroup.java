/*
 * Tree node holding an ordered list of child units; it sets each child's parent link to itself on
 * add and clears it on remove.
 */
package com.cyralix.debug.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class TreePeripheralGroup extends TreeUnit {
	
	ArrayList<TreeUnit> units;

	public TreePeripheralGroup(String name, String description) {
		super(name, description);
		units = new ArrayList<TreeUnit>();
	}

	public void addChild(TreeUnit unit) {
		units.add(unit);
		unit.setParentUnit(this);

	}

	public void setChildUnits(ArrayList<TreeUnit> units) {
		// A null list is replaced by an empty one so other methods never meet null; parent links
		// of the given units are not set here.
		this.units = units;
		if (units == null) {
			this.units = new ArrayList<TreeUnit>();
		}
	}

	public void removeChild(TreeUnit unit) {
		units.remove(unit);
		unit.setParentUnit(null);
	}

	public TreeUnit[] getChildUnits() {
		return units.toArray(new TreeUnit[units.size()]);
	}

	public boolean hasChildUnits() {
		if (units.size() > 0) {
			return true;
		} else {
			return false;
		}

	}
	
	public TreeUnit getChild(String name)
	{
		Iterator<TreeUnit> iterator = units.iterator();
		while(iterator.hasNext())
		{
			TreeUnit unit = iterator.next();
			// The first child with a matching name wins; null means no match.
			if(unit.getName().equals(name))
				return unit;
		}
		return null;
	}

}
