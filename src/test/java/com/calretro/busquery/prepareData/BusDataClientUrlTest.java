package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// How a request to the host is put together: stored host/path tokens decoded, the day token appended, scheme by setting
@RunWith(RobolectricTestRunner.class)
public class BusDataClientUrlTest {

	@After
	public void reset() {
		BusDataClient.setUseHttps(false);
	}

	static String dayToken() {
		SimpleDateFormat f = new SimpleDateFormat("MMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "&tk=" + (Integer.parseInt(f.format(new Date())) ^ 269549585);
	}

	@Test
	public void routeMapRequestCarriesDecodedPathAndDayToken() throws Exception {
		final String[] seen = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				seen[0] = ex.getRequestURI().toString();
				byte[] body = "map307.png".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			BusDataClient.setUseHttps(false);
			BusQueryFacade.resetHosts(new String[] {"127xx*0aa+0bb-1:" + server.getAddress().getPort() + "yy*"});
			String before = dayToken();
			String answer = PrepareDataFacade.getRouteMapOrScheduleUrl("tpe10723", "307", "0");
			String after = dayToken();

			assertEquals("map307.png", answer);
			String prefix = "/cgi-bin/getRouteMapOrScheduleUrl.pl?routeid=tpe10723&type=0&routename=307";
			assertTrue(seen[0], seen[0].equals(prefix + before) || seen[0].equals(prefix + after));
		} finally {
			server.stop(0);
		}

		// the same stored address, by the https setting
		BusDataClient.setUseHttps(true);
		assertEquals("https://127.0.0.1:80/cgi-bin/a.pl", BusQueryFacade.dec("127xx*0aa+0bb-1:80yy*cgi-binzz*a.pl"));
		BusDataClient.setUseHttps(false);
		assertEquals("http://127.0.0.1:80/cgi-bin/a.pl", BusQueryFacade.dec("127xx*0aa+0bb-1:80yy*cgi-binzz*a.pl"));
	}
}
