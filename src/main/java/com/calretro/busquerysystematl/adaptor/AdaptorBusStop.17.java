package com.calretro.busquerysystematl.adaptor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	ProgressDialog barProgressDialog;
	public ArrayList<StopInfo> fullStopInfoList;
	StopInfo mClickedStopInfo;
	TextView tvBottomHint;
	HashMap<String, String> mDirHasArrivalTime = null;
	ArrayList<String> mScheduleMsg = null;
	String stopScheduleDate = "";
	GoogleMap mMap = null;
	RouteStopActivity parentRouteStopActivity = null;
	HashMap<String, Integer> mStopTravelTime = null;
	private CarInfo mFirstCarInfo = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	Object objTravelTime = new Object();
	boolean mDownloadingHkRealtime = false;
	ArrayList<BusLocationInfo> mBusLocationInfo = null;
	String pureCTB = "";
	String mLanguage;
	Context mContext;

	private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray> {
		String mRouteId;
		String mArrivalTime;
		String mVehicle;
		String mDirection;
		int mShowDepartureSchedule;
		
		public loadStopScheduleTask(String routeId, String arrivalTime, String dir, int showDepartureSchedule) {
			mRouteId = routeId;
			String ss[] = arrivalTime.split("@");
			mArrivalTime = ss[0];
			mVehicle = "";
			if ( ss.length > 1 ) {
				mVehicle = "@" + ss[1];
			}
			mDirection = dir;
			mShowDepartureSchedule = showDepartureSchedule;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected JSONArray doInBackground(String... params) {
			try {
				String[] routeIds = new String[1];
				routeIds[0] = mRouteId;
				String status = getWeekDay(stopScheduleDate);
				if ( mArrivalTime == null ) mArrivalTime = "lastbus";

				String statusbydir = null;
				if ( mDirHasArrivalTime != null )
					statusbydir = mDirHasArrivalTime.get(mDirection);
				if ( statusbydir != null && statusbydir.equals("2") )
					status = "*";
				
				JSONArray arrayAllBusStop;
				if ( mRouteId.startsWith("wil") ) {
			        GetWillingtonBusData willData = new GetWillingtonBusData();
			        String scheduleJson = willData.downloadSchedule(mRouteId, stopScheduleDate, mArrivalTime, 0);
			        arrayAllBusStop = new JSONArray(scheduleJson);
				} else {
					arrayAllBusStop = BusQueryFacade.getBusSchedule(routeIds, mArrivalTime + mVehicle, status, stopScheduleDate.replace("-", ""), Config.sn);
				}
				return arrayAllBusStop;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(JSONArray arrayAllBusStop) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				ArrayList<String> getFirstTime = new ArrayList<String>();
				HashMap<String, String> result = new HashMap<String, String>();
				for (int i = 0; i < arrayAllBusStop.length(); i++) {
					JSONObject jsonobject = arrayAllBusStop.getJSONObject(i);
			    	String dir = jsonobject.get("d").toString();
			    	if ( dir.equals("0") ) {
			    		boolean hasDelayIcon = jsonobject.has("cm");
			    		boolean hasDelayMsg = jsonobject.has("em");
			    		String cm = hasDelayIcon?jsonobject.getString("cm"):"";
			    		String em = hasDelayMsg?jsonobject.getString("em"):"";
			    		
			    		mScheduleMsg = new ArrayList<String>();
			    		mScheduleMsg.add(cm);
			    		mScheduleMsg.add(em);
			    	}
			    	if ( dir.equals(mDirection) ) {
			    		JSONArray stopSchedule = jsonobject.getJSONArray("s");
			    		for (int j = 0; j < stopSchedule.length(); j++) {
			    			JSONObject scheduleObj = stopSchedule.getJSONObject(j);
			    			try {
				    			if ( DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId) ) {
				    				String stopArrivalTime = scheduleObj.getString("t");
					    			int stopSeq = scheduleObj.getInt("s");
					    			String stopName = scheduleObj.getString("n");
					    			try {
					    				String stopNameHint = String.format("%03d", stopSeq) + "@@" + stopName;
						    			result.put(stopNameHint, stopArrivalTime);
						    			continue;
					    			} catch (Exception e) {
					    			}
				    			}
			    			} catch (Exception e) {
			    			}
			    			String stopArrivalTime = scheduleObj.getString("t");
			    			if ( scheduleObj.has("i") ) {
			    				String plateNum = scheduleObj.getString("i");
			    				getFirstTime.add(plateNum + "@" + stopArrivalTime);
			    				if ( result.get(plateNum) != null ) {
			    					plateNum += "_1";
			    				}
				    			result.put(plateNum, stopArrivalTime);
			    			}
				    	}
			    	}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime, result, getFirstTime, mShowDepartureSchedule);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
		String mRouteId;
		String mStopName;
		int mPosition;
		
		public loadMRTFareInfoTask(String routeId, String stopName, int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
			try {
				String searchStopName = mStopName;
				if ( Config.isGetOnOffFareCity(mRouteId) ) {
					String stopNameSplit[] = searchStopName.split(":");
					return BusQueryFacade.getCityBusFare(mRouteId, stopNameSplit[0], stopNameSplit[1], mLanguage);
				}else if ( mRouteId.startsWith("smr") ) {
					// the stop name is used as given
				} else if ( Config.isIntercityFareCity(mRouteId) ) {
					searchStopName = findStopNameSrcByStopName(mRouteId, mStopName);
					if ( searchStopName == null ) {
						searchStopName = mStopName;
					}
				} else if ( !mRouteId.startsWith("hk") ) {
					String stopNameSplit[] = mStopName.split(" ");
					if ( stopNameSplit.length == 2 ) 
						searchStopName = stopNameSplit[1];
				}else {
					String stopNameSplit[] = mStopName.split(" : ");
					if ( stopNameSplit.length == 2 ) {
						searchStopName = stopNameSplit[1];
						int stopSeq = Integer.parseInt(stopNameSplit[0].trim());
						String replaceStopName = findStopNameSrcBySeq(mRouteId, stopSeq);
						if ( replaceStopName != null ) {
							searchStopName = replaceStopName;
						}
					}
				}
				return BusQueryFacade.getMRTFare(mRouteId.substring(0, 3), searchStopName, mRouteId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(HashMap<String, ArrayList<String>> fareInfo) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showMRTFareInfoDetail(mRouteId, mStopName, fareInfo, mPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		String mRouteId;
		String mPlateNum;
		String clickedStopId;
		int mDateIndex;
		
		public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String clickedStopId) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
			this.clickedStopId = clickedStopId;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected JSONObject doInBackground(String... params) {
			try {
				if ( mRouteId.startsWith("ttc") || mRouteId.startsWith("edb") || PrepareDataHelper.isSupportTripTravelTime(mRouteId) || mRouteId.startsWith("lon")) {
					String strJSON = "{\"l\":[],\"n\":0,\"p\":\"" + mPlateNum + "\"" + ",\"car\":[]}";
					
					mStopTravelTime = getVehicleStopIdArrivalTime(mRouteId, mPlateNum);
					if ( mStopTravelTime == null ) {
						JSONArray data = new JSONArray();
						if ( mRouteId.startsWith("edb") )
							data = BusQueryFacade.getBusSchedule2(new String[] {mRouteId}, true);
						else
							data = BusQueryFacade.getBusSchedule2(new String[] {mRouteId});
						mStopTravelTime = RouteStopActivity.setTravelTime(fullStopInfoList, data, null);
					}
					if(Config.bEnableGTFSCarLog)
						return mFirstCarInfo != null?BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo):BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
					else
						return new JSONObject(strJSON);
				}else {
					//wait mStopTravelTime not null
					int totalTime = 0;
					while( true ) {
						boolean bWait = true;
						try {
							synchronized(objTravelTime) {
								if ( mStopTravelTime != null ) {
									bWait = false;
								}
							}
						}catch(Exception e ) {
							break;
						}
						if ( bWait && totalTime <= 2000 ) {
							try {
								Thread.sleep(100);
								totalTime += 100;
							}catch(Exception e) {
								break;
							}
						}else
							break;
					}
					return mFirstCarInfo != null?BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo):BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(JSONObject carInfo) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showCarInfo(mRouteId, mPlateNum, carInfo, mDateIndex, mStopTravelTime, clickedStopId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;
		
		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showCarLog(mRouteId, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;
		
		public loadStopArrivalTimeTask(String routeId, String stopId, String date) {
			mRouteId = routeId;
			mStopId = stopId;
			mDate = date;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected ArrayList<String> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());
			} catch (Exception e) {
			}
			
			return null;
		}
		
		protected void onPostExecute(ArrayList<String> result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
				if ( adaptorStopArrivalTimeList != null ) {
					if ( result == null )
						result = new ArrayList<String>();
					if ( result.size() > 0 ) {
						tvBottomHint.setText(Translation.translation(mLanguage, "點到站時間，看整趟行程和行車時間", "Click arrival time for showing trips."));
						tvBottomHint.setGravity(Gravity.RIGHT);						
					}
					adaptorStopArrivalTimeList.setData(result);
					adaptorStopArrivalTimeList.notifyDataSetChanged();
				}
			} catch (Exception e) {}
		}
	}
	
	public class timerDownloadBusLocation extends TimerTask {
		public timerDownloadBusLocation() {
		}
		
		@Override
		public void run() {
			try {
				if ( mMap != null ) {
					ArrayList<BusLocationInfo> buslocation = PrepareDataFacade.getBusLocation(mClickedStopInfo.routeId);
					if ( buslocation == null ) {
						buslocation = new ArrayList<BusLocationInfo>();
					}
					mBusLocationInfo = buslocation;
					parentRouteStopActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBusLocationMarker(mMap, mBusLocationInfo);
						}
			    	});
				}
			} catch(Exception e) {
			}
		}
		
	}
	
	private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String> {
		StopInfo mStopInfo;
		Button mClickedButton;
		ViewHolder mViewHolder;
		@Override
		protected void onPreExecute() {
			mDownloadingHkRealtime = true;
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stopInfo) {
			mStopInfo = stopInfo;
			mClickedButton = clickedButton;
			mViewHolder = viewHolder;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				return getEstimateTimeString(mStopInfo, mLanguage, true, pureCTB);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				if ( mViewHolder != null ) {
					clickStop(mViewHolder, mStopInfo, result);
				}else
					mClickedButton.setText(Html.fromHtml(result));
				mDownloadingHkRealtime = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class ClickStopFunction {
		boolean bEnabled = false;
		String tag;
		Integer id;
		String title;
		Integer drawable;
		View.OnClickListener clickFunc;
		
		public ClickStopFunction(String tag, Integer id, String title, Integer drawable, View.OnClickListener clickFunc) {
			this.tag = tag;
			this.id = id;
			this.title = title;
			this.drawable = drawable;
			this.clickFunc = clickFunc;
		}
	}
}
