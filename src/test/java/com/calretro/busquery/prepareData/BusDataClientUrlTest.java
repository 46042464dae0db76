package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// How a request to the host is put together: stored host/path tokens decoded, the day token appended, scheme by setting
@RunWith(RobolectricTestRunner.class)
public class BusDataClientUrlTest {

	@After
	public void reset() {
		// The https setting is static, so later tests are put back on http.
		BusDataClient.setUseHttps(false);
	}

	/**
	 * Today's UTC month and day as an MMdd number, XORed with a fixed constant.
	 */
	static String dayToken() {
		SimpleDateFormat f = new SimpleDateFormat("MMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "&tk=" + (Integer.parseInt(f.format(new Date())) ^ 269549585);
	}

	@Test
	public void hostUrlDecodesStoredTokensAndCarriesDayToken() throws Exception {
		// The token is read between two expectations, so a UTC midnight falling between them still
		// matches one of them.
		String before = dayToken();
		String token = BusDataClient.getTokenParam();
		assertTrue(token, token.equals(before) || token.equals(dayToken()));

		BusDataClient.setUseHttps(false);
		assertEquals("http://127.0.0.1:80/cgi-bin/getEstimateTime.pl", BusDataClient.resolveUrl("127xx*0aa+0bb-1:80yy*"
				+ BusDataClient.getPathSegmentOne() + "zz*getEstimateTime" + BusDataClient.getPathSegmentTwo()));

		// the same stored address, by the https setting
		BusDataClient.setUseHttps(true);
		// dec takes the scheme from the current setting, not from the stored text.
		assertEquals("https://127.0.0.1:80/cgi-bin/a.pl", BusQueryFacade.dec("127xx*0aa+0bb-1:80yy*cgi-binzz*a.pl"));
		BusDataClient.setUseHttps(false);
		assertEquals("http://127.0.0.1:80/cgi-bin/a.pl", BusQueryFacade.dec("127xx*0aa+0bb-1:80yy*cgi-binzz*a.pl"));
	}
}
