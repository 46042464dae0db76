/*
 * Part of the host stand-in (see HostStandIn): trains (TRA, THSR) and flights (AIR) in the shape of the TDX open-data
 * API under the config's motcroot2 (/v2/Rail/{type}/..., /v2/Air/FIDS/...), and the train files of the maker's host
 * (getTraSeat.pl, getTrainTicketInfo.pl, train/airline_air.csv). Worked out from the data files beside this class:
 * railstations.csv (stations and airports), railtypes.csv (train types, airlines), railfares.csv (rates per km),
 * railtrains.csv (each train's or flight's stops and times, its delay today, its seats left), trainticket.json (the
 * railway's booking pages). Every train runs every day. Each method names the caller whose parser it answers.
 */
package hoststandin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RailAnswers {
	/* a line of railtrains.csv: the stops' station ids and times (minutes of the day) */
	static class Train {
		String[] f;
		ArrayList<String> stations = new ArrayList<String>();
		ArrayList<Integer> times = new ArrayList<Integer>();

		Train(String[] f) {
			this.f = f;
			for (String stop : f[6].trim().split(" ")) {
				stations.add(stop.split("@")[0]);
				times.add(BusTimetable.minutes(stop.split("@")[1]));
			}
		}

		int last() {
			return stations.size() - 1;
		}

		/* a middle stop's arrival is a minute before its departure; the last time is the arrival */
		int arrival(int i) {
			return i == 0 || i == last() ? times.get(i) : times.get(i) - 1;
		}

		int delay() {
			return Integer.parseInt(f[4]);
		}
	}

	final HostStandIn host;
	final String type;
	/* station id -> its line of railstations.csv */
	final HashMap<String, String[]> stations = new HashMap<String, String[]>();
	final ArrayList<Train> trains = new ArrayList<Train>();

	RailAnswers(HostStandIn host, String type) throws IOException {
		this.host = host;
		this.type = type;
		for (String[] s : rows(host, "railstations.csv", type))
			stations.put(s[1], s);
		for (String[] t : rows(host, "railtrains.csv", type))
			trains.add(new Train(t));
	}

	/* the reply to /cgi-bin/<name>.pl or to another path, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		if ("getTraSeat".equals(name))
			return HostStandIn.text(new RailAnswers(host, "TRA").traSeat(q.get("startid"), q.get("endid")).toString());
		if ("getTrainTicketInfo".equals(name))
			return HostStandIn.text(new RailAnswers(host, "TRA").ticketInfo(q.get("lang")).toString());
		if (path.equals("/train/airline_air.csv"))
			return HostStandIn.text(airlines(host));
		Matcher m = Pattern.compile("/v2/Air/FIDS/Airport/(Departure|Arrival)/(\\w+)").matcher(path);
		if (m.matches())
			return HostStandIn.text(new RailAnswers(host, "AIR").flights(m.group(1).equals("Departure"), m.group(2)).toString());
		m = Pattern.compile("/v2/Rail/(TRA|THSR|AIR)/(.+?)/?").matcher(path);
		if (!m.matches())
			return null;
		RailAnswers rail = new RailAnswers(host, m.group(1));
		String[] p = m.group(2).split("/");
		Object reply = null;
		if (p[0].equals("Station"))
			reply = rail.stations();
		else if (p[0].equals("TrainType"))
			reply = rail.type.equals("AIR") ? airlines(host) : rail.trainTypes();
		else if (p[0].equals("ODFare") && p.length == 4)
			reply = rail.fares(p[1], p[3]);
		else if (p[0].equals("LiveTrainDelay"))
			reply = rail.delays(q.get("$filter"));
		else if (p[0].equals("DailyTimetable") && p.length == 4 && p[1].equals("Station"))
			reply = rail.stationTimetable(p[2]);
		else if (p[0].equals("DailyTimetable") && p.length == 6 && p[1].equals("OD"))
			reply = rail.odTimetable(p[2], p[4], p[5]);
		else if (p[0].equals("DailyTimetable") && p.length == 3 && p[1].equals("TrainDate"))
			reply = rail.trainTimetable(q.get("$filter"), p[2]);
		return reply == null ? null : HostStandIn.text(reply.toString());
	}

	/* the fields of the lines of a data file beside the stand-in whose first field is type (null: all lines) */
	static ArrayList<String[]> rows(HostStandIn host, String file, String type) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (String line : HostStandIn.read(new File(host.home, file)).split("\n")) {
			String[] f = line.trim().split(",", -1);
			if (!line.startsWith("#") && f.length > 1 && (type == null || f[0].equals(type)))
				rows.add(f);
		}
		return rows;
	}

	static JSONObject name(String zh, String en) throws Exception {
		return new JSONObject().put("Zh_tw", zh).put("En", en);
	}

	JSONObject stationName(String id) throws Exception {
		return name(stations.get(id)[2], stations.get(id)[3]);
	}

	String typeName(String typeId) throws Exception {
		for (String[] t : rows(host, "railtypes.csv", type))
			if (t[1].equals(typeId))
				return t[2];
		return "";
	}

	/* /v2/Rail/{type}/Station: GetTRAInfo.parseStationJson reads StationID, ReservationCode, StationName and
	 * StationPosition, and an airport's country from facility [{"na"}] */
	JSONArray stations() throws Exception {
		JSONArray array = new JSONArray();
		for (String[] s : rows(host, "railstations.csv", type)) {
			JSONObject o = new JSONObject().put("StationID", s[1]).put("StationName", name(s[2], s[3])).put("StationPosition",
					new JSONObject().put("PositionLat", Double.parseDouble(s[4])).put("PositionLon", Double.parseDouble(s[5])));
			if (type.equals("TRA"))
				o.put("ReservationCode", s[1]);
			if (type.equals("AIR"))
				o.put("facility", new JSONArray().put(new JSONObject().put("na", s[6])));
			array.put(o);
		}
		return array;
	}

	/* /v2/Rail/{TRA|THSR}/TrainType: GetTRAInfo.fillTrainClassMapFromJson reads TrainTypeID and TrainTypeName */
	JSONArray trainTypes() throws Exception {
		JSONArray array = new JSONArray();
		for (String[] t : rows(host, "railtypes.csv", type))
			array.put(new JSONObject().put("TrainTypeID", t[1]).put("TrainTypeName", name(t[2], t[3])));
		return array;
	}

	/* train/airline_air.csv and /v2/Rail/AIR/TrainType: GetTRAInfo.fillTrainClassMapFromCsv skips the header and reads
	 * id,ICAO,name (zh),name (en) */
	static String airlines(HostStandIn host) throws Exception {
		StringBuilder sb = new StringBuilder("TrainTypeID,ICAO,Zh_tw,En");
		for (String[] t : rows(host, "railtypes.csv", "AIR"))
			sb.append("\n" + t[1] + "," + t[4] + "," + t[2] + "," + t[3]);
		return sb.toString();
	}

	/* /v2/Rail/{type}/ODFare/{a}/to/{b}: GetTRAInfo.fetchFares reads [0].Fares [{TicketType, Price}]; a fare is the
	 * distance between the stations times the ticket type's rate, at least its least fare */
	JSONArray fares(String a, String b) throws Exception {
		JSONArray array = new JSONArray();
		if (stations.get(a) == null || stations.get(b) == null || type.equals("AIR"))
			return array;
		double km = Math.abs(Double.parseDouble(stations.get(b)[6]) - Double.parseDouble(stations.get(a)[6]));
		JSONArray fares = new JSONArray();
		for (String[] f : rows(host, "railfares.csv", type))
			fares.put(new JSONObject().put("TicketType", f[1]).put("Price", Math.max(Integer.parseInt(f[3]), Math.round(km * Double.parseDouble(f[2])))));
		return array.put(new JSONObject().put("OriginStationID", a).put("DestinationStationID", b).put("Fares", fares));
	}

	/* /v2/Rail/{type}/LiveTrainDelay?$filter=TrainNo eq 'N' and StationID eq 'S' (a $filter sent twice: the last one):
	 * GetTRAInfo.downloadDelayInfo, read by TrainActivity.parsingDelayTime as {TrainNo, DelayTime}. Each train
	 * reports today's delay of the data at the station asked for, else at its first stop */
	JSONArray delays(String filter) throws Exception {
		String trainNo = match(filter, "TrainNo eq '(.*?)'");
		String stationId = match(filter, "StationID eq '(.*?)'");
		String updated = taipei("yyyy-MM-dd'T'HH:mm:ss+08:00");
		JSONArray array = new JSONArray();
		for (Train t : trains) {
			String at = stationId == null ? t.stations.get(0) : stationId;
			if ((trainNo == null || trainNo.equals(t.f[1])) && t.stations.contains(at))
				array.put(new JSONObject().put("TrainNo", t.f[1]).put("StationID", at).put("StationName", stationName(at))
						.put("DelayTime", t.delay()).put("SrcUpdateTime", updated).put("UpdateTime", updated));
		}
		return array;
	}

	/* now in Taiwan, whose time the timetables keep */
	static String taipei(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return format.format(new Date());
	}

	static String match(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}

	/* /v2/Rail/{type}/DailyTimetable/Station/{id}/{date}: AdaptorTrainStation.setData and
	 * GetTRAInfo.getStationCurrentTimeTable read the flat short form: TN, D, TC {Zh_tw}, St and Ed (the names of the
	 * first and last stop), DT (the departure here) and AT (the arrival at the last stop). Trains that leave here;
	 * flights that leave here (D 0) or arrive here (D 1, DT their departure) */
	JSONArray stationTimetable(String id) throws Exception {
		JSONArray array = new JSONArray();
		for (Train t : trains) {
			int i = t.stations.indexOf(id);
			boolean arriving = i == t.last();
			if (i < 0 || arriving && !type.equals("AIR"))
				continue;
			array.put(new JSONObject().put("TN", t.f[1]).put("D", type.equals("AIR") ? (arriving ? 1 : 0) : Integer.parseInt(t.f[3]))
					.put("TC", name(typeName(t.f[2]), "")).put("St", stations.get(t.stations.get(0))[2])
					.put("Ed", stations.get(t.stations.get(t.last()))[2]).put("DT", BusTimetable.hhmm(t.times.get(arriving ? 0 : i)))
					.put("AT", BusTimetable.hhmm(t.arrival(t.last()))));
		}
		return array;
	}

	JSONObject stopTime(Train t, int i) throws Exception {
		return new JSONObject().put("StopSequence", i + 1).put("StationID", t.stations.get(i)).put("StationName", stationName(t.stations.get(i)))
				.put("ArrivalTime", BusTimetable.hhmm(t.arrival(i))).put("DepartureTime", BusTimetable.hhmm(t.times.get(i)));
	}

	JSONObject trainInfo(Train t) throws Exception {
		return new JSONObject().put("TrainNo", t.f[1]).put("Direction", Integer.parseInt(t.f[3])).put("TrainTypeID", t.f[2])
				.put("StartingStationID", t.stations.get(0)).put("EndingStationID", t.stations.get(t.last()));
	}

	/* /v2/Rail/{type}/DailyTimetable/OD/{a}/to/{b}/{date}: AdaptorTrainStation.addOneJsonObject reads DailyTrainInfo
	 * {TrainNo, Direction, TrainTypeID}, OriginStopTime {StationName, DepartureTime} and DestinationStopTime
	 * {StationName, ArrivalTime}. Only the trains that stop at a before b */
	JSONArray odTimetable(String a, String b, String date) throws Exception {
		JSONArray array = new JSONArray();
		for (Train t : trains) {
			int i = t.stations.indexOf(a);
			if (i >= 0 && t.stations.indexOf(b) > i)
				array.put(new JSONObject().put("TrainDate", date).put("DailyTrainInfo", trainInfo(t)).put("OriginStopTime", stopTime(t, i))
						.put("DestinationStopTime", stopTime(t, t.stations.indexOf(b))));
		}
		return array;
	}

	/* /v2/Rail/{type}/DailyTimetable/TrainDate/{date}?$filter=TrainNo eq 'N': TrainnoActivity
	 * (AdaptorAlertDialogTrainnoSchedule.setData, findStartStationIndex) reads [0].StopTimes [{StationName,
	 * ArrivalTime, DepartureTime}] */
	JSONArray trainTimetable(String filter, String date) throws Exception {
		String trainNo = match(filter, "TrainNo eq '(.*?)'");
		JSONArray array = new JSONArray();
		for (Train t : trains) {
			if (trainNo != null && !trainNo.equals(t.f[1]))
				continue;
			JSONArray stops = new JSONArray();
			for (int i = 0; i <= t.last(); i++)
				stops.put(stopTime(t, i));
			array.put(new JSONObject().put("TrainDate", date).put("DailyTrainInfo", trainInfo(t)).put("StopTimes", stops));
		}
		return array;
	}

	/* /v2/Air/FIDS/Airport/{Departure|Arrival}/{id}: RealtimeFlightClient.downloadFlightSchedule, merged into the
	 * airport's timetable by AdaptorTrainStation.mergeRealtimeFlightInfo (key AirlineID + FlightNumber). Today's
	 * flights leaving (arriving at) the airport; a late one's remark gives its delay, and its actual time shows once
	 * that time has passed */
	JSONArray flights(boolean departure, String id) throws Exception {
		JSONArray array = new JSONArray();
		int now = BusTimetable.minutes(taipei("HH:mm"));
		for (Train t : trains) {
			if (!t.stations.get(departure ? 0 : t.last()).equals(id))
				continue;
			int leave = t.times.get(0) + t.delay(), land = t.arrival(t.last()) + t.delay();
			String remark = t.delay() > 0 ? "延誤" + t.delay() + "分" : "準時";
			array.put(new JSONObject().put("FlightDate", taipei("yyyy-MM-dd")).put("AirlineID", t.f[2])
					.put("FlightNumber", t.f[1].substring(t.f[2].length())).put("DepartureAirportID", t.stations.get(0))
					.put("ArrivalAirportID", t.stations.get(t.last())).put("ScheduleDepartureTime", BusTimetable.hhmm(t.times.get(0)))
					.put("ScheduleArrivalTime", BusTimetable.hhmm(t.arrival(t.last()))).put("DepartureRemark", remark).put("ArrivalRemark", remark)
					.put("ActualDepartureTime", now >= leave ? BusTimetable.hhmm(leave) : "").put("ActualArrivalTime", now >= land ? BusTimetable.hhmm(land) : ""));
		}
		return array;
	}

	/* getTraSeat.pl?date&startid&endid (booking codes, here the station ids): GetTRAInfo.getAvailableTRASeat reads
	 * [{l: train number, s: seat text}], which AdaptorTrainStation shows; the reserved-seat trains from start to end,
	 * their seats left in words */
	JSONArray traSeat(String start, String end) throws Exception {
		JSONArray array = new JSONArray();
		for (Train t : trains) {
			int i = t.stations.indexOf(start);
			if (t.f[5].equals("-") || i < 0 || t.stations.indexOf(end) <= i)
				continue;
			int seats = Integer.parseInt(t.f[5]);
			array.put(new JSONObject().put("l", t.f[1]).put("s", seats > 20 ? "尚有座位" : seats > 0 ? "座位有限" : "已無座位"));
		}
		return array;
	}

	/* getTrainTicketInfo.pl?lang: TrainDataClient.getTicketInfo reads [0], GetTRAOrderInfo its orderTicketUrl,
	 * queryTicketUrl, referUrl (trainticket.json) and stationList {booking code: station name}, which TrainMapActivity
	 * matches by the station's name */
	JSONArray ticketInfo(String lang) throws Exception {
		JSONObject info = new JSONObject(HostStandIn.read(new File(host.home, "trainticket.json")));
		JSONObject list = new JSONObject();
		for (String[] s : stations.values())
			list.put(s[1] + "-" + s[2], "En".equals(lang) ? s[3] : s[2]);
		return new JSONArray().put(info.put("stationList", list));
	}
}
