/*
 * Part of the host stand-in (see HostStandIn): the sub-functions' data files of the maker's host,
 * DownloadBusData/<name>.zip and <name>.version (GetTpeNtpTrafficImageData.downloadTrafficZipFile), zipped from the
 * CSV data when asked; the TDX bike availability /v2/Bike/Availability/City/{City}; the nearby screen's popular
 * types (getPopularType.pl), counted from the same data.
 * Data beside this class: bikestations.csv (bike stations with their docks and bikes now), DownloadBusData/<name>.csv
 * (parking lots parkinglottpe, traffic cameras trafficimage, speed cameras speedcamera, tourism nearbyattraction,
 * nearbyscenicspot, nearbyhotel, nearbyrestaurant, toilets toilet, supermarkets supermarket) in the lines their
 * parsers read, "$host" standing for the stand-in's address.
 */
package hoststandin;

import com.calretro.busquery.util.GPSDistance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadBusData {
	/* the reply to a path, or null for 404 */
	static byte[] answer(HostStandIn host, String name, String path, Map<String, String> q) throws Exception {
		if (path.startsWith("/DownloadBusData/") && path.endsWith(".zip.version")) {
			String csv = csv(host, path.substring(17, path.length() - 12));
			return csv == null ? null : HostStandIn.text(Integer.toHexString(csv.hashCode()));
		}
		if (path.startsWith("/DownloadBusData/") && path.endsWith(".zip")) {
			String file = path.substring(17, path.length() - 4);
			String csv = csv(host, file);
			return csv == null ? null : zip(file + ".csv", csv);
		}
		// Query options such as $top and $filter are ignored here, unlike TDX, which applies them.
		if (path.startsWith("/v2/Bike/Availability/City/"))
			return HostStandIn.text(availability(host, path.substring(27)).toString());
		if ("getPopularType".equals(name))
			return HostStandIn.text(popularTypes(host, q.get("citycode")).toString());
		return null;
	}

	/* the nearby screen's tabs whose places these data hold: the tab's name (NearbyTypes.AllTypeName), its data file
	 * ("$city" standing for the city code) and the field of a place's latitude, its longitude following */
	static final String[][] PLACES = {{"測速照相", "speedcamera", "2"}, {"附近景點", "nearbyattraction", "3"},
			{"觀光景點", "nearbyscenicspot", "3"}, {"旅館民宿", "nearbyhotel", "3"}, {"在地餐廳", "nearbyrestaurant", "3"},
			{"公共廁所", "toilet", "2"}, {"超市", "supermarket", "4"}, {"停車場", "parkinglot$city", "7"},
			{"自行車", "motcbikeimage", "2"}, {"高速公路攝影機", "trafficimage", "2"}};

	/*
	 * getPopularType.pl?citycode&pname&language&ts (NearbyActivity.getPopularNearbyType, the picture above the tabs):
	 * {"result":[header, {"data":[tab name, count, on the map, translate]}, ...]}, a tab's count being how many of its
	 * places lie in the city, within the nearby screen's default radius (1000 m) of one of the city's stops; the names
	 * are the Chinese ones, which the app translates for English ("1"), and no tab opens on the map ("0")
	 */
	static JSONObject popularTypes(HostStandIn host, String city) throws Exception {
		JSONArray result = new JSONArray().put(new JSONObject().put("data", new JSONArray().put("type").put("count").put("onmap").put("translate")));
		for (String[] t : PLACES) {
			int count = 0, f = Integer.parseInt(t[2]);
			for (String[] p : rows(host, t[1].replace("$city", city)))
				for (String[] stop : host.bus.locations.values())
					if (stop[0].startsWith(city) && GPSDistance.GetDistance(Double.parseDouble(p[f]), Double.parseDouble(p[f + 1]),
							Double.parseDouble(stop[3]), Double.parseDouble(stop[1])) <= 1000) {
						count++;
						break;
					}
			result.put(new JSONObject().put("data", new JSONArray().put(t[0]).put("" + count).put("0").put("1")));
		}
		return new JSONObject().put("result", result);
	}

	/* the CSV text of a data file: motcbikeimage is read by BikeDataFetcher.parseBikeData as
	 * cityCode+StationID,name,lat,lon,docks,address; the others are the files of DownloadBusData/ */
	static String csv(HostStandIn host, String name) throws Exception {
		if (name.equals("motcbikeimage")) {
			StringBuilder sb = new StringBuilder();
			for (String[] b : RailAnswers.rows(host, "bikestations.csv", null))
				sb.append(sb.length() == 0 ? "" : "\n").append(b[0] + b[2] + "," + b[3] + "," + b[4] + "," + b[5] + "," + b[6] + "," + b[7]);
			return sb.toString();
		}
		File f = new File(host.home, "DownloadBusData/" + name + ".csv");
		// no blank line: GetTpeNtpTrafficImageData.parseHighwayImage drops the whole list on one
		return f.isFile() ? HostStandIn.read(f).replace("$host", host.address()).trim() : null;
	}

	/* the fields of each line of a data file, none for a file that isn't there */
	static ArrayList<String[]> rows(HostStandIn host, String name) throws Exception {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String csv = csv(host, name);
		for (String line : csv == null ? new String[0] : csv.split("\n"))
			rows.add(line.split(","));
		return rows;
	}

	static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(HostStandIn.text(text));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/* /v2/Bike/Availability/City/{City}: BikeDataFetcher.fetchRealtimeBikes keeps, under its city code + StationID,
	 * AvailableRentBikes, AvailableReturnBikes, ServiceStatus and AvailableRentBikesDetail {GeneralBikes,
	 * ElectricBikes}; the free docks are the docks less the bikes */
	static JSONArray availability(HostStandIn host, String city) throws Exception {
		JSONArray array = new JSONArray();
		for (String[] b : RailAnswers.rows(host, "bikestations.csv", null)) {
			if (!b[1].equals(city))
				continue;
			int general = Integer.parseInt(b[8]), electric = Integer.parseInt(b[9]);
			// ServiceStatus is always 1 (in service) and StationUID and UpdateTime are left out,
			// unlike TDX, which reports each station's own status and update time.
			array.put(new JSONObject().put("StationID", b[2]).put("ServiceStatus", 1).put("AvailableRentBikes", general + electric)
					.put("AvailableReturnBikes", Integer.parseInt(b[6]) - general - electric)
					.put("AvailableRentBikesDetail", new JSONObject().put("GeneralBikes", general).put("ElectricBikes", electric)));
		}
		return array;
	}
}
