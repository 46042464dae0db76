package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	
	public boolean bShowCarInfoHint = true;
	HashMap<String, String> mDirHasArrivalTime = null;
	RouteStopActivity parentRouteStopActivity = null;

	int mCarInfoDateIndex = 0;
	public String mClickedPlateNum = "";
	public String mNoCarInfoMsg = null;
	private CarInfo mFirstCarInfo = null;
	String mShowNearestArrivalTime = null;
	String specificPlateNum = "";
	ArrayList<Integer> specificDateIndexList = new ArrayList<Integer>();
	AdaptorCarInfo carInfoArrivalTimeAdapter;

	String mCarTrackingRouteId = null;
	String mCarTrackingPlateNum = null;

	Dialog dialog;

	View.OnClickListener clickPlateNumList;
	View.OnClickListener clickStopArrivalTime;
	View.OnClickListener clickToday;
	View.OnClickListener clickYesterday;
	View.OnClickListener clickPreYesterday;
	AdapterView.OnItemClickListener lvclickCarInfoItem;
	View.OnClickListener clickGetOffNotification;
	DialogInterface.OnDismissListener onClickCarInfoDismissListener;
	View.OnClickListener clickPlateNumMap;
	
	String mLanguage;
	public Dialog dialogPlateNum;
	public Dialog dialogXiaoMi;
	Activity activity;
	Context mContext;
	public String mClickedPlateNumRouteId;

	public void showCarInfo(String idName, String clickedPlateNum, JSONObject carInfoJson, int nDateIndex, HashMap<String, Integer> directionHasArrival, String hint) {
		try {
			boolean isSupportFullTrip = false;
			if (idName.startsWith("ttc") || idName.startsWith("edb") || Pd.isSupportTripTravelTime(idName) || idName.startsWith("lon")) {
				isSupportFullTrip = true;
			}
			
			bShowCarInfoHint = false;
			Config.nShowedCarInfoHint = 1000;

			int nDirectionCount = 0;
			// 目前只支援有兩個方向
			if (mDirHasArrivalTime != null) {
				if (mDirHasArrivalTime.containsKey("0")) {
					nDirectionCount++;
				}
				if (mDirHasArrivalTime.containsKey("1")) {
					nDirectionCount++;
				}
			}
			
			boolean isShowFromNearest = false;
			if (mShowNearestArrivalTime != null || (mFirstCarInfo != null && mFirstCarInfo.color == Color.WHITE)) {
				isShowFromNearest = true;
			}
			mCarInfoDateIndex = nDateIndex;
			
			if (carInfoJson == null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, 
						"暫時查無行車記錄,請重新再試一次", "No driving log available. Please try again!"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			String isSameTime = "";
			try {
				isSameTime = carInfoJson.get("n").toString();
				if (isSameTime.equals("1") && !isShowFromNearest) {
					isSameTime = Translation.translation(mLanguage, "同時段", "");
				} else {
					isSameTime = "";
				}
			} catch(Exception ex) {
				isSameTime = "";
			}
			
			final String platenumOrig = carInfoJson.getString("p");
			
			JSONArray carMonitorJSONArray = carInfoJson.getJSONArray("car");

			mClickedPlateNumRouteId = idName;
			JSONArray carMonSecond = null;
			if (clickedPlateNum != null && !clickedPlateNum.isEmpty()) {
				if (!platenumOrig.equals(clickedPlateNum)) {
					// plate number differs: show an empty list
					carMonSecond = new JSONArray();
				} else {
					carMonSecond = carMonitorJSONArray;
				}				
			} else {
				carMonSecond = carMonitorJSONArray;
			}			
			
			carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity, mContext, idName, carMonSecond, mLanguage, directionHasArrival, nDirectionCount, clickedPlateNum, mNoCarInfoMsg, mCarInfoDateIndex, hint, parentRouteStopActivity, null);
	    
			LayoutInflater inflaterForCarInfo = activity.getLayoutInflater();

			View viewCarInfo = inflaterForCarInfo.inflate(R.layout.activity_carinfo, null);

			AlertDialog.Builder alertDialogBuilderPlateNumList;
			float widthAlertWeight = 1.0F;
			float heightAlertWeight = 1.0F;

			if (!Config.bFullScreenDialog) {
				alertDialogBuilderPlateNumList = new AlertDialog.Builder(mContext);
				widthAlertWeight = 0.99F;
				heightAlertWeight = 0.90F;
			} else {
			    alertDialogBuilderPlateNumList = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

			    Rect rectScreen = new Rect();

			    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectScreen);
		        int phoneDeviceHeight = rectScreen.height();
		        int phoneDeviceWidth = rectScreen.width();
		        
		        widthAlertWeight = 1.0F;
		        heightAlertWeight = 0.95F;

			    viewCarInfo.setMinimumWidth((int)(phoneDeviceWidth * widthAlertWeight));
			    viewCarInfo.setMinimumHeight((int)(phoneDeviceHeight * 1.0F));
			}

			alertDialogBuilderPlateNumList.setView(viewCarInfo);
			
			LinearLayout llCarArrivalTimeListBtn = (LinearLayout) viewCarInfo.findViewById(R.id.llStopScheduleArrivalTimeListBtn);
			llCarArrivalTimeListBtn.setVisibility(View.VISIBLE);
			Button btnViewArrivalTimeList = (Button)viewCarInfo.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
			btnViewArrivalTimeList.setVisibility(View.VISIBLE);
			btnViewArrivalTimeList.setText(Translation.translation(mLanguage, "上下車提醒", "Arrival notification"));
			btnViewArrivalTimeList.setOnClickListener(clickGetOffNotification);
			if (!Config.isSupportBusService(mContext)) {
				btnViewArrivalTimeList.setVisibility(View.GONE);				        				
			}
			if (mCarInfoDateIndex != 0 || clickedPlateNum == null) {
				btnViewArrivalTimeList.setVisibility(View.GONE);				        				
			}

	        Button btnToSpeekerForSayStopName = (Button)viewCarInfo.findViewById(R.id.btnStopScheduleArrivalTimeListSayStopName);			    
	        
	        showSpeakerBtnForSayStopName(btnToSpeekerForSayStopName);
	        
	        if (!Config.isSupportBusService(mContext)) {
	        	btnToSpeekerForSayStopName.setVisibility(View.GONE);				        				
			}
			if (mCarInfoDateIndex != 0 || clickedPlateNum == null) {
				btnToSpeekerForSayStopName.setVisibility(View.GONE);				        				
			}			
			
			ListView lvCarArrivalTimeList = (ListView) viewCarInfo.findViewById(R.id.lvStopScheduleArrivalTimeList);
		
			lvCarArrivalTimeList.setAdapter(carInfoArrivalTimeAdapter);
			
			lvCarArrivalTimeList.setOnItemClickListener(lvclickCarInfoItem);
		
			lvCarArrivalTimeList.setDividerHeight(0); 
			lvCarArrivalTimeList.setDivider(null);

			boolean isShowTopCarArrivalTimeList = false;
			try {
				if (isShowFromNearest == false && mCarInfoDateIndex == 0) {
					isShowTopCarArrivalTimeList = true;
				}
				if (isShowTopCarArrivalTimeList) {
					int nPrevCount = carInfoArrivalTimeAdapter.getPastCarLogSize();
					
					int nLiveShowTopIndex = nPrevCount;
					if (nLiveShowTopIndex  >= 3) {
						nLiveShowTopIndex = nLiveShowTopIndex - 3;
					} else {
						nLiveShowTopIndex = 0;
					}
					lvCarArrivalTimeList.setSelection(nLiveShowTopIndex);
					if (carInfoArrivalTimeAdapter.carInfoList.size() > nPrevCount + 1) {
						mFirstCarInfo = (CarInfo)(carInfoArrivalTimeAdapter.getItem(nPrevCount + 1));
					} else {
						mFirstCarInfo = null;
					}
				} else {
					if (mFirstCarInfo != null) {
						int carInfoIndex = carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mFirstCarInfo.arrivalName, mFirstCarInfo.bShowFirstDept);
						recalculatTravelTime(carInfoIndex);	
						if (mFirstCarInfo.color != Color.WHITE) {
							carInfoIndex -= 3;
						}
						if (carInfoIndex < 0) {
							carInfoIndex = 0;
						}
						lvCarArrivalTimeList.setSelection(carInfoIndex);

					} else if (mShowNearestArrivalTime != null) {
						int carInfoIndex = (carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mShowNearestArrivalTime));
						if (carInfoIndex < 0) {
							carInfoIndex = 0;
						}
						recalculatTravelTime(carInfoIndex);						
						if (carInfoIndex > 0) {
							carInfoIndex = carInfoIndex - 1;
						}
						lvCarArrivalTimeList.setSelection(carInfoIndex);
	                    mShowNearestArrivalTime = null;
					}
				}
			} catch (Exception ex) {
                
			}
			
			LayoutInflater inflaterCustTitleForPlateNumList = activity.getLayoutInflater();
			View dialogCarInfoTitle = inflaterCustTitleForPlateNumList.inflate(R.layout.custom_dialog_title_carinfo, null);
			LinearLayout titleCarInfoLayout = (LinearLayout)dialogCarInfoTitle.findViewById(R.id.layoutCustomDialogTitle);
			titleCarInfoLayout.setBackgroundColor(Config.getTitleColor(mContext));
			
			String descStr = "";

			TextView tvCarInfoTitle = (TextView)dialogCarInfoTitle.findViewById(R.id.tvCarInfoDialogTitle);

			try {
				int nTotalCarCount = carInfoArrivalTimeAdapter.getPastCarLogSize();
				int nTotalLiveFirst = carInfoArrivalTimeAdapter.getCount();
				
				ImageButton imgPlateNumMapBtn = (ImageButton)dialogCarInfoTitle.findViewById(R.id.ImgCarInfoDialogPlateNumMap);
				imgPlateNumMapBtn.setVisibility(View.GONE);

				if (nTotalCarCount < nTotalLiveFirst && mCarInfoDateIndex == 0 && !isShowFromNearest) {
					descStr = Translation.translation(mLanguage, "及將到站預測", " and predictions");
					// Show map button
					if (mFirstCarInfo != null && mFirstCarInfo.stopInfo != null) {
						imgPlateNumMapBtn.setVisibility(View.VISIBLE);
						imgPlateNumMapBtn.setOnClickListener(clickPlateNumMap);
					}
				}
			} catch (Exception ex) {
				
			}

			String sTitle = "";
			if (isSupportFullTrip) {
				sTitle = Translation.translation(mLanguage, "全程到站時間預測", "Full Trip Arrival Time");
			} else {
				if (mCarInfoDateIndex == 0) {
					sTitle = Translation.translation(mLanguage, "今天" + isSameTime + "行車記錄" + descStr, "Driving Log Today" + descStr);
				} else {
					if (mCarInfoDateIndex >= 2) {
						String mDate = getDate(mCarInfoDateIndex);
						mDate = mDate.replace("-", "/");
						sTitle = Translation.translation(mLanguage, mDate + isSameTime + "行車記錄" + descStr, mDate + " Driving Log " + descStr);
					} else {
						sTitle = Translation.translation(mLanguage, "昨天" + isSameTime + "行車記錄" + descStr, "Driving Log Yesterday" + descStr);
					}
				}
			}
			
			tvCarInfoTitle.setText(platenumOrig + "\n" + sTitle);
			
			TextView tvPlateNumTitle = (TextView)dialogCarInfoTitle.findViewById(R.id.tvCarInfoDialogPlateNum);
			tvPlateNumTitle.setText(Translation.translation(mLanguage, "車牌號碼", "Car No"));
			tvPlateNumTitle.setVisibility(View.GONE);
			Button btnCarInfDialogPlateNum = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPlateNum);
			btnCarInfDialogPlateNum.setText(Translation.translation(mLanguage, "各站時刻", "Stop Time"));
			
			if (specificPlateNum != null && !specificPlateNum.isEmpty()) {
				btnCarInfDialogPlateNum.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogPlateNum.setVisibility(View.VISIBLE);
			}
			if (clickedPlateNum == null || clickedPlateNum.isEmpty()) {
				mClickedPlateNum = platenumOrig;
			} else {
				mClickedPlateNum = clickedPlateNum;
			}
			
			btnCarInfDialogPlateNum.setOnClickListener(clickStopArrivalTime);
			
			Button btnCarInfDialogPlateNumTop = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPlateNumTop);
			btnCarInfDialogPlateNumTop.setText(Translation.translation(mLanguage, "其它公車\n(車牌號碼)", "Other Bus\n(Plate)"));
			
			if (isSupportFullTrip) {
				try {
					btnCarInfDialogPlateNumTop.setVisibility(View.GONE);
					LinearLayout llCarInfoDateBtnLayout = (LinearLayout)dialogCarInfoTitle.findViewById(R.id.llCarInfoDialogPlateNumDate);
					llCarInfoDateBtnLayout.setVisibility(View.GONE);
				} catch (Exception ex) {
					
				}
			}

			btnCarInfDialogPlateNumTop.setOnClickListener(clickPlateNumList);
			Button btnCarInfDialogToday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogToday);
			
			String today = getDate(0);
			today = today.replace("-", "/");
			
			btnCarInfDialogToday.setText(today);
			btnCarInfDialogToday.setOnClickListener(clickToday);
			
			if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(0) == false)) {
				btnCarInfDialogToday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogToday.setVisibility(View.VISIBLE);
			}
			
			Button btnCarInfDialogYesterday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogYesterday);

			String lastDate = getDate(1);
			lastDate = lastDate.replace("-", "/");
			btnCarInfDialogYesterday.setText(lastDate);
			btnCarInfDialogYesterday.setOnClickListener(clickYesterday);
			if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(1) == false)) {
				btnCarInfDialogYesterday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogYesterday.setVisibility(View.VISIBLE);
			}
			
			Button btnCarInfDialogPreYesterday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPreYesterday);
    	    
			btnCarInfDialogPreYesterday.setText(Translation.translation(mLanguage, "更多..", "More.."));
			btnCarInfDialogPreYesterday.setOnClickListener(clickPreYesterday);
			
			boolean present = false;
			for(int i = 2; i < 8; i++) {
				if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(i) == true)) {
					present = true;
					break;
				}
			}
			if ((specificDateIndexList.size() > 0) && !present) {
				btnCarInfDialogPreYesterday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogPreYesterday.setVisibility(View.VISIBLE);
			}
			
			if (mCarInfoDateIndex == 0) {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffff00"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
			} else if (mCarInfoDateIndex >= 2) {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffff00"));
			} else {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffff00"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
			}
			
			Button[] btnArray = {btnCarInfDialogPlateNumTop, btnCarInfDialogPlateNum, btnCarInfDialogToday, btnCarInfDialogYesterday, btnCarInfDialogPreYesterday};
			RecentStyle.updateBlueButtonBackground(mContext, btnArray);
			
			alertDialogBuilderPlateNumList.setCustomTitle(dialogCarInfoTitle);
			
			try {
				LinearLayout llAds = (LinearLayout) viewCarInfo.findViewById(R.id.llAdView);
				llAds.setVisibility(View.VISIBLE);
				showADS(viewCarInfo);
				showDrivingLogHint(hint);
			} catch (Exception ex) {
				
			}
			
			dialogPlateNum = alertDialogBuilderPlateNumList.show();
			
			if (Config.bShowFullAlertDialog) {
				widthAlertWeight = 1.0F;
				heightAlertWeight = 1.0F;
			}

		    int alertWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * widthAlertWeight);							    
		    int alertHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * heightAlertWeight);							    

			dialogPlateNum.getWindow().setLayout(alertWidth, alertHeight);	
			
			tvCarInfoTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogPlateNum.dismiss();
				}
			});
			
			dialogPlateNum.setOnDismissListener(onClickCarInfoDismissListener);
			
			if (this.dialog != null) {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			}
						
			if (mCarInfoDateIndex != 0) {
				showDrivingLogAlertMessage("點站名可看以該站當起始點的行車時間", "Click on stop name to show travel time from that stop.");
			}
		} catch (Exception ex) {
		}
	

	}
	
	public void recalculatTravelTime(int index) {
		AdaptorCarInfo adapCarInfoArrival = (AdaptorCarInfo)carInfoArrivalTimeAdapter;
		if (adapCarInfoArrival != null) {
	        try {
	        	adapCarInfoArrival.reCalculateTravelTime(index);
	        	adapCarInfoArrival.notifyDataSetChanged();
	        } catch (Exception ex) {
				
			}

		}
	}
	
	public void showCarTrackingServiceAlertMessage(String zh, String en) {
		try {
			if (RecentFilterNearStopHint.readRecentMode(32) != null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "加入車輛追蹤狀態列", "Add car tracking to notification toolbar"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
		    LayoutInflater inflater = activity.getLayoutInflater(); 

		    builder.setCancelable(false);
		    builder.create();

		    // Pass null as the parent view because its going in the dialog layout
		    View viewInTheDialog = inflater.inflate(R.layout.adaptor_confirmdialog, null);
		    builder.setView(viewInTheDialog) ;
		    
			TextView tvConfirmTextView = (TextView)viewInTheDialog.findViewById(R.id.tvAdaptorConfirmText);
			
			tvConfirmTextView.setText(Html.fromHtml(Translation.translation(mLanguage, zh, en)));
									
	        final CheckBox cbConfirm = (CheckBox)viewInTheDialog.findViewById(R.id.cbAdaptorConfigm);
	        cbConfirm.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));

			Button btnConfirmYes = (Button)viewInTheDialog.findViewById(R.id.btnAdaptorConfirm);
			btnConfirmYes.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));

			btnConfirmYes.setTag(cbConfirm);
			
			btnConfirmYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button)v;
					CheckBox cb = (CheckBox)btn.getTag();
					if (cb.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 32);										    					
					}
					dialogXiaoMi.dismiss();
				}
			});
		    
		    try {
			    if (Config.notificationHintPicture != null) {
			    	String retFile = Gr.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
			    	if (retFile != null) {
			    		LinearLayout ll = (LinearLayout)viewInTheDialog.findViewById(R.id.llConfirmDialogWebView);
			    		ll.setVisibility(View.VISIBLE);			    		
			    		ShowDetailInfo.showWebView((WebView)viewInTheDialog.findViewById(R.id.wvConfirmDialog), retFile);
			    	}				    	
			    }	
		    } catch (Exception ex) {
		    	
		    }
		    
		    View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			
			TextView tvCustomDialogTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvCustomDialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		    
		    builder.setCustomTitle(titleView);		    	
		    
		    dialogXiaoMi = builder.show();	
			
		} catch (Exception ex) {
		}
		
	}
	
	public void carTracking() {
		if (mCarTrackingRouteId != null && mCarTrackingPlateNum != null) {
			carTrackingInside(mCarTrackingRouteId, mCarTrackingPlateNum, false);
		}		
	}
	
	public void carTracking(String routeId, String platenum) {
		carTrackingInside(routeId, platenum, true);
	}
	
}
