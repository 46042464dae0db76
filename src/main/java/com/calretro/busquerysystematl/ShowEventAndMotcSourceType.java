package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.HostList;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentConfig;
import com.calretro.busquerysystematl.recentinfo.RecentCustomColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentRewardAds;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.calretro.busquerysystematl.traininfo.TrainnoActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Loads the server config at startup, spreads it over static settings across the app, and shows
 * the resulting event or upgrade text in the scrolling ticker. Most state is static and shared by
 * all instances. Nearly every step swallows exceptions, so a failure shows only as settings that
 * stay unchanged.
 */
public class ShowEventAndMotcSourceType {
	public static Context mContext = null;
	public static Activity mActivity2 = null;
	public static String mCurVersion = "";
	public boolean hasNewVersion = false;
	public static boolean bInitialized = false;
	public boolean mInitialMobileAds = false;
	public static boolean bSourceTypeInitialized = false;
	public MainActivity mMainActivity = null;
	public String mForcePackageName = null;
	public String mCityEventURL = null;
	public RewardAdsDialog mRewardAdsDlg;
	View.OnClickListener clickUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			upgrade(mForcePackageName);
		}
	};
	View.OnClickListener clickCityEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (mCityEventURL == null)
					return;
				upgrade("URL:"+mCityEventURL);
			} catch (Exception ex) {
			}
		}
	};

	public ShowEventAndMotcSourceType() {
		super();
	}
	
	public void showEventAndSetDownloadSourceType(Context context, Activity activity, int startDownloadType, String language) {
		this.showEventAndSetDownloadSourceType(context, activity, startDownloadType, language, null);
	}
	
	public void showEventAndSetDownloadSourceType(Context context, Activity activity, int startDownloadType, String language, RewardAdsDialog rewardAdsDlg) {
		mContext = context;
		mActivity2 = activity;
		// bInitialized is cleared here and set to true only when the task finishes, or at once
		// when there is no city id. mForcePackageName is reset so that upgrade targets this app
		// unless the new config sends "packagename".
		bInitialized = false;
		mForcePackageName = null;
		this.mRewardAdsDlg = rewardAdsDlg;
		try {
			if (Config.cityId!=null && Config.cityId.size() > 0) {
				// Only the first city id is queried.
				new TrafficEventAndDownloadSourceTypeTask(context, activity, startDownloadType, Config.cityId.get(0), 0.0, 0.0, 7000.0, language).execute();
			} else {
				bInitialized = true;
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Only refreshes mCurVersion as a side effect; the result is always false.
	 */
	public boolean checkNewPackage(Context activity) {
		try {
			String pName = activity.getPackageName();
			mCurVersion =  activity.getPackageManager().getPackageInfo(pName, 0).versionName;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Only keys that parse to 0 or more overwrite the matching DownloadEstimateTime field. Missing
	 * keys keep earlier values, including those set by setDefaultDownloadSourceType. Always
	 * returns null.
	 */
	public static String setDownloadSourceType(Context context, JSONObject root){
		try {
		
			int iVal = getDownloadSourceType(context, root,"motctype");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceType = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypetao");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeTao = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypeks");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeKs = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypetch");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeTch = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypekee");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeKee = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypetpe");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeTpe = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypentp");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeNtp = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypetan");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeTan = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypekin");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeKin = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypetrain");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeTrain = iVal;
			}
			
			iVal = getDownloadSourceType(context, root, "motctypesch");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeSchedule = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypepen");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypePen = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypelen");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeLen = iVal;
			}
			iVal = getDownloadSourceType(context, root, "motctypemrt");
			if (iVal >= 0) {
				DownloadEstimateTime.downloadSourceTypeMRT = iVal;
			}
		
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Seeds source types from the "default" keys of the stored config, and does nothing when none
	 * is stored. Only the fields listed here receive defaults.
	 */
	public static void setDefaultDownloadSourceType(Context context){
		try {
			String recentConfig = RecentConfig.readRecentLanguage();
			if (recentConfig != null) {
				JSONObject jObject = new JSONObject(recentConfig);
				int iVal = getDownloadSourceType(context, jObject, "motctypedefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceType = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypetaodefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeTao = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypeksdefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeKs = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypetchdefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeTch = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypekeedefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeKee = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypetpedefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeTpe = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypentpdefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeNtp = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypetandefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeTan = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypekindefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeKin = iVal;
				}
				
				iVal = getDownloadSourceType(context, jObject, "motctypependefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypePen = iVal;
				}
				iVal = getDownloadSourceType(context, jObject, "motctypelendefault");
				if (iVal >= 0) {
					DownloadEstimateTime.downloadSourceTypeLen = iVal;
				}
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the integer stored under motcparam, or -1 when the key is missing, empty or not an
	 * integer. Callers keep their current value on -1. In testing mode, "<key>developer" replaces
	 * the normal value before parsing, so a bad developer value gives -1 even when the normal one
	 * is valid. Example: {"motctype":"3"} gives 3; in testing mode, adding "motctypedeveloper":"5"
	 * gives 5.
	 */
	public static int getDownloadSourceType(Context context, JSONObject root, String motcparam){
		Integer retSourceType = null;
		try {
			String srcType = null;
			if (root.has(motcparam))
				srcType = root.getString(motcparam);
			try {
				if (RecentMode.isTestingMode() && root.has(motcparam + "developer")) {
					srcType = root.getString(motcparam+"developer");
				}
			} catch (Exception ex) {
			}
				
			if (srcType!=null && !srcType.isEmpty())
				retSourceType = Integer.parseInt(srcType);
		} catch (Exception ex) {
		}
		if (retSourceType==null)
			retSourceType = -1;
		return retSourceType;
	}
	
	/**
	 * Fetches the server config or reuses the stored one, applies every known key to global
	 * settings, and returns the HTML ticker text or null. A startDownloadType of -1 means no view:
	 * the request is named "Service" plus initialTag, and no event text or city events are
	 * produced. Keys are applied in file order, so a later key wins over an earlier one for the
	 * same setting. An uncaught exception stops the work at that key.
	 */
	public String downloadConfig(Context context, String cityCode, int startDownloadType, String language, ArrayList<String> cityEvent, String initialTag) {
		String retTraffic = null;
		boolean bUseExistingConfigFile = false;
		try {
			String routecountlist = Config.readSourceCityId(context);
			// The "@" suffix is needed by the "newdbconfig" step, which matches city id plus "@"
			// against this string. An empty list never matches any entry. Example: "12" becomes
			// "12@".
			if (!routecountlist.isEmpty())
				routecountlist += "@";

			// Only these three tags may reuse the stored config. A null tag or any other tag,
			// including the empty one the AsyncTask passes, always downloads.
			if (initialTag !=null && 
				(initialTag.equals("INI") || initialTag.equals("CTN") || initialTag.equals("BAN"))
				) {
				bUseExistingConfigFile = true;
			}
			// Reset to true on each run. Only an empty fresh download below sets it to false, and
			// a reused stored config keeps it true.
			DownloadEstimateTime.bServerCfgOk = true;
			boolean bTestMode = RecentMode.isTestingMode();
			// A test server forces the test flag in the request even when testing mode is off.
			if (RecentMode.getTestingServer() != null) {
				bTestMode = true;
			}
			String fontSize = RecentFontSize.readRecentLanguage2();
			// An empty string is sent when no font size is stored.
			if (fontSize == null )
				fontSize = "";
			JSONObject configData= new JSONObject();
			// reuse the stored config while it is younger than the configured duration
			if (bUseExistingConfigFile) {
				try {
					String recentConfig = RecentConfig.readRecentLanguage();
					if (recentConfig != null) {
						configData = new JSONObject(recentConfig);
						// This default limit applies when the stored config has no
						// "reinitialconfigduration". A non-numeric value throws, and the method
						// downloads a fresh config instead.
						long configDuration = 14400;
						if (configData.has("reinitialconfigduration"))
							configDuration = Long.parseLong(configData.getString("reinitialconfigduration"));
						long currentConfigDuration = RecentConfig.getConfigDuration();
						// Reuse needs a positive age below the limit. An age of 0 or less, or one
						// at or past the limit, forces a fresh download. Example: with a limit of
						// 14400, an age of 3000 reuses the stored config and an age of 14400
						// downloads. The two are compared as plain numbers, so
						// "reinitialconfigduration" must use the same unit that
						// RecentConfig.getConfigDuration returns.
						if (currentConfigDuration>0 && currentConfigDuration < configDuration) {
							try {
								// Only a stored copy gets this "tks" value, which later reaches
								// BusQueryFacade.setTks through the "tks" key. A fresh download
								// carries "tks" only if the server sends it.
								configData.put("tks", "ggyy");
							} catch (Exception ex) {
								
							}
						} else {
							bUseExistingConfigFile = false;
						}
					} else {
						bUseExistingConfigFile = false;
					}
				} catch (Exception ex) {
					bUseExistingConfigFile = false;
				}
			}
			
			if (!bUseExistingConfigFile) {
				long startDownloadTime = System.currentTimeMillis();
				int iTimeout = 2000;
				String packageName = getPackageName(context);
				String tag = "";
				// In the service path, "Service" replaces the package name and initialTag is
				// appended. In the view path the tag stays empty.
				if (startDownloadType == -1) {
					packageName = "Service";
					tag = initialTag;
				}
				try {
					configData = BusQueryFacade.getConfigAndWriteLog(cityCode, mCurVersion, Config.mSerialNo, 1, Config.cityId, Config.dbMainFile, Config.sn, 
							packageName + Config.aName + tag, bTestMode, fontSize, routecountlist+Config.getRouteCountList(), Config.getRouteTagList());
					
					long endDownloadTime = System.currentTimeMillis();
					int iUseTime = (int)(endDownloadTime-startDownloadTime);
					// A "timeout" in the fresh reply overrides the 2000 ms default; a non-numeric
					// value keeps 2000.
					if (configData != null && configData.has("timeout")) {
						try {
							iTimeout = Integer.parseInt(configData.get("timeout").toString());
						} catch (Exception ex) {
							iTimeout = 2000;
						}
					}
					try {
						ReadBusInfoDB.log("ReadHostMonster: " + iUseTime + " --> Timeout for read HostMonster: " + iTimeout);
						// The second request runs when the first one took at least the timeout,
						// even if it returned data, and its result replaces the first whatever it
						// holds. The elapsed time covers the whole first call. With the default
						// 2000 ms, a reply after 2500 ms still triggers the retry. The retry
						// inserts "TR" between Config.aName and the tag, so its request name
						// differs from the first.
						if (iUseTime >= iTimeout || configData == null || configData.length() == 0) {
							configData = BusQueryFacade.getConfigAndWriteLogCorrectOne(cityCode, mCurVersion, Config.mSerialNo, 1, Config.cityId, Config.dbMainFile, Config.sn, 
									packageName + Config.aName + "TR" + tag, bTestMode, fontSize, routecountlist+Config.getRouteCountList(), Config.getRouteTagList());
						}
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
				try {
					// A non-empty fresh config overwrites the stored copy. An empty one marks the
					// server config as failed and falls back to the stored copy, counting
					// "ConfigFail0" when a copy exists and "ConfigFail1" when none does.
					if (configData.length() > 0) {
						RecentConfig.writeRecentLanguage(configData.toString());
					}else {
						DownloadEstimateTime.bServerCfgOk = false;
						String recentConfig = RecentConfig.readRecentLanguage();
						if (recentConfig != null) {
							BusQueryFacade.addRequestCount("ConfigFail0");
							configData = new JSONObject(recentConfig);
							try {
								configData.put("tks", "ggyy");
							} catch (Exception ex) {
								
							}
						}else {
							BusQueryFacade.addRequestCount("ConfigFail1");
						}
					}
				} catch (Exception ex) {
				}
			}
			
			try {
				bSourceTypeInitialized = false;
				// True only for a non-empty config. getRouteSourceType reads it to decide whether
				// another attempt is needed.
				if (configData.length() > 0) {
					bSourceTypeInitialized = true;
				}
				ReadBusInfoDB.log("bUseExistingConfigFile: " + bUseExistingConfigFile);
			} catch (Exception ex) {
			}
			setDownloadSourceType(context, configData);
			
			if (startDownloadType != -1) {
				retTraffic = BusQueryFacade.getRealTimeEvent(configData, startDownloadType, language);
				if (retTraffic == null || retTraffic.isEmpty())
					retTraffic = null;

				// "en" is matched with contains, so "en-us" also gets the English event, while the
				// version hint below needs exactly "en". Both checks run, so one language string
				// can add two events; showCityEvent shows only the first.
				if (configData.has("eventen2") && language.toLowerCase().contains("en")) {
					cityEvent.add(configData.getString("eventen2"));
				}
				if (configData.has("eventtw2") && language.toLowerCase().contains("tw")) {
					cityEvent.add(configData.getString("eventtw2"));
				}
			}
			 // Slot 4 also serves getPackageName as a forced package name. When it is set, it
			 // replaces any event text built so far, and the prefixes added below still go in
			 // front.
			 String motcdebug = RecentFilterNearStopHint.readRecentMode(4);
			 if (motcdebug != null) {
				 retTraffic = "Pname: " + motcdebug;
			}
			// Each prefix below is prepended in turn, so the final order is: version hint, test
			// server, testing banner, event text. Each is joined by four non-breaking spaces.
			if (RecentMode.isTestingMode()) {
				String temp = "<font color=\"#0000aa\">No ShowADS, DownloadSource: " +DownloadEstimateTime.downloadSourceType+"</font>";
				
				if (RecentMode.isTestingMode()) {
					temp = "<font color=\"#0000aa\">TestingMode On</font>";
				}
				if (retTraffic != null) {
					retTraffic = temp + "&nbsp;&nbsp;&nbsp;&nbsp;" + retTraffic;
				} else {
					retTraffic = temp;
				}
			}
			
			try {
				if (RecentMode.getTestingServer() != null) {
					String testSvr = "testSvr:" + BusQueryFacade.getSvr();
					if (retTraffic == null)
						retTraffic = testSvr;
					else
						retTraffic = testSvr + "&nbsp;&nbsp;&nbsp;&nbsp;" + retTraffic;
				}
			} catch (Exception ex) {
			}
			
			if (configData != null && configData.has("playstoreversion")) {
				String packageName = context.getPackageName();
				// This local shadows the static mCurVersion, which this step leaves unchanged.
				String mCurVersion =  context.getPackageManager().getPackageInfo(packageName, 0).versionName;
				String playStoreVer = configData.getString("playstoreversion");
				// String.compareTo orders by characters, not by numbers. "1.9" counts as greater
				// than "1.10", so a store version of "1.10" against an installed "1.9" raises no
				// flag. Both strings must be non-empty for any flag to be set.
				if (playStoreVer != null && !playStoreVer.isEmpty() && mCurVersion!=null && !mCurVersion.isEmpty() && playStoreVer.compareTo(mCurVersion) > 0)  {
					this.hasNewVersion  = true;
				}
			}
			
			// "0" wins over the store comparison above. It does not touch the text already in
			// retTraffic, because the hint is added only below.
			if (configData != null && configData.has("checkpackageversion") && configData.getString("checkpackageversion").equals("0")) {
				this.hasNewVersion  = false;
			}
			
			if (hasNewVersion) {
				if (retTraffic != null) {
					// Only the first <tag>…</tag> pair is removed, markers included; 6 is the
					// length of "</tag>". Example: "a<tag>x</tag>b" becomes "ab". An unclosed
					// "<tag>" is left as it is.
					int iTagIdx = retTraffic.indexOf("<tag>");
					if (iTagIdx >= 0) {
						int iEndTagIdx = retTraffic.indexOf("</tag>", iTagIdx);
						if (iEndTagIdx >= 0)
							retTraffic = retTraffic.substring(0, iTagIdx) + retTraffic.substring(iEndTagIdx+6);
					}
				}
				//App有新版本! 可按此進行更新
				String newVersionHint = "<font color=\"#ffffff\"><b>App有新版本! 可按此進行更新</b></font>";
				if (language.toLowerCase().equals("en")) {
					newVersionHint = "<font color=\"#ffffff\"><b>App has new version! Press here to upgrade.</b></font>";
				}
				if (retTraffic == null)
					retTraffic = newVersionHint;
				else
					retTraffic = newVersionHint + "&nbsp;&nbsp;&nbsp;&nbsp;" + retTraffic;
			}
			
			// Only "0" acts here, switching ads off. Nothing in this method switches them back on.
			if (configData != null && configData.has("showads")) {
				String showadsVal = configData.getString("showads");
				if (showadsVal.equals("0"))
					Config.SHOWADS = false;	
			}
			
			if (configData != null && configData.has("busdata")) {
				String busDataUrl = configData.getString("busdata");
				PrepareDataHelper.setBusData(busDataUrl);
			}
			
			if (configData != null && configData.has("motcroot2")) {
				String motcRootUrl = configData.getString("motcroot2");
				DownloadEstimateTime.setMOTCRoot(motcRootUrl);
			}
			
			if (configData != null && configData.has("motcroottraffic")) {
				DownloadEstimateTime.setMOTCRootTraffic(configData.getString("motcroottraffic"));
			}
			
			if (configData != null && configData.has("defaultneedsignature")) {
				String value = configData.getString("defaultneedsignature");
				BusQueryFacade.setDefaultNeedSignature(value.equals("1"));
			}
			
			if (configData != null && configData.has("gettokenfromhostserver")) {
				String bGetTokenFromHostServer = configData.getString("gettokenfromhostserver");
				BusQueryFacade.setGetTokenFromHostServer(bGetTokenFromHostServer.equals("1"));
			}
			
			if (configData != null && configData.has("settdxtokencachetime")) {
				try {
					String strTdxTokenCacheTime = configData.getString("settdxtokencachetime");
					BusQueryFacade.setTdxTokenCacheTime(Integer.parseInt(strTdxTokenCacheTime));
				} catch (Exception ex) {
					
				}
			}
			
			if (configData != null && configData.has("settdxtokenroot")) {
				BusQueryFacade.setTdxTokenRoot(configData.getString("settdxtokenroot"));
			}
			
			String bFinished = "0";
			if (configData != null && configData.has("finished")) {
				bFinished = configData.getString("finished");
			}
			if (configData != null && configData.has("dbinfo")) {
				Config.updateDBStatus(configData.getJSONArray("dbinfo"), bFinished);
			}
			
			if (configData != null && configData.has("usediffdb")) {
				RecentFilterNearStopHint.writeRecentMode(configData.getString("usediffdb"), 23);
			}
			
			if (configData != null && configData.has("dbdiff")) {
				Config.updateDBDiffStatus(configData.getJSONArray("dbdiff"));
			}
			

			if (configData != null && configData.has("citydiffzipdb")) {
				SettingActivity.setUseMergedDiffZipDB(configData.getString("citydiffzipdb"));
			}

			// Slot 41 is rewritten on every run: from the config when the key is present,
			// otherwise from BusQueryFacade.getNextSvr().
			if (configData != null && configData.has("nextserver")) {
				RecentFilterNearStopHint.writeRecentMode(configData.get("nextserver").toString(), 41);
			} else {
				RecentFilterNearStopHint.writeRecentMode(BusQueryFacade.getNextSvr()+"", 41);
			}
			
			if (configData != null && configData.has("ddlist")) {
				String ddlist = configData.get("ddlist").toString();
				HostList.write(ddlist);
				// Hosts are separated by spaces. Each gets "yy*" appended before resetHosts, while
				// HostList stores the raw string. Example: "a b" becomes ["ayy*", "byy*"].
				String []orgList = ddlist.split(" ");
				for (int i=0; i<orgList.length; i++)
					orgList[i] += "yy*";
				BusQueryFacade.resetHosts(orgList);
			}

			if (configData != null && configData.has("server")) {
				String svr = configData.getString("server");
				if (svr != null) {
					int iSvrIdx = BusQueryFacade.getSvrIndex(svr);
					if (iSvrIdx != -1) {
						BusQueryFacade.setSvr(iSvrIdx);
					}
				}
			}

			setAPI(configData);
			
			if (configData != null && configData.has("fareroute")) {
				String fareroute = configData.getString("fareroute");
				Config.setFareRoutes(fareroute);
			}
			if (configData != null && configData.has("enableapi")) {
				String enableAPI = configData.getString("enableapi");
				// Only "0" and "1" change the setting; any other value leaves it as it is.
				if (enableAPI.equals("0"))
					Config.enableAPI(false);
				else if (enableAPI.equals("1"))	
					Config.enableAPI(true);
			}
			
			
			if (configData != null && configData.has("googlemaptype")) {
				String googleMapType = configData.getString("googlemaptype");
				// Integer.parseInt has no local catch here. A non-numeric value jumps to the outer
				// catch, so every later key and Config.setStatus are skipped for this run. The
				// same holds for the other unguarded parses further down, such as "hknlbserver",
				// "hkcachetimeout", "countdowntimerstopmusic" and the "forceshowgoback" lists.
				Config.setGoogleMapType(Integer.parseInt(googleMapType));
			}
			
			if (configData != null && configData.has("googledirectiontype")) {
				String googleDirectionType = configData.getString("googledirectiontype");
				Config.setGoogleDirectionType(Integer.parseInt(googleDirectionType));
			}
			
			if (configData != null && configData.has("googlestreetviewtype")) {
				String googleStreetViewType = configData.getString("googlestreetviewtype");
				Config.setGoogleStreetViewType(Integer.parseInt(googleStreetViewType));
			}
			
			if (configData != null && configData.has("forceupdatedb")) {
				String bForceUpdateDB = configData.getString("forceupdatedb");
				// Only "1" acts here. No config value clears Config.forceUpdateDBSync.
				if (bForceUpdateDB.equals("1")) {
					Config.forceUpdateDBSync = true;
				}
			}
			
			if (configData != null && configData.has("rinfo")) {
				String strRInfo = configData.getString("rinfo");
				Config.setRInfo(strRInfo);
			}
			
			if (configData != null && configData.has("extramotckey")) {
				String orgKeyList = configData.getString("extramotckey");
				BusQueryFacade.appendKey(orgKeyList);
			}

			if (configData != null && configData.has("hostkey")) {
				String hostkey = configData.getString("hostkey");
				BusQueryFacade.setHostKey(hostkey);
			}
		
			if (configData != null && configData.has("extractakey")) {
				String orgKeyList = configData.getString("extractakey");
				BusQueryFacade.appendCTAKey(orgKeyList);
			}
			
			if (configData != null && configData.has("routebuttontext")) {
				String orgRouteButtonText = configData.getString("routebuttontext");
				Translation.updateDict(orgRouteButtonText);
			}
			
			if (configData != null && configData.has("newsv")) {
				String newsvString = configData.getString("newsv");
				BusQueryFacade.setSVInfo(newsvString);
			}

			if (configData != null && configData.has("dns")) {
				String dnsTable = configData.getString("dns");
				BusQueryFacade.setDNSTable(dnsTable);
			}
			
			if (configData != null && configData.has("traversion")) {
				String TRAVersion = configData.getString("traversion");
				GetTRAInfo.setBasicInfoVersion("TRA", TRAVersion);
			}

			if (configData != null && configData.has("thsrversion")) {
				String THSRVersion = configData.getString("thsrversion");
				GetTRAInfo.setBasicInfoVersion("THSR", THSRVersion);
			}

			if (configData != null && configData.has("airlineversion")) {
				String airlineVersion = configData.getString("airlineversion");
				GetTRAInfo.setBasicInfoVersion(Config.airlineId, airlineVersion);
			}
			
			if (configData != null && configData.has("writelog")) {
				String writeLog = configData.getString("writelog");
				if (writeLog.equals("0"))
					BusQueryFacade.setWriteLogFlag(false) ;
				else
					BusQueryFacade.setWriteLogFlag(true) ;
			}
			
			if (configData != null && configData.has("extrabusdata")) {
				String busDataUrl = configData.getString("extrabusdata");
				PrepareDataHelper.setBusData2(busDataUrl);
			}
			
			if (configData != null && configData.has("shownextbus")) {
				Config.showNextBus = configData.getString("shownextbus");
			}

			if (configData != null && configData.has("smartguessnextbus")) {
				Config.smartGuessNextBus = configData.getString("smartguessnextbus");
			}
			
			if (configData != null && configData.has("showhorizontalhint")) {
				Config.showHorizontalHint = configData.getString("showhorizontalhint");
			}
			
			if (configData != null && configData.has("adjustplatenum")) {
				DownloadEstimateTime.AdjustPlateNum = configData.getString("adjustplatenum");
			}
			
			if (configData != null && configData.has("supporttimedestimatetime")) {
				DownloadEstimateTime.SupportTimedEstimateTime = configData.getString("supporttimedestimatetime");
			}
			
			if (configData != null && configData.has("nextbusmingap")) {
				String nextBusMinGap = configData.getString("nextbusmingap");
				try {
					Config.nextBusMinGap = Integer.parseInt(nextBusMinGap);
				} catch (Exception ex) {
				}
			}
			
			if (configData != null && configData.has("enableintercitysmartguessnextbus")) {
				Config.enableIntercitySmartGuessNextBus = configData.getString("enableintercitysmartguessnextbus");
			}
			
			if (configData != null && configData.has("showstaticschedule")) {
				Config.showStaticSchedule = configData.getString("showstaticschedule");
			}
			if (configData != null && configData.has("showstaticscheduleroutes")) {
				Config.setShowStaticScheduleRoute(configData.getString("showstaticscheduleroutes"));
			}
			
			if (configData != null && configData.has("defaultfontindex")) {
				try {
					RecentFontSize.defaultIndex = Integer.parseInt(configData.getString("defaultfontindex"));
				} catch (Exception ex)  {
					
				}
			}
			// Applied after "defaultfontindex", so this key wins when both are present.
			if (configData != null && configData.has("defaultfontindexv0124")) {
				try {
					RecentFontSize.defaultIndex = Integer.parseInt(configData.getString("defaultfontindexv0124"));
				} catch (Exception ex)  {
					
				}
			}
			if (configData != null && configData.has("defaulthkfontindex")) {
				try {
					RecentFontSize.defaultHkWholeRouteIndex = Integer.parseInt(configData.getString("defaulthkfontindex"));
				} catch (Exception ex)  {
					
				}
			}
			if (configData != null && configData.has("hkwholerouteid")) {
				try {
					String hkWholeRouteId = configData.getString("hkwholerouteid");
					PrepareDataFacade.setHKWholeRouteId(hkWholeRouteId);
				} catch (Exception ex)  {
					
				}
			}
			if (configData != null && configData.has("showhkarrivaltime")) {
				try {
					String strshowHKArrivalTime = configData.getString("showhkarrivaltime");
					Config.bShowHKArrivalTime = strshowHKArrivalTime.equals("1");
				} catch (Exception ex)  {
					
				}
			}
			if (configData != null && configData.has("defaultfontfaceindex")) {
				try {
					String defaultFontFaceIndex = configData.getString("defaultfontfaceindex");
					FontFace.setDefaultFontFaceIndex(defaultFontFaceIndex);
				} catch (Exception ex)  {
					
				}
			}
			if (configData != null && configData.has("defaultfontname")) {
				FontFace.setDefaultFontName(configData.getString("defaultfontname"));
			}
			
			if (configData != null && configData.has("motctraversion")) {
				BusQueryFacade.setMOTCTRAVersion(configData.getString("motctraversion"));
			}
			
			if (configData != null && configData.has("fullscreendialog")) {
				Config.bFullScreenDialog = configData.getString("fullscreendialog").equals("1");
			}
			
			if (configData != null && configData.has("buslocsrc")) {
				try {
					String strTpeNtpSrc = configData.getString("buslocsrc");
					DownloadEstimateTime.downloadBusPosFromMOTCTpeNtp = Integer.parseInt(strTpeNtpSrc);
				} catch (Exception ex)  {
					
				}
			}
			
			// "rinfo" is read twice: above as a string for Config.setRInfo, and here as an int
			// with its own catch. A non-numeric value therefore skips only this call.
			if (configData != null && configData.has("rinfo")) {
				String rinfo = configData.getString("rinfo");
				try {
					BusQueryFacade.GetCityBusInfo(Integer.parseInt(rinfo));
				} catch (Exception ex)  {
					
				}
			}
			
			if (configData != null && configData.has("extraoctkey")) {
				String orgKeyList = configData.getString("extraoctkey");
				BusQueryFacade.appendOCTKey(orgKeyList);
			}
			
			if (configData != null && configData.has("extrasydkey")) {
				String orgKeyList = configData.getString("extrasydkey");
				BusQueryFacade.appendSYDKey(orgKeyList);
			}
			
			if (configData != null && configData.has("extratoukey")) {
				String orgKeyList = configData.getString("extratoukey");
				BusQueryFacade.appendTOUKey(orgKeyList);
			}
			
			if (configData != null && configData.has("ireserver")) {
				String strireserver = configData.getString("ireserver");
				PrepareDataHelper.setIREServerFlag(strireserver);
			}
			
			if (configData != null && configData.has("useaddress")) {
				String strAddress = configData.getString("useaddress");
				if (strAddress.equals("1")) {
					Config.bUseAddressInGoogleMap  = true;
				} else {
					Config.bUseAddressInGoogleMap = false;
				}
			}
			
			if (configData != null && configData.has("routemapfromserver")) {
				String strRouteMapFromServer = configData.getString("routemapfromserver");
				Config.setRouteMapServerFlag(strRouteMapFromServer);
			}
			
			if (configData != null && configData.has("routeschedulefromserver")) {
				String strRouteScheduleFromServer = configData.getString("routeschedulefromserver");
				Config.setRouteScheduleServerFlag(strRouteScheduleFromServer);
			}
			
			if (configData != null && configData.has("refreshtimelist")) {
				Config.setRrefreshTime(configData.getString("refreshtimelist"));
			}
			
			if (configData != null && configData.has("enablegtfsrealtimetripupdate")) {
				String enableGTFSRealTimeTripUpdate = configData.getString("enablegtfsrealtimetripupdate");
				PrepareDataFacade.enableGTFSRealtimeTripUpdate(enableGTFSRealTimeTripUpdate.equals("1"));
			}
			
			if (configData != null && configData.has("enablegtfsrealtimevehicleupdate")) {
				String enableGTFSRealtimeVehicleUpdate = configData.getString("enablegtfsrealtimevehicleupdate");
				PrepareDataFacade.enableGTFSRealtimeVehicleUpdate(enableGTFSRealtimeVehicleUpdate.equals("1"));
			}
			
			if (configData != null && configData.has("boldface")) {
				RecentBoldFace.setDefaultBoldFace(configData.getString("boldface"));
			}
			
			if (configData != null && configData.has("adsrdp")) {
				Config.rdp= configData.getString("adsrdp");
			}
			
			if (configData != null && configData.has("trainairusecsv")) {
				GetTRAInfo.setUseCsv(configData.getString("trainairusecsv"));
			}
			
			if (configData != null && configData.has("showtpentptraffic")) {
				Config.showTpeNtpTraffic= configData.getString("showtpentptraffic").equals("1");
			}
			
			if (configData != null && configData.has("tratimeout")) {
				PrepareDataFacade.setTraTimeOut(configData.getString("tratimeout"));
			}
			
			if (configData != null && configData.has("motcdownload")) {
				try {
					JSONObject motcdownload = configData.getJSONObject("motcdownload");
					Config.setDownloadEnableFlag(motcdownload);
				} catch (Exception ex)  {
				}
			}
			
			if (configData != null && configData.has("nearstopsource")) {
				String nearstopsource = configData.getString("nearstopsource");
				PrepareDataFacade.setNearStopUseOpenSource(nearstopsource);
			}
			
			if (configData != null && configData.has("buslocationsource")) {
				String buslocationsource = configData.getString("buslocationsource");
				PrepareDataFacade.setBusLocationUseOpenSource(buslocationsource);
			}
			
			if (configData != null && configData.has("buslocationupdateinterval")) {
				String buslocationupdateinterval = configData.getString("buslocationupdateinterval");
				PrepareDataFacade.setBusLocationUpdateInterval(buslocationupdateinterval);
			}
			
			if (configData != null && configData.has("trabasicformat")) {
				String traBasicFormat = configData.getString("trabasicformat");
				GetTRAInfo.setTrainBasicInfoFormat(traBasicFormat);
			}
			
			if (configData != null && configData.has("skipdefaultappkey")) {
				String protected2_skipdefaultappkey = configData.getString("skipdefaultappkey");
				BusQueryFacade.setSkipDefaultAppKey(protected2_skipdefaultappkey);
			}
			
			if (configData != null && configData.has("skipdefaultctaappkey")) {
				String skipdefaultctaappkey = configData.getString("skipdefaultctaappkey");
				BusQueryFacade.setSkipDefaultCTAAppKey(skipdefaultctaappkey);
			}
			
			if (configData != null && configData.has("enablemask")) {
				String enableMask = configData.getString("enablemask");
				RecentFilterNearStopHint.writeRecentMode(enableMask, 17);
			}
			
			if (configData != null && configData.has("openwalkkey")) {
				String openwalkkey = configData.getString("openwalkkey");
				PrepareDataFacade.setOpenRouteKey(openwalkkey);
			}
			
			if (configData != null && configData.has("enableopenroute")) {
				String enableOpenRoute = configData.getString("enableopenroute");
				if (enableOpenRoute.equals("0"))
					Config.enableMapQuest = false;
				else
					Config.enableMapQuest = true;
			}
			
			if (configData != null && configData.has("customcolor")) {
				String customColor = configData.getString("customcolor");
				RecentCustomColor.setColor(customColor);
			}
			
			if (configData != null && configData.has("limittedads")) {
				String limittedads = configData.getString("limittedads");
				Config.setLimittedAds(limittedads);
			}
			
			if (configData != null && configData.has("defaultshowrouteschedule")) {
				String defaultshowrouteschedule = configData.getString("defaultshowrouteschedule");
				Config.setDefaultShowRouteSchedule(defaultshowrouteschedule);
			}
			
			
			if (configData != null && configData.has("rewardads")) {
				String strEnableRewardAds = configData.getString("rewardads");
				Config.setRewardAdsEnable(strEnableRewardAds);
				
				RecentRewardAds.writeEnable(strEnableRewardAds);
			}
			
			if (configData != null && configData.has("rewardsec")) {
				String strRewardSec = configData.getString("rewardsec");
				RecentRewardAds.setRewardDuraton(strRewardSec);
			}
			
			if (configData != null && configData.has("initialads")) {
				String mInitialAds = configData.getString("initialads");
				if (mInitialAds!=null && mInitialAds.equals("1"))
					mInitialMobileAds = true;
				else
					mInitialMobileAds = false;
			}
			
			
			if (configData != null && configData.has("directreloaddb")) {
				String strDirectReloadDB = configData.getString("directreloaddb");
				if (strDirectReloadDB!=null && strDirectReloadDB.equals("1"))
					Config.bDirectlyReloadDB = true;
				else
					Config.bDirectlyReloadDB = false;
			}
			
			if (configData != null && configData.has("nextbustimebadserver")) {
				String nextbustimebadserver = configData.getString("nextbustimebadserver");
				PrepareDataFacade.setNextBusTimeBadServer(nextbustimebadserver);
			}
			
			if (configData != null && configData.has("nousemotcasbackupcity")) {
				String nousemotcasbackupcity = configData.getString("nousemotcasbackupcity");
				DownloadEstimateTime.setNoUseMOTCBackupCity(nousemotcasbackupcity);
			}
			
			if (configData != null && configData.has("seatstatusversion")) {
				String strSeatStatusVersion = configData.getString("seatstatusversion");
				GetTRAInfo.setSeatStatusVersion(strSeatStatusVersion);
			}
			
			if (configData != null && configData.has("speechrecognitionhint")) {
				String strSpeechRecognitionHint = configData.getString("speechrecognitionhint");
				RouteInputActivity.setSpeechRecognitionHint(strSpeechRecognitionHint);
			}
			
			if (configData != null && configData.has("badlocationserver")) {
				String strBadLocationServer = configData.getString("badlocationserver");
				if (strBadLocationServer!=null && strBadLocationServer.equals("1"))
					Config.bBadLocationServer = true;
				else
					Config.bBadLocationServer = false;
			}
			
			if (configData != null && configData.has("enablestoparrivaltime")) {
				String strEnableStopArrivalTime = configData.getString("enablestoparrivaltime");
				if (strEnableStopArrivalTime!=null && strEnableStopArrivalTime.equals("1"))
					Config.bEnableStopArrivalTime = true;
				else
					Config.bEnableStopArrivalTime = false;
			}
			
			if (configData != null && configData.has("buslocationuseestimatetime")) {
				String strCityBusLocationUseEstimateTime = configData.getString("buslocationuseestimatetime");
				PrepareDataFacade.setCityBusLocationUseEstimateTime(strCityBusLocationUseEstimateTime);
			}
			
			if (configData != null && configData.has("defaultcustomcolorset")) {
				String defaultCustomColorSet = configData.getString("defaultcustomcolorset");
				RecentCustomColor.defaultCustomColorSet = defaultCustomColorSet;
			}
			
			if (configData != null && configData.has("supportedestimateddepart")) {
				String comma_separated_routides = configData.getString("supportedestimateddepart");
				Config.setSupportedEstimatedDepartRoute(comma_separated_routides);
			}
			
			if (configData != null && configData.has("notificationhintpic")) {
				String notificationHintPicture = configData.getString("notificationhintpic");
				Config.notificationHintPicture = notificationHintPicture;
			}
			
			if (configData != null && configData.has("introvideo")) {
				String introvideo = configData.getString("introvideo");
				Config.introducationVideo = introvideo;
			}
			
			if (configData != null && configData.has("notificationsound")) {
				String notificationSound = configData.getString("notificationsound");
				RecentFilterNearStopHint.writeRecentMode(notificationSound, 15);
			}
			
			if (configData != null && configData.has("cachetime")) {
				String cachetime = configData.getString("cachetime");
				DownloadEstimateTime.setUseCachedArrivalTimeTW(cachetime);
			}
			
			if (configData != null && configData.has("directionroute")) {
				String directionroute = configData.getString("directionroute");
				DownloadEstimateTime.setDirectionRoute(directionroute);
			}
			
			if (configData != null && configData.has("issuspendedislastbus")) {
				String issuspendedislastbus = configData.getString("issuspendedislastbus");
				BusQueryFacade.setIsSuspendedAsIsLastBus(issuspendedislastbus);
			}
			
			if (configData != null && configData.has("gobackcirclearrival")) {
				String gobackcirclearrival = configData.getString("gobackcirclearrival");
				Config.setbShowGoBackCircleArrivalTime(gobackcirclearrival);
			}

			if (configData != null && configData.has("gobackcirclenearstop")) {
				String gobackcirclenearstop = configData.getString("gobackcirclenearstop");
				Config.setbShowGoBackCircleNearStop(gobackcirclenearstop);
			}
			
			if (configData != null && configData.has("customfontsize2")) {
				String customfontsize2 = configData.getString("customfontsize2");
				RecentFontSize.setCustomFontSize(customfontsize2);
			}
			
			if (configData != null && configData.has("customtrainfontsize2")) {
				String customtrainfontsize2 = configData.getString("customtrainfontsize2");
				RecentFontSize.setCustomTrainFontSize(customtrainfontsize2);
			}
			
			if (configData != null && configData.has("customtimedigitfontsize2")) {
				String customtimedigitfontsize2 = configData.getString("customtimedigitfontsize2");
				RecentFontSize.setCustomTimeDigitFontSize(customtimedigitfontsize2);
			}
			
			if (configData != null && configData.has("custombuttonfontsize2")) {
				String custombuttonfontsize2 = configData.getString("custombuttonfontsize2");
				RecentFontSize.setCustomButtonFontSize(custombuttonfontsize2);
			}
			
			if (configData != null && configData.has("customcircledigitfontsize2")) {
				String customcircledigitfontsize2 = configData.getString("customcircledigitfontsize2");
				RecentFontSize.setCustomCircleDigitFontSize(customcircledigitfontsize2);
			}

			if (configData != null && configData.has("customcolorcarinfo")) {
				String customcolorcarinfo = configData.getString("customcolorcarinfo");
				if (customcolorcarinfo!=null && customcolorcarinfo.equals("1"))
					Config.bShowCustomColorInCarInfo = true;
				else
					Config.bShowCustomColorInCarInfo = false;
			}

			if (configData != null && configData.has("maxintercityatnearstop")) {
				String maxintercityatnearstop = configData.getString("maxintercityatnearstop");
				Config.setMaxIntercityAtNearStop(maxintercityatnearstop);
			}
			
			if (configData != null && configData.has("downloadsourceedinburgh")) {
				try {
					String strEdinburghSrc = configData.getString("downloadsourceedinburgh");
					DownloadEstimateTime.downloadSourceTypeEdinburgh = Integer.parseInt(strEdinburghSrc);
				} catch (Exception ex)  {
					
				}
			}
			
			if (configData != null && configData.has("setedbrewritedestinationset")) {
				String originalString = configData.getString("setedbrewritedestinationset");
				BusQueryFacade.setEDBRewriteDestinationSet(originalString);
			}
			
			if (configData != null && configData.has("maxdbupdateatonetime")) {
				String maxdbupdateatonetime = configData.getString("maxdbupdateatonetime");
				try {
					Config.maxDiffDBDownloadAtOneTime = Integer.parseInt(maxdbupdateatonetime);
				} catch (Exception ex) {
				}
			}
			
			if (configData != null && configData.has("maxdiffdbdownloadcondition")) {
				String maxdiffdbdownloadcondition = configData.getString("maxdiffdbdownloadcondition");
				Config.setDiffDBDownloadCondition(maxdiffdbdownloadcondition);
			}
			
			if (configData != null && configData.has("preloadrouteestimatetime")) {
				String preloadrouteestimatetime = configData.getString("preloadrouteestimatetime");
				Config.preLoadRouteEstimateTime = preloadrouteestimatetime;
			}
			if (configData != null && configData.has("directlyshowdeparturescheduledialog")) {
				String directlyshowdeparturescheduledialog = configData.getString("directlyshowdeparturescheduledialog");
				Config.directlyShowDepartureScheduleDialog= directlyshowdeparturescheduledialog;
			}
			if (configData != null && configData.has("mapsearchtext")) {
				String mapsearchtext = configData.getString("mapsearchtext");
				// Turns each backslash-n pair in the config text into a real newline.
				// "mapsearchtexten" below does the same.
				mapsearchtext = mapsearchtext.replace("\\n", "\n");
				Config.mapSearchText= mapsearchtext;
			}
			if (configData != null && configData.has("mapsearchtexten")) {
				String mapsearchtexten = configData.getString("mapsearchtexten");
				mapsearchtexten = mapsearchtexten.replace("\\n", "\n");
				Config.mapSearchTextEn= mapsearchtexten;
			}
			if (configData != null && configData.has("sinurlroot")) {
				String sinurlroot = configData.getString("sinurlroot");
				PrepareDataFacade.setSinURLRoot(sinurlroot);
			}
			if (configData != null && configData.has("showsinglesgvehicle")) {
				String strShowSingleSGVehicle = configData.getString("showsinglesgvehicle");
				Config.bShowSingleSGVehicle = strShowSingleSGVehicle.equals("1");
			}
			if (configData != null && configData.has("allowsgshowallroutestops")) {
				String allowsgshowallroutestops = configData.getString("allowsgshowallroutestops");
				Config.bAllowSGShowAllRouteStops = allowsgshowallroutestops.equals("1");
			}
			if (configData != null && configData.has("usetimertodownloadbuslocation")) {
				String usetimertodownloadbuslocation = configData.getString("usetimertodownloadbuslocation");
				Config.useTimerDownloadBusLocationRoutes = usetimertodownloadbuslocation;
			}
			
			if (configData != null && configData.has("gtfsapikey")) {
				String gtfsapikey = configData.getString("gtfsapikey");
				BusQueryFacade.setGTFSApiKey(gtfsapikey);
				RecentFilterNearStopHint.writeRecentMode(gtfsapikey, 54);
			}
			if (configData != null && configData.has("hknetworktimeout")) {
				String hknetworktimeout = configData.getString("hknetworktimeout");
				BusQueryFacade.setHKNetworkTimeout(hknetworktimeout);
			}
			if (configData != null && configData.has("gtfsrtfillallstopupdate")) {
				String gtfsrtfillallstopupdate = configData.getString("gtfsrtfillallstopupdate");
				PrepareDataFacade.setFillAllStopUpdate(gtfsrtfillallstopupdate);
			}
			if (configData != null && configData.has("flashplatenum")) {
				String flashplatenum = configData.getString("flashplatenum");
				Config.flashPlateNum= flashplatenum.equals("1");
			}
			
			if (configData != null && configData.has("showoctgroupseq")) {
				String showoctgroupseq = configData.getString("showoctgroupseq");
				Config.showOCTGroupSeq= showoctgroupseq.equals("1");
			}
			
			if (configData != null && configData.has("enablearrivaltimeoffset")) {
				String enablearrivaltimeoffset = configData.getString("enablearrivaltimeoffset");
				PrepareDataFacade.setEnableArrivalTimeOffset(enablearrivaltimeoffset);
			}
			
			if (configData != null && configData.has("intusehostmonsterschedule")) {
				String protected2_int_use_host_schedule = configData.getString("intusehostmonsterschedule");
				PrepareDataFacade.setIntUseHostSchedule(protected2_int_use_host_schedule.equals("1"));
			}

			if (configData != null && configData.has("estimatetimeserver")) {
				String protected2_estimate_time_server = configData.getString("estimatetimeserver");
				PrepareDataFacade.setHB(protected2_estimate_time_server);
			}
			
			if (configData != null && configData.has("supportedodbike")) {
				String supportedodbike = configData.getString("supportedodbike");
				PrepareDataFacade.setSupportedODBike(supportedodbike);
			}
			
			if (configData != null && configData.has("supportedsamebatchstoplistcity")) {
				String supportedsamebatchstoplistcity = configData.getString("supportedsamebatchstoplistcity");
				BusQueryFacade.setSupportedSameBatchStopListCity(supportedsamebatchstoplistcity);
			}
			
			if (configData != null && configData.has("mintimesfavoritestopbatch")) {
				String mintimesfavoritestopbatch = configData.getString("mintimesfavoritestopbatch");
				BusQueryFacade.setMinTimesFavoriteStopBatch(mintimesfavoritestopbatch);
			}
			
			if (configData != null && configData.has("useserverfare")) {
				String useserverfare = configData.getString("useserverfare");
				if (useserverfare!=null && useserverfare.equals("1"))
					BusQueryFacade.setUseServerFare(true);
				else
					BusQueryFacade.setUseServerFare(false);
			}
			
			if (configData != null && configData.has("motctimeout")) {
				String motctimeout = configData.getString("motctimeout");
				BusQueryFacade.setMOTCTimeOutParam(motctimeout);
			}
			
			if (configData != null && configData.has("trainfontname")) {
				TrainActivity.setTrainFontName(configData.getString("trainfontname"));
			}

			if (configData != null && configData.has("stationselection")) {
				TrainActivity.setTrainSelectionFontSize(configData.getString("stationselection"));
			}
			
			if (configData != null && configData.has("httpconfig")) {
				RecentHpt.setHptConfig(configData.getString("httpconfig"));
			}
			
			if (configData != null && configData.has("gmapstyle")) {
				Config.setGMapStyleMap(configData.getString("gmapstyle"));
			}
			 
			if (configData != null && configData.has("enablewriteroutelog")) {
				String strEnableWriteRouteLog = configData.getString("enablewriteroutelog");
				Config.bEnableWriteRouteLog= strEnableWriteRouteLog.equals("1");
			}
			
			if (configData != null && configData.has("mainstyle")) {
				String mainstyle = configData.getString("mainstyle");
				RecentStyle.writeRecentLanguage(mainstyle);
			}
			
			if (configData != null && configData.has("enableopenroutewalkpathplanmap")) {
				String protected2_open_route_enable_walk_path_plan_map = configData.getString("enableopenroutewalkpathplanmap");
				Config.enableWalkPathPlanMap= protected2_open_route_enable_walk_path_plan_map.equals("1");
			}
			
			if (configData != null && configData.has("enableopenroutewalkpathplanbike")) {
				String protected2_open_route_enable_walk_path_plan_bike = configData.getString("enableopenroutewalkpathplanbike");
				Config.enableWalkPathPlanBike= protected2_open_route_enable_walk_path_plan_bike.equals("1");
			}
			
			if (configData != null && configData.has("urlcache")) {
				String protected2_user_urlcache = configData.getString("urlcache");
				PrepareDataFacade.setUrlCacheEnableAndCacheTime(protected2_user_urlcache);
			}
			
			if (configData != null && configData.has("delayinfo")) {
				String delayinfo = configData.getString("delayinfo");
				PrepareDataFacade.setDownloadDelayInfoServer(delayinfo);
			}
			
			if (configData != null && configData.has("appendctagroup")) {
				String appendCtaGroup = configData.getString("appendctagroup");
				DownloadEstimateTime.appendCTAGroup(appendCtaGroup);
			}
			
			if (configData != null && configData.has("appendhkgroup")) {
				String appendHkGroup = configData.getString("appendhkgroup");
				DownloadEstimateTime.appendHKGroup(appendHkGroup);
			}
			
			if (configData != null && configData.has("showoperatorinfo")) {
				String execute_show_operator_info = configData.getString("showoperatorinfo");
				Config.bShowOperatorInfo= execute_show_operator_info.equals("1");
			}
			
			if (configData != null && configData.has("comparerouteshortname")) {
				String protected2_compare_route_short_name = configData.getString("comparerouteshortname");
				Config.bCompareRouteShortName= protected2_compare_route_short_name.equals("1");
			}
			
			if (configData != null && configData.has("showroutefiltertab")) {
				String execute_show_route_filter_tpe_ntp_tab = configData.getString("showroutefiltertab");
				Config.showRouteFilterTab= execute_show_route_filter_tpe_ntp_tab;
			}
			
			if (configData != null && configData.has("routefiltersortbycompanyname")) {
				String execute_route_filter_sort_by_company_name = configData.getString("routefiltersortbycompanyname");
				Config.routeFilterSortByCompanyName= execute_route_filter_sort_by_company_name;
			}
			
			if (configData != null && configData.has("setcitycoderouteid5")) {
				String protected2_set_city_code_route_id_5 = configData.getString("setcitycoderouteid5");
				DownloadEstimateTime.setCityCodeRouteId5(protected2_set_city_code_route_id_5); 
			}
			
			if (configData != null && configData.has("directtrainticketorderfromofficial")) {
				String execute_direct_train_ticket_order_from_official = configData.getString("directtrainticketorderfromofficial");
				TrainnoActivity.directTrainTicketOrderFromOfficial = execute_direct_train_ticket_order_from_official.equals("1");
			}
			
			if (configData != null && configData.has("traorderticketurl")) {
				String execute_tra_order_ticket_url = configData.getString("traorderticketurl");
				TrainnoActivity.traOrderTicketURL = execute_tra_order_ticket_url;
			}
			
			if (configData != null && configData.has("thsrorderticketurl")) {
				String execute_thsr_order_ticket_url = configData.getString("thsrorderticketurl");
				TrainnoActivity.thsrOrderTicketURL = execute_thsr_order_ticket_url;
			}
			
			if (configData != null && configData.has("downloadroutemapruldontusemotc")) {
				String execute_download_route_map_url_dont_use_motc = configData.getString("downloadroutemapruldontusemotc");
				PrepareDataFacade.setDownloadRouteMapUrlDontUseMOTC(execute_download_route_map_url_dont_use_motc);
			}
			
			if (configData != null && configData.has("routemapurlusehttps")) {
				String execute_route_map_url_use_https = configData.getString("routemapurlusehttps");
				PrepareDataFacade.setRouteMapUrlUseHttps(execute_route_map_url_use_https);
			}
			
			if (configData != null && configData.has("operatorinfo")) {
				String execute_operator_info = configData.getString("operatorinfo");
				LowFloorBus.setOperatorInfo(execute_operator_info);
			}
			
			if (configData != null && configData.has("railstationupdate")) {
				String railstationupdate = configData.getString("railstationupdate");
				TrainActivity.setRailStationUpdate(railstationupdate);
			}
			
			if (configData != null && configData.has("enablefavoritetrainstop")) {
				String strEnableFavoriteTrainStop = configData.getString("enablefavoritetrainstop");
				TrainActivity.bEnableFavoriteTrainStop = strEnableFavoriteTrainStop.equals("1");
			}
			
			if (configData != null && configData.has("presetadsheight")) {
				String presetadsheight = configData.getString("presetadsheight");
				ShowDetailInfo.preSetADSHeight = presetadsheight;
			}

			if (configData != null && configData.has("banneradsheight")) {
				try {
					String strBannerAdheight = configData.getString("banneradsheight");
					ShowDetailInfo.bannerADSHeight = Integer.parseInt(strBannerAdheight);
				} catch (Exception ex) {
					
				}
			}
			
			if (configData != null && configData.has("showfullalertdialog")) {
				String execute_show_full_alert_dialog = configData.getString("showfullalertdialog");
				Config.bShowFullAlertDialog = execute_show_full_alert_dialog.equals("1");
			}
			
			if (configData != null && configData.has("replatenum")) {
				String execute_reset_plate_num_route_id = configData.getString("replatenum");
				RouteInputActivity.rePlateNum = execute_reset_plate_num_route_id;
			}

			if (configData != null && configData.has("hknlbserver")) {
				String execute_hk_nlb_server = configData.getString("hknlbserver");
				PrepareDataFacade.setHKNLBServer(Integer.parseInt(execute_hk_nlb_server));
			}
			
			if (configData != null && configData.has("hkcachetimeout")) {
				String execute_hk_cache_time_out = configData.getString("hkcachetimeout");
				BusQueryFacade.setHKCacheTimeOut(Integer.parseInt(execute_hk_cache_time_out));
			}
			
			if (configData != null && configData.has("hkctbnwfbserver")) {
				String execute_hk_ctb_nwfb_server = configData.getString("hkctbnwfbserver");
				PrepareDataFacade.setHKCTBNWFBServer(Integer.parseInt(execute_hk_ctb_nwfb_server));
			}
			
			if (configData != null && configData.has("hknlbaccessdelay")) {
				String execute_hk_nlb_access_delay = configData.getString("hknlbaccessdelay");
				PrepareDataFacade.setHKNLBAccessDelayTime(Integer.parseInt(execute_hk_nlb_access_delay));
			}
			
			if (configData != null && configData.has("defaultshowoverlay")) {
				String execute_default_show_overlay = configData.getString("defaultshowoverlay");
				RecentArrivalOverlayWindow.bDefaultShowOverlay = execute_default_show_overlay.equals("1");
			}
			
			if (configData != null && configData.has("showoverlayradiogroup")) {
				String strShowRadioGroupShowOverlay = configData.getString("showoverlayradiogroup");
				Config.bShowRadioGroupShowOverlay = strShowRadioGroupShowOverlay.equals("1");
			}
			
			if (configData != null && configData.has("tks")) {
				String execute_is_mak = configData.getString("tks");
				BusQueryFacade.setTks(execute_is_mak);
			}
			
			if (configData != null && configData.has("countdowntimerstopmusic")) {
				String strCountDownTimerStopMusic = configData.getString("countdowntimerstopmusic");
				Config.countDownTimerStopMusic = Integer.parseInt(strCountDownTimerStopMusic);
			}
			
			if (configData != null && configData.has("notificationbackground")) {
				Config.notificationBackgroundColor = configData.getString("notificationbackground");
			}
			
			if (configData != null && configData.has("notificationarrivalbackground")) {
				Config.notificationArrivalBackgroundColor = configData.getString("notificationarrivalbackground");
			}
			
			if (configData != null && configData.has("mutedownloadroutes")) {
				DownloadEstimateTime.setMuteDownloadRoutes(configData.getString("mutedownloadroutes"));
			}
			
			if (configData != null && configData.has("hostusetimestamp")) {
				String execute_host_server_use_time_stamp = configData.getString("hostusetimestamp");
				DownloadEstimateTime.setHostServerUseTimeStamp(execute_host_server_use_time_stamp.equals("1"));
			}
			
			if (configData != null && configData.has("motcbuslocationfromhost")) {
				String execute_download_motc_bus_location_from_host = configData.getString("motcbuslocationfromhost");
				PrepareDataFacade.setDownloadMOTCBusLocationFromHost(execute_download_motc_bus_location_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcbikefromhost")) {
				String execute_download_motc_bike_from_host = configData.getString("motcbikefromhost");
				PrepareDataFacade.setDownloadMOTCBikeFromHost(execute_download_motc_bike_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcairfromhost")) {
				String execute_download_motc_air_from_host = configData.getString("motcairfromhost");
				PrepareDataFacade.setDownloadMOTCAirFromHost(execute_download_motc_air_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcnearstopfromhost")) {
				String execute_download_motc_nearstop_from_host = configData.getString("motcnearstopfromhost");
				PrepareDataFacade.setDownloadMOTCNearStopFromHost(execute_download_motc_nearstop_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcrouteshapefromhost")) {
				String execute_download_motc_route_shape_from_host = configData.getString("motcrouteshapefromhost");
				PrepareDataFacade.setDownloadMOTCRouteShapeFromHost(execute_download_motc_route_shape_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcmrtestfromhost")) {
				String execute_download_motc_mrt_estimate_time_from_host = configData.getString("motcmrtestfromhost");
				PrepareDataFacade.setDownloadMOTCMRTEstimateTimeFromHost(execute_download_motc_mrt_estimate_time_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("motcroutemapurlfromhost")) {
				String execute_download_motc_route_map_original_from_host = configData.getString("motcroutemapurlfromhost");
				PrepareDataFacade.setDownloadMOTCRouteMapURLFromHost(execute_download_motc_route_map_original_from_host.equals("1"));
			}
			
			if (configData != null && configData.has("noplannedscheduleroute")) {
				String protected2_no_planned_schedule_routedids = configData.getString("noplannedscheduleroute");
				PrepareDataFacade.setCheckFreqRoutes(protected2_no_planned_schedule_routedids);
			}
			
			if (configData != null && configData.has("refinedarrivaltimeroute")) {
				String protected2_refined_arrival_time_routes = configData.getString("refinedarrivaltimeroute");
				PrepareDataFacade.setRefinedArrivalTimeRoutes(protected2_refined_arrival_time_routes);
			}
			
			if (configData != null && configData.has("forceshowgobacknearstop")) {
				String protected2_force_show_goback_nearstop = configData.getString("forceshowgobacknearstop");
				String [] seg = protected2_force_show_goback_nearstop.split(",");
				// The comma fields are count, filled flag, bold flag, color and circle width; only
				// the first is required. Example: "2,1,0,#ff0000,3". A non-numeric first or fifth
				// field throws to the outer catch and stops every key after this one.
				Config.iForceShowGoBackCircleNearStop = Integer.parseInt(seg[0]);
				if (seg.length > 1) {
					Config.forceShowGoBackCircleNearStopFilled = seg[1].equals("1");
				}
				if (seg.length > 2) {
					Config.forceShowGoBackCircleNearStopBoldFace = seg[2].equals("1");
				}
				if (seg.length > 3) {
					Config.forceShowGoBackCircleNearStopColor = seg[3];
				}
				if (seg.length > 4) {
					Config.forceShowGoBackCircleNearStopCircleWidth =  Integer.parseInt(seg[4]);
				}
			}
			
			if (configData != null && configData.has("forceshowgobackarrivalbus")) {
				String execute_force_show_goback_arrival_bus = configData.getString("forceshowgobackarrivalbus");
				String [] seg = execute_force_show_goback_arrival_bus.split(",");
				
				// This uses the same layout as "forceshowgobacknearstop", but the first field is a
				// flag that is true only for "1". A non-numeric fifth field stops the remaining
				// keys.
				Config.forceShowGoBackCircleArrivalBus = seg[0].equals("1");
				if (seg.length > 1) {
					Config.forceShowGoBackCircleArrivalBusFilled = seg[1].equals("1");
				}
				if (seg.length > 2) {
					Config.forceShowGoBackCircleArrivalBusBoldFace = seg[2].equals("1");
				}
				if (seg.length > 3) {
					Config.forceShowGoBackCircleArrivalBusColor = seg[3];
				}
				if (seg.length > 4) {
					Config.forceShowGoBackCircleArrivalBusCircleWidth =  Integer.parseInt(seg[4]);
				}
			}
			
			if (configData != null && configData.has("traintransfericon")) {
				String execute_train_transfer_icon = configData.getString("traintransfericon");
				TrainActivity.bTransferIconUseLight = execute_train_transfer_icon.equals("1");
			}
			
			if (configData != null && configData.has("locatetonearestlocationcity")) {
				Config.locateToNearestLocationCity = configData.getString("locatetonearestlocationcity");
			}
			
			if (configData != null && configData.has("defaultshowonestopmode")) {
				Config.setDefaultShowOneStopMode(configData.getString("defaultshowonestopmode"));
			}

			if (configData != null && configData.has("nearstopdivier")) {
				String execute_near_stop_divider = configData.getString("nearstopdivier");
				Config.bShowNearStopDivider = execute_near_stop_divider.equals("1");
			}
			
			if (configData != null && configData.has("notshowadspagemap")) {
				Config.setNotShowADSMap(configData.getString("notshowadspagemap"));
			}
			if (configData != null && configData.has("nonearbyinfocity")) {
				Config.noNearbyInfoCity = configData.getString("nonearbyinfocity");
			}
			if (configData != null && configData.has("useintcookie")) {
				String useintcookie = configData.getString("useintcookie");
				BusQueryFacade.setUseIntCookie(useintcookie.equals("1"));
			}
			if (configData != null && configData.has("weatherurl")) {
				String weatherurl = configData.getString("weatherurl");
				Config.weatherUrl = weatherurl;
			}
			if (configData != null && configData.has("weatherurlen")) {
				String weatherurlen = configData.getString("weatherurlen");
				Config.weatherUrlEn = weatherurlen;
			}
			if (configData != null && configData.has("showadsontitlepage")) {
				String showadsontitlepage = configData.getString("showadsontitlepage");
				RecentFilterNearStopHint.writeRecentMode(showadsontitlepage, 48);
			}
			if (configData != null && configData.has("showonestoptabset")) {
				Config.showOneStopTabSet = configData.getString("showonestoptabset");
			}
			if (configData != null && configData.has("gtfsshownearbysight")) {
				String gtfsshownearbysight = configData.getString("gtfsshownearbysight");
				RecentFilterNearStopHint.writeRecentMode(gtfsshownearbysight, 49);
			}
			if (configData != null && configData.has("webviewzoomcontrol")) {
				String webviewzoomcontrol = configData.getString("webviewzoomcontrol");
				Config.webViewZoomControl= webviewzoomcontrol.equals("1");
			}
			if (configData != null && configData.has("checkmaxdownloadtime")) {
				String checkmaxdownloadtime = configData.getString("checkmaxdownloadtime");
				DownloadEstimateTime.bCheckMaxDownloadTime = checkmaxdownloadtime.equals("1");
			}
			
			if (configData != null && configData.has("maxdownloadtime")) {
				String strMaxDownload = configData.getString("maxdownloadtime");
				
				// The MOTC list is appended to the main list with a comma, and an empty part adds
				// nothing. Example: "a" and "b" give "a,b"; "" and "b" give "b". It is read only
				// when "maxdownloadtime" exists.
				if (configData != null && configData.has("maxdownloadtimemotc")) {
					String strMaxDownloadMOTC = configData.getString("maxdownloadtimemotc");
					if (!strMaxDownloadMOTC.isEmpty()) {
						if (!strMaxDownload.isEmpty())
							strMaxDownload += ",";
						strMaxDownload += strMaxDownloadMOTC;
					}
				}
				
				DownloadEstimateTime.setMaxDownloadTimeMap(strMaxDownload);
			}
			
			if (configData != null && configData.has("singleretrycount")) {
				String singleretrycount = configData.getString("singleretrycount");
				DownloadEstimateTime.setSingleRetryCount(singleretrycount.equals("1"));
			}

			if (configData != null && configData.has("enablenearbyattraction")) {
				String enablenearbyattraction = configData.getString("enablenearbyattraction");
				RecentFilterNearStopHint.writeRecentMode(enablenearbyattraction, 51);
				Config.setEnableNearbyAttracton(enablenearbyattraction);
			}

			if (configData != null && configData.has("nearbysightkeyword")) {
				String nearbyatticntonkeyword = configData.getString("nearbysightkeyword");
				if (!nearbyatticntonkeyword.isEmpty()) {
					// The format is "keyword" or "keyword:onmap". With no second field, the map
					// flag keeps its current value.
					String [] seg = nearbyatticntonkeyword.split(":");
					NearbyTypes.nearbySightKeyword = seg[0];
					if (seg.length>1) {
						NearbyTypes.nearbySightShowOnMap = seg[1].equals("onmap");
					}
				}
			}
			
			if (configData != null && configData.has("carloghistorydays")) {
				String carloghistorydays = configData.getString("carloghistorydays");
				try {
					// An empty value keeps the current day count, and a non-numeric one is dropped
					// by the catch.
					if (!carloghistorydays.isEmpty()) {
						Config.carLogHistoryDays = Integer.parseInt(carloghistorydays);
					}
				} catch (Exception ex) {
				}
			}
			
			if (configData != null && configData.has("googlestreetviewurl")) {
				String googlestreetviewurl = configData.getString("googlestreetviewurl");
				Config.googleStreetViewUrl = googlestreetviewurl;
			}
			
			if (configData != null && configData.has("googledirectionurl")) {
				String googledirectionurl = configData.getString("googledirectionurl");
				Config.googleDirectionUrl = googledirectionurl;
			}
			
			if (configData != null && configData.has("googlenearbyurl")) {
				String googlenearbyurl = configData.getString("googlenearbyurl");
				Config.googleNearbyUrl = googlenearbyurl;
			}
			
			if (configData != null && configData.has("trainnolinetype")) {
				String trainnolinetype = configData.getString("trainnolinetype");
				Config.trainNoLineType = trainnolinetype;
			}
			if (configData != null && configData.has("gtfsrturl")) {
				String gtfsrturl = configData.getString("gtfsrturl");
				try {
					String currentGTFSRTUrl = RecentFilterNearStopHint.readRecentMode(55);
					// Only a changed URL is applied. It is stored in slot 55 and, when a
					// downloader exists, pushed to it.
					if (currentGTFSRTUrl == null || !currentGTFSRTUrl.equals(gtfsrturl)) {
						BusQueryFacade.setGTFSRTUrl(gtfsrturl);
						RecentFilterNearStopHint.writeRecentMode(gtfsrturl, 55);
						if (Config.downloadEstimateTime!=null) {
							Config.downloadEstimateTime.resetGTFSURL();
						}
					}
				} catch (Exception ex) {
				}
			}
			if (configData != null && configData.has("gtfsrtdownloadtimeout")) {
				String gtfsrtdownloadtimeout = configData.getString("gtfsrtdownloadtimeout");
				if (gtfsrtdownloadtimeout!=null) {
					try {
						// An empty value is skipped, and a non-numeric one is caught, so neither
						// reaches slot 56.
						if (!gtfsrtdownloadtimeout.isEmpty()) {
							BusQueryFacade.setGTFSRTDownloadTimeOut(Integer.parseInt(gtfsrtdownloadtimeout));
							RecentFilterNearStopHint.writeRecentMode(gtfsrtdownloadtimeout, 56);
						}
					} catch (Exception ex) {
					}
				}
			}
			if (configData != null && configData.has("nyckey")) {
				String nyckey = configData.getString("nyckey");
				PrepareDataFacade.setNYCData(nyckey);
			}
			
			// Slot 52 is cleared on every run before the optional rewrite, so a config without
			// "dbconfig" leaves it empty rather than holding an old value.
			RecentFilterNearStopHint.deleteSettingFile(52);
			if (configData != null && configData.has("dbconfig")) {
				RecentFilterNearStopHint.writeRecentMode(configData.getString("dbconfig"), 52);
			}
			
			// Slot 77 is cleared on every run for the same reason; it is written again only when
			// an entry matches this city list.
			RecentFilterNearStopHint.deleteSettingFile(77);
			if (configData != null && configData.has("newdbconfig")) {
				String strNewDBConfig = configData.getString("newdbconfig");
				try {
					if (!strNewDBConfig.isEmpty()) {
						// The format is "city:config&city:config". The first entry whose city plus
						// "@" equals routecountlist wins, and each "^" becomes a newline. Example:
						// "12:a^b&13:c" with routecountlist "12@" writes "a", a newline and "b" to
						// slot 77. An entry with no ":" throws, which ends the search with nothing
						// written.
						String []keySeg = strNewDBConfig.split("&");
						for (int i=0; i<keySeg.length; i++) {
							String []subKeySeg = keySeg[i].split(":");
							String cityId = subKeySeg[0] + "@";
							if (cityId.equals(routecountlist)) {
								String strDbConfig = subKeySeg[1];
								strDbConfig = strDbConfig.replace("^", "\n");
								RecentFilterNearStopHint.writeRecentMode(strDbConfig, 77);
								break;
							}
						}
					}
				} catch (Exception ex) {
				}
			}
			
			
			if (configData != null && configData.has("drawroutepath")) {
				String strDrawRoutePath = configData.getString("drawroutepath");
				Config.drawRoutePath = strDrawRoutePath!=null && strDrawRoutePath.equals("1");
			}
			
			if (configData != null && configData.has("sgurlroot")) {
				String strSGUrlRoot = configData.getString("sgurlroot");
				PrepareDataFacade.setSGUrlRoot(strSGUrlRoot);
			}
			
			if (configData != null && configData.has("enablegtfscarlog")) {
				String strEnableGTFSCarLog = configData.getString("enablegtfscarlog");
				Config.bEnableGTFSCarLog = strEnableGTFSCarLog!=null && strEnableGTFSCarLog.equals("1");
			}
			
			if (configData != null && configData.has("enableusectatriptraveltime")) {
				String strUseCTATripTravelTime = configData.getString("enableusectatriptraveltime");
				Config.bEnableUseCTATripTravelTime = strUseCTATripTravelTime!=null && strUseCTATripTravelTime.equals("1");
			}
			
			if (configData != null && configData.has("showctatriparrivaltimeformat")) {
				String strShowCTATripArrivalFormat = configData.getString("showctatriparrivaltimeformat");
				Config.showCTATripArrivalTimeFormat = strShowCTATripArrivalFormat;
			}
			
			if (configData != null && configData.has("shownyctriparrivaltimeformat")) {
				String strShowNYCTripArrivalFormat = configData.getString("shownyctriparrivaltimeformat");
				Config.showNYCTripArrivalTimeFormat = strShowNYCTripArrivalFormat;
			}
			if (configData != null && configData.has("gethkschedulefromhost")) {
				String strGetHKScheduleFromHost = configData.getString("gethkschedulefromhost");
				Config.bShowHKScheduleFromHost = strGetHKScheduleFromHost.equals("1");
			}
			if (configData != null && configData.has("hkcompanynamemap")) {
				String strHkCompamyNameMap = configData.getString("hkcompanynamemap");
				BusQueryFacade.setHKCompanyNameMap(strHkCompamyNameMap);
			}

			if (configData != null && configData.has("honoluluappkey")) {
				String strHonoluluAppKey = configData.getString("honoluluappkey");
				BusQueryFacade.setHonoLuLuAppKey(strHonoluluAppKey);
			}
			if (configData != null && configData.has("usearrowdirection")) {
				String strUseArrowDirection = configData.getString("usearrowdirection");
				Config.setShowArrowDirection(strUseArrowDirection);
			}
			if (configData != null && configData.has("shownextbuscarid")) {
				String strShowNextBusCarId = configData.getString("shownextbuscarid");
				Config.setShowNextBusCarId(strShowNextBusCarId);
			}
			if (configData != null && configData.has("countdownurl")) {
				String strCountDownUrl = configData.getString("countdownurl");
				BusQueryFacade.setCountDownUrl(strCountDownUrl);
			}
			if (configData != null && configData.has("forceusetflapi")) {
				String strForceUseTFLAPI = configData.getString("forceusetflapi");
				DownloadEstimateTime.bForceUseTflAPI = strForceUseTFLAPI!=null && strForceUseTFLAPI.equals("1");
			}
			if (configData != null && configData.has("shownearbyattraction")) {
				String strShowNearbyAttractionMenu = configData.getString("shownearbyattraction");
				Config.showNearbyAttractionMenu = strShowNearbyAttractionMenu;
			}

			if (configData != null && configData.has("usetaointercity")) {
				String strUseTaoIntercity = configData.getString("usetaointercity");
				DownloadEstimateTime.setUseTaoIntercity(strUseTaoIntercity.equals("1"));
			}
			if (configData != null && configData.has("usehsn4estimatetime")) {
				String strUserHsn4Estimate = configData.getString("usehsn4estimatetime");
				DownloadEstimateTime.setUseHsn4(strUserHsn4Estimate.equals("1"));
			}
			if (configData != null && configData.has("usekee5estimatetime")) {
				String strUseKee5Estimate = configData.getString("usekee5estimatetime");
				DownloadEstimateTime.setUseKee5(strUseKee5Estimate);
			}
			
			if (configData != null && configData.has("enablehsn4nearbystop")) {
				String strEnableHsn4NearbyStop = configData.getString("enablehsn4nearbystop");
				Config.bEnableHsn4NearbyStop = strEnableHsn4NearbyStop.equals("1");
			}

			if (configData != null && configData.has("enabletraintransfer")) {
				String strEnableTrainTransfer = configData.getString("enabletraintransfer");
				TrainActivity.bEnableTrainTransfer = strEnableTrainTransfer.equals("1");
			}
			if (configData != null && configData.has("showgtfsnext2bus")) {
				String strShowGtfsNext2Bus = configData.getString("showgtfsnext2bus");
				BusQueryFacade.setGTFSShowNext2BusInfo(strShowGtfsNext2Bus.equals("1"));
			}

			if (configData != null && configData.has("extrastopgroup")) {
				String strExtraStopGroup = configData.getString("extrastopgroup");
				Config.bEnableExtraStopGroup = strExtraStopGroup.equals("1");
			}
			if (configData != null && configData.has("arrivaltextmap")) {
				String strArrivalTextMap = configData.getString("arrivaltextmap");
				BusQueryFacade.setArrivalTextMapping(strArrivalTextMap);
			}
			if (configData != null && configData.has("sydtimeout")) {
				try {
					String strSydTimeout= configData.getString("sydtimeout");
					String [] seg = strSydTimeout.split(",");
					// Needs two comma fields. Fewer fields or non-numeric ones are dropped by the
					// catch.
					BusQueryFacade.setSydTimeout(Integer.parseInt(seg[0]), Integer.parseInt(seg[1]));
				} catch (Exception ex) {
					
				}
			}
			
			if (configData != null && configData.has("pausethreaddelaytime")) {
				String strPauseThreadDelay = configData.getString("pausethreaddelaytime");
				// An unparsable value is still applied, as 0.
				int iPauseThreadDelay = 0;
				try {
					iPauseThreadDelay = Integer.parseInt(strPauseThreadDelay);
				} catch (Exception ex) {
					
				}
				BusQueryFacade.setPauseThreadDelayTime(iPauseThreadDelay);
			}
			if (configData != null && configData.has("widgetimage2")) {
				String widgetimage = configData.getString("widgetimage2");
				String segs[] = widgetimage.split(":");
				// The value must split into exactly three ":" fields, or it is ignored. The first
				// field is passed as the last argument, and the second is appended to
				// Config.serverWidgetFolder. "disable" in the third field skips the download, but
				// the third field is still stored in slot 61.
				if (segs.length == 3) {
					if (!segs[2].equals("disable")) {
						BusQueryFacade.downloadImageZipFile(Config.rootWidgetImagePath, Config.serverWidgetFolder+"/"+segs[1], segs[0]);
					}
					RecentFilterNearStopHint.writeRecentMode(segs[2], 61);
				}
			}
			if (configData != null && configData.has("widgetloadinganimationtype")) {
				String widgetimage = configData.getString("widgetloadinganimationtype");
				String segs[] = widgetimage.split(":");
				// Same three-field rule as "widgetimage2", downloading into the animation path and
				// storing the third field in slot 64.
				if (segs.length == 3) {
					if (!segs[2].equals("disable")) {
						BusQueryFacade.downloadImageZipFile(Config.rootWidgetAnimationImagePath, Config.serverWidgetFolder+"/"+segs[1], segs[0]);
					}
					RecentFilterNearStopHint.writeRecentMode(segs[2], 64);
				}
			}


			if (configData != null && configData.has("widgetappfunction")) {
				String widgetappfunction = configData.getString("widgetappfunction");
				String oldFunction = RecentFilterNearStopHint.readRecentMode(70);
				// Widgets are refreshed only when the stored value changes, so an unchanged config
				// does no widget work.
				if (oldFunction == null || !widgetappfunction.equals(oldFunction)) {
					RecentFilterNearStopHint.writeRecentMode(widgetappfunction, 70);
					FavoriteStop.updateFavoriteStopWidget(context);
				}
			}

			if (configData != null && configData.has("supportedstopscheduleonmap")) {
				String supportedstopscheduleonmap = configData.getString("supportedstopscheduleonmap");
				Config.supportedStopScheduleOnMap = supportedstopscheduleonmap;
			}
			if (configData != null && configData.has("menuunicode")) {
				String menuunicode = configData.getString("menuunicode");
				ArrivalTimeActivity.setMenuUnicodeString(menuunicode);
			}
			if (configData != null && configData.has("checknetwork")) {
				String checknetwork = configData.getString("checknetwork");
				RecentFilterNearStopHint.writeRecentMode(checknetwork, 66);
			}
			
			if (configData != null && configData.has("showstopdirection")) {
				String showstopdirection = configData.getString("showstopdirection");
				Config.bShowStopDirection = showstopdirection.equals("1");
			}
			
			if (configData != null && configData.has("shownextbustimeonarrivalbus")) {
				String shownextbustimeonarrivalbus = configData.getString("shownextbustimeonarrivalbus");
				Config.setNextBusTimeParam(shownextbustimeonarrivalbus);
			}
			if (configData != null && configData.has("retryedinburgh")) {
				String retryedinburgh = configData.getString("retryedinburgh");
				DownloadEstimateTime.bRetryEdinburghAnotherSource = retryedinburgh.equals("1");
			}
			if (configData != null && configData.has("motcjsonkey")) {
				String motcjsonkey = configData.getString("motcjsonkey");
				BusQueryFacade.setMOTCDecodeJsonKey(motcjsonkey);
			}
			if (configData != null && configData.has("checkmotcupdatetimeperiod")) {
				String checkmotcupdatetimeperiod = configData.getString("checkmotcupdatetimeperiod");
				BusQueryFacade.setCheckMOTCUpdateTimePeriod(checkmotcupdatetimeperiod.equals("1"));
			}
			if (configData != null && configData.has("usetimehash")) {
				String usetimehash = configData.getString("usetimehash");
				BusQueryFacade.setMOTCUseTimeHash(usetimehash.equals("1"));
			}
			if (configData != null && configData.has("showrouteevent")) {
				String showrouteevent = configData.getString("showrouteevent");
				Config.bEnableShowRouteEvent = showrouteevent.equals("1");
			}
			if (configData != null && configData.has("motcautocountdowncity")) {
				String motcautocountdowncity = configData.getString("motcautocountdowncity");
				BusQueryFacade.setMOTCAutoCountDownCity(motcautocountdowncity);
			}
			
			if (configData != null && configData.has("maxnexttrain")) {
				try {
					String maxnexttrain = configData.getString("maxnexttrain");
					if (maxnexttrain!=null && !maxnexttrain.isEmpty())
						BasicMapDemoActivity.nMaxNextTrain = Integer.parseInt(maxnexttrain);
				} catch (Exception ex) {
					
				}
			}
			if (configData != null && configData.has("trausestationdelay")) {
				String trausestationdelay = configData.getString("trausestationdelay");
				TrainActivity.bUseStationDelay = trausestationdelay.equals("1");
			}
			if (configData != null && configData.has("packagename")) {
				mForcePackageName = configData.getString("packagename");
			}
			if (configData != null && configData.has("getonofffareroute")) {
				String getonofffareroute = configData.getString("getonofffareroute");
				Config.setGetOnOffFareRoutes(getonofffareroute);
			}
			if (configData != null && configData.has("showappusagemenu")) {
				String showappusagemenu = configData.getString("showappusagemenu");
				RecentFilterNearStopHint.writeRecentMode(showappusagemenu, 73);
				// This key also calls MainActivity.showAppUsageMenu. In the task path,
				// downloadConfig runs on the AsyncTask background thread.
				MainActivity.showAppUsageMenu(language);
			}
			
			
			if (configData != null && configData.has("resetksnstopid")) {
				String resetksnstopid = configData.getString("resetksnstopid");
				BusQueryFacade.resetKsnStopId(resetksnstopid.equals("1"));
			}
			
			if (configData != null && configData.has("kmblwbtag")) {
				String kmblwbtag = configData.getString("kmblwbtag");
				BusQueryFacade.setKMBLWBTag(kmblwbtag);
			}
			
			if (configData != null && configData.has("enablehkpurectb")) {
				String enablehkpurectb = configData.getString("enablehkpurectb");
				Config.bEnableHKPureCTBRoute = enablehkpurectb.equals("1");
			}
			
			if (configData != null && configData.has("resumerefreshhkestimatetime")) {
				String resumerefreshhkestimatetime = configData.getString("resumerefreshhkestimatetime");
				Config.bResumeRefreshHKEstimateTime = resumerefreshhkestimatetime.equals("1");
			}
			
			if (configData != null && configData.has("hkarrivaltimecolor")) {
				String hkarrivaltimecolor = configData.getString("hkarrivaltimecolor");
				Config.setHKArrivalTimeColor(hkarrivaltimecolor);
			}
			
			if (configData != null && configData.has("autoconvertkmb2ctb")) {
				String autoconvertkmb2ctb = configData.getString("autoconvertkmb2ctb");
				Config.bAutoConvertKmb2Ctb = autoconvertkmb2ctb.equals("1");
			}
			if (configData != null && configData.has("showoperateweekday")) {
				String showoperateweekday = configData.getString("showoperateweekday");
				Config.setShowOperateWeekday(showoperateweekday);
			}
			if (configData != null && configData.has("enablepauseonnavigation")) {
				String enablepauseonnavigation = configData.getString("enablepauseonnavigation");
				Config.bEnablePauseOnNavigation = enablepauseonnavigation.equals("1");
			}
			if (configData != null && configData.has("ttsspeakinthread")) {
				String ttsspeakinthread = configData.getString("ttsspeakinthread");
				Config.bTTSSpeakInThread = ttsspeakinthread.equals("1");
			}
			if (configData != null && configData.has("routestopshowdrivinglog")) {
				String routestopshowdrivinglog = configData.getString("routestopshowdrivinglog");
				Config.bRouteStopShowDrivingLog = routestopshowdrivinglog.equals("1");
			}
			
			if (configData != null && configData.has("goodserver")) {
				String goodserver = configData.getString("goodserver");
				// An empty value clears the list with null; otherwise the value is a
				// comma-separated list of servers.
				if (goodserver.isEmpty())
					BusQueryFacade.setGoodServers(null);
				else {
					String [] svrs  = goodserver.split(",");
					BusQueryFacade.setGoodServers(svrs);
				}
			}
			if (configData != null && configData.has("hostmonsterretrycount")) {
				String hostmonsterretrycount = configData.getString("hostmonsterretrycount");
				try {
					BusQueryFacade.setHostMonsterRetry(Integer.parseInt(hostmonsterretrycount));
				} catch (Exception ex) {
					
				}
			}
			if (configData != null && configData.has("routepathcolor")) {
				Config.setRoutePathColorAndWidth(configData.getString("routepathcolor"));
			}
			if (configData != null && configData.has("markerbackground")) {
				Config.setMarkerColor(configData.getString("markerbackground"));
			}
			// Runs last and receives the whole config. It is skipped if any earlier step threw.
			Config.setStatus(configData);
		} catch (Exception ex) {
			
		}
		
		return retTraffic;
	}

	/**
	 * Runs the config step without any view (type -1) on the caller's thread, and discards the
	 * collected city events. An empty city list throws at get(0), which leaves bInitialized false.
	 */
	public void downloadConfigOnly(Context context, String language, String initialTag) {
		try {
			bInitialized = false;
			String pName = context.getPackageName();
			mCurVersion =  context.getPackageManager().getPackageInfo(pName, 0).versionName;
			hasNewVersion = false;
			ArrayList<String> cityEvent = new ArrayList<>();
			downloadConfig(context, Config.cityId.get(0), -1, language, cityEvent, initialTag);
			bInitialized = true;
		} catch (Exception ex) {	
		}
	    

	}
	
	/**
	 * Re-requests only the source types when the last downloadConfig got an empty config. Nothing
	 * else from the reply is applied.
	 */
	public static void getRouteSourceType(Context context){
		try {
			if (bSourceTypeInitialized)
				return;
			// The flag is set before the request, so each false state gets exactly one retry, even
			// if that retry fails or throws. Only downloadConfig sets it back to false.
			bSourceTypeInitialized = true;
			ReadBusInfoDB.log("Retry to getRouteSourceType");
			JSONObject configData = new JSONObject();
			String packageName = context.getPackageName();
			// This passes 2 where downloadConfig passes 1 and logout passes 0. It sends no test
			// flag, "0" as the font size, and empty route lists.
			configData =    BusQueryFacade.getConfigAndWriteLog(Config.cityId.get(0), mCurVersion, Config.mSerialNo, 2, Config.cityId, Config.dbMainFile, Config.sn, packageName + Config.aName,
								false, "0", "", "");
			// Only a non-empty reply updates the source types; each outcome is counted under its
			// own name.
			if (configData.length() > 0) {
				BusQueryFacade.addRequestCount("Re-getRouteSourceType1");
				setDownloadSourceType(context, configData);
			} else {
				BusQueryFacade.addRequestCount("Re-getRouteSourceType0");
			}
		} catch (Exception ex) {
		}
	}
		
	private class TrafficEventAndDownloadSourceTypeTask  extends AsyncTask<Void, Void, String>{
		String mCityCode;
		double mLat, mLog;
		double mRadius;
		Context mContext;
		Activity mActivity;
		int mAppType;
		ArrayList<String> cityEvent;
		String mLanguage;
		
		public TrafficEventAndDownloadSourceTypeTask(Context context,  Activity activity, int startDownloadType, String cityCode, double lat, double log, double radius, String language) {
			this.mCityCode = cityCode;
			this.mLat = lat;
			this.mLog = log;
			this.mRadius = radius;
			this.mAppType = startDownloadType;
			this.mLanguage = language;
			this.mContext = context;
			this.mActivity = activity;
			// This sets the outer instance's flag to true by default. A config "initialads" value
			// other than "1" turns it off before onPostExecute reads it.
			mInitialMobileAds = true;
			cityEvent = new ArrayList<String>();
		}
		@Override
		protected String doInBackground(Void... voids) {
			String retTraffic= null;
			try {
				// checkNewPackage always returns false, so this clears hasNewVersion for the run.
				// It also refreshes mCurVersion before downloadConfig sends it.
				hasNewVersion = checkNewPackage(mContext);
				retTraffic = downloadConfig(mContext, mCityCode, mAppType, mLanguage, cityEvent, "");
	    		
			} catch (Exception ex) {
			}
			return retTraffic;
		}

		@Override
		protected void onPostExecute(String retTraffic) {
			try {
				// With no activity there is no view to update, but bInitialized is still set to
				// true.
				if (mActivity==null){
					bInitialized = true;
					return;
				}
				MainActivity.changeMenuIcon();
				try {
					if (mInitialMobileAds) {
						RewardAdsDialog.initialAds(mContext);
					}
					// Only cities that support reward ads have the mask button checked.
					if (MainActivity.supportedRewardAdsCity(Config.cityId.get(0))) {
						Button btnMainSubFuncMask = (Button) mActivity.findViewById(R.id.btnMainSubFuncMask);
						String strEnableRewardAds = RecentRewardAds.readEnable();
						// The mask button is hidden when reward ads are off, either by
						// RewardAdsDialog or by a stored "0".
						if (!RewardAdsDialog.enableRewardAds || (strEnableRewardAds!=null && strEnableRewardAds.equals("0"))) {
							btnMainSubFuncMask.setVisibility(View.GONE);
						}
					}
					if (mMainActivity != null) {
						mMainActivity.updateUI();
					}
				} catch (Exception ex) {
					
				}

				LinearLayout llTrafficAccidentSrc = (LinearLayout) this.mActivity.findViewById(R.id.llTrafficAccidentSrc);
				if (retTraffic != null && !retTraffic.isEmpty()) {
					llTrafficAccidentSrc.setVisibility(View.VISIBLE);
					((HorizontalScrollView)mActivity.findViewById(R.id.svTrafficAccidentSrc)).setVisibility(View.VISIBLE);
					TextView tvTrafficAccidentSrc = (TextView) mActivity.findViewById(R.id.tvTrafficAccidentSrc);
					tvTrafficAccidentSrc.setText(Html.fromHtml(retTraffic));


					Animation mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttoright);
					int iLen = retTraffic.length();
					iLen -= 15;
					if (iLen < 0)
						iLen = 0;
					// The duration grows by 200 ms per character beyond 15, on top of 10000 ms.
					// The length counts HTML markup too. Example: 65 characters give 50*200+10000
					// = 20000 ms.
					mAnimation.setDuration(iLen*200+10000);
					tvTrafficAccidentSrc.startAnimation(mAnimation);

					// A tap opens the store only when a new version is flagged; otherwise no
					// listener is set here.
					if (hasNewVersion) {
						tvTrafficAccidentSrc.setOnClickListener(clickUpgrade);
					}

				} else {
					llTrafficAccidentSrc.setVisibility(View.GONE);
					showCityEvent(mActivity, cityEvent);
				}
			} catch (Exception ex) {
				
			}
			// This is reached even when a step above threw, so a view failure never leaves
			// bInitialized false.
			bInitialized = true;
		}

		@Override
		protected void onPreExecute() {
		}
	}
	
	/**
	 * Shows the first city event in the ticker, or hides the ticker when there is none or it is
	 * empty.
	 */
	public void showCityEvent(Activity activity,ArrayList<String> cityEvent) {
		try {
			LinearLayout llTemp = (LinearLayout) activity.findViewById(R.id.llTrafficAccidentSrc);
			if (cityEvent == null || cityEvent.size()==0) {
				llTemp.setVisibility(View.GONE);
			} else {
				String eventContent = cityEvent.get(0);
				if (eventContent.isEmpty()) {
					llTemp.setVisibility(View.GONE);
					return;
				}
				// an event may carry a link after "<>"
				String [] segTemp = eventContent.split("<>");
				if (segTemp.length > 1) {
					mCityEventURL = segTemp[1];
					eventContent = segTemp[0];
				}
				llTemp.setVisibility(View.VISIBLE);
				((HorizontalScrollView)activity.findViewById(R.id.svTrafficAccidentSrc)).setVisibility(View.VISIBLE);
				TextView tvTrafficAccidentSrc = (TextView) activity.findViewById(R.id.tvTrafficAccidentSrc);
				tvTrafficAccidentSrc.setText(Html.fromHtml(eventContent));

				Animation mAnimation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
				int iLen = eventContent.length();
				iLen -= 15;
				if (iLen < 0)
					iLen = 0;
				// Same timing as onPostExecute, measured on the event text after any link is cut
				// off.
				mAnimation.setDuration(iLen*200+10000);
				tvTrafficAccidentSrc.startAnimation(mAnimation);

				if (mCityEventURL != null) {
					tvTrafficAccidentSrc.setOnClickListener(clickCityEvent);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Uses the activity from the last showEventAndSetDownloadSourceType call. Null or empty text
	 * leaves the ticker as it is.
	 */
	public static void startScrollText(String scrollText) {
		try {
			LinearLayout llTemp = (LinearLayout) mActivity2.findViewById(R.id.llTrafficAccidentSrc);
			if (scrollText == null || scrollText.isEmpty()) {
				return;
			} else {
				llTemp.setVisibility(View.VISIBLE);
				((HorizontalScrollView)mActivity2.findViewById(R.id.svTrafficAccidentSrc)).setVisibility(View.VISIBLE);
				TextView tvTrafficAccidentSrc = (TextView) mActivity2.findViewById(R.id.tvTrafficAccidentSrc);
				tvTrafficAccidentSrc.setText(Html.fromHtml(scrollText));
				Animation mAnimation = AnimationUtils.loadAnimation(mActivity2, R.anim.longlefttoright);
				int iLen = scrollText.length();
				iLen -= 15;
				if (iLen < 0)
					iLen = 0;
				// The base here is 3000 ms, so 65 characters give 50*200+3000 = 13000 ms.
				mAnimation.setDuration(iLen*200+3000);
				tvTrafficAccidentSrc.startAnimation(mAnimation);
			}
		} catch (Exception e) {
		    	e.printStackTrace();
		}
		
	}
	public void upgrade(String forcePackageName) {
		String pName = mContext.getPackageName();
		if (forcePackageName == null)
			forcePackageName = pName;
		try{
			// A "URL:" prefix opens the rest of the string as a link. Otherwise this opens the
			// store page of the package. Example: "URL:abc" opens "abc", and null opens this app's
			// own page.
			String httpLink = "market://details?id=" + forcePackageName;
			if (forcePackageName.startsWith("URL:")) {
				// substring(4) drops the "URL:" prefix.
				httpLink = forcePackageName.substring(4);
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink));
			mContext.startActivity( i );
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sends request type 0 for the first city. mContext comes from the last
	 * showEventAndSetDownloadSourceType call; without it, getPackageName falls back to slot 4 or
	 * an empty string.
	 */
	public static void logout() {
		try {
			if (Config.cityId==null || Config.cityId.size()==0)
				return;
			String packageName = getPackageName(mContext);
			BusQueryFacade.getConfigAndWriteLog(Config.cityId.get(0), mCurVersion, Config.mSerialNo, 0, Config.cityId, Config.dbMainFile , Config.sn, packageName + Config.aName,
					false, "", "", "");
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Same as logout, with "Widget" appended to the request name.
	 */
	public static void logoutWidget() {
		try {
			if (Config.cityId==null || Config.cityId.size()==0)
				return;
			String packageName = getPackageName(mContext);
			BusQueryFacade.getConfigAndWriteLog(Config.cityId.get(0), mCurVersion, Config.mSerialNo, 0, Config.cityId, Config.dbMainFile , Config.sn, packageName + Config.aName + "Widget",
					false, "", "", "");
		} catch (Exception ex) {
		}
	}
	public static String getPackageName(Context context) {
		String forcePackageName = "";
		try {
			// Slot 4, when set, takes the place of the real package name. Any exception yields an
			// empty string.
			forcePackageName = RecentFilterNearStopHint.readRecentMode(4);
			if (forcePackageName == null)
				forcePackageName = context.getPackageName();
		} catch (Exception ex) {
			forcePackageName = "";
		}
		return forcePackageName;
	}

	/**
	 * Empty values are ignored, so a blank key never replaces an API setting.
	 */
	public void setAPI(JSONObject configData) {
		try {
			if (configData != null && configData.has("placeapi")) {
				String placeApi = configData.getString("placeapi");
				if (placeApi!=null && !placeApi.isEmpty())
					NearbyAPI.setAPI(placeApi, true);
			}
			
			if (configData != null && configData.has("directionapi")) {
				String directionApi = configData.getString("directionapi");
				if (directionApi!=null && !directionApi.isEmpty())
					QueryDirection.setAPI(directionApi, true);
			}
			
			if (configData != null && configData.has("streetviewapi")) {
				String streetViewApi = configData.getString("streetviewapi");
				if (streetViewApi!=null && !streetViewApi.isEmpty())
					StreetViewAPI.setAPI(streetViewApi, true);
			}
			if (configData != null && configData.has("sgapi")) {
				String sgApi = configData.getString("sgapi");
				if (sgApi !=null && !sgApi.isEmpty())
					PrepareDataFacade.setSingaporeAPI(sgApi);
			}
			
		} catch (Exception ex) {
			
		}
	}
}
