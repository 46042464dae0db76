package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Runs owner.mapNewStopIds for one key and item list on an executor thread.
 */
class ListFetchTask implements Callable
{
	final BusIdMapper owner;
	
	String key;
	ArrayList items;

	public ListFetchTask(BusIdMapper in0, String key, ArrayList items)
	{
		this.owner = in0;
		this.key = key;
		this.items = items;
	}
	
	/**
	 * The returned String is whatever mapNewStopIds returns, passed through unchanged.
	 */
	public String fetch()
	{
		return owner.mapNewStopIds(this.key, this.items);
		
	}

	@Override
	public Object call() 
	{
		return fetch();
	}
}
