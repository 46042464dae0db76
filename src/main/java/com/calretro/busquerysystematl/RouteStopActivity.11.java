package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

public class RouteStopActivity extends FragmentActivity  {
	public Context mContext;
	public Activity mActivity;
	String mLanguage;
	public String mRouteId;
	public double lag, log;
	AdaptorBusStop adapterNotHorizontal = null;
	HashMap<String, String> mTripIdVehicle = new HashMap<String, String>();
	boolean bShowedOtherAlert = false;
	Timer mGetBusLocationTimer = null;
	SelectMusic mSelectMusic;
	int mRingType = 0;
	HashMap<String, HashMap<String,Integer>> mTripIdStopIdArrivalTime = null;
	Dialog dialogHint;
	DialogInterface.OnDismissListener onDismissListenerChangeWidgetBackground;
	
	public void showClickStopScheduleHint() {
		try {
			String readVal = RecentFilterNearStopHint.readRecentMode(47);
			if (readVal != null)
				return;

			if (bShowedOtherAlert)
				return;
			bShowedOtherAlert = true;

			String hint = Translation.translation(mLanguage, 
					"\u9ede<font color=\"#ff0000\">\u5230\u7ad9\u6642\u9593</font>\u6309\u9215\u53ef\u986f\u793a\u7ad9\u724c<font color=\"#ff0000\">\u5168\u90e8\u7684\u9810\u8a08\u767c\u8eca\u6642\u9593</font>\u3002", 
					"Click on the <font color=\"#ff0000\">Arrival Time</font> button to show <font color=\"#ff0000\">all planned schedule</font> for the stop.");

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			LayoutInflater inflater = getLayoutInflater();
			
	        builder.setCancelable(false);

			View vConfirm = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(vConfirm);
			TextView tvMessage = (TextView) vConfirm.findViewById(R.id.tvAdaptorConfirmText);
			tvMessage.setText(Html.fromHtml(hint));
			CheckBox cbConfirm = (CheckBox) vConfirm.findViewById(R.id.cbAdaptorConfigm);
			Button btnConfirm = (Button) vConfirm.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "\u77ad\u89e3\u4e86", "OK"));
			btnConfirm.setTag(cbConfirm);
			cbConfirm.setChecked(true);
			cbConfirm.setVisibility(View.GONE);
			do {
				try {
					if (Config.notificationHintPicture == null)
						break;
					String htmlPath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("stopschedule"),mLanguage); 
					if (htmlPath == null)
						break;
					LinearLayout llWebWiew = (LinearLayout) vConfirm.findViewById(R.id.llConfirmDialogWebView);
					llWebWiew.setVisibility(View.VISIBLE);
					ShowDetailInfo.showWebView((WebView) vConfirm.findViewById(R.id.wvConfirmDialog), htmlPath);
				} catch (Exception e) {
					break;
				}				
			} while (false);

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecentFilterNearStopHint.writeRecentMode("1", 47);
					dialogHint.dismiss();
				}
			});

			View titleView = getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);
			TextView tv = (TextView) titleView
					.findViewById(R.id.tvCustomDialogTitleMain);
			tv.setText(Translation.translation(mLanguage, "\u6eab\u99a8\u63d0\u793a - \u986f\u793a\u7ad9\u724c\u9810\u8a08\u767c\u8eca\u6642\u523b", "Hint - Show All Planned Schedule"));
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titleView);
			dialogHint = builder.show();
		} catch (Exception e) {			
		}		
	}
	
	public void downloadBusLocationTask() {
		try {
			if ( Config.bUseTimerToDownloadBusLocationRoute(mRouteId)) {
				setupDownloadBusLocationTimer();
			}
			else
				new ProcessBusNearStopTask(mRouteId).execute();
		} catch(Exception e) {
		}
	}
	public void setupDownloadBusLocationTimer() {
		try {
			mGetBusLocationTimer = new Timer();
			mGetBusLocationTimer.schedule(new timerDownloadBusLocation(), 100);
		} catch(Exception e) {
		}
	}
	public void getMusicFolder(int ringType) {
		try {
			mSelectMusic = new SelectMusic();
			mSelectMusic.selectMusic(mActivity, mContext, mLanguage, ringType);
		} catch(Exception e) {
		}
	}
    public void selectMusic(int ringType) {
    	try {
    		mRingType = ringType;
		    GetPermission getp = new GetPermission();
			boolean bDone = getp.requestWriteExternalStorage(mContext, mActivity, 105, Build.VERSION.SDK_INT < 33 ? 0 : 1);
			do {
				if (bDone == false)
					break;
				getMusicFolder(ringType);
			} while(false);
    	} catch(Exception e) {    		
    	}
    }

    @Override
	public void  onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 105: {
			try {
				do {
					if (grantResults.length == 0)
						break;
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
						break;
					getMusicFolder(mRingType);
				} while(false);
			} catch(Exception e) {				
			}
			return;
		}
		case 110: {
			do {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						AdaptorBusStop adptor = chooseAdaptor();
						if (adptor != null)
							adptor.carTracking();
					} catch(Exception e) {
						
					}
					break;
				}		
				ToastCompat.makeText(mContext, 
						Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
						Toast.LENGTH_LONG).show();
			} while (false);
			return;
		}
		case 107: {
			ToastCompat.makeText(mContext, 
					Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
					Toast.LENGTH_LONG).show();
			return;
		}
		case 112: {
			do {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						AdaptorBusStop adptor = chooseAdaptor();
						if (adptor != null)
							adptor.setupArrivalNotification();
					} catch(Exception e) {
						
					}
					break;
				}		
				ToastCompat.makeText(mContext, 
						Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
						Toast.LENGTH_LONG).show();
			} while (false);
		}
		}
	}
	public void showPlateNumLog(String PlateNum, String Text) {
		try {
			if (adapterNotHorizontal != null)
				adapterNotHorizontal.showCarLog(PlateNum, Text);
		} catch(Exception e) {
			
		}
	}
	public HashMap<String,Integer> downloadNYCStopIdArrivalTime(String nycStopId) {
		do {
			if (mTripIdVehicle == null || mTripIdVehicle.size() == 0)
				break;
			
			HashSet<String> ts = new HashSet<String>();
			ts.addAll(mTripIdVehicle.keySet());
			HashMap<String, HashMap<String,Integer>> tripIdStopIdArrivalTime = new HashMap<String, HashMap<String,Integer>>();
			HashMap<String,Integer> stopIdArrivalTime = PrepareDataHelper.downloadNYCStopIdArrivalTime(nycStopId, ts, tripIdStopIdArrivalTime);
			mTripIdStopIdArrivalTime = tripIdStopIdArrivalTime;
			return stopIdArrivalTime;
		} while(false);		
		return null;
	}
	public boolean needRefreshPlateNumEstimateTime(String plateNum) {
		return ( (plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 0) || 
				(plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 14)  || 
				(plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 30)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 0)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 14)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 30));
	}
	
	public void showOneStopActivity(Context context, String routeId, double from_lag, double from_log, String StopId) {
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		String[] titles = new String[] {routeId,routeId};
		double[] lags = new double[] {0,0};
		double[] logs = new double[] {0,0};
		lags[0] = lag;
		logs[0] = log;
		lags[1] = from_lag;
		logs[1] = from_log;
		
		intent.putExtra("StopName", titles);
		intent.putExtra("Lagitude", lags);
		intent.putExtra("Logitude", logs);
		intent.putExtra("Language", mLanguage);	
		if (StopId != null)
			intent.putExtra("RouteID", StopId);
		context.startActivity(intent);
		return;				
	}
	public boolean isExpandStopTimeTable(String routeId) {
		try {
 			ArrayList<String> groupIds = Translation.getGroupRouteNames("ExpandStopTimeTable", "");
 			if (groupIds == null)
 				return false;
 			for (String groupId:groupIds) {
 				if (routeId.startsWith(groupId))
 					return true;
 			}
		} catch(Exception e) {
		}				
		return false;
	}
	public boolean isExpandedStop(StopInfo stopInfo) {
		do {
			if (stopInfo == null)
				break;
			if (PrepareDataHelper.isNYCGroupCity(stopInfo.routeId))
				return true;
			if (stopInfo.routeId.startsWith("bru"))
				return true;
			if (isExpandStopTimeTable(stopInfo.routeId) == true) 
				return true;	
			if (DownloadEstimateTime.isHKGroupCity(stopInfo.routeId))
				return true;
			if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId))
				return true;			
			if (DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
				return true;
			if (stopInfo.routeId.startsWith("bar"))
				return true;
			if (stopInfo.routeId.startsWith("ire"))
				return true;
			if (stopInfo.routeId.startsWith("wil"))
				return true;
			if (stopInfo.routeId.startsWith("lot"))
				return true;			
		} while (false);
		return false;
	}
	public void showFavoriteStopActivity() {
		try {
			ArrayList<StopInfo> initStopInfoList = new ArrayList<StopInfo>();
			Intent arrivalTimeActivity = new Intent(this, ArrivalTimeActivity.class);

			arrivalTimeActivity.putExtra("Lagitude", 0.);
			arrivalTimeActivity.putExtra("Logitude", 0.);
			arrivalTimeActivity.putExtra("StopInfoList",  initStopInfoList);
			arrivalTimeActivity.putExtra("favoriteStopGroupIndex", 0);
			arrivalTimeActivity.putExtra("Query", "FAVORITESTOPONLY");					
			arrivalTimeActivity.putExtra("Language", mLanguage);	
								
			startActivity(arrivalTimeActivity);
		} catch(Exception e) {
		}
		return;

	}
	
	public void showAppFunctionActivity(Intent intent, String args) {
		try {
			double lag = 0., lgg = 0.;
			GPSTracker mGPSTracker = new GPSTracker(this,null);
			if(mGPSTracker.canGetLocation()){
				lag = mGPSTracker.getLatitude();
				lgg = mGPSTracker.getLongitude();
			}
			mGPSTracker.stopUsingGPS();		
			
			if (args.equals("26")) {
				if (Build.VERSION.SDK_INT < 31)
					return;
    			SelectWidgetBackground selectWidgetBackground = new SelectWidgetBackground(mContext, mActivity, mLanguage);
    			selectWidgetBackground.showWidgetList(onDismissListenerChangeWidgetBackground);
				return;
			}
			if (args.equals("25")) {
				
				if (Config.bEnableNearbyAttraction(0) == false) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "\u4e0d\u652f\u63f4\u6b64\u9805\u529f\u80fd", "Function not Supported"), Toast.LENGTH_LONG).show();
					return;
				}
				Intent mIntent = new Intent(mContext, NearbyActivity.class);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("RADIUS", 300);			
				mContext.startActivity(mIntent);
				return;
			} else if (args.equals("24")) {
				ShowDetailInfo.showLocationRoute(mContext, mLanguage, "", lag, lgg, null, null);
				return;
			} else if (args.equals("22")) {
				ShowDetailInfo.showWeather(mContext, mLanguage, Config.cityId.get(0));
				return;
			} else if (args.equals("20")) {
				ShowDetailInfo.showNearbyTrafficInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg);
				return;	
			} else if (args.equals("19")) {
				ShowDetailInfo.showNearbyBusPositionInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg,false);
				return;					
			} else if (args.equals("18")) {
				ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg);
				return;					
			} else if (args.equals("16") || args.equals("17") || args.equals("21")) {
				String type = "TRA";
				if (args.equals("17"))
					type = "THSR";
				else if (args.equals("21"))
					type = Config.airlineId;
				Intent mIntent = new Intent (mContext, TrainActivity.class);
				mIntent.putExtra("TRAILTYPE", type);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				startActivity(mIntent);
				return;
			} else if (args.equals("15") || args.equals("23")) {
				Intent mIntent = new Intent (mContext, RouteInputActivity.class);
				String showMRTRoute = intent.getStringExtra("SHOWMRTROUTE");
				if (showMRTRoute != null)
					mIntent.putExtra("SHOWMRTROUTE", showMRTRoute);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);		
				mIntent.putExtra("Language", mLanguage);
				startActivity(mIntent);
				return;
			} else if (args.equals("14")) {
				Intent mIntent = new Intent (mContext, MainNearStopActivity.class);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				mIntent.putExtra("address", "");
				startActivity(mIntent);				
				return;
			} else if (args.equals("12")==true || args.equals("13")==true) {
				ArrayList<String> default_instent = 
						(args.equals("12")) ? 
								DefaultIntention.getDefautIntention("\u6700\u8fd1\u4e00\u73ed\u516c\u8eca\u4f55\u6642\u4f86","NearestBus"):
									DefaultIntention.getDefautIntention("\u9644\u8fd1\u6709\u4ec0\u9ebc\u516c\u8eca\u7ad9\u724c","NearStop");
				QueryTask qTask = new QueryTask();
				qTask.doQuery(mContext, mActivity, 1, default_instent.toString(), lag, lgg, mLanguage);
				
			} else if (args.equals("11") == true) {
				showFavoriteStopActivity();
				return;
			}

		
		} catch(Exception e) {
		}
	}	
	public void showTrainActivity(String data) {
		try {
			String[] params = data.split("@");
			Intent mIntent = new Intent(mContext , TrainActivity.class);
			mIntent.putExtra("TRAILTYPE",params[0]);				
			mIntent.putExtra("Language",params[1]);
			mIntent.putExtra("lagitude", 0);
			mIntent.putExtra("logitude", 0);
			mIntent.putExtra(TrainActivity.SPECIFYFROMSTATION, params[2]);
			mIntent.putExtra(TrainActivity.SPECIFYTOSTATION, params[3]);
			mIntent.putExtra(TrainActivity.SPECIFYTYPE, "");
			mIntent.putExtra(TrainActivity.SPECIFICTRAINNO, params[4]);
			startActivity(mIntent);
		} catch(Exception e) {
			
		}		
	}
	public void showRouteMap() {
		try {
			new DownloadBusLocationInfo(mRouteId, null).execute();
		} catch(Exception e) {
		}
	}
	public void showMRTRouteMap() {
		try {
			String mrtGrp = "";
			String[] mrtgr1 = new String[] { "ctaL","alr","hkl","hkr","smr","kmr","tam","tcr","tmr","klr","dlr" };
			for (String sm:mrtgr1) {
				if (mRouteId.startsWith(sm)) {
					mrtGrp = sm;
					break;
				}
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			if (mrtGrp.isEmpty() == true)
				mrtGrp = "GROUP:" + routeInfo.name + ":," + mRouteId + ",";
			String title = routeInfo.name;		
			
			Intent intent = new Intent (mContext, MRTMapActivity.class);
			intent.putExtra("RouteID", mrtGrp);
			intent.putExtra("SPECIFICMRTLINE", mRouteId);
			intent.putExtra("Title", title);			
			intent.putExtra("Language",mLanguage);
			mContext.startActivity(intent);
		} catch(Exception e) {
			
		}
	}
	public void autoConvertToCTBRouteId() {
		try {
			do {
				if (Config.bAutoConvertKmb2Ctb == false)
					break;
				String routeId = (String) ReadBusInfoDB.londonLaptIdStopId.get("k2c"+mRouteId);
				if (routeId == null)
					break;
				mRouteId = routeId;
			} while(false);
		} catch(Exception e) {
		}
	}

}
