package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShowNearbyTransferRouteMap {
    Context mContext;
    Activity mActivity;
    String mLanguage;
    double mFocusLat;
    double mFocusLog;
    boolean bFirstTime = true;
    Boolean mMoveCamera;
    String mShowCenter;
    AlertDialog dialog;
    Button mBtnSearchArea;
    GoogleMap mMap;
    MainNearStop mMainNearStop;
    HashMap<String, ArrayList<StopInfo> > transferRouteStopInfo;
    HashMap<String, String> transferRouteStopInfoBearing;
    LatLng transferRouteCenter;
    StopInfo mSelectedStopInfo = null;
    boolean autoClickFirstMarker;
    boolean bToNearestStop;
    AdView mAdView;
    double oriLat, oriLog;
    ArrayList<StopInfo> stopInfoList;
    String mPassStopName = null;
    TextView mTvRadius;


    /**
     * Redraws using the map, camera flag and center label from the last showNearStopMapByGroup
     * call, so that call must have happened first.
     */
    public void setPassStopName(String passStopName){
        mPassStopName = passStopName;
        if(mMainNearStop != null){
            mMainNearStop.setPassStopName(mPassStopName);
        }
        showNearStopMapByGroup(mMap, mMoveCamera, mShowCenter);
    }

    public ShowNearbyTransferRouteMap(Context context, Activity activity, String language, double focusLat, double focusLog
            , TextView tvRadius, Button btnSearchArea, MainNearStop mainNearStop, AdView adView){
        mContext = context;
        mActivity = activity;
        mLanguage = language;
        mTvRadius = tvRadius;
        mFocusLat = focusLat;
        mFocusLog = focusLog;
        oriLat = focusLat;
        oriLog = focusLog;
        mBtnSearchArea = btnSearchArea;
        mMainNearStop = mainNearStop;
        autoClickFirstMarker = false;
        bToNearestStop = true;
        mAdView = adView;
        mPassStopName = null;

        mBtnSearchArea.setVisibility(View.GONE);
        mBtnSearchArea.setOnClickListener(clickSearchArea);

        setupNearbyInfoButton();
    }

    /**
     * Shows the search-area button once the camera center is more than 100 from the current focus,
     * using the same GPSDistance units as the grouping limits. It is hidden again only when a new
     * focus is set.
     */
    GoogleMap.OnCameraMoveListener onCameraMove = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            try {
                com.google.android.gms.maps.model.LatLng cameraCenter = mMap.getCameraPosition().target;

                double distance = GPSDistance.GetDistance(cameraCenter.latitude, cameraCenter.longitude,
                        mFocusLat, mFocusLog);


                if(distance > 100){
                    mBtnSearchArea.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex){
            }
        }
    };

    /**
     * Re-searches around the camera center without moving the camera or drawing a center marker.
     * It then hides the stop panel and drops pending arrival downloads for the old area.
     */
    View.OnClickListener clickSearchArea = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                com.google.android.gms.maps.model.LatLng cameraCenter = mMap.getCameraPosition().target;

                mFocusLat = cameraCenter.latitude;
                mFocusLog = cameraCenter.longitude;
                mBtnSearchArea.setVisibility(View.GONE);
                showNearStopMapByGroup(mMap, false, null);

                if(mMainNearStop != null) {
                    mMainNearStop.hide();
                    mMainNearStop.stopDownloadNearStop();
                    Config.downloadEstimateTime.clearDownloadQueue();
                }
            }
            catch (Exception ex){
            }
        }
    };

    /**
     * A tap on the map makes that point the new focus, with the same effects as the search-area
     * button.
     */
    GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            try {

                mFocusLat = latLng.latitude;
                mFocusLog = latLng.longitude;
                mBtnSearchArea.setVisibility(View.GONE);
                showNearStopMapByGroup(mMap, false, null);

                if(mMainNearStop != null) {
                    mMainNearStop.hide();
                    mMainNearStop.stopDownloadNearStop();
                    Config.downloadEstimateTime.clearDownloadQueue();
                }
            }
            catch (Exception ex){
            }
        }
    };



    /**
     * Searches stops around the current focus, filters them by the pass-through stop name, groups
     * them into lettered platforms and draws them. It also registers the map listeners on every
     * call.
     */
    public void showNearStopMapByGroup(final GoogleMap map, boolean moveCamera, String showCenter) {

        try {
            //Initialize global variable
            double stopLat = mFocusLat;
            double stopLog = mFocusLog;
            mMap = map;
            mMoveCamera = moveCamera;
            mShowCenter = showCenter;

            double Radius = 300;
            ArrayList<StopInfo> stopInfoList;
            int hack = 0;

            //map setup
            mMap.setOnCameraMoveListener(onCameraMove);
            mMap.setOnMapClickListener(clickOnMap);
            mMap.setInfoWindowAdapter(adapterInfoWindow);


            //get stop list and radius
            while (true) {

                stopInfoList = Util.getTransferStopInfo(stopLat, stopLog, Radius, false);
                if(stopInfoList == null)
                    stopInfoList = new ArrayList<>();

                if (stopInfoList.size() != 0) break;
                // With bToNearestStop off, a single query at 300 is made and an empty result is
                // kept.
                if(bToNearestStop == false) break; //do not check again

                hack ++;

                String city = QueryTask.getHasStopCity();
                String nearestStopLoc;

                if(hack < 4)
                    Radius += 500;
                else if(hack == 4 && autoClickFirstMarker){
                    //move focus to the city center
                    nearestStopLoc = Util.getCityCenter(city);
                    if(nearestStopLoc != null) {
                        String[] loc = nearestStopLoc.split(",");
                        stopLat = Double.parseDouble(loc[0]);
                        stopLog = Double.parseDouble(loc[1]);
                        // oriLat/oriLog follow the relocated point, so the walk path starts from
                        // there rather than from the position given to the constructor.
                        oriLat = stopLat;
                        oriLog = stopLog;
                        Radius = 500;
                    }
                    else
                        break;
                }
                else if(hack == 5 && autoClickFirstMarker){
                    //move focus to nearest bus stop
                    nearestStopLoc = Util.getNearestStopLocation(city, stopLat, stopLog);
                    if(nearestStopLoc != null) {
                        String[] loc = nearestStopLoc.split(",");
                        stopLat = Double.parseDouble(loc[0]);
                        stopLog = Double.parseDouble(loc[1]);
                        oriLat = stopLat;
                        oriLog = stopLog;
                        Radius = 500;
                    }
                    else
                        break;
                }
                else
                    break;
            }

            mFocusLat = stopLat;
            mFocusLog = stopLog;

            //sort by distance and group by location
            final double stopLatFinal = stopLat;
            final double stopLogFinal = stopLog;
            stopInfoList = filteredOutRoute(stopInfoList, mPassStopName);
            this.stopInfoList = stopInfoList;
            Collections.sort(stopInfoList, new Comparator<StopInfo>() {
                @Override
                public int compare(StopInfo lhs, StopInfo rhs) {
                    // If a distance cannot be computed, the two stops compare as equal instead of
                    // aborting the sort.
                    try {
                        double lhsDistance, rhsDistance;

                        lhsDistance = GPSDistance.GetDistance(stopLatFinal,stopLogFinal,lhs.lat(), lhs.log());
                        rhsDistance = GPSDistance.GetDistance(stopLatFinal,stopLogFinal,rhs.lat(), rhs.log());

                        if (lhsDistance > rhsDistance)
                            return 1;
                        if (lhsDistance < rhsDistance)
                            return -1;
                    }catch (Exception ex){
                    }
                    return 0;
                }
            });
            getTransferRouteStopInfo();
            makeStopMarker(map, moveCamera, Radius, showCenter);
        }
        catch (Exception ex){
        }

    }

    /**
     * Rebuilds the platform groups and their bearings from stopInfoList, which must already be
     * filtered and sorted.
     */
    public void getTransferRouteStopInfo(){
        try {
            transferRouteStopInfo = new HashMap<>();
            transferRouteStopInfoBearing = new HashMap<>();
            transferRouteCenter = null;
            int totalRouteNumber = 0;
            // Groups are built from the list sorted nearest first, so platform 'A' always holds
            // the stop closest to the focus, and later letters follow in the order their groups
            // are first created.
            for ( StopInfo stop : stopInfoList ) {

                String bearing = stop.bearing();
                String sameStopName = stop.name();

                if(totalRouteNumber == 0 && transferRouteCenter == null){
                    transferRouteCenter = new LatLng(stop.lat(), stop.log());
                }

                // Stops with no bearing are keyed by their goBack value instead, so the two
                // directions of one route at the same name stay in separate groups. For example,
                // "Main St" with bearing "E" becomes the key "Main St_E".
                if(bearing == null || bearing.isEmpty())
                    bearing = "" + stop.goBack;

                if(!bearing.isEmpty())
                    sameStopName = sameStopName + "_" + bearing;

                // A stop joins an existing group when a member lies within 5 of it by GPSDistance
                // and has exactly the same name. The group's key is then reused even if its
                // bearing suffix differs.
                boolean isNewOne = true;

                 //check if it exist or not
                for (String name : transferRouteStopInfo.keySet()) {
                    boolean exist = false;
                    ArrayList<StopInfo> stopInfoList = transferRouteStopInfo.get(name);
                    for(StopInfo stopInfo : stopInfoList) {
                        if (GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), stop.lat(), stop.log()) < 5){
                            if(stop.name().equals(stopInfo.name())) {
                                exist = true;
                                sameStopName = name;
                                break;
                            }
                        }
                    }

                    if(exist){
                        isNewOne = false;
                        break;
                    }
                }

                // With extra grouping enabled, a same-key group whose farthest member is more than
                // 15 away splits off under a numbered key. For example, "Main St_E" becomes "Main
                // St_E@1", and any later distant stop with that name joins "Main St_E@1" without a
                // distance check.
                ArrayList<StopInfo> sameStopList = transferRouteStopInfo.get(sameStopName);
                if(isNewOne && Config.bEnableExtraStopGroup && sameStopList != null){
                    double maxDis = -1;
                    for(StopInfo stopInfo : sameStopList){
                        double dis = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), stop.lat(), stop.log());
                        if(dis > maxDis)
                            maxDis = dis;
                    }

                    //if > 15 meters, we think it is not the same bus stop
                    if(maxDis > 15){
                        String[] strArray = sameStopName.split("@");
                        int caseId = 1;
                        if(strArray.length > 1)
                            caseId = 1 + Integer.parseInt(strArray[1]);
                        sameStopName = sameStopName + "@" + caseId;
                        sameStopList = transferRouteStopInfo.get(sameStopName);
                    }
                }

                if(sameStopList == null){
                    sameStopList = new ArrayList<>();
                    // Only a new group gets a new letter; stops added to an existing group copy
                    // the first member's letter. The marker snippet and showClickedMarker rely on
                    // this letter.
                    stop.transferPlatform = String.format("%c", 'A' + totalRouteNumber);
                    sameStopList.add(stop);
                    totalRouteNumber ++;

                    transferRouteStopInfo.put(sameStopName, sameStopList);
                }
                else {
                    stop.transferPlatform = sameStopList.get(0).transferPlatform;
                    sameStopList.add(stop);
                }

            }

            // A group gets a bearing only when every member carries the same one of the eight
            // compass values. Any other value, or a mix, leaves the group out. The map is keyed by
            // platform letter, not by group key.
            if(Config.bShowStopDirection){
                //get the bearing of route
                for(String key : transferRouteStopInfo.keySet()) {
                    String bearing = null;
                    String transferStopID = "";

                    ArrayList<StopInfo> stopGroup = transferRouteStopInfo.get(key);
                    for (StopInfo stopInfo : stopGroup) {
                        String routeBearing = stopInfo.bearing();
                        //must be direction
                        if (routeBearing.equals("E") || routeBearing.equals("W") || routeBearing.equals("S") || routeBearing.equals("N")
                                || routeBearing.equals("NE") || routeBearing.equals("NW") || routeBearing.equals("SE") || routeBearing.equals("SW")) {

                            //there is only one direction
                            if (bearing == null || routeBearing.equals(bearing)) {
                                bearing = routeBearing;
                                transferStopID = stopInfo.transferPlatform;
                                continue;
                            }
                            //there is more than one direction, clear the bearing
                            else {
                                bearing = null;
                                break;
                            }
                        }
                        //not direction, clear the bearing
                        else {
                            bearing = null;
                            break;
                        }
                    }

                    if (!transferStopID.isEmpty() && bearing != null)
                        transferRouteStopInfoBearing.put(transferStopID, bearing);
                }
            }

        }
        catch (Exception ex){
        }
    }

    /**
     * Clears the download queue before loading the new group, so arrivals for a previously
     * selected stop are not fetched. An empty or null list does nothing.
     */
    public void showOneStopActivity(Context context, String stopName, double lat, double log, ArrayList<StopInfo> stopInfoList, String stopBearing){
        try{
            if(mMainNearStop != null && stopInfoList != null && stopInfoList.size() > 0) {
                Config.downloadEstimateTime.clearDownloadQueue();
                mMainNearStop.resetNearStop(stopInfoList);
                mMainNearStop.startDownloadNearStop(lat, log, stopBearing);
            }
        }
        catch (Exception ex){
        }
    }

    public void makeStopMarker(GoogleMap map, boolean moveCamera, final double Radius, String showCenter){
        try {

            if(transferRouteStopInfo == null)
                return;

            if(map == null)
                return;

            // Clearing also removes the previous circle and center marker, so everything is
            // redrawn from scratch on each search.
            map.clear(); //delete all old stop
            Marker maxMarker = null;
            // The camera and circle are centered on the search focus, not on the first stop.
            this.transferRouteCenter = new LatLng(mFocusLat, mFocusLog);

            int markerNumber = 0;

            for(String key : transferRouteStopInfo.keySet() ) {


                ArrayList<StopInfo> stopGroup = transferRouteStopInfo.get(key);
                String stopName = stopGroup.get(0).name();
                ArrayList<LocationInfo> locationList = new ArrayList<>();
                for (int tmp = 0; tmp<stopGroup.size(); tmp++){
                    LocationInfo info = new LocationInfo(stopGroup.get(tmp).lat(), stopGroup.get(tmp).log());
                    locationList.add(info);
                }
                LocationInfo centerLocation = GPSDistance.GetCentralGeoCoordinate(locationList);
                double lat = centerLocation.latitude;
                double log = centerLocation.longitude;
                String stopID = ""; //use the first one, it should be fine
                stopID = stopGroup.get(0).transferPlatform;

                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(new LatLng(lat, log));

                com.calretro.busquerysystematl.image.IconGenerator iconFactory = new com.calretro.busquerysystematl.image.IconGenerator(mContext);
                iconFactory.setStyle(2);

                iconFactory.setContentPadding(2,0,2,0);

                iconFactory.setTextSize(15);
                iconFactory.setTextColor(Color.parseColor("#32001f"));

                markerOption.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(stopID, stopName)));

                markerOption.title("");
                // The snippet carries the platform letter. showClickedMarker finds the group's
                // stops by this value.
                markerOption.snippet(stopID);
                Marker marker = map.addMarker(markerOption);

                // The first-stop auto-selection runs once, because autoClickFirstMarker is cleared
                // after use.
                if(autoClickFirstMarker && stopID.equals("A"))
                    maxMarker = marker;

                markerNumber ++;
            }

            //add the searching point info
            if(showCenter != null) {
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(new LatLng(mFocusLat, mFocusLog));

                com.calretro.busquerysystematl.image.IconGenerator iconFactory = new com.calretro.busquerysystematl.image.IconGenerator(mContext);
                iconFactory.setStyle(6);

                iconFactory.setContentPadding(2,0,2,0);

                iconFactory.setTextSize(15);

                markerOption.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(showCenter)));

                markerOption.title("");
                // The center marker's empty snippet matches no stop, so tapping it shows only the
                // info window and never loads arrivals.
                markerOption.snippet("");
                map.addMarker(markerOption);
            }

            if(maxMarker != null) {
                showClickedMarker(maxMarker);
                autoClickFirstMarker = false;
            }


            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    if(marker != null)
                        showClickedMarker(marker);

                    // Returning true suppresses the map's default marker handling, so
                    // showClickedMarker opens the info window itself.
                    return true;
                }
            });



            if(transferRouteCenter != null) {

                if(moveCamera)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, (int) (17 - Radius / 500)));

                drawCircle(map, transferRouteCenter, Radius);

                //update radius info
                String radiusStr = String.format("%.0f", Radius);
                mTvRadius.setText(Translation.translation(mLanguage, "方圓" + radiusStr + "公尺內", "Radius: " + radiusStr + "m"));
            }

            //update ad visibility by stop count
            if(mAdView != null && mAdView.getVisibility() != View.GONE){
                if (markerNumber == 0)
                    mAdView.setVisibility(View.INVISIBLE);
                else
                    mAdView.setVisibility(View.VISIBLE);
            }

            // The no-stop notice appears at most once per instance, and only when no group markers
            // were drawn.
            if (markerNumber == 0 && bFirstTime) {
                if(mPassStopName != null)
                    showNoStopOnMapAlertMessage("地圖中心附近沒有公車站牌路線會經過<font color=\"#ff0000\">" + mPassStopName + "</font> ,您可以移動地圖並在地圖上任一個位置點一下,若有搜尋到路線即會出現該位置附近有經過<font color=\"#ff0000\">" + mPassStopName+"</font>的公車站牌"
                            , "There is no bus stop to <font color=\"#ff0000\">" + mPassStopName + "</font> near current location. You can move the map and tap any location on the map, and the bus stops near the location will appear if there is any route to <font color=\"#ff0000\">" + mPassStopName+"</font>");
                else
                    showNoStopOnMapAlertMessage("目前位置為中心附近沒有公車站牌,您可以移動地圖並在地圖上任一個位置點一下,即會出現該位置附近的公車站牌"
                            , "There is no bus stop near current location. You can move the map and tap any location on the map, and the bus stop near the location will appear");
                bFirstTime = false;
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Loads every stop sharing the marker's platform letter and shows that group in the near-stop
     * panel. mSelectedStopInfo is set to its first stop, and the nearby buttons use it.
     */
    public void showClickedMarker(Marker marker){
        try {
            String stopID = marker.getSnippet();
            String bearing = null;
            ArrayList<StopInfo> selectedStopInfo = new ArrayList<>();
            for (StopInfo stop : stopInfoList) {
                if (stop.transferPlatform.equals(stopID))
                    selectedStopInfo.add(stop);
            }

            if (selectedStopInfo.size() > 0) {
                if(transferRouteStopInfoBearing!=null)
                    bearing = transferRouteStopInfoBearing.get(stopID);

                StopInfo stopInfo = selectedStopInfo.get(0);
                mSelectedStopInfo = stopInfo;
                showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), selectedStopInfo, bearing);
            }

            marker.showInfoWindow();
            com.google.android.gms.maps.model.LatLng cameraCenter = mMap.getCameraPosition().target;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(cameraCenter));
        }
        catch (Exception ex){
        }
    }

    /**
     * The circle is drawn with a transparent fill, so markers underneath stay visible.
     */
    public void drawCircle(GoogleMap map, LatLng latLng, double radius){
        try {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(latLng);
            circleOptions.radius(radius);
            circleOptions.strokeColor(Color.GRAY);
            circleOptions.fillColor(Color.TRANSPARENT);
            circleOptions.strokeWidth(1);
            map.addCircle(circleOptions);
        }
        catch (Exception ex){
        }
    }









    public void showNoStopOnMapAlertMessage(String messageZh, String messageEn){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            View dialogView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(dialogView);

            TextView tvDialog = (TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
            String switchMsg = Translation.translation(mLanguage,messageZh, messageEn);
            tvDialog.setText(Html.fromHtml(switchMsg));
            final CheckBox chkDialog = (CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            chkDialog.setVisibility(View.GONE);

            Button btnOK = (Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btnOK.setText(Translation.translation(mLanguage,"我瞭解了", "I understand that"));

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            View titleView = mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage,"注意","Notice"));

            builder.setCustomTitle(titleView);
            dialog = builder.show();
        }
        catch (Exception ex){
        }
    }


    View.OnClickListener clickNearbyAttraction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(mSelectedStopInfo == null)
                    return;

                Intent intent;

                intent = new Intent(mContext, NearbyActivity.class);
                // The extras are read by key, so these spellings must match the keys the receiving
                // activity reads.
                intent.putExtra("lagitude", mSelectedStopInfo.lat());
                intent.putExtra("logitude", mSelectedStopInfo.log());
                intent.putExtra("Title", mSelectedStopInfo.name());
                intent.putExtra("Language",mLanguage);
                intent.putExtra("query",NearbyTypes.nearbySightKeyword);
                if(NearbyTypes.nearbySightShowOnMap)
                    intent.putExtra("ShowOnMap", "1");
                mContext.startActivity(intent);

            }catch (Exception ex){
            }
        }
    };

    View.OnClickListener clickStopBike = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mSelectedStopInfo == null)
                return;

            ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, mSelectedStopInfo.name(), mSelectedStopInfo.lat(), mSelectedStopInfo.log());
        }
    };

    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(mSelectedStopInfo == null)
                    return;


                ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, mSelectedStopInfo.lat(), mSelectedStopInfo.log());
            }
            catch (Exception ex){
            }
        }
    };

    View.OnClickListener clickStopWalkPath = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(mSelectedStopInfo == null)
                    return;

                ShowStopWalkPath showStopWalkPath = new ShowStopWalkPath();
                // Walks from oriLat/oriLog, which is the original or relocated search point, not a
                // point chosen later by tapping.
                showStopWalkPath.processWalkPath(mContext,mActivity
                        , mSelectedStopInfo.name(), oriLat, oriLog, mSelectedStopInfo.lat(), mSelectedStopInfo.log(),  mLanguage);
            }
            catch (Exception ex){
            }
        }
    };

    GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(final Marker marker) {
            //custom InfoWindow view
            return mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };


    /**
     * Buttons are configured for the first configured city only. Bike, landmark, street view and
     * walk path buttons are hidden when the feature is off.
     */
    public void setupNearbyInfoButton(){
        try {
            Button btnStopBike = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapBike);
            btnStopBike.setOnClickListener(clickStopBike);
            if(NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0)))
                btnStopBike.setText(Translation.translation(mLanguage, "附近自行\n車租借站", "Nearby\nBike"));
            else
                btnStopBike.setVisibility(View.GONE);

            Button btnStopLandmark = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapLandmark);
            btnStopLandmark.setText(Translation.translation(mLanguage, "附近\n商店資訊", "Nearby\nThings"));
            btnStopLandmark.setOnClickListener(clickNearbyAttraction);
            if (!Config.bEnableNearbyAttraction(0))
                btnStopLandmark.setVisibility(View.GONE);

            Button btnStopStreetView = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapStreetView);
            btnStopStreetView.setOnClickListener(clickStopStreetView);
            btnStopStreetView.setText(Translation.translation(mLanguage, "附近\n街景", "Street\nView"));
            if (!Config.bEnableNearbyAttraction(1))
                btnStopStreetView.setVisibility(View.GONE);

            Button btnStopWalkPath = (Button) mActivity.findViewById(R.id.btnAdaptorStopWalkPath);
            if (Config.enableWalkPathPlanMap) {
                btnStopWalkPath.setVisibility(View.VISIBLE);
                btnStopWalkPath.setOnClickListener(clickStopWalkPath);
                btnStopWalkPath.setText(Translation.translation(mLanguage, "步行\n路線規劃", "Walk\nPath"));
            }
            else
                btnStopWalkPath.setVisibility(View.GONE);
        }
        catch (Exception ex){
        }
    }


    /**
     * The literal string "null" and an empty string count as no value, and route "ALL" counts as
     * no route filter. For example, in English with stop "X" and no route, the result is "Show
     * only routes via<font color=red>X</font>".
     */
    public static String composePassStopSentence(String language, String stopName, String route){
        String routeMsg = "";
        try{

            if(stopName!= null && (stopName.equals("null") || stopName.isEmpty()))
                stopName = null;

            if(route != null && (route.equals("null") || route.isEmpty() || route.equals("ALL")))
                route = null;

            // With neither a stop nor a route, an empty string is returned.
            if(route == null && stopName == null)
                return "";

            String sentence = Translation.translation(language,"只顯示","Show only");
            // "SEARCH" replaces the opening word and adds no company name.
            if(route != null && route.equals("SEARCH")){
                sentence = Translation.translation(language, "搜尋", "Search");
            }
            else if(route != null){
                String company = getCompanyNameOrCityName(language, route);
                String companyZh = company;
                String companyEn = " " + company;
                sentence = sentence + "<font color=red>" + Translation.translation(language, companyZh, companyEn) + "</font>";
            }

            if(stopName != null)
                sentence = sentence + Translation.translation(language, "行駛有經過", " routes via");

            if(stopName != null)
                sentence = sentence + "<font color=red>" + stopName + "</font>";

            routeMsg = sentence + Translation.translation(language, "的公車路線", "");


        } catch (Exception ex){
        }
        return routeMsg;
    }

    /**
     * A null company returns the same list instance. Any exception, including a routeId shorter
     * than three characters, returns the whole unfiltered list.
     */
    public static ArrayList<StopInfo> filteredOutRouteByCompanyName(ArrayList<StopInfo> stopInfoList, String companyName){
        try {
            if(companyName == null)
                return stopInfoList;

            boolean isFilterSortByCompanyName = Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0));
            ArrayList<StopInfo> filteredStopInfo = new ArrayList<>();

            for (StopInfo info : stopInfoList) {
                // Cities listed for company filtering compare the route's company name. Other
                // cities compare the first three characters of routeId.
                if(isFilterSortByCompanyName) {
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(info.routeId);
                    if(routeInfo != null && companyName.equals(routeInfo.getCompanyName()))
                        filteredStopInfo.add(info);
                }
                else{
                    if(info.routeId.substring(0,3).equals(companyName)){
                        filteredStopInfo.add(info);
                    }
                }
            }
            return filteredStopInfo;
        }catch (Exception ex){
            return stopInfoList;
        }
    }

    /**
     * For cities that filter by company, the input is returned unchanged. Otherwise the city name
     * is used, except in English, where the code itself is returned.
     */
    static public String getCompanyNameOrCityName(String language, String companyOrCity){
        try {
            if (Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0)))
                return companyOrCity;

            String cityName;
            int index = Config.cityId.indexOf(companyOrCity);
            if(index >= 0)
                cityName = Config.cityName.get(index);
            else
                cityName = BusQueryFacade.getCityNameZh(companyOrCity);

            if(!language.equals("En"))
                companyOrCity = cityName;

            return companyOrCity;
        } catch (Exception ex) {
        }

        return companyOrCity;
    }

    /**
     * Keeps a stop if any stop on its route, ignoring case, equals, contains or is contained in
     * the given name. For example, "station" matches "Central Station". A null name returns the
     * same list instance.
     */
    public static ArrayList<StopInfo> filteredOutRoute(ArrayList<StopInfo> stopInfoList, String stopNameSimSeq){
        if(stopNameSimSeq == null)
            return stopInfoList;

        stopNameSimSeq = stopNameSimSeq.toLowerCase();

        ArrayList<StopInfo> filteredStopInfo = new ArrayList<>();
        for(StopInfo info : stopInfoList){
            boolean bFind = false;
            ArrayList<StopInfo> routeStopInfo = ReadStopInfo.getStopInfoByRouteId(info.routeId);
            for(StopInfo stop : routeStopInfo){
                String userStopName =  stop.name().toLowerCase();
                if(userStopName.equals(stopNameSimSeq) || userStopName.contains(stopNameSimSeq) || stopNameSimSeq.contains(userStopName)) {
                    bFind = true;
                    break;
                }
            }
            if(bFind)
                filteredStopInfo.add(info);
        }
        return filteredStopInfo;
    }

}
