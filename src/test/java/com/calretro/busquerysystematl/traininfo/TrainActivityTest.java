package com.calretro.busquerysystematl.traininfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.recentinfo.HostList;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

// J9: the THSR timetable with motctypetrain=1 (the data host): stations, the nearest one as the start; picking the
// destination queries the two-station timetable
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrainActivityTest {
	HttpServer server;

	@After
	public void stop() {
		server.stop(0);
		DownloadEstimateTime.downloadSourceTypeTrain = 0;
	}

	void serve(String path, final String body) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] b = body.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				OutputStream os = ex.getResponseBody();
				os.write(b);
				os.close();
			}
		});
	}

	void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void nearestStationThenTwoStationTimetable() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/cgi-bin/gettrainbasicinfo.pl", "S,SN,SE,PL,PN,f\n0990,南港,Nangang,25.053,121.607,[]\n1040,台中,Taichung,24.112,120.616,[]\n");
		serve("/train/", "[{\"TrainTypeID\":\"1\",\"TrainTypeName\":{\"Zh_tw\":\"高鐵\",\"En\":\"THSR\"}}]");
		serve("/cgi-bin/getTwoStationSchedule.pl", "TWOSTATION\n0990,08:00,08:00,1040,09:00,09:00,0803,1,0,0,,\n");
		serve("/cgi-bin/getTwoStationFare.pl", "[{\"Fares\":[]}]");
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		HostList.resetfile();
		HostList.write("127.0.0.1:" + server.getAddress().getPort());
		DBResource.readConfigAndNewVersion(app);
		BusDataClient.setUseHttps(false);
		DownloadEstimateTime.downloadSourceTypeTrain = 1;

		Intent intent = new Intent(app, TrainActivity.class).putExtra("TRAILTYPE", "THSR").putExtra("Language", "Zh_tw")
				.putExtra("lagitude", 25.05).putExtra("logitude", 121.60);
		final TrainActivity activity = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
		idleUntil(() -> !activity.mFromStation.isEmpty());
		assertEquals("南港", activity.mFromStation);

		activity.findViewById(R.id.btnTrainTimetableTo).performClick();
		ListView stations = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		assertEquals("台中", stations.getAdapter().getItem(1));
		stations.performItemClick(stations.getAdapter().getView(1, null, stations), 1, 1);
		idleUntil(() -> activity.adapter != null);
		assertEquals(1, activity.adapter.getCount());
		TrainStation train = activity.adapter.itemInfo.get(0);
		assertEquals("0803 南港 08:00 台中 09:00", train.trainId + " " + train.startStation + " " + train.departureTime + " " + train.endStation + " " + train.arrivalTime);
		assertEquals("南港 → 台中", ((TextView) activity.findViewById(R.id.tvTrainTimetableHint)).getText().toString());
	}
}
