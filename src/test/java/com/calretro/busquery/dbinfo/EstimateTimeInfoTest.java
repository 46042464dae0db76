package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The estimate store the route-stop refresh reads (Util.refreshArrivalTime -> EstimateTimeInfo.getArrivalTime)
@RunWith(RobolectricTestRunner.class)
public class EstimateTimeInfoTest {

	/**
	 * The store is static, so entries left here would leak into other tests.
	 */
	@After
	public void reset() {
		EstimateTimeInfo.clear("tpe9");
		EstimateTimeInfo.clear("vie12");
	}

	// a newer answer replaces time and platform ("null" -> none); an older one is dropped;
	// one of the same time wins only with a real plate, over a "-1" plate or with a sooner time
	@Test
	public void newerAnswerReplacesOlderIsDropped() {
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "-1", "2026-12-10 08:00:00", "", 600, "1");
		// Thirty seconds newer than the kept answer, so it replaces 600 with 540. A platform of
		// "null" is stored as null.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "AB-1", "2026-12-10 08:00:30", "", 540, "null");
		// e is the stored object itself. Later inserts update it in place, so it is read again
		// without another lookup.
		EstimateTimeStructure e = EstimateTimeInfo.getEstimateTimeStructure("tpe9", "s1");
		assertEquals(540, e.estimateTime);
		assertNull(e.platformNum);

		// A minute older than the kept answer, so it is dropped and 540 stays.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "AB-2", "2026-12-10 07:59:00", "", 60, "2");
		assertEquals(540, e.estimateTime);

		// Same time but an empty plate, so it loses even with the sooner 300.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "", "2026-12-10 08:00:30", "", 300, "3");
		assertEquals(540, e.estimateTime);
		// Same time with a real plate, and 480 is sooner than 540. Time, plate and platform are
		// all replaced.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "AB-3", "2026-12-10 08:00:30", "", 480, "4");
		assertEquals("AB-3:480:4", e.plateNum + ":" + e.estimateTime + ":" + e.platformNum);
		// Same time and a real plate, but 500 is later than the kept 480, so it is dropped.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "AB-4", "2026-12-10 08:00:30", "", 500, "5");
		assertEquals("AB-3:480", e.plateNum + ":" + e.estimateTime);
	}

	// refresh: no data for the route or stop gives -99; -98 hands the kept time over in platform
	// (with "@@platform" for GTFS cities); a stop visited twice reads the "_visit" entry
	@Test
	public void refreshFillsStopsFromTheStore() {
		EstimateTimeInfo.insertEstimateTime("tpe9", "s1", "AB-1", "2026-12-10 08:00:00", "", 180, "");
		// A -98 entry keeps a bare time, and refresh hands "08:15" over in platform.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s2", "-1", "08:15", "", -98, null);
		// Stored under "s3_2": the entry read for the stop's second visit.
		EstimateTimeInfo.insertEstimateTime("tpe9", "s3_2", "-1", "2026-12-10 08:00:00", "", 420, null);
		EstimateTimeInfo.insertEstimateTime("vie12", "v1", "-1", "08:20:00", "", -98, "2");

		StopInfo s1 = new StopInfo("tpe9", "s1", "l1", "0", 1, 0, "x", "y");
		StopInfo s2 = new StopInfo("tpe9", "s2", "l2", "0", 2, 0, "x", "y");
		StopInfo s3 = new StopInfo("tpe9", "s3", "l3", "0", 3, 0, "x", "y");
		s3.setVisit(2);
		StopInfo s4 = new StopInfo("tpe9", "s4", "l4", "0", 4, 0, "x", "y");
		// Same stop id under route tpe8. Entries are keyed by route, so it finds nothing and gets
		// -99.
		StopInfo other = new StopInfo("tpe8", "s1", "l1", "0", 1, 0, "x", "y");
		StopInfo v1 = new StopInfo("vie12", "v1", "lv", "0", 1, 0, "x", "y");
		Util.refreshArrivalTime(new ArrayList(Arrays.asList(s1, s2, s3, s4, other, v1)));

		assertEquals("180:AB-1", s1.estimateTime + ":" + s1.plateNum);
		assertEquals("-98:08:15", s2.estimateTime + ":" + s2.platform);
		assertEquals(420, s3.estimateTime);
		assertEquals("-99::null", s4.estimateTime + ":" + s4.platform + ":" + s4.plateNum);
		assertEquals("-99::null", other.estimateTime + ":" + other.platform + ":" + other.plateNum);
		assertEquals("-98:08:20:00@@2", v1.estimateTime + ":" + v1.platform);
	}
}
