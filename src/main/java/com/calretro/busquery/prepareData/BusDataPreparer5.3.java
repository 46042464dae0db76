package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BusDataPreparer5 { 
	
	public HashSet<String> doneKeys = new HashSet<>();
	public HashMap<String, String> ctbToKmbNameMap= new HashMap<>();
	
	public String getStopDisplayName(StopInfo stopInfo)
	{
		String kmbDispName = stopInfo.name();
		String routeId = stopInfo.routeId;
		if (!routeId.startsWith("hkbK"))
		{
			String mapped = ctbToKmbNameMap.get(routeId.substring(3)+"@"+kmbDispName);
			if (mapped != null)
				kmbDispName = mapped;
			
			if (routeId.equals("hkb1434"))
			{
				if (stopInfo.sequenceNo == 2)
					kmbDispName = kmbDispName.replace("廣源巴士總站", "廣源邨");
				if (stopInfo.sequenceNo == 10)
					kmbDispName = kmbDispName.replace("第一城總站", "沙田第一城");
				if (stopInfo.sequenceNo == 41)
					kmbDispName = kmbDispName.replace("廣源邨", "帝堡城");
			}			
			if (routeId.equals("hkb1051") && stopInfo.sequenceNo == 5)
				kmbDispName = kmbDispName.replace("第一城總站", "沙田第一城");
			
			String[] stopNameKBChangers = {"hkb1760", "hkb1769", "hkb1263", "hkb8172", "hkb1773", "hkb1271", "hkb1000338", "hkb1701",
					"hkb1278", "hkb1445", "hkb1289", "hkb1702", "hkb1000538"};
			HashSet<String> stopRoutesForKBBay = new HashSet<String>(); 
			stopRoutesForKBBay.addAll(Arrays.asList(stopNameKBChangers));
			if (stopRoutesForKBBay.contains(routeId))
				kmbDispName = kmbDispName.replace("新光戲院", "書局街");
			kmbDispName = kmbDispName.replace("港澳碼頭巴士總站", "中環(港澳碼頭)");
			kmbDispName = kmbDispName.replace("機場(客運大樓)", "暢達路(一號客運大樓)(南)");
			
			if (routeId.equals("hkb1393"))
				kmbDispName = kmbDispName.replace("堅尼地城巴士總站", "堅尼地城(卑路乍灣)總站");

			if (routeId.equals("hkb8663") || routeId.equals("hkb1482") || routeId.equals("hkb1278"))
				kmbDispName = kmbDispName.replace("九龍灣站", "九龍灣站(東九文化中心)");
			
			if (routeId.equals("hkb8448") || routeId.equals("hkb1513"))
				kmbDispName = kmbDispName.replace("利東邨東興樓", "東興樓").replace("旺角水渠道", "水渠道S7  聯合廣場").replace("旺角山東街", "山東街N58 朗豪坊")
						.replace("旺角弼街", "弼街N73 始創中心").replace("旺角站", "旺角站S11旺角中心").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");
			if (routeId.equals("hkb1513"))
				kmbDispName = kmbDispName.replace("旺角山東街", "山東街N59 朗豪坊").replace("利東邨東興樓", "東興樓")
						.replace("旺角山東街", "山東街N58 朗豪坊").replace("旺角弼街", "弼街N73 始創中心").replace("旺角站", "旺角站S11旺角中心").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");
			kmbDispName = kmbDispName.replace("旺角山東街", "山東街N59 朗豪坊").replace("旺角鴉蘭街", "鴉蘭街N74 維景酒店");

			if (routeId.equals("hkb1433") || routeId.equals("hkb1431"))
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S7  聯合廣場").replace("旺角弼街", "弼街N73 始創中心")
				.replace("山東街N59 朗豪坊", "山東街N58 朗豪坊");
			if (routeId.equals("hkb8449") || routeId.equals("hkb1431") || routeId.equals("hkb1433") || routeId.equals("hkb1393") || routeId.equals("hkb1394"))
				kmbDispName = kmbDispName.replace("荔灣道", "荔灣道\u3000 (SS271)");
			if (routeId.equals("hkb1024") || routeId.equals("hkb1019"))
			{
				if (!routeId.equals("hkb1024"))
					kmbDispName = kmbDispName.replace("麗蘿樓", "麗閣邨麗蘿樓");
				kmbDispName = kmbDispName.replace("鴉蘭街N74", "旺角鴉蘭街").replace("旺角站", "旺角站S10旺角中心")
						.replace("旺角水渠道", "水渠道S8 聯合廣場").replace("旺角弼街", "弼街N73 始創中心");
				if (routeId.equals("hkb1024"))
					kmbDispName = kmbDispName.replace("山東街N59","旺角山東街 (S20)");
			}					
			if (routeId.equals("hkb1745"))
			{
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S9 聯合廣場").replace("旺角站", "旺角站S10旺角中心")
						.replace("山東街N59","旺角山東街 (S20)").replace("水渠道S7","水渠道S9 聯合廣場").replace("白田(北)", "白田");
			}
			if (routeId.equals("hkb1568"))
			{
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S9 聯合廣場").replace("旺角站", "旺角站S10旺角中心").replace("山東街N59","山東街N58 朗豪坊");
			}

			if (routeId.equals("hkb1505") || routeId.equals("hkb1747") 
					|| routeId.equals("hkb1393") || routeId.equals("hkb1394") || routeId.equals("hkb1689") || routeId.equals("hkb1006") || routeId.equals("hkb8449"))
			{
				if (!routeId.equals("hkb1505"))
					kmbDispName = kmbDispName.replace("山東街N59","山東街N58 朗豪坊");
				kmbDispName = kmbDispName.replace("旺角水渠道", "水渠道S7  聯合廣場");
			}
			if (routeId.equals("hkb1484"))
			{
				kmbDispName = kmbDispName.replace("山東街N59","山東街N57 朗豪坊").replace("旺角水渠道", "水渠道S8 聯合廣場");
			}
			if (routeId.equals("hkb1431"))
			{
				kmbDispName = kmbDispName.replace("水渠道S7", "水渠道S8 聯合廣場").replace("旺角站", "旺角站S11旺角中心");
			}
			if (routeId.equals("hkb1006"))
			{
				kmbDispName = kmbDispName.replace("山東街N58","山東街N57 朗豪坊").replace("水渠道S7", "水渠道S8 聯合廣場")
						.replace("山東街N59", "山東街N56 朗豪坊");
			}
			if (routeId.equals("hkb1515"))
			{
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");
			}

			if (routeId.equals("hkb1747")||routeId.equals("hkb1505"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");
			
			if (routeId.equals("hkb1689"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N58 朗豪坊").replace("水渠道S7", "水渠道S9 聯合廣場");
			
			if (routeId.equals("hkb1506"))
				kmbDispName = kmbDispName.replace("山東街", "山東街N59 朗豪坊");

			if (routeId.equals("hkb1394")||routeId.equals("hkb1393"))
				kmbDispName = kmbDispName.replace("水渠道S7", "水渠道S9 聯合廣場");
			
			if (routeId.equals("hkb1000578"))
				kmbDispName = kmbDispName.replace("紅隧轉車站", "紅磡(紅隧轉車站) (A3)")
						.replace("百德新街", "銅鑼灣(百德新街)")
						.replace("馬師道", "灣仔(馬師道)")
						.replace("盧押道", "灣仔盧押道(六國酒店)")
						.replace("循道衛理大廈", "灣仔循道衛理大廈")
						.replace("太古廣場", "金鐘(太古廣場)")
						.replace("中銀大廈", "中環(中銀大廈)")
						.replace("置地廣場", "中環(置地廣場)")
						.replace("水渠道S7", "水渠道S9 聯合廣場");

			kmbDispName = kmbDispName
					.replace("水渠道", "水渠道S7  聯合廣場")
					.replace("鴉蘭街", "鴉蘭街N74 維景酒店")
					.replace("上環站", "林士街")
					.replace("華富 (二) 邨商場", "華富(二)邨商場")
					.replace("體育路", "體育道")
					.replace("華明轉車站", "華明轉車站(C6)")
					.replace("深水埗 (欽州街)", "深水埗(欽州街)巴士總站")
					.replace("東華東院", "銅鑼灣(東院道)總站")
					.replace("恒輝街", "恆輝街")
					;

			if(routeId.equals("hkb1278") && stopInfo.sequenceNo == 28)
				kmbDispName = kmbDispName.replace("創紀之城", "觀塘轉車站 - 創紀之城 (B10)");
			
			if(routeId.equals("hkb1790") || routeId.equals("hkb1000010"))
				kmbDispName = kmbDispName.replace("長青", "長青巴士總站");
			
			if (routeId.equals("hkb1000355"))
				kmbDispName = kmbDispName.replace("新寶城", "銀澳路").replaceAll("^日出康城$", "康城站");
			if (routeId.equals("hkb1452"))
				kmbDispName = kmbDispName.replace("香港天際萬豪酒店", "航天城交匯處");
			if (routeId.equals("hkb1492") && stopInfo.sequenceNo == 5)
				kmbDispName = kmbDispName.replace("華翠街", "華康街");
			kmbDispName = kmbDispName.replace("廣榕樓", "廣源邨廣榕樓")
					.replace("美致樓", "美田邨美致樓")
					.replace("美槐樓", "美林邨美槐樓")
					.replace("顯慶樓", "顯徑邨顯慶樓")
					.replace("顯沛樓", "顯徑邨顯沛樓")
					.replace("美全樓", "美田邨美全樓")
					.replace("城泉樓", "水泉澳邨城泉樓")
					.replace("太和邨", "太和邨亨和樓")
					.replace("月泉樓", "水泉澳邨月泉樓");
			if (!routeId.equals("hkb1017"))
				kmbDispName = kmbDispName.replace("北京道", "廣東道北京道");
			kmbDispName = kmbDispName.replace("弼街", "弼街N73 始創中心");
			if (routeId.equals("hkb8762"))
				kmbDispName = kmbDispName.replace("廣福邨\u3000", "廣福邨廣智樓 (TP383)");
			else
			{
				kmbDispName = kmbDispName.replace("廣源邨", "廣源邨廣柏樓");
				kmbDispName = kmbDispName.replace("廣福邨", "廣福邨\u3000 (TP267)");
			}
				
			kmbDispName = kmbDispName.replace("大元邨", "大元邨\u3000 (TP740)");
			if (routeId.equals("hkb8745") || routeId.equals("hkb1515")|| routeId.equals("hkb1514"))
				kmbDispName = kmbDispName.replace("荔灣道", "荔灣道\u3000 (SS271)");
			if (routeId.equals("hkb1017"))
				kmbDispName = kmbDispName.replace("太古城雅蓮閣", "雅蓮閣");
			if (routeId.equals("hkb1000355"))
				kmbDispName = kmbDispName.replace("環澳路", "日出康城晉海 (TK330)");

			kmbDispName = kmbDispName.replace("林村河畔", "林村河畔\u3000 (TP391)");
		}
		else
			kmbDispName = kmbDispName.replace("太古城雅蓮閣", "雅蓮閣");

		// normalize full-width brackets, then keep only the part before the first space and dash
		kmbDispName = kmbDispName.replace("（", "(");
		kmbDispName = kmbDispName.replace("）", ")");
		kmbDispName = kmbDispName.split(" ")[0];
		kmbDispName = kmbDispName.replace(" ", "");
		kmbDispName = kmbDispName.split("-")[0];
		return kmbDispName;
	}

	public String mapLineName(ArrayList<String> names, ArrayList<String> keys, String keyToMap) {
		if (keyToMap.equals("Tung Chung Line"))
			return "東涌綫";
		if (keyToMap.equals("Disneyland Resort Line"))
			return "迪士尼綫";
			
		for (int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			key = key.replace("-", "").replace(" ", "").toLowerCase();
			String key2 = keyToMap.replace("-", "").replace(" ", "").toLowerCase();
			if (key.equals(key2))
				return names.get(i);
		}
		System.err.println("Cant find name mapping "+keyToMap);
		return keyToMap;
	}


	public String toSortedLines(HashMap<String, String> lineMap1, String lineKey) {
		StringBuilder sortableLines = new StringBuilder();
		try
		{
			ArrayList<String> lineList = new ArrayList<String>();
			for (String key : (Set<String>) lineMap1.keySet())
			{
				String dir = lineMap1.get(key);
				lineList.add(lineKey+key+","+dir);
			}
			Collections.sort(lineList, new BjRankComparator(this));
			for (String missingBjLine : lineList)
			{
				if (!sortableLines.toString().isEmpty())
					sortableLines.append("\n");
				sortableLines.append(missingBjLine);
			}
		}
		catch (Exception ex) {}
		return sortableLines.toString();
	}


	// keys of the form "RE@<destName>@<from>@<to>" map a numeric range of route terminals
	public String findRangeMapping(HashMap<String, String> mapHead2DestTerminal2,
			String matchingRouteTerminal, String destName) 
	{
		String found = mapHead2DestTerminal2.get(matchingRouteTerminal);
		if (found != null)
			return found;
		
		try
		{
			int id = Integer.parseInt(matchingRouteTerminal.replaceAll("([0-9]+).*", "$1"));
			for (String key : (Set<String>) mapHead2DestTerminal2.keySet())
			{
				if (!key.startsWith("RE@"))
					continue;
				String[] l = key.split("@");
				if (!l[1].equals(destName))
					continue;
				int a = Integer.parseInt(l[2]);
				int b = Integer.parseInt(l[3]);
				if (id >= a && id <= b)
				{
					return mapHead2DestTerminal2.get(key);
				}
			}
		}
		catch (Exception ex) {}
		return null;
	}
}
