/*
 * Models one bit field of a register in the SVD tree: it keeps a bit offset and width and reads or
 * writes its bits through the value of its parent TreeRegister, which must be set. getValue also
 * stores the extracted bits in the inherited value, which the hex and binary formatters print.
 */
package com.cyralix.debug.utils;

public class TreeField extends TreeUnit implements Cloneable {

	private int bitOffset;
	private int bitWidth;
	private String access;

	public TreeField(final String name, final String description) {
		super(name, description);
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public void setBitOffset(int bitOffset) {
		this.bitOffset = bitOffset;
	}

	public int getBitWidth() {
		return bitWidth;
	}

	public void setBitWidth(int bitWidth) {
		this.bitWidth = bitWidth;
	}

	@Override
	public String getAccess() {
		return access;
	}

	@Override
	public void setAccess(String access) {
		this.access = access;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void setValue(long value) {
		// Clears bits bitOffset through bitOffset+bitWidth-1, mask 0x70 for offset 4 and width 3,
		// then ORs value in unshifted, so value must already sit at the field's position, as
		// getValidFieldVal gives it.
		long registerOldVal = ((TreeRegister) this.getParentUnit()).getValue();
		long registerVal = (registerOldVal
				&(~( (~(-1L << (bitOffset + bitWidth)))  & (-1L << bitOffset) )))
				| value;
		((TreeRegister) this.getParentUnit()).setValue(registerVal);
	}

	@Override
	public long getValue() {
		long registerVal = ((TreeRegister) this.getParentUnit()).getValue();
		long fieldMask = 0x00000000;
		for (int i = 0; i < bitWidth; i ++) {
			fieldMask |= 1 << i;
		}
		// Offset 4, width 3 and register 0xAB give mask 0x70, then 0x20, shifted down to 2.
		value = (registerVal & (fieldMask << bitOffset)) >> bitOffset;
		return value;
	}

	// keep only the bits of value that belong to this field
	public long getValidFieldVal(long value) {
		long fieldMask = 0x00000000;
		for (int i = 0; i < bitWidth; i ++) {
			fieldMask |= 1 << i;
		}
		long validValue = value & (fieldMask << bitOffset);
		return validValue;
	}

	// formats the current field value as hex; the argument is not used
	public String getFieldValueinHex(long value) {
		return "0x " + Integer.toHexString((int)this.value).toUpperCase();
	}

	public String getFieldValueinBinary(long value) {
		return "0b " + toPaddedBinaryString(this.value).toUpperCase();
	}

	/**
	 * Binary string of the low 32 bits, left-padded with zeros to bitWidth: 2 with width 3 gives
	 * 010.
	 */
	public String toPaddedBinaryString(long value) {
	    String binary = Integer.toBinaryString((int)value);
	    String zeros = "";
	    for(int j = 0; j < bitWidth - binary.length(); j ++) {
	    	zeros += "0";
	    }
	    binary = zeros + binary;

	    return binary;
	}
}
