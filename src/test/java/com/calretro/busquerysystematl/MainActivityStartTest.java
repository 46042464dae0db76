package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

// the start job: the launcher's Activity reaches its main screen with the shipped city's data installed and the config
// of the host stand-in applied. The data layer's package check (pname not the maker's) clears the in-memory DB when
// the config is fetched, so the installed folder is loaded again as WaitForDBInitialTask does.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityStartTest {
	@Test
	public void launcherActivityInstallsCityAndShowsMainScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		hoststandin.HostStandIn host = hoststandin.HostStandIn.start(0);
		try {
			Activity activity = launch(context, host);
			// the scrolling line shows the config's message
			String message = new org.json.JSONObject(hoststandin.HostStandIn.read(new File(host.home, "config.json"))).getString("msgbustw");
			assertEquals(message, ((TextView) activity.findViewById(R.id.tvTrafficAccidentSrc)).getText().toString());
		} finally {
			host.stop();
		}
	}

	// the launcher's start, with the host settings pointing at the stand-in, until the config download has run
	static Activity launch(Context context, hoststandin.HostStandIn host) throws Exception {
		// a new process: the settings files' paths are those of this run's files folder
		DBResource.readConfig(context, true);
		Config.resetfile();
		StartApp.write(context, "hostlist.txt", host.address());
		StartApp.write(context, "recentHttp.txt", "http");
		StartApp.write(context, "nextserver.txt", "0");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		// Cleared first, so the wait below ends on this launch's config download and not on a flag
		// left by an earlier test.
		ShowEventAndMotcSourceType.bInitialized = false;
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Up to 200 passes, each idling 50 ms of looper time and sleeping 50 ms, about 10 s of
		// real time at most.
		for (int i = 0; i < 200 && !ShowEventAndMotcSourceType.bInitialized; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}

		assertTrue(ShowEventAndMotcSourceType.bInitialized);
		assertTrue(ShowEventAndMotcSourceType.bSourceTypeInitialized);
		assertTrue(new File(Config.sqlDBFile.get(0), "route").exists());
		// The config's package check emptied the in-memory DB, so load the installed folder again
		// before reading routes.
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++) {
			Thread.sleep(20);
		}
		// Route name 307 maps to exactly one id.
		assertEquals(Arrays.asList("tpe10723"), ReadBusInfoDB.getRouteId("307"));
		assertEquals("台北公車", activity.getActionBar().getTitle().toString());
		TextView busRoute = (TextView) activity.findViewById(R.id.tvMainBusRoute);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMainBusRoute).getVisibility());
		assertTrue(busRoute.getText().length() > 0);
		return activity;
	}
}
