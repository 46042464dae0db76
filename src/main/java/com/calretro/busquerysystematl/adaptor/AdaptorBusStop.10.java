package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	Context mContext;	
	Activity activity;
	String mLanguage;
	Dialog dialogStopArrivalTime;
	AlertDialog.Builder builderSingleStopArrivalTime;
	public View customTitleStopArrivalTime, dialogViewStopArrivalTime;
	

	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;
	ArrayList<String> mFareInfoSrcList = null; 
	String mFareInfoGoBack = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;


	AdaptorFareInfoList fareInfoAdapter = null;

	View.OnClickListener clickBack;
	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection;
	View.OnClickListener clickFareInfoGetOn;
	View.OnClickListener clickFareInfoGetOff;
	View.OnClickListener clickFareInfoStopName;
	View.OnClickListener clickFareInfoDstRoute;
	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc;

	public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> fareInfoMap, int dirsId){
		float dialogWidth = 1f;
		float dialogHeight = 0.95f;

		try{			
			ArrayList<String> fareHeader = fareInfoMap.get("header");			
			
			if(builderSingleStopArrivalTime==null){
				LayoutInflater inflater = activity.getLayoutInflater();
				if(fareHeader != null && fareHeader.size() == 4 ){
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);										
				}else{
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfo, null);					
				}

				if(!Config.bFullScreenDialog){
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
					dialogWidth = 0.99f;
					dialogHeight = 0.9f;
				}else{
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

					Rect rectangle= new Rect();
					Window window = activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

					int width = (int) (rectangle.width() * 1f);
					int height = (int) (rectangle.height() * 1f);	

					dialogViewStopArrivalTime.setMinimumWidth(width);
					dialogViewStopArrivalTime.setMinimumHeight(height);

					dialogWidth = 1f;

				}
				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);	  

				if(Config.isGetOnOffFareCity(routeId)){
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
				}else{
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
				}
			}

			Button btnMRTFareInfoBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btnMRTFareInfoBack.setText(Translation.translation(mLanguage, "返回", "Back"));
			btnMRTFareInfoBack.setOnClickListener(clickBack);
			btnMRTFareInfoBack.setVisibility(View.GONE);

			ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			if(fareInfoAdapter == null || Config.isGetOnOffFareCity(routeId) ){
				AdaptorFareInfoList adapterStopArrivalTime = new AdaptorFareInfoList(activity, mContext, routeId, fareInfoMap, mLanguage);         		
				lv.setAdapter(adapterStopArrivalTime); 
				fareInfoAdapter = adapterStopArrivalTime;
			}else{
				fareInfoAdapter.setData(routeId, fareInfoMap);
				fareInfoAdapter.notifyDataSetChanged();		
			}
			lv.setOnItemClickListener(lvclickChangeFareInfoSrc);


			TextView tvHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tvHint.setHint("");

			if(Config.isGetOnOffFareCity(routeId)){
				tvHint.setVisibility(View.GONE);
			}else{
				String displayString = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");

				if( routeId.startsWith("hk") ){
					displayString = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				}else{
					if(Config.isIntercityFareCity(routeId)){
						displayString = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
					}
				}

				tvHint.setText(displayString);
				HorizontalScrollView hsvHint = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
				hsvHint.setVisibility(View.VISIBLE);
				showAnimation(tvHint);
			}

			TextView tvfareInfoTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);		
			if(routeId.startsWith("hk") == false || routeId.startsWith("hkr") || routeId.startsWith("hkl")){
				tvfareInfoTravelTime.setText(Translation.translation(mLanguage, "費時", "Travel\nTime"));
			}else{
				tvfareInfoTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
			}
			LinearLayout llfareInfoTravelTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			if(fareHeader!=null && fareHeader.size() > 0){
				//fare info city
				llfareInfoTravelTime.setVisibility(View.GONE);
			}else if(routeId.startsWith("hk")){
				//do nothing...keep Order-Seq
			}else if(fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime()){				
				llfareInfoTravelTime.setVisibility(View.GONE);
			}


			TextView tvfareInfoName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);		
			tvfareInfoName.setText(Translation.translation(mLanguage, "終點站名", "Destinaton"));


			if(Config.isIntercityFareCity(routeId) ){
				tvfareInfoName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				if(fareHeader!=null && fareHeader.size() == 4){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setText(fareHeader.get(1));
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(2));
					TextView tvFareInfoF4 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
					tvFareInfoF4.setText(fareHeader.get(3));	
				}else if(fareHeader!=null && fareHeader.size() == 3){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setText(fareHeader.get(1));
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(2));	
				}else if(fareHeader != null  && fareHeader.size() == 2){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setVisibility(View.INVISIBLE);
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(1));
				}else{
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setVisibility(View.INVISIBLE); 
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			}else if(!routeId.startsWith("hkl") && !routeId.startsWith("hkr") && routeId.startsWith("hk")){
				tvfareInfoName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));				
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "票價", "Fare"));
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF2.setVisibility(View.GONE);
				tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setVisibility(View.GONE);			
			}else if(routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("tcr") 
					|| routeId.substring(0, 3).equals("klr") || routeId.substring(0, 3).equals("kmr") 
					 ){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "類別", "Class"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
				
			}else if(routeId.substring(0, 3).equals("smr") ){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "成人票", "Adult"));
			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "長者票", "Elder"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "學生票", "Student"));
				
			}else if(routeId.substring(0, 3).equals("tmr") || routeId.substring(0, 3).equals("hkr") || routeId.substring(0, 3).equals("hkl")){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "全票", "Full"));
				
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "兒童票", "Children"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "敬老票", "Elder"));			
			}else{        			
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "單程票", "Single"));        			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));        			
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
			}	
			
			
			RouteInfo r = ReadBusInfoDB.getRouteInfo(routeId);
			try{
    			TextView tvDialogTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
    			tvDialogTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
    			if(Config.isIntercityFareCity(routeId) ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, r.name + " 票價表", r.name + " Bus Fares"));
    			}else if( routeId.startsWith("hkr") ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "港鐵票價表", "MTR Fares"));
    			}else if( routeId.startsWith("hkl") ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "輕鐵票價表", "LTR Fares"));
    			}else if( routeId.startsWith("hk")  ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
    			}
    		}catch (Exception e){}
			
			mFareInfoDialogRouteId = routeId;

			if(Config.isGetOnOffFareCity(routeId) ){

				try{
					Button btnFareInfoGetOn = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);            		
					btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
					Button btnFareInfoGetOff = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);            		
					btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);

					RadioGroup rgFareInfoRoute = (RadioGroup) customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);
					RadioButton rbFareInfoGo = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
					RadioButton rbFareInfoBack = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);	

					int goDirStops = ShowDetailInfo.getDirectionStops(routeId, "0");
					int backDirStops = ShowDetailInfo.getDirectionStops(routeId, "1");				

					if(goDirStops > 0 ){
						rbFareInfoGo.setText( Translation.translation(mLanguage, "往", "To ") + r.destination);
					}else{
						rbFareInfoGo.setVisibility(View.GONE);
					}

					if(backDirStops > 0 ){
						rbFareInfoBack.setText( Translation.translation(mLanguage, "往", "To ") + r.departure );
					}else{
						rbFareInfoBack.setVisibility(View.GONE);
					}

					if(mFareInfoGoBack.equals("0") ){
						rbFareInfoGo.setChecked(true);
					}else{
						rbFareInfoBack.setChecked(true);
					}				
					rgFareInfoRoute.setVisibility(View.VISIBLE);
					rgFareInfoRoute.setOnCheckedChangeListener(clickChangeFareInfoDirection);

					btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId).name() );

					btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId).name() );

				}catch (Exception e){}
				

			}else{
				TextView tvFareInfoDialogDeparture = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
				tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "起始站名", "Departure"));
				
				if(Config.isIntercityFareCity(routeId)){
					tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
				}else if( routeId.startsWith("hkl") || routeId.startsWith("hkr")  ){
				}else if( routeId.startsWith("hk")  ){
					tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));
				}
				
				TextView tvFareInfoDialogDstRoute = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
				tvFareInfoDialogDstRoute.setText(Translation.translation(mLanguage, "終點路線", "To Route"));
				
				Button edFareInfoDialogDeparture = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
				ArrayList<String> fareSrcMap = fareInfoMap.get("srclist");
				if( fareSrcMap != null && fareSrcMap.size() > 0  ){
					mFareInfoSrcList = fareSrcMap;
				}

				if(stopName.isEmpty() && mFareInfoSrcList!=null && mFareInfoSrcList.size() > 0){
					stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
					if(stopName==null)	stopName = mFareInfoSrcList.get(0);
				}
				mFareInfoDialogStopName = stopName;
				mFareInfoDialogRouteId = routeId;

				if( Config.isIntercityFareCity( routeId ) || routeId.startsWith("smr")){  //keep current stopName (no need to strip Stop Name)
				}else if(routeId.startsWith("hk") ){
					String[] data = stopName.split(" : ");
					if( data.length == 2) stopName = data[1];
				}else{
					String[] data = stopName.split(" ");
					if( data.length == 2) stopName = data[1];
				}
				
				edFareInfoDialogDeparture.setText(stopName);            		
				edFareInfoDialogDeparture.setOnClickListener(clickFareInfoStopName);

				Button edFareInfoDialogDstRoute = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);
				if(  (routeId.startsWith("hk") && !routeId.startsWith("hkr") && !routeId.startsWith("hkl")) || Config.isIntercityFareCity(routeId) ){    						
					LinearLayout llFareInfoDialogDstRoute = (LinearLayout) customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
					llFareInfoDialogDstRoute.setVisibility(View.GONE);
				}

				String[] data = r.nameSrc.split(" ");
				String dstRouteName = r.nameSrc;
				if( data.length == 2) dstRouteName = data[1];

				if( routeId.startsWith("smr")){  //keep current dstRouteName (no need to strip Route Name)
					dstRouteName = r.nameSrc;
				}


				edFareInfoDialogDstRoute.setText(dstRouteName);
				edFareInfoDialogDstRoute.setOnClickListener(clickFareInfoDstRoute);
			}



			builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			showADS(dialogViewStopArrivalTime);

			if(dialogStopArrivalTime==null){
				dialogStopArrivalTime = builderSingleStopArrivalTime.show();
			}
			
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		
		try{
			if(Config.bShowFullAlertDialog){
				dialogWidth = 1f;
				dialogHeight = 1f;
			}

			dialogStopArrivalTime.getWindow().setLayout((int)(mContext.getResources().getDisplayMetrics().widthPixels*dialogWidth)  , (int)(mContext.getResources().getDisplayMetrics().heightPixels*dialogHeight));
		}catch (Exception e){}

	}

}
