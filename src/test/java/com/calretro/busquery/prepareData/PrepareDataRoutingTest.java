package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.StopInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which download path a city prefix takes, and how the queue key and next-bus guess follow from
 * static settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepareDataRoutingTest {

	// a config downloaded by an earlier test sets the source types too
	@Before
	@After
	public void reset() {
		// These settings are static and survive between tests, so they are reset both before and
		// after each test.
		DownloadEstimateTime.downloadSourceType = 0;
		DownloadEstimateTime.downloadSourceTypeTpe = 0;
		DownloadEstimateTime.setDirectionRoute("");
	}

	@Test
	public void cityGroupsFollowTheServerConfig() {
		assertTrue(DownloadEstimateTime.isCTAGroupCity("cta22"));
		assertFalse(DownloadEstimateTime.isCTAGroupCity("pit61"));
		// reset() does not undo the appended "pit", so it stays in the CTA group for the rest of
		// the process.
		DownloadEstimateTime.appendCTAGroup("pit");
		assertTrue(DownloadEstimateTime.isCTAGroupCity("pit61"));
		// Joining the CTA group does not make a city GTFS.
		assertFalse(DownloadEstimateTime.isSupportedGFTSCity("pit61"));

		assertTrue(DownloadEstimateTime.isSupportedGFTSCity("vie12"));
		assertFalse(DownloadEstimateTime.isSupportedGFTSCity("tao5086"));
		assertTrue(DownloadEstimateTime.isLOSGroupCity("sfm38"));
		assertTrue(DownloadEstimateTime.isHKGroupCity("hkm12"));

		assertFalse(DownloadEstimateTime.isSupportDownloadByDirectionGroup("tpe307"));
		// Takes comma-separated city prefixes: "tpe,ntp" turns direction download on for tpe307.
		DownloadEstimateTime.setDirectionRoute("tpe,ntp");
		assertTrue(DownloadEstimateTime.isSupportDownloadByDirectionGroup("tpe307"));
	}

	@Test
	public void queueKeyIsPerStopOnlyForStopBasedCities() {
		StopInfo syd = new StopInfo("syd333", "syd2000", "syd2000L", "0", 1, -99, "", null);
		StopInfo tao = new StopInfo("tao5086", "tao101_1", "tao101", "0", 1, -99, "", null);
		// Stop-based cities such as syd key the queue by route&stopLocation&stop. Others key it by
		// route id alone.
		assertEquals("syd333&syd2000L&syd2000", DownloadEstimateTime.downloadQueueId(syd));
		assertEquals("tao5086", DownloadEstimateTime.downloadQueueId(tao));
	}

	@Test
	public void sourceTypeChoosesTheNextBusGuess() {
		// the type a host config gave in an earlier test stays in this static
		DownloadEstimateTime.downloadSourceTypeTpe = 0;
		assertEquals(0, DownloadEstimateTime.getSourceType("tpe"));
		// tpe with source type 0 gets no smart guess. Type 5 turns it on.
		assertFalse(PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime("tpe307"));
		DownloadEstimateTime.downloadSourceTypeTpe = 5;
		assertEquals(5, DownloadEstimateTime.getSourceType("tpe"));
		assertTrue(PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime("tpe307"));

		// yil follows downloadSourceType, not the tpe setting: on at 0, off at 3.
		assertTrue(PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime("yil1"));
		DownloadEstimateTime.downloadSourceType = 3;
		assertFalse(PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime("yil1"));
	}
}
