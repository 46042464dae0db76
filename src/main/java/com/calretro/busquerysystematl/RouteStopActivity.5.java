package com.calretro.busquerysystematl;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {
	ListView lv;
	
	int paramStopInfoIndex = -1;
	StopInfo paramStopInfo = null;
	
	public	boolean		bFirstTime		=	true;
	
	int 				mGoBack 		= 0;
	
	AdaptorBusStop adapterNotHorizontal = null;
	
	HashMap<String, HashSet<String>>	mBusNearStopInfo	=	new HashMap<String, HashSet<String>>();
	ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
	
	private String mStopId = null;

    public String mStrEstimatedDepart = null;
    public String mNearStopLocationId = null;
    public String mHighlightStopLocationId = null;

	public boolean bShowHorizontal = true;

    public Context mContext;
    public double lag, log;
    public String mRouteId;
    public String pureCTB;
    boolean bShowTravelTime = false;
    HashMap<String, String> mStopTravelTimeStartTime = new HashMap<>();

    String mLanguage;

    public ArrayList<StopInfo> stopInfoList;
    public ArrayList<String> stopLocationId;
    HashMap<String, Integer> mStopIdArrivalTime = new HashMap<>();
    HashMap<String, String> mTripIdVehicle = new HashMap<>();


    public Object objFirstTime = new Object();
    public boolean bEnableDownloadDirectionCheck = true;


    String mSecondHighlightStopName = null;
    HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;

    AdapterView.OnItemClickListener lvclickStop;

    public static void clickMap(Context context,
                                ArrayList<StopInfo> startBusStop, String language,
                                String routeId, int mGoBack,
                                double lag, double log,
                                ArrayList<com.calretro.busquery.prepareData.BusLocationInfo> mBusLocationInfoList,
                                String focusStopId){
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        ArrayList<com.calretro.busquery.prepareData.BusLocationInfo> busLocationList =
                new ArrayList<com.calretro.busquery.prepareData.BusLocationInfo>();

        for(StopInfo item:startBusStop){
            if(Integer.parseInt(item.goBack) == mGoBack){
                stopInfoList.add(item);
            }
        }
        if(mBusLocationInfoList != null){
            for (com.calretro.busquery.prepareData.BusLocationInfo item :
                    mBusLocationInfoList)
                if(item.direction == mGoBack)
                    busLocationList.add(item);
        }

        String[] stopName = new String[stopInfoList.size() + 1];
        double[] lagitude = new double[stopInfoList.size() + 1];
        double[] logitude = new double[stopInfoList.size() + 1];

        stopName[0] = Translation.translation("目前位置");
        lagitude[0] = lag;
        logitude[0] = log;
        String strFoucsStop = "";
        for(int i = 0 ; i < stopInfoList.size(); i++){
            stopName[i+1] = "[" + (i+1) + "] " + stopInfoList.get(i).name();
            lagitude[i+1] = stopInfoList.get(i).lat();
            logitude[i+1] = stopInfoList.get(i).log();

            if(null!=focusStopId){
                if(stopInfoList.get(i).stopId.equals(focusStopId)){
                    strFoucsStop = stopInfoList.get(i).name();
                }
            }
        }

        double minDistance = RouteStopActivity.minDistanceFromHere(
                lag,log, stopInfoList);

        Intent intent = new Intent(context, BasicMapDemoActivity.class);

        if(stopInfoList.size()>0){
            String routeName = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
            RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);
            String destination = "";
            if(rInfo != null){
                if(mGoBack == 0)
                    destination = rInfo.destination;
                else
                    destination = rInfo.departure;
            }
            String dest = "";

            if(!destination.isEmpty())
                dest = " " + Translation.translation("往") + " "+ destination + " ";
            if(rInfo != null)
                intent.putExtra("Title", routeName + dest +
                    Translation.translation("公車站牌位置"));
            else
                intent.putExtra("Title", routeName +
                        Translation.translation("公車站牌位置"));
        }else
            intent.putExtra("Title",
                    Translation.translation("公車站牌位置"));

        intent.putExtra("StopName", stopName);
        intent.putExtra("Lagitude", lagitude);
        intent.putExtra("Logitude", logitude);
        intent.putExtra("Language", language);
        if (mBusLocationInfoList == null)
            intent.putExtra("showplatenumpanel", "0");
        if(null!=focusStopId){
            intent.putExtra("FocusLagitude", lag);
            intent.putExtra("FocusLogitude", log);
        }else if(minDistance < 500){
            intent.putExtra("FocusLagitude", lagitude);
            intent.putExtra("FocusLogitude", logitude);
        }else if(stopInfoList.size() > 0){
            intent.putExtra("FocusLagitude",
                    stopInfoList.get(0).lat());
            intent.putExtra("FocusLogitude",
                    stopInfoList.get(0).log());
        }
        if(!strFoucsStop.isEmpty())
            intent.putExtra("FOCUSONSTOP", strFoucsStop);

        intent.putExtra("DetailMarker" , false);
        intent.putExtra("BusLocation", busLocationList);
        intent.putExtra("RouteID", routeId);
        intent.putExtra("GoBack", mGoBack);
        intent.putExtra("mylocation", true);

        intent.putExtra("isShowBusRoute", "1");

        if(routeId.startsWith("hkf") ||
                routeId.startsWith("hkt") ||
                AdaptorBusStop.showEstimateTimeOnClickStop(routeId) ||
                routeId.startsWith("nyc") ||
                routeId.startsWith("sin") ||
                isTaiwanCity(routeId) ||
                routeId.startsWith("lon") ||
                PrepareDataFacade.isHKRealtimeRoute(routeId)){
            intent.putExtra("ShowArrivalTimeStopInfo", stopInfoList);
        }

        context.startActivity(intent);
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
    }

    public void addToDownloadQueueWithDirection(){
        try{
            if(bEnableDownloadDirectionCheck){
                if (DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) &&
                        !bShowHorizontal) {
                    synchronized (objFirstTime){
                        bFirstTime = true;
                    }
                    Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(
                            stopInfoList.get(0));
                    Config.downloadEstimateTime.addRouteIdToQueue(
                            ShowDetailInfo.filterStopInfoListByDirection(
                                    stopInfoList, ""+mGoBack));
                }
            }
        }catch (Exception e){}
    }

    public void showRouteStop(int goBack, boolean bFromAddress){
    	try{
    		String title = "";
    		if(stopInfoList.size() > 0){
    			int goZero=0;
    			int goOne=0;
    			for(int idx=0;idx<stopInfoList.size();idx++){
    				if(stopInfoList.get(idx).goBack.equals("0"))
    					goZero++;
    				if(stopInfoList.get(idx).goBack.equals("1"))
    					goOne++;
    			}
    			
    			if(goZero == 0){
    				mGoBack = 1;
    			}
    			if(goOne == 0){
    				mGoBack = 0;
    			}
    				
    			title = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
				String routeId = stopInfoList.get(0).routeId;
    			if(routeId.startsWith("ptl")){
    				title = title.split(" ")[0];
    			}
				RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(
                        stopInfoList.get(0).routeId);
    			String destination = "";
				if(null!=rInfo&&null!=rInfo.longName){
					title += " " + rInfo.longName;
				}else{
					if(routeId.startsWith("lon")){
						destination = "";
						if(mGoBack == 0 && goZero > 0){
							destination = stopInfoList.
									get(goZero-1).name();
						}
						if(mGoBack == 1 && goOne > 0){
							destination = stopInfoList.
									get(stopInfoList.size() - 1).name();
						}
					}else{
		    			if(mGoBack == 0)
		    				destination = rInfo.destination;
						else
							destination = rInfo.departure;
					}
					if(mRouteId.startsWith("smr"))  // remove extra ##
						destination = destination.replaceAll("##.*","");

					String dest = " " + Translation.translation("往") + " "+ destination;
					if(!dest.equals(" " + Translation.translation("往") + " "))  // no destination name
						title +=  dest;
				}
    			String strReplacedAlias = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
    			if(mRouteId.startsWith("lot")){
    				title = strReplacedAlias;
    			}
    			if(mRouteId.startsWith("los")){ //lametro
    				title = "Lametro - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("lat")){ //lametro rail
    				title = "Lametro Rail - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("sfm")){ //SF Municipal Railway
    				title = "SF Muni - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("sep")){ //SEPTA
    				title = "SEPTA - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("act")){ //AC Transit
    				title = "AC Transit - " + strReplacedAlias;
    			}
    		}
    		try{
    			PrepareDataHelper.setRouteInfo(
                        this.getPackageName());
    		}catch(Exception e){}
    		String newTitle = title;
    		if(bShowHorizontal)
				newTitle = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);

    		getActionBar().setTitle( newTitle );

    		stopLocationId = Util.getNearestStopLocation(lag , log, Util.NearestThreshold);
    		if(mNearStopLocationId != null){
    			 stopLocationId = new ArrayList<>();
    			 stopLocationId.add(mNearStopLocationId); 
    		}
    		
    		if(null!=mHighlightStopLocationId){
                stopLocationId = new ArrayList<>();
                stopLocationId.add(mHighlightStopLocationId);
            }

            if(goBack == 0 && mGoBack == 1)
    			goBack = 1;
    		else if(goBack == 1 && mGoBack == 0)
    			goBack = 0;
    		String strGoBack = goBack + "";

            if(bShowHorizontal){
                showRouteStopHorizontal(bFromAddress);
                return;
            }


    		if(!bFromAddress){
				AdaptorBusStop adapter = this.adapterNotHorizontal = new AdaptorBusStop(this, this, this,
                        stopInfoList, stopLocationId, strGoBack, mBusNearStopInfo,

                        mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);

                if(pureCTB != null && pureCTB.equals("1"))
                    adapter.setPureCTB(pureCTB);
                adapter.setFullStopInfoList(stopInfoList);

                if(mSecondHighlightStopName != null)
                    adapter.setSecondHightStopName(mSecondHighlightStopName);

				lv.setAdapter(adapter);

				int fontIndex = RecentFontSize.getFontIndex();
				if(bUsedLinkedLineArrival(mRouteId)){
					lv.setDivider(null);
					lv.setDividerHeight( 0 );
				}else if(RecentFontSize.isExtraStyle(fontIndex) ||
						RecentFontSize.isMiddleType(fontIndex)){
					lv.setDivider(null);
					lv.setDividerHeight( 0 );
				}

				adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                adapterNotHorizontal.setTripIdStopIdArrivalTime(
                        mTripIdVehicle, mTripIdStopIdArrivalTime);
				registerForContextMenu(lv);

                showRouteDestinationDeparture(this.stopInfoList);

				if(mStopId != null){
					try{
						ArrayList<StopInfo> mData = adapter.getStopInfoList();
						int mCount = 0;
						int index = -1;
						for(StopInfo item:mData){
							if(item.stopId.equals(mStopId)){
								index = mCount;
								paramStopInfoIndex = index;
								paramStopInfo = mData.get(mCount);
								break;
							}
							mCount++;
						}
						if(index != -1){
							int offSet = -4;
							if(isExpandedStop(paramStopInfo))
								offSet = -3;
							index += offSet;
							if(index < 0)
								index = 0;
							lv.setSelection(index); //scrollTo
						}

						mStopId = null;
					}catch(Exception e){}
				}

                try {
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                        try {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                                    adapterNotHorizontal != null) {
                                String flagStop = adapterNotHorizontal.getHasPlateNumFlag();
                                if (flagStop != null)
                                    showClickPlateNumAlertMessage(flagStop);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onScroll(android.widget.AbsListView view, int i, int i1, int i2) {
                    }

                });
                } catch(Exception e){}
    		}else{
    			if( adapterNotHorizontal != null){
                    try{
                        adapterNotHorizontal.refreshPlateNumArrivalPrediction();
                    }catch(Exception e){}
    				adapterNotHorizontal.setData(stopInfoList, stopLocationId, strGoBack,
                            mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);

                    adapterNotHorizontal.setShowTravelime(this.bShowTravelTime);
					adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                    adapterNotHorizontal.setTripIdStopIdArrivalTime(
                            mTripIdVehicle, mTripIdStopIdArrivalTime);
					adapterNotHorizontal.notifyDataSetChanged();
				}
    		}
    		
    		lv.setOnItemClickListener(lvclickStop);
			showDirectionText();
			showBusFrequency();

			showNextBusButton();

			try {
				if (mRouteId.startsWith("hk") &&
						!mRouteId.startsWith("hkr") &&
						!mRouteId.startsWith("hkl")) {
					ProcessFareSectionTask task = new ProcessFareSectionTask();
					task.execute();
				}
			}catch(Exception e){}


            refineStartTime();
    	}catch(Exception e){
    		try{
                ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage,
                        "暫時查無公車站牌資訊,請待會兒再試一次",
						"Bus stop information are temporary unavailable, please try again later!")
                        , Toast.LENGTH_LONG).show();
    		}catch(Exception e1){
    		}
    	}
    }


    public void setTravelTimeStartStop(JSONArray travelTime, StopInfo stopInfo){
        if(travelTime == null)
            return;

        try{
            String goBack = "";
            String routeId = "";
            ArrayList<String> goBackList = new ArrayList<>();

            for(int idx = 0 ; idx < travelTime.length(); idx++){
                JSONObject objDirection = travelTime.getJSONObject(idx);
                goBack = objDirection.getString("d");
                routeId = objDirection.getString("r");

                JSONArray subStop = objDirection.getJSONArray("s");
                if(subStop != null && subStop.length() > 0)
                    goBackList.add(goBack);
            }

            String queryGoBack = stopInfo.goBack;
            if(goBackList.size() == 1)
                queryGoBack = goBackList.get(0);

            for(int idx = 0 ; idx < travelTime.length(); idx++){
                JSONObject objDirection = travelTime.getJSONObject(idx);
                goBack = objDirection.getString("d");
                if(goBack.equals(queryGoBack)) {
                    JSONArray subStop = objDirection.getJSONArray("s");
                    for (int jdx = 0; jdx < subStop.length(); jdx++) {
                        try {
                            JSONObject objStop = subStop.getJSONObject(jdx);
                            String stopIdxValue = objStop.getString("i");
                            if(routeId.startsWith("nyc"))
                                stopIdxValue = "MTA_" + stopIdxValue;
                            String time = objStop.getString("t");
                            StopInfo searchedStop = getFullStopInfo(stopInfoList, goBackList, goBack,stopIdxValue);
                            if (searchedStop != null) {
                                if(searchedStop.stopId.equals(stopInfo.stopId)){
                                    mStopTravelTimeStartTime.put(goBack, time); // keep travel time for future stop show
                                    break;
                                }
                            }
                        }catch(Exception ee){}
                    }
                }
            }
        }catch(Exception e){}
    }

    public static StopInfo getFullStopInfo(ArrayList<StopInfo> stopInfoList,
                                           ArrayList<String> goBackList,
                                           String goBack, String stopIdxValue){
        for (StopInfo item : stopInfoList) {
            if(goBackList.contains(item.goBack)){
                if(!item.goBack.equals(goBack))
                    continue;
            }

            if(item.routeId.startsWith("cta")){
                String strStopIdxValue = stopIdxValue + "@";
                if(item.stopId.substring(3).startsWith(strStopIdxValue)){
                    return item;
                }
            }else {
                String strStopIdxValue = stopIdxValue + "_";
                if (item.stopId.substring(3).startsWith(strStopIdxValue)) {
                    return item;
                }
            }
        }
        return null;
    }


}
