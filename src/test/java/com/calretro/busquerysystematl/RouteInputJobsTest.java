package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calretro.busquery.dbinfo.RouteInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

// The route-search screen: its keyboard, its microphone and its 捷運 menu
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteInputJobsTest {
	/**
	 * Depth-first search for the first Button whose text equals text exactly, or null when there
	 * is none.
	 */
	static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				Button b = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static RouteInputActivity open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		RouteInputActivity activity = Robolectric.buildActivity(RouteInputActivity.class,
				new Intent(context, RouteInputActivity.class).putExtra("Language", "Zh_tw")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// 其它 switches to the second key set, whose 回饋 key shows the feedback notice and, once accepted, opens FeedbackActivity
	@Test
	public void otherKeySwitchesSetsAndFeedbackKeyOpensFeedback() throws Exception {
		RouteInputActivity activity = open();
		View set1 = activity.findViewById(R.id.LinearLayout2), set2 = activity.findViewById(R.id.LinearLayoutKeyboard2);
		// The second key set starts hidden.
		assertEquals(View.GONE, set2.getVisibility());

		find(set1, "其它").performClick();
		assertEquals(View.GONE, set1.getVisibility());
		assertEquals(View.VISIBLE, set2.getVisibility());

		find(set2, "回饋").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The feedback notice must be confirmed before FeedbackActivity starts.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	// saying "西門到市政府" opens Google Maps directions with each name URL-encoded once
	@Test
	public void spokenFromToOpensDirectionsEncodedOnce() throws Exception {
		RouteInputActivity activity = open();
		activity.findViewById(R.id.imgRouteInputMic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The microphone first shows a notice, and only its confirmation starts the recognizer
		// whose result is fed below.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("西門到市政府");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		// Each name is percent-encoded once in UTF-8. Encoding it twice would turn each % into
		// %25.
		assertEquals("https://www.google.com/maps/dir/?api=1&origin=%E8%A5%BF%E9%96%80&destination=%E5%B8%82%E6%94%BF%E5%BA%9C",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// the 捷運 menu lists the shipped Taipei MRT line; its network map's station opens the line's stops there
	@Test
	public void mrtMenuListsTheLineAndAStationOpensItsStops() throws Exception {
		RouteInputActivity activity = open();
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.edRouteInputRouteName)).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.routeinputmenu_twnmrt).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.routeinputmenu_twnmrt));
		ListView list = (ListView) activity.findViewById(R.id.lvRouteInputDetaiInfo);
		// Item 0 is the MRT system entry and item 1 the line 板南線; row 0 is then tapped.
		assertEquals("MRTLINE 台北捷運,tmrBL 板南線,", ((RouteInfo) list.getAdapter().getItem(0)).routeId + " " + ((RouteInfo) list.getAdapter().getItem(0)).name + ","
				+ ((RouteInfo) list.getAdapter().getItem(1)).routeId + " " + ((RouteInfo) list.getAdapter().getItem(1)).name + ",");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		MRTMapActivity map = Robolectric.buildActivity(MRTMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Field markers = GoogleMap.class.getDeclaredField("mMarkers"), listener = GoogleMap.class.getDeclaredField("mOnInfoWindowClickListener");
		markers.setAccessible(true);
		listener.setAccessible(true);
		// Markers are in the order the map added them, and the fourth is the station 忠孝新生.
		Marker station = ((ArrayList<Marker>) markers.get(map.mMap)).get(3);
		assertEquals("忠孝新生", station.getTitle());
		((GoogleMap.OnInfoWindowClickListener) listener.get(map.mMap)).onInfoWindowClick(station);
		Intent stops = shadowOf(map).getNextStartedActivity();
		assertEquals(RouteStopActivity.class.getName(), stops.getComponent().getClassName());
		// The stop id names that station on line tmrBL.
		assertEquals("tmrBL tmrBL14_0", stops.getStringExtra("RouteID") + " " + stops.getStringExtra("StopID"));
	}
}
