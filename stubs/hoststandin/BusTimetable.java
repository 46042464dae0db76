/*
 * Part of the host stand-in (see HostStandIn): the bus timetable. bustimetable.csv beside this class gives, for each
 * route and direction, the first and last departure, the headway, the minutes between stops and the plates that
 * drive it; the route's stops and their positions come from the data sets the stand-in serves (citydb5).
 * Trip k leaves the first stop at first + k * headway, reaches the stop at index i i * stopMinutes later and is
 * driven by plates[k % plates].
 */
package hoststandin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BusTimetable {
	public static class Run {
		public String routeId, direction;
		public int first, last, headway, stopMinutes;
		public String[] plates;

		public int trips() {
			return (last - first) / headway + 1;
		}

		/* minute of the day at which trip k reaches the stop at index i */
		public int arrival(int k, int i) {
			return first + k * headway + i * stopMinutes;
		}

		public String plate(int k) {
			return plates[k % plates.length];
		}
	}

	/* routeId -> the fields of its route line; "routeId,direction" -> stop lines by sequence; locationId -> fields */
	public final HashMap<String, String[]> routes = new HashMap<String, String[]>();
	public final HashMap<String, ArrayList<String[]>> stops = new HashMap<String, ArrayList<String[]>>();
	public final HashMap<String, String[]> locations = new HashMap<String, String[]>();
	public final ArrayList<Run> runs = new ArrayList<Run>();

	BusTimetable(HostStandIn host) throws IOException {
		for (File f : host.raw.listFiles())
			if (f.getName().endsWith(".zip"))
				readDataSet(f);
		File citydb = new File(host.home, "citydb5");
		if (citydb.isDirectory())
			for (File db : citydb.listFiles())
				for (File f : db.listFiles())
					readFile(f.getName(), HostStandIn.read(f));
		for (ArrayList<String[]> list : stops.values())
			Collections.sort(list, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.parseInt(a[1]) - Integer.parseInt(b[1]);
				}
			});
		for (String line : HostStandIn.read(new File(host.home, "bustimetable.csv")).split("\n")) {
			String[] f = line.trim().split(",");
			if (line.startsWith("#") || f.length < 7)
				continue;
			Run r = new Run();
			r.routeId = f[0];
			r.direction = f[1];
			r.first = minutes(f[2]);
			r.last = minutes(f[3]);
			r.headway = Integer.parseInt(f[4]);
			r.stopMinutes = Integer.parseInt(f[5]);
			r.plates = f[6].trim().split(" ");
			runs.add(r);
		}
	}

	void readDataSet(File zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
				readFile(name, new String(HostStandIn.readAll(in), "UTF-8"));
			}
		}
	}

	/* the data set's route, stop and stoplocation files, in the layout ReadBusInfoDB reads */
	void readFile(String name, String text) {
		for (String line : text.split("\n")) {
			String[] f = line.trim().split(",");
			if (name.equals("route") && f.length > 3)
				routes.put(f[3], f);
			else if (name.equals("stop") && f.length > 4) {
				String key = f[2] + "," + f[0];
				if (stops.get(key) == null)
					stops.put(key, new ArrayList<String[]>());
				stops.get(key).add(f);
			} else if (name.equals("stoplocation") && f.length > 3)
				locations.put(f[0], f);
		}
	}

	public Run run(String routeId, String direction) {
		for (Run r : runs)
			if (r.routeId.equals(routeId) && r.direction.equals(direction))
				return r;
		return null;
	}

	/* the stop lines (direction, seq, routeId, stopId, locationId) of a route's direction, by sequence */
	public ArrayList<String[]> stopsOf(String routeId, String direction) {
		ArrayList<String[]> list = stops.get(routeId + "," + direction);
		return list == null ? new ArrayList<String[]>() : list;
	}

	/* the first trip that reaches the stop at index i at or after the given minute of the day, or -1 */
	public static int nextTrip(Run r, int i, int minute) {
		for (int k = 0; k < r.trips(); k++)
			if (r.arrival(k, i) >= minute)
				return k;
		return -1;
	}

	public static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	public static String hhmm(int minute) {
		return String.format("%02d:%02d", minute / 60 % 24, minute % 60);
	}

	/* seconds since midnight, now */
	public static int secondOfDay() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}
}
