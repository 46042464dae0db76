/*
 * Part of the host stand-in (see HostStandIn): the TDX open-data paths that the app asks under the config key
 * motcroot2 (CacheLoader.tdxPath: /v2/Bus/<type>/City/<City>[/<route name, url-encoded>]), computed from
 * BusTimetable (the routes and their stops' positions in the data sets served, the timetable) and the clock.
 * <City> is the city's English name as the app maps a route's city code (CityNameTable.englishName).
 */
package hoststandin;

import com.calretro.busquery.prepareData.CityNameTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class TdxAnswers {
	/* the reply to /v2/Bus/<type>/City/<City>[/<route>], or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		String[] p = path.split("/");
		if (name != null || !path.startsWith("/v2/Bus/") || p.length < 6 || p.length > 7 || !p[4].equals("City"))
			return null;
		ArrayList<String> routeIds = routes(host.bus, p[5], p.length > 6 ? p[6] : null);
		if (p[3].equals("RealTimeByFrequency"))
			return HostStandIn.text(positions(host.bus, routeIds).toString());
		if (p[3].equals("Shape") && p.length > 6)
			return HostStandIn.text(shapes(host.bus, routeIds).toString());
		if (p[3].equals("Route") && p.length > 6)
			return HostStandIn.text(routeMaps(host, routeIds).toString());
		return null;
	}

	/* the route ids of the city whose name (Chinese, English or source name of the route line) is the one asked, or all */
	static ArrayList<String> routes(BusTimetable bus, String city, String routeName) {
		ArrayList<String> ids = new ArrayList<String>();
		for (String[] f : bus.routes.values()) {
			ArrayList<String> names = new ArrayList<String>();
			for (int i : new int[] {2, 4, 7})
				if (i < f.length)
					names.add(f[i].split("##")[0].split("@@")[0]);
			// URLEncoder turns a space into "+", which the path keeps
			if (CityNameTable.englishName(f[3].substring(0, 3)).equals(city)
					&& (routeName == null || names.contains(routeName) || names.contains(routeName.replace('+', ' '))))
				ids.add(f[3]);
		}
		Collections.sort(ids);
		return ids;
	}

	/* lat, lon of a stop line's location (the data sets keep the longitude in field 1, the latitude in field 3) */
	static double[] position(BusTimetable bus, String[] stop) {
		String[] l = bus.locations.get(stop[4]);
		return new double[] {Double.parseDouble(l[3]), Double.parseDouble(l[1])};
	}

	/*
	 * RealTimeByFrequency: every bus on the road now, between the two stops it drives between, at the share of the
	 * minutes between them that has passed. Read by CacheLoader.getBusLocation: PlateNumb, BusPosition.PositionLat/
	 * PositionLon, Direction, Speed, Azimuth, and RouteID (the route id without its city code) when the whole city is asked.
	 */
	static JSONArray positions(BusTimetable bus, ArrayList<String> routeIds) throws Exception {
		JSONArray array = new JSONArray();
		double now = BusTimetable.secondOfDay() / 60.0;
		for (String routeId : routeIds)
			for (String direction : new String[] {"0", "1"}) {
				BusTimetable.Run r = bus.run(routeId, direction);
				ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
				for (int k = 0; r != null && stops.size() > 1 && k < r.trips(); k++) {
					double driven = (now - r.arrival(k, 0)) / r.stopMinutes;
					if (driven < 0 || driven > stops.size() - 1)
						continue;
					int i = Math.min((int) driven, stops.size() - 2);
					double[] a = position(bus, stops.get(i)), b = position(bus, stops.get(i + 1));
					double share = driven - i;
					// km north and east from stop i to stop i + 1
					double north = (b[0] - a[0]) * 110.57, east = (b[1] - a[1]) * 111.32 * Math.cos(Math.toRadians(a[0]));
					array.put(new JSONObject().put("PlateNumb", r.plate(k)).put("RouteID", routeId.substring(3))
							.put("Direction", Integer.parseInt(direction))
							.put("Speed", Math.round(Math.hypot(north, east) * 60 / r.stopMinutes))
							.put("Azimuth", Math.round((Math.toDegrees(Math.atan2(east, north)) + 360) % 360))
							.put("BusPosition", new JSONObject().put("PositionLat", a[0] + share * (b[0] - a[0]))
									.put("PositionLon", a[1] + share * (b[1] - a[1]))));
				}
			}
		return array;
	}

	/* Shape: each direction's line through its stops, as CacheLoader.downloadEncodedShape reads it: Direction, Geometry "LINESTRING(lon lat, ...)" */
	static JSONArray shapes(BusTimetable bus, ArrayList<String> routeIds) throws Exception {
		JSONArray array = new JSONArray();
		for (String routeId : routeIds)
			for (String direction : new String[] {"0", "1"}) {
				ArrayList<String> points = new ArrayList<String>();
				for (String[] stop : bus.stopsOf(routeId, direction)) {
					double[] at = position(bus, stop);
					points.add(at[1] + " " + at[0]);
				}
				if (!points.isEmpty())
					array.put(new JSONObject().put("RouteID", routeId.substring(3)).put("Direction", Integer.parseInt(direction))
							.put("Geometry", "LINESTRING(" + String.join(", ", points) + ")"));
			}
		return array;
	}

	/* Route: RouteMapImageUrl (CacheLoader.routeMapUrl), an image on this stand-in (PageAnswers answers it) */
	static JSONArray routeMaps(HostStandIn host, ArrayList<String> routeIds) throws Exception {
		JSONArray array = new JSONArray();
		for (String routeId : routeIds)
			array.put(new JSONObject().put("RouteID", routeId.substring(3))
					.put("RouteMapImageUrl", "http://" + host.address() + "/routemap/" + routeId + ".png"));
		return array;
	}
}
