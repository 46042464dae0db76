package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

// J8 driving log: today's log of bus ABC-123 on route 307 from the host's getCarInfo lists the stop it passed
// with the time, under the plate number and "today's driving log"
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShowCarInfoLogTest {
	@Test
	public void todaysDrivingLogOfPlateNumber() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		NearStopQueryTest.loadTaipei(context);
		final StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);
		final String[] query = new String[1];

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/getCarInfo.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				query[0] = ex.getRequestURI().getRawQuery();
				byte[] body = ("{\"l\":[],\"n\":0,\"p\":\"ABC-123\",\"car\":[{\"id\":\"" + stop.stopId.split("_")[0].substring(3) + "\",\"s\":\"" + stop.sequenceNo
						+ "\",\"t\":\"08:05\",\"d\":\"" + stop.goBack + "\"}]}").getBytes("UTF-8");
				// the host sends this reply gzipped
				java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
				java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(gz);
				z.write(body);
				z.close();
				body = gz.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {"127.0.0.1:" + server.getAddress().getPort() + "yy*"});
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ShowCarInfoLog log = new ShowCarInfoLog(activity, activity, "Zh_tw");
			log.setPlateNum("ABC-123");
			log.showCarLog(stop, 0, null);
			// the latest dialog is the progress dialog until the log arrives
			AlertDialog dialog = null;
			for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(R.id.lvStopScheduleArrivalTimeList) == null); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}

			assertTrue(query[0], query[0].startsWith("routeid=tpe10723&platenum=ABC-123"));
			assertEquals("ABC-123\n今天行車記錄", ((TextView) dialog.findViewById(R.id.tvCarInfoDialogTitle)).getText().toString());
			ListView list = (ListView) dialog.findViewById(R.id.lvStopScheduleArrivalTimeList);
			String rows = "";
			for (int p = 0; p < list.getAdapter().getCount(); p++) {
				CarInfo info = (CarInfo) list.getAdapter().getItem(p);
				rows += info.stopName + " " + info.arrivalName + "|";
			}
			assertTrue(rows, rows.contains(stop.name() + " 08:05|"));
		} finally {
			server.stop(0);
		}
	}
}
