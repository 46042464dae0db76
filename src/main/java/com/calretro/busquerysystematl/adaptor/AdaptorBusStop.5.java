package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter
        implements OnMapReadyCallback
{
    Activity activity;
    public ArrayList<StopInfo> stopInfoList;
    int mShowType = 0;
    int mRecentFontIndex = 0;
    String mGoBack = null;
    HashMap<String, String> mHasStopSchedule = null;
    EstimatedDepart mEstimatedDepart = null;
    boolean mShowNextBusFlag = false;
    Integer[] customRouteColor = null;

    public class ClickStopFunction
    {
        String tag;
        Integer drawable;
        String title;
        Integer id;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag_, Integer id_, String title_, Integer drawable_, View.OnClickListener clickFunc_)
        {
            tag = tag_;
            id = id_;
            title = title_;
            drawable = drawable_;
            clickFunc = clickFunc_;
        }
    }

    static public String noOtherRoute = "No other prediction";

    public void updateShowNextBusFlag()
    {
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
    }

    static public String formatNextBusString(String language, String bus_provider, String nextBusString)
    {
        return formatNextBusString(language, bus_provider, nextBusString, true);
    }

    static public String formatNextBusString(String language, String bus_provider, String nextBusString, boolean bShowCar)
    {
        String ret = "";

        try
        {
            if (!nextBusString.contains(":"))
                nextBusString = nextBusString.replace("時", Translation.translation(language, "時", "h")) + Translation.translation(language, "分", "min");

            String greenColor = "#99ff99";
            if (bus_provider.startsWith("SG"))
            {
                String sgCode = bus_provider.substring(2, 3);
                String color = greenColor;

                if (sgCode.equals("1"))
                    color = "#ffc200";
                else if (sgCode.equals("2"))
                    color = "#dc1000";

                ret = "<font color=\"" + color + "\">●</font>" + nextBusString;
                return ret;
            }

            String carCode = bus_provider;
            if (carCode.toLowerCase().contains("atdepot")) carCode = Translation.translation(language, "未發車", "AtDepot");

            if (!bShowCar || carCode.equals("xxx")) carCode = "";
            if (!carCode.isEmpty()) carCode = "(" + carCode + ")";

            ret = "<font color=\"" + greenColor + "\">●</font>" + nextBusString + (!Config.getShowNextBusCarId() ? "" : carCode);
        }
        catch (Exception exc)
        {
        }

        return ret;
    }

    public boolean hasEstimatedDepartInfo(){
        try {
            if(mEstimatedDepart == null) return false;
            return mEstimatedDepart.hasEstimatedDepart;
        }catch (Exception exc){}
        return false;
    }

    public void showTTCBusDetailStatus(ViewHolder convertView)
    {
        StopInfo stopInfo = convertView.item;

        if(stopInfo.nameEng.equals("0")) {
            //not click yet
            stopInfo.nameEng = "2";

            convertView.mArrivalTimePb.setVisibility(View.GONE);
            convertView.mPlateNum.setVisibility(View.GONE);

            Drawable icon = activity.getResources().getDrawable(R.drawable.collapse);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mAdditionalMsg.setVisibility(View.VISIBLE);

            if (stopInfo.platform == null || stopInfo.platform.isEmpty()) {
                convertView.mAdditionalMsg.setText(noOtherRoute);
            }
            else {
                convertView.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
            }
        }else if(stopInfo.nameEng.startsWith("2")) {
            convertView.mAdditionalMsg.setVisibility(View.GONE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.expand);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mPlateNum.setVisibility(View.VISIBLE);
            stopInfo.nameEng = "0";
            notifyDataSetChanged();
        }
    }

    public void enableDownloadLondonBusStatus(ViewHolder convertView, int downLoadJourneyTimeType)
    {
        StopInfo stopInfo = convertView.item;

        if(downLoadJourneyTimeType > 0){
            convertView.mArrivalTimePb.setVisibility(View.VISIBLE);
            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();
        }else
        if(stopInfo.nameEng != null && stopInfo.nameEng.equals("0"))
        {
            int visibility = View.VISIBLE;
            //not click yet
            stopInfo.nameEng = "1";
            convertView.mArrivalTimePb.setVisibility(visibility);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();

        }else if(stopInfo.nameEng != null && stopInfo.nameEng.startsWith("2")) {
            convertView.mAdditionalMsg.setVisibility(View.GONE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.expand);
            convertView.mArrivalTimeImg.setBackground(icon);

            if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                    || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId))
                convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);

            convertView.mPlateNum.setVisibility(View.VISIBLE);
            stopInfo.nameEng = "0";
            notifyDataSetChanged();
        }
    }

    public void enableDownloadNYCBusStatus(ViewHolder convertView)
    {
        StopInfo stopInfo = convertView.item;

        if(stopInfo.nameEng.equals("0"))
        {
            int visibility = View.VISIBLE;
            //not click yet
            stopInfo.nameEng = "1";
            convertView.mArrivalTimePb.setVisibility(visibility);
            convertView.mArrivalTime.setText("");
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            convertView.mArrivalTime.setVisibility(View.GONE);

            int downLoadJourneyTimeType = 0;
            if((stopInfo.routeId.startsWith("nyc") && ShowDetailInfo.isMRTRoute(stopInfo.routeId))) {
                downLoadJourneyTimeType = 1;
            }

            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();

        }else if(stopInfo.nameEng.equals("2"))
        {
            Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(stopInfo);
            removeFromQueuedStopInfoList(stopInfo);

            convertView.mAdditionalMsg.setVisibility(View.GONE);
            convertView.mArrivalTime.setVisibility(View.VISIBLE);
            convertView.mArrivalTime.setText("▼");
            convertView.mPlateNum.setVisibility(View.VISIBLE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.schedule);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mArrivalTime.setVisibility(View.GONE);
            if(mShowType == 0)
            {
                convertView.mFavorite.setVisibility(View.GONE);
                convertView.mRefresh.setVisibility(View.GONE);
                convertView.mShowSchedule.setVisibility(View.GONE);
            }
            stopInfo.nameEng = "0";

            if (convertView.item.routeId.startsWith("nyc"))
                showItemArrivalTime(stopInfo, convertView, false);
        }
    }

    public void showSeqAndBkcolor(final ViewHolder arrivalTimeViewHolder, final Integer circleColor, int pos, Integer[] arrivalBgDrawable, boolean bShowOnArrivalTimeTxtSecondLine, boolean bTriangleSrc)
    {
        try{
            int seqNo = stopInfoList.get(pos).sequenceNo - stopInfoList.get(0).sequenceNo + 1;

            Integer[] backgroundDrawable = RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3);
            Drawable arrivalTimeDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, backgroundDrawable);

            if(backgroundDrawable != null && backgroundDrawable.length == 4)
                if(backgroundDrawable[3] == R.drawable.circlebackgroundarrivaltimeblack)
                    arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.circlebackgroundarrivaltimeblacksmall);

            if(bShowOnArrivalTimeTxtSecondLine){
                arrivalTimeViewHolder.mArrivalTimeTvLine.setBackground(arrivalTimeDrawable);
                arrivalTimeViewHolder.mArrivalTimeTvLineMain.setText("" + seqNo);

                Drawable arrivalTimePointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalBgDrawable);
                if(arrivalTimePointerDrawable == null)arrivalTimeViewHolder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE); else
                    arrivalTimeViewHolder.mArrivalTimeImgTriangle.setBackground(arrivalTimePointerDrawable);

            }else {
                arrivalTimeViewHolder.mArrivalTime.setBackground(arrivalTimeDrawable);
                if(bTriangleSrc) arrivalTimeViewHolder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalBgDrawable));
                arrivalTimeViewHolder.mArrivalTime.setText("" + seqNo);
            }

            Drawable stopNameBgDrawable = null;
            if(circleColor != null){
                stopNameBgDrawable = activity.getResources().getDrawable(circleColor);
            }else
                stopNameBgDrawable = activity.getResources().getDrawable(R.drawable.border_rectangle);

            int fontIndex = mRecentFontIndex;
            if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")){
                fontIndex = RecentFontSize.getHkWholeRouteFontIndex();
            }else if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("sin")){
                fontIndex = RecentFontSize.getFontIndex();
            }else if(Config.showOCTGroupSeq && DownloadEstimateTime.isOCTGroupCity(arrivalTimeViewHolder.item.routeId)){
                fontIndex = RecentFontSize.getFontIndex();
            }

            if(fontIndex/3 == RecentFontSize.customIndex/3){
                Integer customStationNameColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
                if(customRouteColor != null) customStationNameColor = customRouteColor[0];
                if(customStationNameColor != null) arrivalTimeViewHolder.mStopName.setTextColor(customStationNameColor);

                GradientDrawable stopNameGradient = (GradientDrawable) stopNameBgDrawable;
                Integer customStationBgColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                if(customRouteColor != null) customStationBgColor = customRouteColor[1];

                if(customStationBgColor != null) stopNameGradient.setColor(customStationBgColor);
                else stopNameBgDrawable = activity.getResources().getDrawable(R.drawable.border_rectangle);
                arrivalTimeViewHolder.mllParentArrivalTime.setBackground(stopNameBgDrawable);
            }

        }catch (Exception exc){}
    }


    public String getGTFSStopSchedule(String queryDateTime, StopInfo busStop, int showSchedule)
    {
        String result = "";
        try{
            if (queryDateTime.startsWith("edb")) {
                if(showSchedule == 1)result = Cc.getStopSchedule(
                        busStop.routeId,
                        busStop.goBack,
                        busStop.stopId,
                        busStop.sequenceNo,
                        10000,
                        com.calretro.busquerysystematl.Config.pName);
                return result;
            }

            if(DownloadEstimateTime.isOCTGroupCity(queryDateTime) && showSchedule == 1)
                result = Cc.getGTFSStopSchedule(busStop.routeId, busStop.goBack, busStop.stopLocationId, busStop.sequenceNo);

            if(DownloadEstimateTime.isCTAGroupCity(queryDateTime))
                result = Cc.getGTFSStopSchedule(busStop.routeId, busStop.goBack, busStop.stopLocationId, busStop.sequenceNo);

        }catch (Exception exc){}
        return result;
    }

    public void clickStop(final View rowView, StopInfo busStop)
    {
        try
        {
            RecentFilterNearStopHint.writeRecentMode("10000", 58);
            final AdaptorBusStop.ViewHolder arrivalTimeViewHolder = (AdaptorBusStop.ViewHolder) rowView.getTag();
            try {
                if((!DownloadEstimateTime.isHKGroupCity(busStop.routeId) && bShowArrivalTimeOnClickStopRoute(busStop.routeId)) || showEstimateTimeOnClickStop(busStop.routeId)){
                    DownloadHKRealtimeTask task = new DownloadHKRealtimeTask(arrivalTimeViewHolder, null, busStop);
                    task.execute();
                    return;
                }
            }catch (Exception exc){}
            clickStop(arrivalTimeViewHolder, busStop, null);

        }catch (Exception exc){
        }
    }

    public void enableClickStopFunction(ArrayList<ClickStopFunction> clickStopFunctionList, String keyTag){
        for(ClickStopFunction func : clickStopFunctionList){
            if(func.tag.equals(keyTag)) {
                func.bEnabled = true;
                break;
            }
        }
    }

    public void setClickStopFunctionText(ArrayList<ClickStopFunction> clickStopFunctionList, String keyTag, String title){
        for(ClickStopFunction func : clickStopFunctionList){
            if(func.tag.equals(keyTag)) {
                func.title = title;
                break;
            }
        }
    }

}
