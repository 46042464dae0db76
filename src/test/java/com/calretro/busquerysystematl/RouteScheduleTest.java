package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

// J3 schedules of route 307 on the host stand-in: the Timetable menu opens BusScheduleActivity with each direction's
// departures of the day; the head line's departure dialog shows each stop's time of the next departure's trip.
// Expected values come from the stand-in's timetable.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteScheduleTest {
	/**
	 * Loads the config and the Taipei data pointed at the given host, then opens RouteStopActivity
	 * on the route in Zh_tw.
	 */
	static RouteStopActivity routePage(Application app, HostStandIn host, String routeId) throws Exception {
		DBResource.readConfig(app, true);
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());
		return Robolectric.buildActivity(RouteStopActivity.class, new Intent(app, RouteStopActivity.class)
				.putExtra("RouteID", routeId).putExtra("Language", "Zh_tw")).setup().get();
	}

	static Intent clickTimetableMenu(RouteStopActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.routestopmenu_schedule);
		Intent started = null;
		// The schedule is fetched off the main thread, so this polls up to 60 rounds. It returns
		// null if nothing started, which the no-timetable test relies on.
		for (int i = 0; i < 60 && (started == null || started.getComponent() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// In PAUSED mode idleFor only advances the looper clock; the real sleep gives
			// background threads time to run.
			Thread.sleep(50);
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void timetableMenuShowsBothDirectionsDepartures() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostStandIn host = HostStandIn.start(0);
		try {
			Intent started = clickTimetableMenu(routePage(app, host, "tpe10723"));
			assertEquals(BusScheduleActivity.class.getName(), started.getComponent().getClassName());
			BusScheduleActivity schedule = Robolectric.buildActivity(BusScheduleActivity.class, started).setup().get();
			// The WebView was loaded with Base64-encoded data, so it is decoded before the text is
			// searched.
			String html = new String(Base64.decode(shadowOf((WebView) schedule.findViewById(R.id.wvBusSchedule)).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
			assertTrue(html, html.contains("起站:</span>西門") && html.contains("訖站:</span>市政府"));
			for (String direction : new String[] {"0", "1"}) {
				BusTimetable.Run r = host.bus.run("tpe10723", direction);
				// Each trip's time at stop 0 of this direction must appear somewhere on the page.
				for (int k = 0; k < r.trips(); k++)
					assertTrue(direction + " " + k, html.contains(BusTimetable.hhmm(r.arrival(k, 0))));
			}
		} finally {
			host.stop();
		}
	}

	// a route the stand-in's timetable doesn't hold: no page opens, the app says it found no timetable
	@Test
	public void timetableMenuOfARouteWithoutTimetableSaysSo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostStandIn host = HostStandIn.start(0);
		try {
			// Drops every run of this route from the host's timetable, so the host has no
			// timetable for it.
			host.bus.runs.removeIf(r -> r.routeId.equals("tpe15605"));
			// Null because no started activity shows up within the polling rounds.
			assertEquals(null, clickTimetableMenu(routePage(app, host, "tpe15605")));
			assertEquals("查無排班表", ShadowToast.getTextOfLatestToast());
		} finally {
			host.stop();
		}
	}

	@Test
	public void headLineShowsEachStopsTimeOfTheNextDeparture() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostStandIn host = HostStandIn.start(0);
		try {
			RouteStopActivity activity = routePage(app, host, "tpe10723");
			TextView head = (TextView) activity.findViewById(R.id.tvRouteStopDirection);
			// Waits up to 100 rounds for the head line to be filled in before it is clicked.
			for (int i = 0; i < 100 && !head.getText().toString().startsWith("今日首班"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			head.performClick();
			AlertDialog dialog = ShowCarInfoLogTest.waitForDialog(R.id.lvAdaptorStopSchedule);
			ListView list = (ListView) dialog.findViewById(R.id.lvAdaptorStopSchedule);

			// the departure the dialog opens on: the next one from now, else the day's last
			BusTimetable.Run r = host.bus.run("tpe10723", "0");
			Date now = new Date();
			// Minute of the day, e.g. 08:30 gives 510. A negative result means no trip is left
			// today, so the day's last trip is used.
			int k = BusTimetable.nextTrip(r, 0, now.getHours() * 60 + now.getMinutes());
			k = k < 0 ? r.trips() - 1 : k;
			ArrayList<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
			// One time per stop, in stop order. The list comparison checks both the order and the
			// count.
			for (int i = 0; i < host.bus.stopsOf("tpe10723", "0").size(); i++)
				expected.add(BusTimetable.hhmm(r.arrival(k, i)));
			for (int p = 0; p < list.getAdapter().getCount(); p++)
				shown.add(((AdaptorStopScheduleList.StopScheduleInfo) list.getAdapter().getItem(p)).arrivalTime);
			assertEquals(expected, shown);
		} finally {
			host.stop();
		}
	}

	// the weekday the stop schedule asks the host for: a Sunday is 0 also where the locale's week starts on Monday
	@Test
	public void stopScheduleWeekdayOfASundayInAMondayFirstLocale() {
		// The default locale is JVM-wide, so it is restored in finally to keep other tests
		// unaffected.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.UK);
		try {
			// 2024-06-02 is a Sunday, and Locale.UK starts the week on Monday.
			assertEquals("0", AdaptorBusStop.getWeekDay("2024-06-02"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
