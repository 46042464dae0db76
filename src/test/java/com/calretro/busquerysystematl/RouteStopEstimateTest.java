package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

// J3: the stops of route 307 with the host stand-in: each direction's first/last bus and headway line, and the
// estimate in a stop's row, as the stand-in works them out from its timetable and the clock
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteStopEstimateTest {
	/*
	 * By the stand-in's timetable and the clock: {seconds until the next bus reaches the stop (-1 before the first bus
	 * leaves, -3 after the last one passed), that trip}
	 */
	public static int[] nextBus(BusTimetable bus, String routeId, String direction, String stopId) {
		BusTimetable.Run r = bus.run(routeId, direction);
		ArrayList<String[]> stops = bus.stopsOf(routeId, direction);
		int i = 0;
		// Stops at the first stop whose index 3 holds the id. It throws if the stop is not on the
		// direction.
		while (!stops.get(i)[3].equals(stopId))
			i++;
		int now = BusTimetable.secondOfDay();
		// Rounds seconds up to whole minutes. For example, 30 000 s gives minute 500, and 30 001 s
		// gives 501, so a bus due earlier in the current minute is skipped.
		int k = BusTimetable.nextTrip(r, i, (now + 59) / 60);
		// The before-first-bus check comes before the no-trip-left check; r.first is in minutes,
		// hence × 60.
		return new int[] {now < r.first * 60 ? -1 : k < 0 ? -3 : r.arrival(k, i) * 60 - now, k};
	}

	/* the stop of a route's direction whose next bus is furthest away, so its estimate keeps its trip for a while */
	public static String furthestStop(BusTimetable bus, String routeId, String direction) {
		String stopId = null;
		// Ties keep the earlier stop. When every stop is -3, the first stop is returned.
		for (String[] stop : bus.stopsOf(routeId, direction))
			if (stopId == null || nextBus(bus, routeId, direction, stop[3])[0] > nextBus(bus, routeId, direction, stopId)[0])
				stopId = stop[3];
		return stopId;
	}

	/* the start of a stop row's visible texts for an estimate */
	static String shown(int seconds) {
		// Below 30 s shows the arriving words. Otherwise the whole minutes are shown, at least 1:
		// 59 s gives "1|分|", 150 s gives "2|分|".
		return seconds == -1 ? "未發車|" : seconds == -3 ? "末班已過|" : seconds < 30 ? "即將進站|" : Math.max(1, seconds / 60) + "|分|";
	}

	/**
	 * Walks the view tree depth-first, skipping hidden views along with their children. Each
	 * non-empty text is followed by "|".
	 */
	static String visibleTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		String s = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += visibleTexts(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/* waits for the row of the stop to show its estimate; the row text */
	static String row(ListView list, BusTimetable bus, String routeId, String direction, String stopId) throws Exception {
		String row = "";
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			for (int p = 0; p < list.getAdapter().getCount(); p++)
				if (((StopInfo) list.getAdapter().getItem(p)).stopId.equals(stopId))
					row = visibleTexts(list.getAdapter().getView(p, null, list));
			// the host worked the estimate out a few seconds before now
			int seconds = nextBus(bus, routeId, direction, stopId)[0];
			// The 10 s allowance applies only to real times, since -1 and -3 are codes. The row is
			// returned even if it never matched, leaving the caller to assert.
			if (row.startsWith(shown(seconds)) || seconds >= 0 && row.startsWith(shown(seconds + 10)))
				break;
		}
		return row;
	}

	@Test
	public void estimatesAndFirstLastBusLineOfBothDirections() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);

		HostStandIn host = HostStandIn.start(0);
		BusDataClient.setUseHttps(false);
		// The same host serves both the bus hosts and the MOTC root.
		BusQueryFacade.resetHosts(new String[] {host.address() + "yy*"});
		DownloadEstimateTime.setMOTCRoot("http://" + host.address());
		try {
			RouteStopActivity activity = Robolectric.buildActivity(RouteStopActivity.class, new Intent(context, RouteStopActivity.class)
					.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.lvRouteStopDetaiInfo);
			for (String direction : new String[] {"0", "1"}) {
				// Direction 1 is reached by the button, so direction 0 must be checked first.
				if (direction.equals("1"))
					activity.findViewById(R.id.btnRouteStopToDeparture).performClick();
				String stopId = furthestStop(host.bus, "tpe10723", direction);
				String row = row(list, host.bus, "tpe10723", direction, stopId);
				// Recomputed after the wait, with the same tolerance that row() used.
				int seconds = nextBus(host.bus, "tpe10723", direction, stopId)[0];
				assertTrue(direction + ": " + row + " at " + seconds + " s", row.startsWith(shown(seconds)) || seconds >= 0 && row.startsWith(shown(seconds + 10)));

				BusTimetable.Run r = host.bus.run("tpe10723", direction);
				assertEquals("今日首班" + BusTimetable.hhmm(r.first) + "/末班" + BusTimetable.hhmm(r.last) + " 目前每隔" + r.headway + "分發車",
						((TextView) activity.findViewById(R.id.tvRouteStopDirection)).getText().toString());
			}
		} finally {
			host.stop();
		}
	}
}
