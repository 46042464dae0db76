package com.calretro.busquerysystematl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquerysystematl.NearStopQueryTest;
import com.calretro.busquerysystematl.NearbyTrafficCameraTest;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import hoststandin.HostStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

// J12 "where is the bus": the server config's motcroot2 points the MOTC (TDX) root at the host stand-in; the nearby
// screen asks the city's bus positions there and hands them to the map, which, zoomed out, marks the buses of route 307
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearbyBusPositionTest {
	HostStandIn host;
	String root = ApiConfig.motcRoot;
	TimeZone zone = TimeZone.getDefault();

	@After
	public void stop() throws Exception {
		NearbyTrafficCameraTest.endPictureTasks();
		host.stop();
		ApiConfig.motcRoot = root;
		TimeZone.setDefault(zone);
	}

	void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	// a time zone in which the device's clock reads noon now, whenever the test runs: the host stand-in's timetable
	// then has buses on the road
	public static TimeZone noon() {
		return clockAt(12 * 60);
	}

	// a time zone in which the device's clock reads the given minute of the day now
	public static TimeZone clockAt(int minuteOfDay) {
		long offset = (minuteOfDay * 60000L - System.currentTimeMillis() % 86400000L + 86400000L) % 86400000L;
		return new SimpleTimeZone((int) (offset > 12 * 3600000L ? offset - 86400000L : offset), "clock");
	}

	@Test
	public void busPositionsOfTheCityShowOnTheMap() throws Exception {
		TimeZone.setDefault(noon());
		host = HostStandIn.start(0);
		Application app = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());
		StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);

		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showNearbyBusPositionInfo(main, "Zh_tw", stop.name(), stop.lat(), stop.log(), false);
		Intent nearbyIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), nearbyIntent.getComponent().getClassName());
		Activity nearby = Robolectric.buildActivity(NearbyActivity.class, nearbyIntent).setup().get();
		for (int i = 0; i < 100 && !nearby.isFinishing(); i++)
			idle();

		Intent mapIntent = shadowOf(nearby).getNextStartedActivity();
		assertEquals(MapSearchActivity.class.getName(), mapIntent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(MapSearchActivity.class, mapIntent).setup().get();
		Field fMap = MapSearchActivity.class.getDeclaredField("mMap");
		fMap.setAccessible(true);
		Field fMarkers = GoogleMap.class.getDeclaredField("mMarkers");
		fMarkers.setAccessible(true);
		String titles = "";
		for (int i = 0; i < 100 && !titles.contains("307\nKKA-307"); i++) {
			idle();
			GoogleMap googleMap = (GoogleMap) fMap.get(map);
			titles = "";
			if (googleMap != null) {
				// zoomed out as the screen's hint asks, the map shows the buses a few stops away
				if (i == 10)
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stop.lat(), stop.log()), 14));
				for (Marker m : (ArrayList<Marker>) fMarkers.get(googleMap))
					titles += m.getTitle() + "|";
			}
		}
		assertTrue(titles, titles.contains("307\nKKA-307"));
	}
}
