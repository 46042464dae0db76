package com.calretro.busquery.prepareData;

// the Taiwan data sets that the desktop preparers build: folder, route-id prefix and intercity token of each city
public class CityConfig {
	public static String dbPath = "citydb";
	public static String cityDbDir = "citydb";
	
	/**
	 * cityFolders, cityCodes and cityTokens are parallel arrays: index i of each is the same data
	 * set, so all three must keep the same order and length (26).
	 */
	public static String[] cityFolders = new String[] {
		"busdb", "busnewtpedb", "buskeelungdb", "bustaoyuandb", "bushsinchu", "bushsinchucounty",
		"busmiali", "bustaichungdb", "buschanghuacounty", "busnanto", "busyunlin", "buschiayi",
		"buschiyicounty", "bustainan", "busksdb", "buspingtong", "busyilancounty", "bushualiencounty",
		"bustaitung", "buspenghu", "buskinmeng", "buslenchiang", "busintercity",
		"mrttaipei", "mrttaoyuan", "mrtkaohsung"
	};
	
	public static String[] cityCodes = new String[] {
		"tpe", "ntp", "kee", "tao", "hsc", "hsn",
		"mia", "tch", "chc", "nan", "yun", "cyi",
		"cyc", "tan", "ksn", "pin", "yil", "hua",
		"tai", "pen", "kin", "len", "int",
		"tmr", "tam", "kmr"
	};
	
	// city codes of the intercity search ("routecity" file)
	public static String[] cityTokens = new String[] {
		"tpe", "ntp", "kee", "tao", "hsn", "hsn",
		"mia", "tch", "chc", "nan", "yun", "cyi",
		"cyi", "tan", "ksn", "pin", "yil", "hua",
		"tai", "pen", "kin", "len", "int",
		"tpe", "tao", "ksn"
	};
	
	/**
	 * These split the indexes of the parallel arrays: 0-22 are bus data sets, 23-25 metro.
	 */
	public static int[] busIndexes = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
	public static int[] mrtIndexes = new int[] {23, 24, 25};
	
	// the cities whose centres locate the stops of intercity routes
	public static int[] activeCityIndices = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
}
