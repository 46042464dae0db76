package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The nearest stop to a point and its distance in metres
@RunWith(RobolectricTestRunner.class)
public class NearestStopTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File dir, String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void nearestStopWithDistanceInMetres() throws Exception {
		File city = tmp.newFolder("bustaoyuandb");
		// One route, tao5086, with the two stops below on it.
		write(city, "route", "B,A,5086,tao5086,5086,B,A,5086");
		write(city, "stop", "0,1,tao5086,tao101_1,tao101", "0,2,tao5086,tao102_1,tao102");
		// tao101 lies 0.001 degree of latitude (about 111 m) north of the point, tao102 about 1 km away
		write(city, "stoplocation", "tao101,121.2,Near,25.001,Near@_,Near", "tao102,121.21,Far,25.0,Far@_,Far");
		// The readers keep their data in static fields, so both are emptied before the folder is
		// read.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(city.getPath(), "Zh_tw");

		// A 300 m radius keeps tao101 and drops tao102, which is 0.01 degree of longitude away,
		// about 1 km at latitude 25.
		ArrayList ids = Util.getNearestStopLocation(25.0, 121.2, 300);

		assertEquals(1, ids.size());
		assertEquals("tao101", ids.get(0));
		StopLocation nearest = ReadBusInfoDB.stopLocationIdMap.get("tao101");
		// The search leaves the distance on the StopLocation in the map: 0.001 degree × about
		// 111.3 km per degree gives 111.3 m, within 0.5 m.
		assertEquals(111.3, nearest.distance, 0.5);
	}
}
