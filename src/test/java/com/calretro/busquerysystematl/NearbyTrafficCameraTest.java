package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The main menu's traffic cameras (MainActivity.nearbySight 路況攝影機): the nearby screen shows that tab and lists
// Taipei's shipped camera
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearbyTrafficCameraTest {
	// each row of a nearby list starts a picture task that waits up to 5 s for a Google photo on the process's one
	// serial AsyncTask executor: let the pending ones end, so that the next test's tasks run at once
	@After
	public void endTasks() throws Exception {
		endPictureTasks();
	}

	/**
	 * The serial executor runs tasks in order, so this runnable runs only after every task queued
	 * before it. Its countDown means they have all ended.
	 */
	public static void endPictureTasks() throws Exception {
		Config.enableAPI(false);
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Gives up after 30 s without failing, and the API is switched on again either way.
		done.await(30, TimeUnit.SECONDS);
		Config.enableAPI(true);
	}

	@Test
	public void trafficCameraTabAppearsAndListsTheCamera() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, new Intent(context, NearbyActivity.class)
				.putExtra("lagitude", 25.0443).putExtra("logitude", 121.5367).putExtra("Language", "Zh_tw")
				.putExtra("query", NearbyTypes.AllTypeName[NearbyTypes.trafficIndex]).putExtra("RADIUS", 2000)).setup().get();
		ListView list = (ListView) nearby.findViewById(R.id.lvNearbyTab);
		String shown = "";
		for (int i = 0; i < 100 && !shown.contains("市民大道-建國高架"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// The list may have no adaptor yet, which counts as nothing shown.
			shown = list.getAdapter() == null ? "" : NearStopQueryTest.rows(list);
		}
		assertTrue(shown, shown.contains("市民大道-建國高架"));
		TabHost tabs = (TabHost) nearby.findViewById(R.id.tabHost);
		// The screen opens on the tab of the requested type.
		assertEquals(NearbyTypes.trafficIndex, tabs.getCurrentTab());
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(NearbyTypes.trafficIndex).getVisibility());
	}
}
