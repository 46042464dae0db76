package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Two flat lists of alternating code and name; a code sits at an even index and its name follows
 * it. Codes are three lowercase letters.
 */
public class CityNameTable {
 
	// Key-Value Pairs
	static public ArrayList englishNames=new ArrayList(Arrays.asList(
			"tao","Taoyuan",
			"tpe","Taipei", 
			"ntp","NewTaipei", 
			"kee","Keelung", 
			"ksn","Kaohsiung",
			"tch","Taichung",
			"tan","Tainan", 
			"hsn","Hsinchu",
			"hsc","HsinchuCounty", 
			"chc","ChanghuaCounty", 
			"yil","YilanCounty", 
			"hua","HualienCounty", 
			"cyi","Chiayi", 			
			"int","InterCity", 
			"trp","TaiwanTrip", 
			"tai","TaitungCounty", 
			"pin","PingtungCounty", 
			"mia","MiaoliCounty",
			"nan","NantouCounty", 
			"yun","YunlinCounty", 
			"cyc","ChiayiCounty",
			
			"lon","London", 
			"sin","Singapore", 
			"tmr","TaipeiMRT", 
			"tam","TYMC", 
			"nyc","Newyork", 
			"los","Losangel", 
			"cta","Chicago", 
			"cra","ChicagoRail", 
			"lot","LondonTube", 
			"smr","SingaporeMRT", 
			"ttc","Toronto", 
			"kmr","KRTC", 
			"kin","KinmenCounty", 
			"pen","PenghuCounty", 
			"len","LienchiangCounty", 
			"sfm","SFMuni", 
			"lat","LametroRail", 
			"act","ACTransit", 
			"sct","Sonoma", 
			"ire","Ireland", 
			"hkb","HongKongBus", 
			"hkg","HongKongGmb", 
			"hkt","HongKongTram", 
			"hkf","HongKongFerry", 
			"wil","Willington", 
			"ptl","Portland", 
			"vie","Vienna",
			"par","Paris",
			"syd","Sydney",
			"rom","Rome",
			"ber","Berlin",
			"per","Perth",
			"mil","Milan",
			"mad","Madrid",
			"hel","Helsingin",
			"man","Manchester",
			"bud","Budapest",
			"mel","Melbourne",
			"pra","Praha",
			"wdc","Washington",
			"pho","Phonex",
			"wdt","WashingtonTrain",
			"rog","Rogaland",
			"war","Warszawa",
			"bru","Brussel",
			"bar","Barcelona",
			
			"htp","HsnTechPark",
			"spb","SaintPetersburg",
			"oct","Ottawa",
			"qbc","Qubec",
			"mtr","Montreal",
			"pid","Prahapid",
			"ham","Hamburger",
			"mun","Munich",
			"tou","Toulouse",
			"lpz","Leipzig",
			"dub","Dublin",
			"iri","Irish",
			"sea","Seattle",
			"aus","Austin",
			"hou","Houston",
			"dal","Dallas",
			"atl","Atlanta",
			"edb","Edinburgh",
			"dlr","NTDLRT",
			"klr","KLRT",
			"tcr","TMRT",
			"wel","Wellington",
			"kmb","KMB",
			"vcv","Vancouver",
			"bos","Boston", 
			"den","Denver", 
			"twc","TwinCities",
			"dba","Dubai",

			"wd2","Washington2", 
			"wt2","WashingtonRail2", 
			"yrt","YorkRegion", 
			"sde","Sandiego", 
			"mmi","Miami", 
			
			"amb","BarcelonaAmb", 
			
			"dbn","Dublin2", 
			
			"pt2","Portland2", 
			
			"kic","Kingcounty", 
			"com","Community", 
			"hon","Honolulu", 
			
			"mar","Maryland", 
			"rta","MarylandRTA", 
			
			"las","Lasvegas", 
			
			"hkm","HongKongMtr", 
			"hkl","HongKongLrt", 
			
			"sfr","SFRegion", 
			
			"lab","LABus", 
			"lar","LARail",		// Los Angeles Rail
			"ny2","Newyork2",
			"hkr","HongKongMtr",	// Hong Kong MTR
			"alr","NTALRT",
			"oc2","Ottawa2",

			"kan","Kansas", 
			"stb","SeptaBus", 
			"str","SeptaRail", 
			
			"dno","BusOutrider",
			
			"dbt","BusTang",
			
			"ttg","Torontog",
			
			"nyl","NewyorkRailL",
			"nym","NewyorkRailM",
			
			"stl","SaintLouis",
			"jta","Jacksonville",
			"mwk","Milwaukee",
			
			"ade","Adelaide",
			"seq","Southqueensland",
			"can","Canberra",
			
			"mds","Madison",
			
			"inp","Indianapolis",
			"clb","Columbus",
			"psb","Pittsburgh",
			
			"mjo","maljohor",
			
			"mkm","malktmb",
			"mkb","malkualabus",
			"mkr","malkualarail",
			"mmr","malmrt",
			"mkt","malkuantan",
			"mpn","malpenang"));
 	/**
 	 * Covers fewer codes than englishNames. Codes listed only there, such as "lon" or "cra",
 	 * return "" from chineseName. Some values here are Latin text.
 	 */
 	static public ArrayList chineseNames=new ArrayList(Arrays.asList(
 			"tao","桃園",
 			"tpe","台北",
 			"ntp","新北",
 			"kee","基隆",
 			"ksn","高雄",
 			"tch","台中",
 			"tan","台南",
 			"hsn","新竹",
 			"hsc","竹縣",
 			"chc","彰化",
 			"yil","宜蘭",
 			"hua","花蓮",
 			"cyi","嘉義",
 			"int","客運",
 			"trp","好行",
 			"tai","台東",
 			"pin","屏東",
 			"mia","苗栗",
 			"nan","南投",
 			"yun","雲林",
 			"cyc","嘉縣",
 			
 			"lon","倫敦",
 			"sin","新加坡",
 			"tmr","北捷",
 			"tam","桃捷",
 			"nyc","紐約",
 			"los","洛杉磯",
 			"cta","芝加哥",
 			"kmr","高捷",
 			"kin","金門",
 			"pen","澎湖",
 			"len","連江",
 			"dlr","淡海",
 			"klr","高輕",			
 			"tcr","中捷",
 			"wel","威靈頓",
 			"kmb","九巴",
 			"vcv","溫哥華",
 			"bos","波斯頓",
 			"den","丹佛",
 			"twc","雙子城",
 			"dba","杜拜",
 			
			"wd2","華盛頓巴士", 
			"wt2","華盛頓輕軌", 
			"yrt","渥克區", 
			"sde","聖地牙哥", 
			"mmi","邁阿密", 
			
			"amb","巴塞隆納電車", 
			
			"dbn","都柏林2", 
			
			"pt2","波特蘭", 
			
			"kic","西雅圖2", 
			"com","西雅圖3", 
			"hon","Honolulu", 
			
			"mar","Maryland", 
			"rta","MarylandRTA", 
			
			"las","Lasvegas", 
			
			"hkm","香港港鐵", 
			"hkl","香港輕鐵", 
			
			"sfr","三藩區", 
			
			"lab","洛杉磯巴士", 
			"lar","洛彬磯鐵路", 
			"ny2","紐約2",
			"hkr","香港地鐵",	// Hong Kong MTR
			"alr","安坑輕軌",
			"oc2","Ottawa2", 

			"kan","堪薩斯", 
			"stb","SeptaBus", 
			"str","SeptaRail", 
			
			"dno","BusOutrider",
			
			"dbt","BusTang",
			
			"ttg","Torontog",
			
			"nyl","NewyorkRailL",
			"nym","NewyorkRailM",
			
			"stl","SaintLouis",
			"jta","Jacksonville",
			"mwk","Milwaukee",
			
			"ade","Adelaide",
			"seq","Southqueensland",
			"can","Canberra",
			
			"mds","Madison",
			
			"inp","Indianapolis",
			"clb","Columbus",
			"psb","Pittsburgh",
			
			"mjo","maljohor",
			
			"mkm","malktmb",
			"mkb","malkualabus",
			"mkr","malkualarail",
			"mmr","malmrt",
			"mkt","malkuantan",
			"mpn","malpenang"));
 	
 	/**
 	 * Boxed Integer values, so the array can be handed to Arrays.asList as a list of numbers.
 	 */
 	static public Integer[] codes={
 			0x00,0x02,0x04,0x06,0x08, 0x0a,0x0c,0x0e,0x10,0x12
 			,0x14,0x16,0x18,0x1a,0x1e, 0x20,0x22,0x24,0x26,0x28
 			,0x42,0x44,0x46
 			,0x86,
 			};
 	
 	/**
 	 * indexOf matches any element, names included, so a code must never equal a name in the list.
 	 * For a duplicate code the first pair wins. An unknown or null code returns "".
 	 */
 	public static String englishName(String code) { 
 		int i=englishNames.indexOf(code);
 		// The name is the element right after the matched code, e.g. "tpe" at index 2 gives
 		// "Taipei" at index 3.
 		if (i>=0) return (String)englishNames.get(i+1);
 		return "";
 	}
 	
 	/**
 	 * Same lookup rules as englishName: the first match wins, and a missing code returns "".
 	 */
 	public static String chineseName(String code) { 
 		int i=chineseNames.indexOf(code);
 		if (i>=0) return (String)chineseNames.get(i+1);
 		return "";
 	}
	
}
