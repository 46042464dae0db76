package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection;
import com.google.android.gms.maps.model.LatLng;

import hoststandin.HostStandIn;

import java.net.URL;
import java.util.ArrayList;

// Directions: the screen opens on its spoken-query hint; a planned route to a picked destination, with the Google
// host out of reach, lists 找不到規劃路線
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
		for (int i = 0; i < 100 && !shown.contains("找不到規劃路線"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = NearStopQueryTest.rows(list);
		}
		assertEquals("||找不到規劃路線|", shown);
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
			String walk = at.isEmpty() ? "" : at.get(0).latitude + "," + at.get(0).longitude + " " + at.get(1).latitude + "," + at.get(1).longitude;
			assertEquals("25.0421,121.507 25.04214,121.50799", walk);
			assertEquals("ENDSTOP", list.itemInfo.get(list.getCount() - 1).type);
		} finally {
			host.stop();
		}
	}
}
