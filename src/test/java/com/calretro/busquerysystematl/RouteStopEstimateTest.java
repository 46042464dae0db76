package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

// J3: the stops of a route; the estimate engine's answer for one stop shows as minutes in that stop's row
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteStopEstimateTest {
	@Test
	public void estimateFromHostShowsInStopRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		File busDir = new File(Config.rootBusPath);
		busDir.mkdirs();
		DBResource.extractZipFile(context, Config.dbMainFile.get(0), busDir.getCanonicalPath());
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		final StopInfo stop = (StopInfo) Util.getRouteStopById("tpe10723").get(0);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = ex.getRequestURI().getPath().equals("/cgi-bin/getEstimateTime.pl")
						? ("[{\"r\":\"tpe10723\",\"s\":\"" + stop.stopId + "\",\"t\":300,\"p\":\"\",\"u\":\"2026-12-10 08:00:00\"}]").getBytes("UTF-8")
						: new byte[0];
				ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {"127.0.0.1:" + server.getAddress().getPort() + "yy*"});
		DownloadEstimateTime.setMOTCRoot("http://127.0.0.1:" + server.getAddress().getPort() + "/api/basic");
		try {
			RouteStopActivity activity = Robolectric.buildActivity(RouteStopActivity.class, new Intent(context, RouteStopActivity.class)
					.putExtra("RouteID", "tpe10723").putExtra("Language", "Zh_tw")).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.lvRouteStopDetaiInfo);
			String shown = "";
			for (int i = 0; i < 100 && !shown.equals("5分"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				for (int p = 0; p < list.getAdapter().getCount(); p++)
					if (((StopInfo) list.getAdapter().getItem(p)).stopId.equals(stop.stopId)) {
						android.view.View row = list.getAdapter().getView(p, null, list);
						// the default row style shows the minutes in a circle: the number, then its unit
						shown = ((TextView) row.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain)).getText().toString()
								+ ((TextView) row.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub)).getText();
					}
			}
			assertEquals("5分", shown);
		} finally {
			server.stop(0);
		}
	}
}
