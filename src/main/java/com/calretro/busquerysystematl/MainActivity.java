package com.calretro.busquerysystematl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentRewardAds;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

// Main activity: shows the main screen labels, icons and menus, and switches the app language.
@SuppressWarnings("deprecation")
@SuppressLint({ "ShowToast", "DefaultLocale" })
public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	// Set in onCreate. Static helpers and other classes reach the activity through these.
	static Context context = null;
	static Activity activity = null;	
	
	private GoogleApiClient mGoogleApiClient;
	private ConsentInformation consentInformation;

	LinearLayout llFavoriteStop = null;
	public static final String TITLE = "Title";
	public static final String COPYRIGHT = "CopyRightD";
	public static final String ADDRESS = "address";
	public static final String SHORTADDRESS = "ShortAddress";
	public static final String QUERY = "query";
	public static final String AUTOCOMPLETE = "AutoComplete";
	public static final String ROUTENAME = "RouteName";
	public static final String DEDICATETRAINSTATION = "DedicateStation";
	public static final String DEDICATETRAINDATE = "DedicateDate";
	public static final String SCHEDULE = "Schedule";
	public static final String LANGUAGE = "Language";
	public static final String RADIUS = "RADIUS";
	public static final String ROUTEID = "ROUTEID";
	public static final String HIGHLIGHTSTOPLOCATIONID = "HIGHLIGHTSTOPLO";
	public static final String SECONDHIGHLIGHTSTOP = "SecondHighlighStop";
	public static final String ALTERNATIVE = "ALTERNATIVE";
	public static final String FAVORITETRAIN = "FAVORITETRAIN";	
	
	public static final String FROMSTATION = "fromStation";
	public static final String TOSTATION = "toStation";
	public static final String SHOWCOLOR = "ShowColor";
	public static final String SHOWINSTRUCTION = "showInstruction";
	public static final String SHOWONMAP = "ShowOnMap";
	public static final String LAGITUDE = "lagitude";
	public static final String LOGITUDE = "logitude";
	public static final String PLACELAGITUDE = "placelagitude";
	public static final String PLACELOGITUDE = "placelogitude";
	public static final String QUERYTYPE = "querytype";
	public static final String TRAILTYPE = "TRAILTYPE";
	public static final String SPEECHINPUT = "speechinput";
	public final static String SHOWWIDGETALERTMESSAGE = "ShowWidgetAlert";
	public final static String SHOWFAVORITESTOP = "ShowFavoriteStop";
	public static final String UTF8_BOM = "\uFEFF"; // UTF-8 byte order mark
	public static final int MENUID_USAGE = 9993;
	public static String mAddress="";
	public static boolean mUseSimulatedMyLocation=false;
	public static double simulatedLat;
	public static double simulatedLog;
	private static boolean bNewVersion = false;
    // Base menu id for city groups. This id minus 1 is the group submenu itself.
    static int ConfigGroupItemStartId=8888;

	public static final int RESULT_SPEECH = 1;
	public static final int RESULT_INTRODUCTION = 2;
	public static final int RESULT_ROUTESTOP = 4;
	public static final int RESULT_ROUTELIST = 5;
	private GPSTracker gps = null;
	private boolean gpsInitialized = false;
	public boolean bSpeedCameraDetectionOpen = false;
	static ArrayList<ConfigGroup>   configGroups = null;
	private long lastGetGPSTime = 0;
	private String mLanguage = "Zh_tw";
	private TextView tvAddress;
	private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
	private boolean enableShowFavoriteStopOnMainScreen = true;
	private MainFavoriteStop mainFavoriteStop = null;
	private boolean onCreateFlag = true;
	private boolean bBusyCheckAndDownload = false;
	private static Menu mMenu = null;
	int mFavoriteStopGroupIndex = 0; 
	boolean bShowFavoriteStopOnRouteIcon = false;
	NearbyPOI nearbyPOI=null;
	int IPAGE = 30;
	boolean mAdsShowed=false;
	boolean mEarlyShowAds=false;
	static Dialog dialogHint;
	// City ids that get the sub-function bar on the main screen
	String gtfsHasSubMainFunction = "psb,clb,inp,mds,can,seq,ade," +
			"mwk,stl,stb,jta,mmi,den,syd," +
			"pt2,rom,sde,dbn,ny2,oc2";
	public static double longitude = 0;
	public static double latitude = 0;
	boolean isNearbyAttraction=false;


	public final int MENUID_SHOWCONSENTFORM = 9999;
	public final int MENUID_SHOWWIDGETTOOL = 9995;

	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

	public boolean bResetForm= false;

	View.OnClickListener clickNearBus = new View.OnClickListener() {
		public void onClick(View v) {
			doClickJob(0);
		}
	};
	View.OnClickListener clickNearStop = new View.OnClickListener() {
		public void onClick(View v) {
			doClickJob(1);
		}
	};

	
	View.OnClickListener clickMyLocation = new View.OnClickListener() {		
		public void onClick(View v) {
		    reGetGPSNow();			
		}
	};
	
	View.OnClickListener clickTRA = new View.OnClickListener() {	
		public void onClick(View v) {
			doClickTrainScheduleJob("TRA");
		}
	};
	
	View.OnClickListener clickHSR = new View.OnClickListener() {	
		public void onClick(View v) {
			doClickTrainScheduleJob("THSR");
		}
	};

	View.OnClickListener clickStopMap = new View.OnClickListener() {		
		public void onClick(View v) {
			doClickJob(4);			
		}
	};
	View.OnClickListener clickLocationRoute = new View.OnClickListener() {		
		public void onClick(View v) {
			doClickJob(23);			
		}
	};
	View.OnClickListener clickSpecialPlan = new View.OnClickListener() {		
		public void onClick(View v) {
			doClickJob(24);			
		}
	};	
	View.OnClickListener clickRouteInput = new View.OnClickListener() {	
		public void onClick(View v) {
			doClickJob(2);						
		}
	};
	View.OnClickListener clickExit = new View.OnClickListener() {	
		public void onClick(View v) {
			askForRating();
		}
	};

	static View mView;
	
	TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            try{
                int tab =mTabHost.getCurrentTab();
                // The hidden placeholder tab sits at index allTabNames.size(), so this bounds
                // check ignores it. Any tab index past the end is ignored too.
                if(tab<0 || tab>=allTabNames.size())
                    return ;
                ArrayList<FavoriteStop.FavoriteStopFolderInfo> sfolder;
                int trainTabIndex=0,hsrTabIndex=0;
                sfolder= FavoriteStop.getFolder();
                // Tab layout: 0 is "All", 1..n are the n folders, n+1 is TRA and n+2 is THSR. For
                // example, 3 folders put TRA at 4 and THSR at 5. Only the "any" city has train
                // tabs. For any other city n+1 is the hidden tab, which the bounds check above has
                // already rejected.
                trainTabIndex=sfolder.size()+1;
                hsrTabIndex=sfolder.size()+2;
                ArrayList<String> hashMapTra = new ArrayList<String>();
                ArrayList<ConfigGroupChildItem> favoriteStopListTra = new ArrayList<ConfigGroupChildItem>();

                if(tab==0) {
                    FavoriteStop.readFavoriteStop();
                    boolean bEng = false;
                    if(mLanguage.toLowerCase().startsWith("en")) {
                        bEng = true;

                    }

                }
                else if(tab==trainTabIndex) {

                    hashMapTra=FavoriteTrain.getFavoriteStopList(mLanguage, "TRA");
                    Translation.translation(mLanguage,"台鐵", "TRA");
                }
                else if(tab==hsrTabIndex) {

                    hashMapTra =FavoriteTrain.getFavoriteStopList(mLanguage, "THSR");
                    Translation.translation(mLanguage,"高鐵", "THSR");
                }
                else{

                    // Folder tabs are offset by one because tab 0 is "All". Tab 2 reads folder
                    // index 1.
                    FavoriteStop.readFavoriteStop(sfolder.get(tab-1).getFolder());
                    if(mLanguage.toLowerCase().startsWith("en")) {
                        String titleName=sfolder.get(tab-1).getEnglish();

                    }
                    else{
                        String titleName=sfolder.get(tab-1).getChinese();

                    }
                }
                // showFavoriteStop passes this index to ArrivalTimeActivity, so it must be set
                // before the job below runs.
                mFavoriteStopGroupIndex=tab;
                if(tab==hsrTabIndex || tab==trainTabIndex)
                    doClickTrainScheduleJob("FAVORITETRAIN");
                else
                    doClickJob(3);

            } catch (Exception e) {
            }
        }
    };

	View.OnClickListener clickMainSubFuncTra = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(0);
		}
	};
	View.OnClickListener clickMainSubFuncThsr = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(1);
		}
	};
	View.OnClickListener clickMainSubFuncAir = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(2);
		}
	};
	View.OnClickListener clickMainSubFuncBike = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(3);
		}
	};
	View.OnClickListener clickMainSubFuncMask = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(10);
		}
	};
	View.OnClickListener clickMainSubFuncDirection = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(4);
		}
	};
	View.OnClickListener clickMainSubFuncTraffic = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(5);
		}
	};
	View.OnClickListener clickMainSubFuncSearchOnMap = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(6);
		}
	};
	
	View.OnClickListener clickMainSubFuncFavoriteStop = new View.OnClickListener() {
		public void onClick(View v) {
			doClickJob(3);
		}
	};
	View.OnClickListener clickMainSubFuncHKTraffic = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(7);
		}
	};
	View.OnClickListener clickMainSubFuncBusMap = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(8);
		}
	};
	View.OnClickListener clickMainSubFuncCancel = new View.OnClickListener() {
		public void onClick(View v) {
			askForRating();
		}
	};
	View.OnClickListener clickMainSubFuncRemoveAds = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(11);
		}
	};
	View.OnClickListener clickMainSubFuncTaxiStand = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(9);
		}
	};
	View.OnClickListener clickMainSubFuncWeather = new View.OnClickListener() {
		public void onClick(View v) {
			clickMainSubFunc(12);
		}
	};

	// 1999 marks the entry that opens doClickJob(25) instead of a nearby POI map
	int[] nearbyFuncIndex = {NearbyTypes.nearbyAttractionIndex, NearbyTypes.nearbyScenicSpotIndex,
			NearbyTypes.nearbyHotelIndex, NearbyTypes.nearbyRestaurantIndex, NearbyTypes.taxiIndex, 1999};
	// Parallel to nearbyFuncIndex. Entry i is the icon for function i, so both arrays must keep
	// the same order and length.
	int[] nearbyIcon = {R.drawable.forest64, R.drawable.nearby64, R.drawable.hotel64, R.drawable.food64,
			R.drawable.taxi64, R.drawable.car64};

	// Closes the attraction list before opening the chosen function.
	AdapterView.OnItemClickListener clickSelectedAttraction = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				// position maps straight into nearbyFuncIndex. The 1999 entry is the only one the
				// menu can leave out, so it must stay last or later positions would shift.
				int funcIndex = nearbyFuncIndex[position];
				dialogArrivalTimeList.dismiss();
				if (funcIndex == 1999) {
					doClickJob(25);
				} else {
					ShowDetailInfo.showNearbyInfoOnMap(context, funcIndex, mLanguage,
							Translation.translation(mLanguage, "目前位置", "MyLocation"),
							latitude, longitude, 10000,
							Translation.translation(mLanguage, "移動或縮放地圖再點選一個景點",
									"Scale or move the map and select a POI"));
				}
			} catch (Exception e) {
			}
		}
	};


	public Dialog dialogXiaoMi = null;


	Object uiObject = null;

	ArrayList<String> allTabNames;
	RewardAdsDialog rewardAdsDialog;
	Dialog dialogArrivalTimeList;
	ProgressDialog barProgressDialog;
	TabHost mTabHost;

    // Runs showADS ahead of GPS setup when mEarlyShowAds is set. The hop to the UI thread is
    // needed because TimerTask runs on the timer thread.
    public class earlyTimerAds extends TimerTask
    {
        @Override
        public void run()
        {
            MainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.this.showADS();
                }
            });
        }
    }

    // Runs the normal ad and GPS startup 50 ms after onCreate, on the UI thread.
    public class timerAds extends TimerTask
    {
        @Override
        public void run()
        {
            MainActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MainActivity.this.initialGPSandAds();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        context = this;
        activity = this;
        bResetForm = false;
        
        // Start the consent request first. Click jobs are refused until consentInformation exists.
        requestForm();
        
		try
		{
	    	// Requests the latest maps renderer. A failure is ignored, and maps then fall back to
	    	// their default renderer.
	    	MapsInitializer.initialize(this.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
		} catch (Exception ex) {}	
              
        bBusyCheckAndDownload = false;       
         
        uiObject = new Object();
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55aabb")));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        HMAC_SHA1.init();
        Config.resetConfigParameter(true);

        Config.bReDownloadDBCompleted = false;
        Config.enableAPI(null);
        DBResource.readConfig(context, false);       
        readCityGroupFile();
	    ShowDetailInfo.preConfig(context);

        try
	    {
	        Config.pName = this.getPackageName();
	        PrepareDataFacade.setPName(Config.pName);
	        RecentHpt.setHpt(); 
	        
	        if (mEarlyShowAds)
	        {    	     
		        Timer timer = new Timer();        
		        timer.schedule(new earlyTimerAds(), 50);
	        }
	    } catch (Exception ex){};

        nearbyPOI = null;
        // When the first main DB entry is "nearby", NearbyPOI owns the screen, and most later
        // setup is skipped through nearbyPOI != null checks.
        if ((Config.dbMainFile != null) && (Config.dbMainFile.size() > 0))
        {
        	if (Config.dbMainFile.get(0).equals("nearby"))
        	{
  	    	    nearbyPOI = new NearbyPOI();
	    	    nearbyPOI.setupLayout(this, this);
        	}
        }      
        isNearbyAttraction = false;
        if (Config.rootFolder.equals("NearbyAttraction"))
            isNearbyAttraction = true;

        LinearLayout llMainNearby = (LinearLayout)findViewById(R.id.layoutMainNearby);
        LinearLayout llMainTop = (LinearLayout)findViewById(R.id.layoutMainTop);
        if (isNearbyAttraction)
        {
        	llMainNearby.setVisibility(View.VISIBLE);
        	llMainTop.setVisibility(View.GONE);
        }
        else
        {
        	llMainNearby.setVisibility(View.GONE);
        	llMainTop.setVisibility(View.VISIBLE);
        }

        if (nearbyPOI == null)
        {        	
            LinearLayout llMainBusRoute = (LinearLayout)findViewById(R.id.layoutMainBusRoute);
            if ((Config.cityId != null) && (Config.cityId.size() > 0) && (Config.cityId.get(0).equals("hkb")))
            {
                llMainBusRoute.setOnClickListener(clickMainSubFuncSearchOnMap);
            }
            else if (isNearbyAttraction)
                llMainBusRoute.setOnClickListener(clickMainSubFuncTraffic);
            else
                llMainBusRoute.setOnClickListener(clickRouteInput);

            ImageView iv = (ImageView)findViewById(R.id.imgMainScreenFavoriteStopHint);
            iv.setVisibility(View.GONE);
            iv = (ImageView)findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
            iv.setVisibility(View.GONE);
            
            String city = "";  
            LinearLayout llMainNearBus = (LinearLayout)findViewById(R.id.layoutMainNearBus);
            
            llFavoriteStop = (LinearLayout)findViewById(R.id.llMainScreenFavoriteStop);
            llFavoriteStop.setVisibility(View.GONE);          
            LinearLayout llRouteFavoriteStop = (LinearLayout)findViewById(R.id.llMainScreenRouteFavoriteStop);
            llRouteFavoriteStop.setVisibility(View.GONE);
            
            if ((Config.cityId != null) && (Config.cityId.size() > 0))
            {
                city = Config.cityId.get(0); 
            }
    
            // For "any" the two main buttons open train timetables, and favourites move to the
            // route panel.
            if (city.equals("any"))       
            {
                llMainNearBus.setOnClickListener(clickTRA);
                llFavoriteStop = llRouteFavoriteStop;
            }
            else if (city.equals("hkb"))
                llMainNearBus.setOnClickListener(clickRouteInput);
            else            
                llMainNearBus.setOnClickListener(clickNearBus);
            // Whichever branch ran, this flag moves the favourite list to the route panel.
            if (bShowFavoriteStopOnRouteIcon)
                llFavoriteStop = llRouteFavoriteStop;          
    
            LinearLayout llMainNearStop = (LinearLayout)findViewById(R.id.layoutMainNearStop);
            
            if (city.equals("any"))       
            {
                llMainNearStop.setOnClickListener(clickHSR);
                enableShowFavoriteStopOnMainScreen = false;              
            }            
            else if (city.equals("kee") || city.equals("tpe") || city.equals("tao") ||
                city.equals("tch") || city.equals("tan") || city.equals("ksn") || city.equals("yil") || city.equals("kin") ||
                city.equals("int") || city.equals("hsn") || city.equals("twn") || city.equals("sin"))
            {
                llMainNearStop.setOnClickListener(clickNearStop);                     
                enableShowFavoriteStopOnMainScreen = true; 
            }
            else
            {
                llMainNearStop.setOnClickListener(clickNearStop);                           
                enableShowFavoriteStopOnMainScreen = false;              
            }  

            // A saved mode overrides the city default
            String favList = RecentFilterNearStopHint.readRecentMode(28); 
            
            // Only "1" or "0" in slot 28 overrides the city default. Any other value keeps it.
            // dontshowfavoritestoponmain writes "0", and it takes effect only on the next
            // onCreate.
            if (favList != null)
            {
                if (favList.equals("1"))
                    enableShowFavoriteStopOnMainScreen = true;
                else if (favList.equals("0"))
                    enableShowFavoriteStopOnMainScreen = false;                       
            }   
         
            LinearLayout llMainLocateRoute = (LinearLayout)findViewById(R.id.layoutMainLocateRoute);            
            try 
            {
                if (!Config.isSupportMainScreenNearbySight())
                    llMainLocateRoute.setOnClickListener(clickStopMap);
                else
                    llMainLocateRoute.setOnClickListener(clickLocationRoute);
            } catch(Exception ex)
            {
            }
        }
  
        if (isNearbyAttraction)
        {
            LinearLayout llMainNearbyTrain = (LinearLayout)findViewById(R.id.layoutMainNearbyTrain);
            llMainNearbyTrain.setOnClickListener(clickMainSubFuncTra);
    
            LinearLayout llMainNearbyThsr = (LinearLayout)findViewById(R.id.layoutMainNearbyThsr);
            llMainNearbyThsr.setOnClickListener(clickMainSubFuncThsr);
    
            LinearLayout llMainNearbyAirline = (LinearLayout)findViewById(R.id.layoutMainNearbyAirline);
            llMainNearbyAirline.setOnClickListener(clickRouteInput);
            
            LinearLayout llMainNearbyBike = (LinearLayout)findViewById(R.id.layoutMainNearbyBike);	
            llMainNearbyBike.setOnClickListener(clickMainSubFuncBike);
            
            LinearLayout llMainNearbyStopMap = (LinearLayout)findViewById(R.id.layoutMainNearbyStopMap);	
            llMainNearbyStopMap.setOnClickListener(clickMainSubFuncSearchOnMap);
            
            LinearLayout llMainNearbyFavoriteStop = (LinearLayout)findViewById(R.id.layoutMainNearbyFavoriteStop);	
            llMainNearbyFavoriteStop.setOnClickListener(clickMainSubFuncFavoriteStop);
        }

        // The language must be known before showMainScreen, setupSubFunction and getTitleString,
        // since all of them branch on it.
        mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this);        
       	PrepareDataHelper.setSGLanguage(mLanguage);
        PrepareDataFacade.setHKRealtimeLanguage(mLanguage);
        if (nearbyPOI != null)
        	nearbyPOI.setupLanguage(mLanguage);
        FontFace.init(context, mLanguage);

        showMainScreen();

        setupSubFunction();

        String title = getTitleString();
        getActionBar().setTitle(Translation.translation(title));
        
        tvAddress = (TextView)findViewById(R.id.tvAddress);
        tvAddress.setOnClickListener(clickMyLocation);
        tvAddress.setText("定位中");
        simulatedMyLocation();
        initial();
        
        if (nearbyPOI == null)
            mView = findViewById(android.R.id.content);
        
        // TimerTask runs on a timer thread. timerAds posts back to the UI thread before touching
        // views.
        Timer timer = new Timer();        
        timer.schedule(new timerAds(), 50);
        try {
            Config.setName(context.getResources().getString(R.string.app_name));	
        } catch(Exception ex){}
        
        if (nearbyPOI == null)
        {
            rotateMainScreenImage();
    
            try {
                Config.setRouteCode(this.getResources().getString(R.string.banner_ad_unit_id));
            } catch(Exception ex){} 
     
            // setup() must run before updateUI, because updateUI adds tabs through showTab.
            mTabHost = (TabHost) findViewById(R.id.tabHost);  
            mTabHost.setup();     
            updateUI();         
        }
      
        ShortCut.createShortCutMenu(context, mLanguage);
      
        rewardAdsDialog = new RewardAdsDialog(this, this, mLanguage, null);
        
        showEventAndSourceType.mMainActivity = this;
        showEventAndSourceType.showEventAndSetDownloadSourceType(context, activity, 0, mLanguage, rewardAdsDialog);    
        
        new GetPermission().checkPermission(this, this);

    }


    public void setupSubFunction()
    {
        boolean bShowMask = true;
        String city = "";
        
        try
	    {
            if (nearbyPOI != null)
          	    return;
            
            LinearLayout llMainSubFunc = (LinearLayout)findViewById(R.id.llMainSubFunc);  
            // The bar is hidden first, so every call starts from the same state and returns, once
            // reached, leave it hidden.
            llMainSubFunc.setVisibility(View.GONE);  
            
            if (isNearbyAttraction)
          	    return;
  
            if ((Config.cityId != null) && (Config.cityId.size() > 0))
            { 
                TextView ivMainSpecialPlan = (TextView)findViewById(R.id.ivMainSpecialPlan);
                ivMainSpecialPlan.setVisibility(View.GONE);
                
                city = Config.cityId.get(0); 
                if (RouteStopActivity.isTaiwanCity(city) || (city.equals("any")) || (city.equals("twn")))
                {
                    ivMainSpecialPlan.setVisibility(View.VISIBLE);
                    ivMainSpecialPlan.setText(Translation.translation(mLanguage, "觀光", "Tourism"));
                    ivMainSpecialPlan.setTextColor(Color.parseColor("#ffffff"));
                    
                    ivMainSpecialPlan.setOnClickListener(clickSpecialPlan);
                }
            }

          	String favList = RecentFilterNearStopHint.readRecentMode(18);
          	// The sub bar shows when slot 18 is unset or "1". Any other stored value hides it.
          	if ((favList == null) || favList.equals("1"))
          	    bShowMask = true;
          	else
          	    bShowMask = false;
         
    	      if (!bShowMask)
    		        return;
    
            Button btnSubFuncCancel = (Button)findViewById(R.id.btnMainSubFuncCancel);
            btnSubFuncCancel.setText(Translation.translation(mLanguage, "離開", "Exit"));
            btnSubFuncCancel.setOnClickListener(clickMainSubFuncCancel);
    	      if ((city.equals("kee")) || (city.equals("tpe")) || (city.equals("tao")) ||
    	          (city.equals("tch")) || (city.equals("tan")) || (city.equals("ksn")) || (city.equals("yil")) || (city.equals("kin")) ||
    	          (city.equals("int")) || (city.equals("hsn")) || (city.equals("twn")))
    	      {
                llMainSubFunc.setVisibility(View.VISIBLE);
                
                Button btnSubFunc = null;
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc1);
                btnSubFunc.setText(Translation.translation(mLanguage, "台鐵", "TRA"));
                btnSubFunc.setOnClickListener(clickMainSubFuncTra);
    
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc2);
                btnSubFunc.setText(Translation.translation(mLanguage, "高鐵", "THSR"));
                btnSubFunc.setOnClickListener(clickMainSubFuncThsr);
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc3);
                btnSubFunc.setText(Translation.translation(mLanguage, "航空", "Airline"));                
                btnSubFunc.setOnClickListener(clickMainSubFuncAir);
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc4);
                btnSubFunc.setText(Translation.translation(mLanguage, "自行車", "Bike"));
 
                btnSubFunc.setOnClickListener(clickMainSubFuncBike);
    
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc5);
                btnSubFunc.setText(Translation.translation(mLanguage, "路況", "Traffic"));
    
                btnSubFunc.setOnClickListener(clickMainSubFuncTraffic);

                // For these cities the Exit button is reused as Bus Map. Exit stays reachable
                // through back and the menu.
                btnSubFunc = btnSubFuncCancel;
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);

                btnSubFunc.setOnClickListener(clickMainSubFuncBusMap);
                btnSubFunc.setText(Translation.translation(mLanguage, "公車在哪", "Bus Map"));

                showMaskSubFunction();
            }
            else if (city.equals("any"))
            {
                llMainSubFunc.setVisibility(View.VISIBLE);
                
                Button btnSubFunc = null;
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc1);
                btnSubFunc.setText(Translation.translation(mLanguage, "航空", "Airline"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
                 
                btnSubFunc.setOnClickListener(clickMainSubFuncAir);
    
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc2);
                btnSubFunc.setText(Translation.translation(mLanguage, "自行車", "Bike"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
                     
                btnSubFunc.setOnClickListener(clickMainSubFuncBike);
  
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc3);
                btnSubFunc.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                
                btnSubFunc.setOnClickListener(clickMainSubFuncDirection);
                
                if (!Config.bEnableNearbyAttraction(2)) 
                    btnSubFunc.setVisibility(View.GONE);
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc4);
                btnSubFunc.setText(Translation.translation(mLanguage, "路況", "Traffic"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera48, 0, 0);
                
                btnSubFunc.setOnClickListener(clickMainSubFuncTraffic);
                
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc5);
                btnSubFunc.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
                      
                btnSubFunc.setOnClickListener(clickMainSubFuncSearchOnMap);
              
                btnSubFunc = btnSubFuncCancel;
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
             
                btnSubFunc.setOnClickListener(clickMainSubFuncBusMap);
                btnSubFunc.setText(Translation.translation(mLanguage, "公車在哪", "Bus Map"));
                
                showMaskSubFunction();
            }
            else if ((gtfsHasSubMainFunction.contains(city)) ||
                     city.equals("ttc") || city.equals("hkb") || city.equals("sin") || city.equals("lon") || 
                     city.equals("cta") || city.equals("nyc"))
            {
                llMainSubFunc.setVisibility(View.VISIBLE);
                
                Button btnSubFunc = null;
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc1);
                btnSubFunc.setText(Translation.translation(mLanguage, "航空", "Airline"));
                btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.airplane48, 0, 0);
                 
                btnSubFunc.setOnClickListener(clickMainSubFuncAir);
                try
                {
                    // The airline button is hidden here for these cities, and for the next group
                    // it is replaced by Weather where Google weather is supported.
                    if (city.equals("ber") || city.equals("pra") || city.equals("par"))
                    {
                        btnSubFunc.setVisibility(View.GONE);
                    }
              
                    // gtfsHasSubMainFunction is matched as a substring of a comma-joined string. A
                    // city id only matches if its letters appear in that string.
                    if (city.equals("sin") || gtfsHasSubMainFunction.contains(city) || city.equals("ttc") || city.equals("cta") || city.equals("nyc") || city.equals("lon"))
                    {
                        btnSubFunc.setVisibility(View.GONE);

                        if (Config.isSupportGoogleWeather(city) != null)
                        {
                            btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.weathericon48, 0, 0);
                            btnSubFunc.setOnClickListener(clickMainSubFuncWeather);
                            btnSubFunc.setText(Translation.translation(mLanguage, "天氣概況", "Weather"));
                            btnSubFunc.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex){}

                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc4);
                btnSubFunc.setVisibility(View.GONE);
                if (city.equals("sin") || city.equals("cta"))
                {
                    btnSubFunc.setVisibility(View.VISIBLE);
                    btnSubFunc.setText(Translation.translation(mLanguage, "自行車", "Bike"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bike48, 0, 0);
                         
                    btnSubFunc.setOnClickListener(clickMainSubFuncBike);
                } 
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc5);
                btnSubFunc.setVisibility(View.GONE);
                if (gtfsHasSubMainFunction.contains(city) || city.equals("ttc") || city.equals("sin") || 
                    city.equals("lon") || city.equals("cta") || city.equals("nyc"))
                {
                    btnSubFunc.setVisibility(View.VISIBLE);
                    btnSubFunc.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                    
                    btnSubFunc.setOnClickListener(clickMainSubFuncDirection);
                    if (!Config.bEnableNearbyAttraction(2)) 
                        btnSubFunc.setVisibility(View.GONE);
                }
               
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc3);
                btnSubFunc.setVisibility(View.GONE);
                if (city.equals("syd") || city.equals("sin") || city.equals("lon") || city.equals("hkb"))
                {
                    btnSubFunc.setVisibility(View.VISIBLE);
                    btnSubFunc.setText(Translation.translation(mLanguage, "路況", "Traffic"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera48, 0, 0);
                    
                    btnSubFunc.setOnClickListener(clickMainSubFuncHKTraffic);
                }
    
                btnSubFunc = (Button)findViewById(R.id.btnMainSubFunc2);
                btnSubFunc.setVisibility(View.VISIBLE);                	
                if (!city.equals("hkb"))
                {
                    btnSubFunc.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busstop48, 0, 0);
                    
                    btnSubFunc.setOnClickListener(clickMainSubFuncSearchOnMap);
                } else
                {
                    btnSubFunc.setText(Translation.translation(mLanguage, "路線規劃", "Direction"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.direction48, 0, 0);
                    
                    btnSubFunc.setOnClickListener(clickMainSubFuncDirection);
                    if (!Config.bEnableNearbyAttraction(2)) 
                        btnSubFunc.setVisibility(View.GONE);                	
                }
                
                // Later assignments to the Exit button win. "sin" gets Taxi Stand, GTFS cities,
                // "nyc" and "cta" get Bus Map, and "hkb" gets Weather.
                if (city.equals("sin"))
                {
                    btnSubFunc = btnSubFuncCancel;
                    btnSubFunc.setText(Translation.translation(mLanguage, "計程車站", "Taxi Stand"));
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.taxistandicon48, 0, 0);
                    btnSubFunc.setOnClickListener(clickMainSubFuncTaxiStand);                	
                }       
                if ((gtfsHasSubMainFunction.contains(city)) || city.equals("nyc") || city.equals("cta"))
                {     	    		 
                    btnSubFunc = btnSubFuncCancel;                	
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.busmapicon48, 0, 0);
                
                    btnSubFunc.setOnClickListener(clickMainSubFuncBusMap);
                    btnSubFunc.setText(Translation.translation(mLanguage, "公車在哪", "Bus Map"));                
                
                    // Bus Map is hidden for these cities and for GTFS cities without trip travel
                    // times.
                    if (city.equals("edb") || city.equals("syd") || city.equals("hou") || 
                       (DownloadEstimateTime.isSupportedGFTSCity(city) && 
                        (!PrepareDataHelper.isSupportTripTravelTime(city))))
                        btnSubFunc.setVisibility(View.GONE);
                }
                if (city.equals("hkb"))
                {
                    btnSubFunc = btnSubFuncCancel;
                    btnSubFunc.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.weathericon48, 0, 0);
                    btnSubFunc.setOnClickListener(clickMainSubFuncWeather);
                    btnSubFunc.setText(Translation.translation(mLanguage, "天氣概況", "Weather"));
                }
                showMaskSubFunction();
            }
        
	    } catch (Exception ex){}

    }

    public void showMaskSubFunction() {
    	try {
    	    if (supportedRewardAdsCity(Config.cityId.get(0))) {
                Button btnNoADs = (Button)findViewById(R.id.btnMainSubFuncMask);
                String noads = RecentRewardAds.readEnable();
                // The No AD button is hidden when reward ads are off or a stored flag exists that
                // is not "1". With no stored flag it shows.
                if (!RewardAdsDialog.enableRewardAds || (noads!=null && !noads.equals("1"))) {
                    btnNoADs.setVisibility(View.GONE);
                    return;
                }
                btnNoADs.setVisibility(View.VISIBLE);
                btnNoADs.setText(Translation.translation(mLanguage, "去除廣告","No AD"));

                // contains("en") is true for "En" but false for "Zh_tw".
                if (mLanguage.toLowerCase().contains("en")) {
                    btnNoADs.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeads48, 0, 0);
                } else {
                    btnNoADs.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeadszh48, 0, 0);
                }
                btnNoADs.setOnClickListener(clickMainSubFuncRemoveAds);
    	    }
    	}catch(Exception e) {}
    }
    public void rotateImage(ImageView imgView) {
    	Animation zoomAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoomout);
    	imgView.startAnimation(zoomAnimation);
    }
    public void rotateMainScreenImage() {
    	try {
        rotateImage((ImageView) findViewById(R.id.ImgMainArrivalBus));
        rotateImage((ImageView) findViewById(R.id.ImgMainNearbyStop));
        rotateImage((ImageView) findViewById(R.id.ImgMainBusRoute));
        rotateImage((ImageView) findViewById(R.id.ImgMainLocateRoute));
    	}catch(Exception e) {}
    }

    public boolean hasMRTRoute() {
    	try {
    	if (Config.cityId==null) return false;
    	for (String cityid: Config.cityId) {
    		if (cityid.equals("alr") || cityid.equals("smr") || cityid.equals("tam") || cityid.equals("tcr") ||
    				cityid.equals("klr") || cityid.equals("tmr") || cityid.equals("kmr"))
    			return true;
    	}
    	}catch(Exception e) {}
    	
    	return false;
    }

	// NearbyPOI draws its own screen. The rest sets images and labels per city.
	public void showMainScreen() {
		if (nearbyPOI != null) {
			nearbyPOI.showMainScreen();
			return;
		}
    	
    	if (isNearbyAttraction) {
    		TextView tv;
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyTrain));
    		tv.setText(Translation.translation(mLanguage,"台鐵", "Train"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyThsr));
    		tv.setText(Translation.translation(mLanguage, "高鐵", "HSR"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyAirline));
    		tv.setText(Translation.translation(mLanguage, "公車/捷運路線", "Bus/MRT Route"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyBike));
    		tv.setText(Translation.translation(mLanguage, "自行車", "Bike"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyStopMap));
    		tv.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyFavoriteStop));
    		tv.setText(Translation.translation(mLanguage, "常用站牌", "Favorites"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    	}
    	
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb")) {
	        ((ImageView)findViewById(R.id.ImgMainArrivalBus)).setImageResource(R.drawable.busroute256);
	        ((ImageView)findViewById(R.id.ImgMainNearbyStop)).setImageResource(R.drawable.arrivaltime256);
	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("路線查詢"));
	        FontFace.setFont(mLanguage, context, tv);
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("附近站牌"));
	        FontFace.setFont(mLanguage, context, tv);
	        
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        ((ImageView)findViewById(R.id.ImgMainBusRoute)).setImageResource(R.drawable.stopmap256);
	        tv.setText(Translation.translation(mLanguage,"站牌地圖", "Stop Map"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.store256);
	        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);	        
		}
		else 
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("any")) {
	        ((ImageView)findViewById(R.id.ImgMainArrivalBus)).setImageResource(R.drawable.train256);
	        ((ImageView)findViewById(R.id.ImgMainNearbyStop)).setImageResource(R.drawable.hsr256);
	        
	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("台鐵火車時刻表"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("高鐵時刻表"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        tv.setText(Translation.translation(mLanguage,"各縣市公車及捷運", "Taiwan Bus/MRT"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);								
       	    
			if (isNearbyAttraction) {
				tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
				tv.setText(Translation.translation(mLanguage,"特色景點", "Attractions"));
			    FontFace.setFont(mLanguage, context, tv);
			        
			    ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.mylocation256);

		        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
		        tv.setText(Translation.translation(mLanguage,"交通路況", "Traffic"));
		        FontFace.setFont(mLanguage, context, tv);

		        ((ImageView)findViewById(R.id.ImgMainBusRoute)).setImageResource(R.drawable.traffic256);
			}        
		}	                   
        else {
        	ImageView imageView = (ImageView)findViewById(R.id.ImgMainArrivalBus);
	        // Lowercasing makes "En" match. Every other language gets the Chinese image.
	        if (mLanguage.toLowerCase().equals("en"))
	        	imageView.setImageResource(R.drawable.bus256en);
	        else
	        	imageView.setImageResource(R.drawable.bus256zh);

	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("最近一班公車"));
	        FontFace.setFont(mLanguage, context, tv);
	        
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("附近站牌"));
	        FontFace.setFont(mLanguage, context, tv);
	        	        
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        String cityId="";
	        if (Config.cityId!=null && Config.cityId.size()>0) cityId=Config.cityId.get(0);
	        
	        if (cityId.equals("twn")) tv.setText(Translation.translation(mLanguage,"各縣市公車及捷運", "Taiwan Bus/MRT"));
	        else if (RouteStopActivity.isTaiwanCity(cityId))
	    		tv.setText(Translation.translation(mLanguage,"公車/捷運路線", "Bus/MRT Route"));
	    	else
	        	tv.setText(Translation.translation("路線查詢"));
	        FontFace.setFont(mLanguage, context, tv);

	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        if (Config.isSupportMainScreenNearbySight() == false) {
		        tv.setText(Translation.translation(mLanguage,"站牌地圖", "Stop Map"));
		        ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.stopmap256);
	        }
		    else
		        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);
        }
	}

	// NearbyPOI handles its own language change and skips everything below.
	public void changeLanguage() {
		if (nearbyPOI !=null) {
			nearbyPOI.changeLanguage(mMenu, mLanguage);
			return ;
		}
		
	    Translation.setLanguage(mLanguage);
	    showMainScreen();
	    reGetGPS();

	    getActionBar().setTitle(Translation.translation(getTitleString()));
	    RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);

	    PrepareDataHelper.setSGLanguage(mLanguage);
	
		PrepareDataFacade.setHKRealtimeLanguage(mLanguage);
	    
	    // The menu is rebuilt from scratch because every menu resource has separate English and
	    // Chinese files.
	    mMenu.clear();
	    changeMainMenu(mMenu);
	    
	    setMGropuMenuItemCheck();

	    updateUI();
	    
	    // Afterwards the DB is reinitialised for the new language as type -1, which starts no
	    // click job.
	    setupSubFunction();
	    (new WaitForDBInitialTask(-1,true)).execute("ok");
	}
	public void changeMainMenu(final Menu menu) {
		MenuInflater inflater = MainActivity.this.getMenuInflater();
		if (!isNearbyAttraction && nearbyPOI ==null) {
	        // First match wins, so order matters. A city in gtfsHasSubMainFunction takes the
	        // generic list before the later city branches are tested.
	        if (Config.cityId.get(0).equals("hkb")) {
	        	// Only the exact value "En" selects the English resource. Every other language
	        	// value gets the Chinese menu.
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenuhkben, menu);
	        	else inflater.inflate(R.menu.mainmenuhkb, menu);
	        } else
	        if (Config.cityId.get(0).equals("ptl")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenuportlanden, menu);
	        	else inflater.inflate(R.menu.mainmenuportland, menu);
	        } else
	        if (Config.cityId.get(0).equals("syd")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenusyden, menu);
	        	else inflater.inflate(R.menu.mainmenusyd, menu);
	        } else
	        if (Config.cityId.get(0).equals("sin")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenusinen, menu);
	        	else inflater.inflate(R.menu.mainmenusin, menu);
	        } else
	        if (Config.cityId.get(0).equals("los")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenulosangelen, menu);
	        	else inflater.inflate(R.menu.mainmenulosangel, menu);
	        } else
	        if (Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenusfmunien, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenusfmuni, menu);
	        }
	        else if (Config.cityId.get(0).equals("cta")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuchicagoen, menu);
	        	else
	        		 inflater.inflate(R.menu.mainmenuchicago, menu);
	        }
	        else if (gtfsHasSubMainFunction.contains(Config.cityId.get(0)) ) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenumiamien, menu);
	        	else
	        		 inflater.inflate(R.menu.mainmenumiami, menu);
	        } else
	        if (Config.cityId.get(0).equals("edb") || Config.cityId.get(0).equals("hon")) {
	        	if (mLanguage.equals("En")) {
	        		inflater.inflate(R.menu.mainmenuedinburghen, menu);
	        	}
	        	else
	        		inflater.inflate(R.menu.mainmenuedinburgh, menu);
	        }
	        else if (Config.cityId.get(0).equals("oct")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuottawaen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuottawa, menu);
	        } else if (Config.cityId.get(0).equals("dub")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuireen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuire, menu);
	        }else if (Config.cityId.get(0).equals("tou")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuottawaen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuottawa, menu);
	        }else if (Config.cityId.get(0).equals("bar")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenugftsen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenugfts, menu);
	        }else if (Config.cityId.get(0).equals("ire")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuireen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuire, menu);
	        }else if (Config.cityId.get(0).equals("wil")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuwilen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuwil, menu);
	        }
	        else if (Config.cityId.get(0).equals("ttc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutorontoen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutoronto, menu);
	        } else if (Config.cityId.get(0).equals("nyc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenunewyorken, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenunewyork, menu);
	        }
	        else if (Config.cityId.get(0).equals("wdc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuwashingtonen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuwashington, menu);
	        } else if (Config.cityId.get(0).equals("lon")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenulondonen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenulondon, menu);
	        }
	        else
	        if (Config.cityId.get(0).equals("tpe") || Config.cityId.get(0).equals("twn")) {
	        	if (mLanguage.equals("En")) {	        		
	        		inflater.inflate(R.menu.mainmenutpeen, menu);
	        	}
	        	else
	        		inflater.inflate(R.menu.mainmenutpe, menu);
	        }
	        else if (Config.cityId.get(0).equals("tao")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuparkingen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuparking, menu);
	        }
	        else if (Config.cityId.get(0).equals("ksn")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuksen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuks, menu);
	        }
	        else if (Config.cityId.get(0).equals("ksn") ||
		        	Config.cityId.get(0).equals("tch") ||
		        	Config.cityId.get(0).equals("tan")
		        	) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutrafficen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutraffic, menu);	        		
	        }
	        else if (Config.cityId.get(0).equals("any")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutrainen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutrain, menu);
	        }
	        else if (Config.cityId.get(0).equals("war") ||
	        		Config.cityId.get(0).equals("ber") ||
	        		Config.cityId.get(0).equals("par") ||
	        		Config.cityId.get(0).equals("pra")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuparisen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuparis, menu);	        		
	        }
	        else if (Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenugftsen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenugfts, menu);
	        }
	        else {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuen, menu);
	        	else	
	        		inflater.inflate(R.menu.mainmenu, menu);
	        }
	
	        try {
	            showMenuMapMode(menu);
	            try{
	            	MenuItem mi=menu.findItem(R.id.mainmenu_setting);
	            	if (mi!=null) mi.setTitle(Translation.translation(mLanguage, "設定", "Setting"));
	
	                try {
	                    Integer[] mgroupMenu = new Integer[]{
	                    R.id.mainmenu_nearbypoi,
	                    R.id.mainmenu_nearbytraffic,
	                    R.id.mainmenu_nearbyhighway,
	                    R.id.mainmenu_nearbyparkinglot,
	                    R.id.mainmenu_nearbysubway,
	                    R.id.mainmenu_nearbyubike,};
	
	                    // These nearby items exist in some menu resources but are always hidden on
	                    // the main screen.
	                    for (Integer grp : mgroupMenu) {			
	                    	MenuItem groupItem = menu.findItem(grp);
	                    	if (groupItem!=null) groupItem.setVisible(false);
	                    }
	                } catch(Exception e1) {}
	
	                mi = menu.findItem(R.id.mainmenu_copyright);
	                if (mi!=null) mi.setTitle(Translation.translation(mLanguage,  "資料來源及免責聲明","Data Source & Disclaimer"));            
	            } catch(Exception e) {}
	            
		        try{
		            MenuItem mgroup = menu.findItem(R.id.mainmenu_nearbysight);            
		            if (!Config.isSupportMainScreenNearbySight() && mgroup!=null) mgroup.setVisible(false);
		        }catch(Exception e) {}
	            
	            MenuItem subMenuItem = menu.findItem(R.id.mainmenu_itemlist);
	            if (subMenuItem!=null) {
	                SubMenu subMenu = subMenuItem.getSubMenu();
	                // The GDPR item starts hidden. The consent callback shows it only when privacy
	                // options are REQUIRED.
	                MenuItem mi = subMenu.add(Menu.NONE, 9999, 117, Translation.translation(mLanguage, "撤銷(修改)GDPR同意聲明","Revoke(Modify) GDPR Consent"));
	                if (mi!=null) mi.setVisible(false); 
	            }
	            
	        	if (subMenuItem!=null) {
		        	SubMenu subMenu = subMenuItem.getSubMenu();	
			        // The widget item's label depends on whether a widget is already placed. The
			        // same id 9995 then either explains removal or starts pinning.
			        if (FavoriteStop.getFavoriteStopWidgetExist(this))
			            subMenu.add(Menu.NONE, 9995, 116, Translation.translation(mLanguage, "移除桌面捷徑工具", "Remove Widget Tool"));
			        else
			            subMenu.add(Menu.NONE, 9995, 116, Translation.translation(mLanguage, "建立桌面捷徑工具", "Create Widget Tool"));
	        	}
	
	            showAppUsageMenu(mLanguage);
	        } catch(Exception e) {}
	        
	        // Translates the titles that come from the resource files.
	        Translation.translateMenu(menu.findItem(R.id.mainmenu_itemlist).getSubMenu());	        
		}
		else {
        	// The nearby POI and nearby attraction layouts use their own menus and skip the city
        	// menus.
        	if (mLanguage.equals("En"))
        		inflater.inflate(R.menu.mainmenunearbyen, menu);
        	else
        		inflater.inflate(R.menu.mainmenunearby, menu);
        }   
		
	}


	private class RetryDownloadSourceTypeTask extends
			AsyncTask<String, Void, Boolean> {

		public RetryDownloadSourceTypeTask(int type) {
			super();
			this.mType = type;
		}

		int mType = 0;

		@Override
		protected Boolean doInBackground(String... strings) {
			// Runs off the UI thread. The job runs in onPostExecute whatever the fetch result.
			ShowEventAndMotcSourceType.getRouteSourceType(context);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			doClickJobInsideInside(mType);
		}
	}

	// Show or hide the App usage menu item depending on the current city
	public static void showAppUsageMenu(String mLanguage) {
		try {

			// Called from places that may run before onCreateOptionsMenu has stored mMenu.
			if (mMenu == null)
				return;
			MenuItem menu = mMenu.findItem(R.id.mainmenu_itemlist);
			if (menu != null) {
				String cityID = Config.cityId.get(0);
				SubMenu sub = menu.getSubMenu();
				// Item 9993 is added once and then only shown or hidden, so repeated calls do not
				// duplicate it.
				MenuItem mi = sub.findItem(9993);
				// Taiwan cities always get the usage item. Other cities get it only when listed in
				// slot 73.
				if (cityID.equals("twn") || cityID.equals("any")
						|| RouteStopActivity.isTaiwanCity(cityID)) {
					if (mi == null) {
						sub.add(0, 9993, 128, Translation.translation(
								mLanguage, "App功能與使用方法", "App Func. & Usage"));
					} else {
						mi.setVisible(true);
					}
				} else {
					String strCity = RecentFilterNearStopHint
							.readRecentMode(73);
					// A substring test on the stored text. A city id is listed when it occurs
					// anywhere in that string.
					if ((strCity != null) && !strCity.isEmpty()
							&& strCity.contains(cityID)) {
						if (mi == null) {
							sub.add(0, 9993, 128, Translation.translation(
									mLanguage, "App功能與使用方法", "App Func. & Usage"));
						} else {
							mi.setVisible(true);
						}
					} else {
						if (mi != null)
							mi.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Set the title of the stop map menu item and hide it where unsupported
	public void showMenuMapMode(Menu menu) {
		try {
			MenuItem m = menu.findItem(R.id.mainmenu_favoritestopservice);
			if (m != null) {
				if (mLanguage.equals("En"))
					m.setTitle("Stop\nMap");
				else
					m.setTitle("站牌\n地圖");
				if (!Config.isSupportMainScreenNearbySight()) {
					if (m != null) {
						m.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public String getTitleString() {
		String strTitle;
		if (mLanguage.equals("En")) {
			strTitle = getResources().getString(R.string.languagetitleen);
		} else {
			strTitle = getResources().getString(R.string.languagetitlezh);
		}
		return strTitle;
	}

	// Restarts favourite downloads paused by onPause, then redraws labels, menu icon, tabs and the
	// sub bar.
	public void doResumeAction() {
		try {
			if (mainFavoriteStop != null) {
				mainFavoriteStop.reLoadFavoriteStop();
				if (mainFavoriteStop.bHasFavoriteStop()) {
					llFavoriteStop.setVisibility(View.VISIBLE);
				} else {
					llFavoriteStop.setVisibility(View.GONE);
				}
				ListView lvFavoriteStop = null;
				// The list view must match the panel chosen in onCreate. "any" uses the route
				// panel.
				if ((Config.cityId != null) && (Config.cityId.size() > 0)
						&& Config.cityId.get(0).equals("any")) {
					lvFavoriteStop = (ListView) findViewById(R.id.lvMainScreenRouteFavoriteStop);
				} else {
					lvFavoriteStop = (ListView) findViewById(R.id.lvMainScreenFavoriteStop);
				}
				// Downloads must resume before the favourite download starts, because onPause
				// paused them.
				Config.downloadEstimateTime.resumeDownload();
				mainFavoriteStop.startDownloadFavoriteStop(lvFavoriteStop,
						latitude, longitude);
			}
			showMainScreen();
			changeMenuIcon();
			updateUI();
			setupSubFunction();
			Config.resetfile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		super.onResume();
		// Skip the first onResume that follows onCreate, because onCreate has already built the
		// screen and started the favourite stop task.
		if (onCreateFlag) {
			onCreateFlag = false;
			return;
		}

		try {
			// Only when a re-downloaded DB is complete and direct reload is enabled is the DB
			// reloaded before the resume work. Every other case resumes at once.
			if (!Config.bReDownloadDBCompleted || !Config.bDirectlyReloadDB) {
				doResumeAction();
			} else {
				(new DownloadNewDBTask(99)).execute();
			}
		} catch (Exception e) {
		}
	}

	public void onPause() {
		super.onPause();
		try {
			if (mainFavoriteStop != null) {
				// Downloads stop and the queue is emptied here. doResumeAction resumes them, so
				// the two must stay paired.
				mainFavoriteStop.stopDownloadFavoriteStop();
				Config.downloadEstimateTime.pauseDownload();
				Config.downloadEstimateTime.clearDownloadQueue();
			}
		} catch (Exception e) {
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation("常用站牌"));
		menu.setHeaderIcon(R.drawable.favoriteempty48);
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item actions are added only for the two favourite lists. The header is set for any view.
		if ((v.getId() == R.id.lvMainScreenFavoriteStop)
				|| (v.getId() == R.id.lvMainScreenRouteFavoriteStop)) {
			MenuInflater inflater = getMenuInflater();
			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.favoritestopitemmenuen, menu);
			} else {
				inflater.inflate(R.menu.favoritestopitemmenu, menu);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.favoritestopitemmenu_remove:
			if (mainFavoriteStop == null)
				return true;
			// info.position is the row in the long-pressed favourite list.
			mainFavoriteStop.removeFavoriteStop(info.position);
			break;
		case R.id.favoritestopitemmenu_dontshow:
			if (mainFavoriteStop == null)
				return true;
			dontshowfavoritestoponmain();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored statically so static helpers such as changeMenuIcon and showAppUsageMenu can
		// reach the menu.
		mMenu = menu;

		changeMainMenu(menu);

		try {
			showMenuMapMode(menu);
		} catch (Exception e) {
		}
		changeMenuIcon();
		setMaskedRouteIdMenuItemCheck();
		setMGropuMenuItemCheck();
		// Runs on every options menu creation, so the hint counter also goes up when the menu is
		// rebuilt.
		showColorThemeAlertMessage(context, activity, mLanguage, false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// NearbyPOI gets the first chance at every item. Only items it leaves unhandled reach the
		// switch.
		if (nearbyPOI != null) {
			if (nearbyPOI.onOptionsItemSelected(mMenu, item))
				return true;
		}

		switch (item.getItemId()) {
		case R.id.mainmenu_nearbysight:
			reGetGPS();
			ShowDetailInfo.showLocationRoute(context, mLanguage, mAddress,
					latitude, longitude, null, null);
			break;
		case R.id.mainmenu_nearbyubike:
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation
					.translation(mLanguage, "目前位置", "MyLocation"), latitude,
					longitude);
			break;
		case R.id.mainmenu_nearbysubway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex], 2000);
			break;
		case R.id.mainmenu_nearbyhighway:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.highwayIndex],
					7000);
			break;
		case R.id.mainmenu_nearbytraffic:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], 2000);
			break;
		case R.id.mainmenu_nearbypoi:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex], 2000);
			break;
		case R.id.mainmenu_nearbyparkinglot:
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.parkingLotIndex],
					3000);
			break;
		case R.id.mainmenu_setting:
			Intent intent = new Intent(getContext(), SettingActivity.class);
			intent.putExtra("Language", mLanguage);
			startActivity(intent);
			break;
		case R.id.mainmenu_trainschedule:
			doClickTrainScheduleJob("TRA");
			break;
		case R.id.mainmenu_trainschedulethsr:
			doClickTrainScheduleJob("THSR");
			break;
		case R.id.mainmenu_copyright:
			Intent intentCopyRight = new Intent(getContext(),
					IntroductionActivity.class);
			if (Config.cityId.get(0).equals("hkb")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighthongkong");
			} else if (Config.cityId.get(0).equals("sin")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightsingapore");
			} else if (Config.cityId.get(0).equals("ptl")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightpt2");
			} else if (Config.cityId.get(0).equals("lon")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightlon");
			} else if (Config.cityId.get(0).equals("ttc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightttc");
			} else if (Config.cityId.get(0).equals("nyc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightnyc");
			} else if (Config.cityId.get(0).equals("wd2")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightwd2");
			} else if (Config.cityId.get(0).equals("wdc")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightwashington");
			} else if (Config.cityId.get(0).equals("los")
					|| (Config.cityId.get(0).equals("sfm"))
					|| (Config.cityId.get(0).equals("sep"))) {
				intentCopyRight.putExtra("CopyRightD", "copyrightlosangel");
			} else if (Config.cityId.get(0).equals("cta")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightcta");
			} else if (Config.cityId.get(0).equals("edb")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightedb");
			} else if (Config.cityId.get(0).equals("hon")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighthon");
			} else if (Config.cityId.get(0).equals("oct")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightoct");
			} else if (Config.cityId.get(0).equals("dub")) {
				intentCopyRight.putExtra("CopyRightD", "copyrightdbn");
			} else if (Config.cityId.get(0).equals("tou")) {
				intentCopyRight.putExtra("CopyRightD", "copyrighttou");
			} else if (Config.cityId.get(0).equals("bar")){
				intentCopyRight.putExtra("CopyRightD", "copyrightbar");
			} else if (Config.cityId.get(0).equals("ire")){
				intentCopyRight.putExtra("CopyRightD", "copyrightire");
			} else if (Config.cityId.get(0).equals("bru")
					|| (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId
							.get(0)))) {
				intentCopyRight.putExtra("CopyRightD", "copyright"
						+ Config.cityId.get(0));
			} else {
				intentCopyRight.putExtra("CopyRightD", "copyright");
			}
			intentCopyRight.putExtra("Language", mLanguage);
			startActivity(intentCopyRight);
			break;
		case R.id.mainmenu_privacypolicy:
			showPrivacyPolicy();
			break;
		case R.id.mainmenu_languageswitch:
			// Only two languages exist. Anything not "En" switches to English.
			if (mLanguage.equals("En")) {
				mLanguage = "Zh_tw";
			} else {
				mLanguage = "En";
			}
			changeLanguage();
			break;
		case R.id.mainmenu_exit:
			askForRating();
			break;
		case R.id.mainmenu_favoritestopservice:
			doClickJob(4);
			break;
		// These literal ids must match MENUID_USAGE, MENUID_SHOWCONSENTFORM and
		// MENUID_SHOWWIDGETTOOL and the ids used in changeMainMenu.
		case 9993:
			showUsage();
			break;
			
		case 9999:
			showConsentForm();
			break;
		case 9995:
			if (FavoriteStop.getFavoriteStopWidgetExist(this)) {
				showUninstallWidgetMessage(MainActivity.context, activity, mLanguage);
			} else {
				installWidget(MainActivity.context, activity, mLanguage);
			}
			break;
		case R.id.mainmenu_air:
			doClickTrainScheduleJob(Config.airlineId);
			break;
		// Both mask items toggle the stored mask list, then reinitialise the DB so the change
		// applies at once.
		case R.id.mainmenu_maskrouteiddubl:
		case R.id.mainmenu_maskrouteidirel:
			setMaskedRouteIdMenuItemChecked(item);
			(new WaitForDBInitialTask(-1, true)).execute("ok");
			break;
		// Anything not listed, including city group items, goes to changeConfigFile. That method
		// ignores ids outside the group range.
		default:
			changeConfigFile(item);
			break;
		}

		return true;
	}

	public void setMaskedRouteIdMenuItemCheck() {
		try {
			Menu m = mMenu.findItem(R.id.mainmenu_itemlist).getSubMenu();
			ArrayList<String> list = MaskedRouteId.readFile();
			MenuItem mi = m.findItem(R.id.mainmenu_maskrouteiddubl);
			if (mi != null) {
				mi.setVisible(false);
				// Ticked exactly when the key is absent from the mask list. The items stay hidden,
				// and this only keeps their state in line with the file.
				if (list.contains("ireDUBL")) {
					mi.setChecked(false);
				} else {
					mi.setChecked(true);
				}
			}
			mi = m.findItem(R.id.mainmenu_maskrouteidirel);
			if (mi != null) {
				mi.setVisible(false);
				if (list.contains("ireIREL")) {
					mi.setChecked(false);
				} else {
					mi.setChecked(true);
				}
			}
		} catch (Exception e) {
		}
	}

	public void setMaskedRouteIdMenuItemChecked(MenuItem menuItem) {
		try {
			// A ticked item means the route group is shown. Unticking adds its key to the mask
			// list, and ticking removes it.
			if (menuItem.isChecked()) {
				menuItem.setChecked(false);
				int menuId = menuItem.getItemId();
				if (menuId == R.id.mainmenu_maskrouteiddubl) {
					MaskedRouteId.add("ireDUBL");
				} else if (menuId == R.id.mainmenu_maskrouteidirel) {
					MaskedRouteId.add("ireIREL");
				}
			} else {
				menuItem.setChecked(true);
				int menuId = menuItem.getItemId();
				if (menuId == R.id.mainmenu_maskrouteiddubl) {
					MaskedRouteId.remove("ireDUBL");
				} else if (menuId == R.id.mainmenu_maskrouteidirel) {
					MaskedRouteId.remove("ireIREL");
				}
			}
		} catch (Exception e) {
		}
	}

	// Back also goes through the rating counter, so each back press counts as one use.
	public void onBackPressed() {
		askForRating();
		return;
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			Config.downloadEstimateTime.terminateScheduledDownloadThread();
		} catch (Exception e) {
		}
		ShowEventAndMotcSourceType.logout();
		appExit();
	}

	// ----Speech click event
	public void clickSpeech() {
		try {
			Intent voiceIntent = new Intent(
					"android.speech.action.RECOGNIZE_SPEECH");
			// 語音訊息, 這邊可自行設定
			voiceIntent.putExtra(
					RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
			// 語音訊息辨識方式-網路搜尋
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// 取得幾個辨識結果-3
			voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			// 訊息提示
			voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"請問你要查什麼公車資訊\n(例如: 到士林的公車)");
			// Request code 1 is RESULT_SPEECH, which onActivityResult handles.
			startActivityForResult(voiceIntent, 1);
		} catch (ActivityNotFoundException e) {
			ToastCompat.makeText(getApplicationContext(),
					"Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void nearbySight(String query, int radius) {
		// The query is optional, and the radius is passed as the RADIUS extra. Unsupported cities
		// get a toast instead.
		if (Config.bEnableNearbyAttraction(0)) {
			Intent nearbyAttraction = new Intent(context, NearbyActivity.class);
			nearbyAttraction.putExtra("lagitude", latitude);
			nearbyAttraction.putExtra("logitude", longitude);
			nearbyAttraction.putExtra("Language", mLanguage);
			if (query != null) {
				nearbyAttraction.putExtra("query", query);
			}
			nearbyAttraction.putExtra("RADIUS", radius);

			context.startActivity(nearbyAttraction);
		} else {
			ToastCompat.makeText(context, Translation.translation(mLanguage,
					"不支援此項功能", "Function not Supported"), 1).show();
		}
	}

	// Stops GPS, resets the mic prompt, and moves the task to the back.
	public void appExit() {
		if (gps != null) {
			gps.stopUsingGPS();
		}
		postInitialVariable();
		this.moveTaskToBack(true);
	}

	public boolean isGPSInitialized() {
		boolean result = true;
		try {
			// False only when a tracker exists, has not been marked ready, and is not yet ready.
			// With no tracker, callers go ahead using the last stored coordinates.
			if ((gps != null) && !gpsInitialized) {
				if (!gps.isReady()) {
					result = false;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void doClickJob(int type) {
		try {
			// No click job runs until the consent info object exists, or while consent is still
			// REQUIRED. Such taps are dropped silently.
			if (consentInformation == null)
				return;
			if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
				return;
			}
		} catch (Exception e) {
		}
		// All three must be ready. If any is not, WaitForDBInitialTask waits for them with time
		// limits and then applies the same routing.
		if (ReadBusInfoDB.isInitialized()
				&& ShowEventAndMotcSourceType.bInitialized
				&& isGPSInitialized()) {
			gpsInitialized = true;
			// A blocking download is used when the DB diff is pending, an update is forced, or the
			// city is a GTFS city. Otherwise the download runs silently and the job starts at once
			// on the current data.
			if (Config.getDBDiffStatus() || Config.forceUpdateDBSync
					|| ((Config.cityId != null)
							&& (Config.cityId.size() > 0) && 
							DownloadEstimateTime
							.isSupportedGFTSCity(Config.cityId.get(0)))) {
                checkAndDownloadNewDBTaskSync(type);
            } else {
				checkAndDownloadNewDB();
				doClickJobInside(type);
			}
		} else {
			(new WaitForDBInitialTask(type, false)).execute("ok");
		}
	}

	public void doClickJobInside(int type) {
		// Without the route source type the job waits for a background fetch.
		// RetryDownloadSourceTypeTask runs the job afterwards whether the fetch worked or not.
		if (!ShowEventAndMotcSourceType.bSourceTypeInitialized) {
			(new RetryDownloadSourceTypeTask(type)).execute("0");
		} else {
			doClickJobInsideInside(type);
		}
	}



    // Job numbers: 0 nearest bus, 1 nearby stops, 2 route input, 3 favourites, 4 stop map, 21 bus
    // positions, 22 location route, 23 nearby sights, 24 attractions menu, 25 trip route input.
    public void doClickJobInsideInside(int job) {
        if (job == 0) {  //nearest bus
            ArrayList<String> query = DefaultIntention.getDefautIntention("最近一班公車何時來", "NearestBus");
            reGetGPS();
            performQuery(query, 1);
        } else if (job == 1) {  //nearby stop
            ArrayList<String> query = DefaultIntention.getDefautIntention("附近有什麼公車站牌", "NearStop");
            reGetGPS();
            performQuery(query, 1);
        } else if (job == 2) {
            //seek route by departure and destination
            try {
                if (Config.cityId.get(0).equals("any")) {
                    reGetGPS();
                }
            } catch (Exception e) {

            }
            Intent intentDep = new Intent(context, RouteInputActivity.class);
            intentDep.putExtra("lagitude", latitude);
            intentDep.putExtra("logitude", longitude);
            intentDep.putExtra("Language", mLanguage);
            // Request code 4 is RESULT_ROUTESTOP. onActivityResult does not handle it.
            startActivityForResult(intentDep, 4);
        } else if (job == 3) {
            showFavoriteStop();
        } else if (job == 4) {
            reGetGPS();
            showNearbyStop();
        } else if (job == 21) {
            reGetGPS();
            String strMyLoc = Translation.translation(mLanguage, "目前位置", "MyLocation");
            ShowDetailInfo.showNearbyBusPositionInfo(context, mLanguage, strMyLoc, latitude, longitude, false);
        } else if (job == 22) {
            reGetGPS();
            ShowDetailInfo.showLocationRoute(MainActivity.context, mLanguage, mAddress, latitude, longitude, null, null);
        } else if (job == 23) {
            //nearbySight
            if(isNearbyAttraction || (Config.cityId != null && Config.cityId.size()>0 && Config.showNearbyAttractionMenu.contains(Config.cityId.get(0)))) {
                // Cities listed in showNearbyAttractionMenu, and the nearby attraction app, get
                // the attraction menu. Others get the generic nearby sight screen with radius
                // 1000.
                clickMainSubFunc(13);
            } else {
                reGetGPS();
                nearbySight(null, 1000);
            }
        } else if (job == 24) {
            //featuredAttraction
            clickMainSubFunc(13);
        } else if (job == 25) {
            //gotoTaipeiTrip
            try {
                reGetGPS();
                Intent intentDep = new Intent(MainActivity.context, RouteInputActivity.class);
                intentDep.putExtra("TAIWANTRIP", "1");
                intentDep.putExtra("lagitude", latitude);
                intentDep.putExtra("logitude", longitude);
                intentDep.putExtra("Language", mLanguage);
                startActivityForResult(intentDep, 4);
            } catch (Exception e) {
            }
        }
    }

    public void doClickTrainScheduleJob(String trainType) {
        if (ShowEventAndMotcSourceType.bInitialized)
            doClickTrainScheduleJobInside(trainType);
        else
            new WaitForHostMonsterInitialTask(trainType).execute("OK");
    }

    public void doClickTrainScheduleJobInside(String trainType) {
        // "FAVORITETRAIN" opens the favourite screen for the current tab, not the train timetable.
        if (trainType.equals("FAVORITETRAIN")) {
            showFavoriteStop();
        } else {
            reGetGPS();
            Intent intent = new Intent(context, TrainActivity.class);
            intent.putExtra("TRAILTYPE", trainType);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("lagitude", latitude);
            intent.putExtra("logitude", longitude);
            startActivity(intent);
        }
    }

    public static void reloadDB(String cityId) {
        try {

            ReadBusInfoDB.clear();
            ReadStopInfo.clear();
            // Clears the loaded DB and stop data before loading again.
            ArrayList<String> hotRouteList = MaskedRouteId.readFile();
            // An empty mask list is passed as null.
            if (hotRouteList != null && hotRouteList.size() == 0)
                hotRouteList = null;

            // When "wil" is among the city ids, today's mask list from that city's data replaces
            // the stored list.
            if (Config.cityId.contains("wil"))
                hotRouteList = GetWillingtonBusData.getMaskedRouteIdToday();

            ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), cityId, hotRouteList);

            int ex = 0;
            // Waits at most 1000 × 20 ms = 20 s for the DB, then clears the DB status whether
            // loading finished or not.
            while (!ReadBusInfoDB.isInitialized()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ex++;
                if (ex >= 1000)
                    break;
            }

            Config.clearDBStatus();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAndDownloadNewDBTaskSync(int job) {
        if (Config.getDBStatus()) {
            // A second request while a download is running returns without running its job.
            if (bBusyCheckAndDownload)
                return;

            bBusyCheckAndDownload = true;
            new DownloadNewDBTask(job).execute();
        } else {
            doClickJobInside(job);
        }
    }

    public void checkAndDownloadNewDB() {
        if (Config.getDBStatus()) {

            SettingActivity settingActivity = new SettingActivity();
            settingActivity.SetLanguage(mLanguage);
            // Starts a silent download through a new SettingActivity instance, without showing
            // that screen.
            settingActivity.downloadBusDBInSilentMode();
        }
    }

    //receive the callback from input activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //retrieve the message input by speech recognition
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> recordList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String inputString = "";
                // Only the first recognition result is used, although up to 3 are requested.
                for (String s : recordList) {
                    inputString += s;
                    break;
                }
                //just show first string
                ToastCompat.makeText(context, inputString, Toast.LENGTH_LONG).show();
                if (recordList.size() > 0) {
                    ArrayList<String> query = new ArrayList<String>();
                    query.add(recordList.get(0));
                    reGetGPS();
                    performQuery(query, 0);
                }

            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String inputString = data.getStringExtra("query");
                ArrayList<String> recordList = new ArrayList<String>();
                recordList.add(inputString);
                performQuery(recordList, 0);
            }
        }
    }

    public void performQuery(ArrayList<String> query, int bFromShortCut) {
        // The live fix is used only when available. Otherwise the last stored latitude and
        // longitude are kept.
        if (gps != null && gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        // The list is passed as its toString form. For example, a list holding "a" and "b" becomes
        // "[a, b]".
        new QueryTask().doQuery(context, activity, bFromShortCut, query.toString(), latitude, longitude, mLanguage);
    }

    // Does nothing until tvAddress is bound in onCreate.
    public void showPosition() {

        if (tvAddress == null)
            return;

        FontFace.setFont(mLanguage, context, tvAddress);

        if (gps != null && gps.canGetLocation() == true) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();

            String address = getAddress(latitude, longitude);
            mAddress = address;
            if (mLanguage.equals("En")) {
                tvAddress.setText("Click to reset GPS: " + address);
            } else {
                tvAddress.setText(Translation.translation("按此重新定位: " + address));
            }
        } else {
            tvAddress.setText(Translation.translation("GPS裝置未開啟,無法定位!"));
        }
    }

    public void initial() {

        initialLocationService();

        bNewVersion = DBResource.readConfigAndNewVersion(context);

        //progress bar
        barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
        barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        if (bNewVersion) {
            if (mLanguage.equals("En")) {
                barProgressDialog.setContentView(R.layout.progress_bar_newversionen);
            } else {
                barProgressDialog.setContentView(R.layout.progress_bar_newversion);
            }
        } else {
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        // DB kernel setup runs off the UI thread. The progress dialog shown above is dismissed
        // when it finishes.
        new Thread(new Runnable() {
            public void run() {

                DBResource.initialKernel(MainActivity.context, mLanguage);

                if (Config.bDEBUG) {
                    // Runs only in debug builds, and only below API 29.
                    if (Build.VERSION.SDK_INT < 29) {
                    	GetPermission getPermission = new GetPermission();
                    	getPermission.requestWriteExternalStorage(MainActivity.context, MainActivity.activity, null, 0);
                    }
                }
                //stop progress bar        
                if (barProgressDialog != null && barProgressDialog.isShowing())
                    barProgressDialog.dismiss();
                // The favourite stop task waits on its own for the DB and source type flags, with
                // time limits.
                startShowFavoriteStop();
            }
        }).start();

    }

    public void initialLocationService() {

        // only create the tracker when location permission is granted
        try {
            // Without fine location permission no tracker is made here. onRequestPermissionsResult
            // creates it once the permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            gps = new GPSTracker(this, null);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {

                // If request is cancelled, the result arrays are empty.
                try {
                    // count ends at 0 only when every result is granted. A cancelled request gives
                    // empty arrays, which the length check rejects.
                    int count = grantResults.length;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            count--;
                    }

                    if (grantResults.length > 0
                            && count == 0) {
                        // all permissions were granted
                        gps = new GPSTracker(context, null);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public static Context getContext() {
        return MainActivity.context;
    }

    public static Activity getActivity() {
        return MainActivity.activity;
    }

    // Shows ads here only when the early timer has not already done so.
    public void initialGPSandAds() {

        if (!mEarlyShowAds)
            showADS();

        GPSInitial();
    }

    public void GPSInitial() {

        // Clears the "定位中" text set in onCreate.
        tvAddress.setText("");
    }

    public void hideAds() {
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
    }

    public void showADS() {


        try {
            ShowDetailInfo.adjustLayoutHeightForBannerAds(this, this, (LinearLayout) this.findViewById(R.id.llAdviewText));
        } catch (Exception ex) {
        }

        try {
            // Every condition must hold to load the banner, including the showads string resource
            // being "1". If any one fails, the ad areas are hidden.
            if ((!bResetForm) && Config.bShowADSOnTitlePage(Config.cityId.get(0)) && Config.isShowADS(IPAGE)
                    && getResources().getString(R.string.showads).equals("1")
                    && Config.SHOWADS) {
                // The banner loads only once per activity unless showConsentForm resets
                // mAdsShowed.
                if (!mAdsShowed) {
                    AdView adView = (AdView) this.findViewById(R.id.adView);
                    adView.loadAd(Config.getAdquest());
                    mAdsShowed = true;
                }
            } else {
                try {
                    RelativeLayout rlAdviewText = (RelativeLayout) this.findViewById(R.id.rlAdviewText);
                    rlAdviewText.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
                AdView adView = (AdView) this.findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    public void reGetGPS() {
        long nowts = System.currentTimeMillis();
        if (lastGetGPSTime != 0) //no limitation for first time
        {
            // Calls within 30 s of the previous one return at once and reuse the stored
            // coordinates. For example, calls at 10 s and 25 s after the previous one do nothing,
            // while a call at 31 s refreshes.
            if ((nowts - lastGetGPSTime) < 30000)
                return;
        }
        // The time is recorded before the attempt, so a failed fix also starts the 30 s window.
        lastGetGPSTime = nowts;

        if (gps != null)
            gps.stopUsingGPS();

        tvAddress.setText("定位中");

        gps = new GPSTracker(this, null);

        if (mUseSimulatedMyLocation)
            gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);

        if (gps != null && gps.canGetLocation() == true) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            latitude = 0.0;
            longitude = 0.0;
        }

        showPosition();

        if (gps == null || gps.canGetLocation() == false) {
            if (mLanguage.equals("En")) {
                ToastCompat.makeText(this, Translation.translation("GPS device not opened!"), Toast.LENGTH_SHORT).show();
            } else {
                ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
            }
        }

        // The tracker is kept only while speed camera detection is on. Otherwise it is stopped,
        // and later calls start a new one.
        if (gps != null && !bSpeedCameraDetectionOpen) {
            gps.stopUsingGPS();
            gps = null;
        }
        try {

            // In nearby attraction mode, a position outside Taiwan is replaced with fixed
            // coordinates in the service area, and the user is told.
            if (isNearbyAttraction && !Config.isTaiwanLocation(latitude, longitude)) {
                locationAler();
                latitude = 25.058349744920147;
                longitude = 121.5220965416995;
            }

        } catch (Exception ex) {
        }
    }

    public void reGetGPSNow() {
        // Marks the time so reGetGPS calls in the next 30 s do not replace this fix.
        lastGetGPSTime = System.currentTimeMillis();
        if (gps != null)
            gps.stopUsingGPS();

        tvAddress.setText("定位中");

        gps = new GPSTracker(this, null);

        GetGPSTask ggt = new GetGPSTask();
        ggt.execute();
    }

    public void reGetGPSNowPostTask() {
        try {

            // Simulated coordinates are applied to the new tracker before it is read.
            if (mUseSimulatedMyLocation)
                gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);

            if (gps != null && gps.canGetLocation() == true) {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
            } else {
                latitude = 0.0;
                longitude = 0.0;
            }

            showPosition();

            if (gps == null || gps.canGetLocation() == false) {
                ToastCompat.makeText(this, Translation.translation("GPS裝置未開啟,無法定位!"), Toast.LENGTH_SHORT).show();
            }

            if (gps != null && gps.getLocationType() == 1) {  //Indoor Location Warning
                if (mLanguage.equals("En")) {
                    ToastCompat.makeText(this, "Note: Indoor GPS accuracy is not good", Toast.LENGTH_SHORT).show();
                } else {
                    ToastCompat.makeText(this, Translation.translation("請注意,若在室內定位會比較不準確"), Toast.LENGTH_SHORT).show();
                }
            }

            if (gps != null && !bSpeedCameraDetectionOpen) {
                gps.stopUsingGPS();
                gps = null;
            }

        } catch (Exception ex) {
        }
    }

    // ask for a rating at certain usage counts, otherwise close
    public void askForRating() {
        SharedPreferences user = getSharedPreferences("progress", 0);
        int appUsedCount = user.getInt("appUsedCount", 0);
        appUsedCount++;
        SharedPreferences.Editor edit = user.edit();
        edit.putInt("appUsedCount", appUsedCount);
        edit.apply();
        // A rating prompt replaces closing only on the 3rd, 5th, 10th, 50th, 100th, 200th and
        // 300th exit. Every other exit finishes at once. Choosing "Later" also finishes.
        if (appUsedCount == 3 || appUsedCount == 5 || appUsedCount == 10 || appUsedCount == 50
                || appUsedCount == 100 || appUsedCount == 200 || appUsedCount == 300) {
            AskForRating(appUsedCount);
        } else {
            finish();
        }
    }

    private void AskForRating(int appUsedCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String strConfirm, strCancel, strMsg;
        if (mLanguage.equals("En")) {
            builder.setTitle("Please rate us");
            strConfirm = "Go ahead";
            strCancel = "Later";
            strMsg = "Thank you for using this APP. If you like this APP, please rate for us. Your comments are very important for us.";
        } else {
            builder.setTitle(Translation.translation("請給予評分"));
            strConfirm = Translation.translation("前往給分");
            strCancel = Translation.translation("現在先不用");
            strMsg = Translation.translation("謝謝您使用本APP 如果您喜歡這個APP 請幫我們評語及給分 我們非常重視您的寶貴意見");
        }

        builder.setMessage(strMsg);

        builder.setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // The store link opens only if some app can handle it. Otherwise the dialog closes
                // and the activity stays open.
                if (getPackageManager().queryIntentActivities(myAppLinkToMarket, 0).size() > 0) {
                    startActivity(myAppLinkToMarket);
                }
            }
        });

        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    // The resource holds "lat,lon". For example, "25.0,121.5" sets lat 25.0 and lon 121.5. A parse
    // failure leaves simulation off, and an empty string skips it.
    public void simulatedMyLocation() {
        String simulatedLocation = getResources().getString(R.string.simulatedlocation);
        if (simulatedLocation != null && !simulatedLocation.isEmpty()) {
            try {
                String latlog[] = simulatedLocation.split(",");
                simulatedLat = Double.parseDouble(latlog[0]);
                simulatedLog = Double.parseDouble(latlog[1]);
                mUseSimulatedMyLocation = true;
            } catch (Exception ex) {
            }
        }
    }

    // Idempotent. The "⚡" suffix is added at most once and removed when no new items remain.
    public static void changeMenuIcon() {
        try {
            ArrayList<String> mNewItemList = NewMenuItem.readFile();
            if (mNewItemList == null || mNewItemList.size() <= 0) {
                if(mMenu != null) {
                    mMenu.findItem(R.id.mainmenu_itemlist).setIcon(context.getResources().getDrawable(R.drawable.menu128));
                    MenuItem item = mMenu.findItem(R.id.mainmenu_setting);
                    String title = item.getTitle().toString();
                    // The last character is dropped only when the title ends with the marker, so
                    // the plain title is restored.
                    if (title.endsWith("⚡"))
                        item.setTitle(title.substring(0, title.length() - 1));
                }
            } else {
                if(mMenu != null) {
                    mMenu.findItem(R.id.mainmenu_itemlist).setIcon(context.getResources().getDrawable(R.drawable.menunew128));
                    MenuItem item = mMenu.findItem(R.id.mainmenu_setting);
                    String title = item.getTitle().toString();
                    if (!title.endsWith("⚡"))
                        item.setTitle(title + "⚡");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startShowFavoriteStop() {
        new ProcessFavoriteStopTask().execute();
    }

    public void showFavoriteStop() {
        try {

            ArrayList stopInfoList = new ArrayList<>();
            Intent intent = new Intent(MainActivity.this, ArrivalTimeActivity.class);

            double lagitude = 0, longitude = 0;
            try {
                // A short-lived local tracker, so the field gps and its timing are left alone.
                // Without a fix, 0,0 is sent.
                GPSTracker gps = new GPSTracker(this, null);

                if (mUseSimulatedMyLocation)
                    gps.setSimulatedLocation(mUseSimulatedMyLocation, simulatedLat, simulatedLog);

                if (gps.canGetLocation() == true) {
                    lagitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }
                gps.stopUsingGPS();
            } catch (Exception ex) {
            }

            intent.putExtra("Lagitude", lagitude);
            intent.putExtra("Logitude", longitude);

            // The list is sent empty. The "FAVORITESTOPONLY" query tells ArrivalTimeActivity to
            // fill it from the favourite group given next.
            intent.putExtra("StopInfoList", stopInfoList);
            intent.putExtra("favoriteStopGroupIndex", mFavoriteStopGroupIndex);
            intent.putExtra("Query", "FAVORITESTOPONLY");
            intent.putExtra("Language", mLanguage);
            startActivity(intent);

        } catch (Exception ex) {
        }
    }

    public void clearTab() {
        try {
            // Detach the listener while clearing so removing and reselecting tabs starts no job.
            // It is re-attached once the tabs are gone.
            mTabHost.setOnTabChangedListener(null);
            // Always select tab 0, then remove view 0, until no tab views remain.
            while (mTabHost.getTabWidget().getTabCount() != 0) {
                mTabHost.setCurrentTab(0);
                mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
            }
            mTabHost.setOnTabChangedListener(clickTab);
        } catch (Exception ex) {
        }
    }
	// Rebuilds all favourite tabs. Names come first, so their indices line up with clickTab's
	// layout.
	public void showTab()
	{
		try{
			if(isNearbyAttraction){
				return;
			}
			allTabNames = new ArrayList<String>();
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderList = FavoriteStop.getFolder();
			allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
			for(FavoriteStop.FavoriteStopFolderInfo fsfi : folderList)
			{
		    	if(mLanguage.toLowerCase().startsWith("en"))
		    		allTabNames.add(fsfi.getEnglish());
		    	else
		    		allTabNames.add(fsfi.getChinese());
			}
			
			// These stay -1 for cities other than "any". No tab index equals -1, so the train tab
			// rules never apply there.
			int indexTRA = -1;
			int indexTHSR = -1;
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				indexTRA = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
				indexTHSR = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
			}
        	
			
			if(mTabHost.getTabWidget().getTabCount() > 0)
			{
				clearTab();
			}
			//新增TAB
	        for(int i=0;i<allTabNames.size();i++)
	        {
	        	String tabName = allTabNames.get(i);
		        TabHost.TabSpec ts = mTabHost.newTabSpec(tabName);
		        ts.setIndicator(tabName);
		        ts.setContent(R.id.lvMain);
		        mTabHost.addTab(ts);
	        }
	        final TabWidget tw = mTabHost.getTabWidget();
	        tw.setDividerDrawable(null);

	    	int bc = RecentStyle.readColor("maintabbackground", "#55aabb");	    	
	    	int tc = RecentStyle.readColor("maintabtextcolor", "#ffffff");
        	
        	tw.setBackgroundColor(bc);
			
	        for(int i=0;i<allTabNames.size();i++)
	        {
	        	View v = tw.getChildAt(i);
	        	TextView tv = (TextView) v.findViewById(android.R.id.title);
	        	ViewGroup.LayoutParams lytp = v.getLayoutParams();
	        	// The tab height is set to 50 dp, converted to pixels.
	        	lytp.height = ShowDetailInfo.toPixel(context, 50);
    			
    			tv.setTextColor(tc);
	        	if(mLanguage.toLowerCase().startsWith("en"))
	        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
	        	else
	        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_medium_material));	        		
	        	// The "All" tab and the train tabs use the favourite icon. Icons on top use the
	        	// smaller text size so they fit.
	        	if(i==0 || i==indexTRA || i==indexTHSR){
		        	if(FavoriteStop.bShowIconOnLeft)
		        		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
		        	else{
		        		tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
		        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
		        	}
	        	}else if(i <= folderList.size()){
	        		// Folder tabs are offset by one because of "All". A null folder icon becomes
	        		// 0, which shows no icon.
	        		Integer folderIcon = folderList.get(i - 1).getIcon();
	        		if(folderIcon == null)
	        			folderIcon = 0;
	        		if(FavoriteStop.bShowIconOnLeft)
	        			tv.setCompoundDrawablesWithIntrinsicBounds(folderIcon, 0, 0, 0);
	        		else{
	        			tv.setCompoundDrawablesWithIntrinsicBounds(0, folderIcon, 0, 0);
	        			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
	        		}
	        	}
	        	tv.setGravity(Gravity.CENTER);
	        		        	
	        	tv.setAllCaps(false);//去掉英數字自動大寫
	        	tv.setTypeface(null, Typeface.NORMAL);//去掉粗體
	        }
	        //新增要切換的TAB
	        String tabName = "";
			// The extra tab added below sits at this index, one past the last named tab, and is
			// hidden. Selecting it keeps every visible tab unselected, so any tap on a visible tab
			// counts as a change and reaches clickTab.
			int index = allTabNames.size();
	        TabHost.TabSpec ts = mTabHost.newTabSpec(tabName);
	        ts.setIndicator(tabName);
	        ts.setContent(R.id.lvMain);
	        
			//準備資料
			try
			{
				// Each line of the raw route info resource is passed to BusQueryFacade before the
				// hidden tab is added. A missing resource is skipped.
				int	idStop = context.getResources().getIdentifier(BusQueryFacade.readRouteInfoFile(), "raw", context.getPackageName());
			    InputStream is = context.getResources().openRawResource(idStop);
			    InputStreamReader isr = new InputStreamReader(is);        	
			    BufferedReader br = new BufferedReader(isr);
			    String line;        	
				while ((line = br.readLine()) != null) {
				   	BusQueryFacade.setLine(line);
				}
				br.close();
				isr.close();
			}catch(Exception ex){
			}

	        mTabHost.addTab(ts);
	        
	        
	        mTabHost.getTabWidget().getChildTabViewAt(index).setVisibility(View.GONE);
	        try{   
	        	
	        	// The hidden tab is selected before clickTab is attached, so this selection opens
	        	// no screen.
	        	mTabHost.setCurrentTab(index);
	        }catch(Exception ex){
	        }

	        // Attach the listener only after the hidden tab is current. Attaching it earlier would
	        // let the selection above run doClickJob(3).
	        mTabHost.setOnTabChangedListener(clickTab);
	        
			showHideTabWidget(mTabHost,mLanguage,indexTRA,indexTHSR);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	public static void showHideTabWidget(TabHost mTabHost,String mLanguage,int indexTRA,int indexTHSR){
		try{			
			ArrayList<String> list = FavoriteTrain.getFavoriteStopList(mLanguage,"TRA");
			ArrayList<String> listThsr = FavoriteTrain.getFavoriteStopList(mLanguage,"THSR");
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderList = FavoriteStop.getFolder();
			HashMap<String, String> map = FavoriteStop.readFavoriteStop();	
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++)
				{
					// For "any", "All" is always hidden, and empty folders or empty train lists
					// hide their tabs. The whole bar hides only when there are no stop, TRA or
					// THSR favourites.
					if(i == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
					else if(i > 0 && i <= folderList.size()){
						if(FavoriteStop.readFavoriteStop(folderList.get(i-1).getFolder()).size() == 0)
							mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
					else if(i == indexTRA && list.size() == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}else if(i == indexTHSR && listThsr.size() == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
				}
				
				
				if(map.size() == 0 && list.size() == 0 && listThsr.size() == 0)
					mTabHost.getTabWidget().setVisibility(View.GONE);//清空tab
				else
					mTabHost.getTabWidget().setVisibility(View.VISIBLE);//有tab
			}else{
				// Other cities hide "All" unless showing all favourite stops is enabled.
				if(mTabHost.getTabWidget().getChildCount() > 0 && !FavoriteStop.bShowAllFavoriteStops){
					mTabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);//all
				}
				if(folderList.size() == 0)
					mTabHost.getTabWidget().setVisibility(View.GONE);
				if(map.size() == 0 && bHideFavoriteStopTabCity(Config.cityId.get(0)))
					mTabHost.getTabWidget().setVisibility(View.GONE);//清空tab
				else
					mTabHost.getTabWidget().setVisibility(View.VISIBLE);//有tab			
			}
			
		}catch(Exception ex){
			
		}
		
	}

	public void showNearbyStop()
	{
		try
		{
			Intent bus = new Intent(context,MainNearStopActivity.class);			
			bus.putExtra("Language", mLanguage);
			bus.putExtra("lagitude", latitude);
			bus.putExtra("logitude", longitude);
			bus.putExtra("address", mAddress);
			startActivity(bus);
		}catch(Exception ex){
			
		}
	}

	public void dontshowfavoritestoponmain()
	{
		try
		{
			// Slot 28 "0" keeps the favourite list off the main screen on later launches. onCreate
			// reads this slot.
			RecentFilterNearStopHint.writeRecentMode("0",28);
			if(llFavoriteStop != null)
				llFavoriteStop.setVisibility(View.GONE);
			showDontShowFavoriteStopAlertMessage("常用站牌現在僅可從畫面上方的常用站牌類別按鈕查詢,若要直接再將常用站牌顯示在此首頁,可從右上角選單選擇 路線資料設定→首頁顯示常用站牌資訊,請注意，重啟APP後才會生效!","If you want to show favorite stop at here, please turn on the option by selecting top-left menu item - Bus Data Setting→Show Favorite stop info on Main Page. The changes will take effect after restart the APP!");
		}catch(Exception ex){
			
		}
	}
	public void showDontShowFavoriteStopAlertMessage(String chineseMessage,String englishMessage){
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
	
	    	LayoutInflater factory = activity.getLayoutInflater();
	    	builder.setCancelable(false);
	    	builder.create();
	        final View view  = factory.inflate(R.layout.adaptor_confirmdialog, null);
	        builder.setView(view);
	        TextView alertcontent = (TextView) view.findViewById(R.id.tvAdaptorConfirmText);
	        alertcontent.setText(Translation.translation(mLanguage, chineseMessage,englishMessage));
	        
	        
	        CheckBox cb = (CheckBox) view.findViewById(R.id.cbAdaptorConfigm);
	        cb.setVisibility(View.GONE);
	        
	        Button btn = (Button) view.findViewById(R.id.btnAdaptorConfirm);
	        btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
	        btn.setOnClickListener(new View.OnClickListener() {  
	        	
	            @Override  
	            public void onClick(View v) {  
	            	Button btn = (Button) v;
	    			// The dialog is kept in dialogXiaoMi so this button can dismiss it.
	    			MainActivity.this.dialogXiaoMi.dismiss();
	            }  
	              
	        });
	        
	    	View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);	    	
	    	TextView tvCustomTitle = (TextView) customTitleView.findViewById(R.id.tvCustomDialogTitleMain);	       
	    	tvCustomTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
	    	builder.setCustomTitle(customTitleView);
	        dialogXiaoMi = builder.show();
		}catch(Exception ex){
			
		}
	}

	public void clickMainSubFunc(int jobNo){
		if(jobNo == 0){
			doClickTrainScheduleJob("TRA");
		}else if(jobNo == 1){
			doClickTrainScheduleJob("THSR");
		}else if(jobNo == 2){
			doClickTrainScheduleJob(Config.airlineId);
		}else if(jobNo == 3){
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(jobNo == 4){
			doClickJob(22);
		}else if(jobNo == 5){
			reGetGPS();
			ShowDetailInfo.showNearbyTrafficInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(jobNo == 6){
			doClickJob(4);			
		}else if(jobNo == 7){
			reGetGPS();
			ShowDetailInfo.showNearbyInfoOnMap(MainActivity.context, NearbyTypes.trafficIndex, MainActivity.this.mLanguage, Translation.translation(MainActivity.this.mLanguage, "目前位置", "MyLocation"), latitude, longitude, 10000, Translation.translation(MainActivity.this.mLanguage, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
		}
		else if(jobNo == 8){ 
			doClickJob(21);
		}else if(jobNo == 9){
			reGetGPS();
			ShowDetailInfo.showNearbyTaxiStandInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}
		else if(jobNo == 10){
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.maskIndex],7000);
		}
		// Jobs 11 to 13 are tested separately, not in the else-if chain. Each job number still
		// matches only one branch.
		if(jobNo == 11)	rewardAdsDialog.showRewardAdsAlertMessage(1, null);

		if(jobNo == 12) ShowDetailInfo.showWeather(context, mLanguage, Config.cityId.get(0));
		
		if(jobNo == 13){
			reGetGPS();
			showNearbyAttractionMenu();
		}
	}


	public void postInitialVariable(){
		// The next TrainActivity will prompt for the microphone again.
		TrainActivity.bFirstTimePromptMic = true;
	}


	// Cities in which the No AD button may show.
	public static boolean supportedRewardAdsCity(String cityId){
		try {
			if (cityId.equals("any") || cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") || cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") || cityId.equals("yil")
					|| cityId.equals("kin") || cityId.equals("int") || cityId.equals("hsn") || cityId.equals("twn") || cityId.equals("lon") || cityId.equals("sin") || cityId.equals("hkb"))
				return true;
		}catch (Exception ex){}
		return false;
	}

	public void showPrivacyPolicy(){
		try {
			String url = BusQueryFacade.getPrivacyPolicyUrl(getTitleString());
			Intent intent = new Intent(MainActivity.context, BusScheduleActivity.class);
			intent.putExtra("ROUTEID", "privacy");
			intent.putExtra("RouteName", Translation.translation(mLanguage, "隱私權政策", "Privacy Policy"));
			intent.putExtra("address", url);
			intent.putExtra("query", "");
			intent.putExtra("Language", mLanguage);
			intent.putExtra("querytype", "");

			startActivity(intent);
		}catch(Exception ex){}
	}

	public void showUsage(){
		try {
			// An empty id is passed when no city is set.
			String url = BusQueryFacade.getUsageUrl(Config.cityId != null && Config.cityId.size() > 0 ?Config.cityId.get(0):"");
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
		}catch(Exception ex){}
	}

	public void setDrawable(int drawableID,String color){
		try {
			GradientDrawable x = (GradientDrawable) activity.getResources().getDrawable(drawableID);
			String uselightercolor = RecentStyle.readValue("mainactivityuselightercolor", "0");
			String lighterScale = RecentStyle.readValue("lighterscale", "0.2");
			if (uselightercolor.equals("1")) {
				int middle = Color.parseColor(color);
				// With the lighter option on, the shape gets a two-colour gradient from the colour
				// to a lighter shade, using scale 0.2 unless one is stored.
				x.setColors(new int[]{middle, RecentFontSize.lighter(middle, Float.parseFloat(lighterScale))});
			} else {
				x.setColor(Color.parseColor(color));
			}
		}catch(Exception ex){}
	}

	public void updateUI() {
		// Serialised on uiObject, so tab rebuilding and restyling from different callers do not
		// overlap.
		synchronized (uiObject) {
			try {
				showTab();
				//bar
				int titleColor =  RecentStyle.readColor("mainactivitytitlecolor", "#55aabb");
				getActionBar().setBackgroundDrawable(new ColorDrawable(titleColor));

				String keyArray[] = {"mainactivityfunccolor1", "mainactivityfunccolor2", "mainactivityfunccolor3", "mainactivityfunccolor4"};
				int roundCornerArray[] = {R.drawable.roundcornermainscreen1, R.drawable.roundcornermainscreen2, R.drawable.roundcornermainscreen3, R.drawable.roundcornermainscreen4};
				int layoutDrawableArray[] = {R.drawable.selectormainscreenupdate1, R.drawable.selectormainscreenupdate2, R.drawable.selectormainscreenupdate3, R.drawable.selectormainscreenupdate4};
				int defaultDrawablePolygon[] = {R.drawable.selectormainscreen, R.drawable.selectormainscreen, R.drawable.selectormainscreen, R.drawable.selectormainscreen};
				int llID[] = {R.id.layoutMainNearBus, R.id.layoutMainNearStop, R.id.layoutMainBusRoute, R.id.layoutMainLocateRoute};
				for (int i = 0; i < keyArray.length; i++) {
					String color = RecentStyle.readValue(keyArray[i], null);
					LinearLayout ll = (LinearLayout) findViewById(llID[i]);
					try {
						// With no stored colour, the panel keeps the default selector, and the
						// rounded shape is not touched.
						if (color != null) {
							setDrawable(roundCornerArray[i], color);
							ll.setBackground(getResources().getDrawable(layoutDrawableArray[i]));
						} else
							ll.setBackground(getResources().getDrawable(defaultDrawablePolygon[i]));
					} catch (Exception ex) {
					}
				}

				int textColor =  RecentStyle.readColor("mainactivitytextcolor", "#ffffff");
				((TextView) findViewById(R.id.tvMainArrivalBus)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainNearbyStop)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainBusRoute)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainDirectionPlan)).setTextColor(textColor);
				((LinearLayout) findViewById(R.id.layoutMainBackground)).setBackgroundColor(RecentStyle.readColor("mainactivitybackgound", "#ffffff"));
				((LinearLayout) findViewById(R.id.llMainSubFunc)).setBackgroundColor(RecentStyle.readColor("mainactivitysubfuncbackgound", "#ffffff"));
				String textColor2 = RecentStyle.readValue("mainactivitysubfunctextcolor", null);
				// Sub bar button text colour changes only when a colour is stored. This includes
				// the No AD button.
				if (textColor2 != null) {
					int idArray[] = {R.id.btnMainSubFuncCancel, R.id.btnMainSubFunc1, R.id.btnMainSubFunc2, R.id.btnMainSubFunc3, R.id.btnMainSubFunc4, R.id.btnMainSubFunc5, R.id.btnMainSubFuncMask};
					for (int i = 0; i < idArray.length; i++)
						((Button) findViewById(idArray[i])).setTextColor(Color.parseColor(textColor2));
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Required by OnMapsSdkInitializedCallback. Nothing here depends on which renderer was
        // chosen.
        renderer.ordinal();
	}

    public static void showColorThemeAlertMessage(Context context,Activity activity, String mLanguage,boolean bShowInstallWidgetHint){
		try {
			String msg=null;
			int iCount= 0;
            if (bShowInstallWidgetHint){
                msg= Translation.translation(mLanguage,"您的<font color=red>手機桌面</font>現在已新增了一個<font color=red>桌面捷徑工具</font>,您可以進一步設定桌面捷徑工具<font color=blue>背景樣式</font>," +
                        "從<font color=red>主畫面</font>右上角選單選設定->再選桌面捷徑工具背景","A <font color=red>widget tool</font> is created on your <font color=red>home screen</font> now. "+
                        "You can further change the <font color=blue>widget background</font> style by selecting the Setting-> Widget Background from the main menu on top-right of the screen.");
            }
            else {
                //顯示Dialog 訊息
                iCount = RecentStyle.readHintCount();
                // The counter goes up on every call, including calls that show nothing. The value
                // read here, before the increment, decides which hint appears.
                RecentStyle.writeHintCount("" + (iCount + 1));
                // A hint shows only when the count read is 3 (and city groups exist), 6 or 10.
                // Every other count returns without a dialog.
                if (!(configGroups!=null && iCount == 3) && iCount != 6 && iCount != 10) {
                    return;
                }
                // The count-10 hint promotes the widget, so it is skipped when a widget already
                // exists.
                if (iCount == 10 && FavoriteStop.getFavoriteStopWidgetExist(context)) {
                    return ;
                }
                msg = Translation.translation(mLanguage, "您可以隨喜好<font color=red>更換背景顏色主題</font>,從右上角選單選設定->再選主題顏色進行設定,您也可以從選單上選<font color=red>App功能與使用方法</font>來瞭解本App的操作方式",
                        "You can change the <font color=red>backgound color theme</font> by selecting the Setting-> Color Theme from the main menu on top-right of the screen. You can also choose <font color=red>App funcs and usage</font> from the menu.");
                if (iCount == 10){
					msg=Translation.translation(mLanguage,"APP提供桌面捷徑工具,讓您按一鍵就可以立即得知常用站牌的到站時間,您可以從右上角選單選擇設定桌面捷徑工具",
							"App provides widget tool in device Home Screen. "+
									"You can get arrival time of favorite stop by a single click. "+
									"You can setup the widget tool from the upper left menu item");
				}
				if (iCount==3){
					String msgCity=getCityGroupHint(mLanguage);
					String msgTraslation=Translation.translation(mLanguage,"App支援以下城市的公車資訊<font color=#ff0000>" + msgCity + "</font>",
							"This App supports for <font color=#ff0000>" + msgCity + "</font> bus route data. ");
					msgTraslation+=Translation.translation(mLanguage,"您可以從畫面上方選單切換您所需要查詢的城市的公車資料",
							"You can change the bus route data to different city from the main menu.");
					msg=Translation.translation(mLanguage,msgTraslation,msgTraslation);
				}
			}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = activity.getLayoutInflater();
				builder.setCancelable(false);
				View textEntryView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
				builder.setView(textEntryView);
				TextView tvText = (TextView)textEntryView.findViewById(R.id.tvAdaptorConfirmText);
				tvText.setText(Html.fromHtml(msg));
				CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.cbAdaptorConfigm);
				cb.setText(Translation.translation(mLanguage, "現在沒空看 下次再提醒我", "I'm busy now. Remind me later."));
				Button btn=(Button)textEntryView.findViewById(R.id.btnAdaptorConfirm);
				btn.setText(Translation.translation(mLanguage,"知道了","OK"));
				btn.setTag(cb);
				try {
					Button btnAdaptorAction = (Button) textEntryView.findViewById(R.id.btnAdaptorAction);
					btnAdaptorAction.setText(Translation.translation(mLanguage, "去設定看看", "Try it"));
					btnAdaptorAction.setVisibility(View.VISIBLE);
					// The action button is hidden for the widget hint and the count-3 hint. At
					// count 10 it pins a widget, and at count 6 it opens the colour settings.
					if (bShowInstallWidgetHint || iCount == 3) {
						btnAdaptorAction.setVisibility(View.GONE);
					} else if (iCount == 10) {
                        btnAdaptorAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialogHint != null) {
                                    dialogHint.dismiss();
                                }
                                installWidget(context, activity, mLanguage);
                            }
                        });
                    } else {
                        btnAdaptorAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialogHint != null) {
                                    dialogHint.dismiss();
                                }
                                Intent intent = new Intent(getContext(), SettingActivity.class);
                                intent.putExtra("Language", mLanguage);
                                intent.putExtra("ShowColor", "1");
                                context.startActivity(intent);
                            }
                        });
                    }
					String imageFileName=null;
					if (bShowInstallWidgetHint){
						imageFileName=PrepareDataFacade.getNotificationHintPicPath("widgetbackground.jpg",mLanguage);
					} else if(iCount==10){
						imageFileName=PrepareDataFacade.getNotificationHintPicPath("widgetexample.jpg",mLanguage);
					}else if (iCount==3){
						// The picture name includes the city id. City "tpe" gives
						// "groupcitytpe.jpg".
						imageFileName=PrepareDataFacade.getNotificationHintPicPath("groupcity"+Config.cityId.get(0)+".jpg",mLanguage);
					}else{
						imageFileName=PrepareDataFacade.getNotificationHintPicPath("colorstyle.jpg",mLanguage);
					}
					if (imageFileName!=null) {
						LinearLayout llWebView=(LinearLayout)textEntryView.findViewById(R.id.llConfirmDialogWebView);
						llWebView.setVisibility(View.VISIBLE);
						WebView wvGPSDialog = (WebView) textEntryView.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wvGPSDialog, imageFileName);
					}
				}catch(Exception e){

				}
				cb.setChecked(false);
				cb.setVisibility(View.VISIBLE);
				// The widget hint has no "remind later" choice.
				if (bShowInstallWidgetHint)
					cb.setVisibility(View.GONE);
				cb.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						int iCount=RecentStyle.readHintCount();
						// "Remind me later" moves the counter back 3, never below 0. For example,
						// read 3 and stored 4, the checkbox stores 1, and two calls later the
						// count-3 hint shows again.
						iCount=iCount-3;
						if (iCount<0)
							iCount=0;
						RecentStyle.writeHintCount(""+iCount);
						if (dialogHint!=null)
							dialogHint.dismiss();
					}
				});
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (dialogHint!=null)
							dialogHint.dismiss();
						// For the widget hint, OK also pins the widget. This finishes the request
						// that installWidget deferred.
						if (bShowInstallWidgetHint){
							installWidgetKernel(context);
						}
					}
				});
			 LayoutInflater localInflater = activity.getLayoutInflater();
			 View titlev=localInflater.inflate(R.layout.custom_dialog_title_main, null);
			 TextView tvTitle=(TextView)titlev.findViewById(R.id.tvCustomDialogTitleMain);
			 if (iCount==3){
				tvTitle.setText(Translation.translation(mLanguage,"變更公車路線資料庫","Change Bus Route Data Set"));
			 }else if (bShowInstallWidgetHint){
                    tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-變更桌面捷徑工具背景", "A little hint-Change Widget Background"));
             }else if (iCount==10){
                tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-建立桌面捷徑工具", "A little hint-Create Widget Tool"));
             }     
			 else{
				tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-更換顏色主題", "A little hint-Change Color Theme"));
			 }
			tvTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titlev);
			 dialogHint=builder.show();
		} catch (Exception e) {
		}        
	}

	// Builds the attraction list from nearbyFuncIndex. Names are translated through the synonym
	// table.
	public void showNearbyAttractionMenu(){
		try {
			SynonymProcess sp=new SynonymProcess();
			try{
				InputStream is=RecentFilterNearStopHint.readRecentModeInputStream(this,81);
				// A translation file in slot 81 takes priority. It is written by changeConfigFile.
				if (is==null) {
					String param=getResources().getString(R.string.translationnearby);
					if (param==null || param.isEmpty()){
						// With no translationnearby string, the default raw resource
						// "translationnearbyactivity" is used.
						param="translationnearbyactivity";
					}
					int id=getResources().getIdentifier(param,"raw", getPackageName());
					is=getResources().openRawResource(id);
				}
				sp.readSynonym(is);
			}catch (Exception e){

			}
			String mhint;
			ArrayList<String> ar=new ArrayList<String>();
			//中文捷徑定義翻 譯
			String cityid= Config.cityId.get(0);
			for (int i=0;i<this.nearbyFuncIndex.length;i++){
			    // The 1999 entry is listed only for "any" and "twn". For other cities the menu has
			    // one row fewer, which is safe only while 1999 stays last.
			    if(this.nearbyFuncIndex[i]==1999){ //顯示台灣好行字樣,不以類別名稱呈現
                    if (cityid.equals("any")||cityid.equals("twn")) {
                        mhint = Translation.translation(mLanguage, "台灣好行", "Taiwan Trip");
                        ar.add(mhint);
                    }
                }
                else {
                    mhint = Translation.translation(NearbyTypes.AllTypeName[this.nearbyFuncIndex[i]], sp);
                    ar.add(mhint);
                }
			}
			mhint=Translation.translation(mLanguage,"請選擇一個功能","Select an Attraction");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AdaptorStopScheduleChoiceOne adaptor=new AdaptorStopScheduleChoiceOne(activity,context,ar,mLanguage);
			adaptor.setLeftIcon(nearbyIcon);
			LayoutInflater localInflater = activity.getLayoutInflater();
			View listviewl=localInflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(listviewl);
			ListView lv=(ListView)listviewl.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lv.setAdapter(adaptor);
			// Row positions are handled by clickSelectedAttraction through nearbyFuncIndex.
			lv.setOnItemClickListener(this.clickSelectedAttraction);
			View localView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout layoutTitle=(LinearLayout)localView.findViewById(R.id.layoutCustomDialogTitle);
            int titleColor=Config.getTitleColor(context);
            layoutTitle.setBackgroundColor(titleColor);
            TextView tvTitle = (TextView)localView.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(mhint);
			builder.setCustomTitle(localView);
			dialogArrivalTimeList=builder.show();
			tvTitle.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
				});
		} catch (Exception e) {
		}
	}

	// Tells the user the position was moved into the service area.
	public void locationAler(){
		try{
			String hint=Translation.translation(mLanguage,"您目前位置不在服務範圍內,將自動移至服務區域中",
				"Your location is currently not in the service area. App will automatically move to the service area.");
				ToastCompat.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
		}catch(Exception e){
		}
	}
	public void requestForm(){
		try{

            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // Must run before any click handler is used, because doClickJob ignores taps while
            // this field is null.
            consentInformation  = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,

					() -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    //enable delete user data button
									try{
										// mMenu may still be null if consent returns before the
										// options menu exists. The catch then leaves the consent
										// item hidden.
										MenuItem menuItem=mMenu.findItem(9999);
										if (menuItem!=null){
											if (consentInformation.getPrivacyOptionsRequirementStatus()==ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED){
												menuItem.setVisible(true);
											}
										}
									}catch(Exception e){

									}
                                    // Ads start only after consent allows it. Consent from an
                                    // earlier session can already allow it at the end of
                                    // requestForm.
                                    if (consentInformation.canRequestAds()) {
                                        initializeMobileAdsSdk();
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                    });

            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk();
            }
		}catch(Exception e){
		}
	}

	private void initializeMobileAdsSdk() {
		try {
			// getAndSet makes MobileAds.initialize run at most once. Both the consent callback and
			// the direct check in requestForm can reach here.
			if (isMobileAdsInitializeCalled.getAndSet(true)) {
				return;
			}

			// Initialize the Google Mobile Ads SDK.
			MobileAds.initialize(this);
		}catch(Exception e){
		}
	}

	// When the form closes, ads are re-evaluated through showADS.
	public void showConsentForm(){
		UserMessagingPlatform.showPrivacyOptionsForm(
				activity,
				formError -> {
					// show ads
					this.mAdsShowed=false;
					this.bResetForm=true;
					showADS();
				});
	}

	public static void installWidget(Context context,Activity activity, String mLanguage){
		try{
            if (Build.VERSION.SDK_INT >= 31) { // Build.VERSION_CODES.S
                // On API 31 and above, the first two requests show a hint dialog. Its OK button
                // then pins the widget. From the third request on, pinning starts directly. The
                // count is kept in slot 63.
                String strCountOfPin = RecentFilterNearStopHint.readRecentMode(63);
                int icP = 0;
                if (strCountOfPin != null)
                    icP = Integer.parseInt(strCountOfPin);
                if (icP < 2) {
                    icP++;
                    RecentFilterNearStopHint.writeRecentMode("" + icP, 63);
                    //show hint message
                    showColorThemeAlertMessage(context, activity, mLanguage, true);
                } else {
                    installWidgetKernel(context);
                }
            } else {
                installWidgetKernel(context);
            }
        }catch(Exception e){

		}
	}

    public static void installWidgetKernel(Context context){
		try {

			// Below API 26 there is no pin request, so this does nothing.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Build.VERSION_CODES.O
				AppWidgetManager mAppWidgetManager = context.getSystemService(AppWidgetManager.class);
                ComponentName myProvider = new ComponentName(context, WidgetFavoriteStop.class);
				Bundle extras = new Bundle();


				// Pinning works only where the launcher supports it. Otherwise nothing happens and
				// no message is shown.
				if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
					// Create a pending intent for the broadcast that will be sent
					// to BroadcastReceiver only when the widget is successfully placed
					Intent pinnedWidgetCallbackIntent = new Intent(context, WidgetFavoriteStop.class);
					// The callback broadcast goes to WidgetFavoriteStop only after the widget is
					// placed. It is mutable so the system can add the widget extras to it.
					PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
							pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
					// Request to pin the widget
					mAppWidgetManager.requestPinAppWidget(myProvider, extras, successCallback);
				}
			}
		}catch(Exception e){
		}
	}

	// A widget cannot be removed from code, so this only tells the user how to remove it by hand.
	public static void showUninstallWidgetMessage(Context context, Activity activity, String mLanguage){
		try {
			String msg = Translation.translation(mLanguage, "請先回到手機的桌面,手動長按住公車何時來<font color=red>桌面捷徑工具</font>即可移除","Back to the <font color=red>Device Home Screen</font>, " +
					  "long pressing on the App widget tool to remove the widget tool.");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			View textEntryView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(textEntryView);
			TextView tvText = (TextView)textEntryView.findViewById(R.id.tvAdaptorConfirmText);
			tvText.setText(Html.fromHtml(msg));
			CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.cbAdaptorConfigm);
			cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
			Button btn=(Button)textEntryView.findViewById(R.id.btnAdaptorConfirm);
			btn.setText(Translation.translation(mLanguage,"知道了","OK"));
			btn.setTag(cb);
			try {
				Button btnAdaptorAction = (Button) textEntryView.findViewById(R.id.btnAdaptorAction);
				btnAdaptorAction.setText(Translation.translation(mLanguage, "去設定看看", "Try it"));
				btnAdaptorAction.setVisibility(View.GONE);
				LinearLayout llWebView = (LinearLayout) textEntryView.findViewById(R.id.llConfirmDialogWebView);
				llWebView.setVisibility(View.GONE); // hide web view
			}catch(Exception e){

			}
			cb.setChecked(true);
			cb.setVisibility(View.GONE);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialogHint!=null)
						dialogHint.dismiss();
				}
			});
			LayoutInflater localInflater = activity.getLayoutInflater();
			View titlev=localInflater.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle=(TextView)titlev.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-移除桌面捷徑工具", "Hint-Remove Widget Tool"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titlev);
			dialogHint=builder.show();
		} catch (Exception e) {
		}
	}



	// Relaunches the launcher activity as a new task, then ends the process.
	public void restartApp(){
		try{
            Intent mStartActivity = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
            mStartActivity.setPackage(context.getPackageName());
            context.startActivity(mStartActivity);
			// The process exits right after the relaunch is queued, so all static state such as
			// Config, configGroups and mMenu is rebuilt from the new files.
			Runtime.getRuntime().exit(0);
        }catch(Exception e){

		}
	}

	public void changeConfigFile(MenuItem item){
        try {
            if (configGroups == null)
                return;
            // Group menu items use ids from ConfigGroupItemStartId upward. With the base 8888, id
            // 8890 selects group 2. Ids outside the list are ignored, so any unknown menu id that
            // falls through to here is harmless.
            final int menuIndex = item.getItemId() - ConfigGroupItemStartId;
            if (menuIndex < 0 || menuIndex >= configGroups.size()) {
                return;
            }
            ConfigGroup configg = configGroups.get(menuIndex);

            String stringConfig = this.readResourceFile(configg.configFile);
            // Each slot is deleted before it is written. A missing resource then leaves the slot
            // empty instead of keeping the previous group's file.
            RecentFilterNearStopHint.deleteSettingFile(79);
            if (stringConfig != null)
                RecentFilterNearStopHint.writeRecentMode(stringConfig, 79);

            String stringTranslation = this.readResourceFile(configg.translationFile);
            RecentFilterNearStopHint.deleteSettingFile(80);
            if (stringTranslation != null) {
                RecentFilterNearStopHint.writeRecentMode(stringTranslation, 80);
            }

            String stringTranslationNearbyActivity = this.readResourceFile(configg.translationNearbyActivity);
            RecentFilterNearStopHint.deleteSettingFile(81);
            if (stringTranslationNearbyActivity != null) {
                RecentFilterNearStopHint.writeRecentMode(stringTranslationNearbyActivity, 81);
            }
            // The new config and translation files are read only at startup, so the process is
            // restarted.
            restartApp();
        }catch(Exception e){

		}
    }

    public String readResourceFile(String resName){
        try {

            if (resName.isEmpty()) {
                return null;
            }
            // A missing resource gives id 0, which openRawResource rejects by throwing. The catch
            // then returns null.
            InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(resName, "raw", context.getPackageName()));
            if (is==null){
                return null;
            }
            // Each line gets a trailing newline. For example, lines "a" and "b" give "a\nb\n".
            String[] s=FileUtil.readLine(is);
            StringBuilder sb=new StringBuilder();
            for (String sec:s){
                sb.append(sec+"\n");
            }
            return sb.toString();
        }catch(Exception e){

        }
        return null;
    }

	// One line of the city group file. It sets the city code, the files copied on switch, and the
	// two-language names and hints.
	public static class ConfigGroup {
		String cityCode            = "";
		String configFile          = "";
		String translationFile     = "";
		String translationNearbyActivity     = "";
		String newAppNameZh        = "";
		String newAppNameEn        = "";
		String hintTextZh          = "";
		String hintTextEn          = "";

		public ConfigGroup (String c, String f, String t, String tn, String nz, String ne, String hz, String he) {
			cityCode          = c;
			configFile        = f;
			translationFile   = t;
			translationNearbyActivity   = tn;
			// "-" means: use the text of the other language
			if (ne.equals("-")) ne = nz;
			if (nz.equals("-")) nz = ne;
			if (he.equals("-")) he = hz;
			if (hz.equals("-")) hz = he;

			// A "-" copies the other language. For example, ("-", "Taipei") gives "Taipei" for
			// both. When both are "-", both stay "-".
			newAppNameZh      = nz;
			newAppNameEn      = ne;
			hintTextZh        = hz;
			hintTextEn        = he;
		}
	}
	public void setMGropuMenuItemCheck() {
		try{
			if(configGroups == null)
				return;
			// One order position below the item list menu, so the group switcher sits before it.
			int firstVidableItemOrder = mMenu.findItem(R.id.mainmenu_itemlist).getOrder()-1;
			try {
				// The group submenu uses id ConfigGroupItemStartId-1 (8887). It is removed and
				// re-added so repeated calls, such as after a language change, do not stack
				// copies.
				mMenu.removeItem(ConfigGroupItemStartId-1);
			} catch (Exception e) {
			}
			SubMenu subMenu = mMenu.addSubMenu(0 , ConfigGroupItemStartId-1 ,firstVidableItemOrder, null);
			subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.getItem().setIcon(getResources().getDrawable(mLanguage.toLowerCase().contains("en") ? R.drawable.route2 : R.drawable.route2tw));
			for(int i=0; i<configGroups.size(); i++) {
				ConfigGroup cfg = configGroups.get(i);
				String x = "☐ ";
				String newTitle = Translation.translation(mLanguage, cfg.newAppNameZh, cfg.newAppNameEn);
				// The current city's group is ticked, and its name becomes the action bar title.
				// This overrides the title set in onCreate.
				if(Config.cityId.get(0).equals(cfg.cityCode)) {
					x = "☑ ";
					getActionBar().setTitle(newTitle);
				}
				// Ids ConfigGroupItemStartId+i must stay clear of the fixed ids 9993, 9995 and
				// 9999. If they collided, onOptionsItemSelected would route a group item to the
				// wrong case.
				subMenu.add(0, ConfigGroupItemStartId+i, i+800, (x + newTitle));
			}
		} catch (Exception e) {
		}
	}
	public void readCityGroupFile() {
		try{
			configGroups = null;
			// The group list resource is named by the config_file string plus "group". For
			// example, a config_file of "x" reads raw/xgroup.
			String resFileName = context.getResources().getString(R.string.config_file) + "group";
			Resources res=context.getResources();
			int rid = res.getIdentifier(resFileName, "raw", context.getPackageName());
			InputStream inputStream = res.openRawResource(rid);
			if(inputStream == null)
				return;
			configGroups = new ArrayList<ConfigGroup>();
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line=buffreader.readLine())!=null) {
				// Strip a leading UTF-8 byte order mark so the first city code compares equal.
				if(line.startsWith("\uFEFF"))
					line = line.substring(1);
				if(line != null && !line.isEmpty() && !line.startsWith("#")){
					String[] infos = line.split(",");
					// A line must split into exactly 8 comma fields or it is skipped. For that
					// reason no field may contain a comma.
					if (infos.length != 8)
						continue;
					configGroups.add(new ConfigGroup(infos[0], infos[1], infos[2], infos[3], infos[4], infos[5], infos[6], infos[7]));
				}
			}
			inputreader.close();
			inputStream.close();
			// An empty list becomes null, which turns off the group switcher, the count-3 hint and
			// the group hint text.
			if(configGroups.size() == 0)
				configGroups = null;
		} catch (Exception e) {
		}
	}

	// Builds an HTML list. For example, two groups give "<br>- A<br>- B<br>".
	public static String getCityGroupHint(String l) {
		try{
			if(configGroups == null)
				return "";
			StringBuilder sb = new StringBuilder();
			sb.append("<br>");
			for(int i=0; i<configGroups.size(); i++) {
				ConfigGroup cfg = configGroups.get(i);
				String hint = Translation.translation(l, cfg.hintTextZh, cfg.hintTextEn);
				sb.append("- " + hint + "<br>");
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
	// Always false, so this check never hides the tab bar.
	public static boolean bHideFavoriteStopTabCity(String cityId) {
		return false;
	}

	// Always returns an empty string, so the address label shows only its prefix.
	public String getAddress(double latitude, double longitude) {
		return "";
	}
	// Shows a progress dialog, waits with time limits for the DB, source type and GPS, then runs
	// the click job. When doInitial is set it instead reloads the DB first and runs no job.
	private class WaitForDBInitialTask extends AsyncTask<String, Void, Boolean> {
		public int mType = 0;
		public boolean mDoInitial = false;

		public WaitForDBInitialTask(int type, boolean doInitial) {
			mType = type;
			mDoInitial = doInitial;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ReadBusInfoDB.log("waiting for DB complete start...");
			if (mDoInitial) {
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				ArrayList<String> maskedRouteIdToday  = MaskedRouteId.readFile();
				if(maskedRouteIdToday == null || maskedRouteIdToday.size() == 0)
					maskedRouteIdToday  = null;
				if(Config.cityId.contains("wil"))
					maskedRouteIdToday  = GetWillingtonBusData.getMaskedRouteIdToday();
				ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), mLanguage, maskedRouteIdToday);
			}

			// Waits for the DB in 100 ms steps, at most 200 of them, which is 20 s. On timeout it
			// continues as if the DB were ready.
			int t = 0;
			while(!ReadBusInfoDB.isInitialized()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 200) break;  // 20 seconds
			}
			ReadBusInfoDB.log("DB complete!!");

			if(!mDoInitial) {
				ReadBusInfoDB.log("waiting for Hostmonster complete start...");
				t = 0;
				while(!ShowEventAndMotcSourceType.bInitialized) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The source-type wait is capped at 20 × 100 ms.
					if(++t >= 20) break; //2 sec
				}
				ReadBusInfoDB.log("Hostmonster completed!!!!");

				// Same routing test as doClickJob. When no synchronous download is needed, the
				// silent download is started on the UI thread before the job runs.
				if(!Config.getDBDiffStatus() && !Config.forceUpdateDBSync && (Config.cityId == null || Config.cityId.size() <= 0 || !DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkAndDownloadNewDB();
						}
					});
				}

				ReadBusInfoDB.log("waiting for GPS complete start...");
				t = 0;
				while(!isGPSInitialized()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The GPS wait is capped at 10 × 200 ms = 2 s.
					if(++t >= 10) break;
				}
				ReadBusInfoDB.log("GPS completed!!");
			}
			// Set even after a timeout. From here on isGPSInitialized() returns true without
			// checking the tracker again.
			gpsInitialized = true;
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			// A reinitialising run (type -1 from changeLanguage or the route mask menu) only
			// reloads the DB and runs no click job afterwards.
			if(!mDoInitial) {
				if(Config.getDBDiffStatus() || Config.forceUpdateDBSync || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
					checkAndDownloadNewDBTaskSync(mType);
				} else {
					doClickJobInside(mType);
				}
			}
		}
	}
	// Waits at most 2 s for the source type flag, then opens the train screen.
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean> {
		public String mTrailType = "";
		public WaitForHostMonsterInitialTask(String trailType) {
			mTrailType = trailType;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Waits at most 20 × 100 ms = 2 s, and then opens the train screen even if the flag is
			// still false.
			int t = 0;
			while(!ShowEventAndMotcSourceType.bInitialized) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 20) break; //2 sec
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			doClickTrainScheduleJobInside(mTrailType);
		}
	}
	// Downloads and reloads the bus DB behind a progress dialog, then runs the click job or, for
	// type 99, the resume work.
	private class DownloadNewDBTask extends AsyncTask<String, Void, Boolean> {
		public int mType = 0;
		public DownloadNewDBTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			String c = "";
			try{c = Config.cityId.get(0);}catch (Exception e){}
			// A pending diff uses the plain spinner. A full download shows the download layout in
			// the current language.
			if(Config.getDBDiffStatus()) {
				barProgressDialog.setContentView(R.layout.progress_bar);
			} else if(mLanguage.toLowerCase().equals("en"))
				barProgressDialog.setContentView(R.layout.progress_bar_downloaddben);
			else
				barProgressDialog.setContentView(R.layout.progress_bar_downloaddb);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Type 99 is the resume path, used when a re-downloaded DB is to be loaded directly.
			// It reloads without downloading, and onPostExecute then runs doResumeAction instead
			// of a click job.
			if(mType == 99)
				reloadDB(mLanguage);
			else {
				if (Config.getDBStatus() && SettingActivity.downloadDBSync()) {
					String c = "";
					try {
						c = Config.cityId.get(0);
					} catch (Exception e) {
					}
					String flag = null;
					try {
						flag = SettingActivity.useMergedDiffZipDB.get(c);
					} catch (Exception e) {
					}
					// The per-city flag decides whether the fresh download is loaded now. "1"
					// reloads, any other value skips the reload. With no flag, every city except
					// "any" and "twn" reloads.
					if (flag != null) {
						if (flag.equals("1"))
							reloadDB(mLanguage);
					} else {
						if (!c.equals("any") && !c.equals("twn"))
							reloadDB(mLanguage);
					}
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			// Clear the flag so the next onResume goes back to the normal resume path.
			if(mType == 99){
				Config.bReDownloadDBCompleted = false;
				doResumeAction();
			}
			else {
				doClickJobInside(mType);
				// Cleared only after the job has run, so taps made during the download are dropped
				// by checkAndDownloadNewDBTaskSync, not queued.
				bBusyCheckAndDownload = false;
			}
		}
	}

	// Builds the main screen favourite panel once the DB is ready. It runs after initial()
	// finishes on its worker thread.
	private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... place) {
			// Waits at most 1000 × 20 ms = 20 s for the bus DB, then at most 100 × 20 ms = 2 s for
			// the source type flag. Either wait can time out and the task still proceeds.
			int t = 0;
			while(!ReadBusInfoDB.isInitialized()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++t >= 1000) break; // maximum 20 seconds
			}
			t = 0;
			while(!ShowEventAndMotcSourceType.bInitialized) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++t >= 100) break; // maximum 2 seconds
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(enableShowFavoriteStopOnMainScreen) {
							changeMenuIcon();
							mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
							if (mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop()) {
								ListView lv = null;
								ImageView imgView = null;

								// The list goes in the route panel for "any" or when the
								// route-icon option is set. This must match the llFavoriteStop
								// choice made in onCreate.
								if (bShowFavoriteStopOnRouteIcon || (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))) {
									lv = (ListView) activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
									imgView = (ImageView) activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
								} else {
									lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
									imgView = (ImageView) activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
								}

								int imgResource = mLanguage.toLowerCase().contains("en") ? R.drawable.favoritestophinten : R.drawable.favoritestophint;

								llFavoriteStop.setVisibility(View.VISIBLE);
								// The favourite panel's background must be an AnimationDrawable,
								// or this cast throws and the rest of the setup is skipped.
								AnimationDrawable frameAnimation = (AnimationDrawable) llFavoriteStop.getBackground();
								frameAnimation.setEnterFadeDuration(500);
								frameAnimation.setExitFadeDuration(500);
								frameAnimation.start();
								String recentFilterNearStopHint = null;
								int recentFilterNearStopHintCount = 0;
								// The first download passes 0,0 as location. doResumeAction later
								// passes the stored coordinates.
								mainFavoriteStop.startDownloadFavoriteStop(lv, 0.0, 0.0);
								recentFilterNearStopHint = RecentFilterNearStopHint.readRecentMode(10);
								try{ recentFilterNearStopHintCount = Integer.parseInt(recentFilterNearStopHint); }catch (Exception e){}
								// Launch counter for the favourite stop hint animation. After 19
								// it wraps from 20 back to 10.
								++recentFilterNearStopHintCount;
								if(recentFilterNearStopHintCount == 20) {
									recentFilterNearStopHintCount = 10;
								}
								RecentFilterNearStopHint.writeRecentMode(""+recentFilterNearStopHintCount, 10);
								// The animation plays on counts 1 to 3 and whenever the count is a
								// multiple of 10. Because of the wrap, after the first ten
								// launches it plays once every ten launches.
								if(recentFilterNearStopHintCount <= 3 || (recentFilterNearStopHintCount%10 == 0)) {
									ShowDetailInfo.animate(imgView, imgResource, false, true);
								}
							}
						}
						FavoriteStop.checkAndCreatExtraInfoMapFile();
						// Runs even when the panel is disabled, so the widget is refreshed on
						// every launch.
						FavoriteStop.updateFavoriteStopWidget(context);
					} catch (Exception e) {
					}
				}
			});
		}
	}
	// Waits for a fresh tracker and then applies its fix through reGetGPSNowPostTask.
	private class GetGPSTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Waits at most 100 × 50 ms = 5 s for the tracker, then reads whatever it has.
			int t = 0;
			try {while(!isGPSInitialized()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 100) break;
			}} catch (Exception e) {
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			reGetGPSNowPostTask();
		}
	}

}
