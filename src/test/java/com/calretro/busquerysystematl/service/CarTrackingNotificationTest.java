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
			// The strict < keeps the earlier stop of the route when two stops are equally far from
			// the bus.
			if (nearest == null || GPSDistance.GetDistance(si.lat(), si.log(), bus.lat, bus.log) < GPSDistance.GetDistance(nearest.lat(), nearest.log(), bus.lat, bus.log))
				nearest = si;
		}
		CarTracking.add("tpe10723", bus.plateNum);
		// Under Robolectric startService only records the intent, so the test takes that intent
		// and runs onCreate and onStartCommand (start id 1) itself.
		CarTrackingNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<CarTrackingNotification> controller = Robolectric.buildService(CarTrackingNotification.class, intent).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The only tracked bus gets the id one above startNotificationID.
		int notifyId = CarTrackingNotification.startNotificationID + 1;
		assertTrue(shadowOf(nm).getNotification(notifyId) != null);
		// The title is 307, then 即將抵達, then the nearest stop's name, with no space in between.
		assertEquals("307 即將抵達" + nearest.name(), shadowOf(shadowOf(nm).getNotification(notifyId)).getContentTitle().toString());
		controller.destroy();
	}

	@Test
	public void busWithoutPositionDoesNotStopAnotherBusGetOffAlarm() throws Exception {
		TimeZone.setDefault(NearbyBusPositionTest.noon());
		host = HostStandIn.start(0);
		Application app = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());

		// get-off alarms as the car-info dialog stores them: one for a bus on the road within 100 km of its stop, one
		// for a bus that sends no position now, which the service goes through first
		BusLocationInfo bus = (BusLocationInfo) PrepareDataFacade.getBusLocation("tpe10723").get(0);
		StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);
		// The alarm key after route and plate is :name@@stopId@@visit:lat:log:range, with a range
		// of 100000公尺, the 100 km named above.
		String target = ":" + stop.name() + "@@" + stop.stopId + "@@" + stop.visit + ":" + stop.lat() + ":" + stop.log() + ":100000公尺";
		String missing = null;
		// readBusArrivalStop does not keep the order of adding, so plates XYZ-1000, XYZ-1001, ...
		// are tried until the bus without a position comes first. startsWith is needed because the
		// stored key ends with the value, as in :100000.
		for (int n = 0; missing == null || !CarTracking.readBusArrivalStop().keySet().iterator().next().startsWith(missing); n++) {
			// Clears both alarms of the previous try.
			CarTracking.deleteSettingFile();
			CarTracking.add("tpe10723:" + bus.plateNum + target, "100000");
			missing = "tpe10723:XYZ-" + (1000 + n) + target;
			CarTracking.add(missing, "100000");
		}
		CarTrackingNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<CarTrackingNotification> controller = Robolectric.buildService(CarTrackingNotification.class, intent).create().startCommand(0, 1);

		// the alarm of the bus on the road went off and was removed; the other waits for a position
		assertEquals("[" + missing + ":100000]", CarTracking.readBusArrivalStop().keySet().toString());
		controller.destroy();
	}
}
