package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

// The marks a route line may carry, as route search reads them back: "##company", "@@&headsign", "@@#colour", "##x##agency"
@RunWith(RobolectricTestRunner.class)
public class RouteLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void routeLineMarksGoToTheirFields() throws Exception {
		File city = tmp.newFolder("bustaoyuandb");
		// route: dest,orig,name,routeId,nameEn,destEn,origEn,nameSrc
		Files.write(new File(city, "route").toPath(), String.join("\n",
				"中原大學@@&CYCU via Zhongli,中壢站,5086##桃園客運,tao5086,5086##Taoyuan Bus,CYCU,Zhongli Station,5086##x##TYB",
				"陽明山,劍潭站,紅5@@#e53935,tao15605,R5,Yangmingshan,Jiantan,紅5",
				"桃園站,機場,9@@#,tao9,9,Taoyuan,Airport,9").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(city, "stop").toPath(), "0,1,tao5086,tao101_1,tao101".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(city, "stoplocation").toPath(), "tao101,121.225,中壢站,24.953,Zhongli Station@_,中壢站".getBytes(StandardCharsets.UTF_8));

		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList(city.getPath())), "Zh_tw");

		// "@@&" after the destination becomes headSign and is cut from destination. "##" on name
		// and nameEn gives the two company names. The trailing "##x##TYB" on nameSrc gives
		// agencyId.
		RouteInfo r5086 = ReadBusInfoDB.routeInfoMapByName.get("5086").get(0);
		assertEquals("中原大學:中壢站", r5086.destination + ":" + r5086.departure);
		assertEquals("CYCU via Zhongli", r5086.headSign);
		assertEquals("桃園客運:Taoyuan Bus", r5086.companyName + ":" + r5086.companyNameEn);
		assertEquals("TYB", r5086.agencyId);
		// No "@@#" mark, so color stays null.
		assertNull(r5086.color);

		// Looked up by the name without its mark. The colour keeps its leading "#".
		RouteInfo red5 = ReadBusInfoDB.routeInfoMapByName.get("紅5").get(0);
		assertEquals("tao15605:#e53935", red5.routeId + ":" + red5.color);
		RouteInfo r9 = ReadBusInfoDB.routeInfoMapByName.get("9").get(0);
		// An empty "@@#" gives null, not "#".
		assertNull(r9.color);
	}
}
