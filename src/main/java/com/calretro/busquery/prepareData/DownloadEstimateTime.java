package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ApiConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The estimate-time download engine: keeps a queue of estimate keys (a routeId, or routeId&stopLocationId&stopId
 * for the cities whose estimates are downloaded by stop) and downloads them every RefreshTime seconds from the
 * backend of each city, into EstimateTimeInfo.
 */
public class DownloadEstimateTime {
	/* data source of each city, from the server config keys motctype* */
	public static int downloadSourceType = 0;
	public static int downloadSourceTypeTpe = 0;
	public static int downloadSourceTypeNtp = 0;
	public static int downloadSourceTypeTao = 0;
	public static int downloadSourceTypeTch = 0;
	public static int downloadSourceTypeKs = 0;
	public static int downloadSourceTypeKee = 0;
	public static int downloadSourceTypeTan = 0;
	public static int downloadSourceTypeKin = 0;
	public static int downloadSourceTypeLen = 0;
	public static int downloadSourceTypePen = 0;
	public static int downloadSourceTypeMRT = 0;
	public static int downloadSourceTypeTrain = 0;
	public static int downloadSourceTypeSchedule = 0;
	public static int downloadSourceTypeEdinburgh = 0;
	public static int downloadBusPosFromMOTCTpeNtp = 0;

	public static boolean bRetryEdinburghAnotherSource = false;
	public static boolean bServerCfgOk = false;
	public static boolean bCheckMaxDownloadTime = false;
	public static boolean bForceUseTflAPI = false;
	public static String AdjustPlateNum = "";
	public static String SupportTimedEstimateTime = "";

	/**
	 * Group strings are ";"-separated three-letter city codes matched by inGroup; the append
	 * methods extend CTAGroup and HKGroup at run time.
	 */
	static String CTAGroup = "cta";
	static String HKGroup = "hkb;hkm;hkg;hkl;hkr;hkt;hkf";
	static String LOSGroup = "ttc;sfm;los;act;lat;sct;sep";
	/* NextBus agency of each LOS-group city, as PredictionClient.fetchStopVehicles names them */
	static HashMap LOSAgencies = new HashMap();
	static {
		// City code and agency alternate; a LOS city missing here gets a null agency.
		String[] pairs = { "ttc", "ttc", "sfm", "sf-muni", "los", "lametro", "act", "actransit", "lat", "lametro-rail", "sct", "sct", "sep", "septa" };
		for (int i = 0; i < pairs.length; i += 2) LOSAgencies.put(pairs[i], pairs[i + 1]);
	}
	static String OCTGroup = "oct";
	static String NYCGroup = "nyc";
	/* cities whose estimates come from their own API, not from a GTFS-realtime feed */
	static String OwnAPICities = "cta;nyc;wdc;wdt;syd;bru;bar;oct;dub;iri;ire;ttc;los;lat;hon;tou;edb;sin;lon;wil";
	static String EstimateTimeByStopIdCities = "cta;nyc;edb;sin;bru;dub;iri;oct;bar;syd;hon;wdc;wdt";
	static String directionRoute = "";
	static String cityCodeRouteId5 = "";
	static String muteDownloadRoutes = "";
	static boolean bEnableMuteDownloadRoutes = false;
	static String noUseMOTCBackupCity = "";
	static String useCachedArrivalTimeTW = "";
	static String useKee5 = "";
	static boolean bHostServerUseTimeStamp = false;
	static boolean bSingleRetryCount = false;
	static boolean bUseHsn4 = false;
	static boolean bUseTaoIntercity = false;
	static HashMap maxDownloadTimeMap = new HashMap();
	static HashMap downloadTimeMap = new HashMap();

	/* key -> Boolean, true once the estimates of the key have been downloaded */
	static HashMap downloadComplete = new HashMap();

	/**
	 * Guarded by its own monitor; readers take a snapshot through queuedKeys.
	 */
	ArrayList<String> routeIdQueue = new ArrayList<String>();
	String favoriteStopKey = "";
	String cities = "";
	String cacheDir = "";
	int refreshTime = 20;
	boolean bPause = false;
	ScheduledExecutorService scheduler = null;
	FeedPreparer feedPreparer = new FeedPreparer();

	public DownloadEstimateTime() {
	}

	/**
	 * Only the first three characters are matched, so "ttc123" is in LOSGroup; null or shorter ids
	 * are in no group.
	 */
	static boolean inGroup(String group, String routeIdOrCity) {
		if (routeIdOrCity == null || routeIdOrCity.length() < 3) return false;
		return Arrays.asList(group.split(";")).contains(routeIdOrCity.substring(0, 3));
	}

	public static boolean isCTAGroupCity(String routeId) {
		return inGroup(CTAGroup, routeId);
	}

	public static boolean isHKGroupCity(String routeId) {
		return inGroup(HKGroup, routeId);
	}

	public static boolean isLOSGroupCity(String routeId) {
		return inGroup(LOSGroup, routeId);
	}

	public static boolean isOCTGroupCity(String routeId) {
		return inGroup(OCTGroup, routeId);
	}

	public static boolean isNYCGroupCity(String routeId) {
		return inGroup(NYCGroup, routeId);
	}

	public static boolean isSupportedGFTSCity(String routeId) {
		// Own-API and CTA cities are excluded before the GTFS list is checked, so listing one
		// there has no effect.
		if (routeId == null || routeId.length() < 3 || inGroup(OwnAPICities, routeId) || isCTAGroupCity(routeId)) return false;
		return Arrays.asList(GtfsImporter.cityCodes).contains(routeId.substring(0, 3));
	}

	public static boolean isSupportedGFTSScheduleCity(String routeId) {
		return routeId != null && routeId.length() >= 3 && GtfsImporter.isSelectedCity(routeId.substring(0, 3));
	}

	public static boolean isSupportDownloadByDirectionGroup(String routeId) {
		return inGroup(directionRoute, routeId);
	}

	public static boolean isEstimateTimeByStopIdCity(String routeId) {
		// GTFS-realtime and CTA cities are keyed by stop even when not listed in
		// EstimateTimeByStopIdCities.
		return inGroup(EstimateTimeByStopIdCities, routeId) || isSupportedGFTSCity(routeId) || isCTAGroupCity(routeId);
	}

	public static boolean isInterCity(String routeId) {
		return routeId != null && routeId.startsWith("int");
	}

	/* Taiwan's cities: their estimates come from the host server */
	static boolean isTaiwanCity(String routeId) {
		// Anything not claimed by another source counts as Taiwan, so a new city code goes to the
		// host server unless added to one of these lists. routeId must not be null.
		return !isEstimateTimeByStopIdCity(routeId) && !isHKGroupCity(routeId) && !isLOSGroupCity(routeId)
				&& !routeId.startsWith("lon") && !routeId.startsWith("lot") && !routeId.startsWith("tou") && !routeId.startsWith("wil");
	}

	public static int getSourceType(String city) {
		if (city.equals("tpe")) return downloadSourceTypeTpe;
		if (city.equals("ntp")) return downloadSourceTypeNtp;
		if (city.equals("tao")) return downloadSourceTypeTao;
		if (city.equals("tch")) return downloadSourceTypeTch;
		if (city.equals("ksn")) return downloadSourceTypeKs;
		if (city.equals("kee")) return downloadSourceTypeKee;
		if (city.equals("tan")) return downloadSourceTypeTan;
		if (city.equals("kin")) return downloadSourceTypeKin;
		if (city.equals("len")) return downloadSourceTypeLen;
		if (city.equals("pen")) return downloadSourceTypePen;
		if (city.equals("edb")) return downloadSourceTypeEdinburgh;
		// Cities without their own setting, including unknown codes, use downloadSourceType.
		return downloadSourceType;
	}

	public static String downloadQueueId(StopInfo stopInfo) {
		// The key format matters downstream: the city is its first three characters and the route
		// id is the part before the first "&".
		if (isEstimateTimeByStopIdCity(stopInfo.routeId))
			return stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId;
		return stopInfo.routeId;
	}

	public static String composeNearbyStopFavoriteStop(boolean bEnableHsn4NearbyStop, boolean bNearbyStop) {
		// A nearby-stop request with hsn4 on gives "&favoritestop=2&hsn4=1"; a plain one gives
		// "&favoritestop=1".
		return "&favoritestop=" + (bNearbyStop ? "2" : "1") + ((bEnableHsn4NearbyStop || bUseHsn4) ? "&hsn4=1" : "");
	}

	public static String getBusSchedule(String routeId, String routeName, String direction) {
		return BusScheduleFetcher.fetchRouteSchedule(routeId, routeName, direction);
	}

	/* stop name -> ArrayList of the given stops with that name (type 1: english names) */
	public static HashMap getSameStopNameMapping(ArrayList items, Integer type) {
		HashMap map = new HashMap();
		for (Object o : items) {
			StopInfo si = (StopInfo) o;
			// Type 1 falls back to name() for a stop with no English name.
			String name = (type != null && type == 1 && si.nameEng != null) ? si.nameEng : si.name();
			ArrayList list = (ArrayList) map.get(name);
			if (list == null) {
				list = new ArrayList();
				map.put(name, list);
			}
			list.add(si);
		}
		return map;
	}

	public static void appendCTAGroup(String cities) {
		// Commas become ";" so inGroup can split the list; the group only grows, and repeats do no
		// harm.
		CTAGroup += ";" + cities.replace(",", ";");
	}

	public static void appendHKGroup(String cities) {
		HKGroup += ";" + cities.replace(",", ";");
	}

	public static void setCityCodeRouteId5(String str) {
		cityCodeRouteId5 = str;
	}

	public static void setDirectionRoute(String str) {
		directionRoute = str.replace(",", ";");
	}

	public static void setMOTCRoot(String str) {
		ApiConfig.motcRoot = str;
	}

	public static void setMOTCRootTraffic(String str) {
		ApiConfig.motcRootTraffic = str;
	}

	/* "type:max,type:max" */
	public static void setMaxDownloadTimeMap(String str) {
		maxDownloadTimeMap.clear();
		for (String item : str.split(",")) {
			String[] pair = item.split(":");
			// Items without exactly one ":" are skipped; a non-numeric count throws
			// NumberFormatException and leaves the map partly filled.
			if (pair.length == 2) maxDownloadTimeMap.put(pair[0].trim(), Integer.parseInt(pair[1].trim()));
		}
	}

	public static boolean isOverMaxDownloadTime(String type, int add) {
		Integer count = (Integer) downloadTimeMap.get(type);
		// Counts always accumulate, even with the check off. With max 3 and add 1, the third call
		// returns true; a type with no max never does.
		count = (count == null ? 0 : count) + add;
		downloadTimeMap.put(type, count);
		if (!bCheckMaxDownloadTime) return false;
		Integer max = (Integer) maxDownloadTimeMap.get(type);
		return max != null && count >= max;
	}

	public static void setMuteDownloadRoutes(String str) {
		muteDownloadRoutes = str;
	}

	public static void setEnableMuteDownloadRoutes(boolean b) {
		bEnableMuteDownloadRoutes = b;
	}

	public static void setNoUseMOTCBackupCity(String str) {
		noUseMOTCBackupCity = str;
	}

	public static void setUseCachedArrivalTimeTW(String str) {
		useCachedArrivalTimeTW = str;
	}

	public static void setUseKee5(String str) {
		useKee5 = str;
	}

	public static void setHostServerUseTimeStamp(boolean b) {
		bHostServerUseTimeStamp = b;
	}

	public static void setSingleRetryCount(boolean b) {
		bSingleRetryCount = b;
	}

	public static void setUseHsn4(boolean b) {
		bUseHsn4 = b;
	}

	public static void setUseTaoIntercity(boolean b) {
		bUseTaoIntercity = b;
	}

	static boolean isMuted(String key) {
		// The list is comma-separated, and the route id before "&" is matched, so one entry mutes
		// every stop key of that route.
		return bEnableMuteDownloadRoutes && !muteDownloadRoutes.isEmpty()
				&& Arrays.asList(muteDownloadRoutes.split(",")).contains(key.split("&")[0]);
	}

	/* download-complete flags, read through Config.getDownloadComplete */
	public static boolean getDownloadComplete(String key) {
		// A key never queued reads as not complete.
		synchronized (downloadComplete) {
			return Boolean.TRUE.equals(downloadComplete.get(key));
		}
	}

	public static boolean getDownloadComplete(ArrayList<StopInfo> list) {
		for (StopInfo si : list) {
			if (!getDownloadComplete(downloadQueueId(si))) return false;
		}
		return true;
	}

	/**
	 * An empty queue counts as complete.
	 */
	public boolean getDownloadComplete() {
		for (String key : queuedKeys()) {
			if (!getDownloadComplete(key)) return false;
		}
		return true;
	}

	static void setDownloadComplete(String key, boolean b) {
		synchronized (downloadComplete) {
			downloadComplete.put(key, b);
		}
	}

	ArrayList<String> queuedKeys() {
		// A copy, so callers iterate without the lock while other threads change the queue.
		synchronized (routeIdQueue) {
			return new ArrayList<String>(routeIdQueue);
		}
	}

	public void addRouteIdToQueue(HashSet<String> keys) {
		ArrayList<String> added = new ArrayList<String>();
		synchronized (routeIdQueue) {
			for (String key : keys) {
				// Keys already queued are neither reset nor downloaded again here; only new keys
				// start an immediate download.
				if (!routeIdQueue.contains(key)) {
					routeIdQueue.add(key);
					added.add(key);
				}
			}
		}
		// Flags are reset before the download thread starts, so a finished download is never
		// overwritten with false.
		for (String key : added) setDownloadComplete(key, false);
		if (!bPause && added.size() > 0) startDownload(added);
	}

	public void addRouteIdToQueue(ArrayList<StopInfo> list) {
		addRouteIdToQueue(list, "");
	}

	public void addRouteIdToQueue(ArrayList<StopInfo> list, String favKey) {
		// Each call replaces favoriteStopKey, which every later host request carries, including
		// requests for keys queued earlier.
		favoriteStopKey = favKey == null ? "" : favKey;
		HashSet<String> keys = new HashSet<String>();
		for (StopInfo si : list) keys.add(downloadQueueId(si));
		addRouteIdToQueue(keys);
	}

	public void removeFromRouteIdDownloadQueue(StopInfo stopInfo) {
		synchronized (routeIdQueue) {
			// Only this stop's key goes; its complete flag is kept.
			routeIdQueue.remove(downloadQueueId(stopInfo));
		}
	}

	public void clearDownloadQueue() {
		synchronized (routeIdQueue) {
			routeIdQueue.clear();
		}
		// The complete flags of the cleared keys are kept.
		favoriteStopKey = "";
	}

	public void pauseDownload() {
		bPause = true;
	}

	public void resumeDownload() {
		bPause = false;
		startDownload(queuedKeys());
	}

	public void resumeDownload(String routeId) {
		bPause = false;
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : queuedKeys()) {
			if (key.split("&")[0].equals(routeId)) keys.add(key);
		}
		// When no queued key belongs to routeId, the whole queue is downloaded.
		startDownload(keys.size() > 0 ? keys : queuedKeys());
	}

	/* the feed config changed: the feed thread reloads the feeds now */
	public void resetGTFSURL() {
		// Only GTFS-realtime keys go back to incomplete; other cities' flags are untouched.
		feedPreparer.finished = true;
		for (String key : queuedKeys()) {
			if (isSupportedGFTSCity(key)) setDownloadComplete(key, false);
		}
	}

	public void scheduleDownloadArrivalInfo(String cities, String dir, int refreshSec) {
		this.cities = cities;
		this.cacheDir = dir;
		// Zero or negative falls back to 20 seconds.
		this.refreshTime = refreshSec > 0 ? refreshSec : 20;
		// The previous scheduler and feed thread are stopped first, so repeated calls do not stack
		// timers.
		terminateScheduledDownloadThread();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay on one thread: each round starts refreshTime seconds after the last one
		// ends, so scheduled rounds never overlap.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				if (!bPause) downloadQueue(queuedKeys());
			}
		}, refreshTime, refreshTime, TimeUnit.SECONDS);
		String feedCities = "";
		for (String city : cities.split(";")) {
			if (FeedPreparer.isRouteWithStops(city) || FeedPreparer.isTripUpdateFeed(city)) feedCities += (feedCities.isEmpty() ? "" : ";") + city;
		}
		// A new FeedPreparer each time, since the old one was told to stop.
		feedPreparer = new FeedPreparer();
		if (!feedCities.isEmpty()) new ScheduledFeedThread(feedPreparer, feedCities, refreshTime).start();
	}

	public void terminateScheduledDownloadThread() {
		if (scheduler != null) {
			// shutdownNow interrupts a running round, which then returns without waiting for its
			// city threads.
			scheduler.shutdownNow();
			scheduler = null;
		}
		feedPreparer.stopRequested = true;
	}

	void startDownload(final ArrayList<String> keys) {
		if (keys.size() == 0) return;
		// This runs outside the scheduler, so it can overlap a scheduled round for the same keys.
		new Thread() {
			public void run() {
				downloadQueue(keys);
			}
		}.start();
	}

	/* one DownloadThread6 per city, then wait for all */
	void downloadQueue(ArrayList<String> keys) {
		HashMap<String, HashSet> byCity = new HashMap<String, HashSet>();
		for (String key : keys) {
			// Muted keys and keys too short to name a city are dropped.
			if (key.length() < 3 || isMuted(key)) continue;
			String city = key.substring(0, 3);
			if (byCity.get(city) == null) byCity.put(city, new HashSet());
			byCity.get(city).add(key);
		}
		ArrayList<Thread> threads = new ArrayList<Thread>();
		for (String city : byCity.keySet()) {
			// Cities download in parallel, one thread each; the round ends when the slowest city
			// finishes.
			Thread t = new DownloadThread6(this, byCity.get(city), city);
			t.start();
			threads.add(t);
		}
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// On interrupt the remaining city threads keep running unjoined.
				return;
			}
		}
	}

	public void multiThreadDownload(HashSet codes, String type, boolean bWait) {
		// Waiting calls are skipped while paused; non-waiting ones still download.
		if (bPause && bWait) return;
		ArrayList<String> keys = new ArrayList<String>(codes);
		Collections.sort(keys);
		// The whole set takes the path of its first sorted key, so a set that mixes Taiwan and
		// other keys sends all of them one way.
		if (keys.size() > 0 && isTaiwanCity(keys.get(0))) {
			try {
				// All Taiwan keys go in one host request.
				downloadFromHost(keys);
			} catch (Exception e) {
				ReadBusInfoDB.log("downloadFromHost " + keys + " " + e);
			}
			return;
		}
		for (String key : keys) {
			downloadArrivalTimeKernel(key, type, bWait);
		}
	}

	public void downloadArrivalTimeKernel(String routeId, String type, boolean bWait) {
		try {
			// "ctaL" must be tested before the CTA group, whose three-letter prefix it shares.
			if (routeId.startsWith("edb")) PrepareDataHelper.downloadEstimateTimeEDBRouteId(routeId);
			else if (routeId.startsWith("hon")) PrepareDataHelper.downloadEstimateTimeHONRouteId(routeId);
			else if (routeId.startsWith("bru")) PrepareDataHelper.downloadEstimateTimeBruRouteId(routeId);
			else if (routeId.startsWith("bar")) PrepareDataHelper.downloadEstimateTimeBarRouteId(routeId);
			else if (routeId.startsWith("nyc")) PrepareDataHelper.downloadEstimateTimeNYCRouteId(routeId);
			else if (routeId.startsWith("ctaL")) PrepareDataHelper.downloadEstimateTimeCTALTrainRouteId(routeId);
			else if (isCTAGroupCity(routeId)) PrepareDataHelper.downloadEstimateTimeCTARouteId(routeId);
			else if (routeId.startsWith("wdc")) PrepareDataHelper.downloadEstimateTimeWDCRouteId(routeId);
			else if (routeId.startsWith("wdt")) PrepareDataHelper.downloadEstimateTimeWDTRouteId(routeId);
			else if (routeId.startsWith("syd")) PrepareDataHelper.downloadEstimateTimeSydRouteId(routeId);
			else if (routeId.startsWith("lot")) PrepareDataHelper.getLondonTubeData(routeId);
			else if (routeId.startsWith("lon")) new BusDataDownloader().queryLondonStopTimes(routeId, null, null);
			else if (routeId.startsWith("wil")) new GetWillingtonBusData().downloadEstimateTime(routeId, null, null);
			else if (isLOSGroupCity(routeId)) new PredictionClient().loadRouteEstimates(routeId, null, null, (String) LOSAgencies.get(routeId.substring(0, 3)));
			else if (isHKGroupCity(routeId)) {
				// HK keys have three "&" parts; a middle part "ALL" loads the whole route set.
				String[] parts = routeId.split("&");
				// A key of any other shape downloads nothing but is still marked complete below.
				if (parts.length == 3 && parts[1].equals("ALL")) new BusExtrasBuilder().loadHkmRoutes(parts[0], "ALL", "ALL", false, null);
				else if (parts.length == 3) new BusExtrasBuilder().getRealtimeText(parts[0], parts[2], parts[1], false);
			}
			else if (routeId.startsWith("tou")) PrepareDataHelper.downloadEstimateTimeTOURouteId(routeId);
			else if (routeId.startsWith("sin")) PrepareDataHelper.downloadEstimateTimeSinRouteId(routeId, "");
			else if (isOCTGroupCity(routeId)) PrepareDataHelper.downloadEstimateTimeOCTRouteId(routeId);
			else if (routeId.startsWith("dub") || routeId.startsWith("iri")) PrepareDataHelper.downloadEstimateTimeDUBRouteId(routeId);
			else if (isSupportedGFTSCity(routeId)) new BusScheduleParser().loadSchedules(routeId, null, null, 3);
			else {
				ArrayList<String> keys = new ArrayList<String>();
				keys.add(routeId);
				downloadFromHost(keys);
				// downloadFromHost sets the complete flag itself, and only when an answer arrives.
				return;
			}
			// Reached only when the city download returns normally; an exception leaves the key
			// incomplete.
			setDownloadComplete(routeId, true);
		} catch (Exception e) {
			ReadBusInfoDB.log("downloadArrivalTimeKernel " + routeId + " " + e);
		}
	}

	/*
	 * Taiwan's cities, from the host server:
	 * GET http://host/cgi-bin/getEstimateTime.pl (host: the "estimatetimeserver" setting, else the current host)?routeid=r1,r2[&favoritestop=1][&ts=..][tk]
	 * answer: [{"r":routeId,"s":stopId,"t":seconds or -1..-5,"p":plateNum,"u":"yyyy-MM-dd HH:mm:ss"}, ...]
	 */
	void downloadFromHost(ArrayList<String> keys) {
		String routeIds = "";
		// Only the route id before "&" is sent, and ids are joined with commas.
		for (String key : keys) routeIds += (routeIds.isEmpty() ? "" : ",") + key.split("&")[0];
		String host = Type2Downloader.hb.isEmpty() ? ApiEndpoints.currentHost() : Type2Downloader.hb;
		String url = BusDataClient.resolveUrl(host + BusDataClient.getPathSegmentOne() + "zz*getEstimateTime" + BusDataClient.getPathSegmentTwo())
				+ "?routeid=" + routeIds + favoriteStopKey + (bHostServerUseTimeStamp ? "&ts=" + System.currentTimeMillis() : "") + BusDataClient.getTokenParam();
		String text = null;
		// Up to three tries, or one with bSingleRetryCount; a null result counts as a failed try.
		for (int n = 0; n < (bSingleRetryCount ? 1 : 3) && text == null; n++) {
			text = BusDataClient.fetchUrl(url, 8000, 8000);
		}
		// Counted once per request, whether or not it succeeded.
		isOverMaxDownloadTime("host", 1);
		// With no answer, the old estimates stay and the keys stay incomplete.
		if (text == null) return;
		// A non-JSON answer throws to the caller before any estimate is cleared.
		JSONArray array = new JSONArray(text);
		HashSet cleared = new HashSet();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			String routeId = o.getString("r");
			String dataTime = o.optString("u", "");
			// A route's old estimates are cleared only at its first row in this answer, so later
			// rows add to it; routes absent from the answer keep their old estimates.
			if (cleared.add(routeId)) {
				EstimateTimeInfo.clear(routeId);
				EstimateTimeInfo.setRouteUpdateTime(routeId, dataTime);
			}
			EstimateTimeInfo.insertEstimateTime(routeId, o.getString("s"), o.optString("p", "-1"), dataTime, dataTime, o.getInt("t"), null);
		}
		// Every requested key is marked complete, even a route the answer had no row for.
		for (String key : keys) setDownloadComplete(key, true);
	}

	/* London stop arrivals from TfL, soonest first */
	public ArrayList<StopArrivalTime> downloadLondonStopArrivalTime(String stopId, String cacheDir) {
		ArrayList<StopArrivalTime> list = new ArrayList<StopArrivalTime>();
		// A "lon" prefix is cut off to get the TfL stop id, so "lon490000001" becomes "490000001".
		JSONArray array = BusDataPreparer4.fetchArray("/StopPoint/" + (stopId.startsWith("lon") ? stopId.substring(3) : stopId) + "/Arrivals");
		if (array == null) return list;
		// A bad row ends the parse, and the rows read before it are kept.
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				StopArrivalTime a = new StopArrivalTime();
				a.arrivalTime = o.getInt("timeToStation");
				a.destination = o.optString("destinationName", "");
				a.lineName = o.optString("lineName", "");
				a.platform = o.optString("platformName", "");
				list.add(a);
			}
		} catch (Exception e) {
		}
		Collections.sort(list, new ArrivalTimeComparator(null));
		return list;
	}
}
