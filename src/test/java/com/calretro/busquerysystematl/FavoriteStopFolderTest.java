package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calretro.busquerysystematl.recentinfo.FavoriteStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.robolectric.Shadows.shadowOf;

// J5: a stop of route 307 picked into the first favourite folder through the folder dialog is listed by
// ArrivalTimeActivity opened as the folder tab opens it (Query FAVORITESTOPONLY, the folder's group index)
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FavoriteStopFolderTest {
	@Test
	public void stopAddedToFolderIsListedInItsTab() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		SelectFavoriteStopFolder select = new SelectFavoriteStopFolder();
		// The favourite's key joins a stop key and the route id with ":"; it is stored with the
		// stop id as its value.
		select.showFavoriteStopFolder(host, host, "Zh_tw", "tpe1002_107230:tpe10723", "tpe1002", null);
		ListView folders = (ListView) select.dialogView.findViewById(R.id.lvFavoriteStopFolderList);
		String first = FavoriteStop.getFolder().get(0).getFolder();
		// The row is found by folder name, not assumed to sit at position 0.
		for (int i = 0; i < folders.getAdapter().getCount(); i++)
			if (((FavoriteStop.FavoriteStopFolderInfo) folders.getAdapter().getItem(i)).getFolder().equals(first))
				folders.performItemClick(null, i, i);
		assertEquals("tpe1002", FavoriteStop.readFavoriteStop(first).get("tpe1002_107230:tpe10723"));

		Intent intent = new Intent(context, ArrivalTimeActivity.class);
		intent.putExtra("Query", "FAVORITESTOPONLY");
		// The tab's group index 1 stands for getFolder().get(0); the index starts at 1, the list
		// at 0.
		intent.putExtra("favoriteStopGroupIndex", 1);
		intent.putExtra("Language", "Zh_tw");
		ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, intent).setup().get();
		// Idled so the list filled after setup is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FavoriteStop.getFolder().get(0).getChinese(), arrival.getActionBar().getTitle().toString());
		String shown = NearStopQueryTest.rows((ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo));
		assertTrue(shown, shown.contains("西門"));
		assertTrue(shown, shown.contains("307"));
	}
}
