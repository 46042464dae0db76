package com.calretro.busquerysystematl;

import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import com.calretro.busquerysystematl.recentinfo.FavoriteStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J6: the home-screen widget's list shows a favourite stop from the files the app wrote, without the network
@RunWith(RobolectricTestRunner.class)
public class WidgetFavoriteStopTest {
	@Test
	public void widgetListShowsFavouriteStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		// Takes the first favourite folder, so loading Taipei must leave at least one.
		String folder = FavoriteStop.getFolder().get(0).getFolder();
		// The same key is used for the folder entry and for the shortcut list the widget reads.
		FavoriteStop.add(folder, "tpe1002_107230:tpe10723", "tpe1002");
		FavoriteStop.addShortCut("tpe1002_107230:tpe10723");

		Intent intent = new Intent(context, WidgetFavoriteStopService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetFavoriteStopService.class).onGetViewFactory(intent);
		// The factory reads its rows in onCreate; getViewAt(0) needs it first.
		factory.onCreate();
		// The RemoteViews are inflated into a throwaway parent only to read their texts.
		String first = NearStopQueryTest.texts(factory.getViewAt(0).apply(context, new FrameLayout(context)));
		assertTrue(first, first.contains("307") && first.contains("西門"));
	}
}
