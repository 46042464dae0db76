package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.VehiclePosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * GTFS-realtime feeds (trip updates and vehicle positions) of the GTFS cities, fetched through the host's proxy
 * (BusDataClient.fetchGtfsRealtime). Route ids are the 3-letter city code + the GTFS route_id, stop ids the city
 * code + the GTFS stop_id.
 *
 * Feed config (server config "gtfsrturl"): "city|tripUpdatesUrl|vehiclePositionsUrl" items separated by ';',
 * an empty url meaning the city has no such feed.
 */
public class FeedPreparer {
	public static boolean tripUpdatesEnabled = true;
	public static boolean vehiclePositionsEnabled = true;
	public static boolean verbose = false;
	/**
	 * True means no scheduled feed thread is running, so tripUpdates and vehicles download afresh
	 * on each call instead of using the cache.
	 */
	public static boolean threadTerminated = true;
	/* cities whose trip updates cover all the stops of a trip (config "gtfsrtfillallstopupdate") */
	public static String allowedRouteFilter = "";

	public boolean stopRequested = false;
	public boolean finished = false;

	static String apiKeys = "";
	static int timeoutMs = 10000;
	static HashMap<String, String> tripUpdateUrls = new HashMap<String, String>();
	static HashMap<String, String> vehicleUrls = new HashMap<String, String>();
	static HashMap<String, FeedMessage> tripUpdateFeeds = new HashMap<String, FeedMessage>();
	static HashMap<String, FeedMessage> vehicleFeeds = new HashMap<String, FeedMessage>();

	public static void setApiKeys(String keys) {
		apiKeys = keys;
	}

	public static void setTimeout(int seconds) {
		// Seconds to milliseconds, e.g. 10 gives 10000; used as both the connect and the read
		// timeout.
		timeoutMs = seconds * 1000;
	}

	public static void parseFeedConfig(String config) {
		HashMap<String, String> trips = new HashMap<String, String>();
		HashMap<String, String> vehicles = new HashMap<String, String>();
		for (String item : config.split(";")) {
			// The -1 limit keeps trailing empty fields, so "abc|u1|" still gives three fields: a
			// city with a trip-update feed but no vehicle feed.
			String[] f = item.split("\\|", -1);
			if (f.length < 3) continue;
			if (!f[1].isEmpty()) trips.put(f[0], f[1]);
			if (!f[2].isEmpty()) vehicles.put(f[0], f[2]);
		}
		// Both maps are built apart and then swapped in, so a reader never sees a half-filled map.
		tripUpdateUrls = trips;
		vehicleUrls = vehicles;
		// The one lock for both feed caches; cached feeds are dropped because they came from the
		// previous urls.
		synchronized (tripUpdateFeeds) {
			tripUpdateFeeds.clear();
			vehicleFeeds.clear();
		}
	}

	/**
	 * The route id must have at least 3 characters, or substring throws.
	 */
	static String city(String routeId) {
		return routeId.substring(0, 3);
	}

	/**
	 * Also accepts a bare 3-letter city code; true when that city has a vehicle-position feed.
	 */
	public static boolean isRouteWithStops(String routeIdOrCity) {
		return routeIdOrCity != null && routeIdOrCity.length() >= 3 && vehicleUrls.containsKey(city(routeIdOrCity));
	}

	public static boolean isTripUpdateFeed(String routeId) {
		return routeId != null && routeId.length() >= 3 && tripUpdateUrls.containsKey(city(routeId));
	}

	public static boolean isNycOrCtaFeed(String routeId) {
		return routeId != null && (routeId.startsWith("nyc") || routeId.startsWith("cta"));
	}

	public static boolean isSpecialFeed(String routeId) {
		// The filter may use ',' or ';'. Wrapping both sides in commas makes a code match only a
		// whole entry, e.g. "nyc;cta" becomes ",nyc,cta," and contains ",cta,".
		return routeId != null && routeId.length() >= 3 && !allowedRouteFilter.isEmpty()
				&& ("," + allowedRouteFilter.replace(";", ",") + ",").contains("," + city(routeId) + ",");
	}

	static FeedMessage download(String city, String url) {
		// A city without that feed has a null url and makes no request.
		if (url == null) return null;
		try {
			// Only the first comma-separated key is sent, joined with '&' when the url already has
			// a query, e.g. "feed?a=1&key=k1", else with '?'.
			byte[] bytes = BusDataClient.fetchGtfsRealtime(city, url + (apiKeys.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + "key=" + apiKeys.split(",")[0]),
					timeoutMs, timeoutMs, null);
			return bytes == null ? null : FeedMessage.parseFrom(bytes);
		} catch (Exception e) {
			if (verbose) ReadBusInfoDB.log("GTFS-RT " + city + " " + e);
			return null;
		}
	}

	public void loadTripUpdateFeed(String routeId) {
		if (!tripUpdatesEnabled) return;
		FeedMessage feed = download(city(routeId), tripUpdateUrls.get(city(routeId)));
		// A failed download leaves the earlier cached feed in place.
		if (feed != null) synchronized (tripUpdateFeeds) {
			tripUpdateFeeds.put(city(routeId), feed);
		}
	}

	public void loadVehicleFeed(String routeId) {
		if (!vehiclePositionsEnabled) return;
		FeedMessage feed = download(city(routeId), vehicleUrls.get(city(routeId)));
		// vehicleFeeds is guarded by the tripUpdateFeeds lock as well.
		if (feed != null) synchronized (tripUpdateFeeds) {
			vehicleFeeds.put(city(routeId), feed);
		}
	}

	/* the cached feed, or (no scheduled feed thread running) a fresh download */
	static FeedMessage tripUpdates(String routeId) {
		synchronized (tripUpdateFeeds) {
			if (!threadTerminated && tripUpdateFeeds.get(city(routeId)) != null) return tripUpdateFeeds.get(city(routeId));
		}
		// The download runs outside the lock so other readers are not held up; if it fails, the
		// older cached feed, if any, is returned.
		new FeedPreparer().loadTripUpdateFeed(routeId);
		synchronized (tripUpdateFeeds) {
			return tripUpdateFeeds.get(city(routeId));
		}
	}

	static FeedMessage vehicles(String routeId) {
		synchronized (tripUpdateFeeds) {
			if (!threadTerminated && vehicleFeeds.get(city(routeId)) != null) return vehicleFeeds.get(city(routeId));
		}
		new FeedPreparer().loadVehicleFeed(routeId);
		synchronized (tripUpdateFeeds) {
			return vehicleFeeds.get(city(routeId));
		}
	}

	/* the route's vehicles, each with its trip, direction and the stop (city code + stop_id) it is at or heading to */
	public static ArrayList getRouteVehicleLocations(String routeId, HashMap stopLocations, Object lock) {
		ArrayList list = new ArrayList();
		FeedMessage feed = vehicles(routeId);
		if (feed == null) return list;
		// The city prefix is stripped to compare with the feed's own route_id, e.g. "abcR1"
		// becomes "R1".
		String gtfsRoute = routeId.substring(3);
		for (FeedEntity e : feed.getEntityList()) {
			if (!e.hasVehicle()) continue;
			VehiclePosition v = e.getVehicle();
			if (!v.getTrip().getRouteId().equals(gtfsRoute) || !v.hasPosition()) continue;
			// The plate is the vehicle label when present, else its id.
			String plate = v.getVehicle().hasLabel() ? v.getVehicle().getLabel() : v.getVehicle().getId();
			BusLocationInfo info = new BusLocationInfo(plate, v.getPosition().getLatitude(), v.getPosition().getLongitude(),
					v.getTrip().getDirectionId(), "" + v.getPosition().getSpeed(), "" + v.getPosition().getBearing());
			info.routeId = routeId;
			info.tripId = v.getTrip().getTripId();
			info.bHasDirection = v.getTrip().hasDirectionId();
			// Prefixed with the city code, the same convention as the route ids.
			if (v.hasStopId()) info.stopId = city(routeId) + v.getStopId();
			list.add(info);
		}
		return list;
	}

	public static ArrayList getBusLocations(String routeId) {
		return getRouteVehicleLocations(routeId, null, null);
	}

	/* stopId -> the vehicles (plate numbers) at or heading to that stop */
	public static HashMap getTripDirections(String routeId, HashMap stopLocations) {
		HashMap map = new HashMap();
		for (Object o : getRouteVehicleLocations(routeId, stopLocations, null)) {
			BusLocationInfo info = (BusLocationInfo) o;
			// Vehicles whose feed entry has no stop id are left out.
			if (info.stopId == null) continue;
			HashSet plates = (HashSet) map.get(info.stopId);
			if (plates == null) {
				plates = new HashSet();
				map.put(info.stopId, plates);
			}
			plates.add(info.plateNum);
		}
		return map;
	}

	public HashMap fetchTripDirections(String routeId, HashMap stopIdArrivalTime) {
		return getTripDirections(routeId, stopIdArrivalTime);
	}

	/* tripId -> direction ("0"/"1") of the vehicle with this plate (or running this trip), from the loaded vehicle feeds */
	public static void fillTripDirections(HashMap<String, String> map, String plate, String tripId) {
		// The first match across all cities' feeds wins, in HashMap order. The key is always
		// tripId, even when the match was on the plate; with no match the map is unchanged.
		synchronized (tripUpdateFeeds) {
			for (FeedMessage feed : vehicleFeeds.values()) {
				for (FeedEntity e : feed.getEntityList()) {
					if (!e.hasVehicle() || !e.getVehicle().getTrip().hasDirectionId()) continue;
					VehiclePosition v = e.getVehicle();
					if (v.getTrip().getTripId().equals(tripId) || v.getVehicle().getLabel().equals(plate) || v.getVehicle().getId().equals(plate)) {
						map.put(tripId, "" + v.getTrip().getDirectionId());
						return;
					}
				}
			}
		}
	}

	/*
	 * The predicted times of the route's trips: tripId -> (stop_id + "_" + direction -> "HH:mm" in GMT+deltaT).
	 * The direction is the trip's direction from tripDirections (tripId -> direction), else from the feed.
	 */
	public static HashMap getVehicleStopTimes(String routeId, HashMap routeVehicles, int deltaT, HashMap tripDirections, HashMap stopLocations) {
		HashMap result = new HashMap();
		FeedMessage feed = tripUpdates(routeId);
		if (feed == null) return result;
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		// Whole hours only: deltaT 8 gives "GMT+08:00", -5 gives "GMT-05:00".
		hhmm.setTimeZone(TimeZone.getTimeZone(deltaT >= 0 ? String.format("GMT+%02d:00", deltaT) : String.format("GMT-%02d:00", -deltaT)));
		String gtfsRoute = routeId.substring(3);
		// Seconds since the epoch, the unit of GTFS-realtime times.
		long now = System.currentTimeMillis() / 1000;
		for (FeedEntity e : feed.getEntityList()) {
			if (!e.hasTripUpdate()) continue;
			TripUpdate tu = e.getTripUpdate();
			if (!tu.getTrip().getRouteId().equals(gtfsRoute)) continue;
			String tripId = tu.getTrip().getTripId();
			Object dir = tripDirections == null ? null : tripDirections.get(tripId);
			// Without an entry in tripDirections, a feed that omits the direction yields "0".
			String direction = dir != null ? dir.toString() : "" + tu.getTrip().getDirectionId();
			HashMap times = new HashMap();
			for (TripUpdate.StopTimeUpdate u : tu.getStopTimeUpdateList()) {
				// Arrival time first, then departure; 0 when neither is set, which the next check
				// drops as past.
				long t = u.hasArrival() && u.getArrival().hasTime() ? u.getArrival().getTime() : (u.hasDeparture() ? u.getDeparture().getTime() : 0);
				if (t < now) continue;
				// E.g. key "S12_1" and value "14:05".
				times.put(u.getStopId() + "_" + direction, hhmm.format(new Date(t * 1000)));
			}
			// A trip whose stops are all past still gets an empty map.
			result.put(tripId, times);
		}
		return result;
	}
}
