package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdaptorBusStop extends BaseAdapter implements
        OnMapReadyCallback {

	Activity activity;
	Context mContext;
	String mLanguage;

	//for download bus car location;
	Timer timerGetBusLocation = null;
	public class timerDownloadBusLocation extends TimerTask {
        @Override
        public void run() {
            try {
                if (mMap != null) {
                    ArrayList tmpInfo = PrepareDataFacade.getBusLocation(mClickedStopInfo.routeId);
                    tmpInfo = tmpInfo == null ? new ArrayList() : tmpInfo;
                    mBusLocationInfo = tmpInfo;
                    parentRouteStopActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusLocationMarker(mMap, mBusLocationInfo);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    public String mClickedPlateNumDate, mClickedPlateNumRouteId;
    View.OnClickListener clickPlateNum;
    public void flashSeqCircle(StopInfo stopInfo, TextView plateTitle) {
        try {
            if (stopInfo.estimateTime >= 0 && stopInfo.estimateTime < 60) {
                plateTitle.setBackground(activity.getResources().getDrawable(R.drawable.animationcircle));
                AnimationDrawable frameAnimation = (AnimationDrawable) plateTitle.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
            }
        } catch (Exception e) {
        }
    }
    boolean bFlashPlateNum;
    public void flashSeqCircleCar( StopInfo stopInfo, TextView plateTitle, TextView plateTitle2) {
        try {
            if (bFlashPlateNum) {
                plateTitle.setBackground(activity.getResources().getDrawable(R.drawable.animationcirclecar));
                plateTitle.setText("");
                plateTitle.setOnClickListener(clickPlateNum);
                plateTitle.setTag(stopInfo);
                AnimationDrawable frameAnimation = (AnimationDrawable) plateTitle.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
            }
        } catch (Exception e) {
        }
    }

    public static void setSeqCircleAndVerticalLine(Activity activity, int selectedIndex, boolean bFirst, TextView plateTitle, ImageView verticalLine, Integer resId, String nextRouteColor, Integer lineWidth) {
        try {
            int color = RecentFontSize.plateNumBackgroundColor[RecentFontSize.customIndex / 3];
            if (nextRouteColor != null) {
                try {
                    color = Color.parseColor(nextRouteColor);
                } catch (Exception e) {
                }
            }
            GradientDrawable gp = (GradientDrawable) activity.getResources().getDrawable(R.drawable.verticalline);
            gp.setColor(color);
            gp.setStroke(1, color);
            verticalLine.setImageResource(R.drawable.verticalline);

            Drawable dd;
            if (resId != null) {
                dd = activity.getResources().getDrawable(resId);
            } else {
                dd = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2);
            }
            GradientDrawable myGrad = (GradientDrawable) dd;
            if (bFirst) {
                myGrad.setColor(color);
            } else {
                myGrad.setColor(Color.parseColor("#ffffff"));
            }
            myGrad.setStroke(lineWidth != null ? lineWidth : 1, color);
            plateTitle.setBackground(dd);
            if (bFirst) {
                plateTitle.setTextColor(RecentFontSize.getPlateNumTextColor(selectedIndex));
            } else {
                plateTitle.setTextColor(color);
            }

            gp = (GradientDrawable) activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2lighter);
            color = RecentFontSize.lighter(color, 0.6f);
            gp.setColor(color);
            gp.setStroke(lineWidth != null ? lineWidth : 1, color);
        } catch (Exception e) {
        }
    }

    StopInfo mClickedStopArrivalTimeStopInfo;
    AdaptorStopScheduleChoiceOne adaptorStopList = null;
    TextView tvStopScheduleCustomTitle;
    public void showStopScheduleDateButton(View v) {
        try {
            Button btnStopScheduleToday = (Button) v.findViewById(R.id.btnStopScheduleToday);
            Button btnStopScheduleYesterday = (Button) v.findViewById(R.id.btnStopScheduleYesterday);
            Button btnStopSchedulePreYesterday = (Button) v.findViewById(R.id.btnStopSchedulePreYesterday);
            String dateStr;
            if (mCarInfoDateIndex == 0) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffff00"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dateStr = Translation.translation(mLanguage, "今天", "Today");
            } else if (mCarInfoDateIndex == 1) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffff00"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dateStr = Translation.translation(mLanguage, "昨天", "Yesterday");
            } else {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
                dateStr = getDate(mCarInfoDateIndex).replace("-", "/");
            }
            RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnStopScheduleToday, btnStopScheduleYesterday, btnStopSchedulePreYesterday});
            tvStopScheduleCustomTitle.setText(Translation.translation(mLanguage, dateStr + "實際已行駛到站時間", "Arrived Driving Log " + dateStr));
        } catch (Exception e) {
        }
    }

    public void pressStopScheduleDate(View v, int index) {
        try {
            mCarInfoDateIndex = index;
            showStopScheduleDateButton((View) v.getParent());
            mClickedPlateNumDate = getDate();
            if (adaptorStopList.getSelectedIndex() >= 0) {
                new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopArrivalTimeStopInfo.stopId, mClickedPlateNumDate).execute();
            }
        } catch (Exception e) {
        }
    }

    HashMap<String, HashMap<Integer, String>> mFareSection = null;
    public void updateFareSection(HashMap<String, HashMap<Integer, String>> fareSection) {
        mFareSection = (HashMap<String, HashMap<Integer, String>>) fareSection.clone();
    }

    public static boolean showEstimateTimeOnClickStop(String routeId) {
        try {
            return DownloadEstimateTime.isSupportedGFTSCity(routeId) || PrepareDataFacade.isHKRealtimeRoute(routeId) || routeId.startsWith("edb") ||
                    routeId.startsWith("cta") || routeId.startsWith("nyc") || routeId.startsWith("sin") ||
                     routeId.startsWith("wdc") || routeId.startsWith("wdt") || routeId.startsWith("syd") ||
                    routeId.startsWith("oct") || routeId.startsWith("bar") || routeId.startsWith("hon") || routeId.startsWith("bru") ||
                    routeId.startsWith("dub") || routeId.startsWith("iri") || DownloadEstimateTime.isLOSGroupCity(routeId);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean hideEmbeddedArrivalTimeInMarkerRoute(String routeId) {
        try {
            return routeId.startsWith("bru") || routeId.startsWith("hon") ||
                    routeId.startsWith("bar") || routeId.startsWith("oct") || routeId.startsWith("dub") || routeId.startsWith("iri") ||
                    routeId.startsWith("syd") ||
                    (DownloadEstimateTime.isSupportedGFTSCity(routeId) && !PrepareDataHelper.isSupportGTFSRTTripTravelTime(routeId)) ||
                    routeId.startsWith("wdc") || routeId.startsWith("wdt") || routeId.startsWith("edb") || routeId.startsWith("nyc");
        } catch (Exception e) {
        }
        return false;
    }
    public static String getEstimateTimeString(StopInfo stopInfo, String bLang, boolean bStopArrivalTime) {
        return getEstimateTimeString(stopInfo, bLang, bStopArrivalTime, "");
    }
    public static String getEstimateTimeString(StopInfo stopInfo, String bLang, boolean bStopArrivalTime, String addedRouteId) {
        String estimateResult = "";
        try {
            if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || stopInfo.routeId.startsWith("cta") || stopInfo.routeId.startsWith("nyc") ||
                    stopInfo.routeId.startsWith("edb") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("bru") || stopInfo.routeId.startsWith("dub") ||
                    stopInfo.routeId.startsWith("iri") || stopInfo.routeId.startsWith("oct") || stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("syd") ||
                    stopInfo.routeId.startsWith("hon") || stopInfo.routeId.startsWith("wdc") || stopInfo.routeId.startsWith("wdt")) {
                if (stopInfo.routeId.startsWith("edb")) {
                    PrepareDataHelper.downloadEstimateTimeEDBRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("hon")) {
                    PrepareDataHelper.downloadEstimateTimeHONRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("oct")) {
                    PrepareDataHelper.downloadEstimateTimeOCTRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("bru")) {
                    PrepareDataHelper.downloadEstimateTimeBruRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("bar")) {
                    PrepareDataHelper.downloadEstimateTimeBarRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("nyc")) {
                    PrepareDataHelper.downloadEstimateTimeNYCRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("ctaL")) {
                    PrepareDataHelper.downloadEstimateTimeCTALTrainRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("cta")) {
                    PrepareDataHelper.downloadEstimateTimeCTARouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("wdc")) {
                    PrepareDataHelper.downloadEstimateTimeWDCRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("wdt")) {
                    PrepareDataHelper.downloadEstimateTimeWDTRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("syd")) {
                    PrepareDataHelper.downloadEstimateTimeSydRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("dub") || stopInfo.routeId.startsWith("iri")) {
                    PrepareDataHelper.downloadEstimateTimeDUBRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("sin")) {
                    // used as the result when no platform text is available
                    estimateResult = PrepareDataHelper.downloadEstimateTimeSinRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId, bLang);
                }

                ArrayList<StopInfo> stopTmp = new ArrayList<>();
                stopTmp.add(stopInfo);
                Util.refreshArrivalTime(stopTmp);

                if (stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
                    estimateResult = stopInfo.platform;
                    if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
                        String headerStr = ShowDetailInfo.getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, false) + "<br>";
                        String[] sptSplitHeader = estimateResult.split("@@");
                        if (sptSplitHeader.length >= 2) {
                            estimateResult = sptSplitHeader[1];
                        } else {
                            estimateResult = sptSplitHeader[0];
                        }
                        estimateResult = estimateResult.replaceAll("Next2: ", "").replaceAll("Next3: ", "");
                        estimateResult = headerStr + estimateResult;
                    }
                    estimateResult = estimateResult.replaceAll("\\(Veh:(.*?),.*?\\)", "(Vehicle: $1)");
                    estimateResult = estimateResult.replaceAll("\\(Veh:(.*?) .*?\\)", "(Vehicle: $1)");
                    estimateResult = estimateResult.replace("next2: ", "");
                    estimateResult = estimateResult.replace("next3: ", "");
                    if (stopInfo.routeId.startsWith("nyc")) {
                        estimateResult = estimateResult.replaceAll("\\(Vehicle: (.*?) .*?\\)", "(Vehicle: $1)");
                    }
                    if (stopInfo.routeId.startsWith("edb")) {
                        estimateResult = estimateResult.replace("Arrival ", "");
                    }
                    if (stopInfo.routeId.startsWith("hon") || stopInfo.routeId.startsWith("syd")) {
                        try {
                            if (estimateResult.contains("@@")) {
                                estimateResult = estimateResult.split("@@")[1];
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                if ((!stopInfo.routeId.startsWith("ctaL")) && bStopArrivalTime) {
                    if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) ||
                            stopInfo.routeId.startsWith("wdt") || stopInfo.routeId.startsWith("wdc") ||
                            stopInfo.routeId.startsWith("dub") || stopInfo.routeId.startsWith("iri") ||
                            stopInfo.routeId.startsWith("oct") || stopInfo.routeId.startsWith("bar") ||
                            stopInfo.routeId.startsWith("syd") || stopInfo.routeId.startsWith("hon") ||
                            stopInfo.routeId.startsWith("edb") || stopInfo.routeId.startsWith("sin") ||
                            stopInfo.routeId.startsWith("cta") || stopInfo.routeId.startsWith("nyc")) {
                        // lines before the first "●" entry stay as header lines, the rest go on one line
                        String[] estimateArray = estimateResult.split("<br>");
                        estimateResult = "";
                        int j = 0;
                        for (; j < estimateArray.length; j++) {
                            if (estimateArray[j].contains("●")) {
                                break;
                            }
                            if (!estimateResult.isEmpty()) {
                                estimateResult += "<br>";
                            }
                            estimateResult += estimateArray[j];
                            if (j == 0) {
                                estimateResult += "&nbsp;<big>" + "⟳" + "</big>";
                            }
                        }
                        int index = 0;
                        for (int i = j; i < estimateArray.length; i++) {
                            if (i == j && !estimateResult.isEmpty()) {
                                estimateResult += "<br>";
                            }
                            if (index > 0) {
                                if (stopInfo.routeId.startsWith("sin")) {
                                    estimateResult += "&nbsp;";
                                } else {
                                    estimateResult += "&nbsp;&nbsp;";
                                }
                            }
                            if (index == 0 && estimateArray[i].contains("●")) {
                                if (stopInfo.routeId.startsWith("sin")) {
                                    estimateArray[i] = estimateArray[i].replaceAll("(<big>\\d+<\\/big>)", "<big>$1</big>");
                                } else {
                                    estimateArray[i] = "<big>" + estimateArray[i] + "</big>";
                                }
                            }
                            estimateResult += estimateArray[i];
                            index++;
                        }
                        estimateResult = estimateResult.replace("Planned depart at: ", "");
                        if (stopInfo.routeId.startsWith("syd")) {
                            estimateResult = estimateResult.replaceAll(",Trip:\\d+", "");
                        }
                        estimateResult = estimateResult.replaceAll("\\(.*?\\)", "");
                        estimateResult = estimateResult.replaceAll("min", "m").replaceAll("sec", "s");
                    }
                }
            } else if (stopInfo.routeId.startsWith("hk")) {
                estimateResult = PrepareDataFacade.getHKBusRealtime(stopInfo.routeId + addedRouteId, stopInfo.stopId, stopInfo.stopLocationId, bLang, false);
                if (estimateResult != null) {
                    try {
                        estimateResult = AdaptorNearStop.removehkbr(estimateResult);
                    } catch (Exception e) {

                    }
                }
            }
            if (estimateResult.isEmpty() || estimateResult.equals("<!--  -->")) {
                estimateResult =
                        "<b><font color=\"#0000aa\">" + Translation.translation(bLang, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>";
            }

            if (bShowArrivalTimeOnClickStopRoute(stopInfo.routeId)) {
                estimateResult = formatNextBusInfoClickStop(stopInfo, bLang);
            }
        } catch (Exception e) {
        }
        return estimateResult;
    }

    public static boolean bShowArrivalTimeOnClickStopRoute(String routeId) {
        try {
            return !RecentFilterNearStopHint.bHasMode(45) ? false :
                    (RouteStopActivity.isTaiwanCity(routeId) || routeId.startsWith("ptl") || routeId.startsWith("lon") || DownloadEstimateTime.isLOSGroupCity(routeId));
        } catch (Exception e) {

        }
        return false;
    }

    public String getStopLocationTitle(StopInfo stopInfo) {
        String title = "";
        try {
            String routeId = stopInfo.routeId.substring(0, 3);

            String stopNameTitle = stopInfo.name().split("#")[0];
            if (PrepareDataFacade.isShowStopLocationIdGTFSCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId)) {
                if (stopInfo.routeId.startsWith("wd2") || stopInfo.routeId.startsWith("wt2")) {
                    stopNameTitle = stopInfo.name();
                }
                String stopLocatoinStr = stopInfo.stopLocationId.substring(3);
                String londStr = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocatoinStr);
                if (londStr != null) {
                    stopLocatoinStr = londStr;
                }
                stopLocatoinStr = stopLocatoinStr.replace("MTA_", "");
                if (PrepareDataFacade.isShowStopLocationIdGTFSCity(routeId)) {
                    title = stopNameTitle + "\n" + stopLocatoinStr;
                } else {
                    title = stopNameTitle + "\n#" + stopLocatoinStr;
                }
            } else if (DownloadEstimateTime.isCTAGroupCity(routeId) || routeId.equals("bar") || routeId.equals("ire") || routeId.equals("wil") ||
                    routeId.equals("ptl") || routeId.equals("sin")) {
                String [] splitedStopLocationId = stopInfo.stopLocationId.substring(3).split("\\.");
                if (stopInfo.stopLocationId.startsWith("sin")) {
                    String stopLocatoinStr = stopInfo.stopLocationId;
                    String londStr = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocatoinStr);
                    title = stopNameTitle + "\n#" + stopInfo.stopLocationId.substring(3);
                    if (londStr != null) {
                        title = stopNameTitle + "\n" + stopInfo.stopLocationId.substring(3) + " " + londStr;
                    }
                } else {
                    if (splitedStopLocationId.length >= 2) {
                        title = stopNameTitle + "\n#" + splitedStopLocationId[1];
                    } else if (splitedStopLocationId.length > 0) {
                        title = stopNameTitle + "\n#" + splitedStopLocationId[splitedStopLocationId.length - 1];
                    }
                }
            } else {
                title = stopNameTitle;
            }
        } catch (Exception e) {
        }
        return title;
    }

    public void cancelGetBusLocationTimer() {
        try {
            if (timerGetBusLocation != null) {
                timerGetBusLocation.cancel();
            }
            timerGetBusLocation = null;
        } catch (Exception e) {

        }
    }
    public void setupDownloadBusLocationTimer() {
        try {
            timerGetBusLocation = new Timer();
            timerGetBusLocation.schedule(new timerDownloadBusLocation(), 1500);
        } catch (Exception e) {

        }
    }
    int mCarInfoDateIndex = 0;
}
