package com.calretro.busquery.prepareData;

public class RouteFetchThread extends Thread
{
	final BusDataLoader owner;
	
	private String firstArg;
	private String secondArg;
	private String thirdArg;

	public RouteFetchThread(BusDataLoader x, String arg0, String arg1, String arg2)
	{
		super();
		owner = x;
		this.firstArg = arg0;
		this.secondArg = arg1;
		this.thirdArg = arg2;
	}
	
	/**
	 * Writes owner.downloadOk from this thread, so read it only after join() for a visible result.
	 */
	public void run()
	{
		owner.downloadOk = owner.downloadPagedJson(firstArg,secondArg,thirdArg);
	}
}
