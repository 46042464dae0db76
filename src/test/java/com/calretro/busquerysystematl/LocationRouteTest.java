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
}
