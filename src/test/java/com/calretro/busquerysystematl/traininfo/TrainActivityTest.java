package com.calretro.busquerysystematl.traininfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusDataClient;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.nearby.NearbyBusPositionTest;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;

import hoststandin.HostStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

// J9 trains and flights against the host stand-in: TDX-shaped timetables, fares, delays and seats under motcroot2,
// the train number page, favourite trips and the booking log. Expected values are those of the stand-in's data
// files (stubs/hoststandin/rail*.csv): a fare is the distance times the ticket type's rate; no value hangs on the
// time of day.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrainActivityTest {
	HostStandIn host;
	String root = ApiConfig.motcRoot;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		host = HostStandIn.start(0);
		DBResource.readConfig(app, true);
		Config.resetfile();
		BusDataClient.setUseHttps(false);
		BusQueryFacade.resetHosts(new String[] {host.address() + "yy*"});
		DownloadEstimateTime.setMOTCRoot("http://" + host.address());
	}

	@After
	public void stop() {
		host.stop();
		ApiConfig.motcRoot = root;
	}

	void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	TrainActivity open(String type, String from, String to) throws Exception {
		Intent intent = new Intent(app, TrainActivity.class).putExtra("TRAILTYPE", type).putExtra("Language", "Zh_tw");
		if (from != null)
			intent.putExtra(TrainActivity.SPECIFYFROMSTATION, from).putExtra(TrainActivity.SPECIFYTOSTATION, to);
		final TrainActivity activity = Robolectric.buildActivity(TrainActivity.class, intent).setup().get();
		idleUntil(() -> activity.lvTrain.getAdapter() != null);
		return activity;
	}

	// a search or a station picked from the dialog; returns once the new timetable shows
	void await(final TrainActivity activity, final Object before) throws Exception {
		idleUntil(() -> activity.adapter != null && activity.adapter != before && activity.lvTrain.getAdapter() == activity.adapter);
	}

	void pick(TrainActivity activity, int button, String station) {
		activity.findViewById(button).performClick();
		ListView stations = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		int i = ((AdaptorAlertDialogTrainStationSelection) stations.getAdapter()).itemInfo.indexOf(station);
		stations.performItemClick(stations.getAdapter().getView(i, null, stations), i, i);
	}

	// each row: train, class, times, fare, seats, delay (minutes or the live board's remark)
	static List<String> rows(AdaptorTrainStation adapter) {
		List<String> rows = new ArrayList<String>();
		for (TrainStation t : adapter.itemInfo)
			rows.add(t.trainId + " " + t.trainClassName + " " + t.departureTime + "-" + t.arrivalTime + " " + t.price + " " + t.seat + " "
					+ (t.sDelay.isEmpty() ? "" + t.iDelay : t.sDelay));
		return rows;
	}

	@Test
	public void traTimetablesShowFaresSeatsAndDelays() throws Exception {
		TrainActivity activity = open("TRA", "臺北", "臺中");
		await(activity, null);
		assertEquals("臺北 → 臺中", ((TextView) activity.findViewById(R.id.tvTrainTimetableHint)).getText().toString());
		// the two-station view shows a delay only near the train's time; the station's own timetable always
		assertEquals(Arrays.asList("101 自強 07:30-09:44 $374 尚有座位", "111 莒光 08:40-11:40 $288 已無座位", "105 自強 12:00-14:14 $374 座位有限"),
				strip(rows(activity.adapter)));

		// no destination: the departure station's timetable with each train's delay there
		Object before = activity.adapter;
		activity.findViewById(R.id.btnTrainTimetableTo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAdaptorTwoColumnBottom).performClick();
		await(activity, before);
		List<String> delays = new ArrayList<String>();
		for (TrainStation t : activity.adapter.itemInfo)
			delays.add(t.trainId + ":" + t.iDelay);
		assertEquals(Arrays.asList("1201:3", "101:5", "111:12", "1202:0", "105:0", "102:8", "1205:0"), delays);

		// a pair no train serves: the single "no train" row, without a fare
		activity = open("TRA", "高雄", "基隆");
		await(activity, null);
		TrainStation none = activity.adapter.itemInfo.get(0);
		assertEquals("1 查無車次 ", activity.adapter.getCount() + " " + none.departureTime + " " + none.price);
	}

	@Test
	public void stationTimetableKeepsArrivalTimesOfTrainsOffTheDelayBoard() throws Exception {
		TrainActivity activity = open("TRA", "臺北", "臺中");
		await(activity, null);
		// no destination: the departure station's timetable; the live board lists only the trains that are late
		Object before = activity.adapter;
		activity.findViewById(R.id.btnTrainTimetableTo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAdaptorTwoColumnBottom).performClick();
		await(activity, before);
		List<String> arrivals = new ArrayList<String>();
		for (TrainStation t : activity.adapter.itemInfo)
			arrivals.add(t.trainId + " " + t.arrivalTime);
		assertEquals(Arrays.asList("1201 08:40", "101 12:00", "111 11:40", "1202 09:30", "105 16:40", "102 12:40", "1205 19:40"), arrivals);
	}

	// the train number page's schedule, in landscape (a title row first), of a train past midnight: the clock reads
	// 23:50 and the train is 5 minutes late, so the next station is the one leaving at 00:05; it is marked and shows the
	// delay, when the page opens and after a delay refresh
	@Test
	public void trainNumberScheduleMarksNextStationPastMidnightWithItsDelay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(NearbyBusPositionTest.clockAt(23 * 60 + 50));
		try {
			JSONArray stops = new JSONArray();
			for (String time : new String[] {"23:30", "23:40", "00:05", "00:20"})
				stops.put(new JSONObject().put("SN", new JSONObject().put("Zh_tw", "站" + time)).put("D", time).put("A", time));
			HashMap<String, Integer> delays = new HashMap<String, Integer>();
			delays.put("101", 5);
			Activity page = Robolectric.buildActivity(Activity.class).setup().get();
			AdaptorAlertDialogTrainnoSchedule schedule = new AdaptorAlertDialogTrainnoSchedule("TRA", page, page,
					new JSONArray().put(new JSONObject().put("StopTimes", stops)), "站23:30", "站00:20", delays, "Zh_tw", true, "", null);
			for (int refresh = 0; refresh < 2; refresh++) {
				AdaptorAlertDialogTrainnoSchedule.TrainnoStation next = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) schedule
						.getItem(schedule.getTargetForwardPosition());
				assertEquals("站00:05 0 5", next.station + " " + next.arrivalType + " " + next.iDelayTime);
				schedule.updateTrainDelayInfo(delays);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// a train's status without a scheduled time (the arrival alert's station info): its delay on the live board
	@Test
	public void trainStatusWithoutTimeIsItsDelay() throws Exception {
		GetTRAInfo.TrailType = "TRA";
		assertEquals("5", GetTRAInfo.getStationInfo("TRA", "101", ""));
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static List<String> strip(List<String> rows) {
		List<String> r = new ArrayList<String>();
		for (String row : rows)
			r.add(row.substring(0, row.lastIndexOf(' ')));
		return r;
	}

	@Test
	public void flightsOfTwoAirportsAndTheAirportsLiveBoard() throws Exception {
		TrainActivity activity = open("AIR", "臺北松山機場", "金門機場");
		await(activity, null);
		assertEquals(Arrays.asList("B78701 立榮航空 07:30-08:35   0", "B78705 立榮航空 12:10-13:15   0", "AE1261 華信航空 15:40-16:45   0"),
				rows(activity.adapter));

		// the airport's departures, with the remarks of today's flight board
		Object before = activity.adapter;
		activity.findViewById(R.id.btnTrainTimetableTo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAdaptorTwoColumnBottom).performClick();
		await(activity, before);
		assertEquals(Arrays.asList("B78701 立榮航空 07:30-08:35   準時", "CI220 中華航空 08:00-12:00   準時", "B78705 立榮航空 12:10-13:15   延誤25分",
				"AE1261 華信航空 15:40-16:45   準時"), rows(activity.adapter));
	}

	@Test
	public void firstFavouriteTripIsAddedThenSearched() throws Exception {
		FavoriteTrain.deleteSettingFile("Zh_tw");
		TrainActivity activity = open("THSR", null, null);
		// no favourite yet: the list holds only the row that adds the current choice, filled by the picks
		pick(activity, R.id.btnTrainTimetableFrom, "南港");
		pick(activity, R.id.btnTrainTimetableTo, "台中");
		AdaptorTrainFavorite favorites = (AdaptorTrainFavorite) activity.lvTrain.getAdapter();
		assertEquals(1, favorites.getCount());
		assertEquals("南港-台中", favorites.getItem(0).start + "-" + favorites.getItem(0).end);

		activity.lvTrain.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("南港@台中@0$所有車種"), FavoriteTrain.getFavoriteStopList("Zh_tw", "THSR"));
		activity.lvTrain.performItemClick(null, 1, 1);
		await(activity, null);
		assertEquals(Arrays.asList("0603 高鐵 06:20-07:39 $726  0", "0803 高鐵 08:00-09:09 $726  0", "1509 高鐵 15:20-16:19 $726  0"),
				rows(activity.adapter));
	}

	@Test
	public void trainNumberPageThenBookingLogged() throws Exception {
		final TrainActivity activity = open("THSR", "南港", "台中");
		await(activity, null);
		activity.lvTrain.performItemClick(null, 1, 1);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		TrainnoActivity trainno = Robolectric.buildActivity(TrainnoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		List<String> stops = new ArrayList<String>();
		for (int i = 0; i < trainno.adapter.getCount(); i++) {
			AdaptorAlertDialogTrainnoSchedule.TrainnoStation s = (AdaptorAlertDialogTrainnoSchedule.TrainnoStation) trainno.adapter.getItem(i);
			stops.add(s.station + " " + s.arrivalTime + " " + s.departureTime);
		}
		assertEquals(Arrays.asList("南港 08:00 08:00", "台北 08:09 08:10", "板橋 08:17 08:18", "台中 09:09 09:10", "左營 10:05 10:05"), stops);
		assertEquals("標準 $726/商務 $1094/自由 $701", ((TextView) trainno.findViewById(R.id.tvCustomDialogSubTitlePrice)).getText().toString());

		// book: the ID dialog, then the booking page; the order goes into the booking log
		trainno.findViewById(R.id.btnAdaptorTrainnoOrder).performClick();
		AlertDialog id = (AlertDialog) ShadowDialog.getLatestDialog();
		find(id.getWindow().getDecorView(), EditText.class).setText("A123456789");
		id.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrainMapActivity.class.getName(), shadowOf(trainno).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btnTrainTimetableOrderLog).performClick();
		Dialog log = ShadowDialog.getLatestDialog();
		AdaptorTrainHistoryLog bookings = (AdaptorTrainHistoryLog) find(log.getWindow().getDecorView(), ListView.class).getAdapter();
		assertEquals(1, bookings.getCount());
		HistoryLogInfo booked = (HistoryLogInfo) bookings.getItem(0);
		assertEquals(TrainActivity.today() + " 0803 南港 台中 08:00 09:09", booked.date + " " + booked.trainStation.trainId + " "
				+ booked.trainStation.startStation + " " + booked.trainStation.endStation + " " + booked.trainStation.departureTime + " "
				+ booked.trainStation.arrivalTime);
	}
}
