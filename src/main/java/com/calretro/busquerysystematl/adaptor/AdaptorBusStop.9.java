package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Activity activity;
	Context mContext;
	
	String mLanguage;
	
	String mStopScheduleDialogRouteId;
	String mStopScheduleDialogArrivalTime;
	String mStopScheduleDialogDirection;

	HashMap<String, ArrayList<String>> mAllSchedule=null;
	HashMap<String, ArrayList<String>> mAllVehicleInfo=null;
    HashMap<String, String> mDirHasArrivalTime=null;
    
    
    String stopScheduleDate="";
    String mArrivalTimeListSpecificDirection=null;
	RouteStopActivity parentRouteStopActivity=null;
	Dialog dialogArrivalTimeList;
	AlertDialog.Builder builderSingleStopArrivalTime;
	public View dialogViewStopArrivalTime;
	public View customTitleStopArrivalTime;
	Dialog dialogStopArrivalTime;

	View.OnClickListener clickPickDate;
	View.OnClickListener clickScheduleToday;
	View.OnClickListener clickScheduleTomorrow;

	ArrayList<StopInfo> mFareInfoStopInfoList=null;
	String mFareInfoGoBack=null;
	String mFareInfoFromStopId=null;
	String mFareInfoToStopId=null;
	Integer miTimeZone=null;

	AdaptorFareInfoList fareInfoAdapter;
	
	public void prepareToShowArrivalTimeList(String specificDirection) {
		try {

			ArrayList<String> onedayAllStopSchedule = mAllSchedule.get(mStopScheduleDialogDirection);
			if (onedayAllStopSchedule == null || onedayAllStopSchedule.size() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage,"\u67e5\u7121\u7576\u65e5\u9810\u8a02\u767c\u8eca\u6642\u523b\u8868,\u5c07\u986f\u793a\u5168\u90e8\u8a73\u7d30\u6642\u523b\u8868","No schedule found today! Show all schedules"), Toast.LENGTH_LONG).show();
				if (dialogArrivalTimeList != null)
					dialogArrivalTimeList.dismiss();
				if (dialogStopArrivalTime != null)
					dialogStopArrivalTime.dismiss();

				parentRouteStopActivity.showRouteSchedule();
				return;
			}

			String arrivalTimeFlag = null;
			if (mDirHasArrivalTime != null)
				arrivalTimeFlag = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
			if (arrivalTimeFlag != null && arrivalTimeFlag.startsWith("3")) {
				// 旗標前兩碼為30~39時，改由當日第一班車開始載入
				int iPrefix = 0;
				if (arrivalTimeFlag.length() > 2) {
					try {
						iPrefix=Integer.parseInt(arrivalTimeFlag.substring(0,2));
					} catch (Exception ex) {
						iPrefix=0;
					}
					if (iPrefix >= 30 && iPrefix <= 39) {
						mStopScheduleDialogArrivalTime = onedayAllStopSchedule.get(0);
					}
				}
				new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime,
						mStopScheduleDialogDirection, 0).execute();

			} else if (arrivalTimeFlag != null && arrivalTimeFlag.equals("2")) {
				showArrivalTimeListView(specificDirection,Translation.translation(mLanguage,"\u5927\u7d04\u767c\u8eca\u6642\u9593","Select a near Departure Time"), arrivalTimeFlag);
			} else {
				showArrivalTimeListView(specificDirection,Translation.translation(mLanguage,"\u9810\u8a02\u767c\u8eca\u6642\u523b\u8868","Scheduled Departure Timetable"), arrivalTimeFlag);
			}

		} catch (Exception ex) {
		}

	}

    public static String getSingleCycleRoute(String mLanguage, String mStopScheduleDialogRouteId, HashMap<String, ArrayList<String>> mAllSchedule) {

        String singleCycle="";
        try {
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            HashSet hs = new HashSet();
            for (StopInfo s : stopInfoList) {
                hs.add(s.goBack);
            }

            int iCount = 0;
            if (mAllSchedule.containsKey("0")) {
                iCount++;
            }
            if (mAllSchedule.containsKey("1")) {
                iCount++;
            }
            if (hs.size() == 2 && iCount == 1) {
                singleCycle = Translation.translation(mLanguage, "(\u55ae\u5faa\u74b0\u767c\u8eca)", "");
            }
        } catch (Exception ex) {

        }
        return singleCycle;
    }

	public void showArrivalTimeListView(final String specificDirection,String title,String arrivalTimeFlag) {
		try {
			mArrivalTimeListSpecificDirection = specificDirection;
			AlertDialog.Builder builderSingleArrivalTime = new AlertDialog.Builder(mContext);
			View dialogViewArrivalTime = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrival2column, null);
			builderSingleArrivalTime.setView(dialogViewArrivalTime);



			TextView tvArrivalTimeHint=(TextView)dialogViewArrivalTime.findViewById(R.id.tvStopScheduleArrivalTimeHint);
			tvArrivalTimeHint.setText(Translation.translation(mLanguage,"\u9ede\u767c\u8eca\u6642\u9593\u770b\u6574\u8d9f\u884c\u7a0b\u9810\u4f30\u5230\u7ad9\u6642\u9593","Click departure time for trip details"));

            View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule_2column,null);
            ((LinearLayout) customTitleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitleView.findViewById(R.id.tvCustomTitle);

            String singleCycle = getSingleCycleRoute(mLanguage, mStopScheduleDialogRouteId, mAllSchedule);

			String date = "";
			String dateTomorrow = "";
			String dateAll = "";

			if (stopScheduleDate!=null && stopScheduleDate.length()==10) {
				date = stopScheduleDate.substring(5).replace("-", "/");
			}
			tvTitle.setText(date+title);
			try {
                Button btnDateToday = (Button) customTitleView.findViewById(R.id.btnCustomTitleDate);
				dateAll = getToday();
				btnDateToday.setText(dateAll.substring(5).replace("-", "/"));
				btnDateToday.setOnClickListener(clickScheduleToday);

                Button btnDateTomorrow = (Button) customTitleView.findViewById(R.id.btnCustomTitleDateTomorrow);
				dateTomorrow = getToday(86400000L);
				btnDateTomorrow.setText(dateTomorrow.substring(5).replace("-", "/"));
				btnDateTomorrow.setOnClickListener(clickScheduleTomorrow);

                Button btnDateDetail = (Button) customTitleView.findViewById(R.id.btnCustomTitleDateMore);
				btnDateDetail.setText(Translation.translation(mLanguage,"\u66f4\u591a..","More.."));
				btnDateDetail.setOnClickListener(clickPickDate);

                boolean isEnableHighLight = false;
				if (date.isEmpty()) {
					btnDateToday.setVisibility(View.GONE);
					btnDateTomorrow.setVisibility(View.GONE);
					btnDateDetail.setVisibility(View.GONE);
				} else {
					if (stopScheduleDate.equals(dateAll)) {
						btnDateToday.setTextColor(Color.parseColor("#ffff00"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
						btnDateDetail.setTextColor(Color.parseColor("#ffffff"));

						tvTitle.setText(Translation.translation(mLanguage, "\u4eca\u65e5", "") + "(" + getWeekday(0) + ") " + tvTitle.getText()
								.toString());
						isEnableHighLight=true;
					} else if (stopScheduleDate.equals(dateTomorrow)) {
						btnDateToday.setTextColor(Color.parseColor("#ffffff"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffff00"));
						btnDateDetail.setTextColor(Color.parseColor("#ffffff"));
                        tvTitle.setText(Translation.translation(mLanguage, "\u660e\u65e5", "") + "(" + getWeekday(-1) + ") " + tvTitle.getText()
                                .toString());
					} else {
						btnDateToday.setTextColor(Color.parseColor("#ffffff"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
						btnDateDetail.setTextColor(Color.parseColor("#ffff00"));
					}
				}

                // 台灣城市才顯示詳細按鈕
                try {
                    if (RouteStopActivity.isTaiwanCity(mStopScheduleDialogRouteId)) {
                        Button btnDetail = (Button) customTitleView.findViewById(R.id.btnCustomTitleDetail);
                        btnDetail.setText(Translation.translation(mLanguage, "\u8a73\u7d30", "Detail"));
                        btnDetail.setVisibility(View.VISIBLE);
                        btnDetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialogArrivalTimeList != null) {
                                    dialogArrivalTimeList.dismiss();
                                }
                                if (dialogStopArrivalTime != null) {
                                    dialogStopArrivalTime.dismiss();
                                }
                                parentRouteStopActivity.showRouteSchedule();
                            }
                        });
                    }
                } catch (Exception ex2) {

                }

				ArrayList<String> d0schedule = mAllSchedule.get("0");
	            ArrayList<String> d0VehicleInfo = mAllVehicleInfo.get("0");
	            AdaptorStopScheduleChoiceFour adapterSchedule0 = new AdaptorStopScheduleChoiceFour(AdaptorBusStop.this, activity,
	                    mContext, "0", d0schedule, d0VehicleInfo, mLanguage, miTimeZone);
				adapterSchedule0.setEnableHighlight(isEnableHighLight);
	            ListView lvScheduleList = (ListView) dialogViewArrivalTime.findViewById(R.id.lvStopScheduleArrivalTimeList);
				lvScheduleList.setAdapter(adapterSchedule0);

	            ArrayList<String> d1schedule = mAllSchedule.get("1");
	            ArrayList<String> d1VehicleInfo = mAllVehicleInfo.get("1");
	            AdaptorStopScheduleChoiceFour adapterSchedule1 = new AdaptorStopScheduleChoiceFour(AdaptorBusStop.this, activity,
	                    mContext, "1", d1schedule, d1VehicleInfo, mLanguage, miTimeZone);
				adapterSchedule1.setEnableHighlight(isEnableHighLight);
	            ListView lvScheduleList2 = (ListView) dialogViewArrivalTime.findViewById(R.id.lvStopScheduleArrivalTimeList2);
				lvScheduleList2.setAdapter(adapterSchedule1);
				lvScheduleList2.setVisibility(View.VISIBLE);

	            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
	            TextView tvSubTitle1 = (TextView) customTitleView.findViewById(R.id.tvSubTitle1);
	            TextView tvSubTitle2 = (TextView) customTitleView.findViewById(R.id.tvSubTitle2);
	            if (routeInfo != null) {
	                String to = Translation.translation(mLanguage, "\u5f80 ", "To ");
	                tvSubTitle1.setText(to + routeInfo.destination + singleCycle);
	                tvSubTitle2.setText(to + routeInfo.departure + singleCycle);
	            }

				if (!mAllSchedule.containsKey("0")) {
	                lvScheduleList.setVisibility(View.GONE);
	                tvSubTitle1.setVisibility(View.GONE);
				}
				if (!mAllSchedule.containsKey("1")) {
					lvScheduleList2.setVisibility(View.GONE);
	                tvSubTitle2.setVisibility(View.GONE);
				}
				
				if (specificDirection != null) {
					if (specificDirection.equals("0")) {
	                    lvScheduleList2.setVisibility(View.GONE);
	                    tvSubTitle2.setVisibility(View.GONE);
					}
					if (specificDirection.equals("1")) {
	                    lvScheduleList.setVisibility(View.GONE);
	                    tvSubTitle1.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				
			}

			builderSingleArrivalTime.setCustomTitle(customTitleView);
			dialogArrivalTimeList= builderSingleArrivalTime.show();
			
			try {
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				double widthM=1.0;
				double heightM=0.8;
				int width=(int)((double)displayMetrics.widthPixels * widthM);
				int height=(int)((double)displayMetrics.heightPixels * heightM);
				dialogArrivalTimeList.getWindow().setLayout(width,height);
			} catch (Exception ex) {
				
			}
			
			
			tvTitle.setOnClickListener(new View.OnClickListener() { 

			    @Override 
			    public void onClick(View v) { 
			    	dialogArrivalTimeList.dismiss();
			    } 
			}); 

		} catch (Exception ex) {
		}

	}
	
	public void showAnimation(TextView tv) {
		try {
	
			tv.setSingleLine(true);
			String msg = tv.getText().toString();
			
			Animation am = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright); 
			int iExtra=msg.length()-15;
			if (iExtra <0)
				iExtra=0;
			am.setDuration(10000 + iExtra * 200);
			
			tv.startAnimation(am);
		} catch (Exception ex) {
			
		}
	}

    public ArrayList<StopInfo> getFilteredStopInfoList(String routeId,String goBack) {
        ArrayList<StopInfo> tempStopList =  ReadStopInfo.getStopInfoByRouteId(routeId);
        ArrayList<StopInfo> filteredList = new ArrayList<StopInfo>();
        try {
            for (StopInfo stopInfo : tempStopList) {
                if (stopInfo.goBack.equals(goBack))
                    filteredList.add(stopInfo);
            }
        } catch (Exception ex) {

        }

        return filteredList;
    }


	public void startLoadFareInfoTask(String routeId) {
		try {
			if (routeId.startsWith("tan")) {
				// 以站名查詢票價
				StopInfo fromStop = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
				StopInfo toStop = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);
				new loadMRTFareInfoTask(routeId,fromStop.nameSrc()+":"+toStop.nameSrc(),0).execute();
			} else {
				new loadMRTFareInfoTask(routeId,mFareInfoFromStopId+":"+mFareInfoToStopId,0).execute();
			}
		} catch (Exception ex) {

		}
	}



	public boolean loadFareInfoByDirection(String routeId,String direction) {
		try {
			// 取得起迄站
            mFareInfoStopInfoList=getFilteredStopInfoList(routeId,direction);
			mFareInfoGoBack=direction;
			if (mFareInfoStopInfoList.size()==0) {
				return false;
			}
			mFareInfoFromStopId=mFareInfoStopInfoList.get(0).stopId;
			mFareInfoToStopId=mFareInfoStopInfoList.get(mFareInfoStopInfoList.size()-1).stopId;

			startLoadFareInfoTask(routeId);
		} catch (Exception ex) {

		}
		return true;
	}



	public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList) {
		ArrayList<String> sName = new ArrayList<String>();
		try {
			int count=1;
			for (StopInfo stopInfo : stopInfoList) {
					sName.add(count + " " + stopInfo.name());
					count++;
			}
		} catch (Exception ex) {

		}
		return sName;
	}




	public void showMRTFareInfo(StopInfo oneStop, final String favoriteGroupName) {

		try {

			builderSingleStopArrivalTime = null;
			fareInfoAdapter = null;
			customTitleStopArrivalTime = null;
			dialogViewStopArrivalTime = null;
			dialogStopArrivalTime = null;


			if (Config.isGetOnOffFareCity(oneStop.routeId)) {
				if (!loadFareInfoByDirection(oneStop.routeId, "0"))
					loadFareInfoByDirection(oneStop.routeId, "1");
				return;

			} else if (Config.isIntercityFareCity(oneStop.routeId)) {
				new loadMRTFareInfoTask(oneStop.routeId, "", 0).execute();
				return;
			} else if (oneStop.routeId.startsWith("hk") && !oneStop.routeId.startsWith("hkr") && !oneStop.routeId.startsWith("hkl")) {
				new loadMRTFareInfoTask(oneStop.routeId, oneStop.sequenceNo + " : " +
						oneStop.name(), 0).execute();
				return;
			} else {
				new loadMRTFareInfoTask(oneStop.routeId, oneStop.nameSrc(), 0).execute();
				return;
			}

		} catch (Exception ex) {

		}

	}
	
	
	
	public String findStopNameSrcByStopName(String routeId,String stopName) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.name().equals(stopName))
					return stopInfo.nameSrc();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}
	
	public String findStopNameByStopNameSrc(String routeId,String stopNameSrc) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.nameSrc().equals(stopNameSrc))
					return stopInfo.name();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}
	
    public String findStopNameSrcBySeq(String routeId,int seqNo) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.sequenceNo==seqNo)
					return stopInfo.nameSrc();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}
	
}
