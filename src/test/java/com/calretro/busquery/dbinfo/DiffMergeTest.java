package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A diff the server sent for the shipped Taipei data, named by its routecount, merged in at load once marked valid
@RunWith(RobolectricTestRunner.class)
public class DiffMergeTest {

	/**
	 * Reloads the route tables from the folders Config.composeDBDiffFolder gives. A change to the
	 * diff files shows up only after this call.
	 */
	static void load() {
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
	}

	@Test
	public void validDiffRemovesChangesAndAddsLines() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		String db = Config.sqlDBFile.get(0);
		String diff = Config.diffBusFolders.get(0) + Config.dbRouteInfo(db);
		new File(diff).mkdirs();
		try {
			// route: one added line; the last line drops line 1 (262)
			FileUtil.writeLine(diff + "/route", new String[] {"捷運站,總站,999##首都客運,tpe10999,999##Capital Bus,Terminal,MRT Sta.,999", "-1"});
			// stop: "$" + 6-digit line + value sets field 1 (the sequence) of line 0 (307's first stop); two added stops
			FileUtil.writeLine(diff + "/stop", new String[] {"$0000009", "0,1,tpe10999,tpe1001_109990,tpe1001",
					"0,2,tpe10999,tpe1008_109990,tpe1008", "-"});

			// The diff is written but not yet marked valid, so this load ignores it and 262 still
			// resolves.
			load();
			assertEquals(Arrays.asList("tpe10262"), ReadBusInfoDB.getRouteId("262"));

			// Once the diff folder is marked valid, the next load applies it.
			BusQueryFacade.setValidDiffFolder(db, diff);
			load();
			assertNull(ReadBusInfoDB.getRouteId("262"));
			assertEquals(Arrays.asList("tpe10999"), ReadBusInfoDB.getRouteId("999"));
			assertEquals("tpe1001_109990,tpe1008_109990", stopIds("tpe10999"));
			ArrayList stops = Util.getRouteStopById("tpe10723");
			StopInfo first = (StopInfo) stops.get(0);
			StopInfo last = (StopInfo) stops.get(7);
			assertEquals("tpe1003_107230:2", first.stopId + ":" + first.sequenceNo);
			assertEquals("tpe1002_107230:9", last.stopId + ":" + last.sequenceNo);

			// an already merged file "<diff file>_merge" is taken as it is
			FileUtil.writeLine(diff + "/route_merge", new String[] {"萬芳社區,臺北車站,262##大南汽車,tpe10262,262##Danan Bus,Minsheng Community,Taipei Main Station,262"});
			// With route_merge present, the next load takes it as the whole route list instead of
			// applying the route diff. So only 262 remains, and 999 and 307 are gone.
			load();
			assertEquals(Arrays.asList("tpe10262"), ReadBusInfoDB.getRouteId("262"));
			assertNull(ReadBusInfoDB.getRouteId("999"));
			assertNull(ReadBusInfoDB.getRouteId("307"));
		} finally {
			// Deleting the diff folder and reloading gives later tests in the same process the
			// shipped data again.
			FileUtil.delete(Config.diffBusFolders.get(0), true);
			load();
		}
	}

	/**
	 * Joins a route's stop ids with commas, in the order getRouteStopById returns them.
	 */
	static String stopIds(String routeId) {
		String ids = "";
		for (Object o : Util.getRouteStopById(routeId))
			ids += (ids.isEmpty() ? "" : ",") + ((StopInfo) o).stopId;
		return ids;
	}
}
