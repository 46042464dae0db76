package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

    HashMap<String, ArrayList<String>> mAllSchedule = null; // schedule data keyed by direction
    HashMap<String, String> mDirHasArrivalTime = null; // "1": arrival times, "2": estimated, "3...": interval
    HashMap<String, String> mHasCarInfo = null; // with car info = "1"
    ArrayList<String> mScheduleMsg = null; // [msg, english msg], "<attach>" prefix appends to the hint

    String stopScheduleDate = "";
    String mUsedGoBack = ""; // "0"(go), "1"(back), ""(not specify)

    RouteStopActivity parentRouteStopActivity = null;
    public View dialogViewStopArrivalTime;
    public View customTitleStopArrivalTime;
    Dialog dialogStopArrivalTime, dialogArrivalTimeList;
    public HashMap<String, String> favoriteStop;

    String mStopScheduleDialogArrivalTime;
    String mStopScheduleDialogDirection;
    String mStopScheduleDialogRouteId;
    String mLanguage;
    Activity activity;
    Context mContext;

    OnClickListener clickMap;
    OnClickListener clickPickDate;
    OnClickListener clickBack;
    OnClickListener clickArrivalTime;
    OnClickListener clickDirectionGo;
    OnClickListener clickDirectionBack;
    OnClickListener clickShowPlateNum;

    public void showStopArrivalTime(String routeId,
                                    String direction,
                                    String arrivalTime,
                                    HashMap<String, String> favoriteStops,
                                    ArrayList<String> plateNumsList,
                                    int needShowArrivalTimeList){

        String date = null;
        float wRatio = 1, hRatio = 0.95f;
        TextView tvTitle;
        try {
            String todayInChinese = Translation.translation(mLanguage, "\u4eca\u65e5", "today");
            date = todayInChinese;
            if (stopScheduleDate!=null && stopScheduleDate.length()==10){
                date = stopScheduleDate.substring(5, 10).replace("-", "/");
            }
            if (builderSingleStopArrivalTime==null) {

                dialogViewStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedule, null);
                if (!Config.bFullScreenDialog){
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wRatio = 0.99f;
                    hRatio = 0.90f;
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog); // Full Screen
                    Rect rect = new Rect();
                    Window win = activity.getWindow();
                    win.getDecorView().getWindowVisibleDisplayFrame(rect);
                    wRatio = 1f;
                    dialogViewStopArrivalTime.setMinimumWidth((int) (wRatio * rect.width()));
                    dialogViewStopArrivalTime.setMinimumHeight((int) (1f * rect.height()));
                }

                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);

                //////////////////Inflate custom title
                customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }

            LinearLayout ll = (LinearLayout)  customTitleStopArrivalTime.findViewById(R.id.LinearLayout2);
            int colorBg = Config.getTitleColor(mContext);
            ll.setBackgroundColor(colorBg);

            ImageView ivMap = (ImageView) customTitleStopArrivalTime.findViewById(R.id.ivStopScheduleMap);
            ivMap.setOnClickListener(clickMap);

            Button btnDate = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btnDate.setText(stopScheduleDate); // btnDate

            TextView tvNoSchedule = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            String strInterval = Translation.translation(mLanguage, "(\u4f9d\u9593\u8ddd\u767c\u8eca)", "(Interval)");
            tvNoSchedule.setText(strInterval); // interval schedule

            String direction_hasArrivalTime = null;
            if (mDirHasArrivalTime!= null){
                direction_hasArrivalTime = mDirHasArrivalTime.get(direction);
            }
            boolean isIntervalDirection = false; String interval = null;
            if (direction_hasArrivalTime!= null && direction_hasArrivalTime.startsWith("3")){ // interval format
                isIntervalDirection = true;
                interval = direction_hasArrivalTime.substring(1);
                if (direction_hasArrivalTime.length()>2) {
                    int v = 0;
                    try {v = Integer.parseInt(direction_hasArrivalTime.substring(0,2));}catch(Exception e){}
                    if (v >=30 && v <=39) {
                        interval = direction_hasArrivalTime.substring(2);
                    }
                }
                btnDate.setVisibility(View.GONE);
                tvNoSchedule.setVisibility(View.GONE);
            } else {
                if (direction_hasArrivalTime!= null && direction_hasArrivalTime.equals("2")) { // interval schedule
                    btnDate.setVisibility(View.GONE);
                    tvNoSchedule.setVisibility(View.VISIBLE);
                } else {
                    btnDate.setVisibility(View.VISIBLE);
                    tvNoSchedule.setVisibility(View.GONE);
                    btnDate.setOnClickListener(clickPickDate);
                }
            }
            ////////////////backButton
            Button btnBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorStopScheduleBack);
            btnBack.setText(Translation.translation(mLanguage, "\u8fd4\u56de", "Back"));
            btnBack.setOnClickListener(clickBack);
            btnBack.setVisibility(View.GONE);

            /////////////////create list
            ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorStopSchedule);
            AdaptorStopScheduleList adaptorStopScheduleList;
            boolean bSameDirection = mAllSchedule.containsKey("1");
            if (stopArrivalTimeAdapter==null) {
                stopArrivalTimeAdapter = adaptorStopScheduleList = new AdaptorStopScheduleList(activity, mContext, routeId, direction, bSameDirection, favoriteStops, plateNumsList, mLanguage, direction_hasArrivalTime);

                adaptorStopScheduleList.setStopScheduleDate(stopScheduleDate);
                adaptorStopScheduleList.setFavoriteStop(favoriteStop);

                lv.setAdapter(adaptorStopScheduleList);
                lv.setDivider(null);
                lv.setDividerHeight(0);

            }
            else {
                //update
                adaptorStopScheduleList = stopArrivalTimeAdapter;
                adaptorStopScheduleList.setStopScheduleDate(stopScheduleDate);
                adaptorStopScheduleList.setData(routeId, direction, bSameDirection, favoriteStops, plateNumsList, direction_hasArrivalTime);
                adaptorStopScheduleList.notifyDataSetChanged();
            }
            try{
                lv.setSelection(0);
            }
            catch (Exception e){}

            ////////////////tip
            TextView tvHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);
            tvHint.setHint("");
            String strDisappearsInMinutes = "";
            if(direction_hasArrivalTime!= null && direction_hasArrivalTime.equals("1") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId))
                strDisappearsInMinutes = Translation.translation(mLanguage, "\u9ede\u7ad9\u540d\u53ef\u770b\u8a72\u7ad9\u6240\u6709\u9810\u8a08\u5230\u7ad9\u6642\u9593\uff0c", "Click on stop name to view all planned schedule. ");
            String strClickOnFirstStopToShowAllTheOtherStops = Translation.translation(mLanguage, "\u9ede\u884c\u8eca\u6642\u9593\u53ef\u770b\u4ee5\u8a72\u7ad9\u958b\u59cb\u7684\u884c\u8eca\u6642\u9593\uff0c\u9ede\u9078\u767c\u8eca\u6642\u9593\u53ef\u67e5\u8a62\u5176\u5b83\u767c\u8eca\u6642\u9593\u884c\u7a0b\uff0c\u6ce8\u610f:\u5404\u7ad9\u9810\u8a08\u73ed\u8868\u662f\u6839\u64da\u904e\u53bb\u6b77\u53f2\u8cc7\u6599\u7d71\u8a08\u5e73\u5747\u5f97\u5230\uff0c\u8207\u5be6\u969b\u5230\u7ad9\u6642\u9593\u6703\u67095-15\u5206\u9418\u7684\u8aa4\u5dee", "Click travel time button to set departure and re-estimate travel time. Click departure time for showing other trip");
            strClickOnFirstStopToShowAllTheOtherStops = strDisappearsInMinutes + strClickOnFirstStopToShowAllTheOtherStops;

            if (mScheduleMsg!=null && mScheduleMsg.size()==2 && !mScheduleMsg.get(0).isEmpty()){
                String strScheduleMsg = Translation.translation(mLanguage, mScheduleMsg.get(0), mScheduleMsg.get(1));
                if (strScheduleMsg.startsWith("<attach>"))
                    strClickOnFirstStopToShowAllTheOtherStops = strClickOnFirstStopToShowAllTheOtherStops + "," + strScheduleMsg.substring("<attach>".length());
                else
                    strClickOnFirstStopToShowAllTheOtherStops = strScheduleMsg;
            }
            tvHint.setText(strClickOnFirstStopToShowAllTheOtherStops);

            HorizontalScrollView scrollView = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            scrollView.setVisibility(View.VISIBLE);

            // count how often the hint has been shown
            int nOpenCount = 1;
            String strOpenCount = RecentFilterNearStopHint.readRecentMode(68);
            try {
                if (strOpenCount != null) nOpenCount = Integer.parseInt(strOpenCount) + 1;
                RecentFilterNearStopHint.writeRecentMode(""+nOpenCount, 68);
            }
            catch(Exception e){}

            if (nOpenCount<5)
                showAnimation(tvHint);
            else
                scrollView.setVisibility(View.GONE);

            ///////title
            TextView tvDialogTitle0 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleName);
            tvDialogTitle0.setText(Translation.translation(mLanguage, "\u7ad9\u540d", "Stop Name"));

            LinearLayout llArrivalTime = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tvDialogTitle1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if (isIntervalDirection) {
                llArrivalTime.setVisibility(View.GONE);
            }
            else if (direction_hasArrivalTime!=null && direction_hasArrivalTime.equals("2"))
                tvDialogTitle1.setText(Translation.translation(mLanguage, "\u4f30\u8a08\u62b5\u9054", "Arrival"));
            else
                tvDialogTitle1.setText(Translation.translation(mLanguage, "\u5230\u7ad9\u6642\u9593", "Arrival"));

            TextView tvDialogTitle2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if (isIntervalDirection)
                tvDialogTitle2.setText(Translation.translation(mLanguage, "\u884c\u8eca\u6642\u9593", "Travel Time"));
            else
                tvDialogTitle2.setText(Translation.translation(mLanguage, "\u884c\u8eca\u6642\u9593", "Travel"));

            TextView tvHint2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);

            ////////////////
            RouteInfo mRoute = ReadBusInfoDB.getRouteInfo(routeId);
            tvTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogTitle);

            tvTitle.setText(mRoute.name);

            TextView tvArrivalTime = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogArrivalTime);
            Button btnArrivalTime = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogArrivalTime);

            if (direction_hasArrivalTime!=null && interval!=null && !interval.isEmpty()){
                tvArrivalTime.setText(interval);
            }
            else {
                if (direction_hasArrivalTime!=null && direction_hasArrivalTime.equals("2"))
                    btnArrivalTime.setText(Translation.translation(mLanguage, "\u5927\u7d04\u767c\u8eca\u6642\u9593", "Estimated Schedule"));
                else
                    btnArrivalTime.setText(Translation.translation(mLanguage, "\u9810\u5b9a\u767c\u8eca\u6642\u523b", "Time Schedule"));
            }

            RecentStyle.updateBlueButtonBackground(mContext, new TextView[]{btnArrivalTime});

            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;

            if (arrivalTime!=null && arrivalTime.contains(":")) {
                tvArrivalTime.setText(arrivalTime);
                tvArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_large_material));
            } else {
                String strCTime = date+"";
                tvArrivalTime.setText(Translation.translation(mLanguage, strCTime+"\u7121\u6642\u523b\u8868", "No Schedule for "+strCTime));
                tvArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }

            if (isIntervalDirection)
                btnArrivalTime.setVisibility(View.GONE);
            else
                btnArrivalTime.setOnClickListener(clickArrivalTime);

            ///////////////go or back
            Button tvGo = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogGo);
            Button tvBack = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogBack);
            if (mRoute!=null) {
                tvGo.setText("\u2192"+mRoute.destination);
                tvBack.setText("\u2192"+mRoute.departure);
            }
            tvGo.setOnClickListener(clickDirectionGo);
            tvBack.setOnClickListener(clickDirectionBack);
            if (mAllSchedule!=null) { ///// hide the button when there is no data
                if (mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) tvGo.setVisibility(View.GONE);
                if (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1")) tvBack.setVisibility(View.GONE);
            }

            //////////car info
            Button btnCarInfo = (Button) customTitleStopArrivalTime.findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnCarInfo.setText(Translation.translation(mLanguage, "\u5be6\u969b\u6b77\u53f2\u884c\u8eca\u8a18\u9304", "Driving Log"));
            btnCarInfo.setVisibility(View.GONE);

            if (mHasCarInfo!=null && mHasCarInfo.get(direction)!= null && mHasCarInfo.get(direction).equals("1")) {
                btnCarInfo.setOnClickListener(clickShowPlateNum);
                btnCarInfo.setVisibility(View.VISIBLE);
                btnCarInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnCarInfo});
            }

            if (direction.equals("0")) {
                tvGo.setTextColor(Color.parseColor("#ffff00")); // default
                tvBack.setTextColor(Color.parseColor("#ffffff"));
            }
            if (direction.equals("1")) {
                tvGo.setTextColor(Color.parseColor("#ffffff"));
                tvBack.setTextColor(Color.parseColor("#ffff00"));
            }
            if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                tvGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }
            else {
                tvGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            }
            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime); //custom_dialog_title
            //show
            showADS(dialogViewStopArrivalTime);

            if (dialogStopArrivalTime == null) {
                dialogStopArrivalTime = builderSingleStopArrivalTime.show();
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }

        /////////
        try {
            if (Config.bShowFullAlertDialog) {
                wRatio = 1.0f;
                hRatio = 1.0f;
            }
            int paramsWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * wRatio);
            int paramsHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * hRatio);
            dialogStopArrivalTime.getWindow().setLayout(paramsWidth, paramsHeight);
            tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogStopArrivalTime.dismiss();
                }
            });
            if (needShowArrivalTimeList==1) {
                prepareToShowArrivalTimeList(null);
            }
        }
        catch(Exception e){}
    }

    AlertDialog.Builder builderSingleStopArrivalTime;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    EditText edCustomArrivalTime;
    public void showListView(String title, ArrayList<String> listInput, AdapterView.OnItemClickListener clickListener) {
        showListView(title, listInput, clickListener, null, null, null);
    }
    public void showListView(String title, ArrayList<String> listInput, AdapterView.OnItemClickListener clickListener, String strExtraBtn, String strExtraBtnEng, OnClickListener clickExtraBtn) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(activity, mContext, listInput, mLanguage);
            View listView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(listView);
            ListView lv = (ListView) listView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adaptor);
            lv.setOnItemClickListener(clickListener);
            if (strExtraBtn!=null) {
                LinearLayout llbtnExtra = (LinearLayout) listView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                llbtnExtra.setVisibility(View.VISIBLE);
                Button btnExtra = (Button) listView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                String strBtnText = Translation.translation(mLanguage,
                        strExtraBtn, strExtraBtnEng);
                btnExtra.setText(strBtnText);
                btnExtra.setOnClickListener(clickExtraBtn);

                edCustomArrivalTime = (EditText) listView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);

                try {
                    Button btnMusic = (Button) listView.findViewById(R.id.btnStopScheduleArrivalTimeListChooseMusic);
                    btnMusic.setText(Translation.translation(mLanguage, "\u81ea\u8a02\u9234\u8072", "Ringtone"));
                    btnMusic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parentRouteStopActivity.selectMusic(0);
                        }
                    });
                }catch (Exception e){}
            }

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll = (LinearLayout)  customTitle.findViewById(R.id.layoutCustomDialogTitle);
            int colorBg = Config.getTitleColor(mContext);
            ll.setBackgroundColor(colorBg);

            TextView btnCloseDialog = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            btnCloseDialog.setText(title);
            builder.setCustomTitle(customTitle);

            dialogArrivalTimeList = builder.show();
            btnCloseDialog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }
}
