package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DrawRoutePath;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowOneStopActivity;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback   {

    StopInfo mClickedStopInfo;
    Activity activity;
    Context mContext;
    String mLanguage;
    public ArrayList<StopInfo> stopInfoList;
    private DatePickerDialog.OnDateSetListener datePickerListener;
    DatePickerDialog dPicker;
    AlertDialog.Builder builderSingleStopArrivalTime;
    AdaptorStopScheduleList stopArrivalTimeAdapter;
    AdaptorArrivalNotification mAdaptorArrivalNotification;
    public View customTitleStopArrivalTime;
    public View dialogViewStopArrivalTime;

    Dialog dialogStopArrivalTime;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
    String stopScheduleDate = "";
    String mUsedGoBack = "";
    GoogleMap mMap = null;
    RouteStopActivity parentRouteStopActivity = null;
    Button mBtnRealtimeSchedule = null;
    TextView mTvCustomTitle = null;
    boolean mDownloadingHkRealtime = false;
    GoogleMap.InfoWindowAdapter adapterInfoWindow;
    Integer miTimeZone = null;

    StopInfo mArrivalNotificationStopInfo = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;

            Config.setGMapStyleTry(googleMap, "STOPMAP");

            googleMap.setIndoorEnabled(false);

            try {
                googleMap.setInfoWindowAdapter(adapterInfoWindow);
            } catch (Exception ex) {
            }
            showMapMarkerInfo(googleMap);
        } catch (Exception e) {

        }
    }

    public void showMapMarkerInfo(GoogleMap gmap) {
        if (gmap == null) {
            return;
        }
        try {
            //Show stops of the same route
            StopInfo clickedStopInfo = mClickedStopInfo;
            if (clickedStopInfo == null) {
                return;
            }
            int sequenceNo =  clickedStopInfo.sequenceNo;
            ArrayList<StopInfo> list = new ArrayList<StopInfo>();
            list.add(clickedStopInfo);

            int firstSeqGoBack1 = 10000;
            int firstSeqGoBack0 = 10000;
            for (int c = 0; c < stopInfoList.size(); c++) {

                StopInfo stopInfo = stopInfoList.get(c);
                if (stopInfo.sequenceNo < firstSeqGoBack1 && stopInfo.goBack.equals("1")) {
                    firstSeqGoBack1 = stopInfo.sequenceNo;
                }
                if (stopInfo.sequenceNo < firstSeqGoBack0 && stopInfo.goBack.equals("0")) {
                    firstSeqGoBack0 = stopInfo.sequenceNo;
                }
                if (stopInfo.goBack.equals(clickedStopInfo.goBack)
                        && stopInfo.sequenceNo != clickedStopInfo.sequenceNo) {
                    GPSDistance.GetDistance(clickedStopInfo.lat(), clickedStopInfo.log(), stopInfo.lat(), stopInfo.log());
                    mLanguage.toLowerCase().contains("en");
                    list.add(stopInfo);
                }
            }

            showMarkerInfo(gmap, list, sequenceNo, firstSeqGoBack1, firstSeqGoBack0);

            float zoomLevel = (float) 16.0;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(clickedStopInfo.lat(), clickedStopInfo.log()), zoomLevel);
            gmap.moveCamera(cameraUpdate);

            if(Config.drawRoutePath) {
                DrawRoutePath drawRoutePath = new DrawRoutePath();
                Set routeSet = new HashSet<String>();
                routeSet.add(clickedStopInfo.routeId);
                drawRoutePath.drawRoutePath(mContext, mMap, routeSet, "" + clickedStopInfo.goBack);
            }

        } catch (Exception ex) {

        }
    }


    public void showMarkerInfo(GoogleMap googleMap, ArrayList<StopInfo> stopInfoList, int sequenceNo, int firstSeqGoBack1, int firstSeqGoBack0) {
        try {
            googleMap.clear();
            double currentLatitude = 0.0;
            double currentLongitiude = 0.0;
            try {
                currentLatitude = 0.0;
                currentLongitiude = 0.0;
                LatLng curLocation = ((RouteStopActivity) activity).getCurrentLocation();
                if (curLocation != null) {
                    currentLatitude = curLocation.latitude;
                    currentLongitiude = curLocation.longitude;
                }
            } catch (Exception ex) {}

            Marker foundMarker = null;
            float density = mContext.getResources().getDisplayMetrics().density;

            for (int c = 0; c < stopInfoList.size() + 1; c++) {
                MarkerOptions marker = new MarkerOptions();

                //Current Location
                if (c == stopInfoList.size()) {
                    String stopName = Translation.translation(mLanguage, "\u76ee\u524d\u4f4d\u7f6e", "Current Location");
                    marker.position(new LatLng(currentLatitude, currentLongitiude));
                    marker.snippet(stopName);

                    IconGenerator iconGen = new IconGenerator(mContext);
                    iconGen.setImageType(R.drawable.markerhere48);
                    iconGen.setBackground(null);
                    iconGen.setTextColor(Color.parseColor("#0000aa"));
                    iconGen.setTextSize(10);
                    iconGen.setContentPadding(2, 0, 2, 0);

                    marker.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(stopName)));
                    googleMap.addMarker(marker);

                    continue;
                }

                StopInfo stopInfo = stopInfoList.get(c);
                marker.position(new LatLng(stopInfo.lat(), stopInfo.log()));
                marker.snippet(stopInfo.name());
                IconGenerator iconGen = new IconGenerator(mContext);
                iconGen.setStyle(IconGenerator.getStyleFromString(Config.markerBackground));
                iconGen.setTextSize((int) (6 * density));
                if (!Config.markerTextColor.isEmpty()) {
                    iconGen.setTextColor(Color.parseColor(Config.markerTextColor));
                }

                String routeId = stopInfo.routeId;
                if (routeId.startsWith("hk") && Gr.isHKRealtimeRoute(routeId)) {
                    iconGen.setTextSize((int) (6 * density));
                }

                iconGen.setContentPadding(2, 0, 2, 0);
                int subSeqNo = 0;
                subSeqNo = stopInfo.sequenceNo;
                if (stopInfo.goBack.equals("1")) {
                    subSeqNo = stopInfo.sequenceNo - firstSeqGoBack1 + 1;
                }
                if (stopInfo.goBack.equals("0")) {
                    subSeqNo = stopInfo.sequenceNo - firstSeqGoBack0 + 1;
                }
                marker.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon( "[" + subSeqNo + "] " + stopInfo.name())));

                String displayname = stopInfo.name();
                if (stopInfo.routeId.startsWith("nyc")) {
                    displayname = displayname.split("#")[0];
                }
                marker.title(displayname);
                marker.snippet(stopInfo.stopId); //This is to remember the stopId of the marker..
                Marker mMarkerStop = googleMap.addMarker(marker);

                try {
                    if (stopInfo.sequenceNo == sequenceNo) {
                        foundMarker = mMarkerStop;
                    }
                } catch (Exception ex) {}
            }

            try {
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            if (mDownloadingHkRealtime)
                                return true;
                            //One marker is clicked

                            int firstSeqGoBack1 = 99999;
                            int firstSeqGoBack0 = 99999;
                            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopInfo.routeId);
                            for (StopInfo stopInfo : stopInfoList) {
                                if (stopInfo.goBack.equals("1")
                                        && stopInfo.sequenceNo < firstSeqGoBack1) {
                                    firstSeqGoBack1 = stopInfo.sequenceNo;
                                }
                                if (stopInfo.goBack.equals("0")
                                        && stopInfo.sequenceNo < firstSeqGoBack0) {
                                    firstSeqGoBack0 = stopInfo.sequenceNo;
                                }
                            }

                            String markerStopId = marker.getSnippet();
                            for (StopInfo stopInfo : stopInfoList) {
                                if (stopInfo.stopId.equals(markerStopId)) {

                                    mClickedStopInfo = stopInfo;

                                    mDownloadingHkRealtime = true;

                                    new DownloadHKRealtimeTask(null, mBtnRealtimeSchedule, mClickedStopInfo).execute();

                                    String title = getStopLocationTitle(stopInfo);

                                    int subSeq = stopInfo.sequenceNo;
                                    if (stopInfo.goBack.equals("1")) {
                                        subSeq = stopInfo.sequenceNo - firstSeqGoBack1 + 1;
                                    }
                                    if (stopInfo.goBack.equals("0")) {
                                        subSeq = stopInfo.sequenceNo - firstSeqGoBack0 + 1;
                                    }

                                    mTvCustomTitle.setText("[" + subSeq + "] " + title);
                                    break;
                                }
                            }

                            marker.showInfoWindow();

                            CameraPosition cp = mMap.getCameraPosition();
                            LatLng latLng = cp.target;
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                        } catch (Exception ex2) {

                        }
                        return true;
                    }
                });
            } catch (Exception ex) {
            }

            if (foundMarker != null) {
                foundMarker.showInfoWindow();
            }
        } catch (Exception ex) {

        }
    }

    public void setupArrivalNotification() {
        if (mArrivalNotificationStopInfo != null) {
            setupArrivalNotificationInside(mArrivalNotificationStopInfo, false);
        }
    }

    public void setupArrivalNotification(StopInfo stopInfo) {
        setupArrivalNotificationInside(stopInfo, true);
    }

    public void setupArrivalNotificationInside(StopInfo stopInfo, boolean ask) {
        try {
            mArrivalNotificationStopInfo = stopInfo;

            boolean permissionGranted = false;
            if (ask) {
                GetPermission mGetPermission = new GetPermission();
                permissionGranted = mGetPermission.requestPostNotification(mContext, activity, 112);

                if (!permissionGranted) {
                    return;
                }
            }

            if (AdaptorArrivalNotification.bFirstTimeSet) {
                BusArrivalNotification.bSoundEffect = true;
                AdaptorArrivalNotification.bFirstTimeSet = false;
            }
            BusArrivalNotification.bOverlayNotification = RecentArrivalOverlayWindow.readRecentLanguage();

            AdaptorArrivalNotification newArrivalNotification = new AdaptorArrivalNotification();
            mAdaptorArrivalNotification = newArrivalNotification;

            newArrivalNotification.clickBusStopArrivalNotification(activity, mContext, mLanguage, stopInfo, parentRouteStopActivity);
        } catch (Exception ex) {

        }
    }

    public void setArrivalTimeNotificationInside() {
        if (mAdaptorArrivalNotification != null) {
            mAdaptorArrivalNotification.setArrivalTimeNotificationInside();
        }
    }

    public static void showOneStop(Context context, String mSelectedLanguage, StopInfo stopInfo) {
        try {
            double radius = 150.0;
            if (stopInfo.routeId.startsWith("tmr") || stopInfo.routeId.startsWith("kmr") || stopInfo.routeId.startsWith("tam") || stopInfo.routeId.startsWith("tcr") || stopInfo.routeId.startsWith("klr")) {
                radius = 500.0;
            }
            if (stopInfo.routeId.startsWith("hk")) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("ksn") && (DownloadEstimateTime.downloadSourceTypeKs == 0 || DownloadEstimateTime.downloadSourceTypeKs == 1)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 0 || DownloadEstimateTime.downloadSourceTypeTao == 1)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("int") && (DownloadEstimateTime.downloadSourceType == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("kee") && (DownloadEstimateTime.downloadSourceTypeKee == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tan") && (DownloadEstimateTime.downloadSourceTypeTan == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tch") && (DownloadEstimateTime.downloadSourceTypeTch == 0)) {
                radius = 100.0;
            }

            ReadBusInfoDB.log("Searching radius: " + radius);

            String stopId = stopInfo.name();
            String region = stopInfo.stopLocationId;
            ArrayList<StopInfo> stopInfoList = Util.getTransferStopInfo(stopInfo.lat(), stopInfo.log(), radius);
            if (stopInfoList == null || stopInfoList.isEmpty()) {
                return;
            }

            double myLatitude = stopInfo.lat();
            double myLongitude = stopInfo.log();

            Intent mIntent = new Intent(context, ShowOneStopActivity.class);
            String[] names = {Translation.translation("\u76ee\u524d\u4f4d\u7f6e"), stopId};
            double[] latitude = {0, myLatitude};
            double[] longitude = {0, myLongitude};
            mIntent.putExtra("StopInfoList", stopInfoList);
            mIntent.putExtra("ShowTransferRoute", "1");
            mIntent.putExtra("Radius", radius);
            mIntent.putExtra("StopName", names);
            mIntent.putExtra("Lagitude", latitude);
            mIntent.putExtra("Logitude", longitude);
            mIntent.putExtra("Language", mSelectedLanguage);
            context.startActivity(mIntent);

        } catch (Exception aex) {
        }
    }

    public void showNearbySight(final StopInfo stopInfo) {
        Intent mIntent = new Intent(mContext, NearbyActivity.class);
        mIntent.putExtra("lagitude", stopInfo.lat());
        mIntent.putExtra("logitude", stopInfo.log());
        mIntent.putExtra("Title", stopInfo.name());
        mIntent.putExtra("Language", mLanguage);
        String query = NearbyTypes.nearbySightKeyword;
        mIntent.putExtra("query", query);
        if (NearbyTypes.nearbySightShowOnMap) {
            mIntent.putExtra("ShowOnMap", "1");
        }
        mContext.startActivity(mIntent);
    }

    public String formatStopArrivalTime(ArrayList<StopArrivalTime> schedule, String routeId) {
        StringBuilder results = new StringBuilder();
        Iterator iterator = schedule.iterator();
        while (iterator.hasNext()) {
            StopArrivalTime arrivalTime = (StopArrivalTime) iterator.next();
            if (!results.toString().isEmpty()) {
                results.append("<br>");
            }
            String timerText = ShowDetailInfo.convertEstimateTime(arrivalTime.arrivalTime, routeId);
            if (arrivalTime.platform != null) {
                arrivalTime.platform.equals("null");
            }
            results.append("<b><font color=\"#0000aa\"> " + timerText + "</font></b>, <b><font color=\"#55aabb\">" + arrivalTime.lineName + "</font></b> to " + arrivalTime.destination);
        }
        return results.toString();
    }

    public static String getToday() {
        return getToday(0l);
    }

    public static String getToday(long extraMilSec) {
        Date curDate = new Date();
        if (extraMilSec != 0) {
            Long curTimeMill = curDate.getTime() + extraMilSec;
            curDate = new Date(curTimeMill);
        }
        String date = String.format("%04d", curDate.getYear()+1900) + "-" + String.format("%02d", curDate.getMonth()+1)
                + "-" + String.format("%02d", curDate.getDate());

        return date;
    }

    public static String getWeekDay(String string) {
        int day = 0;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(string);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            boolean isFirstSunday = (calendar.getFirstDayOfWeek() == Calendar.SUNDAY);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (isFirstSunday) {
                weekday = weekday - 1;
            }

            day = weekday;
        } catch (Exception ex) {

        }
        return "" + day;
    }

    public void showAllSchedule(StopInfo stopInfo, String goBack, int dayOfWeek, boolean clicked) {
        try {
            mUsedGoBack = goBack;

            String currentTime = stopInfo.platform;
            String suffix = "";
            if (!clicked && currentTime != null && currentTime.contains(":") && currentTime.length() == 5) {
                //Skip to get the searching
            } else {
                ArrayList<String> timeArray = this.mAllSchedule.get(goBack);
                ArrayList<String> vehicleArray = null;
                if (this.mAllVehicleInfo != null) {
                    vehicleArray = this.mAllVehicleInfo.get(goBack);
                }
                if (timeArray != null) {
                    Date date = new Date();
                    String nowText = String.format("%02d", date.getHours())
                            + ":" + String.format("%02d", date.getMinutes());
                    if (miTimeZone != null) {
                        nowText = Util.getCurTimeWithTimeZone(miTimeZone);
                    }

                    for (int c = 0; c < timeArray.size(); c++) {
                        String timeText = timeArray.get(c);
                        if (timeText.compareTo(nowText) < 0) {
                            continue;
                        }

                        currentTime = timeText;

                        try {
                            if (vehicleArray != null && vehicleArray.size() == timeArray.size()) {
                                String platformText = vehicleArray.get(c);
                                try {
                                    if (!platformText.equals("-") && !platformText.isEmpty()) {
                                        suffix = "@" + platformText;
                                    }
                                } catch (Exception ex) {
                                    suffix = platformText;
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                }

                if (currentTime == null || !currentTime.contains(":") || currentTime.length() != 5) {
                    if (timeArray != null && timeArray.size() > 0) {
                        currentTime = timeArray.get(timeArray.size() - 1);
                    }
                }
            }

            stopScheduleDate = getToday();
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR); //today
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            dPicker = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, year, month, day);

            builderSingleStopArrivalTime = null;
            stopArrivalTimeAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;

            new loadStopScheduleTask(stopInfo.routeId, currentTime + suffix, goBack, dayOfWeek).execute();

        } catch (Exception ex) {

        }
    }
}
