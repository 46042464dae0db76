package com.calretro.busquery.train;

import com.calretro.busquery.util.ApiConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// realtime flight board (MOTC FIDS) of an airport
public class RealtimeFlightClient {
	public static boolean downloadAirFromHost = false;
	public static String flightCountryCode = "";
	public static boolean bHorizontalFlip = false;
	
	/**
	 * Only stores the two values; this class does not read them.
	 */
	public static void setFlightFlag(String countryCode, boolean horizontalFlip) {
		flightCountryCode = countryCode;
		bHorizontalFlip = horizontalFlip;
	}
	
	// routeId: the airport code; routeKey: "Departure" or "Arrival"; flights dated before prevDate (yyyy-MM-dd) are skipped
	public static ArrayList<FlightInfo> downloadFlightSchedule(String routeId, String routeKey, String prevDate) {
		ArrayList<FlightInfo> result = new ArrayList<FlightInfo>();
		
		// E.g. routeKey "Departure" and routeId "TPE" give base +
		// "/Air/FIDS/Airport/Departure/TPE?$format=JSON".
		String url = ApiConfig.getV2BaseUrl() + "/Air/FIDS/Airport/" + routeKey + "/" + routeId + "?$format=JSON";
		JSONArray flights = GetTRAInfo.downloadArrayWithRetry(url, 3);
		// A failed download yields an empty list, never null.
		if (flights == null) {
			return result;
		}
		
		for (int i = 0; i < flights.length(); i++) {
			JSONObject flight = flights.optJSONObject(i);
			if (flight == null) {
				continue;
			}
			// Dates compare as strings, so both must be yyyy-MM-dd; a null prevDate keeps every
			// flight.
			if (prevDate != null && flight.optString("FlightDate").compareTo(prevDate) < 0) {
				continue;
			}
			
			// Absent fields come through as empty strings, not null.
			FlightInfo info = new FlightInfo();
			info.airLineId = flight.optString("AirlineID");
			info.flightNo = flight.optString("FlightNumber");
			info.departureAirport = flight.optString("DepartureAirportID");
			info.arrivalAirport = flight.optString("ArrivalAirportID");
			info.departureTime = flight.optString("ScheduleDepartureTime");
			info.arrivalTime = flight.optString("ScheduleArrivalTime");
			info.actualDeparture = flight.optString("ActualDepartureTime");
			info.actualArrival = flight.optString("ActualArrivalTime");
			info.departureMark = flight.optString("DepartureRemark");
			info.arrivalMark = flight.optString("ArrivalRemark");
			info.departureTerminal = flight.optString("DepartureTerminal");
			info.arrivalTerminal = flight.optString("ArrivalTerminal");
			info.departureGate = flight.optString("DepartureGate");
			info.arrivalGate = flight.optString("ArrivalGate");
			info.belt = flight.optString("BaggageClaim");
			result.add(info);
		}
		
		return result;
	}
}
