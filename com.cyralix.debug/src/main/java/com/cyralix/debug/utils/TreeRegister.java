/*
 * Models a hardware register as a tree node. It stores the register's offset, byte size, reset
 * value and absolute address, plus a current value and the value before the last change. Writing
 * through setValue sends the value to target memory through PeripheralsView.setMemory at
 * registerAddr, waits 1 ms, then calls readValue. readValue keeps the previous value and marks the
 * value as -1 when a peripheral parent has no debug context.
 */
package com.cyralix.debug.utils;

import com.cyralix.debug.ui.PeripheralsView;
import com.cyralix.logging.ide.LogManager;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.DebugUITools;

public class TreeRegister extends TreePeripheralGroup implements Cloneable 
{
	private long addressOffset;
	private int size;
	private long resetValue;
	private long registerAddr;

	/**
	 * Set from value before every change by readValue, updateValue and setValue; clearValue leaves
	 * it untouched.
	 */
	private long old_value;

	
	public TreeRegister(String name, String description)
	{
		super(name, description);
	}

	public long getAddressOffset() 
	{
		return addressOffset;
	}

	public void setAddressOffset(long addressOffset) 
	{
		this.addressOffset = addressOffset;
	}

	public int getSize() 
	{
		return size;
	}

	// Size is given in bits and stored in bytes
	public void setSize(int size)
	{
		// Integer division truncates, e.g. 32 bits gives 4 bytes and 12 bits gives 1.
		this.size =size/8;
	}

	public long getResetValue() 
	{
		return resetValue;
	}

	public void setResetValue(long resetValue) 
	{
		this.resetValue = resetValue;
	}


	public synchronized void readValue() 
	{
		old_value = value;
		TreeUnit parent = getParentUnit();
		
		if (parent instanceof TreePeripheral) 
		{
			IAdaptable context = DebugUITools.getDebugContext();
			if(context == null)
			{
				// With a context present, value is left unchanged here.
				value = -1;
			}
		}
	}

	public synchronized void updateValue(long val) 
	{
		old_value = value;
		value = val;
	}

	public void setValue(long value) 
	{
		// A register in state 2 ignores the call entirely, so neither the cached value nor memory
		// changes.
		if(getRWState() == 2)
		{
			return;
		}
		old_value = this.value;
		this.value = value;
		writeValue(this.value);
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		readValue();
	}

	public void writeValue(long value) 
	{
		// registerAddr must be set beforehand; the size passed is in bytes.
		PeripheralsView.setMemory(registerAddr, value, getSize());
	}

	public Object clone() throws CloneNotSupportedException 
	{
		// CloneNotSupportedException propagates to the caller here.
		return super.clone();
	}

	public void clearValue()
	{
		value = 0;
	}

	public long getRegisterAddr() 
	{
		return registerAddr;
	}

	public void setRegisterAddr(long registerAddr) 
	{
		this.registerAddr = registerAddr;
	}
}
