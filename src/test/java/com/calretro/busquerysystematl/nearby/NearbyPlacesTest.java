package com.calretro.busquerysystematl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquerysystematl.BusScheduleActivity;
import com.calretro.busquerysystematl.NearStopQueryTest;
import com.calretro.busquerysystematl.NearbyTrafficCameraTest;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hoststandin.HostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

// J10 nearby places from the host stand-in's data files (DownloadBusData/*.csv): the tabs of the screen that the
// 搜尋附近商店 tile opens (MainActivity.nearbySight: no tab asked, 1000 m), the popular-types picture above them, and a
// tourism place's page from the map that the 觀光 menu opens
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearbyPlacesTest {
	HostStandIn host;
	String root = ApiConfig.motcRoot;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		host = HostStandIn.start(0);
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());
		// the speed cameras and toilets are kept for the process from the first query: each test starts without them
		NearbyAPI.speedCameraCache = null;
		NearbyAPI.toiletCache = null;
		NearbyActivity.toiletData = null;
	}

	@After
	public void stop() throws Exception {
		NearbyTrafficCameraTest.endPictureTasks();
		host.stop();
		ApiConfig.motcRoot = root;
		DownloadEstimateTime.downloadSourceTypeTpe = 0;
	}

	// the nearby screen as the tile opens it, once its tabs are set up
	NearbyActivity tile(double lat, double lon) throws Exception {
		// The extra keys are written exactly as NearbyActivity reads them.
		Intent intent = new Intent(app, NearbyActivity.class).putExtra("lagitude", lat).putExtra("logitude", lon)
				.putExtra("Language", "Zh_tw").putExtra("RADIUS", 1000);
		// not drawn: a drawn row waits seconds for its picture from Google, holding up the next tab's search
		final NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).create().start().resume().get();
		// allTabNames is set once the tabs exist. Tapping before then finds no tab.
		NearbySubFunctionTest.idleUntil(() -> nearby.allTabNames != null);
		return nearby;
	}

	// a tab tapped: the name and text of each row it lists
	List<String> tab(final NearbyActivity nearby, String name) throws Exception {
		// A new adaptor marks the tapped tab's list as loaded. The tab already shown sets none,
		// since TabHost ignores a repeat index, so the wait runs all 100 rounds and the old rows
		// come back.
		final AdaptorNearby before = nearby.adaptor;
		nearby.mTabHost.setCurrentTab(NearbyTypes.getNameIndex(name));
		NearbySubFunctionTest.idleUntil(() -> nearby.adaptor != before);
		return NearbySubFunctionTest.rows(nearby);
	}

	@Test
	public void tabsListThePlacesWithin1000mNearestFirst() throws Exception {
		// at 西門: the places of each data file within 1000 m
		NearbyActivity nearby = tile(25.0421, 121.5070);
		// Each row is name + " " + address. An empty address leaves the trailing space seen in the
		// lists below.
		assertEquals(Arrays.asList("中華路一段(成都路口) 北向 速限:50", "忠孝西路一段(館前路口) 東向 速限:50"), tab(nearby, "測速照相"));
		assertEquals(Arrays.asList("西門紅樓 ", "臺北天后宮 ", "中山堂 ", "北門(承恩門) ", "國立臺灣博物館 "), tab(nearby, "附近景點"));
		assertEquals(Arrays.asList("西門町 ", "總統府 ", "二二八和平紀念公園 "), tab(nearby, "觀光景點"));
		assertEquals(Arrays.asList("意舍酒店 台北西門町 "), tab(nearby, "旅館民宿"));
		assertEquals(Arrays.asList("天天利美食坊 ", "阿宗麵線 ", "三味食堂 "), tab(nearby, "在地餐廳"));
		assertEquals(Arrays.asList("西門紅樓 男廁、女廁\n萬華區成都路10號", "捷運西門站 男廁、女廁、無障礙廁所\n萬華區寶慶路32-1號"),
				tab(nearby, "公共廁所"));
		assertEquals(Arrays.asList("家樂福桂林店 地址:臺北市萬華區桂林路1號"), tab(nearby, "超市"));

		// at 陽明山, more than 1000 m from all of them
		NearbyActivity far = tile(25.15552, 121.54391);
		for (String name : new String[] {"測速照相", "附近景點", "觀光景點", "旅館民宿", "在地餐廳", "公共廁所", "超市"})
			assertEquals(name, Arrays.asList("找不到相關的資料 可用放大鏡放大搜尋範圍或用地圖搜尋試試 "), tab(far, name));
	}

	@Test
	public void pictureAboveTheTabsWeighsTheCitysTypesByTheirPlaces() throws Exception {
		final NearbyActivity nearby = tile(25.0421, 121.5070);
		final ListView list = (ListView) nearby.findViewById(R.id.lvNearbyTab);
		NearbySubFunctionTest.idleUntil(() -> list.getAdapter() instanceof AdaptorNearbyFoamTree);
		// The picture is the list's row 0.
		WebView picture = (WebView) list.getAdapter().getView(0, null, list);
		// the places of each data file within 1000 m of Taipei's stops; 測速照相, 超市, 停車場 and 自行車 (4 each) are
		// under the app's 5 and left out; equal counts keep the stand-in's order
		String page = shadowOf(picture).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains(
				"var groups = [{ label: \"附近景點\", weight: 8, id: \"15\"},{ label: \"在地餐廳\", weight: 6, id: \"18\"},"
				+ "{ label: \"觀光景點\", weight: 5, id: \"16\"},{ label: \"旅館民宿\", weight: 5, id: \"17\"},{ label: \"公共廁所\", weight: 5, id: \"19\"}];"));
	}

	@Test
	public void attractionMarkersInfoWindowOpensItsPage() throws Exception {
		// 觀光 → 附近景點, as MainActivity.clickSelectedAttraction opens it: the map within 10 km of 西門
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showNearbyInfoOnMap(main, NearbyTypes.nearbyAttractionIndex, "Zh_tw", "目前位置", 25.0421, 121.5070, 10000, "");
		final Activity nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		NearbySubFunctionTest.idleUntil(() -> nearby.isFinishing());
		final MapSearchActivity map = Robolectric.buildActivity(MapSearchActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		final Map<String, Marker> markers = new TreeMap<String, Marker>();
		// Markers are keyed by the snippet's text before "@@". The TreeMap sorts names in string
		// order, and a repeated name replaces its entry, so size counts distinct places.
		Callable<Boolean> marked = () -> {
			for (Marker m : NearbySubFunctionTest.markers(map))
				if (m.getSnippet() != null && m.getSnippet().contains("@@NEARBYATTRACTION:"))
					markers.put(m.getSnippet().split("@@")[0], m);
			return markers.size() > 0;
		};
		NearbySubFunctionTest.idleUntil(marked);
		// zoomed out as the screen's hint asks, the map marks all the places of the data file
		NearbySubFunctionTest.googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0421, 121.5370), 12));
		NearbySubFunctionTest.idleUntil(() -> marked.call() && markers.size() == 8);
		assertEquals("[中山堂, 北門(承恩門), 國父紀念館, 國立臺灣博物館, 松山文創園區, 臺北天后宮, 臺北市政府, 西門紅樓]", markers.keySet().toString());

		// its info window tapped: the page of its row
		Field fClick = GoogleMap.class.getDeclaredField("mOnInfoWindowClickListener");
		fClick.setAccessible(true);
		((GoogleMap.OnInfoWindowClickListener) fClick.get(NearbySubFunctionTest.googleMap(map))).onInfoWindowClick(markers.get("西門紅樓"));
		NearbySubFunctionTest.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
		BusScheduleActivity page = Robolectric.buildActivity(BusScheduleActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wvBusSchedule);
		// The page is loaded as Base64, so it is decoded before matching.
		String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
		assertEquals("西門紅樓", page.getActionBar().getTitle());
		assertTrue(html, html.contains("<h2>西門紅樓</h2><p>附近景點</p><p>緯度 25.04201, 經度 121.50688</p>"));
	}
}
