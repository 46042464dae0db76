package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import java.util.ArrayList;

public class MainActivity extends Activity
		implements OnMapsSdkInitializedCallback {
	static Activity activity;
	static Context context;
	private static Menu mMenu;
	private GPSTracker gps = null;
	private boolean gpsInitialized = false;
	public static double latitude, longitude;
	public static String mAddress = "";
	private String mLanguage = "Zh_tw";
	private MainFavoriteStop mainFavoriteStop = null;
	LinearLayout llFavoriteStop = null;
	private boolean onCreateFlag = true;
	private ConsentInformation consentInformation;
	NearbyPOI nearbyPOI = null;


	private class RetryDownloadSourceTypeTask extends
			AsyncTask<String, Void, Boolean> {

		public RetryDownloadSourceTypeTask(int type) {
			super();
			this.mType = type;
		}

		int mType = 0;

		@Override
		protected Boolean doInBackground(String... strings) {
			ShowEventAndMotcSourceType.getRouteSourceType(context);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			doClickJobInsideInside(mType);
		}
	}

	// Show or hide the App usage menu item depending on the current city
	public static void showAppUsageMenu(String mLanguage) {
		try {

			if (mMenu == null)
				return;
			MenuItem menu = mMenu.findItem(R.id.mainmenu_itemlist);
			if (menu != null) {
				String cityID = Config.cityId.get(0);
				SubMenu sub = menu.getSubMenu();
				MenuItem mi = sub.findItem(9993);
				if (cityID.equals("twn") || cityID.equals("any")
						|| RouteStopActivity.isTaiwanCity(cityID)) {
					if (mi == null) {
						sub.add(0, 9993, 128, Translation.translation(
								mLanguage, "App功能與使用方法", "App Func. & Usage"));
					} else {
						mi.setVisible(true);
					}
				} else {
					String strCity = RecentFilterNearStopHint
							.readRecentMode(73);
					if ((strCity != null) && !strCity.isEmpty()
							&& strCity.contains(cityID)) {
						if (mi == null) {
							sub.add(0, 9993, 128, Translation.translation(
									mLanguage, "App功能與使用方法", "App Func. & Usage"));
						} else {
							mi.setVisible(true);
						}
					} else {
						if (mi != null)
							mi.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Set the title of the stop map menu item and hide it where unsupported
	public void showMenuMapMode(Menu menu) {
		try {
			MenuItem m = menu.findItem(R.id.mainmenu_favoritestopservice);
			if (m != null) {
				if (mLanguage.equals("En"))
					m.setTitle("Stop\nMap");
				else
					m.setTitle("站牌\n地圖");
				if (!Config.isSupportMainScreenNearbySight()) {
					if (m != null) {
						m.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public String getTitleString() {
		String strTitle;
		if (mLanguage.equals("En")) {
			strTitle = getResources().getString(R.string.languagetitleen);
		} else {
			strTitle = getResources().getString(R.string.languagetitlezh);
		}
		return strTitle;
	}

	public void doResumeAction() {
		try {
			if (mainFavoriteStop != null) {
				mainFavoriteStop.reLoadFavoriteStop();
				if (mainFavoriteStop.bHasFavoriteStop()) {
					llFavoriteStop.setVisibility(View.VISIBLE);
				} else {
					llFavoriteStop.setVisibility(View.GONE);
				}
				ListView lvFavoriteStop = null;
				if ((Config.cityId != null) && (Config.cityId.size() > 0)
						&& Config.cityId.get(0).equals("any")) {
					lvFavoriteStop = (ListView) findViewById(R.id.lvMainScreenRouteFavoriteStop);
				} else {
					lvFavoriteStop = (ListView) findViewById(R.id.lvMainScreenFavoriteStop);
				}
				Config.downloadEstimateTime.resumeDownload();
				mainFavoriteStop.startDownloadFavoriteStop(lvFavoriteStop,
						latitude, longitude);
			}
			showMainScreen();
			changeMenuIcon();
			updateUI();
			setupSubFunction();
			Config.resetfile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		super.onResume();
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}

		try {
			if (!Config.bReDownloadDBCompleted || !Config.bDirectlyReloadDB) {
				doResumeAction();
			} else {
				(new DownloadNewDBTask(99)).execute();
			}
		} catch (Exception e) {
		}
	}

	public void onPause() {
		super.onPause();
		try {
			if (mainFavoriteStop != null) {
				mainFavoriteStop.stopDownloadFavoriteStop();
				Config.downloadEstimateTime.pauseDownload();
				Config.downloadEstimateTime.clearDownloadQueue();
			}
		} catch (Exception e) {
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation("常用站牌"));
		menu.setHeaderIcon(R.drawable.favoriteempty48);
		super.onCreateContextMenu(menu, v, menuInfo);
		if ((v.getId() == R.id.lvMainScreenFavoriteStop)
				|| (v.getId() == R.id.lvMainScreenRouteFavoriteStop)) {
			MenuInflater inflater = getMenuInflater();
			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.favoritestopitemmenuen, menu);
			} else {
				inflater.inflate(R.menu.favoritestopitemmenu, menu);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.favoritestopitemmenu_remove:
			if (mainFavoriteStop == null)
				return true;
			mainFavoriteStop.removeFavoriteStop(info.position);
			break;
		case R.id.favoritestopitemmenu_dontshow:
			if (mainFavoriteStop == null)
				return true;
			dontshowfavoritestoponmain();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		changeMainMenu(menu);

		try {
			showMenuMapMode(menu);
		} catch (Exception e) {
		}
		changeMenuIcon();
		setMaskedRouteIdMenuItemCheck();
		setMGropuMenuItemCheck();
		showColorThemeAlertMessage(context, activity, mLanguage, false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (nearbyPOI != null) {
			if (nearbyPOI.onOptionsItemSelected(mMenu, item))
				return true;
		}

		switch (item.getItemId()) {
		case R.id.mainmenu_nearbysight:
			reGetGPS();
			ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress,
					latitude, longitude, null, null);
			break;
		case R.id.mainmenu_nearbyubike:
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation
					.translation(mLanguage, "目前位置", "MyLocation"), latitude,
					longitude);
			break;
		case R.id.mainmenu_nearbysubway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
			break;
		case R.id.mainmenu_nearbyhighway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex],
					7000);
			break;
		case R.id.mainmenu_nearbytraffic:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], 2000);
			break;
		case R.id.mainmenu_nearbypoi:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
			break;
		case R.id.mainmenu_nearbyparkinglot:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.parkingLotIndex],
					3000);
			break;
		case R.id.mainmenu_setting:
			Intent intent = new Intent(getContext(), SettingActivity.class);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
			break;
		case R.id.mainmenu_trainschedule:
			doClickTrainScheduleJob("TRA");
			break;
		case R.id.mainmenu_trainschedulethsr:
			doClickTrainScheduleJob("THSR");
			break;
		case R.id.mainmenu_copyright:
			Intent intentCopyRight = new Intent(getContext(),
					IntroductionActivity.class);
			if (Config.cityId.get(0).equals("hkb")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighthongkong");
			} else if (Config.cityId.get(0).equals("sin")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightsingapore");
			} else if (Config.cityId.get(0).equals("ptl")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightpt2");
			} else if (Config.cityId.get(0).equals("lon")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightlon");
			} else if (Config.cityId.get(0).equals("ttc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightttc");
			} else if (Config.cityId.get(0).equals("nyc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightnyc");
			} else if (Config.cityId.get(0).equals("wd2")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightwd2");
			} else if (Config.cityId.get(0).equals("wdc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightwashington");
			} else if (Config.cityId.get(0).equals("los")
					|| (Config.cityId.get(0).equals("sfm"))
					|| (Config.cityId.get(0).equals("sep"))) {
				intentCopyRight.putExtra("CopyRightD", "copyrightlosangel");
			} else if (Config.cityId.get(0).equals("cta")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightcta");
			} else if (Config.cityId.get(0).equals("edb")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightedb");
			} else if (Config.cityId.get(0).equals("hon")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighthon");
			} else if (Config.cityId.get(0).equals("oct")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightoct");
			} else if (Config.cityId.get(0).equals("dub")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightdbn");
			} else if (Config.cityId.get(0).equals("tou")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighttou");
			} else if (Config.cityId.get(0).equals("bar")){
				intentCopyRight.putExtra("CopyRightD", "copyrightbar");
			} else if (Config.cityId.get(0).equals("ire")){
				intentCopyRight.putExtra("CopyRightD", "copyrightire");
			} else if (Config.cityId.get(0).equals("bru")
					|| (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId
							.get(0)))) {
				intentCopyRight.putExtra("CopyRightD", "copyright"
						+ Config.cityId.get(0));
			} else {
				intentCopyRight.putExtra("CopyRightD", "copyright");
			}
			intentCopyRight.putExtra("Language", mLanguage);
			startActivity(intentCopyRight);
			break;
		case R.id.mainmenu_privacypolicy:
			showPrivacyPolicy();
			break;
		case R.id.mainmenu_languageswitch:
			if (mLanguage.equals("En")) {
				mLanguage = "Zh_tw";
			} else {
				mLanguage = "En";
			}
			changeLanguage();
			break;
		case R.id.mainmenu_exit:
			askForRating();
			break;
		case R.id.mainmenu_favoritestopservice:
			doClickJob(4);
			break;
		case 9993:
			showUsage();
			break;
			
		case 9999:
			showConsentForm();
			break;
		case 9995:
			if (FavoriteStop.getFavoriteStopWidgetExist(this)) {
				showUninstallWidgetMessage(MainActivity.context, activity, mLanguage);
			} else {
				installWidget(MainActivity.context, activity, mLanguage);
			}
			break;
		case R.id.mainmenu_air:
			doClickTrainScheduleJob(Config.airlineId);
			break;
		case R.id.mainmenu_maskrouteiddubl:
		case R.id.mainmenu_maskrouteidirel:
			setMaskedRouteIdMenuItemChecked(item);
			(new WaitForDBInitialTask(-1, true)).execute("ok");
			break;
		default:
			changeConfigFile(item);
			break;
		}

		return true;
	}

	public void setMaskedRouteIdMenuItemCheck() {
		try {
			Menu m = mMenu.findItem(R.id.mainmenu_itemlist).getSubMenu();
			ArrayList<String> list = MaskedRouteId.readFile();
			MenuItem mi = m.findItem(R.id.mainmenu_maskrouteiddubl);
			if (mi != null) {
				mi.setVisible(false);
				if (list.contains("ireDUBL")) {
					mi.setChecked(false);
				} else {
					mi.setChecked(true);
				}
			}
			mi = m.findItem(R.id.mainmenu_maskrouteidirel);
			if (mi != null) {
				mi.setVisible(false);
				if (list.contains("ireIREL")) {
					mi.setChecked(false);
				} else {
					mi.setChecked(true);
				}
			}
		} catch (Exception e) {
		}
	}

	public void setMaskedRouteIdMenuItemChecked(MenuItem menuItem) {
		try {
			if (menuItem.isChecked()) {
				menuItem.setChecked(false);
				int menuId = menuItem.getItemId();
				if (menuId == R.id.mainmenu_maskrouteiddubl) {
					MaskedRouteId.add("ireDUBL");
				} else if (menuId == R.id.mainmenu_maskrouteidirel) {
					MaskedRouteId.add("ireIREL");
				}
			} else {
				menuItem.setChecked(true);
				int menuId = menuItem.getItemId();
				if (menuId == R.id.mainmenu_maskrouteiddubl) {
					MaskedRouteId.remove("ireDUBL");
				} else if (menuId == R.id.mainmenu_maskrouteidirel) {
					MaskedRouteId.remove("ireIREL");
				}
			}
		} catch (Exception e) {
		}
	}

	public void onBackPressed() {
		askForRating();
		return;
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			Config.downloadEstimateTime.terminateScheduledDownloadThread();
		} catch (Exception e) {
		}
		ShowEventAndMotcSourceType.logout();
		appExit();
	}

	// ----Speech click event
	public void clickSpeech() {
		try {
			Intent voiceIntent = new Intent(
					"android.speech.action.RECOGNIZE_SPEECH");
			// 語音訊息, 這邊可自行設定
			voiceIntent.putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
			// 語音訊息辨識方式-網路搜尋
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// 取得幾個辨識結果-3
			voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			// 訊息提示
			voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"請問你要查什麼公車資訊\n(例如: 到士林的公車)");
			startActivityForResult(voiceIntent, 1);
		} catch (ActivityNotFoundException e) {
			ToastCompat.makeText(getApplicationContext(),
					"Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void nearbySight(String query, int radius) {
		if (Config.bEnableNearbyAttraction(0)) {
			Intent nearbyAttraction = new Intent(context, NearbyActivity.class);
			nearbyAttraction.putExtra("lagitude", latitude);
			nearbyAttraction.putExtra("logitude", longitude);
			nearbyAttraction.putExtra("Language", mLanguage);
			if (query != null) {
				nearbyAttraction.putExtra("query", query);
			}
			nearbyAttraction.putExtra("RADIUS", radius);

			context.startActivity(nearbyAttraction);
		} else {
			ToastCompat.makeText(context, Translation.translation(mLanguage,
					"不支援此項功能", "Function not Supported"), 1).show();
		}
	}

	public void appExit() {
		if (gps != null) {
			gps.stopUsingGPS();
		}
		postInitialVariable();
		this.moveTaskToBack(true);
	}

	public boolean isGPSInitialized() {
		boolean result = true;
		try {
			if ((gps != null) && !gpsInitialized) {
				if (!gps.isReady()) {
					result = false;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void doClickJob(int type) {
		try {
			if (consentInformation == null)
				return;
			if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
				return;
			}
		} catch (Exception e) {
		}
		if (ReadBusInfoDB.isInitialized()
				&& ShowEventAndMotcSourceType.bInitialized
				&& isGPSInitialized()) {
			gpsInitialized = true;
			if (Config.getDBDiffStatus() || Config.forceUpdateDBSync
					|| ((Config.cityId != null)
							&& (Config.cityId.size() > 0) && 
							DownloadEstimateTime
							.isSupportedGFTSCity(Config.cityId.get(0)))) {
                checkAndDownloadNewDBTaskSync(type);
            } else {
				checkAndDownloadNewDB();
				doClickJobInside(type);
			}
		} else {
			(new WaitForDBInitialTask(type, false)).execute("ok");
		}
	}

	public void doClickJobInside(int type) {
		if (!ShowEventAndMotcSourceType.bSourceTypeInitialized) {
			(new RetryDownloadSourceTypeTask(type)).execute("0");
		} else {
			doClickJobInsideInside(type);
		}
	}

}
