package com.calretro.busquerysystematl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity {
	public String mRouteId;

	public String mRouteName;
	int mGoBack = 0;
	AdaptorBusStop adapterNotHorizontal = null;

	public ArrayList<StopInfo> stopInfoList;
	public View clickStopDialogView = null;

	public boolean bShowHorizontal = true; // 橫向(true) or 直向(false)
	String stopScheduleTitle = "";

	Menu mMenu;
	Boolean bNetworkStatus;
	public String mNearStopLocationId = null;

	public String mDirectlyShowPlateNum = null;

	public Activity mActivity;
	public Context mContext;

	public HashMap<String, String> hasArrivalTime = null; // 0: is frequency,
															// 1: is
															// departure
															// time
	public Object objFirstTime = new Object();
	public boolean bFirstTime = true;
	public boolean bEnableDownloadDirectionCheck = true;

	String mLanguage;

	boolean bShowOneStopActivity = false;
	boolean bShowTrainActivity = false;
	boolean bShowAppFunction = false;

	@SuppressLint("InflateParams")
	public View initializeGoogleMap() {
		try {
			if (bMapInitialized) {
				return clickStopDialogView;
			}

			LayoutInflater inflater = getLayoutInflater();
			clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenu, null);

			bMapInitialized = true;
		} catch (Exception e) {
		}
		return clickStopDialogView;
	}

	private class ProcessBusEstimateDepartTimeTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			return getEstimatedDepartInfo(mRouteId);
		}

		@Override
		protected void onPostExecute(String result) {
			mStrEstimatedDepart = result;
			updateLastDepartInfo();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("BusLocation")) {
					mRouteId = bundle.getString("RouteID");
					mNearStopLocationId = bundle.getString("LocationIcon");

					// "2:" prefix carries the plate number to show directly
					String strBusLocation = bundle.getString("BusLocation");
					if (strBusLocation != null
							&& strBusLocation.startsWith("2:")) {
						mDirectlyShowPlateNum = strBusLocation.substring(2);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void showAnimation(TextView tv) {
		try {
			// 判斷那些模式只顯示靜態
			int mod = 0;
			try {
				String str = RecentFilterNearStopHint.readRecentMode(58);
				if (str != null) {
					mod = Integer.parseInt(str);
				}

				mod++;
				RecentFilterNearStopHint
						.writeRecentMode(mod + "", 58);

				// the first 14 times, then every 20th time, the text is animated
				boolean bShowStaticText = false;
				if (mod < 15) {
					bShowStaticText = true;
				} else {
					if (mod < 20) {
						bShowStaticText = false;
					} else {
						if (mod % 20 == 0) {
							bShowStaticText = true;
						}
					}
				}
				if (mod > 9999) {
					bShowStaticText = false;
				}

				if (bShowStaticText == false) {
					tv.setVisibility(View.INVISIBLE);
					return;
				}
			} catch (Exception e) {

			}

			tv.setSingleLine(true);

			String stopName = tv.getText().toString();

			// 把跑馬燈速度變慢
			Animation mTextScrollAnimation = AnimationUtils.loadAnimation(
					mActivity, R.anim.longlefttorightshortstart);
			int delay = 200 * (stopName.length() - 15);
			if (delay < 1) {
				delay = 0;
			}
			mTextScrollAnimation.setDuration(10000 + delay); // 10秒+delay

			tv.startAnimation(mTextScrollAnimation);

		} catch (Exception e) {
		}
	}

	boolean bMapInitialized = false;
	boolean bHasBusSchedule = false;

	public LatLng getCurrentLocation() {
		double myLat = 0;
		double myLng = 0;
		try {
			// gps
			GPSTracker gps = new GPSTracker(this, null);

			if (MainActivity.mUseSimulatedMyLocation) {
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);
			}

			// check if GPS enabled
			if (gps.canGetLocation()) {
				myLat = gps.getLatitude();
				myLng = gps.getLongitude();
			}

			gps.stopUsingGPS();
		} catch (Exception e) {
		}

		LatLng latLng = new LatLng(myLat, myLng);
		return latLng;
	}

	public String nSpace(int n) {
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < n; i++) {
			strBuf.append(" ");
		}

		return strBuf.toString();
	}

	public void enableHkRouteMapMenu() {
		try {
			if (mMenu != null) {
				MenuItem mi1 = mMenu.findItem(R.id.routestopmenu_routemap);
				if (mi1 != null) {
					mi1.setVisible(true);
				}
				if (mi1 != null && bNetworkStatus != null && bNetworkStatus == false) {
					mi1.setVisible(false);
				}

				MenuItem miSchedule = mMenu.findItem(R.id.routestopmenu_schedule);

				if (miSchedule != null) {
					if (bNetworkStatus != null && bNetworkStatus == false) {
						miSchedule.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		MenuInflater menuInflater = getMenuInflater();
		if (Config.cityId.get(0).equals("hkb")) {
			menuInflater.inflate(R.menu.routestopmenuhkb, menu);
		} else if (Config.cityId.get(0).equals("nyc") || Config.cityId.get(0).equals("lon") || PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0))) {
			menuInflater.inflate(R.menu.routestopmenulondon, menu);
		} else if (Config.cityId.get(0).equals("ptl")) {
			menuInflater.inflate(R.menu.routestopmenuptl, menu);
		} else if (Config.cityId.get(0).equals("hon")) {
			menuInflater.inflate(R.menu.routestopmenugfts, menu);
		} else if (Config.cityId.get(0).equals("sin")) {
			menuInflater.inflate(R.menu.routestopmenusin, menu);
		} else if (Config.cityId.get(0).equals("ire")) {
			menuInflater.inflate(R.menu.routestopmenuire, menu);
		} else if (Config.cityId.get(0).equals("wil")) {
			menuInflater.inflate(R.menu.routestopmenuwil, menu);
		} else if (Config.cityId.get(0).equals("tou") || Config.cityId.get(0).equals("syd") || Config.cityId.get(0).equals("oct") || Config.cityId.get(0).equals("dub") || Config.cityId.get(0).equals("bar") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
			menuInflater.inflate(R.menu.routestopmenugfts, menu);
		} else {
			menuInflater.inflate(R.menu.routestopmenu, menu);
		}

		try {
			MenuItem miSchedule = menu.findItem(R.id.routestopmenu_schedule);
			if (miSchedule != null) {
				bHasBusSchedule = true;
			}
		} catch (Exception e) {

		}

		if (mRouteId == null || (!mRouteId.startsWith("sfm") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)
				&& !mRouteId.startsWith("kmr") && !mRouteId.startsWith("tam")
				&& !mRouteId.startsWith("klr") && !mRouteId.startsWith("tcr")
				&& !mRouteId.startsWith("tpe") && !mRouteId.startsWith("ntp")
				&& !mRouteId.startsWith("kee") && !mRouteId.startsWith("htp")
				&& !mRouteId.startsWith("int") && !mRouteId.startsWith("tao")
				&& !mRouteId.startsWith("tan") && !mRouteId.startsWith("tch")
				&& !mRouteId.startsWith("hsc") && !mRouteId.startsWith("hsn")
				&& !mRouteId.startsWith("mia") && !mRouteId.startsWith("chc")
				&& !mRouteId.startsWith("nan") && !mRouteId.startsWith("cyi")
				&& !mRouteId.startsWith("yun") && !mRouteId.startsWith("cyc")
				&& !mRouteId.startsWith("pin") && !mRouteId.startsWith("hua")
				&& !mRouteId.startsWith("tai") && !mRouteId.startsWith("yil")
				&& !mRouteId.startsWith("ksn") && !mRouteId.startsWith("lon")
				&& !mRouteId.startsWith("kin") && !mRouteId.startsWith("len")
				)) {
			MenuItem miSchedule = menu.findItem(R.id.routestopmenu_schedule);
			if (miSchedule != null) {
				miSchedule.setVisible(false);
				bHasBusSchedule = false;
			}
		}

		try {
			MenuItem miBusFare = menu.findItem(R.id.routestopmenu_busfare);
			MenuItem miRouteMap = menu.findItem(R.id.routestopmenu_routemap);
			if (miBusFare != null) {
				if (Config.isIntercityFareCity(mRouteId)
						|| mRouteId.startsWith("hk")) {
					if (miRouteMap != null) {
						miRouteMap.setVisible(false);
					}

					miBusFare.setTitle(Translation.translation(mLanguage,
							"票價", "Fare"));
					if (mLanguage.toLowerCase().contains("en")) {
						miBusFare.setIcon(mContext.getResources().getDrawable(
								R.drawable.fareen48));
					} else {
						miBusFare.setIcon(mContext.getResources().getDrawable(
								R.drawable.fare48));
					}
				} else {
					miBusFare.setVisible(false);
				}

				if (bNetworkStatus != null && bNetworkStatus == false) {
					miBusFare.setVisible(false);
				}
			}

			if (miRouteMap != null) {
				miRouteMap.setTitle(Translation.translation(mLanguage, "公車業者路線資訊",
						"Operator Route Info"));
			}

			if (mRouteId.startsWith("ksn")
					&& miRouteMap != null) {
				miRouteMap.setVisible(false);
			}

			enableHkRouteMapMenu();
		} catch (Exception e) {

		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();

			// 關閉自動更新到站時間的功能
			try {
				if (Config.downloadEstimateTime != null
						&& !mRouteId.startsWith("bru") && !PrepareDataHelper.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isHKGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) && !mRouteId.startsWith("bar")
						&& !mRouteId.startsWith("wil")
						&& !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
					
					Config.downloadEstimateTime.clearDownloadQueue();
				}

				if (adapterNotHorizontal != null) {
					adapterNotHorizontal.cancelGetBusLocationTimer();
				}

				cancelTimer();
			} catch (Exception e) {
			}
		}
	}

	private boolean onCreateFlag = false;

	@Override
	public void onResume() {
		super.onResume();

		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload(mRouteId);
		}

		// 因為onCreate時已經有重新整理一次，不用再重複
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}

		// 從其他方向進入這個頁面
		if (bShowOneStopActivity || bShowTrainActivity || bShowAppFunction) {
			finish();
			return;
		}

		try {
			synchronized (objFirstTime) {
				bFirstTime = true;
			}

			// 只下載所選方向站牌資料
			if (bEnableDownloadDirectionCheck
					&& DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId)
					&& bShowHorizontal == false) {
				Config.downloadEstimateTime.addRouteIdToQueue(ShowDetailInfo.filterStopInfoListByDirection(
						stopInfoList, mGoBack + ""));
			} else {
				if (PrepareDataFacade.isHKRealtimeWholeRoute(mRouteId)) {
					HashSet<String> resultSet = new HashSet<String>();

					resultSet.add(mRouteId + "&ALL&ALL");
					
					Config.downloadEstimateTime.addRouteIdToQueue(resultSet);
				} else {
					if (Config.downloadEstimateTime != null
							&& !mRouteId.startsWith("sin") && !mRouteId.startsWith("hk")
							&& !mRouteId.startsWith("bru")
							&& !PrepareDataHelper.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isHKGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) && !mRouteId.startsWith("bar")
							&& !mRouteId.startsWith("wil")
							&& !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
						Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
					} else {
						if (PrepareDataHelper.isLOSGroupCity(mRouteId) || PrepareDataHelper.isNYCGroupCity(mRouteId)
								|| (Config.bResumeRefreshHKEstimateTime
										&& Config.cityId.get(0).equals(
												"hkb")
										|| mRouteId.startsWith("bru")
										|| DownloadEstimateTime.isHKGroupCity(mRouteId)
										|| DownloadEstimateTime.isCTAGroupCity(mRouteId) || DownloadEstimateTime.isOCTGroupCity(mRouteId) ||
										mRouteId.startsWith("bar")
										|| mRouteId.startsWith("ire") || mRouteId.startsWith("wil"))) {
							if (adapterNotHorizontal != null) {
								adapterNotHorizontal
										.downloadQueuedStopInfoList();
							}
						}
					}
				}
			}

			downloadBusLocationTask();
			new ProcessBusEstimateDepartTimeTask().execute();

			setupRefreshTimer();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			cancelTimer();
			finish();
			break;
		case R.id.routestopmenu_map:
			if (ShowDetailInfo.isMRTRoute(mRouteId)) {
				showMRTRouteMap();
			} else {
				DownloadBusLocationInfo downloadBusLocationInfo = new DownloadBusLocationInfo(
						mRouteId, null);
				downloadBusLocationInfo.execute();
			}
			return true;
		case R.id.routestopmenu_schedule:
			showRouteSchedulePrepare();
			return true;
		case R.id.routestopmenu_routemap:
			DownLoadBusRouteMapTask downloadbutRouteMap = new DownLoadBusRouteMapTask(mRouteId);
			downloadbutRouteMap.execute();
			return true;
		case R.id.routestopmenu_busfare:
			try {
				AdaptorBusStop adaptor = chooseAdaptor();

				if (adaptor != null) {
					StopInfo stopInfo = (StopInfo) adaptor.getItem(0);
					if (stopInfo != null) {
						adaptor.showMRTFareInfo(stopInfo, "");
					}
				}
			} catch (Exception e) {

			}
			return true;
		default:
			break;
		}
		return true;
	}

	public boolean hasBusSchedule() {
		return bHasBusSchedule;
	}

	public void showRouteSchedulePrepare() {
		if (!Config.isDirectlyShowDepartureScheduleDialog(mRouteId)) {
			showRouteSchedule();
			return;
		}

		// wait for the frequency schedule if it is not ready yet
		if (hasArrivalTime != null) {
			showRouteScheduleDialog();
		} else {
			new WaitingForFrequencyScheduleReady().execute();
		}
	}

	// 0: is frequency, 1: is departure time
	public void showRouteScheduleDialog() {
		try {
			if (hasArrivalTime != null) {
				boolean bShowDirectlyShowDepartureScheduleDialog = false;

				String sValue = hasArrivalTime.get("0");
				if (sValue != null && sValue.equals("1")) {
					bShowDirectlyShowDepartureScheduleDialog = true;
				}

				sValue = hasArrivalTime.get("1");
				if (sValue != null && sValue.equals("1")) {
					bShowDirectlyShowDepartureScheduleDialog = true;
				}

				if (bShowDirectlyShowDepartureScheduleDialog) {
					clickViewScheduleInside(1);

					return;
				}
			}

			showRouteSchedule();
		} catch (Exception e) {

		}
	}

	// 顯示時刻表
	public void showRouteSchedule() {
		ShowBusSchedule showBusSchedule = new ShowBusSchedule(mActivity, mContext, mLanguage);
		showBusSchedule.showRouteSchedule(mRouteId, mRouteName, mGoBack,
				stopScheduleTitle);
	}

}
