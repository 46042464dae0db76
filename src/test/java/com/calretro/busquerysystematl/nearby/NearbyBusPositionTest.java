package com.calretro.busquerysystematl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowEventAndMotcSourceType;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

// J12 "where is the bus": the server config's motcroot2 points the MOTC (TDX) root at this machine; the nearby
// screen asks the city's bus positions there and hands them to the map, which marks bus ABC-123 of route 307
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearbyBusPositionTest {
	HttpServer server;
	volatile String positionPath = null;
	StopInfo stop;
	String root = ApiConfig.motcRoot;

	@After
	public void stop() {
		server.stop(0);
		ApiConfig.motcRoot = root;
	}

	void reply(HttpExchange ex, String text) throws java.io.IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	@Test
	public void busPositionsOfTheCityShowOnTheMap() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String host = "127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/cgi-bin/getDownloadParameter.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, "{\"showads\":\"0\",\"motcroot2\":\"http://" + host + "/api/basic\"}");
			}
		});
		server.createContext("/api/basic/v2/Bus/RealTimeByFrequency/City/Taipei", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				positionPath = ex.getRequestURI().getPath();
				reply(ex, "[{\"PlateNumb\":\"ABC-123\",\"RouteID\":\"10723\",\"Direction\":0,\"Speed\":20,\"Azimuth\":90,\"BusPosition\":{\"PositionLat\":"
						+ stop.lat() + ",\"PositionLon\":" + stop.log() + "}}]");
			}
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		HostList.resetfile();
		HostList.write(host);
		RecentHpt.resetfile();
		RecentHpt.writeRecentLanguage("http");
		RecentHpt.setHpt();
		DBResource.readConfigAndNewVersion(app);
		DBResource.initialKernel(app, "Zh_tw");
		new ShowEventAndMotcSourceType().downloadConfigOnly(app, "Zh_tw", "");
		// the package check of the config download clears the DB: load the installed folder again
		ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);

		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showNearbyBusPositionInfo(main, "Zh_tw", stop.name(), stop.lat(), stop.log(), false);
		Intent nearbyIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), nearbyIntent.getComponent().getClassName());
		Activity nearby = Robolectric.buildActivity(NearbyActivity.class, nearbyIntent).setup().get();
		for (int i = 0; i < 100 && !nearby.isFinishing(); i++)
			idle();
		assertEquals("/api/basic/v2/Bus/RealTimeByFrequency/City/Taipei", positionPath);

		Intent mapIntent = shadowOf(nearby).getNextStartedActivity();
		assertEquals(MapSearchActivity.class.getName(), mapIntent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(MapSearchActivity.class, mapIntent).setup().get();
		Field fMap = MapSearchActivity.class.getDeclaredField("mMap");
		fMap.setAccessible(true);
		Field fMarkers = GoogleMap.class.getDeclaredField("mMarkers");
		fMarkers.setAccessible(true);
		String titles = "";
		for (int i = 0; i < 100 && !titles.contains("ABC-123"); i++) {
			idle();
			GoogleMap googleMap = (GoogleMap) fMap.get(map);
			titles = "";
			if (googleMap != null)
				for (Marker m : (ArrayList<Marker>) fMarkers.get(googleMap))
					titles += m.getTitle() + "|";
		}
		assertTrue(titles, titles.contains("307\nABC-123"));
	}
}
