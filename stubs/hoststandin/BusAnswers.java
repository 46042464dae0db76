/*
 * Part of the host stand-in (see HostStandIn): the bus answers of the maker's host, computed from BusTimetable and
 * the clock. Each method names the caller whose parser it answers.
 */
package hoststandin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class BusAnswers {
	/* the reply to /cgi-bin/<name>.pl or to another path, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		if ("getEstimateTime".equals(name))
			return HostStandIn.text(estimateTime(host.bus, q.get("routeid")).toString());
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
}
