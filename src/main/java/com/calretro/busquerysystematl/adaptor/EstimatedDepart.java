package com.calretro.busquerysystematl.adaptor;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a departure estimate parsed from JSON. -1 means the value is unknown.
 */
public class EstimatedDepart {
	public int minDepart = -1;
	public int maxDepart = -1;
	public int minWait = -1;
	public String plateNum;
	public String lastDepart;
	
	// stopArrivalTime(Key=stopId, Value=Arrive Time (min))
	HashMap<String, Integer> stopArrivalTime = null;
	/**
	 * Stays at 10000 when "departsofar" is absent, which keeps the "just leaving" branch off.
	 */
	public int departSoFar = 10000;
	public boolean hasEstimatedDepart = false;
	
	/**
	 * "min" and "max" are required: if either is missing, parsing stops and the stop arrival map
	 * stays null, so formatDisplay returns null. The other fields are optional.
	 */
	public EstimatedDepart(String rsp) {
		JSONArray stops = null;
		
		if (rsp == null) {
			return ;
		}
		
		try {
			JSONObject obj = new JSONObject(rsp);
			minDepart = obj.getInt("min");
			maxDepart = obj.getInt("max");
			
			if (minDepart != -1 && maxDepart != -1) {
				hasEstimatedDepart = true;
			}
			
			try {
				minWait = obj.getInt("minwait");
			} catch (Exception e) {}
			
			try {
				plateNum = obj.getString("p");
			} catch (Exception e) {}
			
			try {
				lastDepart = obj.getString("last");
			} catch (Exception e) {}
			
			try {
				departSoFar = obj.getInt("departsofar");
			} catch (Exception e) {}
			
			
			try {
				stops = obj.getJSONArray("s");
			} catch (Exception e) {}
			
			stopArrivalTime = new HashMap<String, Integer>();
			if (stops != null) {
				for (int i = 0; i < stops.length(); i++) {
					JSONObject stop = stops.getJSONObject(i);
					String key = stop.getString("s");
					int arriveTime = stop.getInt("t");
					
					stopArrivalTime.put(key, arriveTime);
				}
			}
		} catch (Exception e) {}
	}
	
	public Integer getArrivalTime(String stopId) {
		if (stopArrivalTime == null) {
			return null;
		}
		
		return stopArrivalTime.get(stopId);
	}
	
	public String formatDisplay(String language, int stopSequence, String stopId, boolean isFirstStopArrived) {
		try {
			Integer arrival = null;
			if (stopArrivalTime == null) {
				return null;
			}
						
			if (minDepart == -1 || maxDepart == -1) {
				return null;
			}
			
			arrival = stopArrivalTime.get(stopId);
			if (arrival == null) {
				if (stopSequence != 1) {
					return null;
				} else {
					arrival = minWait;
				}
			}
			
			// Example: min 5, max 8 and arrival 12 give a fluctuation of 3, so the wait is shown
			// as 12-15.
			int fluctuation = maxDepart - minDepart;
			int min = arrival + fluctuation;
			StringBuilder sb = new StringBuilder(Translation.translation(language, "未發車", "NoDepar"));
			StringBuilder preD = new StringBuilder();
				// Example: arrival 12 with minWait 4 gives a wait of 8 min after departure.
				int waitTime = arrival - minWait;

				boolean bJustLeaving = false;
				// A departure under 3 minutes ago overrides the flag the caller passed in.
				if (departSoFar < 3) {
					bJustLeaving = true;
					isFirstStopArrived = true;
				}
				if (bJustLeaving && stopSequence == 1) {
					preD.append(Translation.translation(language, "電腦偵測到前班已發車", "Just Leaving"));
					preD.append("(" + plateNum + ")");
				}
				else if (isFirstStopArrived && stopSequence != 1) {
					preD.append(Translation.translation(language, "電腦預測發車後再等", "Wait "));
					preD.append(waitTime);
					preD.append(Translation.translation(language, "分", "min"));
				}
				else if (arrival > 0 && min > 0 && arrival != min) {
					preD.append(Translation.translation(language, "電腦預測等待時間", "Waiting "));
					preD.append(arrival + "-" + min);
					preD.append(Translation.translation(language, "分", "min"));
				}
				else if (min > 0) {
					preD.append(Translation.translation(language, "電腦預測等待時間小於", "Waiting less than "));
					preD.append(min);
					preD.append(Translation.translation(language, "分", "min"));
				}
				else {
					preD.append(Translation.translation(language, "電腦預測即將發車", "About Departing"));
				}
			
			// The result is the not-departed label followed by "@@" and the coloured prediction as
			// HTML.
			sb.append("@@<font color=#55aabb>"+ preD.toString() + "</font>");
			
			return sb.toString();
		} catch (Exception e) {
		}
		
		return null;
	}

	// Returns a plate number seen at the listed stop with the lowest sequence number
	public String findLastDepartPlateNum(ArrayList<StopInfo> stopList,
			HashMap<String, HashSet<String>> bus) {
		if (bus == null) {
			return null;
		}
		
		int minSeq = 10000;
		String last = null;
		
		for (String stopId : bus.keySet()) {
			int sequence = -1;
			for (StopInfo stop : stopList) {
				if (stop.stopId.equals(stopId)) {
					sequence = stop.sequenceNo;
					break;
				}
			}
			
			if (sequence != -1) {
				if (sequence < minSeq) {
					HashSet<String> set = bus.get(stopId);
					if (set == null) {
						return null;
					}
					
					for (String p : set) {
						last = p;
						break;
					}
					minSeq = sequence;
				}
			}
		}
		
		return last;
	}

	/**
	 * Fills in only the leading stops with no estimate (-1 or -99), up to the first stop that has
	 * one. Filled stops are marked -98 and carry the text in platform.
	 */
	public void setEstimatedDepartTime(String language, String cityCode, ArrayList<StopInfo> stopList, 
			HashMap<String, HashSet<String>> pureBus) {
		try {
			int notInfoStop = 0;
			for (StopInfo info : stopList) {
				// -99 is neither counted nor a stopping point, so it is passed over.
				if (info.estimateTime == -1) {
					notInfoStop++;
				}
				else if (info.estimateTime >= 0) {
					// Stop counting at the first stop with estimate time information
					break;
				}
			}
			
			// Needs at least 4 leading stops with -1 before any estimate is shown.
			if (notInfoStop < 4) {
				return ;
			}
			
			// Find last depart plateNum
			if (pureBus != null && pureBus.size() > 0) {
				String last = findLastDepartPlateNum(stopList, pureBus);
				if (last == null) {
					return ;
				}
				
				if (plateNum == null) {
					return ;
				}
				
				// The estimate is dropped when the last departed bus is not the predicted plate
				// and departSoFar is above maxDepart.
				if (!last.equals(plateNum)) {
					if (departSoFar > maxDepart) {
						return ;
					}
				}
			}
			
			boolean isFirstStopArrived = false;
			
			for (StopInfo info : stopList) {
				if (info.sequenceNo == 1) {
					if (stopArrivalTime != null) {
						if (maxDepart != -1 && minDepart != -1) {
							// Drops the first 3 characters and anything from "_" on, e.g.
							// "abc123_0" becomes "123".
							String stopId = info.stopId.substring(3).split("_")[0];
							Integer arrival = stopArrivalTime.get(stopId);
							if (arrival != null) {
								int fluctuation = maxDepart - minDepart;
								int min = arrival + fluctuation;
								// The flag set here only affects stops iterated after the
								// sequence-1 stop.
								if (min <= 0) {
									isFirstStopArrived = true;
								}
							}
						}
					}
				}

				if (info.estimateTime == -1 || info.estimateTime == -99) {
					String stopId = info.stopId.substring(3).split("_")[0];
					
					String time = formatDisplay(language, info.sequenceNo, stopId, isFirstStopArrived);
					if (time == null) {
						continue;
					}
					info.estimateTime = -98;
					info.platform = time;
				}
				else if (info.estimateTime >= 0){
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
