package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.service.CarTrackingNotification;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Context mContext;
    Activity activity ;
    String mLanguage;
    Dialog dialogPlateNumList;
    public  Dialog dialogXiaoMi2;
    AdaptorCarLog adapterCarLog;
    AdaptorCarInfo carInfoArrivalTimeAdapter;
    boolean bSortByPlateNum = true;
    int mCarInfoDateIndex = 0;
    public String mClickedPlateNum = "";
    public String mClickedPlateNumRouteId;
    public String mClickedPlateNumDate;
    boolean bShowedClickPlateNumHint = false;
    String bHasPlateNumFlag = null;
    AdaptorStopScheduleChoiceOne adaptorStopList = null;
    AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
    Dialog dialogSelectStopArrivalTime;
    ArrayList<Integer> specificDateIndexList = new ArrayList<>();
    String mCarTrackingRouteId = null;
    String mCarTrackingPlateNum = null;

    View.OnClickListener clickCarInfoTracking;
    View.OnClickListener clickSortPlateNum;
    View.OnClickListener clickSortArrivalTime;
    AdapterView.OnItemClickListener clickCarLogItem;
    AdapterView.OnItemClickListener lvClickStopList;
    AdapterView.OnItemClickListener lvClickStopArrivalTimeList;
    View.OnClickListener clickStopScheduleToday;
    View.OnClickListener clickStopScheduleYesterday;
    View.OnClickListener clickStopSchedulePreYesterday;

    ListView lvStopList;
    ListView lvStopArrivalTimeList;
    TextView tvBottomHint;
    TextView tvStopScheduleCustomTitle;
    
    public void carTrackingInside(String routeId, String plateNum, boolean bCheckPermission) {
        mCarTrackingRouteId = routeId;
        mCarTrackingPlateNum = plateNum;
        if (bCheckPermission) {
            GetPermission p = new GetPermission();
            boolean b = p.requestPostNotification(mContext, activity, 110);
            if (!b) //without permission of POST_NOTIFICATION
                return;
        }
        CarTracking.add(routeId, plateNum);
        CarTrackingNotification.startService(mLanguage, mContext);
        showCarTrackingServiceAlertMessage("公車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態位置</font>。\n" +
                    "注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務",
            "Car tracking information is shown on screen top notification bar. Car position is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
    }

    public void getOnOffNotification() {
        BusPositionNotification bpn = new BusPositionNotification();
        bpn.setupBusPositionNotification(activity, mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
    }

    public void showCarInfoHint(String noHasRunInfo) {
        try {
            bHasPlateNumFlag = noHasRunInfo;
            if (!bShowedClickPlateNumHint)
                return;
            if (Config.nShowedCarInfoHint == 30)
                ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage,
                                "點車牌號碼可看車輛行車記錄\n(含過去到站記錄及將到站各站時間預測)",
                                "Click vehicle no to see dynamic bus arrival info")
                        , Toast.LENGTH_SHORT).show();
            Config.nShowedCarInfoHint++;
        } catch (Exception e) {
        }
    }

    // Shows the toast hint only the first time this is called.
    public void showDrivingLogHint(String lastUpdateTime) {
        try {
            if (Config.nShowDrivingLogHint < 2) {
                if (Config.nShowDrivingLogHint == 0) {
                    (lastUpdateTime == null ?
                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點站名可看大約行車時間", "Click on stop name to show traveltime"), Toast.LENGTH_LONG)
                            :
                            ToastCompat.makeText(mContext,
                                    Translation.translation(mLanguage, "您可以按右下角按鈕追蹤本公車動態", "Click on track button to track the bus")
                                    , Toast.LENGTH_LONG)
                    ).show();
                }
                Config.nShowDrivingLogHint++;
            }
        } catch (Exception e) {
        }
    }

    public boolean showDrivingLogAlertMessage(String chineseString, String englishString) {
        try {
            String s = RecentFilterNearStopHint.readRecentMode( 50);

            if (s != null)
                return false;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            builder.setCancelable(false);
            View view = layoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(view);

            TextView textView = (TextView) view.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,
                    chineseString, englishString));
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbAdaptorConfigm);
            checkBox.setVisibility(View.GONE);
            final Button btn = (Button) view.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "知道了", "OK"));
            btn.setTag(checkBox);
            checkBox.setChecked(true);
            checkBox.setVisibility(View.GONE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogXiaoMi2.dismiss();
                }
            });
            RecentFilterNearStopHint.writeRecentMode( "1",50);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_dialog_title_main, null);
            TextView tv = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tv.setText(Translation.translation(mLanguage, "站牌行車時間", "Stop Travel Time"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
            builder.setCustomTitle(customTitle);
            dialogXiaoMi2 = builder.show();
        } catch (Exception e) {
                return true;
        }
        return true;
    }

    public void showCarLog(String routeId, HashMap<String, HashMap<String, ArrayList<String>>> platenumLogDateList) {
        try {

            bSortByPlateNum = true;
            String s = RecentFilterNearStopHint.readRecentMode( 25);
            if (s != null && s.equals("0"))
                bSortByPlateNum = false;
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorCarLog arrayAdapter = new AdaptorCarLog(activity, mContext,
                    platenumLogDateList, bSortByPlateNum);
            adapterCarLog = arrayAdapter;
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.activity_chooseplatenum, null);
            builderSingle.setView(view);
            ListView lv = (ListView) view.findViewById(R.id.lvCarLogPlateNumList);
            lv.setAdapter(arrayAdapter);
            lv.setOnItemClickListener(clickCarLogItem);
            ArrayList<String> arrayListDirectionFlag = arrayAdapter.getDirectionFlag();

            TextView tvPlateNumTitle = (TextView) view.findViewById(R.id.tvCarLogPlateNumPlateNum);
            tvPlateNumTitle.setText(Translation.translation(mLanguage, "車牌", "Car No"));

            TextView tvGo = (TextView) view.findViewById(R.id.tvCarLogPlateNumGo);
            String destionGo = Translation.translation(mLanguage, "去程發車", "Go");
            String destionBack = Translation.translation(mLanguage, "返程發車", "Back");
            try {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                destionGo = Translation.translation(mLanguage, "往 " + routeInfo.destination, "To " + routeInfo.destination);
                destionBack = Translation.translation(mLanguage, "往 " + routeInfo.departure, "To " + routeInfo.departure);
            } catch (Exception e) {
            }

            tvGo.setText(destionGo);
            if (!arrayListDirectionFlag.contains("0"))
                tvGo.setVisibility(View.GONE);
            TextView tvBack = (TextView) view.findViewById(R.id.tvCarLogPlateNumBack);
            tvBack.setText(destionBack);
            if (!arrayListDirectionFlag.contains("1"))
                tvBack.setVisibility(View.GONE);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_title_platenumlist, null);

            LinearLayout titleBackground = ((LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle));
            int color = Config.getTitleColor(mContext);
            titleBackground.setBackgroundColor(color);

            final TextView tv = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            tv.setText(Translation.translation(mLanguage, "請選擇一輛公車", "Select a Bus") + "-" + mClickedPlateNumDate.replace("-", "/"));
            Button btnSort = (Button) customTitle.findViewById(R.id.btnSort);
            btnSort.setText(Translation.translation(mLanguage, "依車牌排序", "SortByBus"));
            btnSort.setOnClickListener(clickSortPlateNum);
            Button btnSortByTime = (Button) customTitle.findViewById(R.id.btnSortByTime);
            btnSortByTime.setText(Translation.translation(mLanguage, "依發車時間排序", "SortByTime"));
            btnSortByTime.setOnClickListener(clickSortArrivalTime);
            RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnSort, btnSortByTime});
            if (bSortByPlateNum) {
                btnSort.setTextColor(Color.parseColor("#eeee00"));
                btnSortByTime.setTextColor(Color.parseColor("#ffffff"));
            } else {
                btnSort.setTextColor(Color.parseColor("#ffffff"));
                btnSortByTime.setTextColor(Color.parseColor("#eeee00"));
            }
            btnSort.setTag(btnSortByTime);
            btnSortByTime.setTag(btnSort);
            builderSingle.setCustomTitle(customTitle);
            dialogPlateNumList = builderSingle.show();

            try {
                int screenW = mContext.getResources().getDisplayMetrics().widthPixels;
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8);
                dialogPlateNumList.getWindow().setLayout(screenW, height);
            } catch (Exception e) {
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPlateNumList.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }

    public void refreshCarLogList(Button btnSortByTime) {
        try {
            RecentFilterNearStopHint.writeRecentMode(bSortByPlateNum ? "1" : "0", 25);
            Button btnSort = (Button) btnSortByTime.getTag();
            btnSortByTime.setTextColor(Color.parseColor("#ffff00"));
            btnSort.setTextColor(Color.parseColor("#ffffff"));
            adapterCarLog.setSortByPlateNum(bSortByPlateNum);
            adapterCarLog.fillCarLogList();
            adapterCarLog.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void showStopArrivalNotification(){
        if (carInfoArrivalTimeAdapter != null)
            carInfoArrivalTimeAdapter.setupDistanceInside();
    }

    public void refreshPlateNumArrivalPrediction() {
        try {
            if (carInfoArrivalTimeAdapter != null) {
                boolean bRefreshAdapter = false;
                if  (!((mFirstCarInfo != null && mFirstCarInfo.color == -1) || mCarInfoDateIndex != 0))
                    bRefreshAdapter = true;
                if  (bRefreshAdapter) {
                    carInfoArrivalTimeAdapter.resetData();
                    carInfoArrivalTimeAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    public void showSpeakerBtnForSayStopName(Button btnCarInfo) {
        try {
            btnCarInfo.setText(Translation.translation(mLanguage, "追蹤公車及播報站名", "Tracking this Bus"));
            btnCarInfo.setOnClickListener(clickCarInfoTracking);
            btnCarInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sound40, 0);
        } catch (Exception e) {
        }
    }

    HashMap<String, Integer> mStopIdArrivalTime = null;
    HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;
    HashMap<String, String> mTripIdVehicle = null;
    public void setStopIdArrivalTime(HashMap<String, Integer> mapStopIdArrivalTime) {
        mStopIdArrivalTime = mapStopIdArrivalTime;
    }
    public void setTripIdStopIdArrivalTime(HashMap<String, String> mapTripIdVehicle, HashMap<String, HashMap<String, Integer>> mapTripStopIdArrivalTime) {
        mTripIdVehicle = mapTripIdVehicle;
        mTripIdStopIdArrivalTime = mapTripStopIdArrivalTime;
    }


    private CarInfo mFirstCarInfo = null;
    public void showStopArrivalTimeList(String routeId, String stationName) {
        try {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View viewMainlist = layoutInflater.inflate(R.layout.adaptor_twocolumnlistview, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            ArrayList<StopInfo> stationList = ReadStopInfo.getStopInfoByRouteId(routeId);
            ArrayList<String> arrayListStationName = new ArrayList<>();
            ArrayList<String> arrayListStationName2 = new ArrayList<>();
            String preGoBack = "";
            int nGoBackIdx = -1;
            for (int i = 0; i < stationList.size(); i++) {
                StopInfo stationInfo = stationList.get(i);
                if (!preGoBack.isEmpty() && !preGoBack.equals(stationInfo.goBack)) {
                    arrayListStationName.add(Translation.translation(mLanguage, "返程", "GoBack"));
                    nGoBackIdx = i;
                }
                arrayListStationName.add(stationInfo.sequenceNo + " " + stationInfo.name());
                preGoBack = stationInfo.goBack;
            }
            adaptorStopList = new AdaptorStopScheduleChoiceOne(activity, mContext,
                    arrayListStationName, mLanguage);
            adaptorStopList.setType(1);
            if (nGoBackIdx != -1)
                adaptorStopList.setGoBackIndex(nGoBackIdx);
            adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(activity, mContext, arrayListStationName2, mLanguage);
            adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);
            adaptorStopArrivalTimeList.setType(2);

            builder.setView(viewMainlist);
            lvStopList = (ListView) viewMainlist.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
            lvStopList.setAdapter(adaptorStopList);
            lvStopList.setOnItemClickListener(lvClickStopList);
            lvStopArrivalTimeList = (ListView) viewMainlist.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
            lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
            lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);

        tvBottomHint = (TextView) viewMainlist.findViewById(R.id.tvAdaptorTwoColumnBottom);
        tvBottomHint.setText(Translation.translation(mLanguage, "請選一個站牌", "Click on a stop"));
        tvBottomHint.setGravity(Gravity.LEFT);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_title_stopschedule, null);

            LinearLayout titleBackground = ((LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle));
            int color = Config.getTitleColor(mContext);
            titleBackground.setBackgroundColor(color);

            tvStopScheduleCustomTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            TextView tvCustomTitle1 = (TextView) customTitle.findViewById(R.id.tvCustomTitle1);
            tvCustomTitle1.setText(Translation.translation(mLanguage, "站名", "StopName"));
            TextView tvCustomTitle2 = (TextView) customTitle.findViewById(R.id.tvCustomTitle2);
            tvCustomTitle2.setText(Translation.translation(mLanguage, "班次及時間", "ArrivalTime"));
            Button btnToday = (Button) customTitle.findViewById(R.id.btnStopScheduleToday);
            btnToday.setText(getDate(0).replace("-", "/"));
            btnToday.setOnClickListener(clickStopScheduleToday);
            if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(0))
                btnToday.setVisibility(View.INVISIBLE);
            else
                btnToday.setVisibility(View.VISIBLE);

        Button btnYesterday = (Button) customTitle.findViewById(R.id.btnStopScheduleYesterday);
        btnYesterday.setText(getDate(1).replace("-", "/"));
        btnYesterday.setOnClickListener(clickStopScheduleYesterday);
            if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(1))
                btnYesterday.setVisibility(View.INVISIBLE);
            else
                btnYesterday.setVisibility(View.VISIBLE);

            boolean bSpecificDate2To7 = false;// date index 2..7
            for (int i = 2; i < 8; i++) {
                if (specificDateIndexList.size() > 0 && specificDateIndexList.contains(i)) {
                    bSpecificDate2To7 = true;
                    break;
                }
            }
            Button btnPrevious = (Button) customTitle.findViewById(R.id.btnStopSchedulePreYesterday);
            btnPrevious.setText(Translation.translation(mLanguage, "更多..", "More.."));
            btnPrevious.setOnClickListener(clickStopSchedulePreYesterday);
            if (specificDateIndexList.size() > 0 && !bSpecificDate2To7) {
                btnPrevious.setVisibility(View.INVISIBLE);
            } else
                btnPrevious.setVisibility(View.VISIBLE);

            showStopScheduleDateButton(customTitle);
            builder.setCustomTitle(customTitle);
            dialogSelectStopArrivalTime = builder.show();
            int w = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 1.0f);
            int h = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8f);
            dialogSelectStopArrivalTime.getWindow().setLayout(w, h);

            tvStopScheduleCustomTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSelectStopArrivalTime.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }
}
