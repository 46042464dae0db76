/*
 * Part of the host stand-in (see HostStandIn): the sub-functions' data files of the maker's host,
 * DownloadBusData/<name>.zip and <name>.version (GetTpeNtpTrafficImageData.downloadTrafficZipFile), zipped from the
 * CSV data when asked; the TDX bike availability /v2/Bike/Availability/City/{City}.
 * Data beside this class: bikestations.csv (bike stations with their docks and bikes now), DownloadBusData/<name>.csv
 * (parking lots parkinglottpe, traffic cameras trafficimage) in the lines their parsers read, "$host" standing for
 * the stand-in's address.
 */
package hoststandin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
		if (path.startsWith("/v2/Bike/Availability/City/"))
			return HostStandIn.text(availability(host, path.substring(27)).toString());
		return null;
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
			array.put(new JSONObject().put("StationID", b[2]).put("ServiceStatus", 1).put("AvailableRentBikes", general + electric)
					.put("AvailableReturnBikes", Integer.parseInt(b[6]) - general - electric)
					.put("AvailableRentBikesDetail", new JSONObject().put("GeneralBikes", general).put("ElectricBikes", electric)));
		}
		return array;
	}
}
