package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hoststandin.HostStandIn;

import java.time.Duration;

// J13: the settings list comes from raw "setting"; the metre/mile item flips mode 39 and shows the new unit
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingActivityTest {
	@Test
	public void unitItemSwitchesToMileAndBack() {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		Intent intent = new Intent(context, SettingActivity.class).putExtra("Language", "Zh_tw");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);
		// The positions used by these tests (1, 4, 11, 13 and 14) depend on this item order.
		assertEquals(15, lv.getAdapter().getCount());

		View row = lv.getAdapter().getView(4, null, lv);
		assertEquals("距離單位", ((TextView) row.findViewById(R.id.tvAdaptorSettingMain)).getText().toString());
		// Each click flips mode 39, so two clicks bring it back to metres. The row is rebuilt to
		// read the new detail text.
		lv.performItemClick(row, 4, 4);
		assertEquals("mile", RecentFilterNearStopHint.readRecentMode(39));
		row = lv.getAdapter().getView(4, null, lv);
		assertEquals("目前以英哩為單位→變更為以公尺為單位", ((TextView) row.findViewById(R.id.tvAdaptorSettingDetail)).getText().toString());
		lv.performItemClick(row, 4, 4);
		assertEquals("meter", RecentFilterNearStopHint.readRecentMode(39));
	}

	// the "download DB" item fetches the data set that the host's config names as new (dbinfo) and reports the counts
	@Test
	public void downloadDBItemDownloadsTheNewDataSet() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		hoststandin.HostStandIn host = hoststandin.HostStandIn.start(0);
		try {
			MainActivityStartTest.launch(context, host);
			// The download item is exercised only after launch has left the DB status complete.
			assertTrue(Config.getDBAllStatus());
			SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent(context, SettingActivity.class)
					.putExtra("Language", "Zh_tw")).setup().get();
			ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			// Item 1 first asks for confirmation; the positive button starts the download.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			String shown = "";
			for (int i = 0; i < 100 && !shown.contains("下載完成"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				shown = NearStopQueryTest.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
			}
			// The counts come from the host's new data set: 4 routes and 12 stops for Taipei.
			assertTrue(shown, shown.contains("=== 更新後 ===\n臺北市\n路線: 4\n站牌: 12"));
			assertTrue(shown, shown.contains("下載完成"));
		} finally {
			host.stop();
		}
	}

	// the colour-theme item lists the shipped styles (raw defaultstyle) and the picked one colours the title bar
	@Test
	public void colourThemeItemListsShippedStyles() {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		// Resets the stored style so the pick starts from the shipped default.
		RecentStyle.resetfile();
		Intent intent = new Intent(context, SettingActivity.class).putExtra("Language", "Zh_tw");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);
		lv.performItemClick(lv.getAdapter().getView(11, null, lv), 11, 11);

		// The style dialog reuses the stop-schedule list id.
		ListView styles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		assertEquals(3, styles.getAdapter().getCount());
		styles.performItemClick(styles.getAdapter().getView(2, null, styles), 2, 2);
		assertEquals("綠色", RecentStyle.readUserSelectedStyle());
		assertEquals(Color.parseColor("#43a047"), Config.getTitleColor(activity));
	}

	/**
	 * Advances the looper by 100 ms and sleeps 50 ms of real time so background work can post
	 * back.
	 */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	// backup/restore: "upload settings" (item 13) posts the setting files to getPostData.pl (the host stand-in) and
	// shows the id they are kept under; "download settings" (item 14) with that id writes them back
	@Test
	public void uploadedSettingsComeBackByTheirId() throws Exception {
		HostStandIn host = HostStandIn.start(0);
		try {
			Context context = RuntimeEnvironment.getApplication();
			DBResource.readConfig(context, true);
			HostList.resetfile();
			// The host is written into the host list before readConfigAndNewVersion runs.
			HostList.write(host.address());
			DBResource.readConfigAndNewVersion(context);
			BusDataClient.setUseHttps(false);
			// Set to mile before the upload and to meter afterwards, so reading mile after the
			// download shows the files were written back.
			RecentFilterNearStopHint.writeRecentMode("mile", 39);
			Intent intent = new Intent(context, SettingActivity.class).putExtra("Language", "Zh_tw");
			SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
			ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);

			lv.performItemClick(lv.getAdapter().getView(13, null, lv), 13, 13);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
			String message = "";
			for (int i = 0; i < 100 && !message.startsWith("請記錄"); i++) {
				idle();
				AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
				message = shown == null || shadowOf(shown).getMessage() == null ? "" : shadowOf(shown).getMessage().toString();
			}
			// The id is the last line of the trimmed message and must have the form 12345-67890.
			String id = message.trim().substring(message.trim().lastIndexOf('\n') + 1);
			assertTrue(message, id.matches("\\d{5}-\\d{5}"));

			RecentFilterNearStopHint.writeRecentMode("meter", 39);
			lv.performItemClick(lv.getAdapter().getView(14, null, lv), 14, 14);
			Dialog askId = ShadowDialog.getLatestDialog();
			((EditText) askId.findViewById(R.id.edAdaptorFavoriteStopFolderRename)).setText(id);
			askId.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk).performClick();
			// Polls up to 100 rounds for the success toast before mode 39 is read.
			for (int i = 0; i < 100 && !"下載成功".equals(ShadowToast.getTextOfLatestToast()); i++)
				idle();
			assertEquals("mile", RecentFilterNearStopHint.readRecentMode(39));
		} finally {
			host.stop();
		}
	}
}
