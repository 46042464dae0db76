package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders Strings by String.compareTo, so uppercase sorts before lowercase.
 */
@SuppressWarnings("rawtypes")
class CbKeyComparator implements Comparator
{   final BusDataLoader owner;
	
	CbKeyComparator(BusDataLoader x)
	{	super();
	    owner = x;
	}
		
	public int compareStrings(String arg0, String arg1)
	{	
		return arg0.compareTo(arg1);
	}

	/**
	 * Non-String or null arguments throw at the cast or compareTo.
	 */
	public int compare(Object arg0, Object arg1)
	{
		return compareStrings((String)arg0, (String)arg1);
	}

}
