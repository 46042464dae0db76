package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.nearby.NearbyBusPositionTest;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import hoststandin.HostStandIn;

import java.time.Duration;
import java.util.TimeZone;

// J4: the "nearby stops" tile's query (type 1, NearStop) at a point about 50 m from 士林官邸 opens NearStopActivity
// listing that stop
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearStopQueryTest {
	// the app's own start steps for the shipped city, with the hosts pointed at a closed port on this machine
	static void loadTaipei(Context context) throws Exception {
		// Binding port 0 takes a free port, and closing it leaves nothing listening there, so host
		// requests are refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		loadTaipei(context, "127.0.0.1:" + closed.getLocalPort());
	}

	// the same with the hosts at the given "address:port" (the host stand-in), over http
	public static void loadTaipei(Context context, String host) throws Exception {
		HostList.resetfile();
		HostList.write(host);
		RecentHpt.resetfile();
		RecentHpt.writeRecentLanguage("http");
		RecentHpt.setHpt();
		DBResource.readConfigAndNewVersion(context);
		DBResource.initialKernel(context, "Zh_tw");
		// Waits at most 2 s (100 × 20 ms) and does not fail on timeout.
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
	}

	// then the stand-in's config applied: its package check clears the DB, so the installed folder is loaded again
	public static void loadTaipeiWithConfig(Context context, String host) throws Exception {
		loadTaipei(context, host);
		new ShowEventAndMotcSourceType().downloadConfigOnly(context, "Zh_tw", "");
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
	}

	/**
	 * Depth-first text of a view. Each TextView, buttons and edit fields included, adds its text
	 * and a "|", visible or not. Other leaves add nothing.
	 */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += texts(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/**
	 * Each row is built afresh with getView(i, null, lv), and rows follow each other with no
	 * separator.
	 */
	static String rows(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += texts(lv.getAdapter().getView(i, null, lv));
		return s;
	}

	@Test
	public void nearStopQueryOpensNearStopActivityWithTheStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		loadTaipei(context);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();

		new QueryTask().doQuery(main, main, 1, DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop").toString(), 25.0945, 121.5311, "Zh_tw");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NearStopActivity.class.getName(), started.getComponent().getClassName());

		NearStopActivity nearStop = Robolectric.buildActivity(NearStopActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String shown = rows((ListView) nearStop.findViewById(R.id.lvShowInfoDetaiInfo));
		assertTrue(shown, shown.contains("士林官邸"));
		assertTrue(shown, shown.contains("紅5"));
	}

	// J4: the "nearest bus" tile's query (type 1, NearestBus) at 忠孝復興 opens ArrivalTimeActivity, whose row of route
	// 307 towards 市政府 shows the estimate the host gives for that stop
	@Test
	public void nearestBusQueryShowsTheHostsEstimate() throws Exception {
		// The default zone is swapped for this test and put back in finally, so later tests keep
		// the machine's zone.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(NearbyBusPositionTest.noon());
		HostStandIn host = HostStandIn.start(0);
		try {
			Context context = RuntimeEnvironment.getApplication();
			loadTaipei(context, host.address());
			Activity main = Robolectric.buildActivity(Activity.class).setup().get();
			new QueryTask().doQuery(main, main, 1, DefaultIntention.getDefautIntention("最近一班公車何時來", "NearestBus").toString(), 25.04148, 121.54383, "Zh_tw");
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(ArrivalTimeActivity.class.getName(), started.getComponent().getClassName());

			ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, started).setup().get();
			ListView list = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
			String row = "";
			int seconds = 0;
			// The estimate moves with the clock. Each pass idles 100 ms of looper time, sleeps 50
			// ms and works the expected seconds out again.
			for (int i = 0; i < 100 && !shows(row, seconds); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				seconds = RouteStopEstimateTest.nextBus(host.bus, "tpe10723", "0", "tpe1006_107230")[0];
				// Only the row of stop tpe1006_107230 counts, and the last such row is kept.
				for (int p = 0; p < list.getAdapter().getCount(); p++)
					if (((StopInfo) list.getAdapter().getItem(p)).stopId.equals("tpe1006_107230"))
						row = texts(list.getAdapter().getView(p, null, list));
			}
			assertTrue(row + " at " + seconds + " s", shows(row, seconds) && row.contains("307"));
		} finally {
			host.stop();
			TimeZone.setDefault(zone);
		}
	}

	// the row starts with the estimate's text; the host worked it out a few seconds before now
	static boolean shows(String row, int seconds) {
		// The host's estimate can be up to about 10 s old, so for 120 the texts for 120 and 130
		// both pass. A negative value must match exactly.
		return row.startsWith(ShowDetailInfo.convertEstimateTime(seconds, "tpe10723") + "|")
				|| seconds >= 0 && row.startsWith(ShowDetailInfo.convertEstimateTime(seconds + 10, "tpe10723") + "|");
	}
}
