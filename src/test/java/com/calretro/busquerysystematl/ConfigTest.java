package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	// the start: DBResource reads the shipped city config, installResource extracts the data sets it names
	@Test
	public void readsShippedCityConfig() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The shipped config names two cities, the bus data set and the MRT one.
		DBResource.readConfig(context, true);

		assertEquals(Arrays.asList("tpe", "tmr"), Config.cityId);
		assertEquals(Arrays.asList("bustaipeidb", "bustaipeimrtdb"), Config.dbMainFile);
		assertEquals(20, Config.RefreshTime);
		// Each data set's path is the files directory, "/bus/", then its dbMainFile name.
		assertEquals(context.getFilesDir().getAbsolutePath() + "/bus/bustaipeidb", Config.sqlDBFile.get(0));
		assertEquals(context.getPackageName(), Config.pName);
		assertNotNull(Config.downloadEstimateTime);
		// getIdentifier returns 0 when there is no such resource, so > 0 means the raw file is
		// shipped.
		assertTrue(context.getResources().getIdentifier(Config.introMainFile, "raw", context.getPackageName()) > 0);
		assertTrue(context.getResources().getIdentifier(Config.newmenuitemMainFile, "raw", context.getPackageName()) > 0);

		File busDir = new File(Config.rootBusPath);
		// The extraction target must exist before the zip files are unpacked into it.
		busDir.mkdirs();
		for (int i = 0; i < Config.dbMainFile.size(); i++) {
			DBResource.extractZipFile(context, Config.dbMainFile.get(i), busDir.getCanonicalPath());
			assertTrue(new File(Config.sqlDBFile.get(i) + "/stop").exists());
			// the counts the downloaded-DB check compares with routecount.txt
			assertEquals(SettingActivity.countDBInfo(Config.sqlDBFile.get(i)), Config.dbRouteInfo(Config.sqlDBFile.get(i)));
		}
	}

	// a config the server pushed (mode 77) is used, but the city it is keyed by stays the one of the user's config
	@Test
	public void pushedConfigWinsButSourceCityStays() {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, false);
		// A pushed config changes both the city and the refresh time.
		RecentFilterNearStopHint.writeRecentMode("city=ntp,新北市,busntpdb\nrefreshtime=15", 77);

		DBResource.readConfig(context, false);
		assertEquals("ntp", Config.cityId.get(0));
		assertEquals("busntpdb", Config.dbMainFile.get(0));
		assertEquals(15, Config.RefreshTime);
		// The source city is still read from the user's config, not from the pushed one.
		assertEquals("tpe", Config.readSourceCityId(context));
		// Deleted so later reads fall back to the user's config.
		RecentFilterNearStopHint.deleteSettingFile(77);
	}

	// dbinfo / dbdiff name the data sets that have a new version on the server
	@Test
	public void serverDBInfoMarksNewDataSet() throws Exception {
		DBResource.readConfig(RuntimeEnvironment.getApplication(), false);
		// Only bustaipeidb is marked new; "1" is kept as mFinished.
		Config.updateDBStatus(new JSONArray("[\"bustaipeidb\"]"), "1");
		// busother is not a data set of this config, so the diff status stays false.
		Config.updateDBDiffStatus(new JSONArray("[\"busother\"]"));

		assertTrue(Config.getDBStatus());
		assertTrue(Config.getDBAllStatus());
		assertFalse(Config.getDBDiffStatus());
		assertEquals("1", Config.mFinished);
		// The status is static, so it is cleared again for the tests that follow.
		Config.clearDBStatus();
		assertFalse(Config.getDBStatus());
	}
}
