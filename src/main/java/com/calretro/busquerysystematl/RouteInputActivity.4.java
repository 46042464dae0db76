package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class RouteInputActivity  extends FragmentActivity
							implements OnMapReadyCallback {

	/*
	 * Activity class
	 */	
	public Activity 		mActivity;
	public Context 			mContext;



	String mLanguage;
	public String			mSearchText;
	
	AdaptorSearchRouteList 		adapter;

	
	/*
	 * 
	 * Define listviews 
	 */
	public ListView lvRouteList;
	
	/*
	 *  filter out route list
	 */
    HashSet<String> mFilterOutRoute;

    /*
     * click listener for the route list
     */
    AdapterView.OnItemClickListener lvclickRouteList;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        switch (itemId) {
            case R.id.routeinputmenu_cra:
                showMRTRoute("ctaL");
                return true;
            case R.id.routeinputmenu_filter:
                showFilterOutRouteDialog(null);
                return true;
            case R.id.routeinputmenu_fontsize:
                showRouteDemo();
                return true;
            case R.id.routeinputmenu_gtfs_ferry:
                showGTFSRoute("ferry");
                return true;
            case R.id.routeinputmenu_gtfs_metro:
                showGTFSRoute("metro");
                return true;
            case R.id.routeinputmenu_gtfs_rail:
                showGTFSRoute("rail");
                return true;
            case R.id.routeinputmenu_gtfs_subway:
                showGTFSRoute("subway");
                return true;
            case R.id.routeinputmenu_gtfs_tram:
                showGTFSRoute("tram");
                return true;
            case R.id.routeinputmenu_hkr:
                showMRTRoute("hkr;hkl");
                return true;
            case R.id.routeinputmenu_hkt:
                showMRTRoute("hkt");
                return true;
            case R.id.routeinputmenu_hotline:
                showHotLineWebView(true);
                return true;
            case R.id.routeinputmenu_ireland_kildare:
                showMRTRoute("ireKILB");
                return true;
            case R.id.routeinputmenu_ireland_luas:
                showMRTRoute("ireLUAS");
                return true;
            case R.id.routeinputmenu_ireland_rail:
                showMRTRoute("ireRAIL");
                return true;
            case R.id.routeinputmenu_lot:
                showMRTRoute("lot");
                return true;
            case R.id.routeinputmenu_mla:
                showMRTRoute("lat");
                return true;
            case R.id.routeinputmenu_smr:
                showMRTRoute("smr");
                return true;
            case R.id.routeinputmenu_traintransfer:
                // cities with destination search use it, others show the train transfer menu
                if (supportedFindDestinationRouteCity.contains(Config.cityId.get(0))) {
                    findDestinationRoute();
                    return true;
                }
                new ShowDetailInfo().showTrainTransferMenuFromCurrentLocation(mLanguage, mActivity, mContext);
                return true;
            case R.id.routeinputmenu_twnmrt:
                showMRTRoute("kmr;tam;tmr;dlr;klr;tcr;alr");
                return true;
            case R.id.routeinputmenu_wdctrain:
                showMRTRoute("wdt");
                return true;
            case R.id.routeinputmenu_willington_cabel:
                showMRTRoute("OT");
                return true;
            case R.id.routeinputmenu_willington_train:
                showMRTRoute("TR");
                return true;
            default:
                return true;
        }
    }
	
    public static int sortRouteName(RouteInfo r1, RouteInfo r2) {
        
        
        if(Config.bCompareRouteShortName) {
            String shorName1 = r1.shortName;
            String shorName2 = r2.shortName;

            int lenShort1 = shorName1.length();
            int lenShort2 = shorName2.length();
            
            // short name only compare 
            if(r1.startWithDigit && r2.startWithDigit) {
                
                if(lenShort1 != lenShort2) {
                    if(lenShort1 < lenShort2) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return r1.name.compareTo(r2.name);
            }
        }
        
        return r1.name.compareTo(r2.name);
    }

    /*
     * prepare for routes list pick by customer when input route name
     * to get the possible route list
     */
    public ArrayList<RouteInfo> getPossibleRoute(String iText) {
        ArrayList<RouteInfo> returnList = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListEqual = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListMatchStart = new ArrayList<RouteInfo>();

        
        if(iText.isEmpty()) {
            return returnList;
        }
        
        mSearchText = iText;
        
        // search by route name
        iText = iText.toLowerCase();
        HashMap<String,ArrayList<RouteInfo>> routeInfoMapByName = ReadBusInfoDB.routeInfoMapByName;
        ArrayList<RouteInfo> iRouteInfoArray;

        for( String key : routeInfoMapByName.keySet()) {
            iRouteInfoArray = routeInfoMapByName.get(key);

            try {
                if(Config.cityId!=null &&  Config.cityId.size()>0 &&
                        Config.cityId.get(0).equals("ptl")) {
                    // find space and match the first group only
                    key = key.split(" ")[0];
                }
            } catch (Exception e) {
            }

            if(iRouteInfoArray!=null && key.toLowerCase().equals(iText)==true ) {
                returnListEqual.addAll(iRouteInfoArray);
                continue;
            }
            
            if(iRouteInfoArray!=null && key.toLowerCase().startsWith(iText)==true ) {
                returnListMatchStart.addAll(iRouteInfoArray);
                continue;
            }
            
            if(iRouteInfoArray!=null && key.toLowerCase().contains(iText)==true ) {
                returnList.addAll(iRouteInfoArray);
            }
        }
        
        Comparator<RouteInfo> comparator = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                if(r1.longName==null || r2.longName==null){
                    return 0;
                }
                // for the same route name , short the long name
                return r1.longName.compareTo(r2.longName);
                
            }
            
            
        };

        Comparator<RouteInfo> comparatorStart = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name
                    return sortRouteName(r1, r2);
                    
                } catch (Exception e) {
                }
                
                return 0;
            }
        };

        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                
                if(r1.name.equals(r2.name)) {
                    if(r1.longName==null || r2.longName==null){
                        return 0;
                    }
                    // for the same route name , short the long name
                    return r1.longName.compareTo(r2.longName);
                    
                } else {
                
                // for the different route name, sort the name
                    return sortRouteName(r1, r2);
                }
                
            }
        };

        Collections.sort(returnListEqual, comparator);
        Collections.sort(returnListMatchStart, comparatorStart);
        Collections.sort(returnList, comparatorContain);

        returnListEqual.addAll(returnListMatchStart);
        returnListEqual.addAll(returnList);
        
        returnList = returnListEqual;
        
        // for add search user into adaptor
        // recentRouteAliasMap
        try {

            // checking for find recent route in the function
            boolean setRouteId = true;
            
            HashSet<String> routeIdList = new HashSet<String>();

            for (String key : RecentCustomRouteAlias.recentRouteAliasMap.keySet()) {
                String value = RecentCustomRouteAlias.recentRouteAliasMap.get(key);
                
                
                int imatchValue = -1;
                if(value.toLowerCase().startsWith(iText)==true ) {
                    // save the start match
                    imatchValue = 0;
                } else if(value.toLowerCase().contains(iText)==true) {
                    // save the contain match
                    imatchValue = 1;
                }
                
                if(imatchValue>=0) {
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(key);
                    
                    if(iRouteInfo==null) {
                        // skip this route
                        continue;
                    }
                    
                    //this one is only check onec
                    if(setRouteId==true) {
                        setRouteId = false;

                        // add all route id
                        for (RouteInfo routeInfo : returnList) {
                            routeIdList.add(routeInfo.routeId);
                        }
                    }
                    
                    
                    if(routeIdList.contains(key)==false) {
                        
                        // add this route id
                        routeIdList.add(key);
                        
                        if(imatchValue==0) {
                            // insert at start exact match word
                            returnList.add(0, iRouteInfo);
                        } else
                        if ( imatchValue==1 ) {
                            returnList.add(iRouteInfo);
                        }
                    }
                    
                    
                }
                
                
                
            }

        } catch (Exception e) {
        }


         
        return returnList;
    }

    /*
     * get the routes whose name matches the input exactly
     */
    public ArrayList<RouteInfo> getExactlyRoute(String iText) {
        ArrayList<RouteInfo> returnList = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListEqual = new ArrayList<RouteInfo>();

        
        if(iText.isEmpty()) {
            return returnList;
        }
        
        // search by route name
        iText = iText.toLowerCase();
        HashMap<String,ArrayList<RouteInfo>> routeInfoMapByName = ReadBusInfoDB.routeInfoMapByName;
        ArrayList<RouteInfo> iRouteInfoArray;


        
        for( String key : routeInfoMapByName.keySet()) {
            iRouteInfoArray = routeInfoMapByName.get(key);

            try {
                if(Config.cityId!=null &&  Config.cityId.size()>0 &&
                    Config.cityId.get(0).equals("ptl")) {
                    // find space and match the first group only
                    key = key.split(" ")[0];
                }
            } catch (Exception e) {
            }

            if(iRouteInfoArray!=null && key.toLowerCase().equals(iText)==true ) {
                returnListEqual.addAll(iRouteInfoArray);
                continue;
            }
            
        }
        
        return returnListEqual;
    }

	
    /*
     * show the route list from groups
     */
    public void showGroupRouteNames(String groupTitle, ArrayList<String> sSearchRouteNameSrcPreLike,
            ArrayList<String> sSearchRouteNameSrcExact,
            ArrayList<String> sSearchRouteRouteId, ArrayList<String> sSearchRouteStop,
            ArrayList<String> sSearchRouteNameSrcContain,
            ArrayList<String> sSearchRouteRouteIdPreLike,
            ArrayList<String> sSearchRoutePOI,
            ArrayList<String> sSearchRouteNames,
            ArrayList<String> sSearchCompany
            ) {
        
        //  get route id list
        try {
        HashSet<String> routeId = ReadBusInfoDB.allRouteIdList;
        
        ArrayList<RouteInfo> routeInfoArray = new ArrayList<RouteInfo>();
        
        HashSet<String> checkRepeat = new HashSet<String>();     
        
        // by name, search the route name key and show the result directly
        if(sSearchRouteNames!=null) {

            for (String iRouteNames : sSearchRouteNames) {
                routeInfoArray.addAll(getPossibleRoute(iRouteNames));
            }

            addShowGroupMap(groupTitle, routeInfoArray);
                
            adapter = new AdaptorSearchRouteList(
                    mContext,
                    mActivity,
                    routeInfoArray,
                    new HashSet<String>(),
                    new HashSet<String>(),
                    mLanguage, mFilterOutRoute);

            lvRouteList.setAdapter(adapter);
            lvRouteList.setOnItemClickListener(lvclickRouteList);
            lvRouteList.setChoiceMode(ListView.SINGLE_CHOICE);
            lvRouteList.setItemsCanFocus(true);
                
            // refresh the tabSet bar
            refreshTabSet(routeInfoArray);
                
            return;
        }
        
        // search by company name
        if (sSearchCompany != null && sSearchCompany.size() > 0) {
        
            for (String iRouteCompany : sSearchCompany) {

                for (String iRouteIdAll : routeId) {

                    RouteInfo routeUnite = ReadBusInfoDB.getRouteInfo(iRouteIdAll);

                    String companyName = routeUnite.companyName;

                    if (mLanguage.toLowerCase().contains("en")) {
                        companyName = routeUnite.companyNameEn;
                    }

                    if (companyName.contains(iRouteCompany) == true) {
                        routeInfoArray.add(routeUnite);
                    }

                }

            }
        }
        
            // begin search Routes via POI
            if(sSearchRoutePOI!=null) {
                for (String iPOI : sSearchRoutePOI) {
                
                    routeInfoArray.add(new RouteInfo("POI", iPOI,"","", "", "", "", null, null));
                    
                    
                    }
                
                
                Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
                    public int compare(RouteInfo r1, RouteInfo r2) {
                        
                        try {
                            if(r1.name.equals(r2.name)) {
                                if(r1.longName==null || r2.longName==null){
                                    return 0;
                                }
                                // for the same route name , short the long name
                                return r1.longName.compareTo(r2.longName);
                            }
                        
                        // for the different route name, sort the name

                            return sortRouteName(r1, r2);
                        } catch (Exception e) {
                        }
                        
                        return 0;
                    }
                };
                
        
                Collections.sort(routeInfoArray, comparatorContain);

                adapter = new AdaptorSearchRouteList(
                        mContext,
                        mActivity,
                        routeInfoArray,
                        new HashSet<String>(),
                        new HashSet<String>(),
                        mLanguage, mFilterOutRoute);

            		lvRouteList.setAdapter(adapter);
                lvRouteList.setOnItemClickListener(lvclickRouteList);
                lvRouteList.setChoiceMode(ListView.SINGLE_CHOICE);
                lvRouteList.setItemsCanFocus(true);
                
                
                return ;
            }
        
        // begin search all stops at routes
        if(sSearchRouteStop!=null) {
            ArrayList<StopInfo> stopAtRouteArray = null;
            
            String tmpStopName = "";
            String tmpDesc = "";
            
            for (String iStopName : sSearchRouteStop) {
                
                String iStopNameArr[] = iStopName.split("#");
                
                if(iStopNameArr.length>1) {
                    // piece in # then assign it, the last part is the description
                    tmpStopName = "";
                    for(int iStIndex=0; iStIndex <iStopNameArr.length -1; iStIndex++ ) {
                        
                        if( tmpStopName.isEmpty()==false ) {
                            tmpStopName += "#";
                        }
                        
                        tmpStopName += iStopNameArr[iStIndex];
                    }
                    
                    tmpStopName = tmpStopName.trim();
                    
                    tmpDesc = iStopNameArr[iStopNameArr.length -1];
                    
                } else {
                    tmpStopName = iStopName;
                    tmpDesc = "";
                }
                
                for (String iRouteId : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteId);
                    
                    if(iRouteInfo==null) {
                        continue;
                        
                    }
                    
                    stopAtRouteArray = ReadStopInfo.getStopInfoByRouteId(iRouteId);
                    
                    if(stopAtRouteArray==null) {
                        continue;   
                    }
                    
                    for (StopInfo stopInfo : stopAtRouteArray) {
                        if(stopInfo.nameSrc().contains(tmpStopName))  {
                                // add route list first 
                                if(checkRepeat.contains(iRouteId)==false) {
    
                                    if(tmpDesc.isEmpty()==false) {
                                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                                        }
                                
                                        routeInfoArray.add(iRouteInfo);
                                        checkRepeat.add(iRouteId);
                                }
                                
                        }
                    }
                    
                }
                
            }
            
        }
        
        // case deal route id exact match
        if(sSearchRouteRouteId!=null) {
            
            for (String iRouteId : sSearchRouteRouteId) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;
                
                // iRouteIdSplit[1] is route description
                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }
                
                for (String iRouteIdAll : routeId) {
                    
                    RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    if(routeInfo1==null || iRouteId.equals(iRouteIdAll)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }
                    
                    if(tmpDesc.isEmpty()==false) {
                        routeInfo1.setExtracRouteInfo(tmpDesc);
                    }
                    
                    routeInfoArray.add(routeInfo1);
                    checkRepeat.add(iRouteIdAll);
                }
                
            }

        }
        
        // case deal route id but like start with
        if(sSearchRouteRouteIdPreLike!=null) {
            
            for (String iRouteId : sSearchRouteRouteIdPreLike) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;
                
                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }
                
                for (String iRouteIdAll : routeId) {
                    
                    RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    if(routeInfo1==null || iRouteIdAll.startsWith(iRouteId)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }
                    
                    if(tmpDesc.isEmpty()==false) {
                        routeInfo1.setExtracRouteInfo(tmpDesc);
                    }
                    
                    routeInfoArray.add(routeInfo1);
                    checkRepeat.add(iRouteIdAll);
                }
                
            }

        }
        
        // case route source name exact match, ignore the part after "##"
        if(sSearchRouteNameSrcExact!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcExact) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    
                    if(iRouteInfo==null) {
                        continue;
                    }
                    
                    String tmpString = iRouteInfo.getNameSrc();
                        
                    try {
                        tmpString = tmpString.split("##")[0];
                    } catch (Exception e) {
                    }
                        
                    if(tmpString.equals(iRouteId)==true && checkRepeat.contains(iRouteIdAll)==false) {

                        if(tmpDesc.isEmpty()==false) {
                            iRouteInfo.setExtracRouteInfo(tmpDesc);
                        }

                        routeInfoArray.add(iRouteInfo);
                        checkRepeat.add(iRouteIdAll);
                    }
                
                }
                
            }
        }
        
        // case route source name start with
        if(sSearchRouteNameSrcPreLike!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcPreLike) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    
                    if(iRouteInfo==null || iRouteInfo.getNameSrc().startsWith(iRouteId)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }

                    if(tmpDesc.isEmpty()==false) {
                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                    }

                    routeInfoArray.add(iRouteInfo);
                    checkRepeat.add(iRouteIdAll);
                
                }
                
            }
        }
         
        
        // case route source name contains
        if(sSearchRouteNameSrcContain!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcContain) {

                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {

                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);

                    if (iRouteInfo == null || iRouteInfo.getNameSrc().contains(iRouteId) == false
                            || checkRepeat.contains(iRouteIdAll) == true) {
                        continue;
                    }

                    if (tmpDesc.isEmpty() == false) {
                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                    }

                    routeInfoArray.add(iRouteInfo);
                    checkRepeat.add(iRouteIdAll);

                }
            }
        }
        
        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name

                    return sortRouteName(r1, r2);
                } catch (Exception e) {
                }
                
                return 0;
            }
        };
            
        Collections.sort(routeInfoArray, comparatorContain);

        
        // add Show Grouop Map String for show group map button
        addShowGroupMap(groupTitle, routeInfoArray);
            
            adapter = new AdaptorSearchRouteList(
                    mContext,
                    mActivity,
                    routeInfoArray,
                    new HashSet<String>(),
                    new HashSet<String>(),
                    mLanguage, mFilterOutRoute);

        lvRouteList.setAdapter(adapter);
            lvRouteList.setOnItemClickListener(lvclickRouteList);
            lvRouteList.setChoiceMode(ListView.SINGLE_CHOICE);
            lvRouteList.setItemsCanFocus(true);

        // refresh the tabSet bar
        refreshTabSet(routeInfoArray);

        } catch (Exception e) {
        }
        
    }

    /*
     * add Show Grouop Map String for show group map button
     */
    public void addShowGroupMap(String groupTitle, ArrayList<RouteInfo> routeInfoArray) {
        try {
            if (Translation.getGroupRouteNames("ShowGroupMap", "").contains(groupTitle) == true) {
                String routeIds = ",";

                for (RouteInfo routeInfo : routeInfoArray) {
                    routeIds = routeIds + routeInfo.routeId + ",";
                }

                // add route info at top as show group map
                String showGroupMapRouteName = Translation.translation(mLanguage, groupTitle,
                        groupTitle).replace("\n", " ");

                String showGroupMapRouteTitle = Translation.translation("@TITLE:" + groupTitle);

                if (showGroupMapRouteTitle == null || showGroupMapRouteTitle.startsWith("@TITLE")) {
                    showGroupMapRouteTitle = Translation.translation(mLanguage, "路線地圖及行車時間", "All Route Map & Travel Time"); 
                }

                routeInfoArray.add(0, new RouteInfo(
                        "MRTLINE",
                        showGroupMapRouteName,
                        "GROUP:" + groupTitle + ":" + routeIds,
                        showGroupMapRouteTitle,
                        "", "", "", null, null));
            }

        } catch (Exception e) {
        }
    }

    /*
     * show POI Routes on Map if POI match station name
     */
    public void showPOIRoutesOnMap(String iPOIName) {
        try {
        StopInfo iStopInfo = findPOIStopInfo(iPOIName);
        if(iStopInfo==null) {
            showPOIRoutes(iPOIName);
            return;
        }
        
            Intent intent = new Intent(
                    mContext,
                    MainNearStopActivity.class);
        
            intent.putExtra("Language", mLanguage);
        intent.putExtra("lagitude", iStopInfo.lat());
        intent.putExtra("logitude", iStopInfo.log());
        if(iPOIName!=null) {
        intent.putExtra("address", iPOIName);
        }
        intent.putExtra("fromStation", "FROMSTATION");
        
        startActivity(intent);
            
        } catch (Exception e) {
        }
        
    }
    
    /*
     * POI search for route poi
     * names after "!" exclude stops that match them
     */
    public void showPOIRoutes(String iPOIName) {
        
        try {
        
        String iSearchName = iPOIName;
        
        String POIList[] = iPOIName.split("#");
        if(POIList.length>1) {
            iSearchName = POIList[0];
        }
        
        String POIExcludeList[] = iSearchName.split("!");
        if(POIExcludeList.length>1) {
            iSearchName = POIExcludeList[0];
        }
        
        POIList = iSearchName.split("@");
        if(POIList.length>1) {
            iSearchName = POIList[0];
        }

        HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
        ArrayList<RouteInfo> finalrouteSet = new ArrayList<RouteInfo>();
        HashSet<String> filterroute = new HashSet<String>();

        ArrayList<StopInfo> stopAtRouteArray = null;

        for (String iRouteId : routeSet) {
            
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(iRouteId);
            
            if(routeInfo==null) {
                continue;
            }

            stopAtRouteArray = ReadStopInfo.getStopInfoByRouteId(iRouteId);
            
            if(stopAtRouteArray==null) {
            
                continue;   
            }
            
            
            for (StopInfo stopAtRoute : stopAtRouteArray) {
                
                if( (stopAtRoute.nameSrc().toLowerCase().contains(iSearchName.toLowerCase())  ||
                        iSearchName.toLowerCase().contains(stopAtRoute.nameSrc().toLowerCase()) )
                              && filterroute.contains(iRouteId)==false) {
                    
                    // skip the stop if it also matches an excluded name
                    boolean addFlag = true;
                    
                    for(int i=1; i<POIExcludeList.length; i++) {
                        
                        if( POIExcludeList[i].toLowerCase().contains(stopAtRoute.nameSrc().toLowerCase())  ||
                                stopAtRoute.nameSrc().toLowerCase().contains(POIExcludeList[i].toLowerCase()) ) {
                            addFlag = false;
                            break;
                        }
                        
                    }
                                        
                    if(addFlag==true) {
                        
                        finalrouteSet.add(routeInfo);
                        filterroute.add(iRouteId);
                    }
                }
                
            }
        }

        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {

                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name

                    return sortRouteName(r1, r2);
                } catch (Exception e) {
                }
                
                return 0;
}
        };

        Collections.sort(finalrouteSet,comparatorContain);

        
        finalrouteSet.add(0, new RouteInfo("POIDESC", iPOIName,"","", "", "", "", null, null));
        
        adapter = new AdaptorSearchRouteList(
                mContext,
                mActivity,
                finalrouteSet,
                new HashSet<String>(),
                new HashSet<String>(),
                mLanguage, mFilterOutRoute);


		lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.SINGLE_CHOICE);
        lvRouteList.setItemsCanFocus(true);

        
        } catch (Exception e) {
        }

    }

}
