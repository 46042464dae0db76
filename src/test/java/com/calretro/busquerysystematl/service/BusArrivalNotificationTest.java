package com.calretro.busquerysystematl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.ArrivalTimeActivity;
import com.calretro.busquerysystematl.NearStopQueryTest;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopEstimateTest;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalNotification;
import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import hoststandin.HostStandIn;

// J7: arrival alarms on two stops of 307 with the host stand-in's estimates: the alarm whose bus is further away than
// its minutes gets an "N minutes" notification and stays, the one whose bus is within its minutes alerts and is
// dropped. Before the first or after the last bus an alarm neither notifies nor alerts. N and which case holds come
// from the stand-in's timetable and the clock.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BusArrivalNotificationTest {
	HostStandIn host;

	@After
	public void stop() {
		// Stops the scheduled downloader, which otherwise keeps fetching from the stopped host in
		// later tests.
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		host.stop();
	}

	@Test
	public void alarmNotifiesMinutesOrAlertsWhenBusIsNear() throws Exception {
		host = HostStandIn.start(0);
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		NearStopQueryTest.loadTaipei(app, host.address());
		Config.RefreshTime = 1; // the estimate downloader re-fetches queued routes every second

		// the stop whose bus is furthest away, and another whose bus comes in a minute or more
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tpe10723");
		StopInfo far = null, near = null, none = null;
		int farSeconds = -1, nearSeconds = -1;
		for (StopInfo si : stops) {
			// Element 0 is the seconds to the next bus at that stop; negative means no bus is to
			// come.
			int seconds = RouteStopEstimateTest.nextBus(host.bus, "tpe10723", si.goBack, si.stopId)[0];
			if (seconds < 0)
				none = si;
			// The furthest stop wins, and on equal seconds the first one found stays.
			if (seconds > farSeconds) {
				far = si;
				farSeconds = seconds;
			}
		}
		for (StopInfo si : stops) {
			int seconds = RouteStopEstimateTest.nextBus(host.bus, "tpe10723", si.goBack, si.stopId)[0];
			// The nearest stop that is still a minute or more away, other than far.
			if (si != far && seconds >= 60 && (near == null || seconds < nearSeconds)) {
				near = si;
				nearSeconds = seconds;
			}
		}
		// farSeconds ≥ 180 keeps the far alarm at least 1 minute (180 s: 3 − 2 = 1). At 600 s the
		// alarm is 8 minutes and the bus 10 minutes away, so it only notifies. At 90 s the near
		// alarm is 2 minutes and the bus within it, so it alerts.
		boolean busesRun = farSeconds >= 180 && near != null;
		if (busesRun) {
			BusArrivalTimeStop.add(far.stopId + ":tpe10723", "" + (farSeconds / 60 - 2));
			BusArrivalTimeStop.add(near.stopId + ":tpe10723", "" + (nearSeconds / 60 + 1));
		} else
			BusArrivalTimeStop.add(none.stopId + ":tpe10723", "30");

		BusArrivalNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<BusArrivalNotification> controller = Robolectric.buildService(BusArrivalNotification.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int notifyId = BusArrivalNotification.startNotificationID + 1;
		// Waits for the far alarm's notification. Without buses it waits for the route's estimates
		// to finish downloading instead.
		for (int i = 0; i < 100 && (busesRun ? shadowOf(nm).getNotification(notifyId) == null : !DownloadEstimateTime.getDownloadComplete("tpe10723")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// One refresh run by hand, then idle, so its notification and dialog are posted before the
		// checks.
		controller.get().refresh();
		shadowOf(Looper.getMainLooper()).idle();

		if (!busesRun) {
			assertNull(shadowOf(nm).getNotification(notifyId));
			assertEquals(1, BusArrivalTimeStop.readBusArrivalStop().size());
		} else {
			// the host worked the estimate out a few seconds after farSeconds was
			String title = shadowOf(shadowOf(nm).getNotification(notifyId)).getContentTitle().toString();
			// The host's estimate comes seconds later than farSeconds, so the minute may be one
			// less: 600 s reads 10 or 9.
			assertTrue(title, title.equals("307 : " + farSeconds / 60 + "分鐘後抵達" + far.name())
					|| title.equals("307 : " + (farSeconds / 60 - 1) + "分鐘後抵達" + far.name()));
			// Only the far alarm is kept, because the near alarm was dropped after it alerted.
			assertEquals("[" + far.stopId + ":tpe10723]", BusArrivalTimeStop.readBusArrivalStop().keySet().toString());
			String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
			assertTrue(message, message.contains(near.name()) && message.contains("後到站"));
		}
		controller.destroy();
	}

	// an alarm with the pop-up window while the app may not draw over other apps: the notice explains it and its
	// button opens the permission's settings screen
	@Test
	public void popupAlarmWithoutOverlayPermissionAsksForIt() throws Exception {
		host = HostStandIn.start(0);
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		NearStopQueryTest.loadTaipei(app, host.address());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);

		new AdaptorArrivalNotification().clickBusStopArrivalNotification(activity, activity, "Zh_tw", stop, (ArrivalTimeActivity) null);
		AlertDialog minutes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((android.widget.RadioGroup) minutes.findViewById(R.id.rgShowOverlay)).check(R.id.rbShowOverlay0);
		ListView list = (ListView) minutes.findViewById(R.id.lvStopScheduleArrivalTimeList);
		// The minutes list's row 2 is tapped, which sets the alarm.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TextView text = (TextView) notice.findViewById(R.id.tvAdaptorConfirmText);
		assertTrue(text.getText().toString().startsWith("請開啟允許顯示在其它應用程式上層權限"));
		notice.findViewById(R.id.btnAdaptorConfirm).performClick();
		// The settings screen is started for a result, so the intent is read from that queue.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
}
