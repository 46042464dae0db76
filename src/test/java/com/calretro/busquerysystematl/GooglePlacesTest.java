package com.calretro.busquerysystematl;

import static com.calretro.busquerysystematl.nearby.NearbySubFunctionTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyDetailActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;

import hoststandin.HostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;


// Google Places at 西門 through the host stand-in's https tunnel (HttpsTunnel, GoogleAnswers): the 搜尋附近商店 screen's
// 美食小吃 tab, a place's details from the 捷運站 menu's list, the route planning's place search. Expected values are
// those of the stand-in's googleplaces.csv.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GooglePlacesTest {
	HostStandIn host;
	/**
	 * JUnit makes a new instance for each test, so each test starts from these values.
	 */
	Application app = RuntimeEnvironment.getApplication();
	double lat = 25.0421, lon = 121.5070;

	@Before
	public void start() throws Exception {
		host = HostStandIn.start(0);
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());
		Config.enableAPI(null); // as MainActivity's start does
	}

	@After
	public void stop() throws Exception {
		NearbyTrafficCameraTest.endPictureTasks();
		host.stop();
	}

	// the screen as MainActivity.nearbySight opens it: the 搜尋附近商店 tile without a tab, the 捷運站 menu with one
	NearbyActivity nearby(String tab, int radius) throws Exception {
		// The extra keys must be spelled exactly as NearbyActivity reads them.
		Intent intent = new Intent(app, NearbyActivity.class).putExtra("lagitude", lat).putExtra("logitude", lon).putExtra("Language", "Zh_tw")
				.putExtra("RADIUS", radius);
		// With no tab, the "query" extra is left out entirely, as from the 搜尋附近商店 tile.
		final NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, tab == null ? intent : intent.putExtra("query", tab)).setup().get();
		idleUntil(() -> nearby.allTabNames != null);
		return nearby;
	}

	@Test
	public void foodTabListsTheNearestRestaurantsWithRatingAndPicture() throws Exception {
		final NearbyActivity nearby = nearby(null, 1000);
		((TabHost) nearby.findViewById(R.id.tabHost)).setCurrentTab(NearbyTypes.foodIndex);
		idleUntil(() -> nearby.adaptor != null);
		final ListView list = (ListView) nearby.findViewById(R.id.lvNearbyTab);
		// Rows come nearest first: 116, 157 and 167 m.
		assertEquals("116公尺||萬華區中華路一段98-2號|鴨肉扁||157公尺||萬華區峨眉街8-1號|阿宗麵線||167公尺||萬華區漢中街32巷1號|天天利美食坊||",
				NearStopQueryTest.rows(list));
		assertEquals(4.0, nearby.adaptor.itemInfo.get(0).rating, 0);
		assertEquals(4.1, nearby.adaptor.itemInfo.get(1).rating, 0);
		// each row's picture is the stand-in's blank placeholder, 320 x 240
		idleUntil(() -> ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.ivNearby)).getDrawable() instanceof BitmapDrawable);
		for (int i = 0; i < 3; i++) {
			ImageView picture = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.ivNearby);
			assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void tappingAStationOfTheSubwayMenuShowsItsDetails() throws Exception {
		// A 2000 m radius reaches 台北車站, listed after 西門站.
		final NearbyActivity nearby = nearby(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
		idleUntil(() -> nearby.adaptor != null);
		ListView list = (ListView) nearby.findViewById(R.id.lvNearbyTab);
		assertEquals("西門站", nearby.adaptor.itemInfo.get(0).name);
		assertEquals("台北車站", nearby.adaptor.itemInfo.get(1).name);
		list.performItemClick(null, 0, 0);
		// The tap starts the details screen; it is built from that intent.
		final Activity detail = Robolectric.buildActivity(NearbyDetailActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		final ListView lines = (ListView) detail.findViewById(R.id.lvNearbyDetail);
		idleUntil(() -> lines.getAdapter() != null);
		// The distance 134 m is from the screen's point to 西門站.
		assertEquals("距離 134公尺|點這裡規劃前往路線|西門站|萬華區寶慶路32之1號||地址|02 2181 2345||電話|4.2||評分|"
				+ "星期一: 06:00–24:00 星期二: 06:00–24:00 星期三: 06:00–24:00 星期四: 06:00–24:00 星期五: 06:00–24:00 星期六: 06:00–24:00 "
				+ "星期日: 06:00–24:00||營業時間|在Google地圖上查看評論||評論|", NearStopQueryTest.rows(lines));
	}

	@Test
	public void placeSearchListsPlacesBesideTheStopAndThePickSetsTheDestination() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showLocationRoute(main, "Zh_tw", "目前位置", lat, lon, null, null);
		LocationRouteActivity route = Robolectric.buildActivity(LocationRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		route.findViewById(R.id.edLocationRouteDestination).performClick();
		Intent choose = shadowOf(route).getNextStartedActivity();
		final ChoosePlaceActivity places = Robolectric.buildActivity(ChoosePlaceActivity.class, choose).setup().get();
		((EditText) places.findViewById(R.id.edChoosePlaceKeyword)).setText("西門");
		final ListView list = (ListView) places.findViewById(R.id.lvChoosePlaceDetaiInfo);
		idleUntil(() -> NearStopQueryTest.rows(list).contains("西門紅樓"));
		// Row 0 is the typed keyword itself, followed by the places found.
		assertEquals("西門|萬華區成都路10號西門紅樓|萬華區寶慶路32之1號西門站|", NearStopQueryTest.rows(list));

		// Position 1 is 西門紅樓, the first place after the keyword row.
		list.performItemClick(null, 1, 0);
		idleUntil(() -> places.isFinishing());
		Intent picked = shadowOf(places).getResultIntent();
		// The picked place's coordinates are expected exactly, with tolerance 0.
		assertEquals(25.04206, picked.getDoubleExtra("lagitude", 0), 0);
		assertEquals(121.50686, picked.getDoubleExtra("logitude", 0), 0);
		// The chooser's result is handed to the route screen as the system would hand it, filling
		// in the destination.
		shadowOf(route).receiveResult(choose, Activity.RESULT_OK, picked);
		assertEquals("西門紅樓", ((EditText) route.findViewById(R.id.edLocationRouteDestination)).getText().toString());
	}
}
