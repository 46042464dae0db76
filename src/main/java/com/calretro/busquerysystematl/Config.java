package com.calretro.busquerysystematl;

import android.content.Context;
import android.os.Environment;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrainNo;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrainStop;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentButtonRemark;
import com.calretro.busquerysystematl.recentinfo.RecentConfig;
import com.calretro.busquerysystematl.recentinfo.RecentCustomColor;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentIntercityCity;
import com.calretro.busquerysystematl.recentinfo.RecentLocation;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.calretro.busquerysystematl.recentinfo.RecentQuery;
import com.calretro.busquerysystematl.recentinfo.RecentRewardAds;
import com.calretro.busquerysystematl.recentinfo.RecentRoute;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * App-wide settings. The city config file (raw resource named by R.string.config_file, the copy the user
 * picked, or the "newdbconfig" the server pushes) is read by readConfig: one "key=value" per line,
 * "#" starts a comment, and "city=cityId,cityName,dbMainFile" repeats once per city of the set.
 * Lists that the server config sends are "," separated, with "key:value" entries where a value belongs to a key.
 */
public class Config {

	// ---- paths, file names, folders
	public static String rootPath = "";
	public static String rootFolder = "bus";
	public static String rootBusPath = "";
	public static String rootDiffBusPath = "";
	public static String externalStorageRootPath = "";
	public static String rootWidgetImagePath = "";
	public static String rootWidgetAnimationImagePath = "";
	public static String serverWidgetFolder = "widget";
	public static String versionFile = "";
	public static String introFile = "";
	public static String introMainFile = "intro";
	public static String newmenuitemfile = "";
	public static String newmenuitemMainFile = "newmenuitem";
	public static String favoriteStopFile = "";
	public static String favoriteStopFileOld = "";
	public static String busArrivalAlertFile = "";
	public static String carTackeringFile = "";
	public static String recentXiaoMiServiceAlertFile = "";
	public static ArrayList<String> dbMainFile = new ArrayList<String>();
	public static ArrayList<String> sqlDBFile = new ArrayList<String>();
	public static ArrayList<String> diffBusFolders = new ArrayList<String>();
	public static ArrayList<String> busArrivalZipFile = new ArrayList<String>();

	// ---- city
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static ArrayList<String> cityName = new ArrayList<String>();
	public static HashMap<String, String> cityIdIndexMap = new HashMap<String, String>();
	public static String locateToNearestLocationCity = "";
	public static String noNearbyInfoCity = "";

	// ---- app identity, serial, config text
	public static String aName = "";
	public static String pName = "";
	public static boolean bDEBUG = false;
	public static String configString = "";
	public static String introducationVideo = "";
	public static String mFinished = null;
	public static String mSerialNo = "";
	public static String sn = "";
	public static String airlineId = "AIR";

	// ---- database status, estimate download, refresh
	public static DownloadEstimateTime downloadEstimateTime = null;
	public static int RefreshTime = 20;
	public static ArrayList<Boolean> bHasNewDB = new ArrayList<Boolean>();
	public static ArrayList<Boolean> bHasNewDiffDB = new ArrayList<Boolean>();
	public static boolean bDirectlyReloadDB = false;
	public static boolean bPreLoadedRouteEstimateTime = false;
	public static boolean bReDownloadDBCompleted = false;
	public static boolean forceUpdateDBSync = false;
	public static boolean enableAPIFlag = true;
	public static int maxDiffDBDownloadAtOneTime = 0;
	public static long maxDiffDBDownloadWaitingTime = 30000;
	public static String preLoadRouteEstimateTime = "";

	// ---- ads
	public static boolean SHOWADS = true;
	public static boolean bShowRewardAds = false;
	public static String rdp = "";

	// ---- colours, fonts, map and route drawing
	public static String arrowSymbolGo = " \u2192 ";
	public static String arrowSymbolGoBack = " \u21c6 ";
	public static boolean bDisplaySmallFont = false;
	public static boolean bShowCustomColorInCarInfo = false;
	public static boolean bShowGoBackCircleArrivalTime = false;
	public static boolean bShowGoBackCircleNearStop = false;
	public static boolean drawRoutePath = false;
	public static boolean forceShowGoBackCircleArrivalBus = false;
	public static boolean forceShowGoBackCircleArrivalBusBoldFace = false;
	public static Integer forceShowGoBackCircleArrivalBusCircleWidth = null;
	public static String forceShowGoBackCircleArrivalBusColor = null;
	public static boolean forceShowGoBackCircleArrivalBusFilled = false;
	public static int iForceShowGoBackCircleNearStop = 0;
	public static boolean forceShowGoBackCircleNearStopBoldFace = false;
	public static Integer forceShowGoBackCircleNearStopCircleWidth = null;
	public static String forceShowGoBackCircleNearStopColor = null;
	public static boolean forceShowGoBackCircleNearStopFilled = false;
	public static String HKCityNameColor = "#888888";
	public static String HKCityNameColorOnMap = "#444444";
	public static String markerBackground = "";
	public static String markerTextColor = "";
	public static String nextBusTimeBigStart = "<big>";
	public static String nextBusTimeBigEnd = "</big>";
	public static String notificationArrivalBackgroundColor = "";
	public static String notificationBackgroundColor = "";
	public static String notificationHintPicture = null;
	public static String routePathColor = "3366ff";
	public static float routePathWidth = 10f;

	// ---- google, map, nearby, weather
	public static boolean bEnableHsn4NearbyStop = false;
	public static boolean bUseAddressInGoogleMap = false;
	public static boolean enableMapQuest = true;
	public static boolean enableWalkPathPlanBike = false;
	public static boolean enableWalkPathPlanMap = false;
	public static int googleDirectionType = 0;
	public static String googleDirectionUrl = "";
	public static String googleNearbyUrl = "";
	public static String googleStreetViewUrl = "";
	public static String mapSearchText = "地圖找站";
	public static String mapSearchTextEn = "Map Search";
	public static String showNearbyAttractionMenu = "";
	public static String weatherUrl = "";
	public static String weatherUrlEn = "";

	// ---- feature flags (from the server config)
	public static boolean bAllowSGShowAllRouteStops = false;
	public static boolean bAutoConvertKmb2Ctb = false;
	public static boolean bBadLocationServer = false;
	public static boolean bCompareRouteShortName = false;
	public static boolean bDefaultShowRouteSchedule = false;
	public static boolean bEnableExtraStopGroup = false;
	public static boolean bEnableGTFSCarLog = false;
	public static boolean bEnableHKPureCTBRoute = false;
	public static boolean bEnablePauseOnNavigation = false;
	public static boolean bEnableShowRouteEvent = false;
	public static boolean bEnableStopArrivalTime = false;
	public static boolean bEnableUseCTATripTravelTime = false;
	public static boolean bEnableWriteRouteLog = false;
	public static boolean bFullScreenDialog = false;
	public static boolean bHKSmallCompName = false;
	public static boolean bHKVerticalEstimateTime = false;
	public static boolean bResumeRefreshHKEstimateTime = false;
	public static boolean bRouteStopShowDrivingLog = false;
	public static boolean bShowFullAlertDialog = false;
	public static boolean bShowHKArrivalTime = false;
	public static boolean bShowHKScheduleFromHost = false;
	public static boolean bShowLocationId = false;
	public static boolean bShowNearStopDivider = false;
	public static boolean bShowNextBusTimeOnArrivalBus = false;
	public static boolean bShowOperatorInfo = false;
	public static boolean bShowRadioGroupShowOverlay = false;
	public static boolean bShowSingleSGVehicle = false;
	public static boolean bShowStopDirection = false;
	public static boolean bTTSSpeakInThread = false;
	public static boolean flashPlateNum = false;
	public static boolean showOCTGroupSeq = false;
	public static boolean showSourceType = false;
	public static boolean showTpeNtpTraffic = false;
	public static boolean webViewZoomControl = false;

	// ---- other settings (from the server config)
	public static int carLogHistoryDays = 3;
	public static int countDownTimerStopMusic = 0;
	public static HashMap<String, String> defaultShowOneStopMode = new HashMap<String, String>();
	public static String directlyShowDepartureScheduleDialog = "";
	public static String enableIntercitySmartGuessNextBus = "";
	public static int maxIntercityAtNearStop = 5;
	public static int minShowOperateWeekdayLength = 7;
	public static HashMap<String, String> mrtCodeNameMap = new HashMap<String, String>();
	public static int nextBusMinGap = 0;
	public static int nShowDrivingLogHint = 0;
	public static int nShowedCarInfoHint = 0;
	public static String routeFilterSortByCompanyName = "";
	public static String showCTATripArrivalTimeFormat = "";
	public static String showHorizontalHint = "1";
	public static String showNextBus = "1";
	public static String showNYCTripArrivalTimeFormat = "";
	public static String showOneStopTabSet = "";
	public static String showOperateWeekday = "";
	public static String showOperateWeekdayNotToday = "";
	public static String showRouteFilterTab = "";
	public static String showStaticSchedule = "";
	public static String smartGuessNextBus = "";
	public static String supportedStopScheduleOnMap = "";
	public static String trainNoLineType = "";
	public static String useTimerDownloadBusLocationRoutes = "";

	// ---- kept for the predicates below
	static String routeColorSetting = "colorful";
	static String fareRoutes = "";
	static String getOnOffFareRoutes = "";
	static String showStaticScheduleRoutes = "";
	static String supportedEstimatedDepartRoutes = "";
	static String routeMapServerFlag = "";
	static String routeScheduleServerFlag = "";
	static String showArrowDirection = "";
	static boolean bShowNextBusCarId = false;
	static String enableNearbyAttraction = null;
	static String limitedAds = "";
	static HashSet<String> notShowADSPages = new HashSet<String>();
	static JSONObject gMapStyle = null;
	static int googleMapType = 0;
	static int googleStreetViewType = 0;
	static String routeCode = "";
	static String rInfo = "";
	static JSONObject status = null;
	static HashMap<String, String> downloadEnableFlag = new HashMap<String, String>();

	static final String TIMETAGFILE = "timetag.txt";
	static final String ROUTECOUNTFILE = "routecount.txt";

	static {
		mrtCodeNameMap.put("tmr", "台北捷運");
		mrtCodeNameMap.put("tam", "桃園機場捷運");
		mrtCodeNameMap.put("tcr", "台中捷運");
		mrtCodeNameMap.put("kmr", "高雄捷運");
		mrtCodeNameMap.put("dlr", "淡海輕軌");
		mrtCodeNameMap.put("alr", "安坑輕軌");
		mrtCodeNameMap.put("klr", "高雄輕軌");
	}

	// ---------------------------------------------------------------- the city config file

	public static void readConfig(Context context, InputStream is, boolean first) throws IOException {
		ArrayList<String[]> lines = readKeyValues(is);

		// The city lists are rebuilt on every read so that a second config does not append to the
		// first. Scalar keys missing from the file keep whatever value they held before.
		cityId = new ArrayList<String>();
		cityName = new ArrayList<String>();
		dbMainFile = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (String[] kv : lines) {
			if (text.length() > 0)
				text.append("\n");
			// configString keeps the normalised lines only: comments and blank lines are dropped,
			// and the spaces around "=" are removed.
			text.append(kv[0] + "=" + kv[1]);

			if (kv[0].equals("city")) {
				// A missing name or database file falls back to the city id. For example,
				// "tpe,Taipei" gives name "Taipei" and database file "tpe".
				String[] seg = kv[1].split(",");
				cityId.add(seg[0].trim());
				cityName.add(seg.length > 1 ? seg[1].trim() : seg[0].trim());
				dbMainFile.add(seg.length > 2 ? seg[2].trim() : seg[0].trim());
			} else if (kv[0].equals("refreshtime")) {
				// A value that is not a number throws NumberFormatException, which is unchecked,
				// so it leaves readConfig before the paths below are set.
				RefreshTime = Integer.parseInt(kv[1]);
			} else if (kv[0].equals("rootfolder")) {
				rootFolder = kv[1];
			} else if (kv[0].equals("intro")) {
				introMainFile = kv[1];
			} else if (kv[0].equals("newmenuitem")) {
				newmenuitemMainFile = kv[1];
			} else if (kv[0].equals("airlineid")) {
				airlineId = kv[1];
			} else if (kv[0].equals("debug")) {
				// Only "1" turns debug on; any other value turns it off.
				bDEBUG = kv[1].equals("1");
			}
		}
		configString = text.toString();

		// The paths are built only after the loop, because a "rootfolder" line anywhere in the
		// file changes rootFolder. Moving this block above the loop would use the previous folder.
		rootPath = context.getFilesDir().getAbsolutePath();
		rootBusPath = rootPath + "/" + rootFolder;
		// The diff data lives beside the full data, for example ".../bus" and ".../busdiff";
		// clearAllDiffDB deletes this whole folder.
		rootDiffBusPath = rootPath + "/" + rootFolder + "diff";
		externalStorageRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + rootFolder;
		rootWidgetImagePath = rootPath + "/WidgetImage";
		rootWidgetAnimationImagePath = rootPath + "/WidgetAnimationImage";
		versionFile = rootPath + "/version.txt";
		introFile = rootPath + "/intro.txt";
		newmenuitemfile = rootPath + "/newmenuitem.txt";
		favoriteStopFile = rootPath + "/favoriteStop";
		favoriteStopFileOld = externalStorageRootPath + "/favoriteStop";
		busArrivalAlertFile = rootPath + "/busArrivalStop";
		carTackeringFile = rootPath + "/cartracking";
		recentXiaoMiServiceAlertFile = rootPath + "/recentxiaomiservicealert";

		sqlDBFile = new ArrayList<String>();
		diffBusFolders = new ArrayList<String>();
		busArrivalZipFile = new ArrayList<String>();
		cityIdIndexMap = new HashMap<String, String>();
		bHasNewDB = new ArrayList<Boolean>();
		bHasNewDiffDB = new ArrayList<Boolean>();
		// cityId, cityName and dbMainFile grow together, one entry per "city" line, so index i
		// names the same city in every list built here.
		for (int i = 0; i < cityId.size(); i++) {
			sqlDBFile.add(rootBusPath + "/" + dbMainFile.get(i));
			diffBusFolders.add(rootDiffBusPath + "/" + dbMainFile.get(i));
			busArrivalZipFile.add(rootPath + "/busarrival/" + cityId.get(i));
			// The index is kept as a two-digit string: 0 gives "00", 9 gives "09", 10 gives "10".
			// Indices of 100 and above give three digits.
			cityIdIndexMap.put(cityId.get(i), i < 10 ? "0" + i : "" + i);
			bHasNewDB.add(false);
			bHasNewDiffDB.add(false);
		}

		// An unset value keeps the previous route colour setting.
		String routeColor = RecentFilterNearStopHint.readRecentMode(29);
		if (routeColor != null)
			routeColorSetting = routeColor;
		// reloadSN builds its file path from rootPath, so it must run after rootPath is set above.
		reloadSN();
		RecentStyle.readDefaultStyle(context);

		// Later reloads keep the existing instance and its queue; a new one is made only on the
		// first call or when none exists.
		if (first || downloadEstimateTime == null)
			downloadEstimateTime = new DownloadEstimateTime();
	}

	static ArrayList<String[]> readKeyValues(InputStream is) throws IOException {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		// The stream is read to the end but not closed here; the caller closes it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			// A UTF-8 byte order mark would otherwise become part of the first key, and "city"
			// would then never match.
			if (line.startsWith("\uFEFF"))
				line = line.substring(1);
			line = line.trim();
			// "#" marks a comment only at the start of a trimmed line; a "#" later in the line
			// stays in the value.
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// The split is at the first "=", so a value may itself contain "=": "a=b=c" gives key
			// "a" and value "b=c". A line without "=" is dropped.
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			lines.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
		}
		return lines;
	}

	// the city the server keys "newdbconfig" by: the first city of the config the user runs, before any push
	public static String readSourceCityId(Context context) {
		try {
			InputStream is = RecentFilterNearStopHint.readRecentModeInputStream(context, 79);
			// When no stored copy exists, the bundled raw config is read. Any failure, or a file
			// with no "city" line, gives "".
			if (is == null) {
				String fName = context.getResources().getString(R.string.config_file);
				is = context.getResources().openRawResource(
						context.getResources().getIdentifier(fName, "raw", context.getPackageName()));
			}
			ArrayList<String[]> lines = readKeyValues(is);
			is.close();
			for (String[] kv : lines) {
				if (kv[0].equals("city"))
					return kv[1].split(",")[0].trim();
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static void resetConfigParameter(boolean bMain) {
		SHOWADS = true;
		forceUpdateDBSync = false;
		mFinished = null;
		clearDBStatus();
	}

	public static void resetfile() {
		FavoriteTrain.resetfile();
		FavoriteTrainNo.resetfile();
		FavoriteTrainStop.resetfile();
		HostList.resetfile();
		MaskedRouteId.resetfile();
		RecentArrivalOverlayWindow.resetfile();
		RecentBoldFace.resetfile();
		RecentButtonRemark.resetfile();
		RecentConfig.resetfile();
		RecentCustomColor.resetfile();
		RecentCustomRouteAlias.resetfile();
		RecentCustomRouteColor.resetfile();
		RecentFilterNearStopHint.resetfile();
		RecentFilterOutRoute.resetfile();
		RecentFontSize.resetfile();
		RecentHpt.resetfile();
		RecentIntercityCity.resetfile();
		RecentLocation.resetfile();
		RecentMode.resetfile();
		RecentMusic.resetfile();
		RecentQuery.resetfile();
		RecentRewardAds.resetfile();
		RecentRoute.resetfile();
		RecentSearchStop.resetfile();
		RecentShowNextBus.resetfile();
		RecentStyle.resetfile();
	}

	public static void setName(String name) {
		aName = name;
	}

	public static void reloadSN() {
		SN.snFile = rootPath + "/" + "bqe";
		mSerialNo = SN.getSN("");
		// Fallback order: read the existing serial, else generate one, else use "". After this,
		// mSerialNo is never null.
		if (mSerialNo == null)
			mSerialNo = SN.generateSNFile("");
		if (mSerialNo == null)
			mSerialNo = "";
		sn = SN.encodeSerial(mSerialNo);
	}

	// the user's setting files (the "mode" files), in the FILENAME: form that FavoriteStop backs up and restores
	public static String configFileAsString() {
		String value = "";
		for (String file : RecentFilterNearStopHint.recentFiles) {
			if (!new File(file).isFile())
				continue;
			String content = "";
			try {
				content = FileUtil.read(file, "utf-8");
			} catch (Exception ex) {
			}
			if (content == null)
				content = "";
			// Paths are stored relative to rootPath: "/data/.../files/mode" becomes
			// "FILENAME:/mode". Files that do not exist are skipped, and unreadable ones are
			// written with empty content.
			value += "FILENAME:" + file.replace(rootPath, "") + "\n";
			// Every "%" in the content is written as "$$".
			value += content.replace("%", "$$") + "\n";
		}
		return value;
	}

	public static void stringToConfigFiles(String value) {
		FavoriteStop.stringToFavoriteStop(value);
	}

	// ---------------------------------------------------------------- database status

	public static String dbRouteInfo(String dbFolder) {
		try {
			String info = FileUtil.read(dbFolder + "/" + ROUTECOUNTFILE, "UTF-8");
			if (info != null)
				return info.trim();
		} catch (Exception e) {
		}
		return "";
	}

	static String readTimeTag(String dbFolder) {
		try {
			String tag = FileUtil.read(dbFolder + "/" + TIMETAGFILE, "UTF-8");
			if (tag != null)
				return tag.trim();
		} catch (Exception e) {
		}
		return "";
	}

	public static void writeTimeTag() {
		for (int i = 0; i < dbMainFile.size(); i++) {
			writeTimeTag(rootBusPath + "/" + dbMainFile.get(i));
		}
	}

	public static void writeTimeTag(String dbFolder) {
		if (new File(dbFolder).isDirectory())
			FileUtil.writeFile(dbFolder + "/" + TIMETAGFILE, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
	}

	public static String getRouteCountList() {
		String list = "";
		for (int i = 0; i < sqlDBFile.size(); i++) {
			if (i > 0)
				list += ",";
			// A missing count file gives an empty entry, so the positions still line up with the
			// cities, for example "120,,45".
			list += dbRouteInfo(sqlDBFile.get(i));
		}
		return list;
	}

	public static String getRouteTagList() {
		String list = "";
		for (int i = 0; i < sqlDBFile.size(); i++) {
			if (i > 0)
				list += ",";
			list += readTimeTag(sqlDBFile.get(i));
		}
		return list;
	}

	public static ArrayList<String> getDBInfo() {
		ArrayList<String> info = new ArrayList<String>();
		for (int i = 0; i < sqlDBFile.size(); i++) {
			info.add(cityName.get(i) + " " + dbRouteInfo(sqlDBFile.get(i)) + " " + readTimeTag(sqlDBFile.get(i)));
		}
		return info;
	}

	public static ArrayList<String> composeDBDiffFolder() {
		String rm = RecentFilterNearStopHint.readRecentMode(23);
		// Diffs are used unless the stored mode is exactly "0"; an unset mode counts as enabled.
		boolean bUseDiffCity = rm == null || !rm.equals("0");
		ArrayList<String> folders = new ArrayList<String>();
		for (int i = 0; i < sqlDBFile.size(); i++) {
			String dbf = sqlDBFile.get(i);
			// "/any" data sets are left out of the folder list entirely, diff or not.
			if (dbf.contains("/any")) {
				continue;
			}
			// The diff folder name is the city's diff folder with the installed route count
			// appended and no separator. For example, ".../busdiff/tpe" and a route count of "120"
			// give ".../busdiff/tpe120", so a diff only matches the full data set it was built
			// for.
			String diffPath = diffBusFolders.get(i) + dbRouteInfo(dbf);
			if (bUseDiffCity && BusQueryFacade.isValidDiffFolder(diffPath)) {
				// The two folders are joined with ";" in a single entry: the full set first, then
				// the diff.
				dbf = dbf + ";" + diffPath;
			}
			folders.add(dbf);
		}
		return folders;
	}

	// dbinfo: the dbMainFile names that have a new full data set on the server
	public static void updateDBStatus(JSONArray dbinfo, String finished) {
		mFinished = finished;
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < dbinfo.length(); i++) {
			names.add(dbinfo.optString(i));
		}
		// The loop is bounded by both lists in case their lengths differ. A data set not named in
		// dbinfo is reset to false, not left as it was.
		for (int i = 0; i < dbMainFile.size() && i < bHasNewDB.size(); i++) {
			bHasNewDB.set(i, names.contains(dbMainFile.get(i)));
		}
	}

	// dbdiff: the dbMainFile names that have a new diff on the server
	public static void updateDBDiffStatus(JSONArray dbdiff) {
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < dbdiff.length(); i++) {
			names.add(dbdiff.optString(i));
		}
		// As with the full status, a name absent from dbdiff clears that city's flag.
		for (int i = 0; i < dbMainFile.size() && i < bHasNewDiffDB.size(); i++) {
			bHasNewDiffDB.set(i, names.contains(dbMainFile.get(i)));
		}
	}

	public static boolean getDBAllStatus() {
		return bHasNewDB.contains(true);
	}

	public static boolean getDBDiffStatus() {
		return bHasNewDiffDB.contains(true);
	}

	public static boolean getDBStatus() {
		return getDBAllStatus() || getDBDiffStatus();
	}

	// a data set that is not installed at all needs the full download
	public static boolean getDBOldStatus() {
		for (int i = 0; i < sqlDBFile.size() && i < bHasNewDB.size(); i++) {
			if (sqlDBFile.get(i).contains("/any"))
				continue;
			// This only ever sets flags to true; a data set that exists keeps the flag it already
			// had.
			if (!new File(sqlDBFile.get(i)).exists())
				bHasNewDB.set(i, true);
		}
		return getDBAllStatus();
	}

	public static void clearDBStatus() {
		// The lists keep their size; only the flags are reset.
		for (int i = 0; i < bHasNewDB.size(); i++)
			bHasNewDB.set(i, false);
		for (int i = 0; i < bHasNewDiffDB.size(); i++)
			bHasNewDiffDB.set(i, false);
	}

	public static void clearAllDiffDB() {
		FileUtil.delete(rootDiffBusPath, true);
	}

	public static void setDiffDBDownloadCondition(String value) {
		try {
			// A null or non-numeric value is caught here and leaves the previous waiting time in
			// place.
			maxDiffDBDownloadWaitingTime = Long.parseLong(value.trim());
		} catch (Exception e) {
		}
	}

	public static void setRrefreshTime(String refreshTimeList) {
		if (cityId.size() == 0)
			return;
		// Only the first city's entry is used; the other cities in the list are ignored.
		String value = listValue(refreshTimeList, cityId.get(0));
		try {
			if (value != null)
				RefreshTime = Integer.parseInt(value);
		} catch (Exception e) {
		}
	}

	public static void setRInfo(String value) {
		rInfo = value;
	}

	public static void setStatus(JSONObject configData) {
		status = configData;
	}

	public static void setDownloadEnableFlag(JSONObject flags) {
		JSONArray names = flags.names();
		if (names == null)
			return;
		for (int i = 0; i < names.length(); i++) {
			// Incoming keys overwrite matching ones, and keys absent from this object are kept.
			downloadEnableFlag.put(names.optString(i), flags.optString(names.optString(i)));
		}
	}

	// ---------------------------------------------------------------- estimate download

	public static boolean getDownloadComplete() {
		// downloadEstimateTime is null until readConfig has run, so readConfig must come first.
		return downloadEstimateTime.getDownloadComplete();
	}

	public static boolean getDownloadComplete(String key) {
		return DownloadEstimateTime.getDownloadComplete(key);
	}

	public static boolean getDownloadComplete(ArrayList<StopInfo> stopInfoList) {
		return DownloadEstimateTime.getDownloadComplete(stopInfoList);
	}

	public static void clearDownloadQueue() {
		downloadEstimateTime.clearDownloadQueue();
	}

	public static void enableAPI(Boolean bEnable) {
		// A null argument counts as enabled.
		enableAPIFlag = bEnable == null || bEnable;
		NearbyAPI.enableAPI(enableAPIFlag);
		QueryDirection.enableAPI(enableAPIFlag);
		StreetViewAPI.enableAPI(enableAPIFlag);
	}

	// ---------------------------------------------------------------- ads

	public static AdRequest getAdquest() {
		return new AdRequest.Builder().build();
	}

	public static boolean isShowADS(int page) {
		// The page number is compared as text against the entries exactly as they were split, so
		// an entry of " 3" does not hide page 3.
		if (notShowADSPages.contains("" + page))
			return false;
		Integer watched = RecentRewardAds.getTodayWatchRecord();
		// Any reward ad watched today hides the ads on every page.
		if (watched != null && watched > 0)
			return false;
		return true;
	}

	public static boolean bShowADSOnTitlePage(String city) {
		String value = RecentFilterNearStopHint.readRecentMode(48);
		// An unset value shows the ads everywhere, "1" shows them in every city, and otherwise the
		// city must appear as a substring.
		return value == null || value.equals("1") || value.contains(city);
	}

	public static void setLimittedAds(String value) {
		limitedAds = value;
	}

	public static void setNotShowADSMap(String pages) {
		notShowADSPages = new HashSet<String>(Arrays.asList(pages.split(",")));
	}

	public static void setRewardAdsEnable(String value) {
		// Only "1" turns reward ads on; any other value turns them off.
		bShowRewardAds = value.equals("1");
	}

	// ---------------------------------------------------------------- colours, map drawing

	public static int getTitleColor(Context context) {
		return RecentStyle.readColor("mainactivitytitlecolor", "#55aabb");
	}

	public static boolean bShowRouteColor(String routeId) {
		// routeId is not consulted: only the setting "blackandwhite" turns route colours off.
		return !routeColorSetting.equals("blackandwhite");
	}

	public static void setRouteColorSetting(String value) {
		routeColorSetting = value;
	}

	// "rrggbb,width": the route-line painters put the "#" before the colour
	public static void setRoutePathColorAndWidth(String value) {
		String[] seg = value.split(",");
		routePathColor = seg[0];
		try {
			// A missing or unparsable width keeps the previous width, while the colour is always
			// replaced.
			if (seg.length > 1)
				routePathWidth = Float.parseFloat(seg[1]);
		} catch (Exception e) {
		}
	}

	// "IconGenerator style,#text colour"
	public static void setMarkerColor(String value) {
		String[] seg = value.split(",");
		markerBackground = seg[0];
		if (seg.length > 1)
			markerTextColor = seg[1];
	}

	// "#colour,#colour on map"
	public static void setHKArrivalTimeColor(String value) {
		String[] seg = value.split(",");
		HKCityNameColor = seg[0];
		if (seg.length > 1)
			HKCityNameColorOnMap = seg[1];
	}

	// "1,<open tag>,<close tag>"
	public static void setNextBusTimeParam(String value) {
		String[] seg = value.split(",");
		bShowNextBusTimeOnArrivalBus = seg[0].equals("1");
		// The tags are replaced only when both are given; "1,<b>" changes the flag but keeps the
		// old tags.
		if (seg.length > 2) {
			nextBusTimeBigStart = seg[1];
			nextBusTimeBigEnd = seg[2];
		}
	}

	public static void setbShowGoBackCircleArrivalTime(String value) {
		bShowGoBackCircleArrivalTime = value.equals("1");
	}

	public static void setbShowGoBackCircleNearStop(String value) {
		bShowGoBackCircleNearStop = value.equals("1");
	}

	// notificationHintPicture: "key:picture file,key:picture file"
	public static String getNotificationHintPicture(String key) {
		if (notificationHintPicture == null)
			return null;
		return listValue(notificationHintPicture, key);
	}

	// a JSON object: page tag -> Google map style
	public static void setGMapStyleMap(String value) {
		try {
			gMapStyle = new JSONObject(value);
		} catch (Exception e) {
			gMapStyle = null;
		}
	}

	public static void setGMapStyleTry(GoogleMap map, String page) {
		try {
			// A page without a style, or a style the map rejects, leaves the map's current style
			// unchanged.
			if (gMapStyle != null && gMapStyle.has(page))
				map.setMapStyle(new MapStyleOptions(gMapStyle.get(page).toString()));
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------- google, nearby, weather

	public static void setGoogleMapType(int type) {
		googleMapType = type;
	}

	public static void setGoogleDirectionType(int type) {
		googleDirectionType = type;
	}

	public static void setGoogleStreetViewType(int type) {
		googleStreetViewType = type;
	}

	// one "0"/"1" per place: 0 main screen and stop, 1 nearby/street view, 2 directions; a missing place is on
	public static void setEnableNearbyAttracton(String value) {
		enableNearbyAttraction = value;
	}

	public static boolean bEnableNearbyAttraction(int index) {
		String value = enableNearbyAttraction;
		// A position past the end of the string counts as on. For example, with "10", index 0 is
		// on, 1 is off and 2 is on.
		return value == null || value.length() <= index || value.charAt(index) == '1';
	}

	public static boolean isSupportMainScreenNearbySight() {
		// The city is matched as a substring of noNearbyInfoCity, not as a list item.
		return bEnableNearbyAttraction(0) && cityId.size() > 0 && !noNearbyInfoCity.contains(cityId.get(0));
	}

	public static String isSupportGoogleWeather(String city) {
		String name = null;
		if (city.equals("sin"))
			name = "Singapore";
		else if (city.equals("ttc"))
			name = "Toronto";
		else if (city.equals("cta"))
			name = "Chicago";
		else if (city.equals("nyc"))
			name = "New+York";
		else if (city.equals("lon"))
			name = "London";
		if (name == null)
			return null;
		// Only the five cities above get a search link; every other city gives null.
		return "https://www.google.com/search?q=weather+" + name;
	}

	public static boolean isTaiwanLocation(double latitude, double longitude) {
		// An open bounding box: points exactly on the edges count as outside.
		return latitude > 21.5 && latitude < 26.5 && longitude > 118.0 && longitude < 122.5;
	}

	// ---------------------------------------------------------------- route, schedule, fare settings

	public static boolean isSupportBusService(Context context) {
		return true;
	}

	public static boolean isPackageFolder(String folder) {
		return folder != null && (folder.startsWith("套裝-") || folder.startsWith("Package-"));
	}

	public static boolean isShowFilterGroupCity() {
		// Only the first city of the config decides this.
		return cityId.size() > 0 && (cityId.get(0).equals("twn") || cityId.get(0).equals("any"));
	}

	public static boolean isShowFilterAgencyIdCity() {
		// The filter is shown only when the loaded data has more than one agency.
		return ReadBusInfoDB.agencyIdList.size() > 1;
	}

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public static String getRouteCode() {
		return routeCode;
	}

	public static void setFareRoutes(String routes) {
		fareRoutes = routes;
	}

	public static boolean isIntercityFareCity(String routeId) {
		return inList(fareRoutes, routeId);
	}

	public static void setGetOnOffFareRoutes(String routes) {
		getOnOffFareRoutes = routes;
	}

	public static boolean isGetOnOffFareCity(String routeId) {
		return inList(getOnOffFareRoutes, routeId);
	}

	public static void setShowStaticScheduleRoute(String routes) {
		showStaticScheduleRoutes = routes;
	}

	public static boolean isShowStaticScheduleRoute(String routeId) {
		return inList(showStaticScheduleRoutes, routeId);
	}

	public static void setSupportedEstimatedDepartRoute(String routes) {
		supportedEstimatedDepartRoutes = routes;
	}

	public static boolean isSupportedEstimatedDepartRoute(String routeId) {
		return inList(supportedEstimatedDepartRoutes, routeId);
	}

	public static void setRouteMapServerFlag(String routes) {
		routeMapServerFlag = routes;
	}

	public static boolean isRouteMapUrlFromServer(String routeId) {
		return inList(routeMapServerFlag, routeId);
	}

	public static void setRouteScheduleServerFlag(String routes) {
		routeScheduleServerFlag = routes;
	}

	public static boolean isRouteScheduleUrlFromServer(String routeId) {
		return inList(routeScheduleServerFlag, routeId);
	}

	public static void setShowArrowDirection(String routes) {
		showArrowDirection = routes;
	}

	public static boolean isShowArrowDirection(String routeId) {
		return inList(showArrowDirection, routeId);
	}

	public static boolean isDirectlyShowDepartureScheduleDialog(String routeId) {
		return inList(directlyShowDepartureScheduleDialog, routeId);
	}

	public static boolean bUseTimerToDownloadBusLocationRoute(String routeId) {
		return inList(useTimerDownloadBusLocationRoutes, routeId);
	}

	public static void setShowNextBusCarId(String value) {
		bShowNextBusCarId = value.equals("1");
	}

	public static boolean getShowNextBusCarId() {
		return bShowNextBusCarId;
	}

	public static void setDefaultShowRouteSchedule(String value) {
		bDefaultShowRouteSchedule = value.equals("1");
	}

	// "city:mode,city:mode"
	public static void setDefaultShowOneStopMode(String value) {
		defaultShowOneStopMode = new HashMap<String, String>();
		for (String entry : value.split(",")) {
			String[] kv = entry.split(":");
			// Unlike listValue, keys and values are not trimmed here, so "tpe: 2" stores the value
			// " 2".
			if (kv.length == 2)
				defaultShowOneStopMode.put(kv[0], kv[1]);
		}
	}

	public static void setMaxIntercityAtNearStop(String value) {
		try {
			maxIntercityAtNearStop = Integer.parseInt(value.trim());
		} catch (Exception e) {
		}
	}

	// "weekday sets@cities that show it when not today@min length"
	public static void setShowOperateWeekday(String value) {
		String[] seg = value.split("@");
		showOperateWeekday = seg[0];
		// Segments that are missing keep their previous values. For example, "135" alone changes
		// only showOperateWeekday.
		if (seg.length > 1)
			showOperateWeekdayNotToday = seg[1];
		try {
			if (seg.length > 2)
				minShowOperateWeekdayLength = Integer.parseInt(seg[2]);
		} catch (Exception e) {
		}
	}

	// a "," list of route ids and city prefixes
	static boolean inList(String list, String routeId) {
		if (list == null || list.isEmpty() || routeId == null)
			return false;
		for (String item : list.split(",")) {
			item = item.trim();
			if (item.isEmpty())
				continue;
			// An item matches the exact route id or the route id's first three characters. For
			// example, the item "tpe" matches "tpe1234". A route id shorter than three characters
			// matches only exactly.
			if (item.equals(routeId) || (routeId.length() >= 3 && item.equals(routeId.substring(0, 3))))
				return true;
		}
		return false;
	}

	// the value of key in a "key:value,key:value" list
	static String listValue(String list, String key) {
		for (String entry : list.split(",")) {
			String[] kv = entry.split(":");
			// An entry must split into exactly two parts, so "a:b:c" is skipped and a value can
			// never contain ":". The first matching key wins.
			if (kv.length == 2 && kv[0].trim().equals(key))
				return kv[1].trim();
		}
		return null;
	}
}
