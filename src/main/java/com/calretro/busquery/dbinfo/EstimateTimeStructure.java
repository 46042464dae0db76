package com.calretro.busquery.dbinfo;

/**
 * One bus estimate at a stop; the constructor stores every value as given, without checks.
 */
public class EstimateTimeStructure {
	public String plateNum;
	public String dataTime;
	public String srcUpdateTime;
	public int estimateTime;
	public String platformNum;
	
	public EstimateTimeStructure(String plateNum, String dataTime, String srcUpdateTime, int estimateTime, String platformNum) {
		this.plateNum = plateNum;
		this.dataTime = dataTime;
		this.srcUpdateTime = srcUpdateTime;
		this.estimateTime = estimateTime;
		this.platformNum = platformNum;
	}
}
