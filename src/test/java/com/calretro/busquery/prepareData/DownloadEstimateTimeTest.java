package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadEstimateTimeTest {
	HttpServer server;
	AtomicInteger requests = new AtomicInteger();
	DownloadEstimateTime engine = new DownloadEstimateTime();

	@Before
	public void startHost() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/getEstimateTime.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests.incrementAndGet();
				byte[] body = ("[{\"r\":\"tao5086\",\"s\":\"tao101_1\",\"t\":180,\"p\":\"ABC-123\",\"u\":\"2026-12-10 08:00:0"
						+ requests.get() + "\"}]").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		BusDataClient.setUseHttps(false);
		PrepareDataFacade.setHB("127.0.0.1:" + server.getAddress().getPort() + "yy*");
	}

	@After
	public void stop() {
		engine.terminateScheduledDownloadThread();
		server.stop(0);
		PrepareDataFacade.setHB("");
	}

	void waitFor(int n) throws InterruptedException {
		for (int i = 0; i < 100 && requests.get() < n; i++) Thread.sleep(50);
	}

	@Test
	public void queuedRouteEstimatesReachEstimateTimeInfoAndStopAfterPause() throws Exception {
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		stops.add(new StopInfo("tao5086", "tao101_1", "tao101", "0", 1, -99, "", null));
		engine.scheduleDownloadArrivalInfo("tao", "estimate", 1);
		engine.addRouteIdToQueue(stops);
		for (int i = 0; i < 100 && !DownloadEstimateTime.getDownloadComplete("tao5086"); i++) Thread.sleep(50);

		assertTrue(DownloadEstimateTime.getDownloadComplete(stops));
		assertEquals("180", EstimateTimeInfo.getArrivalTime("tao5086", "tao101_1"));
		assertEquals("ABC-123", EstimateTimeInfo.getEstimateTimeStructure("tao5086", "tao101_1").plateNum);

		waitFor(2);
		assertTrue(requests.get() >= 2);
		engine.pauseDownload();
		Thread.sleep(300);
		int afterPause = requests.get();
		Thread.sleep(2500);
		assertEquals(afterPause, requests.get());
	}

	@Test
	public void mutedRoutesAreNotDownloaded() throws Exception {
		DownloadEstimateTime.setMuteDownloadRoutes("tao5086");
		DownloadEstimateTime.setEnableMuteDownloadRoutes(true);
		try {
			ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
			stops.add(new StopInfo("tao5086", "tao101_1", "tao101", "0", 1, -99, "", null));
			engine.addRouteIdToQueue(stops);
			Thread.sleep(1000);
			assertEquals(0, requests.get());
		} finally {
			DownloadEstimateTime.setEnableMuteDownloadRoutes(false);
			DownloadEstimateTime.setMuteDownloadRoutes("");
		}
	}
}
