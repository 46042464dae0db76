package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorCarInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorCarLog;
import com.calretro.busquerysystematl.adaptor.AdaptorCarLog.CarLog;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a bus's driving log for one route and day in a dialog, plus a second dialog that lists
 * every bus that ran that day. A plate number starting with "STOP" switches to a per-stop view
 * that has no real vehicle.
 */
public class ShowCarInfoLog{
	
	Context mContext;
	Activity activity;
	String mPlateNum;
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	StopInfo mClickedStopArrivalTimeStopInfo;
	AdaptorCarLog adapterCarLog;
	String mShowNearestArrivalTime;
	CarInfo mFirstCarInfo;
	JSONObject mCarInfo;
	HashMap<String, Integer> mStopTravelTime;
	int mCarInfoDateIndex;
	String mLanguage;
	Dialog dialogPlateNum;
	Dialog dialogPlateNumList;
	boolean bSortByPlateNum;
	String mClickedPlateNumRouteId;
	String mClickedPlateNumDate;
	ProgressDialog barProgressDialog;
	ArrayList<String> mTimeList=new ArrayList<String>();
	ArrayList<String> mVehicleList=new ArrayList<String>();	
	int IPAGE=32;
	
	
	public ShowCarInfoLog(Activity caller,Context context,String language){
		activity=caller;
		mContext=context;
		mLanguage=language;
		mPlateNum="";
	}
	
	public void setPlateNum(String plateNum){
		mPlateNum=plateNum;
	}
	

	
	public void showCarLog(StopInfo stopInfo,int nDayAgo,String autoSetArrivalTime){
		mShowNearestArrivalTime=autoSetArrivalTime;
		mClickedStopArrivalTimeStopInfo=stopInfo;
		// Seeds the target row from the clicked stop and its arrival time, with color -1.
		// showCarInfo scrolls to this row, and getCarInfo receives it while it is non-null.
		mFirstCarInfo=new CarInfo(""+mClickedStopArrivalTimeStopInfo.sequenceNo, 
								  mClickedStopArrivalTimeStopInfo.goBack,
								  mClickedStopArrivalTimeStopInfo.name(),
								  autoSetArrivalTime, 
								  -1,
								  mClickedStopArrivalTimeStopInfo);
		
		mStopTravelTime=new HashMap<String, Integer>();
		// Both lists are rebuilt on every call, so date buttons from an earlier stop never carry
		// over. Only the "STOP" path fills them.
		mTimeList=new ArrayList<String>();
		mVehicleList=new ArrayList<String>();
		if(mPlateNum.startsWith("STOP")){
			getTimeVehicleList(mClickedStopArrivalTimeStopInfo);
		}
		
		// No GTFS map and no clicked stop id are passed. For "STOP" plates the task looks the map
		// up itself.
		new loadCarInfoTask(stopInfo.routeId,mPlateNum,nDayAgo,null,null).execute();
	}
	
	
	/**
	 * Returns "MM-DD" for the day nDayAgo days before now, or "" if anything throws. For example,
	 * nDayAgo=2 on 03-03 gives "03-01".
	 */
	public String getDate(int nDayAgo){
		try{
			long currentTime=(new Date()).getTime();
			long indexMillis=nDayAgo*24*60*60*1000;
			Date indextime=new Date(currentTime-indexMillis);
			
			int month=indextime.getMonth()+1;
			int day=indextime.getDate();
			
			return String.format("%02d",month)+"-"+String.format("%02d",day);	
		}catch(Exception e){
			return "";
		}		
	}
	
	public void showCarInfo(String a_mRouteId,String userPlateNum,JSONObject carInfo,int mDateIndex,String clickStopId,HashMap<String, Integer> mGTFSStopIdArrivalTime){
		try{
			boolean isTrip = PrepareDataHelper.isSupportTripTravelTime(a_mRouteId);
	    	Config.nShowedCarInfoHint=1000;
	    	mCarInfo=carInfo;
	    	mCarInfoDateIndex=mDateIndex;
	    	// doInBackground returns null on any failure. In that case only a toast is shown and
	    	// no dialog opens.
	    	if(mCarInfo==null){
	    		ToastCompat.makeText(mContext, Translation.translation(mLanguage, "暫時查無行車記錄,請重新再試一次", "No driving log available. Please try again!"), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	    	//行駛狀態
	    	String movingStr="";
	    	// The "n" key is optional. If it is missing, the exception is swallowed and movingStr
	    	// stays empty. Only "1" adds the text, and only in the Chinese title.
	    	try{
		    	String movingStatus=mCarInfo.get("n").toString();
		    	if(movingStatus.equals("1")){
		    		movingStr=Translation.translation(mLanguage, "實際已行駛", "");
		    	}
	    	}catch(Exception e){
	    		
	    	}
	    	
	    	String sourcePlateNum=mCarInfo.getString("p");
	    	JSONArray dataArray=mCarInfo.getJSONArray("car");
	    	this.mClickedPlateNumRouteId=a_mRouteId;
	    	
	    	// When a specific plate was asked for and the server answered with another one, the
	    	// list is shown empty rather than showing another bus's log.
	    	if(userPlateNum!=null&&!userPlateNum.isEmpty()){
	    		if(!sourcePlateNum.equals(userPlateNum)){
	    			dataArray=new JSONArray();
	    		}
	    	}
	    	
	    	carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity,mContext,a_mRouteId,dataArray,mLanguage, mStopTravelTime,0,userPlateNum,null,mDateIndex,clickStopId,null,mGTFSStopIdArrivalTime);
	    	
			
			AlertDialog.Builder buildertvStopScheduleArrivalTimeSayStopName;
			
			LayoutInflater inflater = activity.getLayoutInflater();
	    	
			float dialogWidthHeightRate0 = (float) 0.99;
			float dialogWidthHeightRate1 = (float) 0.90;
			
			View layout = inflater.inflate(R.layout.activity_carinfo, null);
			// The full-screen style sets the content's minimum size to the visible display frame
			// and changes the window ratios to 100% x 95%. The default is 99% x 90%.
			if(Config.bFullScreenDialog){
				buildertvStopScheduleArrivalTimeSayStopName= new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
				
				Rect displayRectangle = new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
				
				dialogWidthHeightRate0=1;
				dialogWidthHeightRate1=(float) 0.95;
				layout.setMinimumWidth((int) (displayRectangle.width() * 1f));
				layout.setMinimumHeight((int) (displayRectangle.height() * 1f));
			}else{
				buildertvStopScheduleArrivalTimeSayStopName = new AlertDialog.Builder(mContext);
			}
	    			
			buildertvStopScheduleArrivalTimeSayStopName.setView(layout);
			
			LinearLayout llStopScheduleArrivalTimeListBtn=(LinearLayout) layout.findViewById(R.id.llStopScheduleArrivalTimeListBtn);
			llStopScheduleArrivalTimeListBtn.setVisibility(View.VISIBLE);
			Button btnStopScheduleArrivalTimeListBtn=(Button) layout.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
			btnStopScheduleArrivalTimeListBtn.setVisibility(View.GONE);
			Button btnStopScheduleArrivalTimeListSayStopName=(Button) layout.findViewById(R.id.btnStopScheduleArrivalTimeListSayStopName);
			btnStopScheduleArrivalTimeListSayStopName.setVisibility(View.GONE);
			
			ListView listview = (ListView)layout.findViewById(R.id.lvStopScheduleArrivalTimeList);
			
			listview.setAdapter(carInfoArrivalTimeAdapter);
			listview.setOnItemClickListener(lvclickCarInfoItem);
			listview.setDividerHeight(0);
			listview.setDivider(null);
			
    		// A null userPlateNum throws on startsWith here. The exception is caught, so the list
    		// just keeps its default scroll.
    		try{
    			if(userPlateNum.startsWith("STOP")){
    				int setPos=carInfoArrivalTimeAdapter.getHighlightPosition();
    				if(setPos>=0){
    					// Keeps three rows above the highlighted one, clamped at 0. Highlight 5
    					// selects row 2, and highlight 1 selects row 0.
    					setPos=((setPos-3)<0)?0:setPos-3;
    					listview.setSelection(setPos);
    				}	    				
    			}else{
    				if(mFirstCarInfo!=null){
    					int finalPos=carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mFirstCarInfo.arrivalName);
        				// Travel time is recalculated from the matched row before the three-row
        				// scroll offset is applied. The offset applies only when color is not -1.
        				recalculatTravelTime(finalPos);
        				finalPos=(mFirstCarInfo.color!=-1)?finalPos-3:finalPos;
        				finalPos=(finalPos<0)?0:finalPos;
        				listview.setSelection(finalPos);
    				}else{
    					if(mShowNearestArrivalTime!=null){
    						int finalPos=carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mShowNearestArrivalTime);
        					// This path clamps first and then recalculates, so a negative match
        					// recalculates from row 0.
        					finalPos=(finalPos<0)?0:finalPos;
        					recalculatTravelTime(finalPos);
        					listview.setSelection(finalPos);
        					// Cleared so the arrival-time target positions the list only once.
        					mShowNearestArrivalTime=null;
    					}
    					
    				}
    						
    			}
			}catch(Exception e){ }
			
			LayoutInflater titlinflater = activity.getLayoutInflater();
			View titleView = titlinflater.inflate(R.layout.custom_dialog_title_carinfo, null);
			((LinearLayout)titleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle = (TextView)titleView.findViewById(R.id.tvCarInfoDialogTitle);
			
			
			try{ 
        		ImageButton imgPlaceNumMap = (ImageButton)titleView.findViewById(R.id.ImgCarInfoDialogPlateNumMap);
        		imgPlaceNumMap.setVisibility(View.GONE);
        	}catch(Exception e){}
			
			
			
			 
			String detailDate="";
			
			// Title rule: trip routes show the full-trip label. Otherwise date index 0 is "today",
			// 1 is "yesterday", and 2 or more is the "MM/DD" date from getDate.
			if(isTrip){
				detailDate=Translation.translation(mLanguage, "全程到站時間預測", "Full Trip Arrival Time");
			}else{
				if(mDateIndex==0){
					detailDate=Translation.translation(mLanguage, "今天"+movingStr+"行車記錄", "Driving Log Today");
				}else if(mDateIndex>=2){
					detailDate=getDate(mDateIndex).replace("-","/");
					detailDate=Translation.translation(mLanguage, detailDate+""+movingStr+"行車記錄",(detailDate+" Driving Log ").replace("-","/"));
				}else{
					detailDate=Translation.translation(mLanguage, "昨天"+movingStr+"行車記錄", "Driving Log Yesterday");
				}	
			}
			
			
			if(sourcePlateNum.startsWith("STOP")){
				// In the per-stop view the title uses the stop name with any "MTA_" prefix removed
				// instead of the plate.
				tvCustomTitle.setText(mClickedStopArrivalTimeStopInfo.name().replace("MTA_","")+"\n"+detailDate);
			}else{
				tvCustomTitle.setText(sourcePlateNum+"\n"+detailDate);
			}
			

			TextView tvPlanNum=(TextView)titleView.findViewById(R.id.tvCarInfoDialogPlateNum);
			tvPlanNum.setText(Translation.translation(mLanguage, "車牌號碼", "Car No"));
			tvPlanNum.setVisibility(View.GONE);
			
			Button btnPlateNum=(Button)titleView.findViewById(R.id.btnCarInfoDialogPlateNum);
			btnPlateNum.setVisibility(View.GONE);
			Button btnPlateNumTop=(Button)titleView.findViewById(R.id.btnCarInfoDialogPlateNumTop);
			btnPlateNumTop.setText(Translation.translation(mLanguage, "其它公車\n(車牌號碼)", "Other\nBus"));		
			
			// Trip routes hide the other-bus button and the date row, except in the per-stop view.
			if(isTrip&&!userPlateNum.startsWith("STOP")){
				try{
					btnPlateNumTop.setVisibility(View.GONE);
					LinearLayout llCarInfoDialogPlateNumDate=(LinearLayout)titleView.findViewById(R.id.llCarInfoDialogPlateNumDate);
					llCarInfoDialogPlateNumDate.setVisibility(View.GONE);
				}catch(Exception e){}
			}
			if(userPlateNum.startsWith("STOP")){
				// INVISIBLE rather than GONE, so the button still takes up its space in the title.
				btnPlateNumTop.setVisibility(View.INVISIBLE);
			}
			
			btnPlateNumTop.setOnClickListener(clickPlateNumList);
			
			//調整日期按鈕 
			String YMD="";
			Button btnCarInfoDialogToday=(Button)titleView.findViewById(R.id.btnCarInfoDialogToday);
			btnCarInfoDialogToday.setVisibility(View.GONE);
			// One date button appears per entry in mTimeList, up to three. Buttons 0, 1 and 2
			// reload with date index 0, 1 and 2.
			if(mTimeList.size()>0){
				YMD=showTripTime(0);
				btnCarInfoDialogToday.setText(YMD);
				btnCarInfoDialogToday.setOnClickListener(clickToday);
				btnCarInfoDialogToday.setVisibility(View.VISIBLE);				
			}
			
			
			Button btnCarInfoDialogYesterday=(Button)titleView.findViewById(R.id.btnCarInfoDialogYesterday);
			btnCarInfoDialogYesterday.setVisibility(View.GONE);
			
			if(mTimeList.size()>1){
				YMD=showTripTime(1);
				btnCarInfoDialogYesterday.setText(YMD);
				btnCarInfoDialogYesterday.setOnClickListener(clickYesterday);
				btnCarInfoDialogYesterday.setVisibility(View.VISIBLE);
			}
			
			Button btnCarInfoDialogPreYesterday=(Button)titleView.findViewById(R.id.btnCarInfoDialogPreYesterday);
			btnCarInfoDialogPreYesterday.setVisibility(View.GONE);
			
			if(mTimeList.size()>2){
				YMD=showTripTime(2);
				btnCarInfoDialogPreYesterday.setText(YMD);
				btnCarInfoDialogPreYesterday.setOnClickListener(clickPreYesterday);
				btnCarInfoDialogPreYesterday.setVisibility(View.VISIBLE);				
			}
			
			// "#ffffbb" marks the button for the current date index. Any index of 2 or more marks
			// the third button.
			if(mTimeList.size()>0){
				if(mDateIndex==0){
					btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffbb"));
					btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
					btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
				}else{
					if(mDateIndex>=2){
						btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffff"));
						btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
						btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffbb"));
					}else{
						btnCarInfoDialogToday.setTextColor(Color.parseColor("#ffffff"));
						btnCarInfoDialogYesterday.setTextColor(Color.parseColor("#ffffbb"));
						btnCarInfoDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
					}
				}
				
			}
			
			
			
			RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnPlateNumTop,
					btnPlateNum,
					btnCarInfoDialogToday,btnCarInfoDialogYesterday,btnCarInfoDialogPreYesterday});
			
			
			buildertvStopScheduleArrivalTimeSayStopName.setCustomTitle(titleView);
			
			try{
				LinearLayout llAdView=(LinearLayout)layout.findViewById(R.id.llAdView);
				llAdView.setVisibility(View.VISIBLE);
				
	            showADS(layout);
	        }catch(Exception e){}
			
			
			
			// The window size is set after show(), so the ratios below take effect on the shown
			// dialog.
			dialogPlateNum=buildertvStopScheduleArrivalTimeSayStopName.show();

			// This setting overrides both the default and the full-screen ratios with 100% x 100%.
			if(Config.bShowFullAlertDialog){
				dialogWidthHeightRate0 = 1f;
				dialogWidthHeightRate1 = 1f;
			}
			int dialogWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels*dialogWidthHeightRate0); 
			int dialogHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels*dialogWidthHeightRate1);
			dialogPlateNum.getWindow().setLayout(dialogWidth, dialogHeight);
			
			// Tapping the title closes the log dialog.
			tvCustomTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogPlateNum.dismiss();
				}
			});	
			
			
		}catch(Exception e){
			
		}	
	}
	
	
	public void recalculatTravelTime(int nPosition){
		if(carInfoArrivalTimeAdapter!=null){
			try{
				carInfoArrivalTimeAdapter.reCalculateTravelTime(nPosition);
				carInfoArrivalTimeAdapter.notifyDataSetChanged();
			}catch(Exception e){}							
		}
	}
	
	public void showADS(View layout){
		try{
			
			ShowDetailInfo.adjustLayoutHeightForAds(activity,mContext,(LinearLayout)layout.findViewById(R.id.llAdviewText));
				
		}catch (Exception e) {
		}
		try{
			// Ads load only when all three conditions hold. Otherwise both the ad text area and
			// the AdView are hidden.
			if(Config.isShowADS(IPAGE) && mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS){
	            AdView adView = (AdView)layout.findViewById(R.id.adView);
	            adView.loadAd(Config.getAdquest());
			}else{
				try{	
	        		RelativeLayout rlAdviewText=(RelativeLayout)layout.findViewById(R.id.rlAdviewText);
	        		rlAdviewText.setVisibility(View.GONE);
	        	}catch(Exception e){}
				AdView adview=(AdView)layout.findViewById(R.id.adView);
				adview.setVisibility(View.GONE);
			}
	
		}catch(Exception e ){
			e.printStackTrace();
		}
	}
	
	public String getDate(){
		return getDate(mCarInfoDateIndex);
	}	
	
	
	
	OnItemClickListener lvclickCarInfoItem = new OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view,
		    int position, long id) {
			  recalculatTravelTime(position);
		  }
    };
    

    
    View.OnClickListener clickPlateNumList =  new OnClickListener() {		

		@Override
		public void onClick(View v) {
			try{
				
				// The bus list uses the date of the log currently shown. It is saved for the list
				// dialog's title.
				String date=getDate();
				mClickedPlateNumDate=date;
				
				new loadPlateNumInfoTask(mClickedPlateNumRouteId,date).execute();	
	    	}catch(Exception e){ }			
		}
	};
	
	
	View.OnClickListener clickSortPlateNum =  new OnClickListener() {		

		@Override
		public void onClick(View v) {
			bSortByPlateNum=true;
			refreshCarLogList((Button)v);
		}
	};
	
	View.OnClickListener clickSortArrivalTime =  new OnClickListener() {		

		@Override
		public void onClick(View v) {
			bSortByPlateNum=false;
			refreshCarLogList((Button)v);
		}
	};    
	
	AdapterView.OnItemClickListener clickCarLogItem = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> adapt, View view, int position,
				long id) {
			try{
				// Both dialogs are closed before the chosen bus is loaded. showCarInfo then
				// reassigns dialogPlateNum.
				dialogPlateNumList.dismiss();
				dialogPlateNum.dismiss();
				
				CarLog carLog=(CarLog)(adapt.getItemAtPosition(position));
				// With mFirstCarInfo cleared, getCarInfo is called without a target row. When the
				// list is sorted by time, the bus's first departure, go direction first, becomes
				// the scroll target instead.
				mFirstCarInfo=null;
				mShowNearestArrivalTime=null;
				if(!bSortByPlateNum){
					if(carLog.dir0List.size()>0){
						mShowNearestArrivalTime=carLog.dir0List.get(0);
					}else{
						if(carLog.dir1List.size()>0){
							mShowNearestArrivalTime=carLog.dir1List.get(0);
						}
					}
				}
				
				String extractPlateNum=carLog.extractPlateNum(carLog.plateNum);
				
				// The chosen bus is loaded for the same date index as the log it was picked from.
				new loadCarInfoTask(mClickedPlateNumRouteId,extractPlateNum,mCarInfoDateIndex,null,null).execute();
				
			}catch(Exception e){}			
		}
		
	};
	
	View.OnClickListener clickToday =  new OnClickListener() {		

		@Override
		public void onClick(View arg0) {
			dialogPlateNum.dismiss();
			// This listener is outside the task, so it reads the outer mPlateNum set by
			// setPlateNum.
			new loadCarInfoTask(mClickedStopArrivalTimeStopInfo.routeId,mPlateNum,0,null,null).execute();
		}
	}; 
	
	View.OnClickListener clickYesterday =  new OnClickListener() {		

		@Override
		public void onClick(View arg0) {
			dialogPlateNum.dismiss();
			new loadCarInfoTask(mClickedStopArrivalTimeStopInfo.routeId,mPlateNum,1,null,null).execute();
		}
	}; 
	
	View.OnClickListener clickPreYesterday =  new OnClickListener() {		

		@Override
		public void onClick(View arg0) {
			dialogPlateNum.dismiss();
			new loadCarInfoTask(mClickedStopArrivalTimeStopInfo.routeId,mPlateNum,2,null,null).execute();
		}
	}; 
	
	
	/**
	 * Fetches one car log off the UI thread and hands the result, which may be null, to
	 * showCarInfo.
	 */
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		  String mRouteId;
		  /**
		   * Shadows the outer mPlateNum. Inside the task, only the plate passed in is used.
		   */
		  String mPlateNum;
		  int mDateIndex;
		  String clickedStopId;
		  HashMap<String, Integer> mGTFSStopIdArrivalTime;
		  
		  public loadCarInfoTask(String routeId,String plateNum,int dateIndex,HashMap<String, Integer> gtfsStopIdArrivalTime,String clickedStopId_){
			  mPlateNum=plateNum;
			  mRouteId=routeId;
			  mDateIndex=dateIndex;
			  clickedStopId=clickedStopId_;
			  // Always starts null whatever is passed in. Only the "STOP" path below assigns it.
			  mGTFSStopIdArrivalTime=null;
		  }
		  
		  @Override
		  protected void onPreExecute() {
		    super.onPreExecute();
		    
		   
		    // Both tasks store their spinner in the same field. Each task's onPostExecute
		    // dismisses whatever spinner is currently held there.
		    barProgressDialog = ProgressDialog.show(mContext, null,
		      null, true);
		    barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    barProgressDialog.setContentView(R.layout.progress_bar);
		    

		  }

		  @Override
		  protected JSONObject doInBackground(String... urlStr) {
		    try {
		    	  // Per-stop view: no real vehicle exists, so a log with an empty "car" array is
		    	  // built. Its "p" is the "STOP" plate, which makes the dialog title use the stop
		    	  // name.
		    	  if(mPlateNum.startsWith("STOP")){
		    		  				    		  
			    	  
		    		  //模擬回傳
		    		  String tmpJSON="{"
		    		  		+ "\"l\":[],"
		    		  		+ "\"n\":"+"0"+","
		    		  		+ "\"p\":"+""+"\""+mPlateNum+"\","
		    		  		+ "\"car\":[]"
		    		  		+ "}";
		    		  
		    		//抓取時間
		    		  JSONArray schedule=BusQueryFacade.getBusSchedule2(new String[]{mRouteId});
		    		  ArrayList<StopInfo> list=ReadStopInfo.getStopInfoByRouteId(mRouteId);
		    		  // Writes the outer travel-time map, which the adapter reads in showCarInfo.
		    		  mStopTravelTime=RouteStopActivity.setTravelTime(list, schedule,null);
		    		  
		    		  // With GTFS car logs enabled, the server result replaces the synthetic log
		    		  // and the GTFS lookup is skipped.
		    		  if(Config.bEnableGTFSCarLog){
		    			  if(mFirstCarInfo!=null){
		    				  return BusQueryFacade.getCarInfo(mRouteId,mPlateNum,mDateIndex,Config.pName,clickedStopId,mFirstCarInfo);
		    			  }else{
		    				  return BusQueryFacade.getCarInfo(mRouteId,mPlateNum,mDateIndex,Config.pName,clickedStopId);
		    			  }
		    		  }
		    		  
		    		  HashMap<String, Integer> gtfsStopIdArrivalTime=PrepareDataHelper.getGTFSTripIdArrivalTime(mClickedStopArrivalTimeStopInfo,mDateIndex);
		    		  mGTFSStopIdArrivalTime=gtfsStopIdArrivalTime;

		    		  // An empty map is turned into null, so the adapter gets either real data or
		    		  // nothing.
		    		  if(gtfsStopIdArrivalTime!=null&&gtfsStopIdArrivalTime.size()==0){
		    			  mGTFSStopIdArrivalTime=null;
		    		  }
		    		  										
			    	  return new JSONObject(tmpJSON);
		    	  }
			    if(mFirstCarInfo!=null){
			    	return BusQueryFacade.getCarInfo(mRouteId,mPlateNum,mDateIndex,Config.pName,clickedStopId,mFirstCarInfo);
			    }else{
			    	return BusQueryFacade.getCarInfo(mRouteId,mPlateNum,mDateIndex,Config.pName,clickedStopId);
			    }
		    		
		    } catch (Exception e1) {
		      e1.printStackTrace();
		      return null;
		    }
		  }

		  @Override
		  protected void onPostExecute(JSONObject result) {
		    
			  try { 
			    	if (barProgressDialog != null && barProgressDialog.isShowing())
			    		barProgressDialog.dismiss();
			 } catch (Exception e) {
			 }
			 
			  try{
				  // Runs on the UI thread. showCarInfo handles a null result itself.
				  showCarInfo(mRouteId,mPlateNum,result,mDateIndex,clickedStopId,mGTFSStopIdArrivalTime);
				  
			  }catch (Exception e1) {
				  e1.printStackTrace();
			  }
		  }
	}
	
	/**
	 * Fetches every bus's log for one route and date, then opens the selection list.
	 */
	private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		  String mRouteId;
		  String mDate;
		  
		  public loadPlateNumInfoTask(String routeId,String date){
			  mRouteId=routeId;
			  mDate=date;
		  }
		  
		  @Override
		  protected void onPreExecute() {
		    super.onPreExecute();
		    barProgressDialog = ProgressDialog.show(mContext, null,
		      null, true);
		    barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    barProgressDialog.setContentView(R.layout.progress_bar);
		  }

		  @Override
		  protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... urlStr) {
		    try {
				return BusQueryFacade.getCarLog(mRouteId,mDate);
		    } catch (Exception e1) {
		      e1.printStackTrace();
		      return null;
		    }
		  }

		  @Override
		  protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
		    
			  try { 
			    	if (barProgressDialog != null && barProgressDialog.isShowing())
			    		barProgressDialog.dismiss();
			 } catch (Exception e) {
			 }
			 
			  try{
				  showCarLog(mRouteId,result);
				  
			  }catch (Exception e1) {
				  e1.printStackTrace();
			  }
		  }
	}

	public void showCarLog(String a_mRouteId,HashMap<String, HashMap<String, ArrayList<String>>> mCarLogInfo) {
		try{
			// Sorting by plate is the default. Only a stored "0" in recent-mode slot 25 switches
			// to time order, and refreshCarLogList writes to the same slot.
			bSortByPlateNum=true;
			String strMode=RecentFilterNearStopHint.readRecentMode(25);
			if(strMode!=null){
				if(strMode.equals("0")){
					bSortByPlateNum=false;
				}
			}
					
			//列出所有公車列表
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			AdaptorCarLog carLogAdapter =new AdaptorCarLog(activity,mContext,mCarLogInfo,bSortByPlateNum);
			adapterCarLog=carLogAdapter;
			
			LayoutInflater inflater = activity.getLayoutInflater();
			
			View layout = inflater.inflate(R.layout.activity_chooseplatenum, null);
			builder.setView(layout);
			
			ListView listview = (ListView)layout.findViewById(R.id.lvCarLogPlateNumList);
			listview.setAdapter(carLogAdapter);

			listview.setOnItemClickListener(clickCarLogItem);
			

			//tab
			ArrayList<String> dirFlag = carLogAdapter.getDirectionFlag();
			TextView itemPlateNum=(TextView)layout.findViewById(R.id.tvCarLogPlateNumPlateNum);
			itemPlateNum.setText(Translation.translation(mLanguage, "車牌", "Car No"));
			
			String toGoName=Translation.translation(mLanguage, "去程發車", "Go");
			String toBackName=Translation.translation(mLanguage, "返程發車", "Back");
			try{
				// If the route lookup fails, the generic "Go" and "Back" labels stay in place.
				RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(a_mRouteId);
				toGoName=Translation.translation(mLanguage, "往 "+routeInfo.destination, "To "+routeInfo.destination);
				toBackName=Translation.translation(mLanguage, "往 "+routeInfo.departure, "To "+routeInfo.departure);
			}catch(Exception e){}
			TextView itemGo=(TextView)layout.findViewById(R.id.tvCarLogPlateNumGo);
			itemGo.setText(toGoName);
			// A direction column is hidden when the adapter reports no buses for "0" (go) or "1"
			// (back).
			if(!dirFlag.contains("0")){
				itemGo.setVisibility(View.GONE);
			}
			
			TextView itemBack=(TextView)layout.findViewById(R.id.tvCarLogPlateNumBack);
			itemBack.setText(toBackName);
			if(!dirFlag.contains("1")){
				itemBack.setVisibility(View.GONE);
			}
			
			//title設定
			LayoutInflater titlinflater = activity.getLayoutInflater();
			View titleView = titlinflater.inflate(R.layout.custom_title_platenumlist, null);
			((LinearLayout)titleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle = (TextView)titleView.findViewById(R.id.tvCustomTitle);
			
			// mClickedPlateNumDate is set by clickPlateNumList before this task starts. "MM-DD" is
			// shown as "MM/DD".
			tvCustomTitle.setText(Translation.translation(mLanguage, "請選擇一輛公車", "Select a Bus")+"-"+mClickedPlateNumDate.replace("-", "/"));
				
			//排序按鈕
			Button btnSortByPlateNum=(Button)titleView.findViewById(R.id.btnSort);
			btnSortByPlateNum.setText(Translation.translation(mLanguage, "依車牌排序", "SortByBus"));
			btnSortByPlateNum.setOnClickListener(clickSortPlateNum);
			
			Button btnSortArrivalTime=(Button)titleView.findViewById(R.id.btnSortByTime);
			btnSortArrivalTime.setText(Translation.translation(mLanguage, "依發車時間排序", "SortByTime"));
			btnSortArrivalTime.setOnClickListener(clickSortArrivalTime);
			
			RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnSortByPlateNum,btnSortArrivalTime});
			
			if(bSortByPlateNum){
				btnSortByPlateNum.setTextColor(Color.parseColor("#eeee00"));
				btnSortArrivalTime.setTextColor(Color.parseColor("#ffffff"));
			}else{
				btnSortByPlateNum.setTextColor(Color.parseColor("#ffffff"));
				btnSortArrivalTime.setTextColor(Color.parseColor("#eeee00"));
			}
			// Each sort button is tagged with the other one, so refreshCarLogList can reset the
			// other button's color.
			btnSortByPlateNum.setTag(btnSortArrivalTime);
			btnSortArrivalTime.setTag(btnSortByPlateNum);
						
			builder.setCustomTitle(titleView);
			
			dialogPlateNumList=builder.show();
			
			try{
				int dialogWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels*1); 
				// The bus list takes full width and 80% of the screen height.
				int dialogHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels*0.8);
				dialogPlateNumList.getWindow().setLayout(dialogWidth, dialogHeight);
			}catch(Exception e){  }
			
			tvCustomTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogPlateNumList.dismiss(); 
				}
			});
		}catch(Exception e){};
	}
	
	/**
	 * Saves the sort mode, highlights the pressed button and clears its partner, then rebuilds the
	 * list in place.
	 */
	public void refreshCarLogList(Button btn){
		try{
			RecentFilterNearStopHint.writeRecentMode((bSortByPlateNum)?"1":"0",25);
			
			Button buddyBtn=(Button)btn.getTag();
			btn.setTextColor(Color.parseColor("#ffff00"));
			buddyBtn.setTextColor(Color.parseColor("#ffffff"));
			
			adapterCarLog.setSortByPlateNum(bSortByPlateNum);
			adapterCarLog.fillCarLogList();
			adapterCarLog.notifyDataSetChanged();
		}catch(Exception e){}
		
	}
	
	/**
	 * Shows the vehicle with "⟳" when one is known. When the vehicle is empty or "-", it shows the
	 * trip time instead. An index out of range gives "".
	 */
	public String showTripTime(int nIndex){
		try{
			String result="";
			String tmpVehicle=Translation.translation(mLanguage, "車牌: ", "Veh: ")+mVehicleList.get(nIndex)+"⟳";
			String tmpTime=Translation.translation(mLanguage, "行程: ", "Trip: ")+mTimeList.get(nIndex);
			result=(mVehicleList.get(nIndex).isEmpty()||mVehicleList.get(nIndex).equals("-"))?tmpTime:tmpVehicle;	
			return result;
		}catch(Exception e){
			return "";
		}
		
	}
	
	/**
	 * Each entry must have the form "time@vehicle". For example, "08:15@-" adds time "08:15" and
	 * vehicle "-". An entry without "@" throws, and the exception is not caught here.
	 */
	public void getTimeVehicleList(StopInfo stopInfo){
		ArrayList<String> list=PrepareDataHelper.getGTFSArrivalTimeList(stopInfo);
		for(int i=0;i<list.size();i++){
			String[] tmp=list.get(i).split("@");
			mTimeList.add(tmp[0]);
			mVehicleList.add(tmp[1]);
		}
	}
	
    
}
