package com.calretro.busquerysystematl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

// J7: an alarm "3 minutes before 307 reaches the stop": the service queues the route's estimates on the host,
// notifies "10 minutes", and once the bus is 2 minutes away alerts and drops the alarm
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BusArrivalNotificationTest {
	HttpServer server;
	volatile String estimateQuery = null;
	AtomicInteger estimateRequests = new AtomicInteger();
	volatile int seconds = 600;
	String stopId;

	@After
	public void stop() {
		Config.downloadEstimateTime.terminateScheduledDownloadThread();
		server.stop(0);
	}

	void reply(HttpExchange ex, String text) throws java.io.IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	@Test
	public void alarmNotifiesThenAlertsWhenBusIsNear() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/getEstimateTime.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				estimateQuery = ex.getRequestURI().getRawQuery();
				estimateRequests.incrementAndGet();
				reply(ex, "[{\"r\":\"tpe10723\",\"s\":\"" + stopId + "\",\"t\":" + seconds + ",\"p\":\"ABC-123\",\"u\":\"2026-12-10 08:00:00\"}]");
			}
		});
		server.createContext("/cgi-bin/getDownloadParameter.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, "{\"showads\":\"0\"}");
			}
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		HostList.resetfile();
		HostList.write("127.0.0.1:" + server.getAddress().getPort());
		RecentHpt.resetfile();
		RecentHpt.writeRecentLanguage("http");
		RecentHpt.setHpt();
		DBResource.readConfigAndNewVersion(app);
		Config.RefreshTime = 1; // the estimate downloader re-fetches queued routes every second
		DBResource.initialKernel(app, "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(2);
		stopId = stop.stopId;

		BusArrivalTimeStop.add(stopId + ":tpe10723", "3");
		BusArrivalNotification.startService("Zh_tw", app);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<BusArrivalNotification> controller = Robolectric.buildService(BusArrivalNotification.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int notifyId = BusArrivalNotification.startNotificationID + 1;
		for (int i = 0; i < 100 && shadowOf(nm).getNotification(notifyId) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertEquals("307 : 10分鐘後抵達" + stop.name(), shadowOf(shadowOf(nm).getNotification(notifyId)).getContentTitle().toString());

		// the next estimates, then the refresh timer's run: the bus is 2 minutes away
		seconds = 120;
		int n = estimateRequests.get();
		for (int i = 0; i < 100 && estimateRequests.get() < n + 2; i++)
			Thread.sleep(50);
		controller.get().refresh();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(estimateQuery.startsWith("routeid=tpe10723"));
		assertEquals(0, BusArrivalTimeStop.readBusArrivalStop().size());
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message, message.contains(stop.name()) && message.contains("後到站"));
		controller.destroy();
	}
}
