package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

// Directions: the screen opens on its spoken-query hint; a planned route to a picked destination, with the Google
// host out of reach, lists 找不到規劃路線; on the host stand-in (Google's directions from its bus timetable) it lists
// the plan
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LocationRouteTest {
	@Test
	public void directionsOpenOnHintAndShowNoRouteOnEmptyAnswer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		Config.enableAPI(null); // as MainActivity's start does; the notification services of other tests turn it off
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showLocationRoute(main, "Zh_tw", "臺北車站", 25.04622, 121.51735, null, null);
		LocationRouteActivity route = Robolectric.buildActivity(LocationRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) route.findViewById(R.id.lvLocationRouteDetaiInfo);
		TextView hint = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvAdaptorDirectionInstructionHint);
		assertTrue(hint.getHint().toString().contains("台北火車站到宜蘭"));

		route.findViewById(R.id.edLocationRouteDestination).performClick();
		Intent picked = new Intent().putExtra("ShortAddress", "市政府").putExtra("lagitude", 25.04087).putExtra("logitude", 121.56527);
		shadowOf(route).receiveResult(shadowOf(route).getNextStartedActivity(), Activity.RESULT_OK, picked);
		String shown = "";
		// The route request runs off the main thread while the main looper is paused, so each pass
		// waits 50 ms and idles it, for up to 5 s in all.
		for (int i = 0; i < 100 && !shown.contains("找不到規劃路線"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = NearStopQueryTest.rows(list);
		}
		// rows joins every text view with "|", so the whole list is this one no-route text among
		// empty views.
		assertEquals("||找不到規劃路線|", shown);
	}

	/**
	 * Polls up to 100 times, 50 ms apart, idling the paused main looper each time. It returns
	 * quietly on timeout, so the assertion after it is what fails.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// as replaceTime shows Google's zh-TW time of a minute of the day (上午12:05 stays 12:05)
	static String shown(int minute) {
		// Only hour 0 becomes 12. Other hours stay 24-hour and minutes past a day wrap: 5 gives
		// 12:05, 785 gives 13:05 and 1445 gives 12:05.
		return (minute / 60 % 24 == 0 ? 12 : minute / 60 % 24) + String.format(":%02d", minute % 60);
	}

	// 路線規劃 from 西門 as the main menu opens it, on the stand-in: the destination 市政府 picked from the stops lists
	// the plan's times (307's next trip at 西門 after the 2-minute walk), 出發地點, the walk, bus 307 from 西門 to 市政府,
	// the last walk and 目的地; tapping the 307 row opens route 307's page
	@Test
	public void directionsFromXimenToCityHallTakeBus307() throws Exception {
		HostStandIn host = HostStandIn.start(0);
		try {
			Context context = RuntimeEnvironment.getApplication();
			NearStopQueryTest.loadTaipei(context, host.address());
			Config.enableAPI(null);
			Activity main = Robolectric.buildActivity(Activity.class).setup().get();
			ShowDetailInfo.showLocationRoute(main, "Zh_tw", "西門", 25.0421, 121.5070, null, null);
			LocationRouteActivity route = Robolectric.buildActivity(LocationRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			route.findViewById(R.id.edLocationRouteDestination).performClick();
			Intent pick = shadowOf(route).getNextStartedActivity();
			ChoosePlaceActivity choose = Robolectric.buildActivity(ChoosePlaceActivity.class, pick).setup().get();
			ListView places = (ListView) choose.findViewById(R.id.lvChoosePlaceDetaiInfo);
			((EditText) choose.findViewById(R.id.edChoosePlaceKeyword)).setText("市政府");
			// The keyword search answers later; wait until its first place is 市政府, the one picked
			// next.
			idleUntil(() -> places.getAdapter().getCount() > 0 && ((PlaceInfo) places.getAdapter().getItem(0)).placeName.equals("市政府"));
			// Read before the pick, so the minute the plan was asked for lies between now and the
			// clock read after the list fills.
			int now = BusTimetable.secondOfDay() / 60;
			places.performItemClick(null, 0, 0);
			idleUntil(() -> choose.isFinishing());
			shadowOf(route).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

			ListView list = (ListView) route.findViewById(R.id.lvLocationRouteDetaiInfo);
			idleUntil(() -> NearStopQueryTest.rows(list).contains("目的地"));
			String shown = NearStopQueryTest.rows(list);
			BusTimetable.Run r = host.bus.run("tpe10723", "0");
			String expected = "";
			// Try each minute the plan may have been worked out at. If none matches, expected
			// keeps the last minute's text and the assertion shows the difference.
			for (int minute = now; minute <= BusTimetable.secondOfDay() / 60; minute++) {
				// The first trip at 西門 at or after the 2-minute walk, or the next day's first trip
				// when none is left. The plan starts 2 minutes earlier, so a bus at 14:10 gives
				// 14:08-14:31.
				int k = BusTimetable.nextTrip(r, 0, minute + 2), leave = (k < 0 ? r.first + 24 * 60 : r.arrival(k, 0)) - 2;
				expected = "|" + shown(leave) + "-" + shown(leave + 23) + "(6.1 公里,23 分鐘)|||";
				if (shown.startsWith(expected))
					break;
			}
			assertEquals(expected + "|出發地點|西門||" + "|1. 步行 (100 公尺,2 分鐘)|步行到西門||" + "|2. 搭乘 307 (6.0 公里,21 分鐘)|從 西門 到 市政府|往市政府|"
					+ "|3. 步行 (0 公尺,0 分鐘)|步行到市政府||" + "美食景點搜索按這裡|目的地|市政府||", shown);

			// Position 3 is the bus row, after the plan's header, 出發地點 and the first walk.
			list.performItemClick(null, 3, 3);
			Intent page = shadowOf(route).getNextStartedActivity();
			assertEquals(RouteStopActivity.class.getName() + " tpe10723", page.getComponent().getClassName() + " " + page.getStringExtra("RouteID"));
		} finally {
			host.stop();
		}
	}

	// the stand-in's walk → bus → walk plan from 西門 to 市政府, read by QueryDirection.parseJson and listed by
	// AdaptorDirection: the first walking row's coordinates (from the origin to the stop 西門) stand among the plan's
	// step locations, and the rows go on past it to 目的地
	@Test
	public void walkingRowKeepsItsCoordinates() throws Exception {
		HostStandIn host = HostStandIn.start(0);
		try {
			URL url = new URL("http://" + host.address() + "/maps/api/directions/json?origin=25.0421,121.5070&destination=25.04087,121.56527&mode=transit&language=zh-TW&transit_mode=bus");
			QueryDirection query = new QueryDirection("Zh_tw");
			QueryDirection.directionRouteInfoList = query.parseJson(new String(url.openStream().readAllBytes(), "UTF-8"));
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AdaptorDirection list = new AdaptorDirection(activity, activity, query.toString(), "Zh_tw");
			ArrayList<LatLng> at = list.itemInfo.get(0).stepLocations;
			// An empty step list gives "", so the assertion fails with a readable difference
			// instead of an index error.
			String walk = at.isEmpty() ? "" : at.get(0).latitude + "," + at.get(0).longitude + " " + at.get(1).latitude + "," + at.get(1).longitude;
			// Doubles print without trailing zeros, so the origin 121.5070 reads 121.507.
			assertEquals("25.0421,121.507 25.04214,121.50799", walk);
			assertEquals("ENDSTOP", list.itemInfo.get(list.getCount() - 1).type);
		} finally {
			host.stop();
		}
	}
}
