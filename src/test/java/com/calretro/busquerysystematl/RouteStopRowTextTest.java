package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;

// J3 rows: a -98 estimate shows the time the server kept, a status code its words (hosts: a closed port here)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteStopRowTextTest {
	@Test
	public void keptTimeAndStatusShowInStopRows() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		StopInfo first = (StopInfo) Util.getRouteStopById("tpe10723").get(0);
		StopInfo second = (StopInfo) Util.getRouteStopById("tpe10723").get(1);
		// The estimate store outlives the test, so it is cleared before the rows are inserted and
		// again in finally.
		EstimateTimeInfo.clear("tpe10723");
		// With -98, the row shows the kept text "08:15" exactly as stored.
		EstimateTimeInfo.insertEstimateTime("tpe10723", first.stopId, "-1", "08:15", "", -98, null);
		// With -3, the row shows the status words instead of the stored date.
		EstimateTimeInfo.insertEstimateTime("tpe10723", second.stopId, "-1", "2026-12-10 08:00:00", "", -3, null);

		// Every host call goes to a port nothing listens on, so the rows keep the inserted
		// estimates.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {"127.0.0.1:" + closed.getLocalPort() + "yy*"});
		DownloadEstimateTime.setMOTCRoot("http://127.0.0.1:" + closed.getLocalPort() + "/api/basic");
		try {
			RouteStopActivity activity = Robolectric.buildActivity(RouteStopActivity.class, new Intent(context, RouteStopActivity.class)
					.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			ListView list = (ListView) activity.findViewById(R.id.lvRouteStopDetaiInfo);
			assertEquals("08:15", rowText(list, first.stopId));
			assertEquals("末班已過", rowText(list, second.stopId));
		} finally {
			EstimateTimeInfo.clear("tpe10723");
		}
	}

	/**
	 * Returns null if the stop has no row in the list.
	 */
	static String rowText(ListView list, String stopId) {
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (((StopInfo) list.getAdapter().getItem(p)).stopId.equals(stopId)) {
				android.view.View row = list.getAdapter().getView(p, null, list);
				return ((TextView) row.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain)).getText().toString();
			}
		return null;
	}
}
