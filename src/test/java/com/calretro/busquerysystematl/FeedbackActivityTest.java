package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquerysystematl.adaptor.AdaptorFeedback;
import com.calretro.busquerysystematl.recentinfo.HostList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import hoststandin.HostStandIn;

import java.time.Duration;

// J14: a comment sent from the feedback screen comes back whole, with its id, in the conversation that getFeedback.pl
// (the host stand-in) returns, and the screen opened again shows it
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackActivityTest {
	void waitForRows(ListView lv, int n) throws InterruptedException {
		// Waits until the list has at least n rows, up to 100 rounds of 50 ms looper time plus a
		// 50 ms sleep.
		for (int i = 0; i < 100 && (lv.getAdapter() == null || lv.getAdapter().getCount() < n); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * Opened as the app opens it: showFeedback starts the screen, and the test builds it from that
	 * intent.
	 */
	FeedbackActivity open(Application app) {
		ShowDetailInfo.showFeedback(app, "Zh_tw");
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
	}

	@Test
	public void sentCommentComesBackWhole() throws Exception {
		HostStandIn host = HostStandIn.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			DBResource.readConfig(app, true);
			HostList.resetfile();
			HostList.write(host.address());
			DBResource.readConfigAndNewVersion(app);
			BusDataClient.setUseHttps(false);

			FeedbackActivity activity = open(app);
			// a space and Chinese text: the comment is sent encoded, so neither it nor the id after it is cut off
			((EditText) activity.findViewById(R.id.edFeedbackInput)).setText("307 很準時");
			activity.findViewById(R.id.btnFeedbackEnter).performClick();
			ListView lv = (ListView) activity.findViewById(R.id.lvFeedback);
			waitForRows(lv, 1);
			// Closed and opened again, so the second list can only come from the server's answer.
			activity.finish();

			activity = open(app);
			lv = (ListView) activity.findViewById(R.id.lvFeedback);
			waitForRows(lv, 1);
			// Exactly one row: the comment sent once comes back once.
			assertEquals(1, lv.getAdapter().getCount());
			AdaptorFeedback.FeedbackInfo row = (AdaptorFeedback.FeedbackInfo) lv.getAdapter().getItem(0);
			assertEquals("307 很準時", row.comment);
			// The id stored with the comment is this device's myId, and is not cut off after the
			// encoded text.
			assertEquals(activity.myId, row.id);
			activity.finish();
		} finally {
			host.stop();
		}
	}
}
