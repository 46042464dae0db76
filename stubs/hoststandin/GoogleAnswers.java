/*
 * Part of the host stand-in (see HostStandIn): the fixed https hosts that HttpsTunnel brings here. Google's Places
 * (nearby, radar and text search, details, autocomplete), Place Photo and Street View on maps.googleapis.com, the
 * maker's getPlaceReview2.pl that the details are read with, and Taipei's parking free spaces on
 * tcgbusfs.blob.core.windows.net. Worked out from the data files beside this class: googleplaces.csv (real places near
 * the Taipei stops of the shipped data sets; a place's id is "place" and its number among them, from 0) and
 * DownloadBusData/parkinglotfree.csv (the free spaces now of the lots of parkinglottpe.csv), with the app's
 * synonymplacetypes.txt for the words of a type. Each method names the caller whose parser it answers.
 */
package hoststandin;

import com.calretro.busquery.util.GPSDistance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GoogleAnswers {
	/* the reply to a path of those hosts or to getPlaceReview2.pl, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		ArrayList<String[]> places = RailAnswers.rows(host, "googleplaces.csv", null);
		String id = q.get("placeid");
		String[] place = id != null && id.matches("place\\d+") && Integer.parseInt(id.substring(5)) < places.size()
				? places.get(Integer.parseInt(id.substring(5))) : null;
		// NearbyAPI.buildDetailInfo shows the reviews rated at least minRating (-1: all); the place's own rating for a place of the file
		if ("getPlaceReview2".equals(name))
			return HostStandIn.text(new JSONObject().put("minRating", place == null ? -1 : (int) Double.parseDouble(place[4])).toString());
		if (path.matches("/maps/api/place/(nearbysearch|radarsearch|textsearch)/json"))
			return HostStandIn.text(search(host, places, q).toString());
		if (path.equals("/maps/api/place/details/json"))
			return HostStandIn.text(details(id, place).toString());
		if (path.equals("/maps/api/place/autocomplete/json"))
			return HostStandIn.text(autocomplete(places, q.get("input")).toString());
		// the list rows' pictures (AdaptorNearby.getImageUrl: NearbyInfo.getPhotoUrl, StreetViewAPI.getPhotoUrl)
		if (path.equals("/maps/api/place/photo") || path.equals("/maps/api/streetview"))
			return Files.readAllBytes(new File(host.home, "blank.png").toPath());
		if (path.equals("/blobtcmsv/TCMSV_allavailable.gz"))
			return freeSpaces(host);
		return null;
	}

	/*
	 * nearbysearch and radarsearch ?location=lat,lng&radius&types (NearbyQueryThread, MapSearchActivity): the places of
	 * that type within the radius; textsearch ?location&query (the 計程車 tab, spoken searches): the places whose name
	 * holds the query, or whose types hold a word of the line of synonymplacetypes.txt that holds it (計程車 taxi).
	 * Nearest first, in NearbyAPI.parseNearbySearchResult's fields; ZERO_RESULTS when there are none.
	 */
	static JSONObject search(HostStandIn host, ArrayList<String[]> places, Map<String, String> q) throws Exception {
		String[] at = q.get("location").split(",");
		final double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
		String query = q.get("query");
		ArrayList<String> words = new ArrayList<String>();
		for (String line : HostStandIn.read(new File(host.raw, "synonymplacetypes.txt")).split("\n")) {
			List<String> synonyms = Arrays.asList(line.trim().split(" "));
			if (synonyms.contains(query))
				words.addAll(synonyms);
		}
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < places.size(); i++) {
			String[] p = places.get(i);
			boolean match = query == null ? Arrays.asList(p[0].split(" ")).contains(q.get("types"))
					&& distance(p, lat, lng) <= Double.parseDouble(q.get("radius")) : p[1].contains(query);
			for (String word : words)
				match |= p[0].contains(word.toLowerCase());
			if (match)
				found.add(i);
		}
		found.sort(Comparator.comparingDouble(i -> distance(places.get(i), lat, lng)));
		JSONArray results = new JSONArray();
		for (int i : found)
			results.put(new JSONObject().put("name", places.get(i)[1]).put("place_id", "place" + i).put("rating", Double.parseDouble(places.get(i)[4]))
					.put("vicinity", places.get(i)[5]).put("geometry", geometry(places.get(i)))
					.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", "place" + i))));
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	static double distance(String[] p, double lat, double lng) {
		return GPSDistance.GetDistance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
	}

	static JSONObject geometry(String[] p) throws Exception {
		return new JSONObject().put("location", new JSONObject().put("lat", Double.parseDouble(p[2])).put("lng", Double.parseDouble(p[3])));
	}

	/*
	 * details ?placeid (NearbyDetailActivity through NearbyAPI.buildDetailInfo; ChoosePlaceActivity's pick through
	 * PlaceAPI.parsePlaceLocationJson): name, address, phone, rating, position, the daily hours for each day of the week,
	 * the place's Google Maps link; NOT_FOUND for an id the file doesn't hold (the app's NEARBYATTRACTION:… ids too)
	 */
	static JSONObject details(String id, String[] p) throws Exception {
		if (p == null)
			return new JSONObject().put("status", "NOT_FOUND");
		JSONObject result = new JSONObject().put("place_id", id).put("name", p[1]).put("formatted_address", p[5])
				.put("rating", Double.parseDouble(p[4])).put("geometry", geometry(p)).put("url", "https://maps.google.com/?q=place_id:" + id)
				.put("photos", new JSONArray().put(new JSONObject().put("photo_reference", id)));
		if (!p[6].isEmpty())
			result.put("formatted_phone_number", p[6]);
		JSONArray hours = new JSONArray();
		for (String day : new String[] {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"})
			hours.put(day + ": " + p[7]);
		if (!p[7].isEmpty())
			result.put("opening_hours", new JSONObject().put("weekday_text", hours));
		return new JSONObject().put("status", "OK").put("result", result);
	}

	/*
	 * autocomplete ?input (ChoosePlaceActivity, PlaceAPI.parseJson): the places whose name holds the input. The app
	 * names a prediction by its terms before the last, last first: the terms are the name, the address and 台灣
	 */
	static JSONObject autocomplete(ArrayList<String[]> places, String input) throws Exception {
		JSONArray predictions = new JSONArray();
		for (int i = 0; i < places.size(); i++) {
			String[] p = places.get(i);
			if (p[1].contains(input))
				predictions.put(new JSONObject().put("description", p[1] + ", " + p[5] + ", 台灣").put("place_id", "place" + i)
						.put("terms", new JSONArray().put(new JSONObject().put("value", p[1])).put(new JSONObject().put("value", p[5]))
								.put(new JSONObject().put("value", "台灣"))));
		}
		return new JSONObject().put("status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
	}

	/* /blobtcmsv/TCMSV_allavailable.gz (GetParkingLot.getAvailableLotTpe): gzipped BIG5 JSON {"data":{"park":[{id,
	 * availablecar, availablemotor}]}} */
	static byte[] freeSpaces(HostStandIn host) throws Exception {
		JSONArray park = new JSONArray();
		for (String[] f : RailAnswers.rows(host, "DownloadBusData/parkinglotfree.csv", null))
			park.put(new JSONObject().put("id", f[0]).put("availablecar", Integer.parseInt(f[1])).put("availablemotor", Integer.parseInt(f[2])));
		return HostStandIn.gzip(new JSONObject().put("data", new JSONObject().put("park", park)).toString().getBytes("Big5"));
	}
}
