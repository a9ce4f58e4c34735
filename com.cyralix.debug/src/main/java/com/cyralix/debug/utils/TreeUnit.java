package com.cyralix.debug.utils;

/**
 * A node of the peripheral tree read from an SVD file: a name, a description, an access right, a
 * value and the parent node. Nodes are told apart by identity, not by name: a derived peripheral
 * holds copies of its parent's registers under the same names.
 */
public class TreeUnit {

	private String name;
	private String description;
	private String access;
	private TreeUnit parentUnit;

	/**
	 * The node's value; subclasses work on it directly.
	 */
	protected long value;

	public TreeUnit(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the SVD access text (e.g. "read-only"), or null if none was given.
	 */
	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public TreeUnit getParentUnit() {
		return parentUnit;
	}

	public void setParentUnit(TreeUnit parentUnit) {
		this.parentUnit = parentUnit;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	/**
	 * Returns the access right: 2 for read-only, 1 for write-only (also write-once), 0 for
	 * read-write and when no access is given.
	 */
	public int getRWState() {
		String access = getAccess() == null ? "" : getAccess().trim();
		if (access.equals("read-only")) {
			return 2;
		}
		if (access.equals("write-only") || access.equals("writeOnce")) {
			return 1;
		}
		return 0;
	}
}
