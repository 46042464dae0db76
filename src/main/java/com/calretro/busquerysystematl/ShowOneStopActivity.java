package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStop;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.nearby.ExtendedViewPager;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the routes at one stop or at a group of nearby stops split into lettered platforms, with
 * an optional map, tabs and timed arrival-time refresh.
 */
public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback{
	public final int IPAGE = 16;
	ListView lv;
	int refreshTimerCount=0;
	public AdaptorNearStop adapter;
	public AdaptorBusStop adapterBusStop;
	ProgressDialog barProgressDialog;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId;
	private int mExpandMode = 0;
	TextView tvRadius,mExpandModeView;
	ImageView mExpandModeRestore;
	int refreshTimer;
	Timer timer1=null,timer2=null,timer3=null;
	boolean bFirstTime=true,mSortbyTime=true;
	TextView tvStopName;
	public String[] mStopName;
	public double[]log, lag;
	String mStopLocationId;
	public Context mContext;
	public Activity mActivity;
	String mLanguage;
	public ExtendedViewPager extendedPageViewer;
	public int mCurrentPhotoIndex=0;
	public ArrayList <String> streetPhotoReference = new ArrayList<String> ();
	ArrayList<String> allTabNames = null;
	private boolean onCreateFlag = false;
	public String mShowTransferRoute = null, mShowTransferRouteSrc = null;
	double mFocusLat = 0, mFocusLog = 0, mRadius = 0;
	Double logStop = null, latStop = null;
	public HashMap<String,ArrayList<StopInfo>> transferRouteStopInfo = new HashMap<String,ArrayList<StopInfo>>();
	public HashMap<String,String> transferRouteStopInfoBearing = new HashMap<String,String>();
	public HashMap<String,String> transferRouteStopInfoPlateform = new HashMap<String,String>();
	public TabHost mTabHost;
	String mCurrentPlateform = "A";
	boolean bShowAllPlatform = true;
	boolean bAlreadyShowInfoWindow = false;
	HashMap<String,Marker> platformMarker = new HashMap<String,Marker>();
	public LatLng transferRouteCenter = null;
	GoogleMap mMap = null;
	boolean bShowSeqCircle = false;
	int defaultMapHeight;
	TextView mDirectionPlan;
	int mRecentFontIndex = 0;
	HashSet<String> stopLocationIdList = null;
	String mPassStopName = null;
	String mPassCompanyName = null;
	StopInfo mLongClickedStopInfo;
	boolean bShowADSFlag=true;
	Dialog dialogHint, dialogSortingType;
	boolean mShowStopLocationMap = false;
	LatLng mCurrentLocation = null;
	Marker mLastClickedMarker = null;
	HashMap<String,String> markerStopNameMap = null;
	boolean bShowLongClickHint = false;
	HashSet<String> showedPlatform = new HashSet<String>();
	Boolean bNetworkStatus = null;
	boolean mShowCurrentLocation = false;
	HashMap<String,HashMap<String,String>> stopIdNextBusTimeMap=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the first onResume skip the work that initialFunction does itself.
		onCreateFlag = true;
		setContentView(R.layout.activity_show_one_stop);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        stopLocationIdList = new HashSet<String>();
        mContext = this; mActivity = ShowOneStopActivity.this;
		bNetworkStatus = ShowDetailInfo.checkNetworkStatus(this);
		setShowLongClickHint();
		// Enabled here and in onResume, disabled in onPause.
		DownloadEstimateTime.setEnableMuteDownloadRoutes(true);
        try{
        	mRecentFontIndex = RecentFontSize.getFontIndex();
        	if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
        		mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
        	// Slot 21 holds the sort choice written by clickSelectSortingType. "1" or missing
        	// means sort by arrival time.
        	String modeRecent = RecentFilterNearStopHint.readRecentMode(21);
    		if (modeRecent==null)
    			modeRecent="1";
    		if (modeRecent.equals("1"))
    			mSortbyTime = true;
    		else
    			mSortbyTime = false;
    		bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex/3);
        }catch(Exception e){
        }
		try{
			tvRadius = (TextView)findViewById(R.id.tvRadius);
			mExpandModeView = (TextView)findViewById(R.id.ivExpand);
			mExpandModeView.setOnClickListener(clickExpandButton);
			mExpandModeRestore = (ImageView)findViewById(R.id.ivExpand2);
			mExpandModeRestore.setOnClickListener(clickExpandButton);
			RelativeLayout llOneStopMap = 
		    		  (RelativeLayout) findViewById(R.id.llOneStopMap);
			TextView ivExpand = (TextView)findViewById(R.id.ivExpand);		
			ivExpand.setOnTouchListener(new AnchorTouchListener(this, llOneStopMap,this));
			
		}catch(Exception e){
		}
		try{
			Config.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
		}catch(Exception e) {}
		tvStopName = (TextView)findViewById(R.id.tvOneStopName);
		lv = (ListView)findViewById(R.id.lvOneStopDetaiInfo);
		try{
			RecentFontSize.applyCustomColor((Activity)mContext, RecentFontSize.customIndex);
			Integer value = null;
			// The custom background applies only when the custom index and the current font index
			// fall in the same group of three.
			if ((int)RecentFontSize.customIndex/3 == (int)mRecentFontIndex/3)
				value = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
			if (value!=null){
				lv.setBackgroundColor(value);
			}				
		}catch(Exception e){
		}
		Intent ii = getIntent();
		mShowCurrentLocation = ii.getBooleanExtra("CURRENTPOSITION", false);
		mShowTransferRouteSrc = mShowTransferRoute = ii.getStringExtra("ShowTransferRoute");		
		defaultMapHeight = 170;
		if (mShowTransferRoute!=null){
			defaultMapHeight = 200;
		} 
		mRadius = ii.getDoubleExtra("Radius",0);
		mStopLocationId = ii.getStringExtra("RouteID");
		mStopName = ii.getStringArrayExtra("StopName");
		mPassStopName = ii.getStringExtra("PassStopName");
		lag = ii.getDoubleArrayExtra("Lagitude");
		log = ii.getDoubleArrayExtra("Logitude");
		// Index 1 of the coordinate arrays is the stop and index 0 the current location. latStop
		// and logStop stay null for short or missing arrays, which hides the map menu item.
		try {
			if (lag.length>1 && log.length>1){
				latStop = lag[1];
				logStop = log[1];
			}
		}catch(Exception e) {}
		mFocusLat = ii.getDoubleExtra("FocusLagitude", 0);
		mFocusLog = ii.getDoubleExtra("FocusLogitude",0);
		if ((mLanguage = ii.getStringExtra("Language"))==null)
			mLanguage = "Zh_tw";
		mDirectionPlan = (TextView) findViewById(R.id.ivDirectionPlan);
		mDirectionPlan.setText(Translation.translation(mLanguage, "步行路線","WalkPlan"));
		mDirectionPlan.setVisibility(View.GONE);
		PrepareDataFacade.setHKRealtimeLanguage(mLanguage);
		// If the database is not loaded yet, it is loaded in the background and initialFunction
		// runs afterwards.
		if (ReadBusInfoDB.bInitialized==true && ReadBusInfoDB.allRouteIdList.size()!=0){
			initialFunction(ii);
		}else{
        	ShowDetailInfo.readPreConfigAll(this);
        	new initialTask(this,this,ii,mLanguage).execute();
		}
	}
	
	/**
	 * Builds stopInfoList from the intent's list or, when there is none, from the nearest-stop
	 * lookup by name, then builds the UI. The order matters. Platforms are grouped before queuing.
	 * showImage may switch to transfer mode before showTabSet reads the platform map. mTabHost is
	 * set before the timers start, since refresh reads the current tab. Any exception skips all
	 * remaining steps.
	 */
	public void initialFunction(Intent ii){
		try{
			ArrayList<StopInfo> stopInfoListTmp =(ArrayList<StopInfo>)ii.getSerializableExtra("StopInfoList");
			HashSet<String> filterOutCity = null;
			try{
				filterOutCity = (HashSet<String>) ii.getSerializableExtra("FilterOutCity");
			}catch(Exception e) {}
			stopInfoListTmp = filterOutCityRoute(stopInfoListTmp,filterOutCity);
			stopInfoListTmp = ShowDetailInfo.filteroutMaxIntercityRoute(stopInfoListTmp);
			// For these cities the download queue is emptied before this stop's routes are queued.
			if (Config.cityId!=null && Config.cityId.size()>0 && Config.downloadEstimateTime!=null){
				if (PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || 
						PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0))||
						Config.cityId.get(0).equals("hkb")||Config.cityId.get(0).equals("bru")||
						DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
						DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
						Config.cityId.get(0).equals("bar") ||
						Config.cityId.get(0).equals("ire") ||
						Config.cityId.get(0).equals("wil")){
					Config.downloadEstimateTime.clearDownloadQueue();
				}
			}
			String stopLocationId = mStopLocationId ;
			if (stopInfoListTmp!=null){
				stopInfoList = new ArrayList<StopInfo>();
				for (StopInfo stopInfo:stopInfoListTmp){
					// With no location id, every stop is kept and stopLocationId ends up as the
					// last stop's id, which writeRouteLog uses.
					if ((mStopLocationId == null) || mStopLocationId.isEmpty()){
						stopInfoList.add(stopInfo);
						stopLocationId = stopInfo.stopLocationId;
					}else{
						if (stopInfo.stopLocationId.equals(mStopLocationId)){
							// For "wil" routes, a StopInfo that checkExistStopInfo reports as
							// already in the list is skipped.
							if ((stopInfo.routeId.startsWith("wil"))){
						    	if (ShowDetailInfo.checkExistStopInfo(stopInfoList, stopInfo))
						    		continue;
						    }
							stopInfoList.add(stopInfo);
						}
					}
					stopLocationIdList.add(stopInfo.stopLocationId);
				}
				removeDuplicateStop(stopInfoList);
				if (stopInfoList.size()>0){
					getPlatformStopInfo();
					addRouteIdToQueue();  //dl route estimate time
				}
			}else{
				// The fallback needs lag[1], log[1] and mStopName[1]. If they are missing, an
				// exception ends initialFunction.
				HashMap<String, ArrayList<StopInfo>> stopInfoMap = Util.getNearestStop(lag[1], log[1], true);
				if (stopInfoMap!=null){
					ArrayList<StopInfo> stopList = stopInfoMap.get(mStopName[1]);
					if (stopList!=null){
						stopList = filterOutCityRoute(stopList,filterOutCity);
						stopList = ShowDetailInfo.filteroutMaxIntercityRoute(stopList);
						bFirstTime=true;
						stopInfoList = new ArrayList<StopInfo>();
						for (StopInfo stopInfo:stopList){
							if ((mStopLocationId == null) || mStopLocationId.isEmpty()){
								stopLocationId = stopInfo.stopLocationId;
								stopInfoList.add(stopInfo);
							}else{
								if (stopInfo.stopLocationId.equals(mStopLocationId))
									stopInfoList.add(stopInfo);
							}
							stopLocationIdList.add(stopInfo.stopLocationId);
						}
						removeDuplicateStop(stopInfoList);
						if (stopInfoList.size()>0){
							getPlatformStopInfo();
							addRouteIdToQueue();
						}
					}
				}
			}
			try{
				// When a location id was passed, the set shrinks to that one id. showStopInfo's
				// "sin" title relies on the size being 1.
				if (mStopLocationId!=null){
					stopLocationIdList.clear();
					stopLocationIdList.add(mStopLocationId);
				}
			}catch(Exception e) {}
			try{
				BusQueryFacade.setRouteCode(Config.getRouteCode());
			}catch(Exception e) {}
			showImage();
			if (mPassStopName!=null && !mPassStopName.isEmpty())
				updateShowedPlatform();
			// stopInfoList must not be null: the loops in resetStopInfoArrivalTime and timer3
			// iterate it.
			if (stopInfoList==null)
				stopInfoList = new ArrayList<StopInfo>();
			setupTimerShowADS();
			resetStopInfoArrivalTime();
			mTabHost = (TabHost) findViewById(R.id.tabHost);  
	        mTabHost.setup();
	        showTabSet();  
	        try{
	    		Config.setRouteCode(this.getPackageName());
	    	}catch(Exception e) {}
			setupRefreshTimer();
			if (mStopName!=null && mStopName.length>1)
				writeRouteLog(stopLocationId,mStopName[1]);
			showFilterNearStopHint();
		}catch(Exception e) {}
	}
	/**
	 * Downloads are paused and emptied and the timers cancelled while the activity is hidden.
	 * onResume restarts them.
	 */
	@Override
    public void onPause() {
        super.onPause(); 
        try{
        	if (Config.downloadEstimateTime!=null){
	        	Config.downloadEstimateTime.pauseDownload();
	        	try{
	        		Config.downloadEstimateTime.clearDownloadQueue();
	        	}catch(Exception e) {}
        	}
			DownloadEstimateTime.setEnableMuteDownloadRoutes(false);
			cancelTimer();
        }catch(Exception e) {}        
    }
	@Override
    public void onResume() {
        super.onResume(); 
        if (Config.downloadEstimateTime!=null)
        	Config.downloadEstimateTime.resumeDownload();
		DownloadEstimateTime.setEnableMuteDownloadRoutes(true);
		// The first onResume after onCreate returns here, because initialFunction queues the
		// downloads and starts the timers itself. Doing it again would start a second set of
		// timers.
		if (onCreateFlag){
			onCreateFlag = false;
			return;
		}
			
		try{
			// Resetting bFirstTime lets refreshMsgHandler run one extra refresh after the
			// re-queued download completes.
			bFirstTime = true;
			if (stopInfoList!=null && stopInfoList.size()>0)
				addRouteIdToQueue();  //dl route estimate time
			
			if (mMap!=null)
				makeStopMarker(mMap);
			// Stale next-bus times are dropped; timer3 fills the map again.
			stopIdNextBusTimeMap=null;
			setupRefreshTimer();
		}catch(Exception e) {	
		}
     }
	@Override
	public void onDestroy(){
		super.onDestroy();
		cancelTimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.showonestopmenu, menu);
		try{
			MenuItem show_map_item = menu.findItem(R.id.showonestopmenu_map);
			if (show_map_item!=null && (latStop==null || logStop==null))
				show_map_item.setVisible(false);
			final MenuItem item = menu.findItem(R.id.showonestopmenu_filter);
			if (item!=null)
				item.setTitle(Translation.translation(mLanguage, "搜尋目的\n地路線","Route\nFilter"));
		}catch(Exception e) {}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.showonestopmenu_map:
			showMapSearch();
			return true;
	    case R.id.showonestopmenu_filter:
			routeFilter();
			return true;
	    case R.id.showonestopmenu_sort:
			selectSortingType();
			return true;
	    case android.R.id.home:
	    	// Timers are cancelled before finishing so no tick hits a closed activity.
	    	cancelTimer();
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Only in transfer mode; it also forces sorting by time.
	 */
	public void getPlatformStopInfo(){
		try{
			if (mShowTransferRoute!=null){
				mSortbyTime = true;
				setTransferRouteStopMapSize(defaultMapHeight);
				getTransferRouteStopInfo();
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Returns the whole list when all platforms are shown. Otherwise it returns the current
	 * letter's group, falling back to the whole list when the letter or group is missing.
	 */
	public ArrayList<StopInfo> getCurrentPlatformStopList(){
		if (bShowAllPlatform)
			return stopInfoList;
		ArrayList<StopInfo> list = stopInfoList;
		try{
			String loLocationId = transferRouteStopInfoPlateform.get(mCurrentPlateform);
			if (loLocationId==null)
				return list;
			list =transferRouteStopInfo.get(loLocationId);
			if (list==null)
				list = stopInfoList;
		}catch(Exception e) {}
		return list;
	}
	
	public void addRouteIdToQueue(){
		try{
			ArrayList<StopInfo> routeIdList = stopInfoList; 
			if (mShowTransferRoute!=null && bShowAllPlatform==false){
				routeIdList = getCurrentPlatformStopList();
			}
			String favoriteStopKey = DownloadEstimateTime.composeNearbyStopFavoriteStop(Config.bEnableHsn4NearbyStop, false);
			Config.downloadEstimateTime.addRouteIdToQueue(routeIdList,favoriteStopKey);  //dl route estimate time
		}catch(Exception e) {}
	}
	
	AdapterView.OnItemClickListener lvClickBusRoute = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {
			StopInfo stopInfoSelect = (StopInfo)parent.getItemAtPosition(position);		
			// goBack must be numeric text.
			int goBack = Integer.parseInt(stopInfoSelect.goBack);
			String routeId = stopInfoSelect.routeId;
			showRouteStopActivity(mContext,routeId,stopInfoSelect.stopId,stopInfoSelect.stopLocationId,lag[1],log[1],goBack);
		}
	};
	public void showRouteStopActivity(Context context,String routeId,String stopId,String stopLocationId,double lagitude,double logitude,int goBack){
		Intent iii = new Intent(context,RouteStopActivity.class);
		iii.putExtra("GoBack", goBack);
		iii.putExtra("RouteID", routeId);
		iii.putExtra("StopID", stopId);
		if (stopLocationId!=null)
			iii.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
		if (mPassStopName!=null) // Highlight passed stop
			iii.putExtra("SecondHighlighStop", mPassStopName);
		
		iii.putExtra("Lagitude", lagitude);
		iii.putExtra("Logitude", logitude);
		iii.putExtra("Language", mLanguage);
		iii.putExtra("noconvertctbkmb", "1");
		context.startActivity(iii);
	}
	/**
	 * Filters the routes by company and by passing stop, sets the titles, then fills the list.
	 * AdaptorBusStop is used for the listed cities only when not in transfer mode; otherwise
	 * AdaptorNearStop. timerUpdateBus true reuses the adapter, so an earlier call with false must
	 * have created it. Transfer mode always passes index 0.
	 */
	public void showStopInfo(boolean timerUpdateBus,boolean bSort,int index){
		ArrayList<StopInfo>stopInfoList1 =stopInfoList;
		if (mShowTransferRoute!=null){
			stopInfoList1=getCurrentPlatformStopList();
			index = 0;
		}			
		ArrayList<StopInfo> filterStop = ShowNearbyTransferRouteMap.filteredOutRouteByCompanyName(stopInfoList1,mPassCompanyName);
		filterStop = ShowNearbyTransferRouteMap.filteredOutRoute(filterStop,mPassStopName);
		int stopCount = filterStop.size();
		String routeTitle = Translation.translation("經過")+" "+mStopName[1]+" "+Translation.translation("的公車");
		if (mStopLocationId!=null && Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("ire") && Config.cityId.get(0).equals("wil"))
			routeTitle = Translation.translation("經過")+" "+mStopLocationId.substring(3)+" "+mStopName[1]+" "+Translation.translation("的公車");
		try{
			// For "sin" with a single location, the title starts with the id minus its first three
			// characters.
			if (stopLocationIdList!=null && stopLocationIdList.size()==1 && Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("sin")){
				String stopLocationID ="";
				for (String stopLocationId:stopLocationIdList){
					stopLocationID = stopLocationId.substring(3);
					break;
				}				
				routeTitle = stopLocationID+" "+mStopName[1];
			}
			LinearLayout llOneStopFilteredStop = (LinearLayout) findViewById(R.id.llOneStopFilteredStop);
			if (mPassStopName!=null || mPassCompanyName!=null){
				llOneStopFilteredStop.setVisibility(View.VISIBLE);
				TextView tvOneStopFilteredStop = (TextView) findViewById(R.id.tvOneStopFilteredStop);
				String infoSentence = ShowNearbyTransferRouteMap.composePassStopSentence(mLanguage, mPassStopName, mPassCompanyName);
				tvOneStopFilteredStop.setText(Html.fromHtml(infoSentence));
				ImageButton btnOneStopFilteredStop = (ImageButton) findViewById(R.id.btnOneStopFilteredStop);
				btnOneStopFilteredStop.setOnClickListener(new View.OnClickListener() {  		
		            @Override
		            public void onClick(View v) {
		            	llOneStopFilteredStop.setVisibility(View.GONE);
		            	mPassStopName=null; mPassCompanyName=null;
		            	int index = mTabHost.getCurrentTab();
		            	updateShowedPlatform();
		            	makeStopMarker(mMap);
		            	showStopInfo(true,mSortbyTime,index);
		            	showHideTab();
		            }
		        });
			}else{
				if (bShowLongClickHint){
					LinearLayout llOneStopFilteredStop1 = (LinearLayout) findViewById(R.id.llOneStopFilteredStop);
					llOneStopFilteredStop1.setVisibility(View.VISIBLE);
					TextView tvOneStopFilteredStop = (TextView) findViewById(R.id.tvOneStopFilteredStop);
					String hintSentence = Translation.translation(mLanguage, "長按路線名稱約2秒鐘可顯示<font color=\"#333333\">站牌預訂時刻表</font>", "Long click on route name for <font color=\"#333333\">scheduled timetable</font>");
					tvOneStopFilteredStop.setText(Html.fromHtml(hintSentence));
					final LinearLayout llFilterStop = llOneStopFilteredStop1;
					ImageButton btnOneStopFilteredStop = (ImageButton) findViewById(R.id.btnOneStopFilteredStop);
					btnOneStopFilteredStop.setOnClickListener(new View.OnClickListener() {  		
			            @Override
			            public void onClick(View v) {
			            	llFilterStop.setVisibility(View.GONE);
			            	RecentFilterNearStopHint.writeRecentMode("9999",53);
			        		bShowLongClickHint=false;
			            }
			        });
					
				}else
					llOneStopFilteredStop.setVisibility(View.GONE);
			}
		}catch(Exception e) {}
		routeTitle = routeTitle.replace("MTA_", "");
		if (mStopLocationId!=null && Config.cityId!=null && (Config.cityId.contains("wil") || Config.cityId.contains("ptl"))){
			routeTitle = mStopLocationId.substring(3)+"\n"+ mStopName[1];
		}
		// These transfer-mode titles replace the ones above, except when showImage turned on the
		// stop-location map.
		if (mShowStopLocationMap==false && mShowTransferRoute!=null && mShowTransferRoute.equals("1")){
			routeTitle = mStopName[1].replace("MTA_", "")+"  "+Translation.translation(mLanguage, "附近公車轉乘資訊"," Nearby Bus Routes");
		}else if (mShowStopLocationMap==false && mShowTransferRoute!=null && mShowTransferRoute.equals("nearby")) {
			routeTitle = mStopName[1].replace("MTA_", "")+"  "+Translation.translation(mLanguage, "附近公車站牌"," Nearby Bus Routes");
		}
		getActionBar().setTitle(routeTitle);
		
		int llotRoute=0;
		int nloxRoute=0;
		// A "lot" route with no "lon" route selects the bus-stop adapter.
		for(StopInfo stopInfo:filterStop){
			if(stopInfo.routeId.startsWith("lot")){
				llotRoute=1;
			}if(stopInfo.routeId.startsWith("lon")){
				nloxRoute=1;
			}
		}
		if (mStopLocationId!=null && mStopLocationId.isEmpty() == false && Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).startsWith("sin") || Config.cityId.get(0).startsWith("ptl") )) {
			tvStopName.setText(mStopName[1]+" #"+mStopLocationId.substring(3));
			
		}
		else {
			tvStopName.setText(mStopName[1]);
		}

		// Because showImage sets mShowTransferRoute whenever the map is shown, this branch runs
		// only when the map is hidden.
		if (mShowTransferRoute==null && ((llotRoute!=0 && nloxRoute==0) || PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || 
					PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru")||
					DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))||DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") ||
					Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil")  )){
			tvStopName.setVisibility(View.GONE);
			if (bSort == false){				
				if (mShowTransferRoute!=null){
					try{
						Collections.sort(filterStop, new Comparator<StopInfo>() {
				            public int compare(StopInfo stop1, StopInfo stop2) {
				            	if (stop1.transferPlatform.equals(stop2.transferPlatform)){
				            		try{
					    				RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(stop1.routeId);
					    				RouteInfo routeInfo12 = ReadBusInfoDB.getRouteInfo(stop2.routeId);
					    				if (routeInfo1!=null && routeInfo12!=null)
					    					return RouteInputActivity.sortRouteName(routeInfo1,routeInfo12);
					    			}catch(Exception e) {}
				            		return RecentCustomRouteAlias.routeName(stop1.routeId).compareTo(RecentCustomRouteAlias.routeName(stop2.routeId));
				            	}else
				            		return stop1.transferPlatform.compareTo(stop2.transferPlatform);
				            }
						});
					}catch(Exception e) {}
				}else{
					Collections.sort(filterStop, new Comparator<StopInfo>() {
			            public int compare(StopInfo stop1, StopInfo stop2) {			            	 
			            	try{
			    				RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(stop1.routeId);
			    				RouteInfo routeInfo12 = ReadBusInfoDB.getRouteInfo(stop2.routeId);
			    				if (routeInfo1!=null && routeInfo12!=null)
			    					return RouteInputActivity.sortRouteName(routeInfo1,routeInfo12);
			    			}catch(Exception e) {}
		            		return RecentCustomRouteAlias.routeName(stop1.routeId).compareTo(RecentCustomRouteAlias.routeName(stop2.routeId));
			            }
					});
				}				
			}else{								
				// Sorting by time temporarily remaps estimates: -98 (unknown) becomes 99999 and
				// any other negative value gets 999999 added, e.g. -1 becomes 999998. Real times
				// then come first, unknowns next and negatives last. The loop after the sort
				// undoes the remapping.
				Date today = new Date();
				// This is the current local time as zero-padded "HH:mm", e.g. 7:05 gives "07:05".
				// The comparators read it, so it is final.
				final String curTime = String.format("%02d", today.getHours())+":"+String.format("%02d", today.getMinutes())	;
				// Shift unknown (-98) and negative estimates so they sort after real arrival times
				for (StopInfo stopInfo:filterStop){
					if (stopInfo.estimateTime == -98)
						stopInfo.estimateTime = 99999;
					else if (stopInfo.estimateTime < 0){
						stopInfo.estimateTime += 999999;
					}
				} 
				if (mShowTransferRoute!=null){
					try{
					Collections.sort(filterStop, new Comparator<StopInfo>() {
			            public int compare(StopInfo stop1, StopInfo stop2) {
			            	if (stop1.transferPlatform.equals(stop2.transferPlatform)){
			            		int est1 = stop1.estimateTime;
				            	int est2=stop2.estimateTime;
				            	if (est1==99999  && stop1.platform!=null && stop1.platform.isEmpty()==false)
				             		est1 =  ShowDetailInfo.diffHHMM(curTime, stop1.platform);
				             	if (est2==99999 && stop2.platform!=null && stop2.platform.isEmpty()==false)
				             		est2 =  ShowDetailInfo.diffHHMM(curTime, stop2.platform);
				            	if(est1>est2)
				                    return 1;
				                else if(est1<est2)
				                    return -1;
				                else
				                    return 0;
			            	}else
			            		return stop1.transferPlatform.compareTo(stop2.transferPlatform);
			            }
					});
					}catch(Exception e) {}
				}else{
					Collections.sort(filterStop, new Comparator<StopInfo>() {
			            public int compare(StopInfo stop1, StopInfo stop2) {
			            	int est1 = stop1.estimateTime;
			            	int est2=stop2.estimateTime;
			            	// An unknown estimate that has non-empty platform text is ranked by
			            	// ShowDetailInfo.diffHHMM from curTime to that text, not by the 99999
			            	// placeholder.
			            	if (est1==99999  && stop1.platform!=null && stop1.platform.isEmpty()==false)
			             		est1 =  ShowDetailInfo.diffHHMM(curTime, stop1.platform);
			             	if (est2==99999 && stop2.platform!=null && stop2.platform.isEmpty()==false)
			             		est2 =  ShowDetailInfo.diffHHMM(curTime, stop2.platform);
			            	if(est1>est2)
			                    return 1;
			                else if(est1<est2)
			                    return -1;
			                else
			                    return 0;
			            }
					});
				}
				// This undoes the remapping above. It relies on real estimates staying below
				// 99999: a real 99999 would come back as -98, and anything over 900000 would have
				// 999999 subtracted.
				for (StopInfo stopInfo:filterStop){
					if (stopInfo.estimateTime==99999)
						stopInfo.estimateTime=-98;
					else if (stopInfo.estimateTime > 900000)
						stopInfo.estimateTime -= 999999;
				}
			}		
			tvStopName.setSingleLine(false);
			tvStopName.setEllipsize(null);
			if (timerUpdateBus==false){
				adapterBusStop = new AdaptorBusStop(null,mContext,mActivity,filterStop,new ArrayList<String>(),"",new HashMap<String, HashSet<String>>(),new ArrayList<>(),1,mLanguage,null);
				lv.setAdapter(adapterBusStop);
				int fontSize = mRecentFontIndex;
				// Dividers are removed for middle or extra font styles, or when the first route
				// uses linked-line arrival.
				if (filterStop!=null && filterStop.size()>0 && (RecentFontSize.isMiddleType(fontSize) || RecentFontSize.isExtraStyle(fontSize) || RouteStopActivity.bUsedLinkedLineArrival(filterStop.get(0).routeId))){
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
			} else {
				adapterBusStop.setData(filterStop, new ArrayList<String>(),"",new HashMap<String, HashSet<String>>(),new ArrayList<>(),null);					
				adapterBusStop.notifyDataSetChanged();
			}
		}else{
			if (timerUpdateBus==false){								
				adapter = new AdaptorNearStop(mActivity,mContext,filterStop, bSort, index, mLanguage,mShowTransferRoute);
				lv.setAdapter(adapter);
				adapter.setSelectedPlatform(mCurrentPlateform);
				adapter.setStopLocationMap(mShowStopLocationMap);
				if (Config.bShowNearStopDivider==false && mShowTransferRoute!=null && (bShowSeqCircle==false || Config.bShowGoBackCircleNearStop==false)){
					lv.setDivider(null);
					lv.setDividerHeight(0);
				}
				adapter.setStopIdNextBusTimeMap(stopIdNextBusTimeMap);
			} else{
				adapter.setSelectedPlatform(mCurrentPlateform);
				adapter.setData(filterStop,bSort,index);
				adapter.notifyDataSetChanged();	
			}
		}
		lv.setOnItemClickListener(lvClickBusRoute);
		lv.setOnItemLongClickListener(longClickStopInfo);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(true);
		try{
			// With no network, the banner shows the animated notice and hides its close button.
			// This replaces the filter or hint text set above.
			if (bNetworkStatus!=null && (bNetworkStatus==false)){
				LinearLayout llOneStopFilteredStop = (LinearLayout) findViewById(R.id.llOneStopFilteredStop);
				llOneStopFilteredStop.setVisibility(View.VISIBLE);
				TextView tvOneStopFilteredStop = (TextView) findViewById(R.id.tvOneStopFilteredStop);
				ShowDetailInfo.showAnimateNoNetwork(mLanguage, tvOneStopFilteredStop);
				ImageButton btnOneStopFilteredStop = (ImageButton) findViewById(R.id.btnOneStopFilteredStop);
				btnOneStopFilteredStop.setVisibility(View.GONE);
			}
		}catch(Exception e) {}
	}
	/**
	 * Also resets the countdown. Fields are set to null so repeated calls do nothing.
	 */
	public void cancelTimer(){
		refreshTimer = Config.RefreshTime;
        if (timer1!=null){
        	timer1.cancel(); timer1 = null;
        }
        if (timer2!=null){
        	timer2.cancel(); timer2 = null;
        }
        if (timer3!=null){
        	timer3.cancel(); timer3 = null;
        }
	}
	/**
	 * Three timers are started. timer1 does a full refresh every RefreshTime seconds (e.g. 20
	 * gives 20000 ms). timer2 ticks every 500 ms for the countdown and the completion check.
	 * timer3 fetches next-bus times after 1 s and then every RefreshTime seconds. The fields are
	 * overwritten without cancelling, so callers must call cancelTimer first or the old timers
	 * keep running and can no longer be stopped.
	 */
	public void setupRefreshTimer(){
		refreshTimer = Config.RefreshTime;
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(),refreshTimer*1000,refreshTimer*1000);
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(),500,500);
		timer3 = new Timer();
		timer3.schedule(new timerNextBusTime(),1000,refreshTimer*1000);
		refreshTimerCount = 0;
	}
	public class timerRefresh extends TimerTask{
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread. The handler, created on the main thread,
			// does the view work there.
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	public class timerNextBusTime extends TimerTask{
		@Override
		public void run() {
			try{
				// This runs on the timer thread, so the schedule query stays off the UI thread.
				// Only the adapter update is posted to the main thread.
				if (Config.bShowNextBusTimeOnArrivalBus==false)
					return;
				HashSet<String> routeIds = new HashSet<String>();
				for (StopInfo stopInfo:stopInfoList)
					routeIds.add(stopInfo.routeId);
				if (routeIds.size()==0)
					return;
				String[] rids = new String[routeIds.size()];
				
				Iterator<String> it = routeIds.iterator();

			    int j = 0;
			    while(it.hasNext()){
			        String item = it.next();
			        rids[j] = item;
			        j++;
			    }
				stopIdNextBusTimeMap = PrepareDataFacade.getNextBusTimeByBusSchedule(rids);
				nextBusTimeHandler.obtainMessage(1).sendToTarget();
			}catch(Exception e){}
		}
	}
	public class timerUpdateMsg extends TimerTask{
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	public Handler refreshMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try{
	        	TextView tv = (TextView)findViewById(R.id.tvOneStopUpdateMsg);
	    		String temp = Translation.translation("離下次資料更新")+" "+refreshTimer+Translation.translation("秒");
    			tv.setText(temp);
    			tv.setVisibility(View.GONE);
    			
    				// This runs every 500 ms. refreshTimerCount alternates between 0 and 1, so the
    				// countdown drops once every two ticks, i.e. once per second, and stops at 0.
    				// refreshHandler sets it back to Config.RefreshTime.
    				if (refreshTimer>0 && refreshTimerCount==0)
    					--refreshTimer;
    				++refreshTimerCount;
    				if (refreshTimerCount==2)
    					refreshTimerCount=0;
    				// For the listed cities, completion is judged only on the routes being shown
    				// (one platform in transfer mode). Other cities use the global state. Until
    				// the download completes, every tick triggers a refresh. After that, only one
    				// more refresh runs, while bFirstTime is true.
    				boolean bComplete = false;
	        		if (PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin") ||
	        				PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0))||
	        				Config.cityId.get(0).equals("hkb")||Config.cityId.get(0).equals("bru")||
	        				DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || 
	        				DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
	        				Config.cityId.get(0).equals("bar") ||
							Config.cityId.get(0).equals("ire") ||
							Config.cityId.get(0).equals("wil")				
	        				){
	        			ArrayList<StopInfo> routeIdList = stopInfoList; 
	    				if (mShowTransferRoute!=null){
	    					routeIdList = getCurrentPlatformStopList();
	    				}
	    				bComplete = Config.getDownloadComplete(routeIdList); 
	        		}else{
	        			bComplete = Config.getDownloadComplete();
	        		}
		        	if (bComplete==false)
		        		refresh();
    				else if (bFirstTime){ // download once more
    					refresh();
    					bFirstTime=false;
    		    	}
        	}catch(Exception e){}
        }
    };
	public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	refresh();
        	refreshTimer = Config.RefreshTime;
        }
    };
    public Handler nextBusTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try{
	        	// Only AdaptorNearStop receives next-bus times.
	        	if (adapter!=null){
	        		adapter.setStopIdNextBusTimeMap(stopIdNextBusTimeMap)	;
	        		adapter.notifyDataSetChanged();
	        	}
        	}catch(Exception e){}
        }
    };
	/**
	 * Shows a progress dialog, loads the database off the UI thread, then runs initialFunction on
	 * the main thread.
	 */
	private class initialTask extends AsyncTask<Void,Void,Boolean>{
		Context context;
		Activity activity;
		String mLanguage;
		Intent ii;
		public initialTask(Context context, Activity activity, Intent ii,String language){
			this.context=context;
			this.activity=activity;
			this.mLanguage=language;
			this.ii=ii;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(context,null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);		
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			ShowDetailInfo.checkDBStatusAndLoad(activity,context,mLanguage);
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {	
			try{
				if (barProgressDialog!=null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			}catch(Exception e) {}
			initialFunction(ii);			
		}
	};
	/**
	 * Refreshes arrival times for the shown routes and redraws them by reusing the adapter. Before
	 * initialFunction finishes, mTabHost is null and the call does nothing.
	 */
	public void refresh(){
		try{
			ArrayList<StopInfo> stopInfoList1 =stopInfoList;
			if (mShowTransferRoute!=null)
				stopInfoList1=getCurrentPlatformStopList();		
			Util.refreshArrivalTime(stopInfoList1);
			int temp = mTabHost.getCurrentTab();
			showStopInfo(true,mSortbyTime,temp);
		}catch(Exception e) {}
    }
	/**
	 * A one-shot 50 ms timer, then back to the UI thread for the ad layout.
	 */
	public void setupTimerShowADS(){
		Timer show_ADS_timer = new Timer();
		show_ADS_timer.schedule(new timerAds(), 50);
	}
	public class timerAds extends TimerTask{
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	showADS();
		        }
		    });
		}
	}
	public void showADS(){
		try{
			ShowDetailInfo.adjustLayoutHeightForAds((Activity)mActivity,(Context)mContext,(LinearLayout) findViewById(R.id.llAdviewText));
		}catch(Exception e) {}
		// Any one of the four switches being off hides the ad.
		if (Config.isShowADS(IPAGE)==false || (bShowADSFlag==false) || getResources().getString(R.string.showads).equals("1")==false || Config.SHOWADS==false){
			try{
				RelativeLayout llText = 
			    		  (RelativeLayout) findViewById(R.id.rlAdviewText);
				llText.setVisibility(View.GONE);
			}catch(Exception e) {}
			AdView adview123 = (AdView)findViewById(R.id.adView);
		      adview123.setVisibility(View.GONE);			      
		   }else {			   
			   AdView adview123 = (AdView)findViewById(R.id.adView);
		       adview123.loadAd(Config.getAdquest());
		}
        
    }
	/**
	 * nameEng is used here as a mode flag. The GTFS/LOS check runs second, so "0" wins when both
	 * checks match.
	 */
	public void resetStopInfoArrivalTime(){
		for (StopInfo stopInfo:stopInfoList){
			if (PrepareDataHelper.isNYCGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("hk") ||
					stopInfo.routeId.startsWith("bru") ||
					DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) ||
					DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) ||
					stopInfo.routeId.startsWith("bar") ||
					stopInfo.routeId.startsWith("ire") ||
					stopInfo.routeId.startsWith("wil") ||
					stopInfo.routeId.startsWith("lot"))
				stopInfo.nameEng = "2";
			if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || PrepareDataHelper.isLOSGroupCity(stopInfo.routeId))
				stopInfo.nameEng = "0";
		}
	}
	/**
	 * In plain stop mode (no transfer route), stored slot 19, or the city default, equal to "2"
	 * hides the map and returns before getMapAsync, so mMap stays null. Otherwise the activity
	 * switches into transfer mode with "1" and a stop-location map, and groups the platforms. The
	 * map gets 7 dp more height when there is more than one group.
	 */
	public void showImage(){
		try{
			LinearLayout llOneStopWebView = (LinearLayout) findViewById(R.id.llOneStopWebView);
			WebView wvStreetMap = (WebView) findViewById(R.id.wvStreetMap);
			SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
					.findFragmentById(R.id.mapshowonestopmap);
			if (mShowTransferRoute==null){
				mapFragment.getView().setVisibility(View.GONE);
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.ivOneStopProgress);
				progressBar.setVisibility(View.GONE);
				try{
					String mode = RecentFilterNearStopHint.readRecentMode(19);
					if (mode==null)
						mode = Config.defaultShowOneStopMode.get(Config.cityId.get(0));
					if (mode!=null && mode.equals("2")){ // don't show map
						RelativeLayout llOneStopMap=(RelativeLayout) findViewById(R.id.llOneStopMap);
						llOneStopMap.setVisibility(View.GONE);
						return;
					}
				}catch(Exception e) {}
				mapFragment.getView().setVisibility(View.VISIBLE);
				// From here on mShowTransferRoute is non-null. showStopInfo therefore uses
				// AdaptorNearStop, and showTabSet builds per-platform tabs.
				mShowTransferRoute = "1";
				mShowStopLocationMap = true;
				tvRadius.setVisibility(View.INVISIBLE);
				getTransferRouteStopInfo();
				if (transferRouteStopInfo!=null && transferRouteStopInfo.size()>1)
					defaultMapHeight+=7;
				resetTransferRouteStopMapSize(defaultMapHeight);
			}
			wvStreetMap.setVisibility(View.GONE);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.ivOneStopProgress);
			progressBar.setVisibility(View.GONE);
			showExpandMode();
			try{
				// This reads the value from the intent, not the mode set above, so the radius hint
				// appears only for real transfer searches. For example, mRadius 250.4 is shown as
				// "250".
				if (mShowTransferRouteSrc!=null){ // Show search radius
					tvRadius.setVisibility(View.VISIBLE);
					String radiusStr = String.format("%.0f", mRadius);
					String temp=Translation.translation(mLanguage, "方圓"+radiusStr+"公尺內","Radius: "+radiusStr+"m");
					tvRadius.setText(temp);
					TextView tvOneStopHint = (TextView) findViewById(R.id.tvOneStopHint);
					tvOneStopHint.setVisibility(View.VISIBLE);
					tvOneStopHint.setText(Translation.translation(mLanguage,
							"點站牌可直接看到站時間","Click stop name to show arrival time"));
				}
			}catch(Exception e) {}
			mapFragment.getMapAsync(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Transfer mode gets one tab per platform letter, labelled with the letter and, if known, its
	 * direction. Other modes get three tabs: all, outbound, return. Tab order must match letter
	 * order for marker clicks to pick the right tab.
	 */
	public void showTabSet(){		
		allTabNames = new ArrayList<String>();
		if (mShowTransferRoute!=null){
			for (String key:transferRouteStopInfoPlateform.keySet()){
				String value = transferRouteStopInfoPlateform.get(key);
				String bearing = transferRouteStopInfoBearing.get(value);
				String tabname = key;
				if (bearing!=null){
					String directionChinese = ArrivalTimeActivity.getBearingName(mLanguage,bearing);
					if (directionChinese!=null)
						tabname+=Translation.translation(mLanguage,
								" (往"+directionChinese+")", " (Go "+directionChinese+")");
				}
				allTabNames.add(tabname);
			}
		}else{
			allTabNames.add(Translation.translation("全部"));
			allTabNames.add(Translation.translation("去程"));
			allTabNames.add(Translation.translation("返程"));
		}   
        for (int i=0;i<allTabNames.size();i++){
        	String tabName = (String)allTabNames.get(i);
	        TabHost.TabSpec ts1 = mTabHost.newTabSpec(tabName);
	        ts1.setIndicator(tabName);
	        ts1.setContent(R.id.lvOneStopDetaiInfo);
	        mTabHost.addTab(ts1);
        }
        for (int i=0;i<allTabNames.size();i++){	
			TextView tv = (TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);	
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = ShowDetailInfo.toPixel(mContext,27);
			tv.setTextColor(Color.parseColor("#55aabb"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f);
			tv.setAllCaps(false);
			tv.setSingleLine(true);			
			tv.setTypeface(null, Typeface.NORMAL);
			tv.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));
			tv.setGravity(Gravity.CENTER);
		}		
        // The change listener is attached afterwards, so these selections do not call clickTab.
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(clickTab);
        
        try{
			PrepareDataHelper.setRouteFare(this.getResources().getString(R.string.banner_ad_unit_id));
		}catch(Exception e) {}	
        boolean bShowTab = false;
        try{
	        // In transfer mode, the tab bar stays visible only for more than one platform in the
	        // listed cities. Otherwise it is hidden for the listed cities.
	        if (allTabNames.size() > 1 && mShowTransferRoute!=null){				
				if (Config.showOneStopTabSet.contains(Config.cityId.get(0)) || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ||
						Config.cityId.get(0).equals("syd") ||
						Config.cityId.get(0).equals("sin") ||
						Config.cityId.get(0).equals("cta") ||
						Config.cityId.get(0).equals("nyc")){
					bShowTab = true;
				}
		    }
        }catch(Exception e) {}
        if ((bShowTab==false) && Config.cityId!=null && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) || PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) ||
				Config.cityId.get(0).equals("bru")||
				DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || 
				DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
				Config.cityId.get(0).equals("bar") ||
				Config.cityId.get(0).equals("ire") ||
				Config.cityId.get(0).equals("wil") ||
				Config.cityId.get(0).equals("sin") ||
				Config.cityId.get(0).equals("ptl")))
			mTabHost.getTabWidget().setVisibility(View.GONE);
		showHideTab();		
        showStopInfo(false,mSortbyTime,0);
	}
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener(){
		@Override
		public void onTabChanged(String tabId) {
			int index = allTabNames.indexOf(tabId);
			if (index<0)
				return;
			if (mShowTransferRoute!=null){
				// The platform letter is the text before the first space, e.g. "B (Go N)" gives
				// "B".
				mCurrentPlateform = tabId.split(" ")[0];
				// When all platforms are listed, the list scrolls to the first row of the chosen
				// platform. Otherwise only that platform's routes are queued and shown.
				if (bShowAllPlatform){
					showStopInfo(true,mSortbyTime,0);
					int count = 0;
					boolean bFound = false;
					for (StopInfo stopInfo:adapter.getStopInfoList()){
						if (stopInfo.transferPlatform.equals(mCurrentPlateform)){
							bFound = true;
							break;
						}
						count++;
					}
					if (bFound)
						lv.setSelection(count);
				}else{
					Config.downloadEstimateTime.clearDownloadQueue();
					bFirstTime = true;
					addRouteIdToQueue();
					showStopInfo(false,mSortbyTime,0);
				}
				// A marker click sets this flag before it switches tabs, so the tab change does
				// not show the window or move the camera a second time. The flag is used up here.
				if (bAlreadyShowInfoWindow)
					bAlreadyShowInfoWindow = false;
				else{
					try{
						Marker marker = platformMarker.get(mCurrentPlateform);
						marker.showInfoWindow();
						LatLng location = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
						mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
						mLastClickedMarker = marker;
						showDirectionPlanButton();
					}catch(Exception e) {}
				}
			}else
				showStopInfo(false,mSortbyTime,index);
		}
	};
	public void showHideTab(){
		try{
			if (mShowTransferRoute==null)
				return;
			for (int i=0;i<allTabNames.size();i++){
				String transferPlatform = allTabNames.get(i).split(" ")[0];
				if (showedPlatform.contains(transferPlatform)==false)
					mTabHost.getTabWidget().getChildAt(i).setVisibility(View.GONE);
				else
					mTabHost.getTabWidget().getChildAt(i).setVisibility(View.VISIBLE);
			}
		}catch(Exception e) {}
	}
	public void writeRouteLog(String stopLocationId,String stopName){
		try{
			if (Config.cityId!=null && Config.cityId.size()>0 && stopLocationId!=null)
		    	BusQueryFacade.writeRouteLog(2,Config.cityId.get(0),Config.mSerialNo,stopName,stopLocationId,lag[0],log[0]);
		}catch(Exception e) {}
	}
	/**
	 * Converts dp to pixels with rounding, e.g. 200 dp at density 1.5 gives 300. This version
	 * applies only in transfer mode.
	 */
	public void setTransferRouteStopMapSize(int dpValue){
		try{
			if (mShowTransferRoute==null)
				return;
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = (int) (dpValue * scale + 0.5f);
			RelativeLayout llOneStopMap=(RelativeLayout) findViewById(R.id.llOneStopMap);
			ViewGroup.LayoutParams param = llOneStopMap.getLayoutParams();
			param.height = pixels;
		}catch(Exception e) {}
	}
	/**
	 * Same conversion, applied in any mode.
	 */
	public void resetTransferRouteStopMapSize(int dpValue){
		try{
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = (int) (dpValue * scale + 0.5f);
			RelativeLayout llOneStopMap=(RelativeLayout) findViewById(R.id.llOneStopMap);
			ViewGroup.LayoutParams param = llOneStopMap.getLayoutParams();
			param.height = pixels;
		}catch(Exception e) {}
	}
	/**
	 * Groups stopInfoList into lettered platforms. The key is the stop name plus "_" and the
	 * bearing, or plus the goBack value when there is no bearing. A stop less than 5 m from an
	 * already grouped stop with the same name joins that group, whatever its bearing. Groups get
	 * letters A, B, C… in order of creation, and the first stop becomes the map center.
	 */
	public void getTransferRouteStopInfo(){
		try{
			if (mShowTransferRoute==null)
				return;
			showedPlatform = new HashSet<String> ();
			transferRouteStopInfo = new HashMap<String,ArrayList<StopInfo>>();
			transferRouteStopInfoPlateform = new HashMap<String,String>();
			transferRouteCenter = null;
			for (StopInfo stopInfo:stopInfoList){
				String bearing = stopInfo.bearing();
				String loLocationId = stopInfo.name();
				if (transferRouteStopInfo.size()==0 && transferRouteCenter==null){
					transferRouteCenter = new LatLng(stopInfo.lat(), stopInfo.log());
				}
				if (bearing==null || bearing.isEmpty())
					bearing = ""+stopInfo.goBack;
				if (bearing.isEmpty()==false)
					loLocationId+="_"+bearing;
				ArrayList<StopInfo> list = null;
				boolean bFound = false;
				for (String loId:transferRouteStopInfo.keySet()){
					ArrayList<StopInfo> sList = transferRouteStopInfo.get(loId);
					for (StopInfo s1:sList){
						if (GPSDistance.GetDistance(s1.lat(), s1.log(), stopInfo.lat(), stopInfo.log())<5.0){
							if (stopInfo.name().equals(s1.name())){
								loLocationId = loId;
								bFound = true;
								break;
							}
						}
					}
					if (bFound)
						break;
				}
				list = transferRouteStopInfo.get(loLocationId);
				// With extra grouping enabled, a stop whose same-key group has a member more than
				// 15 m away goes into a separate key with "@" appended, e.g. "Main St_N" becomes
				// "Main St_N@1".
				if ((bFound==false) && Config.bEnableExtraStopGroup && list!=null){// Split another platform
					double maxDistance = -1;
					for (StopInfo s1:list){
						double distance = GPSDistance.GetDistance(s1.lat(), s1.log(), stopInfo.lat(), stopInfo.log());
						if (distance>maxDistance) maxDistance = distance;
					}
					if (maxDistance>15.0){
						String lo1[] = loLocationId.split("@");
						int platCount = 0;
						if (lo1.length>1){
							platCount = Integer.parseInt(lo1[1])+1;
							loLocationId += "@"+platCount;
						} else loLocationId += "@1";
						list = transferRouteStopInfo.get(loLocationId);
					}
				}
				
				if (list==null){
					list = new ArrayList<StopInfo>();
					// The letter comes from the group count: 0 gives "A", 1 gives "B". Past 26
					// groups it continues beyond 'Z' with '[' and later characters.
					stopInfo.transferPlatform = String.format("%c", 65+transferRouteStopInfo.size());
					showedPlatform.add(stopInfo.transferPlatform);
					list.add(stopInfo);
					transferRouteStopInfo.put(loLocationId, list);
					transferRouteStopInfoPlateform.put(stopInfo.transferPlatform, loLocationId);
				}else{
					stopInfo.transferPlatform = list.get(0).transferPlatform;
					list.add(stopInfo);
				}
			}
			for (String loLocationId:transferRouteStopInfo.keySet()){
				String bearing = null;
				// With stop direction turned off, every group gets a null bearing.
				if (Config.bShowStopDirection==false){
					transferRouteStopInfoBearing.put(loLocationId,null);
					continue;
				}
				boolean bConstantBearing = true;
				for (StopInfo stopInfo:transferRouteStopInfo.get(loLocationId)){
					String bearingChild = stopInfo.bearing();
					// A group keeps a bearing only if every member has the same one of the eight
					// compass values. Any other value or any disagreement leaves it null, so its
					// tab shows no direction.
					if ((bearingChild.equals("E") || bearingChild.equals("W") || bearingChild.equals("S") || bearingChild.equals("N") ||
							bearingChild.equals("NE") || bearingChild.equals("NW") || bearingChild.equals("SE") || bearingChild.equals("SW")) &&
							(bearing==null || bearingChild.equals(bearing))){
						bearing = bearingChild;
					}
					else{
						bConstantBearing = false; 
						break;
					}
				}
				if (bConstantBearing==false)
					bearing = null;
				transferRouteStopInfoBearing.put(loLocationId,bearing);
			}			
		}catch(Exception e) {}
	}
	/**
	 * Keeps only the letters that still have a route after filtering. Tab and marker visibility
	 * follow this set.
	 */
	public void updateShowedPlatform(){
		ArrayList<StopInfo> filterStop = ShowNearbyTransferRouteMap.filteredOutRouteByCompanyName(stopInfoList,mPassCompanyName);
		filterStop = ShowNearbyTransferRouteMap.filteredOutRoute(filterStop,mPassStopName);
		showedPlatform.clear();
		for (StopInfo stopInfo:filterStop){
			showedPlatform.add(stopInfo.transferPlatform);
		}
	}
	/**
	 * Clears the map, adds a "My Location" marker when there is one, then one marker per visible
	 * platform with its letter as snippet.
	 */
	public void makeStopMarker(GoogleMap mMap){
		try{
			if (transferRouteStopInfo==null || transferRouteStopInfo.size()==0)
				return;
			platformMarker.clear();
			markerStopNameMap = new HashMap<String,String>();
			this.mMap.clear();
			LatLng myLocation = null;
			// Focus coordinates of 0 mean none. Current-location or stop-map mode overrides them
			// with index 0 as my location and index 1 as the center.
			if (mFocusLat!=0 && mFocusLog!=0){ // focus on current location
				myLocation = new LatLng(mFocusLat, mFocusLog);
				transferRouteCenter = myLocation;
			}
			if (mShowCurrentLocation || mShowStopLocationMap)
				if (lag.length>1 && log.length>1){
					myLocation = new LatLng(lag[0],
							log[0]);
					transferRouteCenter = new LatLng(lag[1],
							log[1]);
				}
			// add my current location
			if (myLocation!=null){
				mCurrentLocation = new LatLng(myLocation.latitude, myLocation.longitude);
				String strName = Translation.translation(mLanguage, "目前位置", "My Location");
				MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(myLocation.latitude, myLocation.longitude));
				IconGenerator tc = new IconGenerator(mContext);
				tc.setStyle(3);
				tc.setContentPadding(2,0,2,0);
				tc.setTextSize(10);
				Bitmap bm = tc.makeIcon(strName);
				marker.icon(BitmapDescriptorFactory.fromBitmap(bm));
				marker.title("");
				marker.snippet("");
				mMap.addMarker(marker);
			}
			boolean bSinglePlatform = false;
			// With a single platform, the walking-plan button is offered for it at once.
			if (transferRouteStopInfo.keySet().size()==1)
				bSinglePlatform = true;
			for (String locationId:transferRouteStopInfo.keySet()){
				ArrayList<StopInfo> list = transferRouteStopInfo.get(locationId);
				String stopName = list.get(0).name();
				double lat = list.get(0).lat(),log=list.get(0).log();
				String transferPlatform = list.get(0).transferPlatform;
				if (showedPlatform.contains(transferPlatform)==false)
					continue;
				MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(lat, log));
				IconGenerator tc = new IconGenerator(mContext);
				if (mShowStopLocationMap==false && transferPlatform.equals("A") && mFocusLat==0 && mFocusLog==0)
					tc.setStyle(6);	
				else
					tc.setStyle(5);
				tc.setContentPadding(2,0,2,0);
				tc.setTextSize(12);
				Bitmap bm = tc.makeIcon(transferPlatform,stopName);
				 
				marker.icon(BitmapDescriptorFactory.fromBitmap(bm));
				marker.title("");
				marker.snippet(transferPlatform);
				Marker marker1 = mMap.addMarker(marker);
				platformMarker.put(transferPlatform,marker1);
				markerStopNameMap.put(transferPlatform,stopName);
				if (bSinglePlatform){
					mLastClickedMarker = marker1;
					showDirectionPlanButton();
				}
			}
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {		        
			@Override
		        public boolean onMarkerClick(Marker clickMarker) {
		            if (clickMarker != null) {
		            	bAlreadyShowInfoWindow = true;
		            	try{		            		
			            	// The snippet letter becomes the tab index, e.g. "C" gives 2. This
			            	// assumes tab i belongs to letter 'A'+i. The "My Location" marker has
			            	// an empty snippet, so charAt throws and the click does nothing.
			            	int platformId = Character.valueOf(clickMarker.getSnippet().charAt(0)) -65;
			            	if (platformId>=0){
			            		mTabHost.setCurrentTab(platformId);
			            		scrollToCurrentTab();
			            	}
			            	clickMarker.showInfoWindow();
			            	// Moving to the camera's own target leaves the view where it is.
			            	LatLng location = ShowOneStopActivity.this.mMap.getCameraPosition().target;
			            	ShowOneStopActivity.this.mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
			            	mLastClickedMarker = clickMarker;
			            	showDirectionPlanButton();
		            	}catch(Exception e) {}
		            }
		            // Returning true stops the map's default marker handling; the info window is
		            // shown by hand above.
		            return true;
		        }
		    });
			try{
				mMap.setInfoWindowAdapter(adapterInfoWindow);
			}catch(Exception e) {}
			if (transferRouteCenter!=null){
				// The circle is drawn only for a non-zero radius, in metres.
				float zoom = 17;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, zoom));
				if (mRadius!=0)
					drawCircle(mMap,transferRouteCenter,mRadius);
			}
		}catch(Exception e) {}
	}
	/**
	 * The same layout is used for every marker. getInfoContents is not called while getInfoWindow
	 * returns a view.
	 */
	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
        	View contentsView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_infowindownearstop, null);
            return contentsView;
        }
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };
	public void drawCircle(GoogleMap mMap,LatLng transferRouteCenter,double radius){
		try{
    	 	CircleOptions opt = new CircleOptions();
    	 	opt.center(transferRouteCenter);
    	 	opt.radius(radius); 
    	 	opt.strokeColor(-7829368);
    	 	opt.fillColor(0);
    	 	opt.strokeWidth(1.0f);
    	 	mMap.addCircle(opt);
		}catch(Exception e) {}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		makeStopMarker(mMap);
	}
	public void scrollToCurrentTab(){
		View tabView = mTabHost.getCurrentTabView();
		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.svNearby);
		// Centers the tab, e.g. left 300, view width 400, tab 100 gives offset 150.
		int offset = tabView.getLeft() - (hsv.getWidth() - tabView.getWidth()) / 2;
		hsv.smoothScrollTo(offset, 0);
	}
	public void showMapSearch(){
		try{
			Intent intent = new Intent(mContext,MainNearStopActivity.class);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", latStop);
			intent.putExtra("logitude", logStop);
			if (mStopName!=null)
				intent.putExtra("address",
						mStopName);
			intent.putExtra("fromStation", "FROMSTATION");
			startActivity(intent);
		}catch(Exception e) {}
	}
	public void routeFilter(){
		try{
			// This instance is never started as an activity; it only runs searchStop with this
			// activity's context.
			MainNearStopActivity mainActivity = new MainNearStopActivity();
			mainActivity.activity = this.mActivity;
			mainActivity.context = this.mContext;
			mainActivity.mLanguage = this.mLanguage;
			mainActivity.searchStop(0,this,null, stopInfoList);		
		}catch(Exception e) {}
	}
	/**
	 * value is "company::stop" or just "stop". A literal "null" clears a part, and "ALL" clears
	 * the company. showedPlatform is updated before the markers and tabs that read it.
	 */
	public void clickStop(String value){
		try{
			String compoentsList[] = value.split("::");
			if (compoentsList.length==1){
				mPassCompanyName = null;
				mPassStopName = value;
			}
			else{
				mPassCompanyName = compoentsList[0];
				mPassStopName = compoentsList[1];
			}
			if (mPassStopName.equals("null"))
				mPassStopName = null;
			if (mPassCompanyName!=null && (mPassCompanyName.equals("null") || mPassCompanyName.equals("ALL")))
				mPassCompanyName = null;
			
			int index = mTabHost.getCurrentTab();
			updateShowedPlatform();
        	makeStopMarker(mMap);
            showStopInfo(false,mSortbyTime,index);
            showHideTab();
		}catch(Exception e) {}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Request 99 is speech input; the first result is used and saved as a recent query.
		if (requestCode == 99 && resultCode == RESULT_OK) {
            ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (text!=null && text.size()!=0){
            	String value = text.get(0);
            	ArrayList<String> recentQueryName = RecentSearchStop.readRecentQuery();
    			RecentSearchStop.addRecentQuery(recentQueryName,value);
    			clickStop(value);
            }
        }
	}
	/**
	 * Slot 0 counts visits, and the hint appears only when the stored count is 2, e.g. "2" is
	 * rewritten as "3" and the hint shows. Non-numeric text stops it without writing.
	 */
	public void showFilterNearStopHint(){
		try{
    		String mode = RecentFilterNearStopHint.readRecentMode(0);
			int count = 0;
			if (mode==null)
				mode = "0";
			else
				count = Integer.parseInt(mode);
			RecentFilterNearStopHint.writeRecentMode((count+1)+"",0);
			if (count!=2) return;
    		String defaultMsg = Translation.translation(mLanguage, "點右上角<font color=\"#ff0000\">搜尋目的地路線</font>功能可進一步找出有經過您要前往的<font color=\"#ff0000\">目的地的公車路線</font>。","Click on the route filter function to show bus routes passing through your destination stop.");
    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);						
			LayoutInflater inflater = getLayoutInflater();
			builder.setCancelable(false);
			
			View dialoglayout = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialoglayout);
			
			TextView tvAdaptorConfigm = (TextView) dialoglayout.findViewById(R.id.tvAdaptorConfirmText);
			tvAdaptorConfigm.setText(Html.fromHtml(defaultMsg));
			CheckBox cbConfigm = (CheckBox) dialoglayout.findViewById(R.id.cbAdaptorConfigm);
			Button btnConfirm = (Button) dialoglayout.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "瞭解了","OK"));
			btnConfirm.setTag(cbConfigm);
			cbConfigm.setChecked(true);
			cbConfigm.setVisibility(View.GONE);
		  	try{
				if (Config.notificationHintPicture!=null){
					String hintPicPath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("routefilter"),mLanguage);
					if (hintPicPath!=null){
						LinearLayout llConfirmDialog = (LinearLayout)dialoglayout.findViewById(R.id.llConfirmDialogWebView);
						llConfirmDialog.setVisibility(View.VISIBLE);
			    		WebView wvConfirmDialog = (WebView)dialoglayout.findViewById(R.id.wvConfirmDialog);
			    		ShowDetailInfo.showWebView(wvConfirmDialog,hintPicPath);
					}
		    	}
		 	}catch(Exception e) {}
	
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialogHint is shared with showOnTouchHint; this dismisses the dialog stored
					// last.
					dialogHint.dismiss();
				}
			});
			View dialogTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView) dialogTitle.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "溫馨提示 - 篩選公車路線", "Hint - Bus route filter"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(dialogTitle);
			dialogHint = builder.show();
		}catch(Exception e) {}
	}
	public void showExpandMode(){
		try{
			if (mExpandMode==1){
				mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collapse482, 0, 0);
  				mExpandModeView.setText(Translation.translation(mLanguage, "縮小","S"));
  				mExpandModeRestore.setVisibility(View.GONE);
  			}else if (mExpandMode == 2){
  				mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.expand482, 0, 0);
  				mExpandModeView.setText(Translation.translation(mLanguage, "還原","N"));
  				mExpandModeRestore.setVisibility(View.VISIBLE);
  			}else{
  				mExpandModeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.expand482, 0, 0);
  				String mode = RecentFilterNearStopHint.readRecentMode(74);
  				if (mode==null)
  					mExpandModeView.setText(Translation.translation(mLanguage, "調整\n高度","Adjust\nHeight"));
  				else
  					mExpandModeView.setText(Translation.translation(mLanguage, "高度","Height"));
  				mExpandModeRestore.setVisibility(View.GONE);
  			}
		}catch(Exception e) {}
	}
	View.OnClickListener clickExpandButton= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try{
	        	// Cycles 0→1→2→0. Mode 0 uses the default height, 1 adds 140 dp (170 becomes 310),
	        	// and 2 sets the height to 0.
	        	mExpandMode = (mExpandMode+1)%3;
	  			showExpandMode();
	  			int height = 0;
	  			if (mExpandMode==0) height = defaultMapHeight;
	  			else if (mExpandMode ==1) height = defaultMapHeight+140;
	  			if (mShowTransferRouteSrc==null)
	  				resetTransferRouteStopMapSize(height);
	  			else
	  				setTransferRouteStopMapSize(height);
	  			int index = mTabHost.getCurrentTab();
	  			showStopInfo(true,mSortbyTime,index);
        	}catch(Exception e) {}
        }
	};
	/**
	 * Slot 53 counts showings. The hint shows while the count is at most 10. A long-press or
	 * closing the hint writes 9999, which ends it.
	 */
	public void setShowLongClickHint(){
		try{
			bShowLongClickHint = false;
			String mode = RecentFilterNearStopHint.readRecentMode(53);
			if (mode==null){
				mode="1";
				RecentFilterNearStopHint.writeRecentMode("1",53);
			}
			int num = Integer.parseInt(mode);
			if (num>10) return;
			bShowLongClickHint = true;
			if (num>150) return;
			RecentFilterNearStopHint.writeRecentMode((num+1)+"",53);
		}catch(Exception e) {}
	}
	AdapterView.OnItemLongClickListener longClickStopInfo = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			try{
				RecentFilterNearStopHint.writeRecentMode("9999",53);
				StopInfo stopInfoSelect1 = (StopInfo)parent.getItemAtPosition(position);
	   			OnStopSchedule onStopSchedule = new OnStopSchedule(mActivity,mContext,mLanguage);
	   			onStopSchedule.viewStopSchedule(stopInfoSelect1);
			}catch(Exception e) {}
			return true;

		}
	};
	public void selectSortingType(){
		try{
			ArrayList<String> list1 = new ArrayList<String>(Arrays.asList("依到站時間排序","依路線排序"));
			if (mLanguage.toLowerCase().contains("en"))
				list1 = new ArrayList<String>(Arrays.asList("Sort By Arrival Time","Sort by route name"));
			int imageIds[]={8,6};
			ArrivalTimeActivity.addUnicodeIcon(imageIds, list1);
			String titleMsg= Translation.translation(mLanguage,"請選擇排序方式","Select sorting type");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			final AdaptorStopScheduleChoiceOne adapter=new AdaptorStopScheduleChoiceOne(this,mContext,list1,mLanguage);
			int position = mSortbyTime?0:1;
			adapter.setSelectedIndex(position);
			View dialoglayout = getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialoglayout);
			ListView list = (ListView) dialoglayout.findViewById(R.id.lvStopScheduleArrivalTimeList);
			list.setAdapter(adapter);
			list.setOnItemClickListener(clickSelectSortingType);
			View dialogTitle = this.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout customDialogTitle = (LinearLayout)dialogTitle.findViewById(R.id.layoutCustomDialogTitle);
			customDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
			
			TextView tvTitle = (TextView) dialogTitle.findViewById(R.id.tvCustomTitle);
			
			tvTitle.setText(titleMsg);
			builder.setCustomTitle(dialogTitle);
			dialogSortingType = builder.show();
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogSortingType.dismiss();
				}
			});
		}catch(Exception e) {}
	}
	AdapterView.OnItemClickListener clickSelectSortingType = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View itemClicked, int position,long id) {
        	dialogSortingType.dismiss();
        	// Position 0 means arrival time, matching the option order; the choice is saved to
        	// slot 21.
        	mSortbyTime = position==0?true:false;
			RecentFilterNearStopHint.writeRecentMode(mSortbyTime?"1":"0",21);
			int index = mTabHost.getCurrentTab();
			showStopInfo(false,mSortbyTime,index);
			try{
				int count = 0;
				boolean bFound = false;
				// This is the activity's AdaptorNearStop field. When it is null, no scrolling
				// happens.
				for (StopInfo stopInfo:adapter.getStopInfoList()){
					if (stopInfo.transferPlatform.equals(mCurrentPlateform)){						
						bFound = true;
						break;
					}
					count++;
				}
				if (bFound==false)
					count = -1;
				if (count!=-1)
					 lv.setSelection(count);
			}catch(Exception e) {}
        }
	};
	/**
	 * Removes routes whose first three characters are in filterOutCity. The list is changed in
	 * place and also returned. --i keeps the index on the element that shifted down. Null input is
	 * returned unchanged.
	 */
	public ArrayList<StopInfo> filterOutCityRoute(ArrayList<StopInfo> stopInfoList,HashSet<String> filterOutCity){
		if (filterOutCity==null || stopInfoList == null)
			return stopInfoList;
		try{
			for (int i=0;i<stopInfoList.size();i++){
				StopInfo stopInfo = stopInfoList.get(i);
				if (filterOutCity.contains(stopInfo.routeId.substring(0, 3))){
					stopInfoList.remove(i);
					--i;
				}
			}
		}catch(Exception e){}
		return stopInfoList;
	}
	public void removeDuplicateStop(ArrayList<StopInfo> stopInfoList){
	}
	public void showOnTouchHint(){
    	try{
    		String mode = RecentFilterNearStopHint.readRecentMode(74);
    		// Slot 74 is written before the check, so this hint appears once ever. The expand
    		// label also shortens after that.
    		RecentFilterNearStopHint.writeRecentMode("1",74);
    		if (mode!=null)
    			return;
			String hintMsg = Translation.translation(mLanguage,"拖拉此處圖示可調整地圖高度","Drag and drop this icon to adjust map height.");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);						
			LayoutInflater inflater = mActivity.getLayoutInflater();
			builder.setCancelable(false);			
			View dialoglayout = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialoglayout);			
			TextView tvAdaptorConfigm = (TextView) dialoglayout.findViewById(R.id.tvAdaptorConfirmText);
			tvAdaptorConfigm.setText(hintMsg);
			CheckBox cbConfigm = (CheckBox) dialoglayout.findViewById(R.id.cbAdaptorConfigm);
			Button btnConfirm = (Button) dialoglayout.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "瞭解了","OK"));
			cbConfigm.setVisibility(View.GONE);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHint.dismiss();
				}
			});
			View dialogTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle = (TextView) dialogTitle.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage, "溫馨提示 - 調整地圖高度", "Hint - Adjust map height"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(dialogTitle);
			dialogHint = builder.show();
		}catch(Exception e) {}
	}
	/**
	 * Needs both a known current location and a chosen marker.
	 */
	public void showDirectionPlanButton(){
		if (mCurrentLocation!=null && mLastClickedMarker!=null){
			mDirectionPlan.setVisibility(View.VISIBLE);
			mDirectionPlan.setOnClickListener(clickDirectionPlan);
		}else
			mDirectionPlan.setVisibility(View.GONE);
	}
	View.OnClickListener clickDirectionPlan= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try{
        		if (mLastClickedMarker!=null && mCurrentLocation!=null){
        			LatLng markerLatLon = mLastClickedMarker.getPosition();
        			String markerPlatform = mLastClickedMarker.getSnippet();
        			// The stop name is looked up by platform letter, falling back to the letter
        			// itself.
        			String markerStopName = markerStopNameMap!=null?(markerStopNameMap.get(markerPlatform)):null;
        			if (markerStopName==null){
        				markerStopName = markerPlatform;
        			}
        			ShowStopWalkPath showStopWalkPath = new ShowStopWalkPath();
        			showStopWalkPath.processWalkPath(mContext,mActivity,markerStopName, mCurrentLocation.latitude, mCurrentLocation.longitude,
        					markerLatLon.latitude, markerLatLon.longitude, mLanguage);
        		}
        	}catch(Exception e) {}
        }
	};
}
