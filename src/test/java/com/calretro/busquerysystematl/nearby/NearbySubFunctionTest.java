package com.calretro.busquerysystematl.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.prepareData.BikeDataFetcher;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.NearStopQueryTest;
import com.calretro.busquerysystematl.NearbyTrafficCameraTest;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.google.android.gms.maps.GoogleMap;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

// J12 sub-functions near the Taipei data against the host stand-in: bike stations with their bikes and docks (the
// DownloadBusData zip and TDX availability), parking lots with their spaces, the highway cameras. Expected values are
// those of the stand-in's data files (bikestations.csv, DownloadBusData/*.csv).
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NearbySubFunctionTest {
	HostStandIn host;
	String root = ApiConfig.motcRoot;
	Application app = RuntimeEnvironment.getApplication();
	// beside the MRT Zhongxiao Fuxing station
	double lat = 25.0415, lon = 121.5438;

	@Before
	public void start() throws Exception {
		host = HostStandIn.start(0);
		NearStopQueryTest.loadTaipeiWithConfig(app, host.address());
		// Read from the app's raw citycenter resource before any test queries nearby data.
		NearbyAPI.setCityCenter(FileUtil.readLine(app.getResources().openRawResource(R.raw.citycenter)));
	}

	@After
	public void stop() throws Exception {
		NearbyTrafficCameraTest.endPictureTasks();
		host.stop();
		ApiConfig.motcRoot = root;
		// the stand-in's config routes the city's estimates to the maker's host
		DownloadEstimateTime.downloadSourceTypeTpe = 0;
	}

	/**
	 * Polls up to 100 rounds of 100 ms looper time plus 50 ms real sleep. It returns silently when
	 * time runs out, so the caller's assertion reports the failure.
	 */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	// the list the nearby screen shows for a tab: name and address lines
	List<String> list(String tab, int radius) throws Exception {
		Intent intent = new Intent(app, NearbyActivity.class).putExtra("lagitude", lat).putExtra("logitude", lon).putExtra("Language", "Zh_tw")
				.putExtra("RADIUS", radius);
		// not drawn: a drawn row waits seconds for its picture from Google, holding up the next screen's search
		final NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).create().start().resume().get();
		idleUntil(() -> nearby.allTabNames != null);
		// The tab goes by its position in NearbyTypes.AllType, as a string. An unknown tab name
		// gives "-1".
		nearby.showNearbyTypeInfo("" + Arrays.asList(NearbyTypes.AllType).indexOf(tab), null, 0);
		idleUntil(() -> nearby.adaptor != null);
		return rows(nearby);
	}

	static List<String> rows(NearbyActivity nearby) {
		List<String> rows = new ArrayList<String>();
		// Same row form as the tabs: name, a space, address.
		for (NearbyInfo info : nearby.adaptor.itemInfo)
			rows.add(info.name + " " + info.address);
		return rows;
	}

	// a map screen's map (null until it is ready) and the markers on it
	static GoogleMap googleMap(Activity map) throws Exception {
		Field fMap = MapSearchActivity.class.getDeclaredField("mMap");
		fMap.setAccessible(true);
		return (GoogleMap) fMap.get(map);
	}

	static ArrayList<Marker> markers(Activity map) throws Exception {
		Field fMarkers = GoogleMap.class.getDeclaredField("mMarkers");
		fMarkers.setAccessible(true);
		// While the map is not ready, this returns an empty list, so callers keep polling instead
		// of failing.
		return googleMap(map) == null ? new ArrayList<Marker>() : (ArrayList<Marker>) fMarkers.get(googleMap(map));
	}

	@Test
	public void bikeStationsShowTheirBikesAndDocksOnTheMap() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDetailInfo.showNearbyBikeInfo(main, "Zh_tw", "目前位置", lat, lon);
		final Activity nearby = Robolectric.buildActivity(NearbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idleUntil(() -> nearby.isFinishing());
		Activity map = Robolectric.buildActivity(MapSearchActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		String titles = "";
		// Titles are rebuilt every round, so only markers still on the map count.
		for (int i = 0; i < 100 && !titles.contains("YouBike"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			titles = "";
			for (Marker m : markers(map))
				titles += m.getTitle() + "|";
		}
		// 36 docks, 20 + 6 bikes: 10 free docks
		assertTrue(titles, titles.contains("YouBike2.0_捷運忠孝復興站<br><big><font color=\"#0000cc\">●可借車輛:<br>20(一般)<br>6(電輔)<br>●剩餘空位:10"));

		// the offline list of stations (used when the zip can't be had) joins the same counts by city code + station id
		String[] offline = FileUtil.readLine(app.getResources().openRawResource(R.raw.motcbike));
		// Only the first line of the offline list is parsed.
		NearbyInfo station = new BikeDataFetcher().parseBikeData(offline[0], false, null).nearbyInfoList.get(0);
		assertEquals("大安區@@Daan Dist.@@<br>6(一般)<br>3(電輔)@9@@19@@1", station.address);
	}

	@Test
	public void parkingLotsWithinTheRadiusShowTheirSpaces() throws Exception {
		// free spaces from Taipei's blob (DownloadBusData/parkinglotfree.csv) over the totals of the lots' file
		assertEquals(Arrays.asList("忠孝復興地下停車場 汽車: 34/260\n大安區忠孝東路三段300號@@@捷運站旁@@@小型車每小時60元@@@07:00~23:00@@@-",
				"市政府轉運站停車場 汽車: 156/500 ,機車: 88/350\n信義區忠孝東路五段6號@@@轉運站地下@@@小型車每小時50元@@@00:00~24:00@@@-",
				"臺北車站地下停車場 汽車: 87/420 ,機車: 42/300\n中正區北平西路3號@@@臺北車站旁的地下停車場@@@小型車每小時50元@@@00:00~24:00@@@-"),
				list("parkinglot", 3000));
	}

	@Test
	public void highwayCamerasAreListedNearestFirst() throws Exception {
		// Within 10 km, nearest first. Cameras have no address, hence the trailing space.
		assertEquals(Arrays.asList("國道1號-臺北交流道 ", "國道1號-圓山 ", "國道1號-內湖交流道 ", "國道3號-木柵交流道 "), list("highwaycamera", 10000));
	}
}
