package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	static Context context;
	static Activity activity;	
	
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
    static int ConfigGroupItemStartId=8888;

	public static final int RESULT_SPEECH = 1;
	public static final int RESULT_INTRODUCTION = 2;
	public static final int RESULT_ROUTESTOP = 4;
	public static final int RESULT_ROUTELIST = 5;
	private GPSTracker gps = null;
	private boolean gpsInitialized = false;
	public boolean bSpeedCameraDetectionOpen = false;
	static ArrayList<ConfigGroup> configGroups;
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
                if(tab<0 || tab>=allTabNames.size())
                    return ;
                ArrayList<FavoriteStop.FavoriteStopFolderInfo> sfolder;
                int trainTabIndex=0,hsrTabIndex=0;
                sfolder= FavoriteStop.getFolder();
                trainTabIndex=sfolder.size()+1;
                hsrTabIndex=sfolder.size()+2;
                HashMap<String,ArrayList<ConfigGroupChildItem>> hashMapTra = new HashMap<String,ArrayList<ConfigGroupChildItem>>();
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

                    FavoriteStop.readFavoriteStop(sfolder.get(tab-1).getFolder());
                    if(mLanguage.toLowerCase().startsWith("en")) {
                        String titleName=sfolder.get(tab-1).getEnglish();

                    }
                    else{
                        String titleName=sfolder.get(tab-1).getChinese();

                    }
                }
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
	int[] nearbyIcon = {R.drawable.forest64, R.drawable.nearby64, R.drawable.hotel64, R.drawable.food64,
			R.drawable.taxi64, R.drawable.car64};

	AdapterView.OnItemClickListener clickSelectedAttraction = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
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

}
