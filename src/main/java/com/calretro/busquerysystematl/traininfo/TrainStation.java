package com.calretro.busquerysystematl.traininfo;

import java.io.Serializable;

/**
 * Serializable, so a transfer's second leg in childItem goes along with it. The constructor leaves
 * childItem null, which marks a trip without a transfer.
 */
public class TrainStation implements Serializable {
	public String startStation;
	public String endStation;
	public String trainId;
	public String trainClassName;
	public int direction;
	public int line;
	public String departureTime;
	public String arrivalTime;
	public String note;
	public int iDelay;
	public int type;
	/**
	 * The constructor never sets these four, so they start as empty strings, not null.
	 */
	public String sDelay = "";
	public String price = "";
	public String seat = "";
	public String date = "";
	// the second leg of a trip with a transfer
	public TrainStation childItem;

	public TrainStation(String startStation, String endStation, String trainId, String trainClassName, int direction, int line,
			String departureTime, String arrivalTime, String note, int iDelay, int type) {
		this.startStation = startStation;
		this.endStation = endStation;
		this.trainId = trainId;
		this.trainClassName = trainClassName;
		this.direction = direction;
		this.line = line;
		this.departureTime = departureTime;
		this.arrivalTime = arrivalTime;
		this.note = note;
		this.iDelay = iDelay;
		this.type = type;
	}
}
