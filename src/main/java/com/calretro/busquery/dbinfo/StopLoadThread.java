package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class StopLoadThread extends Thread  {
	public ArrayList lines = null;
	public String dbName = null;
	public ArrayList routeFilter = null;
	
	public StopLoadThread(ArrayList objToLoadDB, String objDBFolder, ArrayList objRouteFilter) {
		this.lines = objToLoadDB;
		this.dbName = objDBFolder;
		this.routeFilter = objRouteFilter;		
	}
	
	@Override
	public void run() {
		// Entry 0 of lines is skipped. bInitialized is set only after every later entry has gone
		// through loadDatabase.
		for (int a = 1; a < this.lines.size(); a++) {
			String dbNameRaw = (String) lines.get(a);
			ReadBusInfoDB.loadDatabase(dbNameRaw, this.dbName, this.routeFilter);
		}
		
		ReadBusInfoDB.log("ReadBusInfoDB initiail complete!!");
		ReadBusInfoDB.bInitialized = true;
		ReadBusInfoDB.mIsReadingDB = false;
	}
}
