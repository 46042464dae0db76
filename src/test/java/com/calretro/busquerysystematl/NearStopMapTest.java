package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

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

// The maps of the nearby-stops screen (NearStopActivity, opened about 50 m from 士林官邸): its 地圖 item, and a stop's
// 地圖 item
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearStopMapTest {
	/**
	 * Runs the NearStop query from a blank Activity and builds the screen it starts. The idle lets
	 * its list fill.
	 */
	static NearStopActivity openNearStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// Type 1 with the near-stop intention, at a point about 50 m from 士林官邸.
		new QueryTask().doQuery(main, main, 1, DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop").toString(), 25.0945, 121.5311, "Zh_tw");
		NearStopActivity nearStop = Robolectric.buildActivity(NearStopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return nearStop;
	}

	static MainNearStopActivity openMap(Intent intent) throws Exception {
		// Fails with the class name first if the intent starts another screen.
		assertEquals(MainNearStopActivity.class.getName(), intent.getComponent().getClassName());
		MainNearStopActivity map = Robolectric.buildActivity(MainNearStopActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	// 地圖 opens the near-stop map there, which marks the stop (its platform "A")
	@Test
	public void mapItemShowsTheNearStopsOnTheMap() throws Exception {
		NearStopActivity nearStop = openNearStops();
		nearStop.onOptionsItemSelected(new RoboMenuItem(R.id.routelistmenu_map));
		MainNearStopActivity map = openMap(shadowOf(nearStop).getNextStartedActivity());
		// The map keeps its markers in a private list, which reflection reads so each marker's
		// snippet can be checked.
		Field f = GoogleMap.class.getDeclaredField("mMarkers");
		f.setAccessible(true);
		String platforms = "";
		for (Marker marker : (ArrayList<Marker>) f.get(map.showNearbyTransferRouteMap.mMap))
			platforms += marker.getSnippet();
		// Exactly one marker, platform A; another marker would lengthen the string.
		assertEquals("A", platforms);
	}

	// the stop's own map is labelled with the stop's name
	@Test
	public void stopMapIsLabelledWithTheStopName() throws Exception {
		NearStopActivity nearStop = openNearStops();
		ListView list = (ListView) nearStop.findViewById(R.id.lvShowInfoDetaiInfo);
		// Row 0 must be 士林官邸 for the label check below.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShowOneStopActivity stop = Robolectric.buildActivity(ShowOneStopActivity.class, shadowOf(nearStop).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		stop.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_map));
		assertEquals("士林官邸", openMap(shadowOf(stop).getNextStartedActivity()).showNearbyTransferRouteMap.mShowCenter);
	}
}
