package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowBusSchedule;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    Activity activity;
    Context mContext;
    String mLanguage;
    public ArrayList<StopInfo> stopInfoList;       //資料
    public Dialog dialogPlateNum;
    public String mClickedPlateNumRouteId;
    String mHkSchedule = null;
    HashMap<String, String> mDirHasArrivalTime = null;

    public void viewSchedule(StopInfo info, int expandPosition, HashSet<String> goBackWithCar) {

        boolean hasCarInfoGoBack;
        try {
            hasCarInfoGoBack = goBackWithCar.contains(info.goBack);
        } catch (Exception e) {
            hasCarInfoGoBack = false;
        }
        try {       //分兩階段處理: 1.決定 goback, 2.決定schedule
            if (mDirHasArrivalTime == null) return;
            //1.決定 goback
            String goBack = info.goBack;
            if (!mDirHasArrivalTime.containsKey(info.goBack)) {
                if (info.goBack.equals("0")) goBack = "1";
                else goBack = "0";
                if (!mDirHasArrivalTime.containsKey(goBack)) {
                    ToastCompat.makeText(mContext,   Translation.translation(mLanguage,"\u67e5\u7121\u9810\u8a02\u6642\u523b\u8868\u53ca\u884c\u8eca\u6642\u9593\u76f8\u95dc\u8cc7\u8a0a","Can't find schedule or travel time info."), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            //2.決定 schedule
            String arrivalTimeType = mDirHasArrivalTime.get(goBack);
            if (arrivalTimeType.equals("5")) {  //香港 time table
                if (!Config.bShowHKScheduleFromHost)
                    showHongkongBusSchedule();      //DB data
                else {  //host data
                    ShowBusSchedule mShowBusSchedule = new ShowBusSchedule(activity, mContext, mLanguage);
                    mShowBusSchedule.showHkBusScheduleFromHost(info.routeId);
                }
                return;
            }

            if (arrivalTimeType.equals("4")) {  //MRT
                showMRTFareInfo(info, arrivalTimeType);
                return;
            }
            showAllSchedule(info, goBack, expandPosition, hasCarInfoGoBack);
        } catch (Exception e) {
        }
    }


    public void showADS(View view) {
        //ADs
        try {
            LinearLayout llAdviewText = view.findViewById(R.id.llAdviewText);
            ShowDetailInfo.adjustLayoutHeightForAds(activity, mContext,llAdviewText);
        } catch (Exception e) {
        }
        try {
            AdView adView = view.findViewById(R.id.adView);
            if (Config.isShowADS(17) && mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
                adView.loadAd(Config.getAdquest());
            } else {
                try {
                    RelativeLayout rlAdviewText = view.findViewById(R.id.rlAdviewText);
                    rlAdviewText.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showHongkongBusSchedule() {
        try {
            if (mHkSchedule == null || mHkSchedule.isEmpty()) {
                ToastCompat.makeText(mContext, Translation.translation(mLanguage,"\u67e5\u7121\u670d\u52d9\u6642\u9593\u8a0a\u606f","No schedule info available"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (stopInfoList == null || stopInfoList.size() == 0) {
                return;
            }

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);

            ShowBusSchedule mShowBusSchedule = new ShowBusSchedule(activity, mContext, mLanguage);
            mShowBusSchedule.showHkBusSchedule(activity, routeInfo, mHkSchedule);
        } catch (Exception e2) {
        }
    }


    String mStopScheduleDialogRouteId;
    String mStopScheduleDialogDirection;
    String mStopScheduleDialogArrivalTime;

    public void showHistoryDrivingLog(String routeId, String direction, String arrivalTIme) {
        try {
            mStopScheduleDialogRouteId = routeId;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogArrivalTime = arrivalTIme;
            showHistoryDrivingLog(true);
        } catch (Exception e) {
        }
    }

    public void showHistoryDrivingLog(boolean bShowFirstDept ) {    // --> 顯示班車資料

        try {

            ArrayList<StopInfo> stopInfoList1 = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            int maxSequence = 0;
            for (int i = 0; i < stopInfoList1.size(); i++) {
                if (stopInfoList1.get(i).goBack.equals("0") && stopInfoList1.get(i).sequenceNo > maxSequence)
                    maxSequence = stopInfoList1.get(i).sequenceNo;
            }
            int sequenceNo = 1;
            if (mStopScheduleDialogDirection.equals("1")) {
                sequenceNo = sequenceNo + maxSequence;
            }

            StopInfo mStopInfo = stopInfoList1.get(sequenceNo-1);

            specificPlateNum = "";
            specificDateIndexList.clear();
            mFirstCarInfo = new CarInfo("" + sequenceNo,mStopScheduleDialogDirection,mStopInfo.name(),mStopScheduleDialogArrivalTime,0,mStopInfo);
            mFirstCarInfo.bShowFirstDept = bShowFirstDept;

            loadCarInfoTask mLoadCarInfoTask = new loadCarInfoTask(mStopScheduleDialogRouteId, null, 1,null,null);
            mLoadCarInfoTask.execute();
        } catch (Exception e) {
        }
    }

    int mCarInfoDateIndex = 0;

    public String getWeekday(int i){
        try {
            String[] weekLabelZh = new String[]{"\u65e5", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d"};
            String[] weekLabelEn = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
            Date dNow2 = new Date();
            Date d = new Date(dNow2.getTime() - (i * 3600 * 24 * 1000));
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            String dName = Translation.translation(mLanguage,weekLabelZh[c.get(Calendar.DAY_OF_WEEK) - 1],weekLabelEn[c.get(Calendar.DAY_OF_WEEK) - 1]);
            return dName;
        }catch (Exception e){ return "";}
    }

    public String getDate(int i){
        try {
            Date dNow2 = new Date();
            Date d = new Date(dNow2.getTime() - (i * 3600 * 24 * 1000));
            int month = d.getMonth() + 1;
            int date = d.getDate();
            String mon = String.format("%02d", month);
            String dd = String.format("%02d", date);
            String todayDate = mon + "-" + dd;
            return todayDate;
        }catch (Exception e){
            return "";
        }
    }
    public String getDate(){    return getDate(mCarInfoDateIndex);  }

    private CarInfo mFirstCarInfo = null;
    String specificPlateNum = "";
    ArrayList<Integer> specificDateIndexList = new ArrayList<>();
    public void loadCarInfoByDate( int dateIndex) {

        try {
            if (dialogPlateNum != null)dialogPlateNum.dismiss();
            if (!specificPlateNum.isEmpty()) {
                mFirstCarInfo = null;
            }
            loadCarInfoTask mLoadCarInfoTask = new loadCarInfoTask(mClickedPlateNumRouteId,specificPlateNum, dateIndex,null,null);
            mLoadCarInfoTask.execute();
        } catch (Exception e) {}
    }


}
