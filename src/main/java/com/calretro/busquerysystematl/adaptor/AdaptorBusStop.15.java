package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	StopInfo mClickedStopInfo;
	HashMap<String, Integer> mStopTravelTime= null;
	HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;
	HashMap<String, String> mTripIdVehicle = null;
	private CarInfo mFirstCarInfo = null;
	ArrayList<Marker> busLocationMarkers = null;
	public static Bitmap createDrawableFromView(Context context, View view) {
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
		    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		    view.buildDrawingCache();
		    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    view.draw(canvas);
		    return bitmap;
		} catch (Exception e) {
		}
		return null;
	}
	public void showBusLocationMarker(GoogleMap googleMap, ArrayList<BusLocationInfo> busLocationInfoList) {
	    try {
	    	
	    	if (busLocationMarkers != null) {
	    		for (Marker marker : busLocationMarkers) {
					marker.remove();
				}
	    	}
	    	busLocationMarkers = new ArrayList<Marker>();
	    	
	    	for (BusLocationInfo busLocationInfo : busLocationInfoList) {
				if (!(busLocationInfo.direction + "").equals(mClickedStopInfo.goBack)) {
					continue;
				}
				MarkerOptions busLocationMarkerOptions = new MarkerOptions();
				busLocationMarkerOptions.position(new LatLng(busLocationInfo.lat, busLocationInfo.log));
				busLocationMarkerOptions.snippet(busLocationInfo.plateNum);
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				View vBusLocation = inflater.inflate(R.layout.map_icon_buslocation, null);
				TextView tvBusLocationPlatenum = (TextView) vBusLocation.findViewById(R.id.tvBusLocationPlatenum);
				tvBusLocationPlatenum.setText(busLocationInfo.plateNum);
				tvBusLocationPlatenum.setTextColor(Color.parseColor("#32001f"));
				tvBusLocationPlatenum.setBackgroundColor(Color.parseColor("#FFCA33"));
				ImageView ivBusLocationIcon = (ImageView) vBusLocation.findViewById(R.id.ivBusLocationIcon);
				
				int azimuth = 0;
				try {
					if (!busLocationInfo.azimuth.isEmpty()) {
						azimuth = (int) Double.parseDouble(busLocationInfo.azimuth);
					}
				} catch (Exception e) {
				}
				
				ivBusLocationIcon.setImageResource(NearbyAPI.getDrawable(busLocationInfo.azimuth, new int[]{R.drawable.carlow4890, R.drawable.carlow4890}));
				Bitmap bitmap = createDrawableFromView(mContext, vBusLocation);
				busLocationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).rotation(azimuth);
				Marker busLocationMarker = googleMap.addMarker(busLocationMarkerOptions);
				busLocationMarker.setZIndex(Float.MAX_VALUE);
				busLocationMarkers.add(busLocationMarker);
	    	}
	    } catch (Exception e) {
		}
	}
	public static String formatNextBusInfoClickStop(StopInfo stopInfo, String language) {
		String formatString = "";
		try {
			String goBackDestination = ShowDetailInfo.getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, false);
			String arrivalTime = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
			if (stopInfo.estimateTime == -98 && stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
				arrivalTime = stopInfo.platform;
			}
			formatString = goBackDestination;
			formatString+="&nbsp;<big>⟳</big>";
			formatString+="<br><font color=\"#99ff99\">●</font><b><big>" + arrivalTime + "</big></b>";
			String plateNum = "";
			String[] platenumStatus = getNextBusInfo(stopInfo.plateNum);
			plateNum = platenumStatus[0];
			String nextBusInfo = platenumStatus[1];
			String firstBus = "", secondBus = "";
			if (nextBusInfo != null && !nextBusInfo.isEmpty()) {
				String[] arr = nextBusInfo.split("@@");
				for (int count = 0; count < 2; count++) {
					if (count < arr.length) {
						String[] val = arr[count].split("@");
						if (val.length >= 2) {
							if (plateNum == null || plateNum.contains(val[0])) {
								if (count == 0) {
									firstBus = formatNextBusString(language, "", val[1]);
								} else {
									secondBus = formatNextBusString(language, "", val[1]);
								}
							}
						}
					}
				}
				if (!firstBus.isEmpty()) {
					formatString+="&nbsp;&nbsp;<font color=\"#99ff99\"></font><b>" + firstBus + "</b>";
				}
				if (!secondBus.isEmpty()) {
					formatString+="&nbsp;&nbsp;<font color=\"#99ff99\"></font><b>" + secondBus + "</b>";
				}
			}
		} catch (Exception e) {
		}
		return formatString;
	}
	public String horizontalPlatform(StopInfo stopInfo) {
		String platform = stopInfo.platform;
		try {
			if (stopInfo.routeId.startsWith("hk")) {
				platform = platform.replaceAll("<big>(\\d+)</big>", "<big><big>$1</big></big>");
				platform = platform.replaceAll("(\\d+)分", "<big>$1</big>分");
				platform = platform.replaceAll("(\\d+) ?m", "<big>$1</big> m");
			} else if (stopInfo.routeId.startsWith("sin")) {
				String[] platformArr = platform.split("<br>");
				int currentIndex = 0;
				String newPlatform = "";
				for (; currentIndex < platformArr.length; currentIndex++) {
					if (platformArr[currentIndex].contains("●")) {
						break;
					}
					if (!newPlatform.isEmpty()) {
						newPlatform+="<br>";
					}
					newPlatform+=platformArr[currentIndex];
				}
				int calNextBus = 0;
				for (int count = currentIndex; count < platformArr.length; count++) {
					if (count == currentIndex) {
						if (!newPlatform.isEmpty()) {
							newPlatform+="<br>";
						}
					}
					if (calNextBus > 0) {
						newPlatform+="&nbsp;";
					}
					if (calNextBus == 0 && platformArr[count].contains("●")) {
						platformArr[count] = platformArr[count].replaceAll("(<big>\\d+<\\/big>)", "<big>$1</big>");
					}
					if (calNextBus > 0 && platformArr[count].contains("●")) {
						platformArr[count] = platformArr[count].replaceAll("<b>(\\d+)</b>", "<b><big>$1</big></b>");
					}
					newPlatform+=platformArr[count];
					
					calNextBus++;
				}
				platform = newPlatform.replaceAll("\\(.*?\\)", "");
				if (mLanguage.toLowerCase().contains("en")) {
					platform =  platform.replaceAll("min", "m").replaceAll("sec", "s");
					platform =  platform.replaceAll("分", "m").replaceAll("秒", "s");
				} else {
					platform =  platform.replaceAll("min", "分").replaceAll("sec", "秒");
				}
			}
		} catch (Exception e) {
		}
		return platform;
	}
	public void removeFromQueuedStopInfoList(StopInfo stopinfo) {
		try {
			int count = 0;
			for (count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo testStopInfo = queuedStopInfoList.get(count);
				if (testStopInfo.stopId.equals(stopinfo.stopId) && testStopInfo.routeId.equals(stopinfo.routeId)) {
					queuedStopInfoList.remove(count);
					count--;
				}
			}
		} catch (Exception e) {
		}
	}
	public void addToQueuedStopInfoList(StopInfo testStopInfo) {
		try {
			int count = 0;
			boolean exist = false;
			for (count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo stopinfo = queuedStopInfoList.get(count);
				if (stopinfo.stopId.equals(testStopInfo.stopId) && stopinfo.routeId.equals(testStopInfo.routeId)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				queuedStopInfoList.add(testStopInfo);
			}
		} catch (Exception e) {
		}
	}
	public void downloadQueuedStopInfoList() {
		try {
			HashSet<String> routeIdList = new HashSet<String>();
			for (int count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo testStopInfo = queuedStopInfoList.get(count);
				routeIdList.add(DownloadEstimateTime.downloadQueueId(testStopInfo));
			}
			if (routeIdList.size() > 0) {
				Config.downloadEstimateTime.addRouteIdToQueue(routeIdList);
			}
		} catch (Exception e) {
		}
	}
	Dialog dialogDateList;
	String specificPlateNum = "";
	ArrayList<Integer> specificDateIndexList = new ArrayList<Integer>();
	public void showCarLog(String routeId, String plateNumAndDates) {
		try {
			String[] plateNumAndDatesArr = plateNumAndDates.split("@");
			if (plateNumAndDatesArr.length < 2) {
				return;
			}
			specificPlateNum = plateNumAndDatesArr[0];
			String specificDate = plateNumAndDatesArr[1];
			mFirstCarInfo = null;
			specificDateIndexList = new ArrayList<Integer>();
			for (int count = 0; count < 8; count++) {
				if (specificDate.contains(getDate(count))) {
					specificDateIndexList.add(count);
				}
			}
			int defaultDay = 0;
			for (int count = 0; count < 8; count++) {
				if (specificDate.contains(getDate(count))) {
					defaultDay = count;
					break;
				}
			}
			new loadCarInfoTask(routeId, specificPlateNum, defaultDay,null, null).execute();
		} catch (Exception e) {
		}
	}
	public void showPlateNum(StopInfo stopInfo, String plateNum) {
		try {
			String cityId = null;
			if (Config.cityId == null) {
				cityId = null;
			} else {
				cityId = Config.cityId.get(0);
			}
			if (cityId == null) {
				return;
			}
			String routeId = stopInfo.routeId;
			if (routeId.startsWith("sfm") || routeId.startsWith("los") ||
					(DownloadEstimateTime.isSupportedGFTSCity(routeId) && !Pd.isSupportTripTravelTime(routeId)) ||
					routeId.startsWith("hkm") || routeId.startsWith("syd")
					|| routeId.startsWith("act")
					|| routeId.startsWith("lat")
					|| routeId.startsWith("sct")
					|| routeId.startsWith("sep")) {
				carTracking(stopInfo.routeId, plateNum);
			} else if (routeId.startsWith("ttc") ||
					cityId.equals("edb") || cityId.equals("lon")
					|| Pd.isSupportTripTravelTime(routeId)
					|| cityId.equals("tpe") || cityId.equals("kee") || cityId.equals("tao") || cityId.equals("hsn") || cityId.equals("tch") || cityId.equals("tan")
					|| cityId.equals("ksn") || cityId.equals("yil")
					|| cityId.equals("kin") || cityId.equals("int")
					|| cityId.equals("any")
					|| cityId.equals("twn")
					) {
				new loadCarInfoTask(stopInfo.routeId, plateNum, 0, mStopTravelTime, stopInfo.stopId).execute();
			}
		} catch (Exception e) {
		}
	}
	public void showDateList(String title, ArrayList<String> dateList, OnItemClickListener onItemClickListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adaptorStopScheduleArrivalTime = new AdaptorStopScheduleChoiceOne(activity, mContext, dateList, mLanguage);
			adaptorStopScheduleArrivalTime.setVisibleArray(specificDateIndexList);
			adaptorStopScheduleArrivalTime.setLarger(true);
			
			View layoutView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(layoutView);
			ListView lvStopScheduleArrivalTimeList = (ListView) layoutView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(adaptorStopScheduleArrivalTime);
			lvStopScheduleArrivalTimeList.setOnItemClickListener(onItemClickListener);
			
			View customDialogTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout layoutCustomDialogTitle = (LinearLayout) customDialogTitle.findViewById(R.id.layoutCustomDialogTitle);
			layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle = (TextView) customDialogTitle.findViewById(R.id.tvCustomTitle);
			tvCustomTitle.setText(title);
			builder.setCustomTitle(customDialogTitle);
			dialogDateList = builder.show();
			tvCustomTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogDateList.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}
	
	public void showMoreCarLog(final OnItemClickListener onItemClickListener) {
		try {
			final ArrayList<String> dateList = new ArrayList<String>();
			for (int count = 0; count < Config.carLogHistoryDays; count++) {
				dateList.add(getDate(count) + " (" +getWeekday(count) + ")");
			}
			String title = Translation.translation(mLanguage, "請選擇一個日期", "Select a date");
			showDateList(title, dateList, onItemClickListener);
		} catch (Exception e) {
		}
	}
	public HashMap<String, Integer> getVehicleStopIdArrivalTime(String routeId, String targetPlateNum) {
		try {
			if (routeId.startsWith("nyc") && !Config.showNYCTripArrivalTimeFormat.isEmpty()) {
				// wait up to two seconds for the trip arrival times to be loaded
				if (mTripIdStopIdArrivalTime == null || mTripIdStopIdArrivalTime.size() == 0) {
					for (int i = 0; i < 2000; i+=100) {
						try {
							if (mTripIdStopIdArrivalTime != null && mTripIdStopIdArrivalTime.size() > 0) {
								break;
							}
							Thread.sleep(100);
						} catch (Exception e) {
							break;
						}
					}
				}
			}
			if (mTripIdVehicle == null || mTripIdVehicle.size() == 0
					|| mTripIdStopIdArrivalTime == null || mTripIdStopIdArrivalTime.size() == 0) {
				return null;
			}
			HashMap<String, Integer> returnValue = new HashMap<String, Integer>();
			
			String combineRouteId = routeId.substring(0, 3);
			for (Iterator<String> iterator = mTripIdVehicle.keySet().iterator(); iterator.hasNext();) {
				String tripId = iterator.next();
				String vehicle = mTripIdVehicle.get(tripId);
				if (!targetPlateNum.equals(vehicle)) {
					continue;
				}
				HashMap<String, Integer> stopIdArrivalTime = mTripIdStopIdArrivalTime.get(tripId);
				if (stopIdArrivalTime == null) {
					continue;
				}
				for (Iterator<String> iteratorStopId = stopIdArrivalTime.keySet().iterator(); iteratorStopId
						.hasNext();) {
					String stopId = iteratorStopId.next();
					Integer arrivalTime = stopIdArrivalTime.get(stopId);
					returnValue.put(combineRouteId+stopId, arrivalTime);
				}
				if (returnValue.size() == 0) {
					return null;
				}
				returnValue.put("FULLTRIP", 1);
				return returnValue;
			}
		} catch (Exception e) {
		}
		return null;
	}	
	ArrayList<StopInfo>  queuedStopInfoList = null;
	String mLanguage;
	Activity activity;
	Context mContext;
	String pureCTB = "";
	public String composePureCTB(String routeId) {
		if (pureCTB.isEmpty()) {
			return routeId;
		}
		String[] routeIdArr = routeId.split("&");
		if (routeIdArr.length == 3) {
			return routeIdArr[0] + pureCTB + "&" + routeIdArr[1] + routeIdArr[2];
		}
		return routeId;
	}
	public HashMap<String, StopInfo> composeNearStopInfo(String routeId) {
		HashMap<String, StopInfo> nearStopInfo = new HashMap<String, StopInfo>();
		try {
			if (!RouteStopActivity.isTaiwanCity(routeId)) {
				return nearStopInfo;
			}
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			Util.refreshArrivalTime(stopInfoList);
			if (routeId.startsWith("ntp") || routeId.startsWith("tpe") || routeId.startsWith("edb") || routeId.startsWith("hon") || routeId.startsWith("nyc")
					|| routeId.startsWith("syd")) {
				HashMap<String, HashSet<String>> busNearStopInfo = ShowDetailInfo.getBusNearStopInfo(routeId);
				if (busNearStopInfo == null) {
					return nearStopInfo;
				}
				for (Iterator<String> iterator = busNearStopInfo.keySet().iterator(); iterator.hasNext();) {
					String stopId = iterator.next();
					StopInfo stopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, stopId);
					if (stopInfo == null) {
						continue;
					}
					int index = BasicMapDemoActivity.getStopInfoIndex(stopInfoList, stopInfo);
					for (String nearStopId : busNearStopInfo.get(stopId)) {
						stopInfo = BasicMapDemoActivity.checkNextStopInfo(stopInfoList, index, stopInfo, nearStopId, busNearStopInfo);
						nearStopInfo.put(nearStopId, stopInfo);
					}
				}
			} else if (BasicMapDemoActivity.isUseEstimateTimePlateNum(routeId)) {
				HashMap<String, HashSet<String>> nearStopInfoPlateNumList = new HashMap<String, HashSet<String>>();
				for (int count = 0; count < 2; count++) {
					for (StopInfo stopInfo : stopInfoList) {
						if (stopInfo.plateNum == null || stopInfo.plateNum.isEmpty()) {
							continue;
						}
						String[] platenumStatus = getNextBusInfo(stopInfo.plateNum);
						if (platenumStatus == null) {
							continue;
						}
						String plateNum = platenumStatus[0];
						if (plateNum == null) {
							continue;
						}
						String[] plateNumArr = plateNum.split("\n");
						if (count == 0) {
							nearStopInfoPlateNumList.put(stopInfo.stopId, new HashSet<String>(Arrays.asList(plateNumArr)));
						} else {
							int index = BasicMapDemoActivity.getStopInfoIndex(stopInfoList, stopInfo);
							for (String nearPlateNum : plateNumArr) {
								nearPlateNum = nearPlateNum.replace("@@", "");
								stopInfo = BasicMapDemoActivity.checkNextStopInfo(stopInfoList, index, stopInfo, nearPlateNum, nearStopInfoPlateNumList);
								nearStopInfo.put(nearPlateNum, stopInfo);
							}
						}
					}
				}
			}
				
		} catch (Exception e) {
		}
		return nearStopInfo;	
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	public void showItemArrivalTime(StopInfo testStopInfo, ViewHolder finalHolder, boolean  showList) {
   	}
	private class DownloadNYCBusEstimateTime extends AsyncTask<Void,Void, Boolean> {
		ViewHolder mHolder;
		StopInfo mStopInfo;
		String mGFTSStopSchedule = "";
		String mRouteIdStopLocationId;
		ArrayList<StopArrivalTime> mStopArrivalTime;
		int mGetScheduleType;
		String mStopSchedule = "";
	}
	public class ViewHolder {
		LinearLayout mAdaptor;
		TextView mStopNameHead;
		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1, mTvNextBusInfo2;
		TextView mSeqCircle;
		StopInfo item;
		TextView mBufferEnd, mBufferStart;
		TextView mStopName;
		TextView mArrivalTime;
		ProgressBar mArrivalTimePb;
		TextView mPlateNum;
		ImageView mArrivalTimeImg;
		ImageView mArrivalTimeImgLine;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;
		RelativeLayout mArrivalTimeTvLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		TextView mStopNo;
		TextView mPlatform;
		LinearLayout mllParentArrivalTime;
		RelativeLayout mllArrivalTime;
		RelativeLayout mllLinkedLine;
		ImageView mImgLinkedLine;
		ImageButton mFavorite;
		ImageButton mRefresh;
		ImageButton mShowSchedule;
		TextView mAdditionalMsg;
		TextView mRouteStopFareSection;
		boolean bHasMRTFareInfo;
	}
}
