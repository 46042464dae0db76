package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

	public ArrayList<StopInfo> stopInfoList;
	public String mRouteId;
	public RouteInfo mRouteInfo;
	public Context mContext;
	public Activity mActivity;
	public boolean bFirstTime = true;
	HorizontalScrollView mScrollEvent;
	int mGoBack = 0;

	AdaptorBusStop adapterNotHorizontal = null;

	HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
	ArrayList<RouteFareBuffer> mRouteFareBuffer = null;

	private boolean mHasNextBus = false;

	public String mStrEstimatedDepart = null;

	public JSONArray mjArrRouteSchedule = null;
	public String mPreScheduleTimeStamp = "";
	Object objSyncSchedule = new Object();

	public boolean mBadNearStopInfo = false;

	public boolean bShowHorizontal = true;

	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;

	HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();
	HashMap<String, String> mTripIdVehicle = new HashMap<String, String>();
	public Object objFirstTime = new Object();
	boolean mNYCStopIdArrivalTimeDownloaded = false;
	HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;

	public class RouteFareBuffer {
		public int start;
		public int end;
		public String goBack;
		public RouteFareBuffer(String goBack, int start, int end){
			this.start = start;
			this.end = end;
			this.goBack = goBack;
		}
	}

	public class timerAds extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	};


	public void updateCarPosition() {
		try {
			AdaptorBusStop adaptors[];

			if (bShowHorizontal) {
				adaptors = new AdaptorBusStop[] {adaptor0, adaptor1};
			} else {
				adaptors = new AdaptorBusStop[] {adapterNotHorizontal};
			}

			for (AdaptorBusStop adaptor: adaptors) {
				if (adaptor == null) {
					continue;
				}
				PrepareDataFacade.fillNextBusTimeFromCache(mRouteId);
				Util.refreshArrivalTime(stopInfoList);
				if (Config.isShowStaticScheduleRoute(mRouteId)) {
					fillStaticSchedule(stopInfoList);
				}
				setNextBusFlag(stopInfoList);
				showNextBusButton();

				if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle) {
					HashMap<String, HashSet<String>> busNearStopInfo = PrepareDataFacade.getSinBusNearStop(mRouteId);
					mBusNearStopInfo = busNearStopInfo;
					if (busNearStopInfo != null) {
						adaptor.setBusNearStopInfo(mBusNearStopInfo);
					}
				} else {
					adaptor.setBusNearStopInfo(mBusNearStopInfo);
				}
				adaptor.setEstimatedDepart(mStrEstimatedDepart);
				if (!mRouteId.startsWith("nyc"))
					adaptor.setStopIdArrivalTime(mStopIdArrivalTime);
				if (mRouteId.startsWith("nyc") && mNYCStopIdArrivalTimeDownloaded) {
					adaptor.setStopIdArrivalTime(mStopIdArrivalTime);
					adaptor.setTripIdStopIdArrivalTime(mTripIdVehicle, mTripIdStopIdArrivalTime);
				}

				adaptor.notifyDataSetChanged();
			}

			if (!Config.showNYCTripArrivalTimeFormat.isEmpty() && mRouteId.startsWith("nyc")) {
				if (!mNYCStopIdArrivalTimeDownloaded) {
					new DownloadNYCStopIdArrivalTimeTask(mRouteId).execute();
				}
			}

		} catch (Exception e) {
		}
	}

	public void updateLastDepartInfo() {
		try {
			if (bShowHorizontal) {
				return;
			}

			JSONObject jsonObject;
			String strMsgTw = "";
			String strMsgEn = "";

			AdaptorBusStop adaptor = adapterNotHorizontal;
			if (adaptor != null) {
				Util.refreshArrivalTime(stopInfoList);

				adaptor.setEstimatedDepart(mStrEstimatedDepart);
				adaptor.notifyDataSetChanged();

				if (mStrEstimatedDepart != null) {
					jsonObject = new JSONObject(mStrEstimatedDepart);
					try {
						strMsgTw = jsonObject.getString("msgtw");
					} catch (Exception e) {
					}
					try {
						strMsgEn = jsonObject.getString("msgen");
					} catch (Exception e) {
					}
					if (strMsgTw.isEmpty() && !strMsgEn.isEmpty()) {
						strMsgTw = strMsgEn;
					} else if (!strMsgTw.isEmpty() && strMsgEn.isEmpty()) {
						strMsgEn = strMsgTw;
					}
					if (!strMsgTw.isEmpty() && !strMsgEn.isEmpty()) {
						showAlertMessage(strMsgTw, strMsgEn);
					}
				}
			}

		} catch (Exception e) {
		}

	}

	public void refresh() {
		try {
			if (PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
				PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
			}
			if (PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
				HashMap<String, HashSet<String>> estimateBusNearStop = PrepareDataFacade.extractNearBusStopUseEstimateTime(mRouteId);
				if (mRouteId.startsWith("tan")) {
					PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, estimateBusNearStop, Config.nextBusMinGap);
				}else{
					PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, estimateBusNearStop);
				}
			}
		} catch (Exception e) {
		}

		try{
			PrepareDataFacade.fillNextBusTimeFromCache(mRouteId);
			Util.refreshArrivalTime(stopInfoList);
			if (Config.isShowStaticScheduleRoute(mRouteId)) {
				fillStaticSchedule(stopInfoList);
			}
			setNextBusFlag(stopInfoList);

			if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle) {
				mBusNearStopInfo = PrepareDataFacade.getSinBusNearStop(mRouteId);
				updateCarPosition();
			}

			boolean bFirstTime = false;
			synchronized (objFirstTime) {
				bFirstTime = this.bFirstTime;
			}

			if (mRouteId != null && bFirstTime) {
				try {
					if (!bShowHorizontal) {
						final String strEvent = EstimateTimeInfo.getRouteEvent(mRouteId);
						if (strEvent != null && !strEvent.isEmpty()) {
							mScrollEvent.setVisibility(View.VISIBLE);
							final TextView tvEvent = (TextView)findViewById(R.id.tvRouteStopEvent);
							tvEvent.setText(Html.fromHtml(strEvent));
							Animation textAnimation = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
							int additionTime = (strEvent.length()-15)*100;
							if (additionTime < 0) {
								additionTime = 0;
							}
							textAnimation.setDuration(10000 + additionTime);// 10 seconds plus extra time for long text
							tvEvent.startAnimation(textAnimation);
						}
					}
				} catch (Exception e) {
				}
			}
			showRouteStop(mGoBack, true);

		} catch (Exception e) {
		}
	}


	public void setNextBusFlag(ArrayList<StopInfo> stopInfoList) {
		try {
			mHasNextBus = false;
			if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops)
				return;

			if (stopInfoList == null) {
				return;
			}
			for (StopInfo stopInfo: stopInfoList) {
				if (stopInfo.plateNum != null && stopInfo.plateNum.contains("<>")) {
					mHasNextBus = true;
					break;
				}
			}
		} catch (Exception e) {
		}
	}


	public static double minDistanceFromHere(double lat, double lon, ArrayList<StopInfo> stopInfoList) {
		double minDis = 999999999.0;
		for (StopInfo stopInfo: stopInfoList) {
			double distance = GPSDistance.GetDistance(lat, lon, stopInfo.lat(), stopInfo.log());
			if (distance < minDis) {
				minDis = distance;
			}
		}
		return minDis;
	}


	public void refineStartTime() {
		AdaptorBusStop adaptor = chooseAdaptor();
		ArrayList<StopInfo> stopInfoList = adaptor.getStopInfoList();
		if (stopInfoList.size() > 0 && stopInfoList != null) {
			StopInfo stopInfo = stopInfoList.get(0);
			if (stopInfo.estimateTime != -1) {
				int refinedStartTime = stopInfo.estimateTime;
			}
		}
	}

	public void extractFareBufferInfo(String bufferInfo) {
		if (bufferInfo == null || bufferInfo.isEmpty()) {
			return;
		}
		try {
			mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
			String bufferInfoArr[] = bufferInfo.split(":");
			for (int i = 0 ; i < bufferInfoArr.length; ++i) {
				String bufferInfoItem = bufferInfoArr[i];
				String bufferInfoItemArr[] = bufferInfoItem.split("_");
				if (bufferInfoItemArr.length == 2)  {
					String goBack = bufferInfoItemArr[0];
					String fareRange[] = bufferInfoItemArr[1].split("-");
					if (fareRange.length == 2) {
						int start = Integer.parseInt(fareRange[0]);
						int end = Integer.parseInt(fareRange[1]);
						mRouteFareBuffer.add(new RouteFareBuffer(goBack, start, end));
					}
				}

			}
		} catch (Exception e) {
		}
	}

	public void processBusNearStop(String routeId) {
		if (PrepareDataHelper.isNYCGroupCity(routeId) ||
			routeId.startsWith("bru") || DownloadEstimateTime.isHKGroupCity(routeId) ||
			DownloadEstimateTime.isCTAGroupCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId) ||
			routeId.startsWith("bar") || routeId.startsWith("wil") || routeId.startsWith("ire") ||
			routeId.startsWith("lot"))
		{
			Config.clearDownloadQueue();
		}
		mRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (mRouteInfo != null && mRouteInfo.bufferInfo != null) {
			extractFareBufferInfo(mRouteInfo.bufferInfo);
		}

		mBusNearStopInfo = null;
		showRouteStop(mGoBack, false);
		setupRefreshTimer();

		downloadBusLocationTask();
	}


	// collects the vehicles near each stop of the route, keyed by stop id
	private HashMap<String, HashSet<String>> getBusNearStopInfo() {
		HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();

		try {
			if (PrepareDataFacade.bNeedGetNearStop(mRouteId)) {
				if (mRouteId.startsWith("syd")) {
					busNearStopInfo = PrepareDataHelper.downloadGTFSRouteVehicle(mRouteId, null);
				} else if (mRouteId.startsWith("wdc")) {
					busNearStopInfo = PrepareDataHelper.downloadWDCRouteVehicle(mRouteId);
				} else if (mRouteId.startsWith("edb")) {
					busNearStopInfo = PrepareDataHelper.downloadEDBRouteVehicle(mRouteId, null, null);
				} else if (mRouteId.startsWith("hon")) {
					busNearStopInfo = PrepareDataHelper.downloadHonRouteVehicle(mRouteId, null);
				} else if (mRouteId.startsWith("nyc")) {
					HashMap<String, Integer> stopIdArrivalTime = new HashMap<String, Integer>();
					HashMap<String, String> tripIdVehicle = new HashMap<String, String>();
					busNearStopInfo = PrepareDataHelper.downloadNYCRouteVehicle(mRouteId, stopIdArrivalTime, tripIdVehicle);
					mTripIdVehicle = tripIdVehicle;
					if (!Config.showNYCTripArrivalTimeFormat.isEmpty()) {
						if (mNYCStopIdArrivalTimeDownloaded) {
							mStopIdArrivalTime = downloadNYCStopIdArrivalTime(mRouteId);
						}
					}
				} else if (mRouteId.startsWith("cta")) {
					HashMap<String, Integer> stopIdArrivalTime = new HashMap<String, Integer>();
					HashMap<String, Integer> tripIdTravelTime = null;
					if (Config.bEnableUseCTATripTravelTime) {
						JSONArray busScheduleJsonArr = BusQueryFacade.getBusSchedule2(new String[] {mRouteId});
						tripIdTravelTime = setTravelTime(stopInfoList, busScheduleJsonArr, null);
					}
					busNearStopInfo = PrepareDataHelper.downloadCTARouteVehicle(mRouteId, stopIdArrivalTime, "" + mGoBack, tripIdTravelTime);
					mStopIdArrivalTime = stopIdArrivalTime;
				} else if (mRouteId.startsWith("ptl")) {
					busNearStopInfo = PrepareDataHelper.downloadPortlandRouteVehicle(mRouteId);
				} else {
					busNearStopInfo = mBadNearStopInfo ? null : PrepareDataFacade.getBusNearStop(mRouteId);
					if (busNearStopInfo == null) {
						busNearStopInfo = new HashMap<String, HashSet<String>>();

						try {
							mBadNearStopInfo = true;
						} catch (Exception e) {
						}
					}

					// smart guess next bus route
					if (busNearStopInfo != null && PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId)) {
						JSONArray jsonArr = null;
						synchronized (objSyncSchedule) {
							jsonArr = mjArrRouteSchedule;
						}
						PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, jsonArr, busNearStopInfo);
					}
				}
			}

			if (Config.isShowStaticScheduleRoute(mRouteId)) {
				try {
					String strArrivalTimeStamp = getArrivalTimeStamp();
					if (strArrivalTimeStamp != null && !strArrivalTimeStamp.isEmpty()) {
						if (!mPreScheduleTimeStamp.equals(strArrivalTimeStamp)) {
							parseSchedule(BusQueryFacade.getBusSchedule2(new String[] {mRouteId}, strArrivalTimeStamp));
							mPreScheduleTimeStamp = strArrivalTimeStamp;
						}
					}
				} catch (Exception e) {
				}
			}

			if ((mRouteId.startsWith("tch") && DownloadEstimateTime.downloadSourceTypeTch != 0 &&
				DownloadEstimateTime.downloadSourceTypeTch != 1 &&
				DownloadEstimateTime.downloadSourceTypeTch != 5 &&
				DownloadEstimateTime.downloadSourceTypeTch != 6 &&
				DownloadEstimateTime.downloadSourceTypeTch != 7)
				|| (mRouteId.startsWith("tao") && DownloadEstimateTime.downloadSourceTypeTao != 6 &&
				DownloadEstimateTime.downloadSourceTypeTao != 0 &&
				DownloadEstimateTime.downloadSourceTypeTao != 1 &&
				DownloadEstimateTime.downloadSourceTypeTao != 4 &&
				DownloadEstimateTime.downloadSourceTypeTao != 5) ||
				(mRouteId.startsWith("ksn") && DownloadEstimateTime.downloadSourceTypeKs != 5 && DownloadEstimateTime.downloadSourceTypeKs != 0 && DownloadEstimateTime.downloadSourceTypeKs != 1)) {
				PrepareDataFacade.getNextBusTime(mRouteId, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return busNearStopInfo;
	}




	public void setupTimerShowADS(){
		Timer timer = new Timer();
		timerAds listenAds = new timerAds();
		timer.schedule(listenAds, 50);
	}
	
	public void showADS() {
		// Adjust advertisement view layout
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, (LinearLayout)findViewById(R.id.llAdviewText));
		} catch (Exception e) {
		}

		if (Config.isShowADS(14) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
	  		// Initiate a generic request to load it with an ad
	  		AdView adView = (AdView)this.findViewById(R.id.adView);
	  		adView.loadAd(Config.getAdquest());
		} else {
			try {
				((RelativeLayout)findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			} catch (Exception e) {
			}		
			
			AdView adView = (AdView)this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}



	public HashMap<String, HashSet<String>> estimateNearestStop(ArrayList<BusLocationInfo> busLocationInfoList, ArrayList<StopInfo> stopInfoList) {
		HashMap<String, HashSet<String>> stopIdArrivalBus = new HashMap<String, HashSet<String>>();
		HashSet<String> hasBeenAnalyzed = new HashSet<String>();
		try {
			for (BusLocationInfo bli: busLocationInfoList) {
				if (hasBeenAnalyzed.contains(bli.plateNum)){
					continue;
				}
				hasBeenAnalyzed.add(bli.plateNum);
				String bliDirection = "" + bli.direction;
	
				double min = 999999999.0;
				String nearestStopId = "";
				for (StopInfo sti: stopInfoList) {
					boolean found = false;
					if (sti.routeId.startsWith("los")) {
						String direction = sti.stopId.substring(sti.stopId.length() - 1);
						if (direction.equals(bliDirection)) {
							found = true;
						}
					} else {
						String direction = sti.goBack;
						if (direction.equals(bliDirection)) {
							found = true;
						}
					}
					if (found) {
						double distance = GPSDistance.GetDistance(bli.lat, bli.log, sti.lat(), sti.log());
						if (distance < min) {
							min = distance;
							nearestStopId = sti.stopId;
						}
					}
				}
	
				if (!nearestStopId.isEmpty()) {
					HashSet<String> hasPlateNum = stopIdArrivalBus.get(nearestStopId);
					if (hasPlateNum == null) {
						hasPlateNum = new HashSet<String>();
						hasPlateNum.add(bli.plateNum);
						stopIdArrivalBus.put(nearestStopId, hasPlateNum);
					} else {
						hasPlateNum.add(bli.plateNum);
					}
				}
	
			}
		} catch (Exception e) {
		}

		return stopIdArrivalBus;
	}


	public void resetStopInfoArrivalTime() {
	    if ((!DownloadEstimateTime.isSupportedGFTSCity(mRouteId) &&
	        !mRouteId.startsWith("ptl") &&
	        !mRouteId.startsWith("sin") &&
	        !mRouteId.startsWith("lon") &&
	        !PrepareDataHelper.isLOSGroupCity(mRouteId) &&
	        !PrepareDataHelper.isNYCGroupCity(mRouteId) &&
	        !mRouteId.startsWith("bru") &&
	        !DownloadEstimateTime.isHKGroupCity(mRouteId) &&
	        !DownloadEstimateTime.isCTAGroupCity(mRouteId) &&
	        !DownloadEstimateTime.isOCTGroupCity(mRouteId) &&
	        !mRouteId.startsWith("bar") &&
	        !mRouteId.startsWith("wil") &&
	        !mRouteId.startsWith("ire") &&
	        !mRouteId.startsWith("lot")
	        )) {
	        return;
	    }
	    for (StopInfo stopInfo : stopInfoList) {
	        stopInfo.nameEng = "0";// reset
	    }
	}

	public String showSingaporeMRTSchedule(StopInfo stopInfo) {
	    String url = "";
	    try {

	        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
	        String arr[];
	        String destination = "";
	        if (stopInfo.goBack.equals("0")) {
	            arr = routeInfo.destination.split("##");
	            destination = arr[1];
	        } else {
	            arr = routeInfo.departure.split("##");
	            destination = arr[1];
	        }

	        arr = stopInfo.stopId.substring(3).split("_");
	        String stationCode = arr[0];
	        String trainCode = stopInfo.routeId.substring(3);
	        url = PrepareDataFacade.dec(1) +  "www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
	                + stationCode + "." + destination+ "." + trainCode + ".html";
	    } catch (Exception e) {
	    }
	    return url;
	}
}
