package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		assertEquals(15, lv.getAdapter().getCount());

		View row = lv.getAdapter().getView(4, null, lv);
		assertEquals("距離單位", ((TextView) row.findViewById(R.id.tvAdaptorSettingMain)).getText().toString());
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
			assertTrue(Config.getDBAllStatus());
			SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, new Intent(context, SettingActivity.class)
					.putExtra("Language", "Zh_tw")).setup().get();
			ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			String shown = "";
			for (int i = 0; i < 100 && !shown.contains("下載完成"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				shown = NearStopQueryTest.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
			}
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
		RecentStyle.resetfile();
		Intent intent = new Intent(context, SettingActivity.class).putExtra("Language", "Zh_tw");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvIntroductionDetailInfo);
		lv.performItemClick(lv.getAdapter().getView(11, null, lv), 11, 11);

		ListView styles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvStopScheduleArrivalTimeList);
		assertEquals(3, styles.getAdapter().getCount());
		styles.performItemClick(styles.getAdapter().getView(2, null, styles), 2, 2);
		assertEquals("綠色", RecentStyle.readUserSelectedStyle());
		assertEquals(Color.parseColor("#43a047"), Config.getTitleColor(activity));
	}
}
