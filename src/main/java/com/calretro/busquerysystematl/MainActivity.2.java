package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback
{
    static Activity activity;
    static Context context;
    static View mView;
    TabHost mTabHost;
    RewardAdsDialog rewardAdsDialog;
    private TextView tvAddress;
    Object uiObject;
    private String mLanguage = "Zh_tw";
    private ShowEventAndMotcSourceType showEventAndSourceType = new ShowEventAndMotcSourceType();
    private boolean enableShowFavoriteStopOnMainScreen = true;
    LinearLayout llFavoriteStop = null;
    private boolean bBusyCheckAndDownload = false;
    boolean bShowFavoriteStopOnRouteIcon = false;
    NearbyPOI nearbyPOI = null;
    boolean mEarlyShowAds = false;
    // City ids that get the sub-function bar on the main screen
    String gtfsHasSubMainFunction = "psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";
    boolean isNearbyAttraction = false;
    public boolean bResetForm;

    View.OnClickListener clickNearBus;
    View.OnClickListener clickNearStop;
    View.OnClickListener clickMyLocation;
    View.OnClickListener clickTRA;
    View.OnClickListener clickHSR;
    View.OnClickListener clickStopMap;
    View.OnClickListener clickLocationRoute;
    View.OnClickListener clickSpecialPlan;
    View.OnClickListener clickRouteInput;
    View.OnClickListener clickMainSubFuncTra;
    View.OnClickListener clickMainSubFuncThsr;
    View.OnClickListener clickMainSubFuncAir;
    View.OnClickListener clickMainSubFuncBike;
    View.OnClickListener clickMainSubFuncDirection;
    View.OnClickListener clickMainSubFuncTraffic;
    View.OnClickListener clickMainSubFuncSearchOnMap;
    View.OnClickListener clickMainSubFuncFavoriteStop;
    View.OnClickListener clickMainSubFuncHKTraffic;
    View.OnClickListener clickMainSubFuncBusMap;
    View.OnClickListener clickMainSubFuncCancel;
    View.OnClickListener clickMainSubFuncTaxiStand;
    View.OnClickListener clickMainSubFuncWeather;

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
        
        requestForm();
        
		try
		{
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
	        Gr.setPName(Config.pName);
	        RecentHpt.setHpt(); 
	        
	        if (mEarlyShowAds)
	        {    	     
		        Timer timer = new Timer();        
		        timer.schedule(new earlyTimerAds(), 50);
	        }
	    } catch (Exception ex){};

        nearbyPOI = null;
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
    
            if (city.equals("any"))       
            {
                llMainNearBus.setOnClickListener(clickTRA);
                llFavoriteStop = llRouteFavoriteStop;
            }
            else if (city.equals("hkb"))
                llMainNearBus.setOnClickListener(clickRouteInput);
            else            
                llMainNearBus.setOnClickListener(clickNearBus);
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

        mLanguage = DBResource.getLanguageAndSetTranslationEncoding(this);        
       	Pd.setSGLanguage(mLanguage);
        Gr.setHKRealtimeLanguage(mLanguage);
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
                    if (city.equals("ber") || city.equals("pra") || city.equals("par"))
                    {
                        btnSubFunc.setVisibility(View.GONE);
                    }
              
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
                
                    if (city.equals("edb") || city.equals("syd") || city.equals("hou") || 
                       (DownloadEstimateTime.isSupportedGFTSCity(city) && 
                        (!Pd.isSupportTripTravelTime(city))))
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
}
