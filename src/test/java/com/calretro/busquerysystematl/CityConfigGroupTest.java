package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.security.Permission;
import java.util.Arrays;

// J1: the city list comes from raw "tpeconfiggroup"; picking a city writes its config (mode 79) and dictionaries
// (80, 81), which the next start reads in place of the shipped config. The handler restarts the app with an exit,
// which the test turns into an exception. The picked city's data set is not installed, so it is downloaded from the
// host (the stand-in) and loaded.
@RunWith(RobolectricTestRunner.class)
public class CityConfigGroupTest {
	@Test
	public void pickedCityReplacesEarlierPickAndItsDataSetIsDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		// An earlier pick (ntp) is stored first, so the test can see the new pick replace it.
		RecentFilterNearStopHint.writeRecentMode("city=ntp,新北市,busntpdb", 79);
		DBResource.readConfig(app, false);
		assertEquals("ntp", Config.cityId.get(0));

		MainActivity.context = app;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.readCityGroupFile();
		// Two groups are read from the file; index 1 is the Taoyuan group.
		assertEquals(2, MainActivity.configGroups.size());
		assertEquals("桃園公車", MainActivity.configGroups.get(1).newAppNameZh);
		// This allows every permission but turns an exit into an exception, so the handler's
		// restart does not end the test's JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Item ids are ConfigGroupItemStartId plus the group index, so +1 picks group 1.
			activity.changeConfigFile(new RoboMenuItem(MainActivity.ConfigGroupItemStartId + 1));
		} finally {
			// Removed even when the exit threw, so no later code runs with exits blocked.
			System.setSecurityManager(null);
		}

		// The restart intent has been started on the application before the exit.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertNotNull(RecentFilterNearStopHint.readRecentMode(80));
		assertNotNull(RecentFilterNearStopHint.readRecentMode(81));
		// Read again as the next start would read it, now giving the picked city.
		DBResource.readConfig(app, false);
		assertEquals("tao", Config.cityId.get(0));
		assertEquals("bustaoyuandb", Config.dbMainFile.get(0));

		hoststandin.HostStandIn host = hoststandin.HostStandIn.start(0);
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {host.address() + "yy*"});
		try {
			// The picked city's data set is not on the device, so it counts as old and must be
			// downloaded.
			assertTrue(Config.getDBOldStatus());
			assertTrue(SettingActivity.downloadDBSync());
		} finally {
			host.stop();
		}
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		// Waits up to 100 × 20 ms for isInitialized.
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		assertEquals(Arrays.asList("tao10010"), ReadBusInfoDB.getRouteId("1"));
	}
}
