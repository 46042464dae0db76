package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import hoststandin.HostStandIn;

// J3 fares: route 307 is one of the host config's fare routes, so its page has the Fare menu; the fare list from the
// host stand-in shows, for boarding at the first stop, each later stop with the ticket types and prices of its fare
// table (stubs/hoststandin/busfare.csv)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteFareTest {
	@Test
	public void fareMenuListsLaterStopsWithTheirFares() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostStandIn host = HostStandIn.start(0);
		try {
			// As in a new process, the settings paths follow this run's files folder.
			DBResource.readConfig(app, true);
			NearStopQueryTest.loadTaipei(app, host.address());
			new ShowEventAndMotcSourceType().downloadConfigOnly(app, "Zh_tw", "");
			// the package check of the config download clears the DB: load the installed folder again
			ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
			for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
				Thread.sleep(20);
			RouteStopActivity activity = Robolectric.buildActivity(RouteStopActivity.class, new Intent(app, RouteStopActivity.class)
					.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup().get();
			shadowOf(activity).clickMenuItem(R.id.routestopmenu_busfare);
			ListView list = null;
			// The fare dialog opens later, so poll up to 100 passes until its list exists.
			for (int i = 0; i < 100 && list == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				Dialog dialog = ShadowDialog.getLatestDialog();
				list = dialog == null ? null : (ListView) dialog.findViewById(R.id.lvAdaptorFareInfo);
			}

			String expected = "";
			// Every stop after the first in direction 0 gets one line for each tpe10723 line of
			// busfare.csv. The line holds its second field, the third trimmed after a $, then the
			// stop's name, with stops in the route's order.
			for (Object o : Util.getRouteStopById("tpe10723"))
				if (((StopInfo) o).goBack.equals("0") && ((StopInfo) o).sequenceNo > 1)
					for (String line : HostStandIn.read(new File(host.home, "busfare.csv")).split("\n"))
						if (line.startsWith("tpe10723,"))
							expected += line.split(",")[1] + "|$" + line.split(",")[2].trim() + "|" + ((StopInfo) o).name() + "|\n";
			String shown = "";
			for (int p = 0; p < list.getAdapter().getCount(); p++)
				shown += RouteStopEstimateTest.visibleTexts(list.getAdapter().getView(p, null, list)) + "\n";
			assertEquals(expected, shown);
		} finally {
			host.stop();
		}
	}
}
