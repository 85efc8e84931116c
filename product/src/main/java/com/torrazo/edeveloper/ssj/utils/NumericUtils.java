/*
 * Converts a value that arrives either as a String or as a boxed number into one numeric wrapper
 * type per method. Strings are always parsed as decimal text, and a null argument throws
 * NullPointerException in every method.
 */
package com.torrazo.edeveloper.ssj.utils;

import java.math.BigInteger;

public class NumericUtils 
{
	public static BigInteger ForceConversionToBigInteger(Object numeric)
	{
		BigInteger resultNumeric;
		
		if(numeric instanceof String)
		{
			resultNumeric = new BigInteger((String)numeric);
		}
		else
		{
			// Any object whose toString text is a decimal integer works here, but a Double 2.5
			// gives "2.5" and throws NumberFormatException.
			resultNumeric = new BigInteger(numeric.toString());
		}
		
		return resultNumeric;
		
	}
	
	public static Long ForceConversionToLong(Object numeric)
	{
		Long resultNumeric;
		
		if(numeric instanceof String)
		{
			resultNumeric = new Long((String)numeric);
		}
		else
		{
			// Non-String input must be an Integer; a Long or Short throws ClassCastException.
			resultNumeric = new Long(((Integer)numeric).longValue());
		}
		
		return resultNumeric;
		
	}
	
	public static Integer ForceConversionToInteger(Object numeric)
	{
		Integer resultNumeric;
		
		if(numeric instanceof String)
		{
			resultNumeric = new Integer((String)numeric);
		}
		else
		{
			resultNumeric = new Integer(((Integer)numeric).intValue());
		}
		
		return resultNumeric;
		
	}
	
	/**
	 * Strings are parsed as decimal. Other objects must be Numbers (the requester hands float and
	 * double values back as Double), or ClassCastException is thrown.
	 */
	public static Float ForceConversionToFloat(Object numeric)
	{
		Float resultNumeric;
		
		if(numeric instanceof String)
		{
			resultNumeric = new Float((String)numeric);
		}
		else
		{
			resultNumeric = new Float(((Number)numeric).floatValue());
		}
		
		return resultNumeric;
		
	}
	
	public static Double ForceConversionToDouble(Object numeric)
	{
		Double resultNumeric;
		
		if(numeric instanceof String)
		{
			resultNumeric = new Double((String)numeric);
		}
		else
		{
			// Unlike the Long and Integer conversions, any Number is widened here, so an Integer 7
			// becomes 7.0.
			resultNumeric = new Double(((Number)numeric).doubleValue());
		}
		
		return resultNumeric;
		
	}
	
	public static void main(String[] args) 
	{
	}
}
