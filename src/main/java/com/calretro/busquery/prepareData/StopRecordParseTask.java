package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Parses one '@'-separated stop record into the shared set and maps passed in.
 */
class StopRecordParseTask implements Callable
{
	final BusIdMapper owner;

	String record;
	HashSet seenSet;
	HashMap firstMap;
	HashMap secondMap;
	HashMap thirdMap;

	public StopRecordParseTask(BusIdMapper in0, String record, HashSet seenSet, HashMap firstMap, HashMap secondMap, HashMap thirdMap)
	{
		this.owner = in0;
		this.record = record;
		
		this.seenSet = seenSet;
	    this.firstMap = firstMap;
	    this.secondMap = secondMap;
	    this.thirdMap = thirdMap;
	}
	
	public String parseRecord()
	{
		// Needs at least four fields, or the index access throws ArrayIndexOutOfBoundsException.
		String[] parts = record.split("@");
        // "-" in the third field stands for an empty value.
        if ( parts[2].equals("-") ) parts[2] = ""; 
        owner.collectRouteStops( parts[0], parts[1], parts[2], parts[3], this.seenSet, this.firstMap, this.secondMap, this.thirdMap );
		
		
		// Always returns "", because all output goes into the maps.
		return "";
	}

	@Override
	public Object call() 
	{
		return parseRecord();
	}
}
