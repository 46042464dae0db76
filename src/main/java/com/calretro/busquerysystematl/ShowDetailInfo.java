package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStop;
import com.calretro.busquerysystematl.adaptor.AdaptorRouteList;
import com.calretro.busquerysystematl.adaptor.AdaptorTrainTransferType;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShowDetailInfo {
	public Context mContext = null;
	public Activity mActivity = null;
	public DialogueManager dialogueManager;
	public static String [] busStatusMsg =new String[]{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"};
    public static String [] busStatusMsgCircle =new String[]{"未發\n車","不停\n靠","末班\n已過","今日\n停駛","未營\n運","即將\n進站","下載\n中"};
    public static double NearestMRTDistance = 15000;
    public static String goBackBase="0";			//0 is Go, 1 is GoBack
	public static String preSetADSHeight = "3";
	public static int bannerADSHeight = 50;
    public static final String WIDGETACTIVITYTYPE = "WIDGETACTIVITYTYPE";
	public static final String LAGITUDE = "Lagitude";
	public static final String LOGITUDE = "Logitude";
	public static final String LAGITUDE2 = "Lagitude2";
	public static final String LOGITUDE2 = "Logitude2";
	public static final String STOPINFOLIST="StopInfoList";
	public static final String QUERY="Query";
	public static final String RADIUS="Radius";
	public static final String FOCUSLAGITUDE = "FocusLagitude";
	public static final String FOCUSLOGITUDE = "FocusLogitude";
	public static final String AUTOZOOM = "AutoZoom";
	public static final String SHOWCURRENTPOSITION = "CURRENTPOSITION";
	public static final String BUSTRACKING = "BusTracking";
	public static final String BUSLOCATION = "BusLocation";
	public static final String DM_RESPONSE = "DMResponse";
	public static final String STOPNAMECONTAINMYLOCATION = "mylocation";
	public static final String REQUESTSELECTEDMARKER = "RequestSelectedMarker";
	public static final String PASSSTOPNAME="PassStopName";
	public static final String NONEARESTSTOP="NoNearestStop";
	public static final String SPECIFICMRTLINE="SPECIFICMRTLINE";
	public static final String POLYLINE="PolyLine";
    public static final String POLYLINETYPES="PolyLineTypes";
	public static final String KEEPSNIPPET="KeepSnippet";
	public static final String FILTEROUTCITY="FilterOutCity";
	public static final String TITLE="Title";
	public static final String SHOWINSTRUCTION="ShowInstruction";
	public static final String SHOWDETAILMARKERINFO = "DetailMarker";
	public static final String SHOWLOCATIONICON="LocationIcon";
	public static final String STOP_NAME="StopName";
	public static final String HIGHLIGHTMARKINDEX="HighLightMark";
	public static final String STOPID="StopID";
	public static final String SHOWLINE="ShowLine",SHOWLINECOLOR="ShowLineColor",SHOWLINEWIDTH="ShowLineWidth";
	public static final String RETURNPOSITION = "ReturnPosition";
	public static final String SEARCHLOCATION = "SearchLocation";
	public static final String SEARCHLOCATIONONLY = "SearchLocationOnly";
	public static final String COUNTRYCODE = "COUNTRYCODE";
	public static final String APPEXTRAPARAMETER = "APPEXTRAPARAMETER";
	public static final String TAIWANTRIP = "TAIWANTRIP";
	public static final String PURECTB = "purectb";
	public static final String NOCONVERTCTBKMB = "noconvertctbkmb";
	public static final String SHOWMARKERCOLOR="ShowMarkerColor";
	public static final String SHOWROUTEPATH="ShowRoutePath";
	public static final String SHOWROUTESCHEDULE="ShowSchedule";
	public static final String SHOWTRAINSTRING="SHOWTRAINSTRING";
	public static final String ROUTE_ID="RouteID";
	public static final String SHOWARRIVALTIMESTOPINFO="ShowArrivalTimeStopInfo";
	public static final String GOBACK="GoBack";
	public static final String SHOWMRTROUTE="SHOWMRTROUTE";
	public static final String SHOWTRANSFERROUTE="ShowTransferRoute";
	public static final String FOCUSONSTOP="FOCUSONSTOP";
	public static final String SHOWAPPFUNCTION="SHOWAPPFUNCTION";
	public static final String STOPMUSIC="STOPMUSIC";
	public static final String GETONOFFSTOPID="GetOnOffStopId";
	public static final String FONTSIZE="fontsize";
	public static final String FAVORITESTOPGROUPINDEX="favoriteStopGroupIndex";
	public static final String TONEARESTSTOP="TONEARESTSTOP";
	public static final String ISSHOWBUSROUTE="isShowBusRoute";
	public static final String MARKERTYPE="MARKERTYPE";
	public static final String SHOWHORIZONTALROUTESTOP="showhorizontalroutestop";
	public static final String SHOWPLATENUMPANEL="showplatenumpanel";
	public static final String EXTRAMSG = "ExtraMsg";
	public String mLanguage="Zh_tw";
	public boolean refreshFlag=false;
	ProgressDialog barProgressDialog;
	public AdaptorNearStop adapterNearStop;
	public AdaptorRouteList adapterRouteList;
	public AdaptorArrivalBus adapterArrivalBus;
	Dialog dialogArrivalTimeList;
	static Dialog dialogFeedback;
	/**
	 * Every link is loaded inside the same WebView. Returning true stops the system from opening
	 * an external browser.
	 */
	WebViewClient wvClient = new WebViewClient(){
		
	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	         view.loadUrl(url);
	         return true;
	     }
	     
	     public void onPageFinished(WebView view, String url) { 
	    	 super.onPageFinished(view, url);
	     }

	      
	     public void onLoadResource(WebView view, String url) { }
	     
	     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
	     
	};	
	
	/**
	 * Entry point that opens the screen matching the dialogue intention: 0 route stops, 1 route
	 * list, 2 near stops, 3 arrivals, anything else the unknown handler. It overwrites the static
	 * goBackBase, which changes every later direction comparison in this class.
	 */
	public void showDetailInfo(Activity activity, Context context, ListView lv, DialogueManager dm, String goBackBaseOfCall, String Language) {
		dialogueManager = dm;
		// goBackBase is static and shared, so every later call to the getRouteDestination methods
		// compares against this value.
		ShowDetailInfo.goBackBase = goBackBaseOfCall;
		this.mContext = context;
		this.mActivity = activity;
		this.mLanguage = Language;
		int intent = dm.getIntentionType();
		
		switch(intent){
			case 0:
				showRouteStop(lv, dm);
				break;
			case 1:
				showRouteList(lv, dm);
				break;
			case 2:
				showNearStop(lv, dm);
				break;
			case 3:
				showArrivalBus(lv, dm);
				break;
			case 4:
				showUnknownType(lv, dm);
				break;
			default:
				showUnknownType(lv, dm);
				break;
			}
	}
	 
	public void showArrivalBus(ListView lv, DialogueManager dm){
			ArrayList<StopInfo> arrivalBusList = dm.getStopInfoList();
			if(arrivalBusList==null) {
				arrivalBusList = new ArrayList<StopInfo>();
			}
	    	Intent intent = new Intent(mContext, ArrivalTimeActivity.class);
	    	intent.putExtra(LAGITUDE, dm.lat);
	    	intent.putExtra(LOGITUDE, dm.log);
	    	intent.putExtra(STOPINFOLIST, arrivalBusList);
	    	intent.putExtra(QUERY, dm.query);
	    	// A response of "1" is forwarded as the no-nearest-stop flag. Any other response sends
	    	// no flag.
	    	if(dm.response.equals("1")) {
	    		intent.putExtra(NONEARESTSTOP, dm.response);
	    	}
	    	intent.putExtra("Language", mLanguage);
	    	mContext.startActivity(intent);
	}
	
	public void showRouteList(ListView lv, DialogueManager dm){
			ArrayList<StopInfo> RouteList = dm.getStopInfoList();
			if(RouteList==null) {
				RouteList = new ArrayList<StopInfo>();
			}
		Intent intent = new Intent(mContext, RouteListActivity.class);
	    	intent.putExtra(LAGITUDE, dm.lat);
	    	intent.putExtra(LOGITUDE, dm.log);
	    	intent.putExtra(STOPINFOLIST, RouteList);
	    	intent.putExtra(QUERY, dm.query);
		intent.putExtra("Language", mLanguage);
	   	mContext.startActivity(intent);
	}
	
	/**
	 * Opens the first stop's route in that stop's direction. An empty list opens nothing.
	 */
	public void showRouteStop(ListView lv, DialogueManager dm){
			ArrayList<StopInfo> routeStop = dm.getStopInfoList();
			if(routeStop.size()>0) {
				String routeId = routeStop.get(0).routeId;
				// goBack must be numeric text here, or parseInt throws.
				int goBack = Integer.parseInt(routeStop.get(0).goBack);
				Intent intent = new Intent(mContext, RouteStopActivity.class);
		    	  	intent.putExtra(GOBACK, goBack );
		    	  	intent.putExtra(ROUTE_ID, routeId);
		    	  	intent.putExtra(LAGITUDE, dm.lat);
		    	  	intent.putExtra(LOGITUDE, dm.log);
		    	  	intent.putExtra("Language", mLanguage);
		    	  	mContext.startActivity(intent);
		     }
	}
	
	public void showNearStop(ListView lv, DialogueManager dm){
			HashMap<String, ArrayList<StopInfo>> nearStopList = dm.getNearStopList();
			if(nearStopList==null) nearStopList = new HashMap<String, ArrayList<StopInfo>>();
	    	Intent intent = new Intent(mContext, NearStopActivity.class);
	    	intent.putExtra(LAGITUDE, dm.lat);
	    	intent.putExtra(LOGITUDE, dm.log);
	    	intent.putExtra(STOPINFOLIST, nearStopList);
	    	intent.putExtra(QUERY, dm.query);
	    	if(dm.response.equals("1")) {
	    		intent.putExtra(NONEARESTSTOP, dm.response);
	    	}
	    	intent.putExtra("Language", mLanguage);
	    	try{
	    		mContext.startActivity(intent);
	    	}catch(Exception ex){
	    	}
	}
	
	public void showDirectionMap(ListView lv, DialogueManager dm){
			String fromStation = dm.fromStation;
			String toStation = dm.toStation;
			// No destination coordinates are passed, so showLocationRoute either sends the query
			// as speech input or hands the address text to the maps app.
			showLocationRoute(mContext, mLanguage, MainActivity.mAddress, dm.lat, dm.log, null, null, dm.query);
	}
	
	/**
	 * Queries that look like "from A to B" go to the direction map. Everything else opens the
	 * introduction screen with the dialogue response.
	 */
	public void showUnknownType(ListView lv, DialogueManager dm){
			String query = dm.query;
			String query2 = reformQueryForDirectionMap(query);
			if(query2!=null){
				dm.query = query2;
				showDirectionMap(lv, dm);
			} else {
				Intent intent = new Intent(mContext, IntroductionActivity.class);
	    		intent.putExtra(ShowDetailInfo.DM_RESPONSE, dm.getResponse());
	    		intent.putExtra("Language", mLanguage);
	    		mContext.startActivity(intent);
			}
	}
	
	/**
	 * Turns a "from A to B" question into the form the direction map expects. The first pattern
	 * strips a trailing question about which vehicle to take, and the second takes whatever
	 * follows "到". Example: "從A到B要搭什麼車" becomes "從A到B", and "到B" stays "到B" because group 1 is
	 * empty. Returns null when there is no "到".
	 */
	public static String reformQueryForDirectionMap(String query) {
		String newQuery = null;
		boolean findFlag = false;
		String regs[] = new String[]{
				"從?(.*)到(.*)(?:要|有)(?:搭|做|坐)?什麼(?:車|公車)?",
				"從?(.*)到(.*)"		//原始句子
				};
		for(int idx=0; idx<regs.length; idx++){
			Pattern p = Pattern.compile(regs[idx]);
		    Matcher m = p.matcher(query);
		    // find() is used rather than matches(), so the match may start anywhere in the query.
		    if( m.find() ) {
		    	String regRlt = m.group(1);
		    	if(regRlt.isEmpty()){
		    		newQuery = "到" + m.group(2);
		    	} else {
		    		newQuery = "從" + m.group(1) + "到" + m.group(2);
		    	}
		    	findFlag = true;
		    }
		    if(findFlag) break;
		}
		return newQuery;
	}
	
	/**
	 * Input is in seconds. Integer division truncates and anything under 60 is raised to 60.
	 * Example: 119 gives "1" plus the minute unit, and 45 also gives "1".
	 */
	public static String convertTimeUnit(int estimateTime){
		if(estimateTime < 60)  {
			estimateTime = 60; //should not reach this, just for ensure;
		}
		estimateTime=estimateTime/60;// change to minute;
			    		
    	return (estimateTime) +  Translation.translation("分");								
	}
	
	
	public static String convertEstimateTime(int estimateTime, String routeId){
		String retEstimateTime = "";
		// -99 is shown as the "downloading" text (index 6) until Config reports the route's
		// download complete. After that it is treated as -1.
		if(estimateTime==-99){
			if(Config.getDownloadComplete(routeId)) estimateTime = -1;
		}
		// Status codes -1 to -5 map to busStatusMsg indices 0 to 4 via -1-estimateTime. For
		// example, -1 gives index 0 and -5 gives index 4.
		if (estimateTime<=-1 && estimateTime >= -5)			// not departed, not stopping, last bus passed, suspended today, not operating;
    	{
    		retEstimateTime = Translation.translation(busStatusMsg[-1-estimateTime]);
    	}
    	else if (estimateTime== -6) 							//show details text.
    	{
    		retEstimateTime=Translation.translation(Translation.mLanguage,"詳細資訊","Detail");
    	}
    	else if(estimateTime<30 && estimateTime>=0)
    	{					
    		retEstimateTime = Translation.translation(busStatusMsg[5]);
    	}
    	else if(estimateTime>=30) retEstimateTime=convertTimeUnit(estimateTime);
    	// Every value not handled above falls back to index 6. This covers -99 before download
    	// completes, -98, and codes below -6.
    	if(retEstimateTime.isEmpty()) retEstimateTime = Translation.translation(busStatusMsg[6]);
    	return retEstimateTime;
	}
	
	/**
	 * Same mapping as convertEstimateTime, but with the two-line texts for circular badges. A
	 * caller-supplied array is used only when it has exactly 7 entries in the same order and a
	 * non-null first entry.
	 */
	public static String convertEstimateTimeCircle(int estimateTime, String routeId, String[] busStatusMsg){
		String retEstimateTime="";
		if(busStatusMsg == null || busStatusMsg.length != 7 || busStatusMsg[0] == null) {
			busStatusMsg = ShowDetailInfo.busStatusMsgCircle;
		}
		if(estimateTime==-99){
			if(Config.getDownloadComplete(routeId)) estimateTime = -1;
		}
		if (estimateTime<=-1 && estimateTime >= -5)			// not departed, not stopping, last bus passed, suspended today, not operating;
    	{
    		retEstimateTime = Translation.translation(busStatusMsg[-1-estimateTime]);
    	}
    	else if (estimateTime== -6) 							//show details text.
    	{
    		retEstimateTime = Translation.translation(Translation.mLanguage, "詳細資訊", "Detail");
    	}
    	else if(estimateTime<30 && estimateTime>=0)
    	{
    		retEstimateTime = Translation.translation(busStatusMsg[5]);
    	}
    	else if(estimateTime>=30) retEstimateTime=convertTimeUnit(estimateTime);
    	if(retEstimateTime.isEmpty()) retEstimateTime = Translation.translation(busStatusMsg[6]);
    	return retEstimateTime;
	}
	
	/**
	 * No status codes here: 0 to 29 gives the arriving text, 30 or more gives minutes, and any
	 * negative gives the not-departed text.
	 */
	public static String convertEstimateTimeService(int estimateTime, String routeId){
		String retEstimateTime="";
    	if(estimateTime<30 && estimateTime>=0)
    	{
    		retEstimateTime = Translation.translation("即將進站");
    	}
    	else if(estimateTime>=30) retEstimateTime=convertTimeUnit(estimateTime);
    	if(retEstimateTime.isEmpty()) retEstimateTime = Translation.translation("未發車");
    	return retEstimateTime;
	}
	
	/**
	 * The order flips with direction: "departure 往 destination" when goBack equals goBackBase,
	 * reversed otherwise. If both names are empty, only " 往 " remains and "" is returned instead.
	 */
	public static String getRouteDestination(StopInfo si){
		String routeName="";
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId); 
		if(ri!=null){
			if(si.goBack.equals(goBackBase)) routeName = ri.departure +" "+Translation.translation("往")+" "+ri.destination;
			else routeName = ri.destination +" "+Translation.translation("往")+" "+ri.departure;
		}
		
		if(routeName.equals(" "+Translation.translation("往")+" ")) routeName="";
		return routeName; 
	}
	
	public static String getRouteDestination(String routeId){
		String routeName="";
		if(routeId!=null){
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId); 
		if(ri!=null){
			// "smr" routes use "departure - destination" with any "##" suffix removed, and skip
			// the arrow and trim handling below.
			if(ri.routeId.startsWith("smr")) {
    			return (ri.departure.replaceAll("##.*", "") + " - " + ri.destination.replaceAll("##.*", ""));
			}
			// When arrows are enabled, two-direction routes get the go-back arrow symbol and
			// one-way routes the go arrow.
			if(ri!=null && Config.isShowArrowDirection(ri.routeId)) {
				if(ReadStopInfo.isTwoDirectionRoute(ri.routeId)) return ri.departure+Config.arrowSymbolGoBack+ri.destination;
				else return ri.departure+Config.arrowSymbolGo+ri.destination;
			}
			else routeName = ri.departure +" "+Translation.translation("往")+" "+ri.destination;
		}
		
		if(routeName.equals(" "+Translation.translation("往")+" ")) routeName="";
		routeName = routeName.trim();
		}
		return routeName; 
	}
	
	public static String getRouteDestinationFinal(StopInfo stopInfo){
		return getRouteDestinationFinal(stopInfo, false);
	}
	
	public static String getRouteDestinationFinal(StopInfo stopInfo, boolean useArrow){
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, useArrow);
	}
	
	/**
	 * Picks the endpoint the vehicle is heading to: the destination when goBack equals goBackBase,
	 * otherwise the departure. Returns "" when that endpoint is empty.
	 */
	public static String getRouteDestinationFinal(String routeId, String goBack, boolean useArrow){
		String routeName="";
		if(routeId.startsWith("lon")) {
			return getRouteDestinationFinalLondon(routeId, goBack, useArrow);
		}
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId); 
		String preWord ="";
		if(useArrow) preWord = Translation.translation("→");
		else preWord = Translation.translation("往");
		if(ri!=null && ri.routeId.startsWith("smr")){
			// For "smr" routes, everything from "##" onward is stripped from the endpoint name.
			if(goBack.equals(goBackBase)) routeName = preWord+" "+ri.destination.replaceAll("##.*", "");
			else routeName = preWord+" "+ri.departure.replaceAll("##.*", "");
			return routeName; 
		}

		if(ri!=null){
			if(goBack.equals(goBackBase)) routeName = preWord+" "+ri.destination;
			else routeName = preWord+" "+ri.departure;
		}
		
		if(routeName.equals(preWord+" ")) routeName="";
		return routeName; 
	}
	
	public static String getRouteDestinationFinalLondon(StopInfo stopInfo, boolean useArrow){
		return getRouteDestinationFinalLondon(stopInfo.routeId, stopInfo.goBack, useArrow);
	}
	
	/**
	 * Uses the last stop of each direction as the endpoint instead of the route record. This
	 * assumes the stop list holds all direction "0" stops first and then direction "1" stops. Any
	 * failure, including a missing route, returns "".
	 */
	public static String getRouteDestinationFinalLondon(String routeId, String goBack, boolean useArrow){
		String routeName="";
		try{
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId); 
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(ri.routeId);
			
			int cntGo = 0;
			int cntBack = 0;
			for(int i=0; i<stopInfoList.size(); i++){
				if(stopInfoList.get(i).goBack.equals("0")) cntGo++;
				if(stopInfoList.get(i).goBack.equals("1")) cntBack++;
			}
			
			String dest = ri.destination;
			String dept = ri.departure;
			// Example: with 12 go stops, the go endpoint is element 11, and the back endpoint is
			// always the last element of the list.
			if(cntGo>0) dest = stopInfoList.get(cntGo-1).name();
			if(cntBack>0) dept = stopInfoList.get(stopInfoList.size()-1).name();
			
			String preWord ="";
			if(useArrow) preWord = Translation.translation("→");
			else preWord = Translation.translation("往");
	
			if(ri!=null){
				if(goBack.equals(goBackBase)) routeName = preWord+" "+dest;
				else routeName = preWord+" "+dept;
			}
			
			if(routeName.equals(preWord+" ")) routeName="";
			return routeName; 
		}catch(Exception ex){
			return "";
		}
		
	}

	/**
	 * dist is in meters. In mile mode, 1609 m gives "1.00mi". Otherwise, 2345 m gives "2.3Km" and
	 * 500 m gives "500m".
	 */
	public static String resolveDisplayUnit(String Language, double dist){
		String distStr="";
		
		String mode = RecentFilterNearStopHint.readRecentMode(39);
		if(mode!=null && mode.equals("mile")){
			dist = dist * 0.00062137;
			try{
			DecimalFormat df = new DecimalFormat("#.##");
			// Rounds to two decimals. Where the locale formats with a decimal comma,
			// Double.valueOf throws and the unrounded value is kept.
			dist = Double.valueOf(df.format(dist));
			}catch(Exception ex){}
			if(dist>=10000) distStr = Translation.translation(Language, ">10K英哩", ">10Kmi");
			else distStr = String.format("%.2f",dist)+ShowDetailInfo.translation(Language, "英哩", "mi");
		} else if(dist>1000 && dist<10000)  distStr = String.format("%.1f",dist/1000)+ShowDetailInfo.translation(Language, "公里", "Km");
		else if(dist>10000) distStr = Translation.translation(Language, ">10公里", ">10Km");
		else distStr = String.format("%.0f",dist)+ShowDetailInfo.translation(Language, "公尺", "m");
		return distStr;
	} 
		
	/**
	 * Only a language equal to "en", ignoring case, selects the English text. A null language
	 * throws.
	 */
	public static String translation(String Language, String zhtw, String eng){
		String retString=zhtw;
		if((Language.toLowerCase()).equals("en")) retString=eng;
		return retString;
	}
	
	/**
	 * Fades in over runTime, holds for sleepTime, fades out over smoothTime, then runs once more.
	 * Normal mode is 1000 + 3000 + 1000 ms per pass; fast mode is 500 + 1500 + 500 ms.
	 */
	public static void animate(ImageView imageView, int path, boolean hideImage, boolean fastMode) {
		int runTime = 1000;
		final int sleepTime;
		final int smoothTime;
		if(fastMode){
			runTime = 500;
			sleepTime = 1500;
			smoothTime = 500;
		} else {
			runTime = 1000;
			sleepTime = 3000;
			smoothTime = 1000;
		}
        try{
            imageView.setVisibility(View.INVISIBLE);

            imageView.setImageResource(path);
            // fade in
            Animation alpha = new AlphaAnimation(0f, 1f);
            DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
            alpha.setInterpolator(sDecelerator);
            alpha.setDuration(runTime);

            // fade out
            Animation alpha2 = new AlphaAnimation(1f, 0f);
            AccelerateInterpolator sAccelerator = new AccelerateInterpolator();
            alpha2.setInterpolator(sAccelerator);
            alpha2.setStartOffset(runTime+sleepTime); // start after run time plus sleep time
            alpha2.setDuration(smoothTime);
            
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(alpha);
            animation.addAnimation(alpha2);
            animation.setRepeatCount(1);
            imageView.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation arg0) {
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Two stops count as the same when routeId, stopLocationId and goBack all match.
	 */
	public static boolean checkExistStopInfo(ArrayList<StopInfo> stopInfoList, StopInfo si){
		for(StopInfo element : stopInfoList){
			if(element.routeId.equals(si.routeId) && element.stopLocationId.equals(si.stopLocationId) && element.goBack.equals(si.goBack)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns "foreground@background" as "#RRGGBB" strings, or "" when nothing applies or a lookup
	 * throws. The checks run in priority order: a user-chosen route color, then routes starting
	 * with "lon", then the route's own color, then colors packed into the company name after "#".
	 */
	public static String getRouteFgBgColor(String routeId){
		String colorStr = "";
		try{
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		Integer [] routeColor = RecentCustomRouteColor.getRouteColor(routeId);
		if(routeColor!=null){
			try{
				// Masking with 0xFFFFFF drops the alpha byte. Example: 0xFF112233 gives "#112233".
				return String.format("#%06X", (0xFFFFFF & routeColor[0])) + "@" +
							String.format("#%06X", (0xFFFFFF & routeColor[1]));
			}catch(Exception ex){}
		}
			
			if(routeId.startsWith("lon")){
				return "#ffffff@#ff0000";
			} else if(ri!=null && ri.color!=null){
				String fgColor = "#ffffff";
				String bgColor = ri.color; 
				
				// A white background gets black text so the label stays readable.
				if(bgColor.toLowerCase().equals("#ffffff")) fgColor = "#000000";
				colorStr = fgColor + "@" + bgColor;
			} else {
				// This branch is reached with ri possibly null. The resulting exception is caught
				// and "" is returned.
				String companyName = ri.getCompanyName();
				if(companyName!=null && !companyName.isEmpty()) {
					// A company name like "X#RRGGBB" gives the background; "X#RRGGBB#RRGGBB" gives
					// the background and then the foreground.
					String [] colors = companyName.split("#");
					if(colors.length==2){
						String fgColor = "#ffffff";
						String bgColor = "#"+colors[1]; 
						
						if(bgColor.toLowerCase().equals("#ffffff")) fgColor = "#000000";
						colorStr = fgColor + "@" + bgColor;
					}else if(colors.length==3){
						String fgColor = "#ffffff";
						String bgColor = "#"+colors[1];
						fgColor = "#"+colors[2];
						colorStr = fgColor + "@" + bgColor;
					} else if(colors.length==1){
						String hctFgColor = ReadBusInfoDB.getCompanyRouteColor(routeId);
						String hctBgColor = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
						
						if(hctFgColor!=null && hctBgColor!=null && !hctFgColor.isEmpty() && !hctBgColor.isEmpty()){
							// The value from getCompanyRouteTextColor goes first (foreground) and
							// the value from getCompanyRouteColor goes second (background).
							colorStr = "#"+hctBgColor + "@" + "#" + hctFgColor;
						}
					}
				}
			}
		
		}catch(Exception ex){
			
		}
		return colorStr;
	}
	
	/**
	 * Returns true only when both colors parsed and were applied. An empty or unparsable color
	 * string leaves the TextView untouched.
	 */
	public static boolean formatRouteColor(TextView tv, String routeId){
		boolean isUpdateRouteColor = false;
		try{
			String fgAndBgColor = getRouteFgBgColor(routeId);
			if(fgAndBgColor.isEmpty()) return false;
			else {
				String [] colorStr = fgAndBgColor.split("@");
				tv.setTextColor(Color.parseColor(colorStr[0]));
				tv.setBackgroundColor(Color.parseColor(colorStr[1]));
				return true;
			}
		} catch(Exception ex){
			
		}
		return isUpdateRouteColor;
	}
	
	/**
	 * Same priority as getRouteFgBgColor, but returns [foreground, background] as color ints.
	 * Falls back to #55aabb on #ffffff when nothing matches or a lookup throws. A user-chosen
	 * color array is returned as stored.
	 */
	public static Integer[] getRouteColor(String routeId){
		Integer fgColor = 0;
		Integer bgColor = 0;
		Integer [] colorList = new Integer[2];
		try{
			fgColor = Color.parseColor("#55aabb");
			bgColor = Color.parseColor("#ffffff");
			colorList[0] = fgColor;
			colorList[1] = bgColor;
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId); 
			Integer [] routeColor = RecentCustomRouteColor.getRouteColor(routeId);
			if(routeColor!=null) return routeColor;
			
			if(routeId.startsWith("lon")){
				fgColor = Color.parseColor("#ffffff");
				bgColor = Color.parseColor("#ff0000");
				colorList[0] = fgColor;
				colorList[1] = bgColor;
				return colorList;
			}else if(ri!=null && ri.color!=null){
				String fgColorStr = "#ffffff";
				String bgColorStr = ri.color;
				
				if(bgColorStr.toLowerCase().equals("#ffffff")) fgColorStr = "#000000";
				fgColor = Color.parseColor(fgColorStr);
				bgColor = Color.parseColor(bgColorStr);
				colorList[0] = fgColor;
				colorList[1] = bgColor;
				return colorList;
			} else {
				String companyName = ri.getCompanyName();
				if(companyName!=null && !companyName.isEmpty()) {
					String [] colors = companyName.split("#");
					if(colors.length==2){
						String fgColorStr = "#ffffff";
						String bgColorStr = "#"+colors[1];
						
						if(bgColorStr.toLowerCase().equals("#ffffff")) fgColorStr = "#000000";
						fgColor = Color.parseColor(fgColorStr);
						bgColor = Color.parseColor(bgColorStr);
						colorList[0] = fgColor;
						colorList[1] = bgColor;
						return colorList;
					}else if(colors.length==3){
						String fgColorStr = "#ffffff";
						String bgColorStr = "#"+colors[1];
						fgColorStr = "#"+colors[2];
						fgColor = Color.parseColor(fgColorStr);
						bgColor = Color.parseColor(bgColorStr);
						colorList[0] = fgColor;
						colorList[1] = bgColor;
						return colorList;
					} else if(colors.length==1){
						String hctFgColor = ReadBusInfoDB.getCompanyRouteColor(routeId);
						String hctBgColor = ReadBusInfoDB.getCompanyRouteTextColor(routeId);
						
						if(hctFgColor!=null && hctBgColor!=null && !hctFgColor.isEmpty() && !hctBgColor.isEmpty()){
							// As in getRouteFgBgColor, the text-color lookup becomes the
							// foreground and the route-color lookup the background.
							fgColor = Color.parseColor("#"+hctBgColor);
							bgColor = Color.parseColor("#"+hctFgColor);
							colorList[0] = fgColor;
							colorList[1] = bgColor;
							return colorList;
						}
					}
				}
			}
		} catch(Exception ex){
			
		}
		
		return colorList;
	}
	
	/**
	 * When the map app is not used or no fix is available, the departure stays at 0,0.
	 * showLocationRoute treats 0,0 as an unknown end. reverseSourceAndDestDirection swaps the
	 * ends, so the current location becomes the destination.
	 */
	public static void showDirectionPlanFromCurrentLocationWithFlag(Context context, String Language, double destLat, double destLog, String placeAddress, boolean reverseSourceAndDestDirection, boolean isUseGoogleMapApp) {
		double deptLat = 0;
		double deptLog = 0;
		try{
		if(isUseGoogleMapApp){
			GPSTracker gps = new GPSTracker(context, null);
			if(MainActivity.mUseSimulatedMyLocation) gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
			if(gps.canGetLocation())
	        { 
	        	deptLat = gps.getLatitude();
	        	deptLog = gps.getLongitude();
	        }	
			gps.stopUsingGPS();
		}
		if(reverseSourceAndDestDirection){
			showLocationRoute(context, Language, "USELATLOG", destLat, destLog, deptLat, deptLog, placeAddress);
		} else {
			showLocationRoute(context, Language, "USELATLOG", deptLat, deptLog, destLat, destLog, placeAddress);
		}
		}catch(Exception ex){}
	}
	
	public static void showDirectionPlanFromCurrentLocation(Context context, String Language, double destLat, double destLog, String placeAddress) {
		showDirectionPlanFromCurrentLocationWithFlag(context, Language, destLat, destLog, placeAddress, false, true);
	}
	
	public static void showDirectionPlanFromCurrentLocationGoogleMap(Context context, String Language, double destLat, double destLog, String placeAddress){
		try{
		GPSTracker gps = new GPSTracker(context, null);
		if(MainActivity.mUseSimulatedMyLocation) gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
		double deptLat = 0,deptLog = 0;
		if(gps.canGetLocation()) {
	    	deptLat = gps.getLatitude();
	    	deptLog = gps.getLongitude();
	    }
		gps.stopUsingGPS();
			LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, deptLat+","+deptLog, destLat+","+destLog);
		}catch(Exception ex){}
	}
	
	public static void showLocationRoute(Context context, String Language, String fromLoc, Double departLat, Double departLng, Double toLat, Double toLng){
		showLocationRoute(context, Language, fromLoc, departLat, departLng, toLat, toLng, null);
	}
	
	/**
	 * The in-app route screen is used unless fromLoc is "USELATLOGGOOGLEMAP", or the API flag is
	 * off and googleDirectionType is not 1; those cases go to the Google Maps app. With a null
	 * destination, fromLoc is passed to the maps app as the whole query.
	 */
	public static void showLocationRoute(Context context, String Language, String fromLoc, Double departLat, Double departLng, Double toLat, Double toLng, String msg){
		try{
			if(Config.bEnableNearbyAttraction(2))
			{
				if(!fromLoc.equals("USELATLOGGOOGLEMAP") && (Config.enableAPIFlag || (!Config.enableAPIFlag && Config.googleDirectionType==1))){
					Intent intent = new Intent(context, LocationRouteActivity.class);
			    	intent.putExtra("lagitude", departLat);
			    	intent.putExtra("logitude", departLng);
			    	intent.putExtra("address", fromLoc);
			    	if(toLat!=null && toLng!=null){
			    		intent.putExtra("placelagitude", toLat);
			    		intent.putExtra("placelogitude", toLng);
			    	}
					if(msg!=null) intent.putExtra("speechinput", msg);
			    	intent.putExtra("ALTERNATIVE", false);
			    	intent.putExtra("Language", Language);
			    	context.startActivity(intent);
				} else {
					if(toLat!=null && toLng!=null){

						// getAddress returns "" for an end at exactly 0,0. The address branch
						// therefore needs both ends known, and the branch below leaves an unknown
						// end empty.
						String srcAddr = getAddress(context, Language, departLat, departLng);
						String destAddr = getAddress(context, Language, toLat, toLng);
						
						if(Config.bUseAddressInGoogleMap && !srcAddr.isEmpty() && !destAddr.isEmpty()){
							
							LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, srcAddr, destAddr);
							
						} else if(toLat==0&&toLng==0 || departLat==0&&departLng==0){
							LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, srcAddr, destAddr);
						}
						else {
							LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(context, departLat+","+departLng, toLat+","+toLng);
						}
						
					} else {
						LocationRouteActivity.showGoogleLocationRouteUseGoogleMapApp(context, fromLoc);
					}
				}
			}
			else
			{
				 ToastCompat.makeText(context,
						 Translation.translation(Language, "不支援此項功能", "Function not supported"),
						 1).show();
			}
		} catch(Exception ex){
			
		}
	}
	
	/**
	 * Returns "lat,lng" for the first geocoder match. Returns null when there is no match, the
	 * list is empty, or the geocoder throws.
	 */
	public static String getLocationFromAddress(Context context, String sourceAddress){
		try{
	         Geocoder geocoder = new Geocoder(context); 
	         List<Address> addressList=null;
	         addressList = geocoder.getFromLocationName(sourceAddress, 1);
	         if( addressList == null ){
	             return null;
	         }
	         Address destinationAddress = addressList.get(0);
	         String destinationPosition = "";
	         destinationPosition+=destinationAddress.getLatitude() + "," + destinationAddress.getLongitude();
	         return destinationPosition;
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Returns "lat,log" as text, or "" when both are 0. Example: 25.04, 121.5 gives "25.04,121.5".
	 */
	public static String getAddress(Context context, String Language, double lat, double log){
		String rtnAddress="";
		if(lat==0.0 && log==0) return "";
		try
		{
			rtnAddress=lat+","+log;
		}
		catch(Exception ex)
		{
		}
		return rtnAddress;
	}
	
	/**
	 * True when the MIUI version property is non-empty, so null and "" both mean not MIUI.
	 */
	public static boolean isMiUi()
    {
		if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first output line of getprop. This is null on IOException or when the command
     * prints nothing.
     */
    public static String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try
        {
            java.lang.Process p = Runtime.getRuntime().exec("getprop "+propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            if (input!=null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
            }
        }
        return line;
    }
	
    public static void showNearbyInfoOnMap(Context context, int placeType, String Language, String name, double lat, double log, int radius, String showInstruction){
    	showNearbyInfoOnMap(context, placeType, Language, name, lat, log, radius, showInstruction, false);
    }
    
	/**
	 * placeType indexes NearbyTypes.AllTypeName, so it must be a valid index into that array;
	 * otherwise the exception is swallowed and nothing opens.
	 */
	public static void showNearbyInfoOnMap(Context context, int placeType, String Language, String name, double lat, double log, int radius, String showInstruction, boolean showFavoriteLine){
		try{
			Intent intent;
			intent = new Intent(context, NearbyActivity.class); 
		    intent.putExtra("lagitude", lat);
		    intent.putExtra("logitude", log);
		    intent.putExtra("Language", Language);
		    intent.putExtra(TITLE, name);
		    intent.putExtra("ShowOnMap", "1");
		    intent.putExtra("showInstruction", showInstruction);
		    if(showFavoriteLine) intent.putExtra("ShowFavoriteStop", true);
		    intent.putExtra("query", NearbyTypes.AllTypeName[placeType]);
		    intent.putExtra("RADIUS", radius);
		    context.startActivity(intent);
		}catch(Exception ex){}
	}
	
	public static void showFeedback(Context context, String Language){
		try{
        	Intent launchFeedBack = new Intent(context, FeedbackActivity.class);
        	launchFeedBack.putExtra("Language", Language);
        	context.startActivity(launchFeedBack);
        }catch(Exception ex){}
	}
	
	public static void showNearbyBikeInfo(Context context, String Language, String name, double lat, double log){
		try{
			showNearbyInfoOnMap(context, NearbyTypes.bikeIndex, Language, name, lat, log, 1000, Translation.translation(Language, "移動或縮放地圖再點選一個腳踏車租借點", "Scale or move the map and click a bike station"));
		}catch(Exception ex){}
	}
	
	public static void showNearbyTaxiStandInfo(Context context, String Language, String name, double lat, double log){
		try{
			showNearbyInfoOnMap(context, NearbyTypes.taxiStandIndex, Language, name, lat, log, 1000, Translation.translation(Language, "移動或縮放地圖再點選一個計程車招呼站", "Scale or move the map and click a taxi stand"));
		}catch(Exception ex){}
	}
	
	public static void showNearbyBusPositionInfo(Context context, String Language, String name, double lat, double log, boolean showFavoriteLine){
		try{
			showNearbyInfoOnMap(context, NearbyTypes.buspositionIndex, Language, name, lat, log, 5000, Translation.translation(Language, "移動或縮放地圖再點選公車看訊息", "Scale or move map or click a bus"), showFavoriteLine);
		}catch(Exception ex){}
	}
	
	public static void showNearbyTrafficInfo(Context context, String Language, String name, double lat, double log){
		try{
			showNearbyInfoOnMap(context, NearbyTypes.highwayIndex, Language, name, lat, log, 10000, Translation.translation(Language, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
		}catch(Exception ex){}
	}
	
	public static void showNearbyLuggageInfo(Context context, String Language, String name, double lat, double log){
		try{
			showNearbyInfoOnMap(context, NearbyTypes.luggageIndex, Language, name, lat, log, 1000, Translation.translation(Language, "移動或縮放地圖再點選一個行李寄放站", "Scale or move the map and click a locker station"));
		}catch(Exception ex){}
	}

	/**
	 * Returns 0 for anything not exactly "H:M" with two numeric parts. A malformed value is
	 * therefore indistinguishable from "00:00".
	 */
	public static int hhmmToMinute(String hhmm){
		try{
			String [] st =hhmm.split(":");
			if(st.length==2) {
				return 60*Integer.parseInt(st[0]) + Integer.parseInt(st[1]);
			}
		}catch(Exception ex){
		}
		return 0;
	}
	
	/**
	 * Only one day's wrap is removed from the hour. Example: "23:50" plus 20 is 1450 minutes,
	 * which gives "00:10".
	 */
	public static String timeAdd(String hhmm, int added){
		int timeInMinute = hhmmToMinute(hhmm)+added;
		int hour = (timeInMinute / 60);
		int min = (timeInMinute-hour*60);
		if(hour>=24) hour-=24;
		return String.format("%02d", hour)+":"+String.format("%02d", min);
	}
	
	/**
	 * second parameter (arrival time) is expected to be after (larger time than) the first parameter (time now)
	 */
	public static int diffHHMM(String hhmm1, String hhmm2){
		// hhmm1 base.
		int diff = 0;
		try{
			if(hhmm1.length()>5) hhmm1 = hhmm1.substring(0,5);
			if(hhmm2.length()>5) hhmm2 = hhmm2.substring(0,5);
			int min1 = hhmmToMinute(hhmm1);
			int min2 = hhmmToMinute(hhmm2);
			
			diff = min2 - min1;
			if(diff<0) diff+=60*24;
			
			diff = diff * 60;
		}catch(Exception ex){
			return 0;
		}
		return diff;
	}
	
	/**
	 * Returns minutes with no midnight wrap, so it can be negative. Example: "10:30" to "10:00"
	 * gives -30.
	 */
	public static int diffHHMMReal(String hhmm1, String hhmm2){
		// hhmm1 base.
		int diff = 0;
		try{
			if(hhmm1.length()>5) hhmm1 = hhmm1.substring(0,5);
			if(hhmm2.length()>5) hhmm2 = hhmm2.substring(0,5);
			int min1 = hhmmToMinute(hhmm1);
			int min2 = hhmmToMinute(hhmm2);
			
			diff = min2 - min1;
		}catch(Exception ex){
			return 0;
		}
		return diff;
	}
	
	/**
	 * Sorts by estimateTime, ascending. Real countdowns come first, then entries marked -98
	 * ordered by their scheduled time, then every other negative status code. The codes are
	 * shifted for the sort and shifted back afterwards, so callers see the original values.
	 */
	public static void sortEstimateTime(ArrayList<StopInfo> siList){
		try{
			Date current = new Date();
			final String curTime = String.format("%02d", current.getHours())+":"+String.format("%02d", current.getMinutes());
			for(StopInfo si : siList){
				// -98 becomes 99999, and the comparator then replaces 99999 with the seconds until
				// the HH:MM held in platform. Example: at 10:00 with platform "10:15", the sort
				// value is 900.
				if(si.estimateTime==-98) {
					si.estimateTime=99999;
				} else if(si.estimateTime<0) {
					// Other negatives are pushed past every real countdown. Example: -1 becomes
					// 999998 and -5 becomes 999994, so -5 sorts before -1.
					si.estimateTime+=999999;
				}
			}
			
			Collections.sort(siList, new Comparator<StopInfo>() {
				 public int compare(StopInfo tWeatherInfo1, StopInfo tWeatherInfo2) {
					 int val1=tWeatherInfo1.estimateTime;
					 int val2=tWeatherInfo2.estimateTime;
					 if(val1==99999){
						 if(tWeatherInfo1.platform!=null) {
							 if(!tWeatherInfo1.platform.isEmpty()){
								 val1=ShowDetailInfo.diffHHMM(curTime, tWeatherInfo1.platform);
							 }
						 }
					 }
					 if(val2==99999){
						 if(tWeatherInfo2.platform!=null) {
							 if(!tWeatherInfo2.platform.isEmpty()){
								 val2=ShowDetailInfo.diffHHMM(curTime, tWeatherInfo2.platform);
							 }
						 }
					 }
				      if (val1 > val2) 
				         return 1; 
				      else if (val1 < val2) 
				         return -1; 
				      else
				         return 0;
				   }
				});
			// reassign estimate time.
			for(StopInfo si : siList){
				if(si.estimateTime==99999) {
					si.estimateTime=-98;
				} else if(si.estimateTime>900000) {
					si.estimateTime-=999999;
				}
			}
			
		}catch(Exception ex){
			
		}
	}
    
	public void showTrainTransferMenuFromCurrentLocation(String Language, final Activity activity,  final Context context){
    	try{
    		double destLat = 0;
    		double destLog = 0;
			GPSTracker gps = new GPSTracker(context, null);
			if(MainActivity.mUseSimulatedMyLocation) gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
		    
			if(gps.canGetLocation()) {
		    	destLat = gps.getLatitude();
		    	destLog = gps.getLongitude();
		    }
			gps.stopUsingGPS();
			showTrainTransferMenu(Language, activity, context, destLat, destLog, Translation.translation(Language, "目前位置", "Current Location"), null, 0);
    	} catch(Exception ex){}
    }
    
    public void showTrainTransferMenu(String Language, Activity activity, Context context, double destLat, double destLog, String title, String exclude, int waitForResult){
    	new ProcessToNearestStationTask(Language, activity, context, destLat, destLog, title, exclude, waitForResult).execute(new Void[0]);
    }
    
    /**
     * Looks up the nearest train station and MRT stations off the UI thread. It then shows them in
     * a list dialog titled from the starting point. The progress dialog is stored in the outer
     * field barProgressDialog, so overlapping tasks share it.
     */
    private class ProcessToNearestStationTask extends AsyncTask<Void, Void, JSONObject> {
	    double mDestLat,mDestLog;
	    Activity mActivity;
	    Context mContext;
	    String mTitle;
	    String mLanguage;
	    String mExclude;
	    int mWaitForResult;
	    
	    public ProcessToNearestStationTask(String Language, Activity activity,  Context context, double destLat, double destLog, String title, String exclude, int waitForResult) {
	    	mDestLat = destLat;
	    	mDestLog = destLog;
	        mActivity = activity;
	        mContext = context;
	        mTitle = title;
	        mLanguage = Language;
	        mExclude = exclude;
	        mWaitForResult = waitForResult;
	    }
	    
	    protected void onPreExecute(){
	    	barProgressDialog=ProgressDialog.show(mContext, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));   
            barProgressDialog.setContentView(R.layout.progress_bar);
	    }
	    
	    @Override
	    protected  JSONObject doInBackground(Void... params) {
	    	// Both lookups write into one JSONObject. A failed train lookup still leaves an empty
	    	// object for the MRT results.
	    	JSONObject jobj = GetTRAInfo.getNearestStation(mDestLat, mDestLog);
	    	if(jobj==null) jobj = new JSONObject();
	    	PrepareDataFacade.getMRTNearestStation(mDestLat, mDestLog, jobj, NearestMRTDistance);
	    	return jobj;
	    }
	
	    // can use UI thread here
	    protected void onPostExecute(final  JSONObject result) {
	    	try{
	    		if (barProgressDialog != null && barProgressDialog.isShowing()) {
	                barProgressDialog.dismiss();
	            }
	    	}
	    	catch(Exception ex){}
	    	if(result==null) return; 
	    	try{
	    		String titlePrefix = Translation.translation(mLanguage, "從"+mTitle+"出發", "Depart from "+mTitle);
	    		showTrainTransferListView(mLanguage, mActivity, mContext, titlePrefix, result, mDestLat, mDestLog, mExclude, mWaitForResult);
	    	}catch(Exception ex){}
	    }
	}
    
	public void showTrainTransferListView(String Language, final Activity activity,  final Context context, String title, JSONObject jobj, double destLat, double destLog, String exclude, int waitForResult){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AdaptorTrainTransferType adapterTrainTransferType = new AdaptorTrainTransferType(activity, context, Language, jobj, destLat, destLog, exclude, waitForResult);
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(view);
			ListView lv = (ListView)view.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lv.setAdapter(adapterTrainTransferType);
			
			View vtitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout ll = (LinearLayout)vtitle.findViewById(R.id.layoutCustomDialogTitle);
			ll.setBackgroundColor(Config.getTitleColor(context));
			TextView tvTitle = (TextView)vtitle.findViewById(R.id.tvCustomTitle);
        	tvTitle.setText(title);
			builder.setCustomTitle(vtitle);
			dialogArrivalTimeList = builder.show();
			
			// Tapping the title closes the dialog. dialogArrivalTimeList is assigned before the
			// listener can fire.
			tvTitle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
			});
		
		} catch(Exception ex){
			
		}
	}
	
	/**
	 * True only when the timestamp, read in Asia/Taipei time, is within 20 minutes (1200 s) of now
	 * in either direction. Inputs shorter than 19 characters, null, or unparsable give false.
	 */
	public static boolean checkUpdateTime(String newestBusNearStopUpdateTime){
		boolean needToUseBusNearStop = false; 
		try{
			if(!newestBusNearStopUpdateTime.isEmpty()){
				ReadBusInfoDB.log("**** newestBusNearStopUpdateTime: " + newestBusNearStopUpdateTime);
	    		Date current = new Date();
	    		if(newestBusNearStopUpdateTime.length()>18){
	    			// Keeps "yyyy-MM-ddTHH:mm:ss" and turns the "T" into a space to match the
	    			// formatter. Any fraction or zone suffix after that is ignored.
	    			newestBusNearStopUpdateTime = newestBusNearStopUpdateTime.substring(0, 19).replace("T", " ");
	    			// parse  date.
	    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    			TimeZone tpeTimeZone= TimeZone.getTimeZone("Asia/Taipei");
	    			formatter.setTimeZone(tpeTimeZone);
	    			try {
					    Date newestUpdateDate = formatter.parse(newestBusNearStopUpdateTime);
					    long curTime = current.getTime();
					    long busNearStopTime = newestUpdateDate.getTime();
					    int diffSec = (int)(busNearStopTime-curTime)/1000;
					    if(diffSec<0) diffSec *=-1;
					    if(diffSec>20*60){
					    	ReadBusInfoDB.log("**** newestUpdateTime is out-of-date from now!");
					    } else {
					    	needToUseBusNearStop = true;
					    }
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
	    		}
	    	}
		} catch(Exception ex){}
		return needToUseBusNearStop;
	}
	
	/**
	 * A throwaway instance is created only to reach the instance field wvClient.
	 */
	public static void showWebView(WebView wv, String url){
		ShowDetailInfo sdi = new ShowDetailInfo();
		sdi.showWebViewInside(wv, url);
	}
	
	public void showWebViewInside(WebView wv, String url){
		if(url==null) return;
		try{
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.setWebChromeClient(new WebChromeClient());
		    wv.setWebViewClient(wvClient);
		    wv.loadUrl(url);
		}catch(Exception ex){
			
		}
	}
	
    /**
     * Returns null when no stop of the route has that stopId or the lookup fails.
     */
    public static StopInfo getStopInfoByStopId(String routeId, String stopId){
    	try{
	    	ArrayList<StopInfo> allPossibleSi= ReadStopInfo.getStopInfoByRouteId(routeId);
	        for(int i=0; i<allPossibleSi.size(); i++){
	        	StopInfo curSiTmp = allPossibleSi.get(i);
	        	if(curSiTmp.stopId.equals(stopId)){
	        		return curSiTmp;
	        	}
	        }
    	} catch(Exception ex){}
        return null;
    }
    
    public static  int getDirectionStops(String routeId, String goBackBase){
    	int numStops = 0;
    	try{
	    	ArrayList<StopInfo> allPossibleSi= ReadStopInfo.getStopInfoByRouteId(routeId);
	        for(int i=0; i<allPossibleSi.size(); i++){
	        	StopInfo curSiTmp = allPossibleSi.get(i);
	        	if(curSiTmp.goBack.equals(goBackBase)){
	        		numStops++;
	        	}
	        }
    	} catch(Exception ex){}
    	return numStops;
    }

    /**
     * Stops whose direction differs are dropped. A null input gives an empty list.
     */
    public static ArrayList<StopInfo> filterStopInfoListByDirection(ArrayList<StopInfo> stopInfoList, String direction){
    	ArrayList<StopInfo> newSi = new ArrayList<StopInfo>();
    	try{
    		for(StopInfo si:stopInfoList){
    			if(si.goBack.equals(direction)) newSi.add(si);
    		}
    	}catch(Exception ex){}
    	return newSi;
    }

    public static void showFeedbackAlertDialog(Activity activity, final Context context, final String Language){
    	try{
    		// Setting slot 34 set to "1" means the notice was accepted with "never show again", so
    		// feedback opens directly.
    		String rec = RecentFilterNearStopHint.readRecentMode(34);
            if(rec!=null) {
            	if(rec.equals("1")) {
            		showFeedback(context, Language);
        			return;
            	}
            }
            String msg[] = FileUtil.readLine(context.getResources().openRawResource(context.getResources().getIdentifier("feedbacknote","raw", context.getPackageName())));
    		String msgZh="", msgEn="";
    		if(msg!=null){
    			msgZh = msg[0];
    			msgEn = msg[1];
    		}
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            builder.setCancelable(false);
            builder.create();
            View layout = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(layout);
            
            TextView tvShowMessage = (TextView) layout.findViewById(R.id.tvAdaptorConfirmText);
            tvShowMessage.setText(Translation.translation(Language, msgZh, msgEn));
            
            CheckBox cb = (CheckBox) layout.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(Language, "下次不再顯示", "Never show again"));
            
            Button btn = (Button) layout.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(Language, "同意", "Accept"));
            btn.setTag(cb);
            btn.setOnClickListener(new View.OnClickListener()
            {
            
                @Override
                public void onClick(View v) {
                	Button bu = (Button)v;
                    CheckBox cb = (CheckBox)bu.getTag();
                    if(cb.isChecked()) {
                    	RecentFilterNearStopHint.writeRecentMode("1", 34);
                    }
                    // dialogFeedback is static so these listeners can reach it. It is assigned by
                    // builder.show() before any button can be clicked.
                    dialogFeedback.dismiss();
                    showFeedback(context, Language);
                }
            });
            
            Button btnAction = (Button) layout.findViewById(R.id.btnAdaptorAction);
            btnAction.setText(Translation.translation(Language, "不同意", "Reject")); 
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	dialogFeedback.dismiss();
                }
            });

            View vtitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView vtvtitle = (TextView)vtitle.findViewById(R.id.tvCustomDialogTitleMain);
            vtvtitle.setText(Translation.translation(Language,"注意","Notice"));
        
            builder.setCustomTitle(vtitle);
            dialogFeedback = builder.show();
        }
    	catch(Exception ex){}
    }
    
    /**
     * Applies stored settings: slot 51 enables attractions, 54 sets the GTFS key, 55 the GTFS-RT
     * URL, 56 the GTFS-RT timeout. A non-numeric timeout throws and is swallowed. Empty strings
     * for 54 and 55 are still applied; only null skips them.
     */
    public static void preConfig(Context context){
    	try{
    		// must process Enable attraction.
			String bEnableAttraction = RecentFilterNearStopHint.readRecentMode(51);
			Config.setEnableNearbyAttracton(bEnableAttraction);
			
    		// set default source type for those need to select source type.
    		ShowEventAndMotcSourceType.setDefaultDownloadSourceType(context);
            
    		// set GTFS api key
    		String appID = RecentFilterNearStopHint.readRecentMode(54);
            if(appID!=null) {
            	BusQueryFacade.setGTFSApiKey(appID);
            }
            // set GTFSRTUrl
            String gtfsRtUrl = RecentFilterNearStopHint.readRecentMode(55);
            if(gtfsRtUrl!=null) {
            	BusQueryFacade.setGTFSRTUrl(gtfsRtUrl);
            }
            // set GTFSRTTimeOut
            String gtfsRtTimeOut = RecentFilterNearStopHint.readRecentMode(56);			
            if(gtfsRtTimeOut!=null && !gtfsRtTimeOut.isEmpty()){
            	BusQueryFacade.setGTFSRTDownloadTimeOut(Integer.parseInt(gtfsRtTimeOut));
            }
            
    	}catch(Exception ex){}
    }
    
    /**
     * Reloads the database resources when they are not initialized.
     */
    public static void checkDBStatusAndLoad(Activity activity, Context context, String Language){
    	try{
    		// Reinitialises only when the database is not loaded or has no routes. The scheduled
    		// download thread is stopped first, before the configuration and database are rebuilt
    		// underneath it.
    		if(!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size()==0){
    			try{
		    		Config.downloadEstimateTime.terminateScheduledDownloadThread();
    			}catch(Exception ex){}
    			readPreConfigAll(context);
	    		try{Config.pName = activity.getPackageName();}catch(Exception ex){}
				
	    		// The language chosen here drives both font setup and database loading, so it must
	    		// be resolved before them.
	    		String finalLanguage = DBResource.getLanguageAndSetTranslationEncoding(context);
	    		FontFace.init(context, finalLanguage);
	    		try{Config.setName(context.getResources().getString(R.string.app_name));}catch(Exception ex){}

	    		DBResource.initialAll(context, finalLanguage);
	    		Config.resetfile();
	    		RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);
	    		ReadBusInfoDB.log("re initAll for checkDBStatusAndLoad!");
	    		logDownloadSourceType();
    		}
    	}catch(Exception ex){}
	}
	
	/**
	 * Keeps every non-intercity stop but only the first maxIntercityAtNearStop intercity ones,
	 * preserving list order. A null or empty list is returned as passed, and on error the original
	 * list is returned.
	 */
	public static ArrayList<StopInfo> filteroutMaxIntercityRoute(ArrayList<StopInfo> finalStopInfoList){
		try{
			if(finalStopInfoList!=null && finalStopInfoList.size()>0){
				ArrayList<StopInfo> retFinalStopInfoList = new ArrayList<StopInfo>();
				int maxIntercityAtNearStop = Config.maxIntercityAtNearStop;
				int cntIntercity = 0;
				for(StopInfo si : finalStopInfoList){
					if(DownloadEstimateTime.isInterCity(si.routeId)) {
						if(cntIntercity<maxIntercityAtNearStop) {
							retFinalStopInfoList.add(si);
							cntIntercity++;
						}
					} else {
						retFinalStopInfoList.add(si);
					}
				}
				return retFinalStopInfoList;
			}
			
		}catch(Exception ex){}
		return finalStopInfoList;
	}
	
	/**
	 * Keeps the part after the first "@@" when present; any further "@@" parts are dropped. Lines
	 * before the first one containing "●" are kept, each followed by "<br>". From that line on,
	 * lines are joined with two &nbsp; and shortened. Example: "A<br>● 5 min (x)<br>● next2: 12
	 * min" becomes "A<br>● 5 m &nbsp;&nbsp;● 12 m".
	 */
	public static String removebrArrivalTime(String estimateTimeString){
		String [] words;
		String estimateTime2Split="";
		try{
			words = estimateTimeString.split("@@");
			if(words.length>1) estimateTime2Split = words[1];
			else estimateTime2Split = words[0];
			String [] estimateTime2 = estimateTime2Split.split("<br>");
			estimateTimeString = "";
			int startIdx = 0;
			for(startIdx = 0; startIdx<estimateTime2.length; startIdx++){
				String est2 = estimateTime2[startIdx];
				if(est2.contains("●")) break;
				estimateTimeString += estimateTime2[startIdx]+"<br>";
			}
			for(int idx2=startIdx; idx2<estimateTime2.length; idx2++){
				if(idx2!=startIdx) estimateTimeString+="&nbsp;&nbsp;";
				estimateTime2[idx2]=estimateTime2[idx2].replace("next2: ", "").replace("next3: ", "");
				estimateTime2[idx2]=estimateTime2[idx2].replace("Planned depart at: ", "");
				estimateTime2[idx2]=estimateTime2[idx2].replaceAll(",Trip:\\d+", "");
				// Parenthesised text is removed non-greedily, one pair at a time.
				estimateTime2[idx2]=estimateTime2[idx2].replaceAll("\\(.*?\\)", "");
				// This replaces "min" anywhere in the text, not only as a unit, and the next line
				// does the same for "sec".
				estimateTime2[idx2]=estimateTime2[idx2].replaceAll("min", "m");
				estimateTime2[idx2]=estimateTime2[idx2].replaceAll("sec", "s");
				estimateTimeString+=estimateTime2[idx2];
			}
		}catch(Exception ex){}
		return estimateTimeString;
	}
	
	/**
	 * Despite the variable name, the result is in dp; toPixel converts it. preSetADSHeight is
	 * "mode@screenDp:adDp@...@defaultAdDp". Entries between the first and last are tried in order,
	 * and the first whose screen height is at least the current one wins. Example:
	 * "3@400:32@720:50@90" on a 600 dp screen gives 50, and on a 900 dp screen gives 90.
	 */
	public static int getAdViewHeightInDP(Activity act){
		int adViewHeightInPX = 0;
		try{
			int heightInDP = getScreenHeightInDP(act);
			String [] adsSizeByParts = preSetADSHeight.split("@");
			// With no "@" (the default "3"), fixed buckets are used: at most 400 dp gives 32, at
			// most 720 dp gives 50, anything taller gives 90.
			if(adsSizeByParts.length==1){			// no height table, choose by screen height
				if(heightInDP<=400) adViewHeightInPX = 32;
				else if(heightInDP<=720) adViewHeightInPX = 50;
				else adViewHeightInPX = 90;
				return adViewHeightInPX;
			}
			for(int idx=1; idx<adsSizeByParts.length-1; idx++){
				String [] screenHeightNAdHeight = adsSizeByParts[idx].split(":");
				int screenHeight = Integer.parseInt(screenHeightNAdHeight[0]);
				int adHeight = Integer.parseInt(screenHeightNAdHeight[1]);
				
				if(heightInDP<=screenHeight) return adHeight;
			}
			adViewHeightInPX = Integer.parseInt(adsSizeByParts[adsSizeByParts.length-1]);
		}catch(Exception ex){}
		return adViewHeightInPX;
	}
	
	public static int getScreenHeightInDP(Activity act){
		DisplayMetrics displayMetrics = act.getResources().getDisplayMetrics();
		int heightInPixels = displayMetrics.heightPixels;
		// Example: 1920 px at density 2.625 gives 731 dp.
		return Math.round(heightInPixels / displayMetrics.density);
	}
	
	public static void adjustLayoutHeightForBannerAds(final Activity act, final Context context, final LinearLayout layoutBanner){
		try{
			layoutBanner.setBackgroundColor(Color.parseColor("#eeeeee"));
		}catch(Exception ex){}
		try{
			
			// A non-zero bannerADSHeight is used as-is in dp and skips the table in
			// preSetADSHeight entirely.
			int adsHeight = bannerADSHeight;
			if(adsHeight==0){
				// check height by preSetADSHeight
				String [] params = preSetADSHeight.split("@");
				if(params==null || preSetADSHeight.isEmpty()) return;
				// Mode "0" or "1" leaves the banner layout at its inflated height.
				if(params[0].equals("0") || params[0].equals("1")) return;
				adsHeight = getAdViewHeightInDP(act);
				if(adsHeight==0) return;
			}
			ViewGroup.LayoutParams lpLayoutBanner = layoutBanner.getLayoutParams();
			lpLayoutBanner.height = toPixel(context, adsHeight);
			layoutBanner.setLayoutParams(lpLayoutBanner);

		}catch(Exception ex){}
	}
	
	public static void adjustLayoutHeightForAds(final Activity act, final Context context, final LinearLayout layoutBanner){
		try{
			layoutBanner.setBackgroundColor(Color.parseColor("#eeeeee"));
		}catch(Exception ex){}
		try{
			
			int adsHeight;
			if(preSetADSHeight==null || preSetADSHeight.isEmpty()) return;
			String [] params = preSetADSHeight.split("@");
			// Mode "0" or "1" leaves this LinearLayout alone, while the AdView overload skips on
			// "0" or "2". So "1" sizes only the AdView, "2" only the layout, and any other mode
			// sizes both.
			if(params[0].equals("0") || params[0].equals("1")) return;
			adsHeight = getAdViewHeightInDP(act);
			if(adsHeight==0) return;

			ViewGroup.LayoutParams lpLayoutBanner = layoutBanner.getLayoutParams();
			lpLayoutBanner.height = toPixel(context, (int)adsHeight);
			layoutBanner.setLayoutParams(lpLayoutBanner);

		}catch(Exception ex){}
	}
	
	public static void adjustLayoutHeightForAds(final Activity act, final Context context, final AdView layoutBanner){
		try{
			int adsHeight;
			if(preSetADSHeight==null || preSetADSHeight.isEmpty()) return;
			String [] params = preSetADSHeight.split("@");
			// See the LinearLayout overload: here mode "2" skips the AdView instead of "1".
			if(params[0].equals("0") || params[0].equals("2")) return;
			adsHeight = getAdViewHeightInDP(act);
			if(adsHeight==0) return;

			ViewGroup.LayoutParams lpLayoutBanner = layoutBanner.getLayoutParams();
			lpLayoutBanner.height = toPixel(context, (int)adsHeight);
			layoutBanner.setLayoutParams(lpLayoutBanner);

		}catch(Exception ex){}
	}
	
	/**
	 * Converts dp to px, truncating. Example: 50 dp at density 2.75 gives 137 px. If the density
	 * cannot be read, the dp value is returned unchanged.
	 */
	public static int toPixel(Context context, int adViewHeight){
		int adViewHeightInPx = adViewHeight; 
		try{
			float scale = context.getResources().getDisplayMetrics().density;
			adViewHeightInPx = (int) (adViewHeight * scale); 
		}catch(Exception ex){}
		return adViewHeightInPx;
	}
	
	public static Integer getTargetSdkVersion(Context context){
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	public static void showWeather(Context context, String Language, String weatherSite){
		try{
			String weatherLinkUrl = Config.weatherUrl;
			String weatherLinkUrlEn = Config.weatherUrlEn;
			
			// "hkb" replaces both forecast links. Either link being empty then falls back to a
			// single supported weather link for both languages.
			if(weatherSite.equals("hkb")){
				weatherLinkUrl = PrepareDataFacade.dec(1) + "rss.weather.gov.hk/rss/LocalWeatherForecast_uc.xml";
				weatherLinkUrlEn = PrepareDataFacade.dec(1)+ "rss.weather.gov.hk/rss/LocalWeatherForecast.xml";
			}
			
			if(weatherLinkUrl.isEmpty() || weatherLinkUrlEn.isEmpty()){
				String supportWeatherLink = Config.isSupportGoogleWeather(weatherSite);
				if(supportWeatherLink!=null){
					weatherLinkUrl = supportWeatherLink;
					weatherLinkUrlEn = weatherLinkUrl;
				}
			}
			if(Language.toLowerCase().contains("en")) {
				weatherLinkUrl = weatherLinkUrlEn;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weatherLinkUrl));
			context.startActivity(browserIntent);
		}catch(Exception ex){}
	}
	
	public static void logDownloadSourceType(){
		try{
			int tpe = DownloadEstimateTime.downloadSourceTypeTpe;
			int tch = DownloadEstimateTime.downloadSourceTypeTch;
			int tao = DownloadEstimateTime.downloadSourceTypeTao;
			int tan = DownloadEstimateTime.downloadSourceTypeTan;
			int ks = DownloadEstimateTime.downloadSourceTypeKs;
			int idx = DownloadEstimateTime.downloadSourceType;
			int kee = DownloadEstimateTime.downloadSourceTypeKee;
			int ntp = DownloadEstimateTime.downloadSourceTypeNtp;
			String showLog = "" +
					"int:"+String.valueOf(idx)+"/"+
					"kee:"+String.valueOf(kee)+"/"+
					"tpe:"+String.valueOf(tpe)+"/"+
					"ntp:"+String.valueOf(ntp)+"/"+
					"tch:"+String.valueOf(tch)+"/"+
					"tao:"+String.valueOf(tao)+"/"+
					"tan:"+String.valueOf(tan)+"/"+
					"ksn:"+String.valueOf(ks);
			ReadBusInfoDB.log(showLog);
		}catch(Exception ex){}
	}
	
	public static void showStreetViewOnWebView(WebView wv, double lat, double log){
		try{
			String str = PrepareDataFacade.dec(1) + "www.google.com/maps/@?api=1&map_action=pano&viewpoint="+lat+","+log;
	    	WebSettings webSettings = wv.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setLoadWithOverviewMode(true);
	        wv.setWebChromeClient(new WebChromeClient());
	        wv.setWebViewClient(new WebViewClient());
	        wv.loadUrl(str);
		}catch(Exception ex){}
	}
	
	public static void showGoogleStreetView(Context context, String Language, double lat, double log){
		try{
			if(Config.bEnableNearbyAttraction(1))
			{
				String str = PrepareDataFacade.dec(1) + "www.google.com/maps/@?api=1&map_action=pano&viewpoint="+lat+","+log;
				if(!Config.googleStreetViewUrl.isEmpty()){
					str = Config.googleStreetViewUrl;
					// In a custom street-view URL, "$1" is replaced with the latitude and "$2"
					// with the longitude.
					str = str.replace("$1", ""+lat).replace("$2", ""+log);
				}
		    	Uri gmmIntentUri = Uri.parse(str);
		    	Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		    	// This is limited to the Google Maps app. If it is missing, startActivity throws
		    	// and the exception is swallowed.
		    	mapIntent.setPackage("com.google.android.apps.maps");
		    	context.startActivity(mapIntent);
			}
			else
			{
					 ToastCompat.makeText(context,
							 Translation.translation(Language, "不支援此功能", "Function is not supported"),
							 1).show();
			}
		}catch(Exception ex){}
	}
	
	/**
	 * The routeId prefix decides what si holds. With "ROUTENAME", stopId is a route id. With
	 * "STOPNAME", stopId is the stop name and platform and plateNum are the coordinates. With an
	 * empty routeId, stopId lists the routes and coordinates come from the first stop at
	 * stopLocationId.
	 */
	public static void doShareStopInfo(Context context, StopInfo si, String Language){
    	try{
	    	Intent sendIntent = new Intent();
	    	String emailSubject="";
			String emailContent="";
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String tocpBoardTxt="";
				if(si.routeId.startsWith("ROUTENAME")){ //means this is route
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.stopId);
					if(ri==null) return;
					emailSubject=ri.name+" "+Translation.translation(Language, "路線資訊", "Route Information");
					emailContent=Translation.translation(Language, "路線名稱: ", "Route Name: ")+ri.name + "\n";
					emailContent=emailContent+Translation.translation(Language, "起迄站: ", "Departure/Destination: ")+ri.departure+" / "+ri.destination;
					tocpBoardTxt=ri.name;
				 } else if(si.routeId.startsWith("STOPNAME")){ //mean this is a route id represent for stop name.
					 emailSubject=si.stopId+" "+Translation.translation(Language, "站牌資訊", "Stop Information");
					 emailContent=Translation.translation(Language, "站名: ", "Stop Name: ")+ si.stopId + "\n";
					 emailContent=emailContent+Translation.translation(Language, "Google地圖位置: ", "Google Map Coordinate: ")+"https://www.google.com/maps/search/?api=1&query="+si.platform+","+si.plateNum;
					 tocpBoardTxt=si.stopId;
				 } else if(si.routeId.isEmpty()){
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByStopLocationId(si.stopLocationId);
					 emailSubject=si.name()+" "+Translation.translation(Language, "站牌資訊", "Stop Information");
					 emailContent=Translation.translation(Language, "站名: ", "Stop Name: ")+ si.name() + "\n";
					 emailContent=emailContent+Translation.translation(Language, "公車路線: ", "Bus Routes: ")+ si.stopId + "\n";
					 emailContent=emailContent+Translation.translation(Language, "Google地圖位置: ", "Google Map Coordinate: ")+"https://www.google.com/maps/search/?api=1&query="+stopInfoList.get(0).lat()+","+stopInfoList.get(0).log();
					 tocpBoardTxt=si.name();
				 } else {
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId);
					 emailSubject=si.name()+" "+Translation.translation(Language, "站牌資訊", "Stop Information");
					 emailContent=Translation.translation(Language, "路線: ", "Route Name: ")+ ri.name + "\n";
					 emailContent=emailContent+Translation.translation(Language, "站名: ", "Stop Name: ")+ si.name() + "\n";
					 emailContent=emailContent+Translation.translation(Language, "Google地圖位置: ", "Google Map Coordinate: ")+"https://www.google.com/maps/search/?api=1&query="+si.lat()+","+si.log();
					 tocpBoardTxt=si.name();
				 }
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
			
			Intent intentCopyToClipboard = new Intent(context, CopyToClipboard.class);
			intentCopyToClipboard.putExtra("STOPNAME", tocpBoardTxt);
			intentCopyToClipboard.putExtra("LANGUAGE", Language);
			
			Intent chooserIntent = Intent.createChooser(sendIntent, Translation.translation(Language, "", "選擇分享的應用程式"));
			// Copy-to-clipboard is offered as an extra choice alongside the apps that accept the
			// text.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCopyToClipboard });
			context.startActivity(chooserIntent);
	    	}catch(Exception ex){
	    		
	    	}
	}
	
	/**
	 * Three-state result: null when the check is turned off (setting slot 66 set to "0") or fails,
	 * true for cellular, Wi-Fi or ethernet, false otherwise.
	 */
	public static Boolean checkNetworkStatus(Context context){
		try{
    	   String rec = RecentFilterNearStopHint.readRecentMode(66);
    	   if(rec!=null){
    		   if(rec.equals("0"))return null;
    	   }
		   ConnectivityManager cm =
				    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		   // From Android Q, the capabilities of the active network are checked; older versions
		   // fall back to NetworkInfo.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				   NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
				   if (networkCapabilities != null) {
					   // check cellular data,wifi,and ethernet status
					    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						    return true;
					    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						    return true;
					    } else return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
				   } else return false;
		   } else {
			   NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			   return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
		   }
		}catch(Exception ex){
			return null;
		}
	}
	
	public static void showAnimateNoNetwork(String Language, final TextView tvStatusNetwork){
		try{
			String rec = RecentFilterNearStopHint.readRecentMode(66);
			if(rec!=null){
				if(rec.equals("0"))return;
			}
			tvStatusNetwork.setTextColor(Color.parseColor("#ffffff"));
			tvStatusNetwork.setText(Translation.translation(Language, " 無網路連線 ", " No Network Connection "));
			tvStatusNetwork.setBackgroundResource(R.drawable.animationrectanglered);
			// The cast requires animationrectanglered to be an animation-list drawable. The 5 ms
			// fades and setOneShot(false) make it blink continuously.
			AnimationDrawable animation = (AnimationDrawable)tvStatusNetwork.getBackground();
			animation.setEnterFadeDuration(5);
			animation.setExitFadeDuration(5);
			animation.setOneShot(false);
			animation.start();
		}catch(Exception ex){}
	}
	
	public static void showAnimateNoNetwork(String Language, final Button tvStatusNetwork){
		try{
			String rec = RecentFilterNearStopHint.readRecentMode(66);
			if(rec!=null){
				if(rec.equals("0"))return;
			}
			tvStatusNetwork.setTextColor(Color.parseColor("#ffffff"));
			tvStatusNetwork.setText(Translation.translation(Language, " 無網路連線 ", " No Network Connection "));
			tvStatusNetwork.setBackgroundResource(R.drawable.animationrectanglered);
			AnimationDrawable animation = (AnimationDrawable)tvStatusNetwork.getBackground();
			animation.setEnterFadeDuration(5);
			animation.setExitFadeDuration(5);
			animation.setOneShot(false);
			animation.start();
		}catch(Exception ex){}
	}
	
	/**
	 * Takes one two-digit hex channel and moves it 40 toward the middle: above 128 it goes down,
	 * otherwise up. Example: "c8" (200) gives "a0", and "10" (16) gives "38". Unparsable input is
	 * returned unchanged.
	 */
	public static String lighter(String cNX) {
		try{
			int cN = Integer.parseInt(cNX, 16);
			if(cN>128){
				cN-=40;
			} else {
				cN+=40;
			}
			if(cN<0) cN=0;
			else if(cN>0xff) cN=0xff;
			
			cNX = String.format("%02x", cN);
		}catch(Exception ex){}
		return cNX;
	}
	
	/**
	 * Expects hex digits only, with no "#" and even length. Example: "c81010" gives "a03838". An
	 * odd length makes substring throw, and the original string is returned.
	 */
	public static String lighterColor(String color){
		try{
			String newColor = "";
			for(int idx=0; idx<color.length(); idx+=2){
				String cX = color.substring(idx, idx+2);
				String cXt=lighter(cX);
				newColor+= cXt;
			}
			return newColor;
		} catch(Exception ex){}
		return color;
	}
	
	/**
	 * True when the company name starts with tram, rail or metro, ignoring case. It is also true
	 * when the route id, company name, or "N:" plus the route name starts with an entry from the
	 * MRTRoutes group. A missing route returns false.
	 */
	public static boolean isMRTRoute(String routeIdOrg){
		if(routeIdOrg==null) return false;
		try{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeIdOrg);
			String companyName = routeInfo.getCompanyName();
			if(companyName!=null){
				if((companyName.toLowerCase().startsWith("tram"))
	        		|| (companyName.toLowerCase().startsWith("rail")) 
	        		|| (companyName.toLowerCase().startsWith("metro"))){
					return true;
				}
			}
			
			ArrayList<String> mrtRouteNameList = Translation.getGroupRouteNames("MRTRoutes","");
			if(mrtRouteNameList==null) return false;
			for(String mrtRt : mrtRouteNameList){
				if(routeIdOrg.startsWith(mrtRt)){
					return true;
				}
			}
			for(String mrtRt : mrtRouteNameList){
				if(companyName!=null && companyName.startsWith(mrtRt)) return true;
				if(("N:"+routeInfo.name).startsWith(mrtRt)) return true;
			}
		} catch(Exception ex){}
		return false;
	}
	
	/**
	 * Chooses the vehicle-position source by route-id prefix. "cta", routes that do not need it,
	 * and failed downloads all yield an empty map.
	 */
	public static HashMap<String, HashSet<String>> getBusNearStopInfo(String routeIdGoBackCombine){
    	HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();
		try{
			if(!PrepareDataFacade.bNeedGetNearStop(routeIdGoBackCombine)) return busNearStopInfo;
	       	if(routeIdGoBackCombine.startsWith("syd")){
	    		busNearStopInfo  = PrepareDataHelper.downloadGTFSRouteVehicle(routeIdGoBackCombine, null);
	    	}
	    	else if(routeIdGoBackCombine.startsWith("wdc")){
	    		busNearStopInfo  = PrepareDataHelper.downloadWDCRouteVehicle(routeIdGoBackCombine);
	    	}
	    	else if(routeIdGoBackCombine.startsWith("edb")){
	    		busNearStopInfo  = PrepareDataHelper.downloadEDBRouteVehicle(routeIdGoBackCombine, null, null);
	    	}
	    	else if(routeIdGoBackCombine.startsWith("hon")){
	    		busNearStopInfo  = PrepareDataHelper.downloadHonRouteVehicle(routeIdGoBackCombine, null);
	    	}
	    	else if(routeIdGoBackCombine.startsWith("nyc")){
	    		busNearStopInfo  = PrepareDataHelper.downloadNYCRouteVehicle(routeIdGoBackCombine, new HashMap<>(), new HashMap<>());
	    	}
	    	else if(routeIdGoBackCombine.startsWith("cta")){
	    		
	    	}
	    	else if(routeIdGoBackCombine.startsWith("ptl")){
	    		busNearStopInfo  = PrepareDataHelper.downloadPortlandRouteVehicle(routeIdGoBackCombine);
	    	}
	    	else{
	    		busNearStopInfo = PrepareDataFacade.getBusNearStop(routeIdGoBackCombine);
	      	}
      	} catch(Exception ex){
      		ex.printStackTrace();
      	}
		return busNearStopInfo;
	}
    
	/**
	 * Reconciles the markers shown on the map with a fresh set keyed by place id. Old markers with
	 * no new counterpart are removed. New markers with no old counterpart are added and shown at
	 * once. Ids present in both either glide from the old to the new position (isVisible) or are
	 * swapped immediately. Both maps are changed in place, and placeIdMarkerMap ends up holding
	 * the markers that are shown.
	 */
	public static void smoothlyMoveMarkers(boolean isVisible, final HashMap<String, Marker> newPlaceIdMarkerMap, final HashMap<String, Marker> placeIdMarkerMap) {
	    try{
	    	HashSet<String> visiblePlaceIdSet = new HashSet<String>();
	    	// The keys are copied into a list because entries are removed from placeIdMarkerMap
	    	// inside the loop. Iterating the keySet directly would throw
	    	// ConcurrentModificationException.
	    	ArrayList<String> allPlaceId = new ArrayList<String>();
	    	allPlaceId.addAll(placeIdMarkerMap.keySet());
	    	for(String placeId : allPlaceId){
	    		Marker oldMarker2 = placeIdMarkerMap.get(placeId);
	    		Marker newMarker2 = newPlaceIdMarkerMap.get(placeId);
	    		if(newMarker2==null) {
	    			oldMarker2.remove();
	    			placeIdMarkerMap.remove(placeId);		//note, here oldMarker should also be removed!
	    		} else {
	    			// Ids kept here exist in both maps and are the only ones that get moved or
	    			// swapped below.
	    			visiblePlaceIdSet.add(placeId);
	    		}
	    	}
	    	
        	ArrayList<String> placeNewIdList = new ArrayList<String>();
        	placeNewIdList.addAll(newPlaceIdMarkerMap.keySet());
	       	for(String placeId : placeNewIdList){
	       		Marker oldMarker = placeIdMarkerMap.get(placeId);
	       		Marker newMarker = newPlaceIdMarkerMap.get(placeId);
	       		if(oldMarker==null) {
	       			// The new marker takes over this id directly, so this id never enters
	       			// visiblePlaceIdSet from this loop.
	       			placeIdMarkerMap.put(placeId, newMarker);
	       			newMarker.setVisible(true);
	       		} else {
	       			visiblePlaceIdSet.add(placeId);
	       		}
	       	}
	       	
	       	
        	for(final String placeId : visiblePlaceIdSet){
        		final Marker oldMarker = placeIdMarkerMap.get(placeId);
        		final Marker newMarker = newPlaceIdMarkerMap.get(placeId);
        		if(isVisible){
        			final LatLng startPosition = oldMarker.getPosition();
		    	    final LatLng toPosition = newMarker.getPosition();
		    	    // A Handler created with no Looper argument binds to the calling thread, so
		    	    // this method must run on a thread with a Looper, normally the UI thread.
		    	    final Handler handler = new Handler();
		    	    final long start = SystemClock.uptimeMillis();
		    	    final float duration = 1000f;
		    	    handler.post(new Runnable() {
		    	      @Override
		    	      public void run() {
		    	        long elapsed = SystemClock.uptimeMillis() - start;
		    	        // This is linear interpolation over 1000 ms with steps about 16 ms apart.
		    	        // For example, at elapsed 500 ms, t = 0.5 and the marker sits halfway
		    	        // between the start and target positions.
		    	        float t = elapsed / duration;
		    	        double lng = t * toPosition.longitude + (1 - t) * startPosition.longitude;
		    	        double lat = t * toPosition.latitude + (1 - t) * startPosition.latitude;
		    	        oldMarker.setPosition(new LatLng(lat, lng));
		    	       
		    	        if (t < 1.0) {
		    	          // Post again 16ms later.
		    	          handler.postDelayed(this, 16);
		    	        } else {
		    	        	// After the glide, the key is read from the marker's snippet, not from
		    	        	// the loop variable. Field 0 of the "@@"-separated snippet is the id,
		    	        	// or field 4 when there are more than four fields. Snippets must
		    	        	// therefore carry the same key used in both maps.
		    	        	String [] snippetInfo = oldMarker.getSnippet().split("@@");
		    	        	String naturallyPlaceId = snippetInfo[0];
		    	        	if(snippetInfo.length>4) naturallyPlaceId = snippetInfo[4];
		    	        	Marker oldMarker2 = placeIdMarkerMap.get(naturallyPlaceId);
		    	        	// The moved old marker is removed and the new one, already at the
		    	        	// target position, replaces it in the map.
		    	        	if(oldMarker2!=null) oldMarker2.remove();
		    	        	placeIdMarkerMap.remove(naturallyPlaceId);
		    	        	Marker newMarker2 = newPlaceIdMarkerMap.get(naturallyPlaceId);
		    	        	if(newMarker2!=null) {
		    	        		placeIdMarkerMap.put(naturallyPlaceId, newMarker2);
		    	        		newMarker2.setVisible(true);
		    	        	}
		    	          // animation ended
		    	        }
		    	      }
		    	    });
        		} else { // not use animation
        			if(oldMarker!=null) oldMarker.remove();
        			placeIdMarkerMap.remove(placeId);
        			if(newMarker!=null) {
        				placeIdMarkerMap.put(placeId, newMarker);
        				newMarker.setVisible(true);
        			}
        		}
        	}
	    }catch(Exception ex){
	    	
	    }
	}
	
	/**
	 * preConfig runs after the reset and config read, so the values it applies from stored
	 * settings are not undone by them.
	 */
	public static void readPreConfigAll(Context context){
		try{
			HMAC_SHA1.init();
			
			Config.resetConfigParameter(false);
    		Config.enableAPI(false);
    		Config.bReDownloadDBCompleted=false;
			DBResource.readConfig(context, false);
			preConfig(context);
		}catch(Exception ex){}
	}
}
