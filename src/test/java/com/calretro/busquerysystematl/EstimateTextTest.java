package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The text a stop's estimate shows, in the language the app set up: status codes, "arriving", minutes,
// and -99 before/after the route's download
@RunWith(RobolectricTestRunner.class)
public class EstimateTextTest {
	@Test
	public void estimateSecondsBecomeStatusOrMinutes() throws Exception {
		DBResource.readConfig(RuntimeEnvironment.getApplication(), true);
		DBResource.getLanguageAndSetTranslationEncoding(RuntimeEnvironment.getApplication());

		assertEquals("未發車", ShowDetailInfo.convertEstimateTime(-1, "tpe9"));
		assertEquals("不停靠", ShowDetailInfo.convertEstimateTime(-2, "tpe9"));
		assertEquals("末班已過", ShowDetailInfo.convertEstimateTime(-3, "tpe9"));
		assertEquals("今日停駛", ShowDetailInfo.convertEstimateTime(-4, "tpe9"));
		assertEquals("未營運", ShowDetailInfo.convertEstimateTime(-5, "tpe9"));
		assertEquals("詳細資訊", ShowDetailInfo.convertEstimateTime(-6, "tpe9"));
		// Below 30 s shows as arriving; from 30 s it is minutes, at least 1: 30 and 119 give "1分",
		// 120 gives "2分".
		assertEquals("即將進站", ShowDetailInfo.convertEstimateTime(0, "tpe9"));
		assertEquals("即將進站", ShowDetailInfo.convertEstimateTime(29, "tpe9"));
		assertEquals("1分", ShowDetailInfo.convertEstimateTime(30, "tpe9"));
		assertEquals("1分", ShowDetailInfo.convertEstimateTime(119, "tpe9"));
		assertEquals("2分", ShowDetailInfo.convertEstimateTime(120, "tpe9"));

		// -99 (no estimate for the stop): still downloading, or "not departed" once the route's answer is in
		assertEquals("下載中", ShowDetailInfo.convertEstimateTime(-99, "tpe9"));
		// downloadComplete is a private static map keyed by route id, so tpe9 is marked done
		// through reflection.
		Field f = DownloadEstimateTime.class.getDeclaredField("downloadComplete");
		f.setAccessible(true);
		HashMap complete = (HashMap) f.get(null);
		complete.put("tpe9", true);
		try {
			assertEquals("未發車", ShowDetailInfo.convertEstimateTime(-99, "tpe9"));
		} finally {
			// Removed so other tests see tpe9 as still downloading.
			complete.remove("tpe9");
		}

		// the same words for a user who picked English (mode 30)
		RecentFilterNearStopHint.writeRecentMode("En", 30);
		try {
			// The words are set by this call, so it is run again after writing the language.
			DBResource.getLanguageAndSetTranslationEncoding(RuntimeEnvironment.getApplication());
			assertEquals("Not departed", ShowDetailInfo.convertEstimateTime(-1, "tpe9"));
			assertEquals("2min", ShowDetailInfo.convertEstimateTime(120, "tpe9"));
		} finally {
			RecentFilterNearStopHint.deleteSettingFile(30);
			// Run again after the delete, so later tests get the default words back.
			DBResource.getLanguageAndSetTranslationEncoding(RuntimeEnvironment.getApplication());
		}
	}
}
