package com.calretro.busquerysystematl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;

// J8: tracking bus ABC-123 of route 307: the server config's motcroot2 points the MOTC (TDX) root at this machine,
// the service asks the route's bus positions there and notifies the stop the bus is nearest to
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarTrackingNotificationTest {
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

	@Test
	public void trackedBusNotifiesItsNearestStop() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String host = "127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/cgi-bin/getDownloadParameter.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, "{\"showads\":\"0\",\"motcroot2\":\"http://" + host + "/api/basic\"}");
			}
		});
		server.createContext("/api/basic/v2/Bus/RealTimeByFrequency/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				positionPath = ex.getRequestURI().getPath();
				reply(ex, "[{\"PlateNumb\":\"ABC-123\",\"Direction\":0,\"Speed\":20,\"Azimuth\":90,\"BusPosition\":{\"PositionLat\":"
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
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);
		assertEquals("0", stop.goBack);

		// what the car-info dialog's "track this bus" button does for a plate number
		CarTracking.add("tpe10723", "ABC-123");
		CarTrackingNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<CarTrackingNotification> controller = Robolectric.buildService(CarTrackingNotification.class, intent).create().startCommand(0, 1);

		assertEquals("/api/basic/v2/Bus/RealTimeByFrequency/City/Taipei/307", positionPath);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int notifyId = CarTrackingNotification.startNotificationID + 1;
		assertTrue(shadowOf(nm).getNotification(notifyId) != null);
		assertEquals("307 即將抵達" + stop.name(), shadowOf(shadowOf(nm).getNotification(notifyId)).getContentTitle().toString());
		controller.destroy();
	}
}
