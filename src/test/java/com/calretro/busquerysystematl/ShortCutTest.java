package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.List;

// J16 app shortcuts: for Taipei (no city-only entries) the first four general functions, ranked by function id; the
// "bus routes" shortcut passes through the widget by-pass screen and the route screen to the route search
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShortCutTest {
	/**
	 * For Taipei the dynamic shortcuts are the four general functions, each with its function id
	 * as both rank and id.
	 */
	@Test
	public void shortcutsForTaipeiOpenRouteSearch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		NearStopQueryTest.loadTaipei(context);

		ShortCut.createShortCutMenu(context, "Zh_tw");
		List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		String labels = "";
		ShortcutInfo busRoutes = null;
		for (ShortcutInfo s : shortcuts) {
			labels += s.getRank() + ":" + s.getShortLabel() + ",";
			if (s.getId().equals("15"))
				busRoutes = s;
		}
		// Each entry is "rank:label," in the order getDynamicShortcuts returns them, trailing
		// comma included.
		assertEquals("11:常用站牌,12:最近一班車,14:附近站牌地圖,15:公車路線,", labels);

		Activity bypass = Robolectric.buildActivity(WidgetByPassActivity.class, busRoutes.getIntent()).setup().get();
		Intent next = null;
		// The by-pass screen starts the next screen later, not during setup. Polling gives it up
		// to 100 rounds of 100 ms looper time plus 50 ms real sleep. If nothing starts, next stays
		// null and the next assertion throws.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			next = shadowOf(bypass).getNextStartedActivity();
		}
		assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
		Activity routeStop = Robolectric.buildActivity(RouteStopActivity.class, next).setup().get();
		// The route screen starts the route search as soon as it is set up, with no idling needed.
		assertEquals(RouteInputActivity.class.getName(), shadowOf(routeStop).getNextStartedActivity().getComponent().getClassName());
	}
}
