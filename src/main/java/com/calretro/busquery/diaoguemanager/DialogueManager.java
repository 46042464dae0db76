package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

// the answer to a spoken query; intentionType: 0 route stops, 1 route list, 2 near stops, 3 arrival buses, -1 not understood
public class DialogueManager {
	public String query = "";
	public String response = "";
	public int intentionType = -1;
	public double lat;
	public double log;
	public String fromStation;
	public String toStation;
	public ArrayList stopInfoList;
	public HashMap nearStop;
	
	/**
	 * intentionType goes back to -1 on each call, so a sentence the parser rejects reads as not
	 * understood while stopInfoList keeps its earlier value.
	 */
	public void process(SLUResult sluResult, double lat, double log) {
		this.lat = lat;
		this.log = log;
		query = sluResult.getInputSpeech();
		response = sluResult.getSpeech();
		intentionType = -1;
		
		// "A到B" or "N號公車時刻表"
		String sentence = Util.parsingTwoDestinationSentence(query);
		if (sentence == null) {
			return;
		}
		
		// Needs text on both sides of "@@", or parts[1] throws.
		String[] parts = sentence.split("@@");
		if (parts[1].equals("時刻表")) {
			stopInfoList = Util.getRouteStop(parts[0]);
			if (stopInfoList.size() > 0) {
				intentionType = 0;
			}
			return;
		}
		
		fromStation = parts[0];
		toStation = parts[1];
		// "-" as origin searches from the given position; types 1 and 3 are set even when the list
		// comes back empty.
		if (fromStation.equals("-")) {
			stopInfoList = Util.getNearestArrivalBusToSomewhere(lat, log, toStation, null);
			intentionType = 3;
		} else {
			stopInfoList = Util.getRouteInfoFromTo(fromStation, toStation);
			intentionType = 1;
		}
	}
	
	public int getIntentionType() {
		return intentionType;
	}
	
	public String getResponse() {
		return response;
	}
	
	public ArrayList getStopInfoList() {
		return stopInfoList;
	}
	
	public HashMap getNearStopList() {
		return nearStop;
	}
}
