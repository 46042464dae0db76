package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

// J2: typing a route name lists the matching routes; a click opens the route's stops (hosts: a closed port here).
// A typed plate lists the routes that bus drove, with its days, from the host stand-in's timetable.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteSearchTest {
	@Test
	public void typedRouteNameListsRouteAndClickOpensItsStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		// Unpacks the main DB archive into the bus path before ReadBusInfoDB reads it.
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		// Initialisation finishes asynchronously; this waits at most 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);

		// Opening and closing a socket yields a port nothing listens on, so every host call fails
		// and the list comes from the local DB alone.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {"127.0.0.1:" + closed.getLocalPort() + "yy*"});
		RouteInputActivity activity = Robolectric.buildActivity(RouteInputActivity.class,
				new Intent(context, RouteInputActivity.class).putExtra("Language", "Zh_tw")).setup().get();
		((EditText) activity.findViewById(R.id.edRouteInputRouteName)).setText("307");
		// Runs the work that the text change posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.lvRouteInputDetaiInfo);
		int position = -1;
		// If several rows match, the last match wins; position stays -1 if none match.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof RouteInfo && "tpe10723".equals(((RouteInfo) list.getAdapter().getItem(i)).routeId))
				position = i;
		assertTrue(position >= 0);
		// getView builds the row directly, without needing the list to be laid out.
		android.view.View row = list.getAdapter().getView(position, null, list);
		assertEquals("307", ((TextView) row.findViewById(R.id.tvAdaptorRouteListRouteName)).getText().toString().trim());

		list.performItemClick(row, position, position);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("tpe10723", next.getStringExtra("RouteID"));
	}

	@Test
	public void typedPlateListsTheRoutesItDrove() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		HostStandIn host = HostStandIn.start(0);
		try {
			NearStopQueryTest.loadTaipei(context, host.address());
			BusTimetable.Run run = host.bus.run("tpe10262", "0");
			RouteInputActivity activity = Robolectric.buildActivity(RouteInputActivity.class,
					new Intent(context, RouteInputActivity.class).putExtra("Language", "Zh_tw")).setup().get();
			((EditText) activity.findViewById(R.id.edRouteInputRouteName)).setText(run.plate(0));
			shadowOf(Looper.getMainLooper()).idle();
			activity.findViewById(R.id.btnRouteInputPlateNum).performClick();
			ListView list = (ListView) activity.findViewById(R.id.lvRouteInputDetaiInfo);
			// Polls until the first row is a RouteInfo whose departureEng starts with "P:", the
			// mark the plate result carries here.
			for (int i = 0; i < 100 && !(list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof RouteInfo
					&& ((RouteInfo) list.getAdapter().getItem(0)).departureEng.startsWith("P:")); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}

			assertEquals(1, list.getAdapter().getCount());
			assertEquals("tpe10262", ((RouteInfo) list.getAdapter().getItem(0)).routeId);
			// it drove the route yesterday, whatever the hour now
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);
			String extra = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvAdaptorRouteListRouteNameExtra)).getText().toString();
			assertTrue(extra, extra.startsWith("車號: " + run.plate(0) + " 日期: ") && extra.contains(new SimpleDateFormat("MM/dd").format(yesterday.getTime())));
		} finally {
			host.stop();
		}
	}

	// a route that runs today shows no weekday note in the list, also on a device whose week starts on Monday
	@Test
	public void routeRunningTodayHasNoWeekdayNoteInMondayFirstLocale() {
		Locale locale = Locale.getDefault();
		// Both the locale and Config.cityId are static, so they are saved here and restored in
		// finally.
		ArrayList<String> cityId = Config.cityId;
		try {
			Locale.setDefault(Locale.UK);
			Config.cityId = new ArrayList<String>(Arrays.asList("tpe"));
			Config.setShowOperateWeekday("@tpe@0");
			// ISO weekday in UTC+8, where 1 is Monday and 7 is Sunday; e.g. a Sunday gives "7".
			String today = "" + java.time.LocalDate.now(java.time.ZoneOffset.ofHours(8)).getDayOfWeek().getValue();
			assertEquals("", AdaptorSearchRouteList.getWeekdayName("Zh_tw", today));
		} finally {
			Locale.setDefault(locale);
			Config.cityId = cityId;
			Config.setShowOperateWeekday("@@7");
		}
	}
}
