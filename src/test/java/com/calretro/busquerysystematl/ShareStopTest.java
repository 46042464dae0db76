package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// J16 share/copy: sharing a stop of route 307 offers the route, stop name and map link to the share apps, and
// the chooser's own "copy" entry puts the stop name on the clipboard
@RunWith(RobolectricTestRunner.class)
public class ShareStopTest {
	@Test
	public void sharedStopTextAndCopyToClipboard() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		NearStopQueryTest.loadTaipei(context);
		// The fourth stop of route 307.
		StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);

		// A bare Activity is enough to start the chooser from and to record what it started.
		Activity routeScreen = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.doShareStopInfo(routeScreen, stop, "Zh_tw");
		Intent chooser = shadowOf(routeScreen).getNextStartedActivity();
		// The chooser carries the SEND intent in EXTRA_INTENT.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(stop.name() + " 站牌資訊", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("路線: 307\n站名: " + stop.name() + "\nGoogle地圖位置: https://www.google.com/maps/search/?api=1&query=" + stop.lat() + "," + stop.log(),
				send.getStringExtra(Intent.EXTRA_TEXT));

		Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The copy entry must be the first of the chooser's initial intents.
		Intent copy = (Intent) extra[0];
		assertEquals(CopyToClipboard.class.getName(), copy.getComponent().getClassName());
		// Building the activity runs its lifecycle, and that is what places the stop name on the
		// clipboard and shows the toast.
		Robolectric.buildActivity(CopyToClipboard.class, copy).setup();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(stop.name(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("站牌資訊已複製至剪貼簿", ShadowToast.getTextOfLatestToast());
	}
}
