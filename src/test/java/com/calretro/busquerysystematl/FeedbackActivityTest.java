package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calretro.busquery.prepareData.BusDataClient;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

// J14: the feedback screen shows the conversation getFeedback.pl returns and sends a new comment through it
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackActivityTest {
	HttpServer server;
	final StringBuilder conversation = new StringBuilder("AUTHOR@calretro^@Welcome^@2026-12-10 08:00:00^@1^@0^@1\n");
	volatile String lastQuery = "";

	@After
	public void stop() {
		server.stop(0);
	}

	void waitForRows(ListView lv, int n) throws InterruptedException {
		for (int i = 0; i < 100 && (lv.getAdapter() == null || lv.getAdapter().getCount() < n); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void showsConversationAndSendsComment() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/getFeedback.pl", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				lastQuery = ex.getRequestURI().getRawQuery();
				if (lastQuery.contains("&comment=Thanks"))
					conversation.append("AB^@Thanks^@2026-12-10 08:05:00^@0^@0^@2\n");
				byte[] body = conversation.toString().getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		DBResource.readConfig(app, true);
		HostList.resetfile();
		HostList.write("127.0.0.1:" + server.getAddress().getPort());
		DBResource.readConfigAndNewVersion(app);
		BusDataClient.setUseHttps(false);

		ShowDetailInfo.showFeedback(app, "Zh_tw");
		Intent intent = shadowOf(app).getNextStartedActivity();
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvFeedback);
		waitForRows(lv, 1);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(lastQuery.startsWith("citycode=tpe&pname=" + app.getPackageName()));

		((EditText) activity.findViewById(R.id.edFeedbackInput)).setText("Thanks");
		activity.findViewById(R.id.btnFeedbackEnter).performClick();
		waitForRows(lv, 2);
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(lastQuery.contains("&id=" + activity.myId));
		activity.finish();
	}
}
