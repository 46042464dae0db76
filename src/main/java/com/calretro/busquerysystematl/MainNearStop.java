package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystematl.traininfo.TrainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the nearby-stop arrival list: fills the list view, starts estimate downloads and keeps
 * the list current with two timers. Both timers post to Handlers, so list updates run on the
 * thread that created this object.
 */
public class MainNearStop {
	ArrayList<StopInfo> mFavoriteStop = null;
	boolean bFirstTime = true;
	boolean mSortByTime = true;
	LinearLayout mLlNearbyInfo = null;
	public String mPassStopName = null;
	int sortingType = 0; // 0: by arrival time, 1: by route
	int showType = 3;
	int arrivalTimeFlag = 0; // 1: download stop schedule
	String mTrainStopId = null; // not null means it is about train
	String mTrailType = null; // TRA or THSR
	int mTrainDirection = 0;
	boolean bOnResume = false;
	public boolean mShowStopOnMap = false;
	Context mContext;	
	Activity mActivity;
	TextView mTvStopName;
	TextView mTvStopNameHead;
	RelativeLayout mLayoutMap;
	double mLat;
	double mLog;
	LinearLayout mLayout;
	Timer timer1;
	Timer timer2;
	int refreshTimer;
	String mLanguage;
	ListView mListView;
	ImageButton mBtnSort;
	LinearLayout mLlSimilarStop;
	
	AdaptorArrivalBus adapterArrivalBus;
	
	public MainNearStop(Context context, Activity activity, String language, RelativeLayout layoutMap,
			ListView drawerListView, LinearLayout layout, TextView tvStopName, TextView tvStopNameHead,
			LinearLayout llSimilarStop, ImageButton btnSort) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		mListView = drawerListView;
		
		mLayout = layout;
		mTvStopName = tvStopName;
		mTvStopNameHead = tvStopNameHead;
		mLayoutMap = layoutMap;
		mLlSimilarStop = llSimilarStop;
		
		mLayout.setVisibility(View.GONE);

		mBtnSort = btnSort;
		if(mBtnSort != null)
			mBtnSort.setOnClickListener(clickSort);
				
		mTrainStopId = null;
		mTrainDirection = 0;
		bOnResume = false;
		mShowStopOnMap = false;
	}

	public void setTrainStopId(String trailType, String trainStopId, int trainDirection) {
		mTrainStopId = trainStopId;
		mTrailType = trailType;
		mTrainDirection = trainDirection;
	}

	public void setArrivalTimeType(int flag) {
		arrivalTimeFlag = flag;
	}

	public void setSortingType(int sortingType) {
		this.sortingType = sortingType;
	}

	public void setShowType(int type) {
		showType = type;
	}

	public void setNearStopInfoLayout(LinearLayout llNearbyInfo) {
		mLlNearbyInfo = llNearbyInfo;
	}

	/**
	 * A null list means resume: the previous stops are kept, and the next tick reloads the train
	 * timetable.
	 */
	public void resetNearStop(ArrayList<StopInfo> data) {
		bFirstTime = true;
		if(data == null) {
			bOnResume = true;
		}
		if(data != null) {
			mFavoriteStop = data;
		}
	}

	public void hide() {
		try {
			if(mLayout != null) {
				boolean bVisible = mLayout.getVisibility() == View.VISIBLE;
				// hide
				if (bVisible) {
					Animation amimation1 = AnimationUtils.loadAnimation(mContext, R.anim.scrolldown);
					mLayout.startAnimation(amimation1);
				}
				mLayout.setVisibility(View.GONE);
				
				if(mLlSimilarStop != null)
					mLlSimilarStop.setVisibility(View.GONE);
				
				if(mLlNearbyInfo != null)
					mLlNearbyInfo.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	public void startDownloadNearStop(Double lat, Double log, String bearing) {
		try {
			if (mFavoriteStop != null && mFavoriteStop.size() > 0){
				
				mFavoriteStop = ShowDetailInfo.filteroutMaxIntercityRoute(mFavoriteStop);

				// Visibility is read before it is forced on, so the slide-in plays only when the
				// panel goes from hidden to shown.
				boolean bVisible = mLayout.getVisibility() == View.VISIBLE;
				mLayout.setVisibility(View.VISIBLE);	
				if(mLlSimilarStop != null)
					mLlSimilarStop.setVisibility(View.GONE);
				
				if(mLayoutMap != null) {
					int width = mLayoutMap.getMeasuredWidth();
					int height = mLayoutMap.getMeasuredHeight();
					int listWidth = mLayout.getLayoutParams().width;
					int listHeight = mLayout.getLayoutParams().height;
					// Only sizes set explicitly in pixels above 200 are enlarged; MATCH_PARENT and
					// WRAP_CONTENT are negative and fail the check. A 1080x1920 map gives a
					// 540x822 panel.
					if(listWidth > 200 && listHeight > 200) {
						if(listWidth < width/2 && listHeight < height*3/7) {
							mLayout.getLayoutParams().width = width/2;
							mLayout.getLayoutParams().height= height*3/7;
						}
					}
				}
				
				// show
				if (!bVisible && showType == 3) {
					Animation amimation1 = AnimationUtils.loadAnimation(mContext, R.anim.scrollup);
					mLayout.startAnimation(amimation1);
					if(mLlNearbyInfo != null){
						mLlNearbyInfo.setVisibility(View.VISIBLE);
						Animation amimation2 = AnimationUtils.loadAnimation(mContext, R.anim.zoomoutshort);
						mLlNearbyInfo.startAnimation(amimation2);
					}
				}

				if(mTvStopName != null && mTvStopNameHead != null) {
					StopInfo si = mFavoriteStop.get(0);
					String sn = si.transferPlatform;
					String snText = si.name();
					// For these routes the second space-separated word of the name is shown. A
					// name with no space is shown whole.
					if(si.routeId.startsWith("smr") || si.routeId.startsWith("tmr")){
						String[] busNoTemp = si.name().split(" ");
						if(busNoTemp.length > 1)
							snText = busNoTemp[1];						
					}
					if(si.routeId.startsWith("TRA") || si.routeId.startsWith("THSR"))
						snText = si.stopId;
					
					mTvStopNameHead.setText(sn);
					if(bearing != null) {
						String goBearingName = Translation.translation(mLanguage, "往", "Go ") 
							+ ArrivalTimeActivity.getBearingName(mLanguage, bearing);
						snText += "(" + goBearingName + ")";
					}
					// HTML rendering is used only when a pass-through stop is appended. Otherwise
					// the plain text is shown.
					if(mPassStopName != null) {
						snText += "<br>" + Translation.translation(mLanguage, "- 經過 ", "- Via ");
						snText += "<font color=\"#ffff00\">" + mPassStopName + "</font>";
						mTvStopName.setText(Html.fromHtml(snText));
					} else {
						mTvStopName.setText(snText);
					}
				}
				
				// calculate mLat, mLog
				if(lat != null && log != null) {
					mLat = lat;
					mLog = log;
				} 
				for(StopInfo si:mFavoriteStop) {
					if(PrepareDataHelper.isLOSGroupCity(si.routeId) || 
							si.routeId.startsWith("lot") || PrepareDataHelper.isNYCGroupCity(si.routeId) || si.routeId.startsWith("syn")
							|| si.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(si.routeId) || DownloadEstimateTime.isOCTGroupCity(si.routeId) 
							|| si.routeId.startsWith("bar") || si.routeId.startsWith("ire") || si.routeId.startsWith("wil")) {
						si.nameEng = "0";
					}
				}
								
				bFirstTime = true;
				if(arrivalTimeFlag == 0) {
					Config.downloadEstimateTime.resumeDownload();
					// The first configured city decides whether the download queue is cleared
					// before these stops are added.
					if(PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("hkb")
						|| PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru")
						|| DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
						|| Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))
					{
						Config.downloadEstimateTime.clearDownloadQueue();
					}
					
					ReadBusInfoDB.log("NearStop(Map): hsn4nearbystop="+Config.bEnableHsn4NearbyStop);
					Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop, DownloadEstimateTime.composeNearbyStopFavoriteStop(Config.bEnableHsn4NearbyStop,false));
				}

				// Train lists are kept in the order the timetable returned them.
				if(mTrainStopId == null) { // does not need to do it in case of train 
					sortStopInfoByStop(mFavoriteStop);
				}
								
				showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
				setupRefreshTimer();

			}
		} catch (Exception e) {

		}
	}

	public void stopDownloadNearStop() {
		try{
			if(timer1 != null)
				timer1.cancel();
			if(timer2 != null)
				timer2.cancel();
		} catch(Exception err){
		}
	}
	
	/**
	 * The fields keep only the newest pair of timers. Call stopDownloadNearStop before calling
	 * this again, or the older timers keep firing.
	 */
	public void setupRefreshTimer() {
		try{
			refreshTimer = Config.RefreshTime;
			timer1 = new Timer();
			// Period is RefreshTime seconds, e.g. 30 gives 30000 ms. Timer rejects a period of
			// zero or less, and that exception is swallowed here, so no timers would run.
			timer1.schedule(new timerRefresh(), new Long(refreshTimer*1000),new Long(refreshTimer*1000));
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), new Long(1*1000),new Long(1*1000));
		} catch(Exception err){
		}

	}
	
	public class timerRefresh extends TimerTask {
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public class timerUpdateMsg extends TimerTask {
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public Handler refreshMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {

				// One-second tick. In schedule mode the download runs only on the first tick after
				// a reset. Trains run it only on resume, because the refresh timer handles the
				// repeat downloads.
				if(arrivalTimeFlag == 1) {	
					if(bFirstTime) {
						if(mTrainStopId == null || bOnResume)
							new downloadStopScheduleTask(mFavoriteStop).execute();
						bFirstTime = false;
						bOnResume = false;
					}
				} else {
					// Refreshes every second while downloads are incomplete, then one final time
					// after they complete.
					if (!Config.getDownloadComplete(mFavoriteStop)) {
						refresh();
					} else {
						if(bFirstTime) {
							refresh();
							bFirstTime = false;
						}
					}
				}

			} catch (Exception err) {

			}
		}
	};
	public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if(arrivalTimeFlag == 1) {
					new downloadStopScheduleTask(mFavoriteStop).execute();
				}  else {
					refresh();
				}
				refreshTimer= Config.RefreshTime;
			} catch (Exception err) {

			}
		}
	};
	
	private class downloadStopScheduleTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		ArrayList<StopInfo> mSiList;
		ArrayList<StopInfo> mSiList1;
		String oldTrainStopId = null;
		public downloadStopScheduleTask(ArrayList<StopInfo> siList) {
			mSiList = siList;
			oldTrainStopId = mTrainStopId;
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected HashMap<String, String> doInBackground(Void... args) {
			HashMap<String, String> stopSchedule = new HashMap<String, String>();
			try{
				// The train branch returns null instead of a map. onPostExecute checks the same
				// captured id, so that null map is never passed to the adapter.
				if(oldTrainStopId != null) {
					mSiList = new ArrayList<StopInfo>();
					mSiList1 = new ArrayList<StopInfo>();
					GetTRAInfo.getStationCurrentTimeTable(mLanguage, mTrailType, oldTrainStopId, BasicMapDemoActivity.nMaxNextTrain, mSiList, mSiList1);			
					return null;
				} else {
					String rS = "";
					String dS = "";
					String kS = "";
					// Builds three comma-joined lists that line up by position, e.g. routes "a,b",
					// stops "1,2", directions "0,1".
					for(StopInfo si: mSiList){
						if(!rS.isEmpty()){
							rS += ",";
							kS += ",";
							dS += ",";
						}
						rS += si.routeId;
						kS += si.stopId;
						dS += si.goBack;
					}
					String newTimeJsonStr = BusQueryFacade.getStopSchedule(rS, dS, kS, 0, 0, Config.pName, -1, "withversion@curtimeonly@withrouteid");
					if(newTimeJsonStr != null && !newTimeJsonStr.isEmpty()) {
						JSONArray arr2 = new JSONArray(newTimeJsonStr);
						for(int i =0; i<arr2.length(); i++) {
							   JSONObject jObj = arr2.getJSONObject(i);
							   // Schedule key is route@bearing, and only the first listed time is
							   // kept. An empty time array adds no key.
							   String routeAndBearing = jObj.getString("r") + "@" + jObj.getString("s");
							   JSONArray timeArray = jObj.getJSONArray("t");
							   if(timeArray.length() > 0) {
								   String timeStr = timeArray.getString(0);
								   stopSchedule.put(routeAndBearing, timeStr);
							   }
						}
					}
				}

			} catch (Exception err){
				
			}
			return stopSchedule;
		}
				
		@Override
		protected void onPostExecute(HashMap<String, String> stopSchedule){			    		
			try{
				if(oldTrainStopId != null) {
					// The train timetable is applied only if the selected station still matches
					// the one captured when the task was created. Results for an older station are
					// dropped.
					if(mTrainStopId != null && mTrainStopId.equals(oldTrainStopId)) {
						// Direction 0 takes the first list returned by the timetable call. Any
						// other value takes the second.
						if(mTrainDirection == 0) {
							mFavoriteStop = mSiList;
							adapterArrivalBus.setData(mSiList, 0);	
						} else {
							mFavoriteStop = mSiList1;
							adapterArrivalBus.setData(mSiList1, 0);																			
						}
					}
				} else {
					adapterArrivalBus.setStopSchedule(stopSchedule);
				}
				refresh();
			}catch(Exception err){
			}
		}
	}
		
	public void refresh() {
		try {
			if(mTrainStopId == null)
				Util.refreshArrivalTime(mFavoriteStop);
			if(mTrainStopId == null)
				sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
		} catch (Exception e) {
			
		}
	}
	
	//if refreshOnly = true (and not a train stop), the existing adapter is updated
	//otherwise a new adapter is created
	public void showArrivalBus(ArrayList<StopInfo> data, double lat, double log, boolean refreshOnly, int selectedItem) {
		try {
			// Refresh mode reuses the existing adapter, so the first call must pass refreshOnly
			// false to create it.
			if(refreshOnly && mTrainStopId == null) {
				adapterArrivalBus.setData(data, selectedItem);
				adapterArrivalBus.notifyDataSetChanged();
			} else {
				adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat, log, data, mLanguage, showType, selectedItem, false, null);
				adapterArrivalBus.setArrivalTimeFlag(arrivalTimeFlag);
				mListView.setAdapter(adapterArrivalBus);
				if(showType == 4) {
					HashMap<String, String> routeDir = new HashMap<String, String>();
					// Each route keeps the direction of its first entry in list order.
					for(StopInfo si:data){
						String value = routeDir.get(si.routeId);
						if(value == null)
							routeDir.put(si.routeId, si.goBack);
					}
					adapterArrivalBus.setShowRouteDir(routeDir);
				}				
			}
			mListView.setItemsCanFocus(false);
			mListView.setOnItemClickListener(lvclickNearStopRoute);
		} catch (Exception err) {

		}
	}

	AdapterView.OnItemClickListener lvclickNearStopRoute = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				StopInfo si = (StopInfo) parent.getItemAtPosition(position);
				// Train handling depends on the trail type, not the station id. "TRA123@x" yields
				// train number "123".
				if (mTrailType != null) {
					Intent intent = new Intent(mContext, TrainActivity.class);
					intent.putExtra("TRAILTYPE", mTrailType);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("lagitude", mLat);
					intent.putExtra("logitude", mLog);
					intent.putExtra("DedicateStation", si.stopId.split("@")[0]);
					String trainNo = "";
					if(si.routeId.startsWith("TRA")) {
						trainNo = si.routeId.substring(3).split("@")[0];
					} else if(si.routeId.startsWith("THSR")) {
						trainNo = si.routeId.substring(4).split("@")[0];
					}
					intent.putExtra(TrainActivity.SPECIFICTRAINNO, trainNo);
					mContext.startActivity(intent);
				} else {
					// goBack must be an integer string. Otherwise the parse throws and the click
					// does nothing.
					int goBack = Integer.parseInt(si.goBack);
					showRouteStopActivity(mContext, si.routeId, si.stopId, si.stopLocationId, mLat, mLog, goBack);
				}
			} catch (Exception err) {

			}
		}
	};

	
	public void showRouteStopActivity(Context context, String routeId, String selectedStopId, String stopLocationId, double lat, double log, int goBack) {
		try{		
			if(mShowStopOnMap) {
				RouteStopActivity.clickMap(context, ReadStopInfo.getStopInfoByRouteId(routeId), mLanguage, routeId, goBack, lat, log, 
						null, selectedStopId);
			} else{					
				Intent intent = new Intent(context, RouteStopActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("GoBack", goBack);
				bundle.putString("RouteID", routeId);
				if(stopLocationId != null)
					bundle.putString("HIGHLIGHTSTOPLO", stopLocationId);
				if(mPassStopName != null) {
					bundle.putString("SecondHighlighStop", mPassStopName);
				}
				bundle.putString("StopID", selectedStopId);
				bundle.putDouble("Lagitude", lat);
				bundle.putDouble("Logitude", log);
				bundle.putString("Language", mLanguage);
				bundle.putString("noconvertctbkmb", "1");
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		} catch(Exception err){
		}
	}

	
	public void sortStopInfoByStop(ArrayList<StopInfo> data){
		try{			
			if(data == null || data.size() == 0)
				return;
			if(sortingType == 1) {
				// Sort data by route name, direction and stop sequence
				Collections.sort(data, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo arg0, StopInfo arg1) {
						try {
							RouteInfo fo0 = ReadBusInfoDB.getRouteInfo(arg0.routeId);
							RouteInfo fo1 = ReadBusInfoDB.getRouteInfo(arg1.routeId);
							
							if(fo0.routeId.equals(fo1.routeId)) {
								if(arg0.goBack.equals(arg1.goBack)) {
									// Same route: order by direction string, then by stop
									// sequence. Different routes: order by route name.
									return arg0.sequenceNo - arg1.sequenceNo;
								} else {
									return arg0.goBack.compareTo(arg1.goBack);
								}
							} else {
								return fo0.name.compareTo(fo1.name);								
							}
						} catch (Exception e) {
							// If route info cannot be read, raw route ids are compared instead.
							return arg0.routeId.compareTo(arg1.routeId);
						}						
					}
				});
			} else {
				// Sort data by arrival time				
				for(StopInfo si:data) {
					// Moves entries with no usable time to the end for sorting: -98 becomes 99999
					// and any other negative gets 999999 added, e.g. -3 becomes 999996. The loop
					// after the sort undoes this, so the stored values keep their meaning.
					if(si.estimateTime == -98)
						si.estimateTime = 99999;
					else if(si.estimateTime < 0)
						si.estimateTime += 999999;
				}
				// read current time
				Date d1 = new Date();
				// Zero-padded HH:MM matching the platform strings, e.g. 7:05 gives "07:05".
				final String curTime = String.format("%02d", d1.getHours()) + ":" + String.format("%02d", d1.getMinutes());					
				Collections.sort(data, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo arg0, StopInfo arg1) {
						int time0 = arg0.estimateTime;
						int time1 = arg1.estimateTime;	

						// An entry with no estimate but a scheduled HH:MM in platform is ranked by
						// minutes from now instead of being left at 99999.
						if(time0 == 99999 && arg0.platform != null && !arg0.platform.isEmpty()){
							time0 = ShowDetailInfo.diffHHMM(curTime, arg0.platform);
						}
						if(time1 == 99999 && arg1.platform != null && !arg1.platform.isEmpty()){
							time1 = ShowDetailInfo.diffHHMM(curTime, arg1.platform);
						}
						
						if(time0 > time1) {
							return 1;	
						} else if(time0 < time1) {
							return -1;	
						} else{
						    return 0;
						}							
					}        	
				});
				// Reverses the remap above: 99999 goes back to -98 and 999996 goes back to -3.
				for(StopInfo si:data) {
					if(si.estimateTime == 99999)
						si.estimateTime = -98;
					else if(si.estimateTime > 900000)
						si.estimateTime -= 999999;
				}

			}		
		} catch (Exception err){
		}
	}

	public void setPassStopName(String result) {
		mPassStopName = result;
	}

	View.OnClickListener clickSort = new View.OnClickListener() {
		public void onClick(View v) {
			// Flips between 0 (arrival time) and 1 (route).
			sortingType = 1 - sortingType;
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
		}
	};
				
}
