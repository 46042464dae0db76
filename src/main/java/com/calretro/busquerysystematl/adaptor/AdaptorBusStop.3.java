package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.LowFloorBus;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	Context mContext;
	String mLanguage;
	Activity activity;
	public ArrayList<StopInfo> fullStopInfoList;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> mNextBusTime = null;
	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	public ArrayList<String> nearStopLocationId;
	public HashMap<String, String> favoriteStop;
	int mRecentFontIndex = 0;
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;
	String mGoBack = null;
	String mHkSchedule = null;
	HashMap<String, ArrayList<String>> mAllSchedule = null;
	HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;
	HashMap<String, String> mHasCarInfo = null;
	EstimatedDepart mEstimatedDepart = null;
	boolean bShowEstimatedDepart = false;
	String mRouteEvent;
	RouteStopActivity parentRouteStopActivity = null;
	boolean mShowHorizontal = false;
	int selectedStop = -1;
	boolean bShowTravelTime = false;
	String bHasPlateNumFlag = null;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, Integer> mStopIdArrivalTime = null;
	public String mNoCarInfoMsg = null;
	int minD1Seq = 1;
	int minD0Seq = 1;
	Object objTravelTime = new Object();
	Integer miTimeZone = null;
	View.OnClickListener clickPlateNum;

	String secondHighlightStopName = null;
	String pureCTB = "";
	public void setPureCTB(String pureCTBFlag) {
		this.pureCTB = ("");
		if(pureCTBFlag!=null && pureCTBFlag.equals("1")){
			this.pureCTB = "@@"+pureCTBFlag;
		}
	}

	public void readFavoriteStop() {
		favoriteStop = FavoriteStop.readFavoriteStop(); 
	}
	public void setFullStopInfoList(ArrayList<StopInfo> theStopInfoList) {
		 this.fullStopInfoList = theStopInfoList;
	}

	public void setData(ArrayList<StopInfo> theStopInfoList, ArrayList<String> nearStopLocationId, String goBack, HashMap<String, HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> RouteFareBuffer, String lastUpdateTime) {
		this.nearStopLocationId = nearStopLocationId;
		mBusNearStopInfo = null;
		mRouteFareBuffer = RouteFareBuffer;
		if (busNearStopInfo != null) {
			mBusNearStopInfo = (HashMap<String, HashSet<String>>) busNearStopInfo.clone();
		}

		this.stopInfoList = new ArrayList<StopInfo>();

		// create stopinfolist from all stopInfoList
		minD1Seq = 99999;
		minD0Seq = 99999;
		String tmproutename = "";
		for (int i = 0; i < theStopInfoList.size(); ++i) {
			final StopInfo stopInfo = theStopInfoList.get(i);
			if (goBack.isEmpty() || stopInfo.goBack.equals(goBack)) {
				this.stopInfoList.add(stopInfo);
			}
			tmproutename = stopInfo.routeId;
			String tmpgoback = stopInfo.goBack;
			if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < minD1Seq) {
				minD1Seq = stopInfo.sequenceNo;
			}
			if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo < minD0Seq) {
				minD0Seq = stopInfo.sequenceNo;
			}
		}

		// remove dup plateNum for nyc
		String tmpPlateNum = "";
		for (int idx = 0; idx < this.stopInfoList.size(); ++idx) {
			final StopInfo stopInfoData = this.stopInfoList.get(idx);
			if (Pd.isNYCGroupCity(stopInfoData.routeId) || stopInfoData.routeId.startsWith("nyc")) {
				if (stopInfoData.plateNum != null) {
					String[] plateNumberArray = stopInfoData.plateNum.split("@");
					if (plateNumberArray.length==2&& ((plateNumberArray[0].equals(tmpPlateNum)))) {
						stopInfoData.plateNum = null;
					}
					else if(plateNumberArray.length==2){
						tmpPlateNum =plateNumberArray[0];
						stopInfoData.plateNum = plateNumberArray[0];
					}
				}
			}
		}

		// add operator info
		try {
			if (Config.bShowOperatorInfo && !tmproutename.isEmpty() && !mShowHorizontal) {
				String operatorInfo = LowFloorBus.getOperatorInfo(tmproutename, mLanguage);
				if (operatorInfo != null && !operatorInfo.isEmpty()) {
					String[] operatorInfoArry = operatorInfo.split("&&");
					for (int idx = 0; idx < operatorInfoArry.length; ++idx) {
						String[] operatorInfoArry2 = operatorInfoArry[idx].split("\\^");
						String name="";
						String tel="";
						String licence="";
						name = operatorInfoArry2[0];
						if(operatorInfoArry2.length>1){
							tel = operatorInfoArry2[1];
						}
						if(operatorInfoArry2.length>2){
							licence = operatorInfoArry2[2];
						}
						StopInfo stopInfoData = new StopInfo("OPERATOR", name, tel, licence, 0, 0, "","");
						this.stopInfoList.add(stopInfoData);
					}
				}
			}
			if (mRouteEvent!=null&&!mRouteEvent.isEmpty()){
				StopInfo stopInfoData = new StopInfo("ROUTEEVENT", mRouteEvent, "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
			}
		} catch (Exception e) {
		}
		
		
		// add driving Logs
		try {
			if (Config.bRouteStopShowDrivingLog && !mShowHorizontal) {
				if (RouteStopActivity.isTaiwanCity(parentRouteStopActivity.mRouteId)){
				StopInfo stopInfoData = new StopInfo("DRIVINGLOG", "", "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
					
				}
			}
		} catch (Exception e) {
		}

		mNextBusTime = null;
		setEstimatedDepart(lastUpdateTime);

	}

	public void setRouteEvent(String routeEvent) {
		this.mRouteEvent = routeEvent;
		try {
			if (this.mRouteEvent!=null&&!this.mRouteEvent.isEmpty()){
				StopInfo stopInfoData = new StopInfo("ROUTEEVENT", this.mRouteEvent, "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
			}
		} catch (Exception e) {
		}
	}
	
	public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
		mBusNearStopInfo = busNearStopInfo;
	}
	
	public void setShowTravelime(boolean showTravelTime) {
		this.bShowTravelTime = showTravelTime;
	}

	public void setStopTravelTime(HashMap<String, Integer> stopTravelTime) {
		synchronized (objTravelTime) {
			this.mStopTravelTime = stopTravelTime;
		}
	}
	
	public void setSecondHightStopName(String stopName) {
		secondHighlightStopName = stopName; 
	}

	public void setNextBusTime(ArrayList<String> nextBusTime) {
		mNextBusTime = (ArrayList<String>) nextBusTime.clone();
	}

	public String getHasPlateNumFlag() {
		return bHasPlateNumFlag;
	}
	
	public void setNoCarInfoMsg(String msg) {
		mNoCarInfoMsg = msg;
	}

	public void setAllSchedule(HashMap<String, ArrayList<String>> allSchedule, HashMap<String, String> dirHasArrivalTime, String hkSchedule , HashMap<String, String> hasStopSchedule,HashMap<String, String> hasCarInfo, HashMap<String, Integer> stopTravelTime, HashMap<String, ArrayList<String>> allVehicleInfo, Integer tzSecond) {
		synchronized (objTravelTime) {
			mAllSchedule = allSchedule;
			mDirHasArrivalTime = dirHasArrivalTime;
			mHkSchedule = hkSchedule;
			mHasStopSchedule = hasStopSchedule;
			mHasCarInfo = hasCarInfo;
			mStopTravelTime = stopTravelTime;
			mAllVehicleInfo = allVehicleInfo;
			miTimeZone = tzSecond;
		}
	}

	public void setEstimatedDepart(String lastUpdateTime) {
		mEstimatedDepart = new EstimatedDepart(lastUpdateTime);
		if (bShowEstimatedDepart) {
			mEstimatedDepart.setEstimatedDepartTime(mLanguage,mGoBack,stopInfoList, mBusNearStopInfo);
		}
	}

	
	public ArrayList<StopInfo> getStopInfoList() {
		return this.stopInfoList;
	}

	@Override
	public int getCount() {
		return this.stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.stopInfoList.get(position);
	}

	public boolean isInFareBuffer(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo >= tmpfaredata.start && stopInfo.sequenceNo <= tmpfaredata.end) {
				return true;
			}
		}
		return false;
	}

	public boolean isInFareBufferStart(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo == tmpfaredata.start) {
				return true;
			}
		}
		return false;
	}

	public boolean isInFareBufferEnd(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo == tmpfaredata.end) {
				return true;
			}
		}
		return false;
	}

	public int toPixel(Context c, int dp) {
		return (int) ((c.getResources().getDisplayMetrics().density) * (float) dp);
	}

	public void setSelected(int id) {
		selectedStop = id;
	}

	// split next bus info at "<>" into its plate part and the remaining part
	public static String[] getNextBusInfo(String nextbusinfo) {
		String[] retStr = new String[2];
		retStr[0] = nextbusinfo;
		retStr[1] = null;
		try{
			if (nextbusinfo != null && nextbusinfo.contains("<>")) {
				int pos = nextbusinfo.indexOf("<>");
				if(pos>0) {
					retStr[1] = nextbusinfo.substring(pos+2);
					retStr[0] = nextbusinfo.substring(0, pos);
					if(retStr[0].equals("null")) {
						retStr[0] = null;
					}
				}
			}
			
		} catch (Exception e) {
			
		}
		
		return retStr;
	}

	public View getViewRouteStopHorizontal(final int position, final View ct, final ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder;
		final LayoutInflater inflater = this.activity.getLayoutInflater();
		if (ct != null) {
			view = ct;
			viewHolder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
			viewHolder = new ViewHolder();
			viewHolder.mAdaptor = (LinearLayout) view.findViewById(R.id.LinearLayoutBusStop);
			viewHolder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
			viewHolder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
			viewHolder.mPlateNum = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
			viewHolder.mRouteStopFareSection = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

			view.setTag(viewHolder);
		}
		String[] arrivalTimeTextArry = RecentFontSize.getArrivalTimeText(this.mLanguage, mRecentFontIndex);

		StopInfo stopInfoData = this.stopInfoList.get(position);

		String[] nextBusGoBack = getNextBusInfo(stopInfoData.plateNum);
		String plateNumberReal = nextBusGoBack[0];
		viewHolder.item = stopInfoData;
		viewHolder.mRouteStopFareSection.setVisibility(View.GONE);
		viewHolder.mStopName.setText(stopInfoData.name());
		if (bShowTravelTime) {
			String showTime = "-";
			try {
				if (mStopTravelTime != null) {
					Integer timeInMin = mStopTravelTime.get(stopInfoData.stopId);
					if (timeInMin != null) {
						showTime = timeInMin + Translation.translation(mLanguage, "分", "m");
					}
				}
			}catch (Exception e){
				
			}
			viewHolder.mArrivalTime.setText(showTime);
		} else {
			if (stopInfoData.estimateTime == -98 && stopInfoData.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(stopInfoData.routeId)||DownloadEstimateTime.isCTAGroupCity(stopInfoData.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfoData.routeId))) {
				String[] gtfsgettext = stopInfoData.platform.split("@@");
				viewHolder.mArrivalTime.setText(gtfsgettext[0].substring(0, 5));
			} else if (stopInfoData.estimateTime == -98 && stopInfoData.platform != null) {
				String[] gtfsgettext = stopInfoData.platform.split("@@");
				viewHolder.mArrivalTime.setText(gtfsgettext[0]);
			} else if (stopInfoData.routeId.startsWith("ptl")) {
				viewHolder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfoData.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfoData)));
			} else {
				viewHolder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(stopInfoData.estimateTime, stopInfoData.routeId, arrivalTimeTextArry));
			}
		}
		viewHolder.mPlateNum.setOnClickListener(null);
		viewHolder.mPlateNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_mini_material));
		viewHolder.mPlateNum.setText("");

		Drawable imageCar = this.activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
		if (position == selectedStop) {
			imageCar = this.activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
		}

		if (stopInfoData.routeId.startsWith("dlr")
				|| stopInfoData.routeId.startsWith("htp")
				|| stopInfoData.routeId.startsWith("tao")
				|| stopInfoData.routeId.startsWith("tai")
				|| stopInfoData.routeId.startsWith("hua")
				|| stopInfoData.routeId.startsWith("yil")
				|| stopInfoData.routeId.startsWith("nan")
				|| stopInfoData.routeId.startsWith("chc")
				|| stopInfoData.routeId.startsWith("cyc")
				|| stopInfoData.routeId.startsWith("cyi")
				|| stopInfoData.routeId.startsWith("yun")
				|| stopInfoData.routeId.startsWith("mia")
				|| stopInfoData.routeId.startsWith("hsn")
				|| stopInfoData.routeId.startsWith("hsc")
				|| stopInfoData.routeId.startsWith("pin")
				|| stopInfoData.routeId.startsWith("pen")
				|| stopInfoData.routeId.startsWith("tch")
				|| stopInfoData.routeId.startsWith("ksn")
				|| stopInfoData.routeId.startsWith("tan")
				|| stopInfoData.routeId.startsWith("kin")
				|| stopInfoData.routeId.startsWith("int")
				|| stopInfoData.routeId.startsWith("ntp")
				|| (Pd.isLOSGroupCity(stopInfoData.routeId))				
				|| (stopInfoData.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 13)
				|| (stopInfoData.routeId.startsWith("kee"))
				|| (stopInfoData.routeId.startsWith("lon"))
				|| (stopInfoData.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1
				|| DownloadEstimateTime.downloadSourceTypeTpe == 11))						
				|| (stopInfoData.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1
				|| DownloadEstimateTime.downloadSourceTypeNtp == 11
				|| DownloadEstimateTime.downloadSourceTypeNtp == 13
				|| DownloadEstimateTime.downloadSourceTypeNtp == 5
				|| DownloadEstimateTime.downloadSourceTypeNtp == 15))
				|| (stopInfoData.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5
				|| DownloadEstimateTime.downloadSourceTypeTpe == 15))
				) {
			if (plateNumberReal != null && !plateNumberReal.isEmpty()) {
				String format2plate = plateNumberReal;
				if (format2plate.startsWith("@@")) {
					format2plate = format2plate.replace("@@", "");

				}
				LowFloorBus.isLowFloorBus(format2plate);
				viewHolder.mPlateNum.setText(format2plate);
				imageCar = this.activity.getResources().getDrawable(R.drawable.car56right3);
				viewHolder.mPlateNum.setOnClickListener(this.clickPlateNum);
				viewHolder.mPlateNum.setTag(stopInfoData);
			}
		}

		if (mBusNearStopInfo != null && !stopInfoData.routeId.startsWith("lon") && !(Pd.isLOSGroupCity(stopInfoData.routeId)) && (!stopInfoData.routeId.startsWith("sin")) && (!stopInfoData.routeId.startsWith("lot"))) {
			HashSet<String> tmpset = mBusNearStopInfo.get(stopInfoData.stopId);
			
		
			if (tmpset != null) {
				StringBuilder plateNum = new StringBuilder();
				
				Iterator<String> itr = tmpset.iterator();
				
				
				while (itr.hasNext()) {
					String tmpplatenum = itr.next();
					if (!plateNum.toString().isEmpty()) {
						plateNum.append("\n");
					}
					
					if (tmpplatenum.startsWith("@@")) {
						tmpplatenum = tmpplatenum.replace("@@", "");
					}
					LowFloorBus.isLowFloorBus(tmpplatenum);
					plateNum.append(tmpplatenum);
				}
				viewHolder.mPlateNum.setText(plateNum.toString());
				imageCar = this.activity.getResources().getDrawable(R.drawable.car56right3);
				viewHolder.mPlateNum.setOnClickListener(this.clickPlateNum);
				viewHolder.mPlateNum.setTag(stopInfoData);
			}
		}
		
		
		if (isInFareBuffer(stopInfoData)) {
			viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
			if (isInFareBufferEnd(stopInfoData)) {
				viewHolder.mRouteStopFareSection.setVisibility(View.VISIBLE);
				viewHolder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
			}
			
		}else{
			viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		
		viewHolder.mPlateNum.setBackground(imageCar);

		if (bShowTravelTime) {
			viewHolder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
		}
		else {
			int color = ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfoData.estimateTime);
			viewHolder.mArrivalTime.setTextColor(color);
		}
			
		ViewGroup.LayoutParams params = viewHolder.mStopName.getLayoutParams();

		try {
			params.width = ShowDetailInfo.toPixel( mContext,20);
			viewHolder.mStopName.setLayoutParams(params);
		} catch (Exception e) {

		}
		
		if (this.mLanguage.toLowerCase().contains("en")) {
			viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}else if (stopInfoData.name().length()> 4) {
			try {
				
				params.width = ShowDetailInfo.toPixel( mContext,40);
				viewHolder.mStopName.setLayoutParams(params);
				viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} catch (Exception e) {
			
			}
		}else {
			viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}
		
		
		viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		
		try {
			if (DownloadEstimateTime.isOCTGroupCity(stopInfoData.routeId)) {
				viewHolder.mArrivalTime.setText("");
			}
			if (mStopIdArrivalTime != null) {
				Integer timeInSec= mStopIdArrivalTime.get(stopInfoData.stopId);
				if (timeInSec!=null) {
					int timeInMin = timeInSec/60;
					viewHolder.mArrivalTime.setText(timeInMin+Translation.translation(mLanguage, "分", "min"));
				}
			}
		} catch (Exception e) {
		}
		return view;
	}

}
