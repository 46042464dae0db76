package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

// The route's bus map (RouteStopActivity 地圖): tapping a stop's marker shows the stop's arrival estimate
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BusMapStopEstimateTest {
	@Test
	public void tappedStopShowsItsEstimate() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, new Intent(context, RouteStopActivity.class)
				.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup().get();
		route.onOptionsItemSelected(new RoboMenuItem(R.id.routestopmenu_map));
		Intent map = null;
		// Polls up to 100 times, 50 ms apart; the sleep gives background work time, and idle runs
		// what it posted to the paused main looper.
		for (int i = 0; i < 100 && map == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			map = shadowOf(route).getNextStartedActivity();
		}
		BasicMapDemoActivity mapActivity = Robolectric.buildActivity(BasicMapDemoActivity.class, map).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		StopInfo ximen = (StopInfo) Util.getRouteStopById("tpe10723").get(0);
		// Cleared first, so the inserted estimate is the only one the route has.
		EstimateTimeInfo.clear("tpe10723");
		// 300 seconds is the estimate; the marker should show it as 300 / 60 = "5分".
		EstimateTimeInfo.insertEstimateTime("tpe10723", ximen.stopId, "-1", "2026-12-10 08:00:00", "", 300, null);
		// the tap, as the map hands it to the listener the screen set
		Field markers = GoogleMap.class.getDeclaredField("mMarkers"), listener = GoogleMap.class.getDeclaredField("mOnMarkerClickListener");
		// The marker list and the click listener are private fields of GoogleMap, reached only by
		// reflection.
		markers.setAccessible(true);
		listener.setAccessible(true);
		String shown = null;
		// Marker titles are the stop's position in brackets and its name, so the route's first
		// stop is "[1] ".
		for (Marker marker : (ArrayList<Marker>) markers.get(mapActivity.mMap))
			if (marker.getTitle().equals("[1] " + ximen.name())) {
				((GoogleMap.OnMarkerClickListener) listener.get(mapActivity.mMap)).onMarkerClick(marker);
				// Read after the listener has run, since the snippet is what the tap sets.
				shown = marker.getSnippet();
			}
		assertEquals("5分", shown);
	}
}
