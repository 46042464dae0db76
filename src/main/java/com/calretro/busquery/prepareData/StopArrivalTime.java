package com.calretro.busquery.prepareData;

/**
 * One arrival at a London stop: seconds to arrival, destination, line and platform.
 */
public class StopArrivalTime {
	/**
	 * Seconds, from TfL timeToStation; TflDataPreparer shows it rounded to minutes.
	 */
	public int arrivalTime;
	public String destination;
	public String lineName;
	public String platform;
}
