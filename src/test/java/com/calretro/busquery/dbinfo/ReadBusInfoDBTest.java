package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A city folder loaded as the app loads it, then a route's stops in order
@RunWith(RobolectricTestRunner.class)
public class ReadBusInfoDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lines are joined with "\n" and written as UTF-8, which the Chinese names in the files need.
	 */
	private static void write(File dir, String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void routeStopsComeInOrderWithNamesAndPositions() throws Exception {
		File city = tmp.newFolder("bustaoyuandb");
		// route: dest,orig,name,routeId,nameEn,destEn,origEn,nameSrc
		write(city, "route", "中原大學,中壢站,5086,tao5086,5086,CYCU,Zhongli Station,5086");
		// stop: goBack,seq,routeId,stopId,stopLocationId
		write(city, "stop", "0,2,tao5086,tao102_1,tao102", "1,1,tao5086,tao102_2,tao102", "0,1,tao5086,tao101_1,tao101");
		// stoplocation: id,lon,name,lat,nameEn@bearing,nameSrc
		write(city, "stoplocation", "tao101,121.225,中壢站,24.953,Zhongli Station@_,中壢站", "tao102,121.241,中原大學,24.957,CYCU@_,中原大學");

		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList(city.getPath())), "Zh_tw");
		// Waits up to 100 × 20 ms = 2 s for isInitialized before any read.
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++) {
			Thread.sleep(20);
		}
		assertTrue(ReadBusInfoDB.isInitialized());

		ArrayList routeIds = ReadBusInfoDB.getRouteId("5086");
		assertEquals(Arrays.asList("tao5086"), routeIds);

		ArrayList stops = Util.getRouteStopById((String) routeIds.get(0));
		// The stop file lists the stops out of order. They come back sorted by goBack, then
		// sequence: 0/1, 0/2, 1/1.
		assertEquals(3, stops.size());
		StopInfo first = (StopInfo) stops.get(0);
		StopInfo second = (StopInfo) stops.get(1);
		StopInfo back = (StopInfo) stops.get(2);
		assertEquals("0:1:中壢站", first.goBack + ":" + first.sequenceNo + ":" + first.name());
		assertEquals("0:2:中原大學", second.goBack + ":" + second.sequenceNo + ":" + second.name());
		assertEquals("1:1:中原大學", back.goBack + ":" + back.sequenceNo + ":" + back.name());
		// The coordinates come from stoplocation tao101, joined through the stop's stopLocationId:
		// lat from field 3 (24.953), lon from field 1 (121.225).
		assertEquals(24.953, first.lat(), 1e-9);
		assertEquals(121.225, first.log(), 1e-9);
		assertEquals("5086", first.routeName());
	}

	// routes of two district bus companies are grouped as one "DistrictBus" entry of the company list
	@Test
	public void districtBusCompaniesGroupToOneCompanyEntry() throws Exception {
		File city = tmp.newFolder("bustaoyuandb");
		write(city, "route", "中原大學,中壢站,5086##16230,tao5086,5086,CYCU,Zhongli Station,5086",
				"中原大學,中壢站,5087##16231,tao5087,5087,CYCU,Zhongli Station,5087");
		write(city, "stop", "0,1,tao5086,tao101_1,tao101", "0,1,tao5087,tao101_2,tao101");
		write(city, "stoplocation", "tao101,121.225,中壢站,24.953,Zhongli Station@_,中壢站");

		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList(city.getPath())), "Zh_tw");
		for (int i = 0; i < 100 && !ReadBusInfoDB.isInitialized(); i++) {
			Thread.sleep(20);
		}
		assertTrue(ReadBusInfoDB.isInitialized());

		// The two "##" company codes differ, yet the company list holds a single DistrictBus entry
		// for both.
		assertEquals(Arrays.asList("DistrictBus"), ReadBusInfoDB.getCompanyNameList());
	}
}
