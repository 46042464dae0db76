/*
 * Part of the host stand-in (see HostStandIn): the bus answers of the maker's host, computed from BusTimetable and
 * the clock. Each method names the caller whose parser it answers.
 */
package hoststandin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BusAnswers {
	/* the reply to /cgi-bin/<name>.pl or to another path, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		if ("getEstimateTime".equals(name))
			return HostStandIn.text(estimateTime(host.bus, q.get("routeid")).toString());
		if ("getBusFrequency2".equals(name))
			return HostStandIn.text(busFrequency(host.bus, q.get("routeid"), q.containsKey("nextbusschedule")).toString());
		if ("getBusStopSchedule".equals(name))
			return HostStandIn.text(stopSchedule(host.bus, q.get("routeid"), q.get("direction"), q.get("stopid"), q.containsKey("withrouteid"), q.containsKey("curtimeonly")));
		if ("getCarInfo".equals(name))
			return HostStandIn.text(carInfo(host.bus, q.get("routeid"), q.get("platenum"), q.get("date")).toString());
		if ("getdb".equals(name)) {
			JSONObject rows = carInfoRealtime(host.bus, q.get("sql"));
			return rows == null ? null : HostStandIn.text(rows.toString());
		}
		if ("getplatenumdate".equals(name))
			return HostStandIn.text(plateDates(host.bus, q.get("platenum")).toString());
		if ("getMRTFare".equals(name))
			return HostStandIn.text(fare(host, q.get("dstrouteid"), q.get("src")).toString());
		if ("getBus52842".equals(name))
			return HostStandIn.text(routeTimetablePage(host.bus, q.get("routeid")));
		if ("getBusSchedule2".equals(name))
			return HostStandIn.text(tripSchedule(host.bus, q.get("routeid"), q.containsKey("arrivaltime") ? q.get("arrivaltime") : q.get("ti"), q.get("vehicle")).toString());
		if ("/bus/platenumlist.zip".equals(path))
			return plateList(host.bus);
		return null;
	}

	/*
	 * getEstimateTime.pl?routeid=r1,r2: read by DownloadEstimateTime.downloadFromHost as
	 * [{"r":routeId,"s":stopId,"t":seconds,"p":plate,"u":"yyyy-MM-dd HH:mm:ss"}]; t is -1 (not departed) before the
	 * first bus leaves, -3 (last bus passed) after the last one passed the stop (ShowDetailInfo.convertEstimateTime)
	 */
	static JSONArray estimateTime(BusTimetable bus, String routeIds) throws Exception {
		JSONArray array = new JSONArray();
		int now = BusTimetable.secondOfDay();
		String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (String routeId : routeIds.split(","))
			for (String direction : new String[] {"0", "1"}) {
				BusTimetable.Run r = bus.run(routeId, direction);
				ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
				for (int i = 0; r != null && i < stops.size(); i++) {
					int k = BusTimetable.nextTrip(r, i, (now + 59) / 60);
					int seconds = now < r.first * 60 ? -1 : k < 0 ? -3 : r.arrival(k, i) * 60 - now;
					array.put(new JSONObject().put("r", routeId).put("s", stops.get(i)[3]).put("t", seconds)
							.put("p", seconds < 0 ? "" : r.plate(k)).put("u", updated));
				}
			}
		return array;
	}

	/* the stop code the host's answers name a stop by: the stop id without the city prefix and the "_..." suffix */
	static String stopCode(String[] stop) {
		return stop[3].split("_")[0].substring(3);
	}

	/*
	 * getBusFrequency2.pl?routeid=R[&nextbusschedule=1]: one object per direction, read by RouteStopActivity's
	 * ProcessBusFrequencyTask (and OnStopSchedule.getFrequencySchedule, AdaptorBusStop's stop schedule task): "s"/"e"
	 * first and last departure, "n"/"m" shortest and longest headway, "nb" next departure ("" after the last one),
	 * "a" the day's departures with "v" their buses ("<trip>_<plate>", the part after "_" is kept), "h" 1 (a timetable
	 * with travel times), "hasstopschedule" 1 (each stop's times: getBusStopSchedule), "c" 1 (driving log: getdb).
	 * With nextbusschedule, "r" and "nbs" the next trip's time at each stop {"s":seq,"i":stop code,"t":"HH:mm"},
	 * which RouteStopActivity.setTravelTime turns into minutes from the first stop ("s" 1).
	 */
	static JSONArray busFrequency(BusTimetable bus, String routeId, boolean nextBusSchedule) throws Exception {
		JSONArray array = new JSONArray();
		int now = BusTimetable.secondOfDay() / 60;
		for (String direction : new String[] {"0", "1"}) {
			BusTimetable.Run r = bus.run(routeId, direction);
			if (r == null)
				continue;
			JSONArray departures = new JSONArray(), buses = new JSONArray();
			for (int k = 0; k < r.trips(); k++) {
				departures.put(BusTimetable.hhmm(r.arrival(k, 0)));
				buses.put(k + "_" + r.plate(k));
			}
			int next = BusTimetable.nextTrip(r, 0, now);
			JSONObject o = new JSONObject().put("d", direction).put("s", BusTimetable.hhmm(r.first)).put("e", BusTimetable.hhmm(r.last))
					.put("n", "" + r.headway).put("m", "" + r.headway).put("nb", next < 0 ? "" : BusTimetable.hhmm(r.arrival(next, 0)))
					.put("a", departures).put("v", buses).put("h", 1).put("hasstopschedule", 1).put("c", 1);
			if (nextBusSchedule) {
				JSONArray times = new JSONArray();
				ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
				for (int i = 0; i < stops.size(); i++)
					times.put(new JSONObject().put("s", stops.get(i)[1]).put("i", stopCode(stops.get(i)))
							.put("t", BusTimetable.hhmm(r.arrival(next < 0 ? r.trips() - 1 : next, i))));
				o.put("r", routeId).put("nbs", times);
			}
			array.put(o);
		}
		return array;
	}

	/*
	 * getBusStopSchedule.pl?routeid&stopid&direction: the day's times at the stop, ["HH:mm",...], which
	 * BusDataClient.fetchBusSchedule hands to buildTimetableHtml. With withrouteid (MainNearStop's nearby stops: routeid,
	 * stopid and direction are lists) [{"r":routeId,"s":stopId,"t":[times]}] per stop; curtimeonly keeps the times from
	 * now on.
	 */
	static String stopSchedule(BusTimetable bus, String routeIds, String directions, String stopIds, boolean withRouteId, boolean fromNow) throws Exception {
		JSONArray array = new JSONArray();
		String[] routes = routeIds.split(","), dirs = directions.split(","), ids = stopIds.split(",");
		int now = BusTimetable.secondOfDay() / 60;
		for (int n = 0; n < routes.length && n < dirs.length && n < ids.length; n++) {
			BusTimetable.Run r = bus.run(routes[n], dirs[n]);
			ArrayList<String[]> stops = bus.stopsOf(routes[n], dirs[n]);
			JSONArray times = new JSONArray();
			for (int i = 0; r != null && i < stops.size(); i++)
				for (int k = 0; stops.get(i)[3].equals(ids[n]) && k < r.trips(); k++)
					if (!fromNow || r.arrival(k, i) >= now)
						times.put(BusTimetable.hhmm(r.arrival(k, i)));
			if (!withRouteId)
				return times.toString();
			array.put(new JSONObject().put("r", routes[n]).put("s", ids[n]).put("t", times));
		}
		return array.toString();
	}

	/*
	 * getBus52842.pl?routeid=R: the route's timetable page, an HTML fragment in the host's page classes that
	 * BusScheduleFetcher.fetchRouteSchedule renames and ShowBusSchedule.showBusSchedule wraps into BusScheduleActivity:
	 * the route's name, its first and last stop, and each direction's departures of the day by hour. A route the
	 * timetable doesn't hold gets an empty page, on which the app shows its own 查無排班表 (on a 404 the client's
	 * result is null and DownLoadBusScheduleTask shows nothing).
	 */
	static String routeTimetablePage(BusTimetable bus, String routeId) {
		String[] route = bus.routes.get(routeId);
		ArrayList<String[]> stops = bus.stopsOf(routeId, "0");
		if (route == null || stops.isEmpty() || bus.run(routeId, "0") == null)
			return "";
		StringBuilder sb = new StringBuilder("<div class=\"route_info\"><h3 class=\"hd\">" + route[2].split("##")[0] + "</h3><ul>");
		sb.append("<li><span>起　點:</span>" + stopName(bus, stops.get(0)) + "</li>");
		sb.append("<li><span>訖　點:</span>" + stopName(bus, stops.get(stops.size() - 1)) + "</li></ul></div>");
		for (String direction : new String[] {"0", "1"}) {
			BusTimetable.Run r = bus.run(routeId, direction);
			ArrayList<String[]> dirStops = bus.stopsOf(routeId, direction);
			if (r == null || dirStops.isEmpty())
				continue;
			sb.append("<div class=\"ib\"><h3 class=\"hd\">" + (direction.equals("0") ? "去程" : "返程") + " 往 "
					+ stopName(bus, dirStops.get(dirStops.size() - 1)) + "</h3><table>");
			for (int k = 0; k < r.trips(); k++) {
				int minute = r.arrival(k, 0);
				if (k == 0 || minute / 60 != r.arrival(k - 1, 0) / 60)
					sb.append((k == 0 ? "" : "</td></tr>") + "<tr><td>" + BusTimetable.hhmm(minute).substring(0, 2) + "</td><td>");
				sb.append(BusTimetable.hhmm(minute) + " ");
			}
			sb.append("</td></tr></table></div>");
		}
		return sb.toString();
	}

	/* the name of a stop line's location (field 2 of the data set's stoplocation line) */
	static String stopName(BusTimetable bus, String[] stop) {
		return bus.locations.get(stop[4])[2];
	}

	/*
	 * getBusSchedule2.pl?routeid=R&arrivaltime=HH:mm[&vehicle=1_<plate>]: per direction the trip that leaves the first
	 * stop at arrivaltime, or at the next departure after it (with vehicle, the next one that plate drives where it
	 * drives that direction; "lastbus" the last trip; without arrivaltime the next after ti, now), read by
	 * AdaptorBusStop's loadStopScheduleTask: [{"r":routeId,"d":direction,"s":[{"s":seq,"t":"HH:mm","i":stop code}]}].
	 * A direction with no departure left is left out.
	 */
	static JSONArray tripSchedule(BusTimetable bus, String routeId, String time, String vehicle) throws Exception {
		JSONArray array = new JSONArray();
		String plate = vehicle == null ? null : vehicle.substring(vehicle.indexOf('_') + 1);
		for (String direction : new String[] {"0", "1"}) {
			BusTimetable.Run r = bus.run(routeId, direction);
			if (r == null)
				continue;
			boolean byPlate = plate != null && Arrays.asList(r.plates).contains(plate);
			int k = -1;
			if (time == null || !time.matches("\\d\\d:\\d\\d"))
				k = r.trips() - 1;
			for (int t = 0; k < 0 && t < r.trips(); t++)
				if (r.arrival(t, 0) >= BusTimetable.minutes(time) && (!byPlate || r.plate(t).equals(plate)))
					k = t;
			if (k < 0)
				continue;
			JSONArray times = new JSONArray();
			ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
			for (int i = 0; i < stops.size(); i++)
				times.put(new JSONObject().put("s", stops.get(i)[1]).put("t", BusTimetable.hhmm(r.arrival(k, i))).put("i", stopCode(stops.get(i))));
			array.put(new JSONObject().put("r", routeId).put("d", direction).put("s", times));
		}
		return array;
	}

	/* how many days before today the date "MM-dd" is (the host keeps a week of logs), or -1 */
	static int daysAgo(String monthDay) {
		Calendar c = Calendar.getInstance();
		for (int d = 0; d < 7; d++, c.add(Calendar.DATE, -1))
			if (new SimpleDateFormat("MM-dd").format(c.getTime()).equals(monthDay))
				return d;
		return -1;
	}

	/*
	 * The stops a plate (any plate when null) passed on a route on the day d days ago, by plate and time: {direction,
	 * stop line, index in the direction, minute of the day, plate}. Today only up to now.
	 */
	static ArrayList<Object[]> passes(BusTimetable bus, String routeId, String plate, int d) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		int now = d == 0 ? BusTimetable.secondOfDay() / 60 : 24 * 60;
		for (String direction : new String[] {"0", "1"}) {
			BusTimetable.Run r = bus.run(routeId, direction);
			ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
			for (int k = 0; r != null && k < r.trips(); k++)
				for (int i = 0; i < stops.size(); i++)
					if ((plate == null || r.plate(k).equals(plate)) && r.arrival(k, i) <= now)
						list.add(new Object[] {direction, stops.get(i), i, r.arrival(k, i), r.plate(k)});
		}
		Collections.sort(list, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				int c = ((String) a[4]).compareTo((String) b[4]);
				return c != 0 ? c : (Integer) a[3] - (Integer) b[3];
			}
		});
		return list;
	}

	/*
	 * getCarInfo.pl?routeid&platenum[&date=-d]: the plate's driving log that day, read by ShowCarInfoLog.showCarInfo /
	 * AdaptorBusStop.showCarInfo ("p" the plate, "n" 0: its own log) and ArrivalTimeBuilder.buildArrivalList ("car":
	 * {"id": stop code without the city prefix, "s": sequence, "t": "HH:mm", "d": direction} in the order passed).
	 */
	static JSONObject carInfo(BusTimetable bus, String routeId, String plate, String date) throws Exception {
		JSONArray car = new JSONArray();
		if (plate != null)
			for (Object[] p : passes(bus, routeId, plate, date == null ? 0 : -Integer.parseInt(date))) {
				String[] stop = (String[]) p[1];
				car.put(new JSONObject().put("id", stopCode(stop)).put("s", stop[1]).put("t", BusTimetable.hhmm((Integer) p[3])).put("d", p[0]));
			}
		return new JSONObject().put("l", new JSONArray()).put("n", 0).put("p", plate == null ? "" : plate).put("car", car);
	}

	/*
	 * getdb.pl?sql=<s> columns from carinforealtime where routeid='R' and gpsdate='MM-dd' [and direction=D] order by
	 * platenum,gpstime: the SQL of BusDataClient.fetchArrivalTimes and fetchCarPositions. {"result":[{"data":[column
	 * names]},{"data":[values]}...]}, one row each time a bus passed a stop: platenum, direction, seq (1-based in its
	 * direction), gpstime "HH:mm". Any other statement or where clause: null (404).
	 */
	static JSONObject carInfoRealtime(BusTimetable bus, String sql) throws Exception {
		Matcher m = Pattern.compile("<s> ([a-z,]+) from carinforealtime where (.+?) order by platenum,gpstime").matcher(sql == null ? "" : sql.trim());
		if (!m.matches())
			return null;
		String routeId = null, date = null, direction = null;
		for (String clause : m.group(2).split(" and ")) {
			Matcher c = Pattern.compile("(routeid|gpsdate|direction)='?([^']*)'?").matcher(clause.trim());
			if (!c.matches())
				return null;
			if (c.group(1).equals("routeid"))
				routeId = c.group(2);
			else if (c.group(1).equals("gpsdate"))
				date = c.group(2);
			else
				direction = c.group(2);
		}
		String[] columns = m.group(1).split(",");
		JSONArray header = new JSONArray();
		for (String column : columns)
			header.put(column);
		JSONArray result = new JSONArray().put(new JSONObject().put("data", header));
		int d = daysAgo(date);
		for (Object[] p : d < 0 ? new ArrayList<Object[]>() : passes(bus, routeId, null, d)) {
			if (direction != null && !direction.equals(p[0]))
				continue;
			JSONArray row = new JSONArray();
			for (String column : columns)
				row.put(column.equals("platenum") ? p[4] : column.equals("direction") ? p[0] : column.equals("seq") ? "" + ((Integer) p[2] + 1)
						: BusTimetable.hhmm((Integer) p[3]));
			result.put(new JSONObject().put("data", row));
		}
		return new JSONObject().put("result", result);
	}

	/* bus/platenumlist.zip: platenumlist.csv, the timetable's plates one a line (BusDataClient.loadPlateNumbers) */
	static byte[] plateList(BusTimetable bus) throws Exception {
		LinkedHashSet<String> plates = new LinkedHashSet<String>();
		for (BusTimetable.Run r : bus.runs)
			Collections.addAll(plates, r.plates);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("platenumlist.csv"));
			zip.write(HostStandIn.text(String.join("\n", plates)));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/*
	 * getplatenumdate.pl?platenum=P: [{"routeid","datelist"}], the routes the plate drove with the days ("MM-dd,...",
	 * of the week the host keeps) it drove them (BusDataClient.fetchPlateDates; AdaptorBusStop.showCarLog looks up
	 * each day's "MM-dd" in the list, AdaptorSearchRouteList shows it)
	 */
	static JSONArray plateDates(BusTimetable bus, String plate) throws Exception {
		JSONArray array = new JSONArray();
		LinkedHashSet<String> routes = new LinkedHashSet<String>();
		for (BusTimetable.Run r : bus.runs)
			if (Arrays.asList(r.plates).contains(plate))
				routes.add(r.routeId);
		for (String routeId : routes) {
			String dates = "";
			Calendar c = Calendar.getInstance();
			for (int d = 0; d < 7; d++, c.add(Calendar.DATE, -1))
				if (!passes(bus, routeId, plate, d).isEmpty())
					dates += (dates.isEmpty() ? "" : ",") + new SimpleDateFormat("MM-dd").format(c.getTime());
			array.put(new JSONObject().put("routeid", routeId).put("datelist", dates));
		}
		return array;
	}

	/*
	 * getMRTFare.pl?citycode&src=<stop name>&dstrouteid=R: the fares from the stop named src (the stop location's
	 * source name, StopInfo.nameSrc(); the route's first stop when empty) to each later stop of its direction, from
	 * busfare.csv and the timetable, as BusDataClient.parseMrtFareRoutes reads them: {"fare":[{"stopid","f1","f2","f3",
	 * "travel"}],"header":[]}. A route of the config's fareroute lists them in AdaptorFareInfoList by stop, showing f1
	 * less its first 3 characters (here "NN_", the ticket's order; the client turns "_" into a space) and "$" f2.
	 * An empty header keeps the app's own column titles.
	 */
	static JSONObject fare(HostStandIn host, String routeId, String src) throws Exception {
		JSONArray fares = new JSONArray();
		ArrayList<String[]> table = new ArrayList<String[]>();
		for (String line : HostStandIn.read(new File(host.home, "busfare.csv")).split("\n"))
			if (line.startsWith(routeId + ","))
				table.add(line.trim().split(","));
		for (String direction : new String[] {"0", "1"}) {
			BusTimetable.Run r = host.bus.run(routeId, direction);
			ArrayList<String[]> stops = host.bus.stopsOf(routeId, direction);
			int from = -1;
			for (int i = 0; i < stops.size() && from < 0; i++) {
				String[] location = host.bus.locations.get(stops.get(i)[4]);
				if (src == null || src.isEmpty() || location != null && location.length > 5 && location[5].equals(src))
					from = i;
			}
			for (int i = from + 1; from >= 0 && i < stops.size(); i++)
				for (int t = 0; t < table.size(); t++)
					fares.put(new JSONObject().put("stopid", stops.get(i)[3]).put("f1", String.format("%02d_", t + 1) + table.get(t)[1])
							.put("f2", table.get(t)[2]).put("f3", "").put("travel", r == null ? "" : "" + (i - from) * r.stopMinutes));
			if (from >= 0)
				break;
		}
		return new JSONObject().put("fare", fares).put("header", new JSONArray());
	}
}
