package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The orderings the jobs show: routes by name, stops by sequence, arrivals by time
@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {

	/**
	 * routeInfoMap is static and outlives a test, so routes put here would otherwise show up in
	 * other tests' lookups.
	 */
	@After
	public void reset() {
		ReadBusInfoDB.routeInfoMap.clear();
	}

	@Test
	public void routesSortByNameInNaturalOrder() {
		ReadBusInfoDB.routeInfoMap.put("tpe9", new RouteInfo("tpe9", "307", "", "", "", "", "", "", ""));
		ReadBusInfoDB.routeInfoMap.put("tpe1", new RouteInfo("tpe1", "Blue 5", "", "", "", "", "", "", ""));
		ReadBusInfoDB.routeInfoMap.put("tpe5", new RouteInfo("tpe5", "262", "", "", "", "", "", "", ""));
		ArrayList routeIds = new ArrayList(Arrays.asList("tpe9", "tpe1", "tpe5"));

		Collections.sort(routeIds, new RouteNameComparator());

		// The order follows the names "262", "307", "Blue 5", not the ids, which would give tpe1,
		// tpe5, tpe9.
		assertEquals(Arrays.asList("tpe5", "tpe9", "tpe1"), routeIds);
	}

	@Test
	public void stopsSortByDirectionThenSequence() {
		StopInfo back1 = new StopInfo("tpe9", "s4", "l4", "1", 1, -99, "", "");
		StopInfo go10 = new StopInfo("tpe9", "s3", "l3", "0", 10, -99, "", "");
		StopInfo go2 = new StopInfo("tpe9", "s2", "l2", "0", 2, -99, "", "");
		ArrayList stops = new ArrayList(Arrays.asList(back1, go10, go2));

		Collections.sort(stops, new StopInfoComparator());

		// Direction "0" comes before "1" whatever the sequence, and within a direction 2 comes
		// before 10, so sequences compare as numbers, not text.
		assertEquals(Arrays.asList(go2, go10, back1), stops);
	}

	@Test
	public void gtfsStopsSortByNumericSequence() {
		ArrayList<String> routeStopsName = new ArrayList<String>(Arrays.asList("10@@Harbour", "9@@Market", "1@@Depot"));

		Collections.sort(routeStopsName, new StopSequenceComparator3());

		// The part before "@@" compares as a number; as text, "10" would sort before "9".
		assertEquals(Arrays.asList("1@@Depot", "9@@Market", "10@@Harbour"), routeStopsName);
	}

	@Test
	public void arrivalsSortByStopThenTimeLeft() {
		ArrivalRecord secondStop = new ArrivalRecord("l2", 300, "12:05", "v1", "", 2);
		ArrivalRecord firstStopLate = new ArrivalRecord("l1", 600, "12:10", "v2", "", 1);
		ArrivalRecord firstStopSoon = new ArrivalRecord("l1", 120, "12:02", "v1", "", 1);
		ArrayList<ArrivalRecord> list = new ArrayList<ArrivalRecord>(Arrays.asList(secondStop, firstStopLate, firstStopSoon));

		Collections.sort(list, new ArrivalComparator3(null));

		// Arrivals at the first stop come first, the sooner one (120 s) before 600 s, and only
		// then the second stop's 300 s.
		assertEquals(Arrays.asList(firstStopSoon, firstStopLate, secondStop), list);
	}
}
