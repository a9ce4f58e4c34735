/*
 * Describes one peripheral as a tree node, adding a group name, a numeric base address, an address
 * block and an interrupt to the name and description kept by TreePeripheralGroup.
 * TreeRegister.readValue checks for this type when deciding whether a register sits directly under
 * a peripheral.
 */
package com.cyralix.debug.utils;

import com.cyralix.logging.ide.LogManager;

// This class represents a peripheral.
public class TreePeripheral extends TreePeripheralGroup implements Cloneable 
{
	/**
	 * The four fields start as null or 0 until their setters are called, and the constructor sets
	 * none of them.
	 */
	private String groupName;
	private long baseAddress;
	private String addressBlock;
	private String interrupt;


	/*-----------------------------------------------------
	* Constructor
	*-----------------------------------------------------*/
	public TreePeripheral(String name, String description) 
	{
		super(name, description);
	}

	/*-----------------------------------------------------
	* Clone method
	*-----------------------------------------------------*/
	public Object clone() 
	{
		// Stays null if super.clone fails, so callers must handle a null result.
		TreePeripheral o = null;
		try 
		{
			o = (TreePeripheral) super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			// The failure is logged rather than rethrown, unlike TreeRegister.clone, which lets
			// the exception reach the caller.
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return o;
	}
	/*-----------------------------------------------------
	* Getter and Setter for Group Name
	*-----------------------------------------------------*/
	public String getGroupName() 
	{
		return groupName;
	}

	public void setGroupName(String groupName) 
	{
		this.groupName = groupName;
	}

	/*-----------------------------------------------------
	* Getter and Setter for Base Address
	*-----------------------------------------------------*/
	public long getBaseAddress() {
		return baseAddress;
	}
	public void setBaseAddress(long baseAddress) 
	{
		this.baseAddress = baseAddress;
	}

	/*-----------------------------------------------------
	* Getter and Setter for Address Block
	*-----------------------------------------------------*/
	public String getAddressBlock() 
	{
		return addressBlock;
	}
	public void setAddressBlock(String addressBlock) 
	{
		this.addressBlock = addressBlock;
	}

	/*-----------------------------------------------------
	* Getter and Setter for Interrupt
	*-----------------------------------------------------*/
	public String getInterrupt() 
	{
		return interrupt;
	}
	public void setInterrupt(String interrupt) 
	{
		this.interrupt = interrupt;
	}
}
