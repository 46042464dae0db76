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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;

// J2: typing a route name lists the matching routes; a click opens the route's stops (hosts: a closed port here)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteSearchTest {
	@Test
	public void typedRouteNameListsRouteAndClickOpensItsStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);

		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {"127.0.0.1:" + closed.getLocalPort() + "yy*"});
		RouteInputActivity activity = Robolectric.buildActivity(RouteInputActivity.class,
				new Intent(context, RouteInputActivity.class).putExtra("Language", "Zh_tw")).setup().get();
		((EditText) activity.findViewById(R.id.edRouteInputRouteName)).setText("307");
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.lvRouteInputDetaiInfo);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof RouteInfo && "tpe10723".equals(((RouteInfo) list.getAdapter().getItem(i)).routeId))
				position = i;
		assertTrue(position >= 0);
		android.view.View row = list.getAdapter().getView(position, null, list);
		assertEquals("307", ((TextView) row.findViewById(R.id.tvAdaptorRouteListRouteName)).getText().toString().trim());

		list.performItemClick(row, position, position);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("tpe10723", next.getStringExtra("RouteID"));
	}
}
