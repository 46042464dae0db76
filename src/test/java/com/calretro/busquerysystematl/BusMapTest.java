package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.nearby.NearbyBusPositionTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import hoststandin.HostStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

// The bus map: route 307's menu item "map" opens the map of its stops, which draws the route line from the first stop
// to the last (TDX Shape) and marks the route's buses (TDX RealTimeByFrequency), both from the host stand-in
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BusMapTest {
	/**
	 * getDeclaredField looks only at c itself, so c must be the class that declares the field, not
	 * a subclass.
	 */
	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void routeLineAndBusesOnTheMap() throws Exception {
		// The default time zone and the root are process-wide, so both are saved here and put back
		// in the finally block.
		TimeZone zone = TimeZone.getDefault();
		String root = ApiConfig.motcRoot;
		TimeZone.setDefault(NearbyBusPositionTest.noon());
		HostStandIn host = HostStandIn.start(0);
		try {
			Context context = RuntimeEnvironment.getApplication();
			NearStopQueryTest.loadTaipei(context);
			BusDataClient.setUseHttps(false);
			BusQueryFacade.resetHosts(new String[] {host.address() + "yy*"});
			DownloadEstimateTime.setMOTCRoot("http://" + host.address());

			ActivityController<RouteStopActivity> page = Robolectric.buildActivity(RouteStopActivity.class, new Intent(context, RouteStopActivity.class)
					.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup();
			RouteStopActivity stops = page.get();
			shadowOf(stops).clickMenuItem(R.id.routestopmenu_map);
			Intent intent = null;
			// Up to 100 rounds of 100 ms looper time plus a 50 ms sleep, waiting for the map's
			// intent.
			for (int i = 0; i < 100 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				intent = shadowOf(stops).getNextStartedActivity();
			}
			// the stops page goes to the background as the map opens over it
			page.pause().stop();
			ActivityController<BasicMapDemoActivity> mapPage = Robolectric.buildActivity(BasicMapDemoActivity.class, intent).setup();
			BasicMapDemoActivity map = mapPage.get();
			GoogleMap googleMap = (GoogleMap) field(map, BasicMapDemoActivity.class, "mMap");
			ArrayList<Polyline> lines = (ArrayList<Polyline>) field(googleMap, GoogleMap.class, "mPolylines");
			String titles = "";
			// Waits until there is both a line and a bus marker; titles are rebuilt each round
			// with a leading "|", so a match starts at a title's beginning.
			for (int i = 0; i < 100 && (lines.isEmpty() || !titles.contains("|KKA-307")); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				titles = "";
				for (Marker m : (ArrayList<Marker>) field(googleMap, GoogleMap.class, "mMarkers"))
					titles += "|" + m.getTitle();
			}
			// The message lists the segment count and the markers, so a timeout shows what did
			// arrive.
			assertTrue(lines.size() + " line segments, markers " + titles, !lines.isEmpty() && titles.contains("|KKA-307"));

			// the line, a segment a pair of points, runs from the direction's first stop to its last
			ArrayList<StopInfo> route = Util.getRouteStopById("tpe10723");
			ArrayList<LatLng> from = (ArrayList<LatLng>) field(field(lines.get(0), Polyline.class, "mOptions"), PolylineOptions.class, "mPoints");
			ArrayList<LatLng> to = (ArrayList<LatLng>) field(field(lines.get(lines.size() - 1), Polyline.class, "mOptions"), PolylineOptions.class, "mPoints");
			StopInfo first = null, last = null;
			for (StopInfo s : route)
				if (s.goBack.equals("0")) {
					if (first == null)
						first = s;
					last = s;
				}
			// A tolerance of 1e-6 degree is about 0.1 m.
			assertEquals(first.lat(), from.get(0).latitude, 1e-6);
			assertEquals(first.log(), from.get(0).longitude, 1e-6);
			assertEquals(last.lat(), to.get(to.size() - 1).latitude, 1e-6);
			assertEquals(last.log(), to.get(to.size() - 1).longitude, 1e-6);
			// Both screens are destroyed so their work does not run on into later tests.
			mapPage.pause().stop().destroy();
			page.destroy();
		} finally {
			host.stop();
			ApiConfig.motcRoot = root;
			TimeZone.setDefault(zone);
		}
	}
}
