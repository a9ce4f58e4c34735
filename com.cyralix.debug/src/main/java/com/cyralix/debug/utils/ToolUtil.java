/*
 * Helpers for register values and indexed launch-configuration attributes. They pad hex text to
 * eight digits and turn negative 32-bit values into their unsigned form. Attribute keys are built
 * as the base name, an underscore and an index.
 */
package com.cyralix.debug.utils;

import java.math.BigInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class ToolUtil
{
	
	/**
	 * Equals 2^31; toUnsigned adds it twice, giving an offset of 2^32.
	 */
	public static final BigInteger  Max32Bit = BigInteger.valueOf(0x7FFFFFFF).add(BigInteger.ONE);
	
	/**
	 * made string up to 32bits
	 * @param val 
	 * @return
	 */
	public static String appendZeroto32bits(String val)
	{
		String padded="";
		// Eight hex digits make one 32-bit value; if val already has eight or more characters the
		// count is zero or negative, the loop is skipped and val is only upper-cased, e.g. "1a"
		// becomes "0000001A".
		int appendLength = 8 - val.length();
		
		for(int i = 0;i < appendLength;i++ )
		{
			padded += "0";
		}
		padded += val;
		return padded.toUpperCase();
	}
	
	public static BigInteger toUnsigned(BigInteger signed)
	{
		BigInteger unsigned = signed;
		if (signed == null) {
			return unsigned;
		}
		
		if (signed.compareTo(BigInteger.ZERO) < 0) {
			// Adds 2^32, e.g. -1 becomes 4294967296 - 1 = 4294967295.
			unsigned = Max32Bit.add(Max32Bit.add(signed));
		}
		
		return unsigned;
	}
	
	public static String getAttribute(ILaunchConfiguration config, String attributeName, String defaultValue, int index) 
			throws CoreException
	{
		// Key is name, underscore, index, e.g. "addr" with index 2 reads "addr_2"; each
		// setAttribute overload builds the same key.
		return config.getAttribute( attributeName + "_" + String.valueOf(index), defaultValue);
	}
	
	public static void setAttribute(ILaunchConfigurationWorkingCopy config, String attributeName, String Value, int index) 
			throws CoreException
	{
		 config.setAttribute( attributeName + "_" +String.valueOf(index) , Value);
	}
	
	public static void setAttribute(ILaunchConfigurationWorkingCopy config, String attributeName, boolean Value, int index) 
			throws CoreException
	{
		 config.setAttribute( attributeName + "_" +String.valueOf(index) , Value);
	}
	
	public static void setAttribute(ILaunchConfigurationWorkingCopy config, String attributeName, int Value, int index)
	{
		 config.setAttribute(attributeName + "_" +String.valueOf(index),Value);
	}
}
