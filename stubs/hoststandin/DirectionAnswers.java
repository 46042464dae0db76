/*
 * Part of the host stand-in (see HostStandIn): Google's Directions API (maps.googleapis.com/maps/api/directions/json),
 * which QueryDirection.queryDirectionRouteInfo asks and QueryDirection.parseJson reads. Worked out from BusTimetable
 * (the routes, their stops' positions in the data sets served, the timetable) and the clock: a transit plan walks to a
 * route's stop near the origin, rides it to a stop near the destination further along the same direction and walks on;
 * walking and driving go along the straight line. ZERO_RESULTS when there is no plan.
 */
package hoststandin;

import com.calretro.busquery.util.GPSDistance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class DirectionAnswers {
	/* the farthest walk to or from a stop (m), and the speeds of a walk and of a drive (m a minute) */
	static final double NEAR = 1000, WALK = 80, DRIVE = 500;

	/* the reply to /maps/api/directions/json?origin=lat,lng&destination=lat,lng&mode&language[&transit_mode], or null */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		// The key parameter is never checked here, whereas Google answers REQUEST_DENIED without a
		// valid one.
		if (!path.equals("/maps/api/directions/json"))
			return null;
		// Only "lat,lng" is read; Google also takes an address or a place ID as origin and
		// destination.
		double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
		String mode = q.get("mode"), transit = q.get("transit_mode");
		JSONObject leg = null;
		// A request without mode throws a NullPointerException here, where Google plans a drive.
		if (mode.equals("walking") || mode.equals("driving"))
			leg = straight(host.bus, from, to, mode.equals("walking"));
		else if (mode.equals("transit") && (transit == null || transit.contains("bus")))
			leg = transit(host.bus, from, to, q.get("language"));
		JSONObject reply = new JSONObject().put("status", leg == null ? "ZERO_RESULTS" : "OK").put("routes", new JSONArray());
		if (leg != null)
			reply.getJSONArray("routes").put(new JSONObject().put("legs", new JSONArray().put(leg)));
		return HostStandIn.text(reply.toString());
	}

	static double[] latLng(String s) {
		String[] p = s.split(",");
		return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
	}

	static double metres(double[] a, double[] b) {
		return GPSDistance.GetDistance(a[0], a[1], b[0], b[1]);
	}

	static int walkMinutes(double metres) {
		return (int) Math.ceil(metres / WALK);
	}

	/*
	 * the leg of a transit plan, or null: of the routes' directions in the timetable, the stop i near the origin and the
	 * stop j > i near the destination with the fewest minutes walked and ridden. Its departure_time and arrival_time
	 * are those of the route's next trip that reaches stop i once the walk is done (tomorrow's first after the last).
	 */
	static JSONObject transit(BusTimetable bus, double[] from, double[] to, String language) throws Exception {
		BusTimetable.Run best = null;
		int bi = 0, bj = 0, bestMinutes = Integer.MAX_VALUE;
		for (BusTimetable.Run r : bus.runs) {
			ArrayList<String[]> stops = bus.stopsOf(r.routeId, r.direction);
			for (int i = 0; i < stops.size(); i++)
				for (int j = i + 1; j < stops.size(); j++) {
					double walk1 = metres(from, TdxAnswers.position(bus, stops.get(i))), walk2 = metres(TdxAnswers.position(bus, stops.get(j)), to);
					int minutes = walkMinutes(walk1) + (j - i) * r.stopMinutes + walkMinutes(walk2);
					if (walk1 <= NEAR && walk2 <= NEAR && minutes < bestMinutes) {
						best = r;
						bi = i;
						bj = j;
						bestMinutes = minutes;
					}
				}
		}
		if (best == null)
			return null;
		ArrayList<String[]> stops = bus.stopsOf(best.routeId, best.direction);
		ArrayList<double[]> ride = new ArrayList<double[]>();
		for (int i = bi; i <= bj; i++)
			ride.add(TdxAnswers.position(bus, stops.get(i)));
		double[] board = ride.get(0), alight = ride.get(ride.size() - 1);
		String boardName = stopName(bus, stops.get(bi)), alightName = stopName(bus, stops.get(bj));
		String heading = stopName(bus, stops.get(stops.size() - 1));
		int walk1 = walkMinutes(metres(from, board)), walk2 = walkMinutes(metres(alight, to));
		int now = BusTimetable.secondOfDay() / 60;
		int k = BusTimetable.nextTrip(best, bi, now + walk1), day = k < 0 ? 24 * 60 : 0;
		k = Math.max(k, 0);
		int leave = best.arrival(k, bi) + day - walk1, arrive = best.arrival(k, bj) + day + walk2;
		String line = bus.routes.get(best.routeId)[2].split("##")[0].split("@@")[0];
		JSONObject details = new JSONObject().put("departure_stop", new JSONObject().put("name", boardName))
				.put("arrival_stop", new JSONObject().put("name", alightName))
				.put("line", new JSONObject().put("short_name", line).put("vehicle", new JSONObject().put("type", "BUS")));
		JSONArray steps = new JSONArray().put(step(list(from, board), walk1, "WALKING", "步行到" + boardName))
				.put(step(ride, (bj - bi) * best.stopMinutes, "TRANSIT", "公車 往" + heading).put("transit_details", details))
				.put(step(list(alight, to), walk2, "WALKING", "步行到" + place(bus, to)));
		double metres = metres(from, board) + along(ride) + metres(alight, to);
		// The times hold only text, where Google also gives value and time_zone.
		return leg(bus, from, to, metres, arrive - leave, steps).put("departure_time", text(clock(leave, language)))
				.put("arrival_time", text(clock(arrive, language)));
	}

	/* the leg of a walk or a drive: one step along the straight line */
	static JSONObject straight(BusTimetable bus, double[] from, double[] to, boolean walking) throws Exception {
		double metres = metres(from, to);
		int minutes = walking ? walkMinutes(metres) : (int) Math.ceil(metres / DRIVE);
		JSONObject step = step(list(from, to), minutes, walking ? "WALKING" : "DRIVING", (walking ? "步行到" : "開車到") + place(bus, to));
		return leg(bus, from, to, metres, minutes, new JSONArray().put(step));
	}

	static JSONObject leg(BusTimetable bus, double[] from, double[] to, double metres, int minutes, JSONArray steps) throws Exception {
		// Only text is given; Google's distance and duration also carry value, in metres and in
		// seconds.
		return new JSONObject().put("distance", text(distance(metres))).put("duration", text(duration(minutes)))
				.put("start_address", place(bus, from)).put("end_address", place(bus, to)).put("steps", steps);
	}

	/* a step through the points: its polyline, ends, distance along the points, duration, instructions and mode */
	static JSONObject step(ArrayList<double[]> points, int minutes, String mode, String instructions) throws Exception {
		double[] a = points.get(0), b = points.get(points.size() - 1);
		return new JSONObject().put("polyline", new JSONObject().put("points", polyline(points)))
				.put("distance", text(distance(along(points)))).put("duration", text(duration(minutes)))
				.put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]))
				.put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1]))
				.put("html_instructions", instructions).put("travel_mode", mode);
	}

	static double along(ArrayList<double[]> points) {
		double metres = 0;
		for (int i = 1; i < points.size(); i++)
			metres += metres(points.get(i - 1), points.get(i));
		return metres;
	}

	static ArrayList<double[]> list(double[] a, double[] b) {
		ArrayList<double[]> points = new ArrayList<double[]>();
		points.add(a);
		points.add(b);
		return points;
	}

	static String stopName(BusTimetable bus, String[] stop) {
		return bus.locations.get(stop[4])[2];
	}

	/* an address: the name of the nearest stop within a walk, else the position */
	static String place(BusTimetable bus, double[] at) {
		String name = at[0] + "," + at[1];
		double nearest = NEAR;
		for (String[] l : bus.locations.values()) {
			double m = metres(at, new double[] {Double.parseDouble(l[3]), Double.parseDouble(l[1])});
			if (m <= nearest) {
				nearest = m;
				name = l[2];
			}
		}
		return name;
	}

	static JSONObject text(String s) throws Exception {
		return new JSONObject().put("text", s);
	}

	static String distance(double metres) {
		return metres < 1000 ? Math.round(metres) + " 公尺" : String.format("%.1f 公里", metres / 1000);
	}

	static String duration(int minutes) {
		return (minutes < 60 ? "" : minutes / 60 + " 小時 ") + minutes % 60 + " 分鐘";
	}

	/* Google's zh-TW time (上午9:05, 下午3:30), which QueryDirection.replaceTime reads; 15:30 in any other language */
	static String clock(int minute, String language) {
		if (!"zh-TW".equals(language))
			return BusTimetable.hhmm(minute);
		int h = minute / 60 % 24;
		return (h < 12 ? "上午" : "下午") + ((h + 11) % 12 + 1) + String.format(":%02d", minute % 60);
	}

	/* Google's encoded polyline of the points: each latitude and longitude in 1e-5 degrees, as the change from the last */
	static String polyline(ArrayList<double[]> points) {
		StringBuilder s = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] p : points) {
			long a = Math.round(p[0] * 1e5), b = Math.round(p[1] * 1e5);
			for (long v : new long[] {a - lat, b - lng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5)
					s.append((char) ((0x20 | (v & 0x1f)) + 63));
				s.append((char) (v + 63));
			}
			lat = a;
			lng = b;
		}
		return s.toString();
	}
}
