package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

// List adapter for bus stops. Downloads arrival estimates for a stop in the background
// and then updates the row display with the result.
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    public static String noEnRoute = "No current prediction";
    public static String noEnRouteZh = "目前無預測到站時間";
    public static String noOtherRoute = "No other prediction";
    HashMap<String, String> fullStopSchedule = new HashMap<>();
    String pureCTB = "";
    String mLanguage;
    Activity activity;
    String mGoBack = null;
    String mStopSchedule = "";
    HashMap<String, String> mHasStopSchedule = null;

    private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean> {
        ViewHolder mHolder;
        StopInfo mStopInfo;
        String mRouteIdStopLocationId;
        ArrayList<StopArrivalTime> mStopArrivalTime;
        String mGFTSStopSchedule = "";
        String mStopSchedule = "";
        int mGetScheduleType;

        public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
            mStopInfo = holder.item;
            mRouteIdStopLocationId = DownloadEstimateTime.downloadQueueId(holder.item);
            mHolder = holder;
            mGetScheduleType = getScheduleType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            if (DownloadEstimateTime.isCTAGroupCity(mRouteIdStopLocationId)
                && mRouteIdStopLocationId.startsWith("sin")
                && !Config.bAllowSGShowAllRouteStops) {
                PrepareDataHelper.downloadEstimateTimeSinRouteId(mRouteIdStopLocationId, mLanguage);

            }else if (DownloadEstimateTime.isHKGroupCity(mRouteIdStopLocationId)){

                PrepareDataFacade.getHKBusRealtime(mStopInfo.routeId + pureCTB, mStopInfo.stopId
                        ,mStopInfo.stopLocationId, mLanguage, true);
            }else if (mHasStopSchedule != null
                && mHasStopSchedule.containsKey(mGoBack)){

                try {
                    ArrayList<StopInfo> routeStop = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if (routeStop != null) {
                        int startSequenceNo = -1;
                        int minSequenceNo = 10000;
                        for (StopInfo routeStopInfo : routeStop){
                            if (routeStopInfo.goBack.equals("1")){
                                if (minSequenceNo > routeStopInfo.sequenceNo){
                                    minSequenceNo = routeStopInfo.sequenceNo;
                                }
                            }
                        }
                        startSequenceNo = mStopInfo.sequenceNo;
                        if (mStopInfo.goBack.equals("1")
                        && startSequenceNo >= minSequenceNo){
                            startSequenceNo = startSequenceNo - minSequenceNo+1;
                        }
                        mStopSchedule = BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, startSequenceNo, minSequenceNo, Config.pName);
                    }
                }catch (Exception e2){

                }
            }else if ((mRouteIdStopLocationId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId))){

                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, startSequenceNo);
            }else if (mRouteIdStopLocationId.startsWith("lon")){

                mStopArrivalTime = null;
                if (Config.busArrivalZipFile != null && Config.busArrivalZipFile.size() > 0) {
                    DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
                    mStopArrivalTime = downloadEstimateTime.downloadLondonStopArrivalTime(
                            mStopInfo.stopId,Config.busArrivalZipFile.get(0)+"stoparrival");
                }
            }else if (mRouteIdStopLocationId.startsWith("nyc")){

                PrepareDataHelper.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("wdc")){

                PrepareDataHelper.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("wdt")){

                PrepareDataHelper.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("lot")){

                PrepareDataHelper.getLondonTubeData(mRouteIdStopLocationId);
            }
            else if (mRouteIdStopLocationId.startsWith("ctaL")){

                PrepareDataHelper.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("syd")){

                PrepareDataHelper.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("cta")){

                PrepareDataHelper.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("edb")) {
                PrepareDataHelper.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
                if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
                    mGFTSStopSchedule = mGFTSStopSchedule.replace("Timetables", "Scheduled Timetables");
                }
            } else if (mRouteIdStopLocationId.startsWith("hon")) {
                PrepareDataHelper.downloadEstimateTimeHONRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("oct")) {
                PrepareDataHelper.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("dub")) {
                PrepareDataHelper.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("iri")) {
                PrepareDataHelper.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("tou")) {
                PrepareDataHelper.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("bar")) {
                PrepareDataHelper.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);
                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("bru")) {
                PrepareDataHelper.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("ire")) {
                PrepareDataHelper.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
            }
            else if (mRouteIdStopLocationId.startsWith("wil")) {
                GetWillingtonBusData getWillingtonBusData = new GetWillingtonBusData();
                getWillingtonBusData.downloadEstimateTime(mRouteIdStopLocationId, null, null);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean bDisplayMap = false;
            String mGFTSStopScheduleTemp = "";
            if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){
                mGFTSStopScheduleTemp = "<br>" + mGFTSStopSchedule;
                fullStopSchedule.put(mStopInfo.stopId, mGFTSStopScheduleTemp);
            }
            boolean bAllowSGGTFS = DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                    && mStopInfo.routeId.startsWith("sin")
                    && !Config.bAllowSGShowAllRouteStops;
            if ((!DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId) && !bAllowSGGTFS
                && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                || mStopInfo.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)
                || mStopInfo.routeId.startsWith("lon")) {

                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mPlateNum.setVisibility(View.GONE);
                Drawable scheduleDrawable = activity.getResources().getDrawable(R.drawable.collapse);
                mHolder.mArrivalTimeImg.setBackground(scheduleDrawable);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);

                if (mHasStopSchedule != null
                        && mHasStopSchedule.containsKey(mGoBack)){
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    try {
                        if (mStopSchedule != null && !mStopSchedule.isEmpty()) {
                            mStopSchedule = mStopSchedule.replace("Timetables",Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
                            mHolder.item.nameEng = "2" + mStopSchedule;
                        }else {
                            mHolder.item.nameEng = "2";
                            mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>","<Timeout. Please try again!>"));
                        }

                    }catch (Exception e){

                    }
                    return;
                }
                else if(mStopInfo.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                    if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
                        mHolder.item.nameEng = "2" + mGFTSStopSchedule;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                else{

                    if (mStopArrivalTime != null && mStopArrivalTime.size() != 0) {
                        String formattedArrival = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(formattedArrival));
                        mHolder.item.nameEng = "2" + formattedArrival;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                return;
            } else {
                mHolder.mPlateNum.setVisibility(View.GONE);
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mArrivalTime.setVisibility(View.VISIBLE);
                mHolder.mArrivalTime.setText("▲");
                Drawable arrivalTimeImgDrawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                mHolder.mArrivalTimeImg.setBackground(arrivalTimeImgDrawable);

                if (!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                mHolder.mArrivalTime.setVisibility(View.GONE);

                ArrayList<StopInfo> pList = new ArrayList<StopInfo>();
                pList.add(mStopInfo);
                Util.refreshArrivalTime(pList);

                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                mHolder.mFavorite.setVisibility(View.VISIBLE);

                if (mStopInfo.routeId.startsWith("edb")) {
                    bDisplayMap = true;
                }
                if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
                    bDisplayMap = true;
                }
                if (bDisplayMap) {
                    mHolder.mShowSchedule.setVisibility(View.VISIBLE);
                }

                if (mStopInfo.routeId.startsWith("edb")
                        || mStopInfo.routeId.startsWith("bru")
                        || mStopInfo.routeId.startsWith("wil")
                        || mStopInfo.routeId.startsWith("ire")
                        || DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)
                        || mStopInfo.routeId.startsWith("bar")
                        || PrepareDataHelper.isNYCGroupCity(mStopInfo.routeId)) {
                    String frontAdd = "";
                    if (!mStopInfo.routeId.startsWith("sin") && !mStopInfo.routeId.startsWith("hk")){
                        frontAdd = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }
                    if(mStopInfo.routeId.startsWith("bar")){
                        frontAdd = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }

                    if (mStopInfo.routeId.startsWith("nyc")
                            && ShowDetailInfo.isMRTRoute(mStopInfo.routeId)) {

                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopScheduleTemp));

                    }else if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()){

                        if (mStopInfo.estimateTime == -98
                                && mStopInfo.platform != null
                                && (DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                                 || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                                 || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))){
                            if (mStopInfo.platform.split("@@").length > 1){
                                mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd+mStopInfo.platform.split("@@")[1] + mGFTSStopScheduleTemp));
                            }else if (DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                                    && !mStopInfo.platform.isEmpty()){
                                mHolder.mAdditionalMsg.setText(Html.fromHtml( mStopInfo.platform));
                            }else{
                                mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, noEnRouteZh, noEnRoute));
                            }
                        }else if (mStopInfo.routeId.startsWith("wil")
                        || mStopInfo.routeId.startsWith("ire")){
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + mStopInfo.platform.split("@@")[0] + mGFTSStopScheduleTemp));
                        }else{
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + horizontalPlatform(mStopInfo) + mGFTSStopScheduleTemp));
                        }
                    }else {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + Translation.translation(mLanguage, noEnRouteZh, noEnRoute) + mGFTSStopScheduleTemp));
                    }

                } else if (mStopInfo.routeId.startsWith("lot")
                        || mStopInfo.routeId.startsWith("ctaL")){
                    if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml( mStopInfo.platform));
                    }else {
                        mHolder.mAdditionalMsg.setText(noEnRoute);
                    }
                }else {
                    if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()) {
                        String stopLocationName = mStopInfo.stopLocationId.substring(3).replace("MTA_","");
                        String [] tempStopName = stopLocationName.split("\\.");
                        if (tempStopName.length >= 2) {
                            mHolder.mAdditionalMsg.setText(tempStopName[1] + "\n" + mStopInfo.platform);
                        }else if (tempStopName.length > 0){
                            mHolder.mAdditionalMsg.setText(tempStopName[tempStopName.length - 1] + "\n" + mStopInfo.platform);
                        }
                    }else {
                        String stopLocationName = mStopInfo.stopLocationId.substring(3).replace("MTA_","");
                        String [] tempStopName = stopLocationName.split("\\.");
                        if (tempStopName.length >= 2) {
                            mHolder.mAdditionalMsg.setText(tempStopName[1] + "\n" + noEnRoute);
                        }else if (tempStopName.length > 0){
                            mHolder.mAdditionalMsg.setText(tempStopName[tempStopName.length - 1] + "\n" + noEnRoute);
                        }
                    }
                }
                mHolder.item.nameEng = "2";
            }

            HashSet<String> downRouteId = new HashSet<String>();
            downRouteId.add(composePureCTB(mRouteIdStopLocationId));
            Config.downloadEstimateTime.addRouteIdToQueue(downRouteId);

            addToQueuedStopInfoList(mStopInfo);

            if (mHolder.item.routeId.startsWith("nyc"))
                showItemArrivalTime(mStopInfo, mHolder, true);
        }

    }

}
