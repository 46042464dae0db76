package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.RouteStopEstimateTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

// the estimate engine with the host stand-in: a queued route's estimates (seconds and plate by the stand-in's
// timetable and the clock) reach EstimateTimeInfo and are fetched again until the download pauses; a muted route is
// not fetched
@RunWith(RobolectricTestRunner.class)
public class DownloadEstimateTimeTest {
	HostStandIn host;
	DownloadEstimateTime engine = new DownloadEstimateTime();

	@Before
	public void startHost() throws Exception {
		host = HostStandIn.start(0);
		BusDataClient.setUseHttps(false);
		// setHB takes the host in its stored form, hence the "yy*" ending. After each test it is
		// set back to empty.
		PrepareDataFacade.setHB(host.address() + "yy*");
	}

	@After
	public void stop() {
		// The engine is stopped before the host, so no scheduled fetch runs against a closed host.
		engine.terminateScheduledDownloadThread();
		host.stop();
		PrepareDataFacade.setHB("");
	}

	/* the stop of a route's first direction whose bus is furthest away, as the engine queues it */
	StopInfo stop(String routeId) {
		String stopId = RouteStopEstimateTest.furthestStop(host.bus, routeId, "0");
		// Estimate starts at -99, and the location id is the stop id's part before "_".
		return new StopInfo(routeId, stopId, stopId.split("_")[0], "0", 1, -99, "", null);
	}

	@Test
	public void queuedRouteEstimatesReachEstimateTimeInfoAndStopAfterPause() throws Exception {
		// route 0東, whose page no other test opens: no other engine of this process fetches it meanwhile
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		StopInfo stop = stop("tpe10100");
		stops.add(stop);
		engine.scheduleDownloadArrivalInfo("tpe", "estimate", 1);
		engine.addRouteIdToQueue(stops);
		// Waits up to 100 × 50 ms = 5 s for the route's first download.
		for (int i = 0; i < 100 && !DownloadEstimateTime.getDownloadComplete("tpe10100"); i++) Thread.sleep(50);

		assertTrue(DownloadEstimateTime.getDownloadComplete(stops));
		EstimateTimeStructure estimate = estimate(stop.stopId);
		int[] next = RouteStopEstimateTest.nextBus(host.bus, "tpe10100", "0", stop.stopId);
		// the host worked the estimate out a few seconds before now
		assertTrue(estimate.estimateTime + " at " + next[0], next[0] < 0 ? estimate.estimateTime == next[0] : estimate.estimateTime - next[0] >= 0 && estimate.estimateTime - next[0] < 10);
		// With no bus coming the plate is empty. Otherwise it is the plate of bus next[1] on that
		// run.
		assertEquals(next[0] < 0 ? "" : host.bus.run("tpe10100", "0").plate(next[1]), estimate.plateNum);

		// the answers carry the host's time to the second: a later fetch changes it, none after the pause
		String first = estimate.dataTime;
		for (int i = 0; i < 100 && estimate(stop.stopId).dataTime.equals(first); i++) Thread.sleep(50);
		assertFalse(estimate(stop.stopId).dataTime.equals(first));
		engine.pauseDownload();
		// The 300 ms lets a fetch already under way land before the reference time is taken. The
		// 2.5 s that follow would show any later fetch.
		Thread.sleep(300);
		String afterPause = estimate(stop.stopId).dataTime;
		Thread.sleep(2500);
		assertEquals(afterPause, estimate(stop.stopId).dataTime);
	}

	// a new fetch clears the route's estimates before it puts the new ones: a read waits out that gap
	static EstimateTimeStructure estimate(String stopId) throws InterruptedException {
		// Retries for up to 100 × 10 ms = 1 s. It can still return null after that.
		EstimateTimeStructure estimate = EstimateTimeInfo.getEstimateTimeStructure("tpe10100", stopId);
		for (int i = 0; i < 100 && estimate == null; i++) {
			Thread.sleep(10);
			estimate = EstimateTimeInfo.getEstimateTimeStructure("tpe10100", stopId);
		}
		return estimate;
	}

	@Test
	public void mutedRoutesAreNotDownloaded() throws Exception {
		// Taoyuan's route 5, which no other test of this process shows
		DownloadEstimateTime.setMuteDownloadRoutes("tao10050");
		// Muting is static, so the finally block lifts it for the rest of the process.
		DownloadEstimateTime.setEnableMuteDownloadRoutes(true);
		try {
			ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
			stops.add(stop("tao10050"));
			engine.addRouteIdToQueue(stops);
			// A fetch would have to show within this one second.
			Thread.sleep(1000);
			assertFalse(DownloadEstimateTime.getDownloadComplete("tao10050"));
			assertNull(EstimateTimeInfo.getArrivalTime("tao10050", stops.get(0).stopId));
		} finally {
			DownloadEstimateTime.setEnableMuteDownloadRoutes(false);
			DownloadEstimateTime.setMuteDownloadRoutes("");
		}
	}

	@Test
	public void gtfsStopShowsItsNextTimeAfterTimesJustGone() throws Exception {
		// a GTFS city's timetable answer (getBusScheduleGFTS, as loadSchedules hands it on): the stop's first three
		// times went by in the last minutes, the next bus comes in ten; the answer's time zone puts the clock at noon
		int deltaT = 12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		hhmm.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+03d:00", deltaT)));
		long now = System.currentTimeMillis();
		JSONArray times = new JSONArray();
		// Times 3, 2 and 1 minutes back and 10 minutes ahead, as HH:mm in the answer's zone.
		for (int m : new int[] {-3, -2, -1, 10}) times.put(hhmm.format(new Date(now + m * 60000L)));
		JSONArray answer = new JSONArray("[{\"r\":\"vie12\",\"d\":0,\"l\":0,\"t\":" + deltaT + ",\"p\":[\"0#T1\"],"
				+ "\"s\":[{\"s\":1,\"i\":\"S1\",\"t\":" + times + ",\"p\":[0,0,0,0]}]}]");
		ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
		stops.add(new StopInfo("vie12", "vieS1_0", "vieS1", "0", 1, -99, "", null));
		// updateEstimates finds the route's stops through this map, and the finally block removes
		// them again.
		ReadStopInfo.stopInfoByRouteId.put("vie12", stops);
		try {
			assertTrue(new BusScheduleParser().updateEstimates("vie", "vie12", answer));
			EstimateTimeStructure estimate = EstimateTimeInfo.getEstimateTimeStructure("vie12", "vieS1_0");
			assertNotNull(estimate);
			// dataTime holds the 10-minute time, the first one not yet gone.
			assertEquals(times.getString(3), estimate.dataTime);
		} finally {
			ReadStopInfo.stopInfoByRouteId.remove("vie12");
			EstimateTimeInfo.clear("vie12");
		}
	}
}
