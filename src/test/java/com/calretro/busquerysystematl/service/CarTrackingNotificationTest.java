package com.calretro.busquerysystematl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.NearStopQueryTest;
import com.calretro.busquerysystematl.nearby.NearbyBusPositionTest;
import com.calretro.busquerysystematl.recentinfo.CarTracking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import hoststandin.HostStandIn;

import java.util.TimeZone;

// J8: tracking a bus of route 307: the server config's motcroot2 points the MOTC (TDX) root at the host stand-in, the
// service asks the route's bus positions there and notifies the stop the tracked bus is nearest to
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarTrackingNotificationTest {
	HostStandIn host;
	String root = ApiConfig.motcRoot;
	TimeZone zone = TimeZone.getDefault();

	@After
	public void stop() {
		host.stop();
		ApiConfig.motcRoot = root;
		TimeZone.setDefault(zone);
	}

	@Test
	public void trackedBusNotifiesItsNearestStop() throws Exception {
		TimeZone.setDefault(NearbyBusPositionTest.noon());
		host = HostStandIn.start(0);
		Application app = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());

		// what the car-info dialog's "track this bus" button does for a plate number of a bus on the road
		BusLocationInfo bus = (BusLocationInfo) PrepareDataFacade.getBusLocation("tpe10723").get(0);
		StopInfo nearest = null;
		for (Object o : ReadStopInfo.getStopInfoByRouteId("tpe10723")) {
			StopInfo si = (StopInfo) o;
			if (nearest == null || GPSDistance.GetDistance(si.lat(), si.log(), bus.lat, bus.log) < GPSDistance.GetDistance(nearest.lat(), nearest.log(), bus.lat, bus.log))
				nearest = si;
		}
		CarTracking.add("tpe10723", bus.plateNum);
		CarTrackingNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<CarTrackingNotification> controller = Robolectric.buildService(CarTrackingNotification.class, intent).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int notifyId = CarTrackingNotification.startNotificationID + 1;
		assertTrue(shadowOf(nm).getNotification(notifyId) != null);
		assertEquals("307 即將抵達" + nearest.name(), shadowOf(shadowOf(nm).getNotification(notifyId)).getContentTitle().toString());
		controller.destroy();
	}
}
