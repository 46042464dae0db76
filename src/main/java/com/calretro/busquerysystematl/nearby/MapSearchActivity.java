package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.BusScheduleActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.LowFloorBus;
import com.calretro.busquerysystematl.MainNearStopActivity;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowOneStopActivity;
import com.calretro.busquerysystematl.ShowStopWalkPath;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.maputil.PolyUtil;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.VisibleRegion;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class MapSearchActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Markers of non-vehicle places. Vehicle markers are tracked in the two place-id maps instead.
     */
    ArrayList<Marker> existMarkers = new ArrayList<>();
    HashMap<String,Marker> oldPlaceIdMarkerMap = new HashMap<>();
    HashMap<String,Marker> newPlaceIdMarkerMap = new HashMap<>();
    ArrayList<Polyline> routeShapes = new ArrayList<Polyline>();
    ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
   public boolean bShowDetailMarker = false;
    private Marker lastMarker = null;
    private LatLng mCenter =  null;
    Timer refreshTimer = null;

    boolean bOnMapReady = false;
    boolean skipOnChange = false;
    boolean onCreateFlag = true;
    HashSet<String> filteredRouteName = new HashSet<>();
    HashSet<String> filteredRouteId = new HashSet<>();

    ProgressDialog barProgressDialog;
    boolean bFirstTime = true;
    AlertDialog dialogHint;


    EditText edRouteFilter;
    RadioGroup rgGroupBusPosition;
    Button btnResetBusStation;
    Button btnShowStopGo;
    Button btnShowStopBack;

    int nowShowStopDirection = -1;
    String mClickedRouteId = "";
    String mClickedRouteStopStopId = null;

    boolean bShowedTrafficCongestion = false;
    ArrayList<Polyline> trafficCongestionLines = new ArrayList<Polyline>();
    HashMap<String, Bitmap> downloadedImages = new HashMap<>();
    public final int IPAGE = 18;
    public boolean mFirstTime = true;
    float mZoomLevel = 17.0f;
    Context mContext;
    Activity mActivity;
    AdView mAdView = null;
    ArrayList<StopInfo> favoriteStops = null;
    boolean bShowFavoriteStop = false;
    Menu mMenu = null;
    private double mLat;
    private double mLog;
    private String mCityCode;
    private String mType;
    private String mTypeName;
    private String mTitle;
    private String mShowMap;
    private String mInstruction;
    private String mLanguage;
    private String mNearbyParameter;
    private GoogleMap mMap;

    Double lastVisibleRadius = null;
    ArrayList<Marker> favoriteStopMarker = new ArrayList<Marker>();
    boolean bFavoriteStopMarkerShowed = false;
    /**
     * False while a refreshCameraTask is running. Camera changes in that time start no query.
     */
    boolean preRefreshCameraTaskDone = true;	//in case for duplicate call



    static final int RESULT_SPEECH = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateFlag = true;
        setContentView(R.layout.basic_demo);

        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mActivity = this;
        mFirstTime = true;
        bAlreadyVisibled = false;
        preRefreshCameraTaskDone = true;


        Intent intent = getIntent();


        mTitle = intent.getStringExtra("Title");
        // The extra keys are spelled as written here. A missing coordinate defaults to 0.0.
        mLat    = intent.getDoubleExtra("lagitude", 0.0);
        mLog   = intent.getDoubleExtra("logitude",0.0);
        mCityCode = intent.getStringExtra("address");
        mLanguage = intent.getStringExtra("Language");
        mShowMap = intent.getStringExtra("ShowOnMap");
        mInstruction = intent.getStringExtra("showInstruction");
        bShowFavoriteStop = intent.getBooleanExtra("ShowFavoriteStop", false);

        mType =  intent.getStringExtra("querytype");
        mTypeName =  intent.getStringExtra("ALTERNATIVE");

        getActionBar().setTitle( mTitle + " - " + Translation.translation("附近的") + " " + mTypeName);

        //download the search parameter in a background task, then set up the screen
        new initialTask(this, intent, mCityCode, mType).execute();
    }

    public void initialFunction(Intent intent)
    {
        try {
            // Get a handle to the fragment and register the callback.
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));

            // Without the map fragment nothing else on the screen is set up.
            if(mapFragment == null) return;
            mapFragment.getMapAsync(this);

            TextView tv = (TextView)findViewById(R.id.tvMapInstruction);
            if(mInstruction != null) {
                tv.setText(mInstruction);
            } else {
                tv.setVisibility(View.GONE);
            }

  //for bike instruction
            if(mType != null && mType.equals("bike") && !mCityCode.equals("sin")) {
                LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayoutBikeHint);
                ll.setVisibility(View.VISIBLE);

                tv = (TextView)findViewById(R.id.tvBikeNormal);
                tv.setText(Translation.translation(mLanguage,"可借可還","Normal"));

                tv = (TextView)findViewById(R.id.tvBikeNoBike);
                tv.setText(Translation.translation(mLanguage,"無車可借","No Bike"));

                tv = (TextView)findViewById(R.id.tvBikeNoSpace);
                tv.setText(Translation.translation(mLanguage,"已無空位","No Space"));

                tv = (TextView)findViewById(R.id.tvBikeNoService);
                tv.setText(Translation.translation(mLanguage,"停止服務","No Service"));

                getActionBar().setTitle( mTitle + " - " + Translation.translation(mLanguage,"附近的腳踏車租借站","Nearby Bike Station"));
            }

            try {
                //for bus real time position
                String strCityId = Config.cityId.get(0);
                if (mType != null && mType.equals("BusPosition")) {
                    if ((strCityId.equals("any") || strCityId.equals("twn") || RouteStopActivity.isTaiwanCity(strCityId))) {
                        LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutBikeHint);

                        // Counts how often the bus legend is shown, stored under mode 69. A
                        // non-numeric stored value throws, and the catch skips the whole legend
                        // setup.
                        String sNumString = RecentFilterNearStopHint.readRecentMode(69);
                        int nTimes = 0;
                        if (sNumString != null) {
                            nTimes = Integer.parseInt(sNumString);

                        }
                        RecentFilterNearStopHint.writeRecentMode("" + (nTimes + 1), 69);

                        ll.setVisibility(View.VISIBLE);

                        tv = (TextView) findViewById(R.id.tvBikeNormal);
                        tv.setText(Translation.translation(mLanguage, " 一般公車", " General Bus"));

                        tv = (TextView) findViewById(R.id.tvBikeNoBike);
                        tv.setText(Translation.translation(mLanguage, " 低底盤公車", " Low Floor Bus"));

                        tv = (TextView) findViewById(R.id.tvBikeNoSpace);
                        tv.setVisibility(View.GONE);

                        tv = (TextView) findViewById(R.id.tvBikeNoService);
                        tv.setVisibility(View.GONE);


                        ImageView imgView = (ImageView) findViewById(R.id.imageView1);
                        imgView.setImageResource(R.drawable.car3690noarrow);

                        imgView = (ImageView) findViewById(R.id.imageView2);
                        imgView.setImageResource(R.drawable.carlow3690noarrow);

                        imgView = (ImageView) findViewById(R.id.imageView3);
                        imgView.setVisibility(View.GONE);

                        imgView = (ImageView) findViewById(R.id.imageView4);
                        imgView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
            }

            //for mask
            if(mType != null && mType.equals("MASK")) {
                LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayoutBikeHint);
                ll.setVisibility(View.VISIBLE);

                ImageView imgView = (ImageView) findViewById(R.id.imageView1);
                imgView.setVisibility(View.GONE);

                imgView = (ImageView) findViewById(R.id.imageView2);
                imgView.setVisibility(View.GONE);

                imgView = (ImageView) findViewById(R.id.imageView3);
                imgView.setVisibility(View.GONE);

                imgView = (ImageView) findViewById(R.id.imageView4);
                imgView.setVisibility(View.GONE);

                tv = (TextView)findViewById(R.id.tvBikeNormal);
                tv.setText(Translation.translation(mLanguage,"成人兒童","Both"));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskall,0,0,0);

                tv = (TextView)findViewById(R.id.tvBikeNoBike);
                tv.setText(Translation.translation(mLanguage,"僅剩成人","Adult"));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskadult,0,0,0);

                tv = (TextView)findViewById(R.id.tvBikeNoSpace);
                tv.setText(Translation.translation(mLanguage,"僅剩兒童","Child"));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskchild,0,0,0);

                tv = (TextView)findViewById(R.id.tvBikeNoService);
                tv.setText(Translation.translation(mLanguage,"全數售完","Sold out"));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.masknone,0,0,0);

                getActionBar().setTitle( mTitle + " - " + Translation.translation(mLanguage,"附近的口罩地圖","Nearby Bike Station"));
            }


            RadioGroup StartMapGroup = (RadioGroup) findViewById(R.id.radioMapGroup);
            StartMapGroup.setVisibility(View.GONE);

            if(mLanguage==null)mLanguage = "Zh_tw";


            // A null mType throws here, and the outer catch skips the rest of the setup, including
            // ads and the refresh timer.
            if(mType.equals("BusPosition")) {
                // Vehicle positions are not carried over from an earlier screen.
                NearbyAPI.busPositionCache = null;
            }



            //show ads
            setupTimerShowADS();

            CheckBox chkShowInfo = (CheckBox) findViewById(R.id.imgShowInfo);
            chkShowInfo.setVisibility(View.GONE);
            chkShowInfo.setOnCheckedChangeListener(clickShowHideInfo);

            try {
                String strCityId = Config.cityId.get(0);
                boolean bHighWayCityOnly = (strCityId.equals("kee") ||
                        strCityId.equals("tpe") ||
                        strCityId.equals("tao") ||
                        strCityId.equals("hsn") ||
                        strCityId.equals("tch") ||
                        strCityId.equals("tan") ||
                        strCityId.equals("ksn") ||
                        strCityId.equals("yil") ||
                        strCityId.equals("int") ||
                        strCityId.equals("any") ||
                        strCityId.equals("twn") ||
                        strCityId.equals("kin"));
                if(bHighWayCityOnly && mType.equals("highwaycamera")) {
                    chkShowInfo.setVisibility(View.VISIBLE);
                    chkShowInfo.setOnCheckedChangeListener(clickShowHideTrafficCongestion);
                    chkShowInfo.setText(Translation.translation(mLanguage, "顯示國道省道\n擁擠路段", "ShowCongestion"));

                }
            }catch(Exception e){
            }


            edRouteFilter = (EditText)findViewById(R.id.edRouteFilter);
            edRouteFilter.setVisibility(View.GONE);
            ImageView iv = (ImageView)findViewById(R.id.ivRouteFilterCancel);
            iv.setVisibility(View.GONE);
  //for bus real-time position
            if(mType.equals("BusPosition")) {
                edRouteFilter.setVisibility(View.VISIBLE);
                edRouteFilter.setHint(Translation.translation(mLanguage,"篩選公車路線","Filtered Route"));
                edRouteFilter.addTextChangedListener(twChanged);
                edRouteFilter.setOnFocusChangeListener(clickEdRouteFilter);

                iv.setVisibility(View.VISIBLE);
                iv.setOnClickListener(clickCancelFilter);

                // The filter state has to be ready before the first refresh reads it.
                setFavroiteStopParams();

                TextView tvBlinkCircle = (TextView)findViewById(R.id.tvMapBlinkCircle);
                tvBlinkCircle.setVisibility(View.VISIBLE);
                tvBlinkCircle.setBackground(getResources().getDrawable(R.drawable.animationgreen));

                AnimationDrawable anim = (AnimationDrawable) tvBlinkCircle.getBackground();
                anim.setEnterFadeDuration(10);
                anim.setExitFadeDuration(10);
                anim.start();

                LinearLayout ll = (LinearLayout) findViewById(R.id.llMapGroupBusPostion);
                ll.setVisibility(View.VISIBLE);

                tv = (TextView) findViewById(R.id.tvMapGroupBusPostionInstruction);
                tv.setText(Translation.translation(mLanguage, "點選公車後", "Action after bus clicked"));
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                rgGroupBusPosition = (RadioGroup) findViewById(R.id.radioMapGroupBusPostion);

                RadioButton radioBus = (RadioButton) findViewById(R.id.radioMapGroupBusPositionShowSchedule);
                radioBus.setText(Translation.translation(mLanguage, "顯示到站時間", "show arrival time"));

                radioBus = (RadioButton) findViewById(R.id.radioMapGroupBusPositionShowRoute);
                radioBus.setText(Translation.translation(mLanguage, "顯示行駛路線", "show bus directions"));

                btnResetBusStation = (Button) findViewById(R.id.btnMapGroupBusPositionReset);
                btnResetBusStation.setOnClickListener(clickResetBusPosition);
                btnResetBusStation.setText(Translation.translation(mLanguage, "重新選擇", "Reset"));
                btnResetBusStation.setVisibility(View.GONE);

                ll = (LinearLayout) findViewById(R.id.llMapGroupBusPostionShowStop);
                ll.setVisibility(View.VISIBLE);

                btnShowStopGo = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopGo);
                btnShowStopGo.setText(Translation.translation(mLanguage, "去程站牌", "Go-Stops"));
                btnShowStopGo.setOnClickListener(clickShowStopGo);
                btnShowStopGo.setVisibility(View.GONE);

                btnShowStopBack = (Button) findViewById(R.id.btnMapGroupBusPositionShowStopBack);
                btnShowStopBack.setText(Translation.translation(mLanguage, "回程站牌", "Back-stops"));
                btnShowStopBack.setOnClickListener(clickShowStopBack);
                btnShowStopBack.setVisibility(View.GONE);

                // -1 means no stop direction is shown; 0 is go and 1 is back.
                nowShowStopDirection = -1;
            }
        }catch (Exception e){
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.mapsearch, menu);
        mMenu = menu;
        try {

            MenuItem mi = menu.findItem(R.id.mapsearchmenu_speechrecognition);
            //the speech recognition item is hidden
            if(mi != null) {
                mi.setVisible(false);
            }

            mi = menu.findItem(R.id.mapsearchmenu_favoritestop);
            if(mi != null) {
                // The favorite toggle exists only for BusPosition.
                if (mType.equals("BusPosition")) {
                    mi.setVisible(true);
                    setFavoriteStopIcon();
                } else {
                    mi.setVisible(false);
                }
            }
        }catch (Exception e){
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.mapsearchmenu_favoritestop) {
            // The filter is rebuilt before the refresh so the new query already uses it.
            bShowFavoriteStop = !bShowFavoriteStop;
            setFavroiteStopParams();
            setFavoriteStopIcon();
            refreshCamera(mCenter, false, false);
            return true;
        } else if (id == R.id.mapsearchmenu_speechrecognition) {
            speechRecognition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume comes right after onCreate. The refresh timer for that case is started
        // by setupTimerShowADS once setup finishes, so it is not started here.
        if(onCreateFlag) {
            onCreateFlag = false;
            return;
        }

        //restart the timer for downloading bus positions
        //for cta, the first refresh is after 500ms

        if(mClickedRouteStopStopId != null && mClickedRouteStopStopId.startsWith("cta")) {
            setupDownloadBusPositionTimer(500);
        } else {
            setupDownloadBusPositionTimer(3000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            if(mType.equals("BusPosition") || mType.equals("MASK")) {
                mMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                                this, R.raw.mapstylebuslocation));
            }
        } catch (Exception e) {
        }

        mMap.setOnCameraChangeListener(onCameraChangeNow);
        mMap.setOnMarkerClickListener(clickMarker);
        mMap.setOnMapClickListener(clickOnMap);
        mMap.setOnInfoWindowClickListener(clickInfoWindow);
        mMap.setInfoWindowAdapter(adapter);

        // Also moves the camera, which fires the first camera change and with it the first full
        // query.
        showStartMap(googleMap, true);
    }

    /**
     * Clears every marker and polyline from the map and resets the marker bookkeeping, then
     * re-adds the current-location marker.
     */
    public void showStartMap(GoogleMap googleMap, boolean bCenterToCurrentLocation) {

        bShowDetailMarker = false;
        lastMarker = null;

        existMarkers.clear();
        oldPlaceIdMarkerMap.clear();
        newPlaceIdMarkerMap.clear();
        googleMap.clear();

        LatLng sydney = new LatLng(mLat,mLog);

        if(bCenterToCurrentLocation) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 17));
        }

        setCurrentLocationMarker(googleMap, sydney);

    }

    public void setCurrentLocationMarker(GoogleMap googleMap, LatLng pos) {
        MarkerOptions markerOptions = new MarkerOptions();

        IconGenerator tc = new IconGenerator(mContext);
        tc.setStyle(3);
        tc.setContentPadding(2,0,2,0);
        tc.setTextSize(16);
        Bitmap iconBitmap = tc.makeIcon(mTitle);
        BitmapDescriptor markicon = BitmapDescriptorFactory.fromBitmap(iconBitmap);

        markerOptions.position(pos);
        markerOptions.icon(markicon);
        markerOptions.title(mTitle);
        // The empty snippet is what marks this marker as the current location in the click and
        // info window handlers.
        markerOptions.snippet("");

        googleMap.addMarker(markerOptions);
    }

    //moves the camera to its current target again
    public void refineInfoWindowPos() {
        try {
            LatLng latlngcenter = mMap.getCameraPosition().target;
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latlngcenter));
        }catch (Exception e){
        }
    }

    /**
     * Only BusPosition gets a refresh timer. An existing timer is kept, so repeated calls never
     * stack timers.
     */
    public void setupDownloadBusPositionTimer(int delay) {
        try {
            if (mType.equals("BusPosition")) {
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    refreshTimer.schedule(new timerRefreshPosition(), delay, 10 * 1000);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from onPause and onDestroy so no refresh runs while the screen is hidden. Nulling the
     * field lets the timer be created again later.
     */
    public void cancelTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void setupTimerShowADS() {
        //show ads after a short delay
        Timer dummyTimer = new Timer();
        // The ad load is scheduled shortly after setup instead of inline.
        dummyTimer.schedule(new timerAds(), 50);

        // The first position refresh comes 10 s after setup. Camera changes cover the time before
        // that.
        setupDownloadBusPositionTimer(10000);
    }

    public void showADS() {
        try {
            LinearLayout llAdsView = (LinearLayout) findViewById(R.id.llAdviewText);
            ShowDetailInfo.adjustLayoutHeightForAds(this, this, llAdsView);
        } catch (Exception ee) {
        }

        if (Config.isShowADS(IPAGE) && (getResources().getString(R.string.showads).equals("1")) && Config.SHOWADS) {
            mAdView = (AdView) findViewById(R.id.adView);

            AdRequest adRequest = Config.getAdquest();

            mAdView.loadAd(adRequest);
        } else {
            try {
                RelativeLayout rlLayout = (RelativeLayout)findViewById(R.id.rlAdviewText);
                rlLayout.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            AdView adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
    }


    /**
     * Timer tasks run on the timer's own thread, so the view work is posted to the UI thread.
     */
    public class timerAds extends TimerTask {
        @Override
        public void run() {
            // load ads first time
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }

    /**
     * Runs on the timer thread. It queries with parameter "1" when a radius and a center are
     * known, then always asks the UI thread to redraw.
     */
    public class timerRefreshPosition extends TimerTask {
        @Override
        public void run() {
            if (lastVisibleRadius != null && mCenter != null && mType.equals("BusPosition")) {
                new NearbyAPI(mLanguage, mCityCode).queryNearbyInfo(mCenter.latitude, mCenter.longitude,
                        mType, lastVisibleRadius.doubleValue(), null, 2, "1");
            }
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Created while the activity is being built on the main thread, so messages are handled on the
     * UI thread.
     */
    public Handler refreshMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mCenter != null) {
                    // For BusPosition the redraw passes no full download, so refreshCameraTask
                    // sets the parameter to "0" while animating markers.
                    if (mType.equals("BusPosition")) {
                        refreshCamera(mCenter, false, true);
                    } else {
                        refreshCamera(mCenter, true, true);
                    }
                }
            } catch (Exception e) {
            }
        }
    };


    GoogleMap.OnCameraChangeListener onCameraChangeNow  = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            LatLng nowCenter = cameraPosition.target;
            mZoomLevel = cameraPosition.zoom;
            mCenter = nowCenter;
            // The first camera change, caused by the initial camera move, does a full download.
            // Later ones do not.
            if(!bOnMapReady) {
                bOnMapReady = true;

                refreshCamera(nowCenter, true, false);
            } else {
                refreshCamera(nowCenter, false, false);
            }
        }
    };

    public void refreshCamera(LatLng center, boolean bFullDownload, boolean bShowAnimation) {
        //no query while the traffic congestion is shown for highway cameras
        if(mType != null && mType.equals("highwaycamera") && bShowedTrafficCongestion) {
            return;
        }

        VisibleRegion vb = mMap.getProjection().getVisibleRegion();
        Double shortestDis = calculateVisibleRadius(vb);
        // The radius is stored even when the query is dropped, because the refresh timer reads it
        // on its own thread.
        lastVisibleRadius = shortestDis;

        // Only one query runs at a time. A camera change that arrives while one is running is
        // dropped, not queued. The map keeps the older results until the next camera change or
        // timer tick.
        if(preRefreshCameraTaskDone) {
            new refreshCameraTask(center, bFullDownload, bShowAnimation, shortestDis).execute();
        }
    }

    public void refreshCameraFunction(NearbyQueryInfo loldInfo, LatLng center, boolean bShowAnimation) {

        try {
            LatLngBounds llb = mMap.getProjection().getVisibleRegion().latLngBounds;
            removeNonVisibleMarkers(llb);

            // -1 means the type has no own icon, so a generic one is used.
            int nameResourceId = NearbyTypes.getTypeIcon(mType);
            BitmapDescriptor bicon;
            if (nameResourceId == -1) {
                bicon = BitmapDescriptorFactory
                        .fromResource(R.drawable.gps32);
            } else {
                bicon = BitmapDescriptorFactory
                        .fromResource(nameResourceId);
            }

            // The display name overrides the type icon for bike and luggage searches.
            if (mTypeName.toLowerCase().contains("bike")) {
                bicon = BitmapDescriptorFactory
                        .fromResource(R.drawable.bike32);
            } else if (mTypeName.toLowerCase().contains("luggage")) {
                bicon = BitmapDescriptorFactory
                        .fromResource(R.drawable.luggage32);
            }

            if (loldInfo != null && loldInfo.nearbyInfoList != null) {
                //only add the places within the visible region
                ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<>();
                for (int i = 0; i < loldInfo.nearbyInfoList.size(); i++) {
                    NearbyInfo newInfo = (NearbyInfo) loldInfo.nearbyInfoList.get(i);
                    if (llb.contains(new LatLng(newInfo.lat, newInfo.log))) {
                        nearbyInfoList.add(newInfo);
                    }
                }

                if (mType.equals("BusPosition") || mType.equals("MASK")) {

                    // With favorites shown and no favorite route resolved, no vehicles or masks
                    // are drawn at all.
                    if (bShowFavoriteStop && filteredRouteName.size() == 0) {
                        nearbyInfoList = new ArrayList<NearbyInfo>();
                    } else {
                        nearbyInfoList = NearbyAPI.filterNearbyInfoByNear(nearbyInfoList, filteredRouteId, center.latitude, center.longitude);
                    }
                }

                // Vehicle markers are collected fresh each refresh, keyed by place id, so they can
                // be paired with the previous set below.
                newPlaceIdMarkerMap.clear();

                for (NearbyInfo newInfo : nearbyInfoList) {
                    MarkerOptions markerOptions = new MarkerOptions();

                    markerOptions.position(new LatLng(newInfo.lat, newInfo.log));

                    String strTitle = newInfo.name;
                    if(newInfo.placeId.startsWith("MASK")) {
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                        View iconView = inflater.inflate(R.layout.map_icon_buslocation,null);

                        TextView tv = (TextView)iconView.findViewById(R.id.tvBusLocationPlatenum);
                        String[] tokens = newInfo.address.split("@@");

                        // The address needs at least four @@ fields: address, phone, adult count
                        // and child count. Fewer fields throw, and the outer catch ends this
                        // refresh with the remaining places undrawn.
                        String strAdult = tokens[2];
                        String strChild = tokens[3];
                        if(mLanguage.toLowerCase().contains("en")) {
                            tv.setText("Adult:" + strAdult + "\nChild:" + strChild);
                        } else {
                            tv.setText("成人:" + strAdult + "\n兒童:" + strChild);
                        }

                        tv.setTextColor(Color.parseColor("#ffff00"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));

                        ImageView imgView = (ImageView)iconView.findViewById(R.id.ivBusLocationIcon);
                        tokens = newInfo.address.split("@@");

                        String strAddress = tokens[0];
                        String iconString = strAddress;
                        // The icon is chosen only for the five-field form: child only, adult only,
                        // both, or none left. It compares the counts as the text "0".
                        if(tokens.length==5) {
                           if(tokens[2].equals("0") && !tokens[3].equals("0")) {
                               imgView.setImageDrawable(getResources().getDrawable(R.drawable.maskchildsmall));
                           } else if(!tokens[2].equals("0") && tokens[3].equals("0")) {
                               imgView.setImageDrawable(getResources().getDrawable(R.drawable.maskadultsmall));
                           } else if(!tokens[2].equals("0") && !tokens[3].equals("0")){
                               imgView.setImageDrawable(getResources().getDrawable(R.drawable.maskallsmall));
                           } else {
                               imgView.setImageDrawable(getResources().getDrawable(R.drawable.masknonesmall));
                           }
                        }

                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mContext, iconView)));

                        markerOptions.snippet(composeSnippet(newInfo));

                        String strRemark = "";
                        if(tokens.length == 5) {
                            strRemark = tokens[4];
                            // A remark of "-" means no remark. Any other remark goes on its own
                            // line.
                            if(strRemark.equals("-"))strRemark = "";
                            else strRemark = "\n" + strRemark;


                            if(mLanguage.equals("En")) {
                                iconString = "Adult:" + tokens[2] + "\nChildren:"+ tokens[3] + "\n" +
                                        "Address:" + strAddress + "\nTel:" + tokens[1] + "\n(Street View)";
                            } else {
                                iconString = "成人口罩:" + tokens[2] + "\n兒童口罩:"+ tokens[3] + "\n" +
                                        "地址:" +  strAddress + "\n電話:" + tokens[1] + "\n(街景)";
                            }
                        }

                        // Distance in whole meters from the search origin, not from the map
                        // center.
                        String s = String.format("%.0f", GPSDistance.GetDistance(newInfo.lat, newInfo.log, mLat, mLog));
                        String strDistance = Translation.translation(mLanguage,"距離:","Distance:") + s + Translation.translation(mLanguage,"公尺","m");
                        markerOptions.title(strTitle + strRemark + "\n" + strDistance + "\n" + iconString);

                        Marker newMarker = mMap.addMarker(markerOptions);
                        existMarkers.add(newMarker);
                    } else  if (newInfo.placeId.startsWith("BusPosition")) {
                        String[] tokens = newInfo.placeId.split(":");

                        //try the best to eliminate unqualified place
                        if (tokens.length >= 3) {
                            RouteInfo ri = ReadBusInfoDB.getRouteInfo(tokens[1]);
                            if (ri == null) {
                                continue;
                            }
                        }

                        markerOptions.title(strTitle);
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                        View iconView = inflater.inflate(R.layout.map_icon_buslocation,null);

                        boolean bLowFloor = false;
                        try {
                            String strRouteString = newInfo.name;
                            String strRouteId = "";
                            // A two-line name puts the first line in the upper label and the
                            // second in the lower label. A one-line name fills only the lower
                            // label.
                            String[] strTitle2 = strRouteString.split("\n");
                            if (strTitle2.length >= 2) {
                                strRouteString = strTitle2[1];
                                strRouteId = strTitle2[0];
                            } else {
                                strRouteString = strTitle2[0];
                            }

                            TextView tv = (TextView) iconView.findViewById(R.id.tvBusLocationPlatenum);
                            TextView tvSub = (TextView) iconView.findViewById(R.id.tvBusLocationPlatenumSub);
                            // Labels are hidden on a zoomed-out map: the upper one below zoom 13
                            // and the lower one below zoom 16. Favorite mode always shows them.
                            if (!bShowFavoriteStop && (strRouteId.isEmpty() || mZoomLevel < 13.0f)) {
                                tv.setVisibility(View.GONE);
                            } else {
                                tv.setVisibility(View.VISIBLE);
                                tv.setTextColor(Color.parseColor("#ffff00"));
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                                tv.setText(strRouteId);
                            }

                            if (!bShowFavoriteStop && (strRouteString.isEmpty() || mZoomLevel < 16.0f)) {
                                tvSub.setVisibility(View.GONE);
                            } else {
                                tvSub.setVisibility(View.VISIBLE);
                                tvSub.setTextColor(Color.parseColor("#ffaa00"));
                                tvSub.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                                tvSub.setText(strRouteString);
                            }

                            bLowFloor = LowFloorBus.isLowFloorBus(strRouteString);

                        } catch (Exception e) {
                        }

                        ImageView imgView = (ImageView) iconView.findViewById(R.id.ivBusLocationIcon);
                        // The address field carries the heading in degrees and rotates the icon.
                        // An empty or non-numeric value gives 0.
                        int dir = 0;
                        try {
                            if (!newInfo.address.isEmpty()) {
                                dir = (int) Double.parseDouble(newInfo.address);
                            }
                        } catch (Exception e) {
                            dir = 0;
                        }

                        //decide icon according to zoom level
                        if(mZoomLevel < 13.0f) {
                            if(bLowFloor) {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address, new int[] {R.drawable.carlow2490, R.drawable.carlow2490 })));
                            } else {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address, new int[] {R.drawable.car2490, R.drawable.car2490 })));
                            }
                        } else if(mZoomLevel < 16.0f) {
                            if(bLowFloor) {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address,  new int[] { R.drawable.carlow3690, R.drawable.carlow3690})));
                            } else {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address,  new int[] { R.drawable.car3690, R.drawable.car3690})));
                            }
                        } else {
                            if(bLowFloor) {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address, new int[] { R.drawable.carlow4890, R.drawable.carlow4890 })));
                            } else {
                                imgView.setImageDrawable(getResources().getDrawable(
                                        NearbyAPI.getDrawable(newInfo.address, new int[] { R.drawable.car4890, R.drawable.car4890 })));
                            }
                        }

                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mContext, iconView))).rotation(dir);

                        markerOptions.snippet(composeSnippet(newInfo));

                        Marker newMarker = mMap.addMarker(markerOptions);
                        // Vehicle markers are added hidden and tracked only in
                        // newPlaceIdMarkerMap, not existMarkers. The two maps are handed to
                        // smoothlyMoveMarkers below.
                        newMarker.setVisible(false);
                        newPlaceIdMarkerMap.put(newInfo.placeId, newMarker);

                    } else {

                        String iconString = "";
                        if (newInfo.placeId.startsWith("bike")) {
                            // Bike addresses are @@ fields. Field 0 is the location and is shown
                            // even when the format is not recognised.
                            String[] tokens = newInfo.address.split("@@");
                            String strAddress = tokens[0];
                            iconString = strAddress;

                            //default icon
                            Integer[] explorerIcon = { R.drawable.bike48blue,R.drawable.bike48gray,R.drawable.bike48orange,R.drawable.bike48 };
                            if (mZoomLevel < 13.0f) {
                                explorerIcon = new Integer[] { R.drawable.bike24blue,R.drawable.bike24gray,R.drawable.bike24orange,R.drawable.bike24 };
                            } else if (mZoomLevel < 16.0f) {
                                explorerIcon = new Integer[] { R.drawable.bike36blue,R.drawable.bike36gray,R.drawable.bike36orange,R.drawable.bike36 };
                            }


                            // Five-field form: [2] available bikes, [3] free docks, [4] service
                            // flag where "0" means no service.
                            if (tokens.length == 5) {
                                String strAvailableBike = tokens[2];
                                // Field [2] may hold "shown@checked". The first part is displayed
                                // and the second part decides the no-bike icon.
                                if(tokens[2].contains("@")) {
                                    String[] t = tokens[2].split("@");
                                    tokens[2] = t[0];

                                    if(t.length>=2) {
                                        strAvailableBike = t[1];
                                    }
                                }

                                String strTurnBackNow = tokens[3];


                                // Zero free docks is displayed as "-". The no-space check below
                                // reads the raw field, not this display text.
                                if(strTurnBackNow.equals("0")) strTurnBackNow = "-";


                                if(mLanguage.equals("En")) {
                                    iconString = "<big><font color=\"#0000cc\">\u25cfAvailable Bike:" + tokens[2] + "<br>"
                                            + "\u25cfAvailable docks:" + strTurnBackNow + "</font></big><br>"
                                            + "-Location:\n" + strAddress;
                                } else {
                                    iconString = "<big><font color=\"#0000cc\">\u25cf可借車輛:" + tokens[2] + "<br>"
                                            + "\u25cf剩餘空位:" + strTurnBackNow + "</font></big><br>"
                                            + "-地點:" + strAddress;
                                }

                                // Icon priority is no service, then no space, then no bike.
                                // Otherwise the blue default is used.
                                BitmapDescriptor bikeIcon = BitmapDescriptorFactory.fromResource(explorerIcon[0]);
                                if (tokens[4].equals("0")) {
                                    //no service
                                    bikeIcon = BitmapDescriptorFactory.fromResource(explorerIcon[1]);
                                } else if(tokens[3].equals("0")) {
                                    //no space
                                    bikeIcon = BitmapDescriptorFactory.fromResource(explorerIcon[2]);
                                } else if(strAvailableBike.equals("0")) {
                                    //no bike
                                    bikeIcon = BitmapDescriptorFactory.fromResource(explorerIcon[3]);
                                }

                                bicon = bikeIcon;

                            } else if (tokens.length == 2) {
                                // Two-field form: [1] holds the total bike count, and the default
                                // icon is used.
                                if(mLanguage.equals("En")) {
                                    iconString = "<big><font color=\"#0000cc\">\u25cfTotalBikes:" + tokens[1]
                                            + "</font></big><br>" + "-Addr:" + strAddress;
                                } else {
                                    iconString = "<big><font color=\"#0000cc\">\u25cf全部車輛:" + tokens[1]
                                            + "</font></big><br>" + "-地點" + strAddress;
                                }
                                bicon = BitmapDescriptorFactory.fromResource(explorerIcon[0]);
                            }

                            // Bike titles are joined with "<br>" because the info window renders
                            // bike titles as HTML. Other types use "\n" as plain text.
                            strTitle = strTitle + "<br>" + iconString;
                        }
                        if (newInfo.placeId.startsWith("luggage")) {
                            String strAddress = newInfo.address;
                            String s2 =Translation.translation(mLanguage,"(點此預約行李寄放櫃)","(Click for booking)");
                            String s = String.format("%.0f", GPSDistance.GetDistance(newInfo.lat, newInfo.log, mLat, mLog));
                            iconString = Translation.translation(mLanguage,"距離:","Distance:") + s + Translation.translation(mLanguage,"公尺","m");
                            strTitle = strTitle + "\n" + iconString + "\n" + strAddress + "\n" + s2;
                        }
                        if(newInfo.placeId.startsWith("highwaycamera") || newInfo.placeId.startsWith("trafficcamera")) {
                            strTitle += Translation.translation(mLanguage,"\n(點此看即時路況)","\n(view realtime camera))");
                        }
                        if(newInfo.placeId.startsWith("TAXISTAND") && Config.bEnableNearbyAttraction(1)) {
                            strTitle += Translation.translation(mLanguage,"\n(點此看街景)","\n(Street View)");
                        }
                        if(newInfo.placeId.startsWith("TAIWANOIL")) {
                            strTitle += "\n" + newInfo.address;
                        }
                        if(newInfo.placeId.startsWith("TWSUPERMART")) {
                            strTitle += "\n" + newInfo.address;
                        }
                        if(NearbyAPI.isTourismGroup(newInfo.placeId)) {
                            String strClick =Translation.translation(mLanguage,"\n(點此看詳細內容)","\n(Click for Detail)");
                            strTitle += strClick;
                        }

                        markerOptions.title(strTitle);
                        markerOptions.snippet(composeSnippet(newInfo));
                        markerOptions.icon(bicon);

                        Marker newMarker = mMap.addMarker(markerOptions);
                        existMarkers.add(newMarker);
                    }
                }
            }

            // Favorite stop markers are added once and removed once, tracked by
            // bFavoriteStopMarkerShowed, not redrawn every refresh.
            if (mType.equals("BusPosition")) {
                if (bShowFavoriteStop) {
                    showFavoriteStopMarker();
                } else {
                    removeFavoriteStopMarker();
                }
            }

            // Vehicles live in newPlaceIdMarkerMap, so they are counted there instead of in
            // existMarkers.
            int markerCount = existMarkers.size();
            if (mType.equals("BusPosition")) {
                markerCount = newPlaceIdMarkerMap.size();
            }


            if (markerCount > 0) {
                bAlreadyVisibled = true;
            }

            // INVISIBLE keeps the ad's layout space. The ad is hidden only until the first refresh
            // that shows any marker; after that it is never hidden again.
            if (markerCount == 0 && !bAlreadyVisibled && mAdView != null && mAdView.getVisibility() != View.GONE) {
                mAdView.setVisibility(View.INVISIBLE);
            } else if (mAdView != null && mAdView.getVisibility() == View.INVISIBLE) {
                mAdView.setVisibility(View.VISIBLE);
            }

            if (mType.equals("BusPosition")) {
                ShowDetailInfo.smoothlyMoveMarkers(bShowAnimation, newPlaceIdMarkerMap, oldPlaceIdMarkerMap);
            }
        }catch (Exception e){
        }
    }



    //to prevent map to much marker
    public void removeNonVisibleMarkers(LatLngBounds llb) {


        // The index is stepped back after each removal so the element that shifts into slot i is
        // not skipped.
        for (int i = 0; i < existMarkers.size(); i++) {
            Marker marker = existMarkers.get(i);
            //do not remove the selected bike marker
            if(mType.equals("bike") && lastMarker != null && marker.getSnippet().equals(lastMarker.getSnippet())) {
                continue;
            }


            // These types rebuild all their markers on every refresh, so every tracked marker is
            // removed regardless of bounds.
            if (mType.equals("bike") || mType.equals("BusPosition") || mType.equals("MASK")) {
                marker.remove();
                existMarkers.remove(i);
                i--;
                continue;
            }


            // Other types keep markers that are still on screen and drop only those outside the
            // current bounds.
            if (!llb.contains(marker.getPosition())) {
                marker.remove();
                existMarkers.remove(i);
                i--;
            }
        }
    }



    /**
     * Becomes true once any refresh shows a marker. From then on the ad is never hidden for an
     * empty result.
     */
    boolean bAlreadyVisibled;


    /**
     * Returns half of the shorter visible side in meters. The width is measured across the middle
     * latitude and the height across the middle longitude. Example: a 800 m wide, 1400 m tall view
     * gives a radius of 400 m.
     */
    private double calculateVisibleRadius(VisibleRegion vr)
    {
        float[] r1 = new float[1];
        float[] r2 = new float[1];

        double xd1 = 0;
        double xd2 = 0;
        double yd1 = 1;
        double yd2 = 1;

        LatLng rUR = vr.farRight;
        LatLng lUL = vr.farLeft;
        LatLng rLR = vr.nearRight;
        LatLng lLL = vr.nearLeft;



        xd1 =  ( lUL.latitude + lLL.latitude ) / 2.0 ;
        xd2 =  ( rUR.latitude + rLR.latitude ) / 2.0 ;

        yd1 =  lUL.longitude;
        yd2 =  rUR.longitude;


        Location.distanceBetween(xd1, yd1, xd2, yd2, r1 );

        xd1 =  rUR.latitude;
        xd2 =  rLR.latitude;

        yd1 =  ( rUR.longitude + lUL.longitude ) / 2.0;
        yd2 =  ( rLR.longitude + lLL.longitude ) / 2.0;

        Location.distanceBetween(xd1, yd1, xd2, yd2, r2 );
        double mapRadius = 0;

        // Taking the shorter side keeps the query circle inside the visible area on both portrait
        // and landscape screens.
        if (r1[0] < r2[0]){
            mapRadius = r1[0] / 2.0;
        } else {
            mapRadius = r2[0] / 2.0;
        }
        return mapRadius;
    }

    /**
     * Drops places farther than maxDistance meters from the given point, in place. Any drop clears
     * nextToken, so no further page is requested.
     */
    public void filterNearbyInfoByDistance(double lat, double log, double maxDistance, NearbyQueryInfo info) {
        ArrayList nearbyInfoList = info.nearbyInfoList;
        for (int i = 0; i < nearbyInfoList.size(); i++) {
            NearbyInfo ni = (NearbyInfo) nearbyInfoList.get(i);
            if (GPSDistance.GetDistance(lat, log, ni.lat, ni.log) > maxDistance) {
                info.nextToken = null;
                nearbyInfoList.remove(i);
                i--;
            }
        }
    }


    CompoundButton.OnCheckedChangeListener clickShowHideInfo = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                if (lastMarker == null) return;
                bShowDetailMarker = !bShowDetailMarker;
                if (bShowDetailMarker) {
                    lastMarker.showInfoWindow();
                } else {
                    lastMarker.hideInfoWindow();
                }
            } catch (Exception e) {
            }
        }
    };

    GoogleMap.OnMarkerClickListener clickMarker = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            try {
                lastMarker = marker;
                String snippet = marker.getSnippet();
                // An empty snippet marks the current-location marker. The click is consumed
                // without any action.
                if (snippet.isEmpty()) return true;

                // For vehicles, returning false lets the map run its default click behaviour of
                // centering and opening the info window.
                if(mType.equals("BusPosition")) {
                    NearbyInfo newInfo = decomposeSnippet(snippet);

                    showRouteStopActivity(newInfo);

                    return false;
                }  else if (marker.getTitle().isEmpty()) {
                    final String placeId = decomposeSnippet(snippet).placeId;
                    String cityCode = mCityCode;

                    NearbyAPI  na =  new NearbyAPI(mLanguage, cityCode);
                    JSONObject detailInfo = na.queryPlaceDetail(placeId);
                    if(detailInfo != null) {
                        String strCityId = "";
                        if (Config.cityId != null && Config.cityId.size() > 0) {
                            strCityId = Config.cityId.get(0);
                        }

                        NearbyDetailInfo detail = na.parseNearbyDetailInfo(strCityId, detailInfo, Config.mSerialNo);
                        if(detail != null) {
                            marker.setSnippet(composeSnippet(detail));
                            marker.setTitle(detail.name);
                            marker.showInfoWindow();
                            refineInfoWindowPos();
                        }
                    }
                } else {
                    marker.showInfoWindow();
                    refineInfoWindowPos();
                }

                bShowDetailMarker = true;

                try {
                    // Only on the first marker click of this screen, the window is shown again at
                    // once and once more after 500 ms.
                    if (mFirstTime) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastMarker.showInfoWindow();
                                refineInfoWindowPos();
                            }
                        }, 500);
                        mFirstTime = false;
                    }
                } catch (Exception e) {
                }

                if(mType != null && mType.equals("bike")) {
                    showWalkPathButton(true);
                }

                if(mType != null && NearbyAPI.isTourismGroup(mType)) {
                    showNearbyBusButton(true);
                }
            } catch (Exception e) {
            }
            // Consumes the click so the map does not also run its default handling.
            return true;
        }
    };

    /**
     * Snippets carry a place's data on its marker as seven @@-joined fields: name, lat, log, photo
     * reference, place id, rating, address. Bike and MASK addresses contain @@ themselves, so a
     * decoded snippet keeps only the first segment of their address.
     */
    public String composeSnippet(NearbyInfo newInfo) {
        return newInfo.name + "@@" + newInfo.lat + "@@" + newInfo.log +"@@"
                + newInfo.photoReference + "@@"  + newInfo.placeId
                + "@@"  + newInfo.rating + "@@" + newInfo.address;
    }

    /**
     * Only the first photo reference is kept, and it is empty when there is none, so the
     * seven-field layout matches the other overload.
     */
    public String composeSnippet(NearbyDetailInfo newInfo) {
        String strPhotoRef = "";
        if(newInfo.photoReference.size() > 0) {
            strPhotoRef = (String) newInfo.photoReference.get(0);
        }

        return newInfo.name + "@@" + newInfo.lat + "@@" + newInfo.log +"@@"
                + strPhotoRef + "@@"  + newInfo.placeId + "@@"  + newInfo.rating + "@@" + newInfo.address;
    }

    /**
     * Reverses composeSnippet. It needs at least six @@ fields; fewer throws. The address is
     * optional and defaults to an empty string. Fields 1, 2 and 5 must parse as doubles, so an
     * empty rating throws.
     */
    public NearbyInfo decomposeSnippet(String snippet) {
        String[] tokens = snippet.split("@@");
        String address = "";
        if(tokens.length > 6)
            address = tokens[6];

        return new NearbyInfo(Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]),
                tokens[0], tokens[3], tokens[4], Double.parseDouble(tokens[5]), address);
    }

    /**
     * Renders an inflated layout into a bitmap for use as a marker icon. The context must be an
     * Activity because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A plain pixel count has zero mode bits, so MeasureSpec reads it as UNSPECIFIED. The view
        // takes its natural size, and the bitmap below uses that measured size, not the screen
        // size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        view.draw(canvas);
        return returnedBitmap;
    }


    /**
     * Fetches the search parameter in the background and only then sets up the map. No camera
     * refresh can run before mNearbyParameter is set.
     */
    private class initialTask extends AsyncTask<Void, Void, String> {
        Context context;
        String mCityCode;
        String mType;
        Intent intent;

        public initialTask(Context context, Intent intent, String cityCode, String type) {
            this.context = context;
            this.mCityCode = cityCode;
            this.mType = type;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(context, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected String doInBackground(Void... unused) {
            return NearbyActivity.getNearbySearchParameter(context, mCityCode, mType);
        }

        @Override
        protected void onPostExecute(String parameter) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            mNearbyParameter = parameter;
            // Must run after the parameter is stored, because initialFunction registers the map
            // callback that starts the queries.
            initialFunction(intent);
        }
    }


    private class refreshCameraTask extends AsyncTask<Void, Void, NearbyQueryInfo> {

        LatLng mCenter;
        boolean bFromTimer;
        boolean bShowAnimation;
        double visibleRadius;

        /**
         * The full-download flag is stored as bFromTimer. The field mCenter shadows the activity's
         * own mCenter, so the query uses the center captured when the task was created.
         */
        public refreshCameraTask(LatLng center, boolean bFullDownload, boolean bShowAnimation, double vr) {
            this.mCenter= center;
            this.bFromTimer = bFullDownload;
            this.bShowAnimation = bShowAnimation;
            this.visibleRadius = vr;
        }

        protected void onPreExecute() {
            preRefreshCameraTaskDone = false;
        }
        @Override
        protected NearbyQueryInfo doInBackground(Void... unused) {

            NearbyQueryInfo o = null;
            try {
                NearbyAPI na = new NearbyAPI(mLanguage, mCityCode);

                String strType = NearbyTypes.getName(mType);
                if (strType == null || strType.isEmpty()) {
                    strType = "KEYWORD:" + mType;
                } else {
                    strType = mType;
                }

                // For BusPosition this overwrites the activity-wide search parameter: "1" when the
                // caller asked for a full download and "0" otherwise. The value stays set for
                // every later query, including the timer's.
                if(mType.equals("BusPosition")) {
                    if(bFromTimer) {
                        mNearbyParameter = "1";
                    } else {
                        mNearbyParameter = "0";
                    }
                }

                o = na.queryNearbyInfo(mCenter.latitude, mCenter.longitude,
                        strType, visibleRadius, null, 2, mNearbyParameter);
            } catch (Exception e ) {

            }



            return o;
        }

        @Override
        protected void onPostExecute(NearbyQueryInfo loldInfo) {
            try {
                // The gate is reopened before rendering starts. If rendering throws, later camera
                // changes can still start a new query instead of being blocked for good.
                preRefreshCameraTaskDone = true;

                refreshCameraFunction(loldInfo, mCenter, bShowAnimation);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Supermarkets, gas stations and luggage open nothing. Tourism places load their detail and
     * other listed types open Street View; the rest go to NearbyDetailActivity.
     */
    public void showNearbyDetail(NearbyInfo newInfo) {
        try {
            if (newInfo.placeId.startsWith("TWSUPERMART")) {
                return;
            }

            if (newInfo.placeId.startsWith("TAIWANOIL")) {
                return;
            }

            if (newInfo.placeId.startsWith("luggage")) {
                return;
            }

            if (NearbyAPI.isTourismGroup(newInfo.placeId)) {
                new DownloadNearbyAttractionInfo(newInfo.placeId, newInfo.name).execute();
                return;
            }

            if ((newInfo.placeId.startsWith("MASK") || newInfo.placeId.startsWith("TAXISTAND")
                    || newInfo.placeId.startsWith("speedcamera") || newInfo.placeId.startsWith("toilet") ||
                    newInfo.placeId.startsWith("parkinglot"))
                    || (newInfo.placeId.startsWith("luggage") && NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0)))
                    || (newInfo.placeId.startsWith("bike") && NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0)))
                    ) {
                ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, newInfo.lat, newInfo.log);
                return;
            } else if ((newInfo.placeId.startsWith("bike") || newInfo.placeId.startsWith("TAXISTAND"))
                    && !Config.bEnableNearbyAttraction(1)) {
                return;
            }



            Intent intent = new Intent(mContext, NearbyDetailActivity.class);
            intent.putExtra("lagitude", mLat);     //current location
            intent.putExtra("logitude", mLog);
            intent.putExtra("placelagitude", newInfo.lat);
            intent.putExtra("placelogitude", newInfo.log);

            intent.putExtra("speechinput", newInfo.placeId);
            intent.putExtra("Title", newInfo.name);
            // The NearbyInfo object itself goes in the extra, which requires it to be Serializable
            // or Parcelable.
            intent.putExtra("address", newInfo);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("querytype", mType);





            if (!mTitle.isEmpty()) {
                intent.putExtra("query", mTitle);
            } else {
                intent.putExtra("query", "目前位置");
            }


            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void showImageIcon(LinearLayout llMapSearchImage, ImageView ivMapSearch, NearbyInfo newInfo) {
        try {
            if (newInfo.placeId.startsWith("TWSUPERMART")) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (newInfo.placeId.startsWith("TAIWANOIL")) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (NearbyAPI.isTourismGroup(newInfo.placeId)) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (newInfo.placeId.startsWith("TAXISTAND")) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (newInfo.placeId.startsWith("highwaycamera") || newInfo.placeId.startsWith("trafficcamera")) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (newInfo.placeId.startsWith("speedcamera")) {
                llMapSearchImage.setVisibility(View.GONE);
                return;
            }
            if (newInfo.placeId.startsWith("luggage")) {
                llMapSearchImage.setVisibility(View.GONE);
                ivMapSearch.setImageResource(R.drawable.noimage256);
                return;
            }
            // Places without a photo hide the image area, except speed cameras, toilets and
            // parking lots, which still go to the image lookup.
            if (newInfo.photoReference.isEmpty() && !newInfo.placeId.startsWith("speedcamera") &&
                    !newInfo.placeId.startsWith("toilet") &&
                    !newInfo.placeId.startsWith("parkinglot")) {
                llMapSearchImage.setVisibility(View.GONE);
                ivMapSearch.setImageResource(R.drawable.noimage256);
                return;
            }


            // The first call for a URL shows the placeholder image. The window is redrawn with the
            // real image once the download finishes.
            Bitmap downloadedImage = downloadImageAsync(AdaptorNearby.getImageUrl(newInfo));
            if (downloadedImage != null) {
                ivMapSearch.setImageBitmap(downloadedImage);
            } else {
                ivMapSearch.setImageResource(R.drawable.noimage256);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Image cache keyed by URL. A miss always returns null at once and starts a background
     * download. The info window is redrawn later when the bitmap arrives.
     */
    public Bitmap downloadImageAsync(String url) {
        Bitmap returnBitmap = null;
        try {

            if (downloadedImages.containsKey(url)) {
                return downloadedImages.get(url);
            }
            // A null entry marks a download already in flight. A second call for the same URL
            // returns that null and starts no duplicate download.
            downloadedImages.put(url, null);

            // A fresh single-thread pool is used per download. The shutdown below lets the thread
            // finish the task and then end.
            ExecutorService ex = Executors.newFixedThreadPool(1);

            final MyDownloadThread task = new MyDownloadThread(url);
            final String imageUrl = url;
            ex.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = null;
                    try {
                        b = task.call();
                    } catch (Exception e) {
                    }
                    final Bitmap downloaded = b;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed download removes the placeholder, so the next call for this
                            // URL tries again.
                            if (downloaded == null) {
                                downloadedImages.remove(imageUrl);
                                return;
                            }
                            downloadedImages.put(imageUrl, downloaded);
                            try {
                                // Info windows are drawn as a static image, so the window has to
                                // be shown again for getInfoContents to pick up the cached bitmap.
                                if (lastMarker != null && lastMarker.isInfoWindowShown()) {
                                    lastMarker.showInfoWindow();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });

            ex.shutdown();


        } catch (Exception ee) {
        }
        // Still null here even on a later hit path, because hits return early above.
        return returnBitmap;
    }

    public class MyDownloadThread implements Callable<Bitmap> {

        String url;

        public MyDownloadThread(String url) {
            this.url = url;
        }

        @Override
        public Bitmap call() throws Exception {
            Bitmap b = null;
            try {
                if (url != null && !url.isEmpty()) {
                    b = BitmapFactory.decodeStream(new URL(url).openStream());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return b;
        }
    }


    public void speechRecognition () {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            if (mLanguage.equals("En")) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-us");

            } else {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
            }
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            if (mLanguage.equals("En")) {
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));
            }

            startActivityForResult(intent, RESULT_SPEECH);
        } catch (ActivityNotFoundException a) {
            ToastCompat.makeText(getApplicationContext(), "Recognizer not present",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        } catch (Throwable f) {
            f.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RESULT_SPEECH: {
                if (resultCode == RESULT_OK) {

                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);


                    ToastCompat.makeText(mContext,text.get(0), Toast.LENGTH_SHORT).show();

                    // The first recognised phrase becomes both the query type and its display
                    // name.
                    mType = text.get(0);
                    mTypeName = text.get(0);

                    getActionBar().setTitle( mTitle + " - " + Translation.translation("附近的") + " " + mTypeName);
                    mNearbyParameter = NearbyActivity.getNearbySearchParameter(mContext, mCityCode, mType);

                    // Restarts the map at the origin, which fires a new first query for the new
                    // type.
                    showStartMap(mMap, true);
                }
                break;
            }

        }
    }

    GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoContents(Marker marker) {

            View popup = getLayoutInflater().inflate(R.layout.adaptor_infowindow, null);

            try {
                TextView tvLocality = (TextView) popup.findViewById(R.id.tvMapSearch);
                String originalTitle = marker.getTitle();

                LinearLayout llMapSearchImage = (LinearLayout) popup.findViewById(R.id.layoutMapSearchImage);
                ImageView ivMapSearch = (ImageView) popup.findViewById(R.id.ivMapSearch);

                String snippet = marker.getSnippet();
                // The current-location marker gets an empty popup.
                if (snippet.isEmpty()) {
                    return popup;
                }

                String strTitle = "";
                double dblRating = 0.0;
                NearbyInfo newInfo = decomposeSnippet(snippet);
                try {
                    if (newInfo.placeId.startsWith("bike")) {
                        //change text size when language is English
                        if(mLanguage.toLowerCase().contains("en")) {
                            tvLocality.setMaxWidth(ShowDetailInfo.toPixel(mContext, 250));
                        }

                        String s = String.format("%.0f", GPSDistance.GetDistance(newInfo.lat, newInfo.log, mLat, mLog));
                        strTitle += Translation.translation(mLanguage, "-距離:", "-Distance:") + s + Translation.translation(mLanguage, "公尺", "m");

                        originalTitle = originalTitle + "<br>" + strTitle;
                        if(Config.bEnableNearbyAttraction(1)) {
                            originalTitle = originalTitle + "<br><font color=\"#0000aa\">" + Translation.translation(mLanguage, "(按此查看街景)", "(Street View)") + "</font>";
                        }
                        // Only bike titles go through Html.fromHtml, which matches the "<br>"
                        // joins used when building them.
                        tvLocality.setText(Html.fromHtml(originalTitle));
                    } else if (newInfo.placeId.startsWith("speedcamera")) {
                        tvLocality.setText(originalTitle + "\n" + Translation.translation(mLanguage, "(點此查看街景)", "(Click for StreetView)"));
                    } else {
                        tvLocality.setText(originalTitle);
                    }
                } catch (Exception e) {
                }

                if ((newInfo.placeId.startsWith("bike"))) {
                    dblRating = (int) Math.round(newInfo.rating);
                } else {
                    dblRating = newInfo.rating;
                }

                if (NearbyAPI.isTourismGroup(newInfo.placeId)) {
                    tvLocality.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                } else {
                    tvLocality.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                }

                showImageIcon(llMapSearchImage, ivMapSearch, newInfo);

                ImageView ivStar[] = new ImageView[5];
                ivStar[0] = (ImageView) popup.findViewById(R.id.ivNearbyRating1);
                ivStar[1] = (ImageView) popup.findViewById(R.id.ivNearbyRating2);
                ivStar[2] = (ImageView) popup.findViewById(R.id.ivNearbyRating3);
                ivStar[3] = (ImageView) popup.findViewById(R.id.ivNearbyRating4);
                ivStar[4] = (ImageView) popup.findViewById(R.id.ivNearbyRating5);

                int numOfStar = (int) Math.round(dblRating);   //round to nearest interger

                if (newInfo.placeId.isEmpty()) {
                    numOfStar = 0;
                }

                for (int i = 0; i < 5; i++) {
                    ivStar[i].setVisibility(View.GONE);
                }

                for (int i = 0; i < numOfStar; i++) {
                    ivStar[i].setImageResource(R.drawable.star32);
                    ivStar[i].setAlpha(1.0f);
                }

                //set the non-selected part as grey colour
                for (int i = numOfStar; i < 5; i++) {
                    ivStar[i].setAlpha(0.3f);
                    ivStar[i].setImageResource(R.drawable.starempty32);
                }
            } catch (Exception ee) {
            }


            return popup;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    };


    GoogleMap.OnInfoWindowClickListener clickInfoWindow = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                String snippet = marker.getSnippet();
                if (snippet.isEmpty()) return;
                NearbyInfo newInfo = decomposeSnippet(snippet);
                showNearbyDetail(newInfo);
            } catch (Exception e) {
            }
        }
    };

    GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            try {
                showWalkPathButton(false);
            }catch (Exception e){
            }
        }
    };

    CompoundButton.OnCheckedChangeListener clickShowHideTrafficCongestion = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            bShowedTrafficCongestion = !bShowedTrafficCongestion;
            if (bShowedTrafficCongestion) {
                // Clearing the map removes the markers while congestion is shown. refreshCamera
                // skips queries until the box is unchecked again.
                mMap.clear();
                new DownloadTrafficCongestionTask().execute();
            } else {
                for (Polyline p : trafficCongestionLines) {
                    p.remove();
                }
                trafficCongestionLines.clear();
                LatLng latlngcenter = mMap.getCameraPosition().target;
                refreshCamera(latlngcenter, false, false);
            }
        }
    };

    public BitmapDescriptor getEndCapIcon(Context context, int color) {
        Drawable shape = ContextCompat.getDrawable(context, R.mipmap.endcap);
        shape.setBounds(0, 0, shape.getIntrinsicWidth(), shape.getIntrinsicHeight());
        // MULTIPLY tints the cap's light pixels with the route color and leaves transparent pixels
        // clear.
        shape.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap bitmap = Bitmap.createBitmap(shape.getIntrinsicWidth(), shape.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shape.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    public class downloadRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
        HashSet<String> mRoutes;

        public downloadRoutePath(HashSet<String> routes) {
            mRoutes = routes;

        }

        protected void onPreExecute() {
        }

        protected HashMap<String, ArrayList<LocationInfo>> doInBackground(final Void... unused) {

            //download the path

            try {
                // A route path is drawn only when exactly one route is selected. Zero or several
                // routes give an empty result, and the old lines are still cleared.
                if(mRoutes.size() > 1 || mRoutes.size() == 0) return new HashMap<String, ArrayList<LocationInfo>>();

                ArrayList<String> list = new ArrayList<String>();
                list.addAll(mRoutes);

                // Routes starting with nyc use encoded shapes, one polyline per shape keyed "0",
                // "1" and so on. If this branch throws, it falls through to the generic download.
                if(list.get(0).startsWith("nyc")) {
                    ArrayList<String> nycRes = PrepareDataFacade.getRouteShape(list.get(0), "*");

                    HashMap<String,ArrayList<LocationInfo>> nycStopInfo = new HashMap<String,ArrayList<LocationInfo>>();

                    int count = 0;
                    String enc;
                    Iterator iterator = nycRes.iterator();
                    while (iterator.hasNext()) {
                        enc = (String) iterator.next();
                        List<LatLng> ps = PolyUtil.simplify(PolyUtil.decode(enc), 10);

                        ArrayList<LatLng> nmbStops = new ArrayList<LatLng>();
                        nmbStops.addAll(ps);

                        ArrayList<LocationInfo> linfo = new  ArrayList<LocationInfo>();
                        for(int i=0; i < nmbStops.size(); i++) {
                            LocationInfo li = new LocationInfo(nmbStops.get(i).latitude, nmbStops.get(i).longitude);
                            linfo.add(li);
                        }

                        nycStopInfo.put("" + (count++), linfo);
                    }

                    return nycStopInfo;
                }
            }catch (Exception e){
            }

            return BasicMapDemoActivity.decodeRouteShape(NearbyAPI.downloadRoutePath(mRoutes));

        }

        protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> polylines) {

            try {
                // From Android N on, each route is drawn as short segments with arrow caps. Older
                // versions get one plain line per shape.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    drawLineWithArrow(polylines);
                    return;
                }
            } catch (Exception e) {
            }

            try {


                //init color
                String color[] = new String[] {"00ff00","00ffff", "FFA500", "aaffdd"};

                clearPolyLines();

                int colorCount = 0;

                Iterator itr = polylines.keySet().iterator();
                while(itr.hasNext())
                {
                    String key = (String) itr.next();
                    // Shapes cycle through four colors, so a fifth shape reuses the first color.
                    String strCode = color[colorCount % 4];

                    ArrayList<LatLng> nmbStops = new ArrayList<LatLng>();
                    ArrayList<LocationInfo> linfo = polylines.get(key);
                    for(int i=0;i<linfo.size();i++){
                        nmbStops.add(new LatLng(linfo.get(i).latitude, linfo.get(i).longitude));
                    }

                    PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.addAll(nmbStops);
                    lineOptions.width(2);
                    lineOptions.color(Color.parseColor("#" + strCode));

                    Polyline newPolyline =  mMap.addPolyline(lineOptions);
                    routeShapes.add(newPolyline);



                    colorCount++;
                }


            }catch (Exception e){
            }

        }

        protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> polylines) {

            try {
                //init color
                String color[] = new String[]{Config.routePathColor};


                clearPolyLines();

                int colorCount = 0;

                Iterator itr = polylines.keySet().iterator();
                while(itr.hasNext())
                {
                    String key = (String) itr.next();
                    String strCode = color[colorCount % color.length];

                    ArrayList<LatLng> nmbStops = new ArrayList<LatLng>();
                    ArrayList<LocationInfo> linfo = polylines.get(key);

                    BitmapDescriptor endCapIcon = getEndCapIcon(mContext, Color.parseColor("#" + strCode));

                    // Each pair of points is its own polyline so every segment gets its own arrow
                    // cap. n points give n-1 lines, and a single point draws nothing.
                    for(int i=0;i<linfo.size()-1;i++){
                        LatLng prevPLatLng = new LatLng(linfo.get(i).latitude, linfo.get(i).longitude);
                        LatLng currPLatLng = new LatLng(linfo.get(i+1).latitude, linfo.get(i+1).longitude);

                        PolylineOptions lineOptions = new PolylineOptions();
                        lineOptions.add(prevPLatLng, currPLatLng);
                        lineOptions.width(Config.routePathWidth);
                        lineOptions.color(Color.parseColor("#" + strCode));
                        lineOptions.startCap(new RoundCap());
                        // 4 is the reference stroke width at which the cap bitmap is drawn at its
                        // own size.
                        lineOptions.endCap(new CustomCap(endCapIcon,4));
                        lineOptions.jointType(JointType.ROUND);

                        Polyline newPolyline =  mMap.addPolyline(lineOptions);
                        routeShapes.add(newPolyline);
                    }

                    colorCount++;
                }
            }catch(Exception e){}
        }


    }

    public class DownloadVehicleStopInfo extends AsyncTask<Void, Void, StopInfo> {
        String mRouteId;
        String mPlateNum;

        public DownloadVehicleStopInfo(String routeId, String plateNum) {
            mRouteId = routeId;
            mPlateNum = plateNum;

        }

        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        protected StopInfo doInBackground(final Void... unused) {
            StopInfo si = null;
            try {
                // Only cta routes return stop info. For any other route si stays null, and the
                // catch below means no screen opens.
                if(mRouteId.startsWith("cta")) {
                    si = PrepareDataHelper.downloadCTAVehicleStopInfo(mRouteId, mPlateNum);
                }
            }catch (Exception e){
            }

            return si;
        }

        protected void onPostExecute(StopInfo si) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }


                showRouteStopActivity(mContext, si.routeId , si.stopId, si.stopLocationId,
                        si.lat(), si.log(),
                        Integer.parseInt(si.goBack));

            }catch (Exception e){
            }
        }
    }

    public void showRouteStopActivity(Context context, String routeId, String stopId, String hightLightStopLoc,
                                      double lat, double log, int gobackParam) {
        Intent intent = new Intent(context, RouteStopActivity.class);
        // -1 leaves out the direction extra. Null stop or highlight values are also left out.
        if(gobackParam != -1) {
            intent.putExtra("GoBack", gobackParam);
        }
        intent.putExtra("RouteID", routeId);
        if(stopId != null) {
            intent.putExtra("StopID", stopId);
        }
        if(hightLightStopLoc != null) {
            intent.putExtra("HIGHLIGHTSTOPLO", hightLightStopLoc);
        }

        intent.putExtra("Lagitude", lat);
        intent.putExtra("Logitude", log);
        intent.putExtra("Language", mLanguage);

        intent.putExtra("noconvertctbkmb", "1");
        context.startActivity(intent);
    }

    public void showRouteStopActivity(NearbyInfo newInfo) {
        try {
            String[] tokens = newInfo.placeId.split(":");
            // Needs at least three ":" fields in the place id; anything shorter is ignored.
            if (tokens.length < 3) {
                return;
            }

            // Favorite stop-name markers carry the stop name in field 1 and open the single-stop
            // screen.
            if(tokens[0].contains("STOPNAME")) {
                try{
                    String stopId = tokens[1];
                    showOneStopActivity(mContext, stopId, newInfo.lat, newInfo.log, null);
                }catch (Exception e){
                }
                return;
            }

            // In show-route mode the click filters the map to this route, reveals the stop buttons
            // and draws its path instead of opening a screen.
            if (rgGroupBusPosition.getCheckedRadioButtonId() == R.id.radioMapGroupBusPositionShowRoute) {
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(tokens[1]);
                if (ri != null) {
                    mClickedRouteId = tokens[1];
                    filteredRouteName.clear();
                    filteredRouteId.clear();
                    filteredRouteId.add(ri.routeId);
                    filteredRouteName.add(ri.name);
                    refreshCamera(mCenter, false, false);
                    btnResetBusStation.setVisibility(View.VISIBLE);
                    btnShowStopGo.setVisibility(View.VISIBLE);
                    btnShowStopBack.setVisibility(View.VISIBLE);
                    nowShowStopDirection = -1;
                    showStopButtonText();

                    downloadRoutePath drp = new downloadRoutePath(filteredRouteId);
                    drp.execute();
                }
                return;
            }


            // Field 2 is the default direction. It is replaced by the trip direction from field 3
            // when that lookup gives one.
            String goBack = tokens[2];
            try {
                if (tokens.length >= 4) {
                    goBack = PrepareDataFacade.getTripDirection(tokens[1], tokens[3]);

                    if (goBack == null) {
                        goBack = tokens[2];
                    }
                }


                if(tokens[1].startsWith("cta")) {
                    mClickedRouteStopStopId = tokens[1];
                    // "BusPosition" is 11 characters long, so the rest of field 0 is the vehicle's
                    // plate number.
                    new DownloadVehicleStopInfo(tokens[1], tokens[0].substring(11)).execute();
                    return;
                }
            }catch (Exception e){
            }


            ArrayList<StopInfo> routeStops = ReadStopInfo.getStopInfoByRouteId(tokens[1]);
            if(routeStops != null && routeStops.size() > 0) {
                // Picks the closest stop in the vehicle's direction. If the route has no stop in
                // that direction, nothing opens.
                StopInfo nsi = findNearestStopInfo(routeStops, newInfo.lat, newInfo.log, goBack);

                if(nsi != null) {
                    showRouteStopActivity(mContext, tokens[1] , nsi.stopId, nsi.stopLocationId, newInfo.lat, newInfo.log,
                            Integer.parseInt(goBack));
                }
            }
        } catch (Exception e) {
        }
    }

    public StopInfo findNearestStopInfo(ArrayList<StopInfo> siList, double lat, double log, String goBack) {
        StopInfo returnInfo = null;

        try {
            double shortestDis = 999999999;
            for (StopInfo si : siList) {
                // Stops in the other direction are ignored. With no match the method returns null.
                if (!si.goBack.equals(goBack)) {
                    continue;
                }


                double d = GPSDistance.GetDistance(si.lat(), si.log(), lat, log);
                if (d < shortestDis) {
                    shortestDis = d;
                    returnInfo = si;
                }
            }

        } catch (Exception e) {
        }
        return returnInfo;
    }

    public void showOneStopActivity(Context context, String stopName, double lat, double log, String routeId) {
        Intent intent = new Intent(context, ShowOneStopActivity.class);


        // Index 0 is the current location and index 1 is the chosen stop in all three parallel
        // arrays.
        String[] stopName2 = new String[]{Translation.translation("目前位置"), stopName};
        double[] lagitude = {mLat, lat};
        double[] logitude = {mLog, log};


        intent.putExtra("StopName", stopName2);
        intent.putExtra("Lagitude", lagitude);
        intent.putExtra("Logitude", logitude);
        intent.putExtra("Language", mLanguage);
        if(routeId != null) {
            intent.putExtra("RouteID", routeId);
        }

        context.startActivity(intent);
    }



    TextWatcher twChanged = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Guards against re-entry while the filter is being applied.
            if(skipOnChange) return;
            skipOnChange = true;

            try {

                String strText = s.toString();
                filteredRouteName = getPossibleRoute(strText);
                refreshCamera(mCenter, false, false);
                // Any drawn route path and stop markers no longer match a changed filter.
                clearPolyLines();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                skipOnChange = false;
            }
        }
    };


    View.OnClickListener clickCancelFilter = new  View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);
            clearPolyLines();
            // Clearing the text triggers afterTextChanged, which resets the filter and refreshes
            // the map.
            edRouteFilter.setText("");
        }
    };

    View.OnFocusChangeListener clickEdRouteFilter = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            showFilterRouteAlertMessage();
        }
    };

    public void showFilterRouteAlertMessage() {
        try {
            // The hint is shown at most once per screen, and never again once mode 11 has been
            // stored.
            if (bFirstTime == false) return;
            bFirstTime = false;

            String sNumString = RecentFilterNearStopHint.readRecentMode(11);
            if (sNumString != null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(false);

            View alertDialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(alertDialogView);

            TextView tv = (TextView) alertDialogView.findViewById(R.id.tvAdaptorConfirmText);
            tv.setText(Translation.translation(mLanguage, "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:218;223", "Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex:218;223"));

            try {
                String cityId = Config.cityId.get(0);
                if(cityId.equals("nyc")) {
                    tv.setText(Translation.translation(mLanguage, "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:Bx46;Q25", "Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex: Bx46;Q25"));
                }
            }catch (Exception e){
            }

            CheckBox cb = (CheckBox) alertDialogView.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));

            Button btnConfirm = (Button) alertDialogView.findViewById(R.id.btnAdaptorConfirm);
            btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
            btnConfirm.setTag(cb);
            // Pre-checked, so pressing OK stores the never-show-again choice unless the user
            // unticks it.
            cb.setChecked(true);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) ((Button) v).getTag();
                    if (cb.isChecked()) {
                        RecentFilterNearStopHint.writeRecentMode("1", 11);
                    }


                    dialogHint.dismiss();
                }
            });


            View alertDialogTitleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);

            TextView tvTitle = (TextView) alertDialogTitleView.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示", "A little hint"));
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
            builder.setCustomTitle(alertDialogTitleView);


            dialogHint = builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Turns the filter text into route names and, as a side effect, replaces filteredRouteId with
     * the matching route ids. An exception part way through is swallowed and the partial result is
     * kept.
     */
    public HashSet<String> getPossibleRoute(String uninputBus) {
        HashSet<String> inputStringLi = new HashSet<String>();
        HashSet<String> returnStringLi = new HashSet<String>();
        try {


            filteredRouteId.clear();

            if (uninputBus.isEmpty()) {
                // Empty input leaves both the returned names and filteredRouteId empty, which
                // means no route filter.
                return inputStringLi;
            }

            // The full-width semicolon is mapped to ";" so either separator splits terms. Matching
            // ignores case.
            uninputBus = uninputBus.toLowerCase().replace("；", ";");
            String bus[] = uninputBus.split(";");

            //in-memory route database
            HashMap<String, ArrayList<RouteInfo>> list1 = ReadBusInfoDB.routeInfoMapByName;

            for(int j=0;j<bus.length;j++) {
                ArrayList<RouteInfo> s = new ArrayList<RouteInfo>();
                ArrayList<RouteInfo> bestResult = new ArrayList<RouteInfo>();

                uninputBus = bus[j];
                Iterator itr = list1.keySet().iterator();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    ArrayList<RouteInfo> list = list1.get(key);

                    if (list != null && key.toLowerCase().equals(uninputBus)) {
                        s.addAll(list);
                    } else if (list != null && key.toLowerCase().startsWith(uninputBus)) {
                        bestResult.addAll(list);
                    }
                }


                // Exact name matches win. Prefix matches count only when a term has no exact
                // match. Example: for "21" with routes 21, 218 and 21A, only 21 is used; without
                // route 21, both 218 and 21A are used.
                if (s.size() != 0) {
                    for (RouteInfo ri : s) {
                        returnStringLi.add(ri.name);
                        inputStringLi.add(ri.routeId);
                    }
                } else {
                    for (RouteInfo ri : bestResult) {
                        returnStringLi.add(ri.name);
                        inputStringLi.add(ri.routeId);
                    }
                }
            }
        }catch (Exception e){
        }
        // Non-empty input that matches nothing still returns one placeholder name, so the name set
        // is never empty while filteredRouteId stays empty.
        if (returnStringLi.isEmpty()) {
            returnStringLi.add("xxx");
        }

        // The field gets a new set object. Earlier references to the old set still hold the
        // cleared contents.
        filteredRouteId = inputStringLi;

        return returnStringLi;
    }

    View.OnClickListener clickResetBusPosition = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //deselect bus
            clearPolyLines();
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);

            // In favorite mode a reset restores the favorite routes instead of clearing the
            // filter.
            if (bShowFavoriteStop) {
                setFilteredRouteIdRouteNameForFavoriteStop(favoriteStops);
            } else {
                edRouteFilter.setText("");
            }
        }
    };

    View.OnClickListener clickShowStopGo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pressing the button for the direction already shown hides it. Switching directions
            // clears the other direction's markers first.
            if(nowShowStopDirection == 0) {
                nowShowStopDirection = -1;
                clearStopMarkers();
                showStopButtonText();
                return;
            } else if(nowShowStopDirection == 1) {
                clearStopMarkers();
            }

            nowShowStopDirection = 0;
            showStopButtonText();
            showStopMarkers(0);
        }
    };

    View.OnClickListener clickShowStopBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(nowShowStopDirection == 1) {
                nowShowStopDirection = -1;
                clearStopMarkers();
                showStopButtonText();
                return;
            } else if(nowShowStopDirection == 0) {
                clearStopMarkers();
            }

            nowShowStopDirection = 1;
            showStopButtonText();
            showStopMarkers(1);
        }
    };

    /**
     * Removing the route path also removes its stop markers.
     */
    public void clearPolyLines() {
        try {
            while (routeShapes.size() > 0) {
                Polyline p = routeShapes.get(0);
                p.remove();
                routeShapes.remove(0);
            }

            clearStopMarkers();
        } catch (Exception e) {
        }
    }

    public void clearStopMarkers() {
        try {
            while (stopMarkers.size() > 0) {
                Marker m = stopMarkers.get(0);
                m.remove();
                stopMarkers.remove(0);
            }
        } catch (Exception e) {

        }
    }

    public void showStopMarkers(int goback) {
        try {
            if (mClickedRouteId == null || mClickedRouteId.isEmpty()) return;

            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(mClickedRouteId);
            if (siList == null) return;

            ArrayList<StopInfo> stopInfoList = new ArrayList<>();
            // Sorts a copy so the list returned by ReadStopInfo keeps its order.
            stopInfoList.addAll(siList);

            //sort by sequencNo and filter
            Collections.sort(stopInfoList, new Comparator<StopInfo>(){
                @Override
                public int compare(StopInfo lhs, StopInfo rhs)
                {
                    if(lhs.sequenceNo < rhs.sequenceNo ) return -1;
                    if(lhs.sequenceNo > rhs.sequenceNo ) return 1;

                    return 0;
                }
            });

            // Numbers count only stops in the chosen direction. Example: stops A(go), B(back),
            // C(go) shown as go are labelled "1 A" and "2 C".
            int stopIndex = 1;
            for (int i = 0; i < stopInfoList.size(); i++) {
                StopInfo si = stopInfoList.get(i);
                if(!si.goBack.equals(""+goback)) continue;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(si.lat(),si.log()));

                IconGenerator tc = new IconGenerator(mContext);
                tc.setStyle(6);
                tc.setContentPadding(2,0,2,0);
                tc.setTextSize(10);
                Bitmap iconBitmap = tc.makeIcon( stopIndex + " " + si.name());
                BitmapDescriptor markicon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
                markerOptions.icon(markicon);
                stopIndex++;

                markerOptions.title(si.name());

                Marker marker =  mMap.addMarker(markerOptions);
                stopMarkers.add(marker);
            }

        } catch (Exception e) {

        }
    }

    public void showStopButtonText() {
        if(nowShowStopDirection == -1) {
            btnShowStopGo.setText(Translation.translation(mLanguage, "顯示去程站牌", "show Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage, "顯示回程站牌","show Back-Stops"));
        }

        if(nowShowStopDirection == 0) {
            btnShowStopGo.setText(Translation.translation(mLanguage, "隱藏去程站牌", "hide Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage, "顯示回程站牌","show Back-Stops"));
        }

        if(nowShowStopDirection == 1) {
            btnShowStopGo.setText(Translation.translation(mLanguage, "顯示去程站牌", "show Go-Stops"));
            btnShowStopBack.setText(Translation.translation(mLanguage, "隱藏回程站牌","hide Back-Stops"));
        }
    }


    public class DownloadNearbyAttractionInfo extends AsyncTask<Void, Void, String> {
        String placeId;
        String name;

        public DownloadNearbyAttractionInfo(String _placeId, String name) {
            placeId = NearbyActivity.getPureNearbyAttractionId(_placeId);
            this.name = name;


        }

        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        protected String doInBackground(final Void... unused) {
            String strReturn = null;

            try {
                String httpURL = PrepareDataHelper.getValue1("q");
                String httpURL2 = PrepareDataHelper.getValue2("a");
                httpURL = BusQueryFacade.getSvr() + httpURL + "zz*getAttraction" + httpURL2 + "?id=" + placeId;
                httpURL = BusQueryFacade.dec(httpURL);

                strReturn = BusQueryFacade.downloadHostMonsterInfo(httpURL);
            } catch (Exception e) {
            }

            return strReturn;
        }

        protected void onPostExecute(String strReturn) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }

                Intent intent = new Intent(mContext, BusScheduleActivity.class);
                intent.putExtra("ROUTEID", "nearby");
                intent.putExtra("RouteName", name);
                intent.putExtra("address", "");
                intent.putExtra("query", strReturn);
                intent.putExtra("Language", mLanguage);
                intent.putExtra("querytype", "");
                startActivity(intent);
            }catch (Exception e){
            }
        }

    }


    /**
     * Favorite keys are "stopId:routeId", optionally followed by a language. Train entries are
     * skipped, and at most one stop is kept per key.
     */
    public ArrayList<StopInfo> readFavoriteStopRoutes() {
        ArrayList<StopInfo> siStringArray = new ArrayList<StopInfo>();
        try {
            HashSet<String> hsExistRoute = new HashSet<String>();
            HashMap<String, String> siMap = FavoriteStop.readFavoriteStop();
            Iterator itr = siMap.keySet().iterator();


            while (itr.hasNext()) {
                String key = (String) itr.next();

                String[] keys = key.split(":");

                if (keys[0].startsWith("TRA") || keys[0].startsWith("THSR")) {
                    continue;
                }

                if (keys.length < 2) continue;

                String sid = keys[0];
                String rid = keys[1];


                // Stop-name favorites count only for the current language. Their value is
                // "name@@lat@@lon@@x", and the lat and lon text land in the platform and plateNum
                // fields.
                if (sid.equals("STOPNAME")) {
                    if (keys.length == 3 && keys[2].equals(mLanguage)) {
                        String strValue = siMap.get(key);
                        String[] values = strValue.split("@@");
                        if (values.length == 4) {
                            // "^^" in the stored value stands for ",".
                            StopInfo si = new StopInfo("STOPNAME", rid, values[0], values[3].replace("^^", ","), 0, 0, "" + values[1], "" + values[2]);
                            si.estimateTime = 1;
                            si.nameEng = strValue;
                            siStringArray.add(si);
                        }
                    }
                    continue;
                }

                if (sid.equals("ROUTENAME") || sid.equals("routename")) {
                    if (keys.length == 2) {
                        String strValue = siMap.get(key);
                        String[] values = strValue != null ? strValue.split(":") : null;
                        // Route-name favorites store "...:direction"; without that part the
                        // direction defaults to "0".
                        String strGoBack = (values != null && values.length > 1) ? values[1] : "0";
                        StopInfo si = new StopInfo(sid, rid, "", strGoBack, 0, 0, "", "");
                        si.estimateTime = 0;
                        siStringArray.add(si);
                    }
                    continue;
                }

                if(sid.equals("TOUR")) continue;


                ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(rid);
                if (siList == null || siList.isEmpty()) continue;

                for (StopInfo si : siList) {
                    // The fingerprint stops a stop-route pair from being added twice.
                    String finger = sid + ":" + rid;
                    if (hsExistRoute.contains(finger)) continue;
                    if (!si.stopId.equals(sid) || !si.routeId.equals(rid)) {
                        continue;
                    }

                    siStringArray.add(si);
                    hsExistRoute.add(finger);
                    break;
                }

            }
            // An empty result also shows a toast, so the caller need not report it.
            if (siStringArray.size() == 0) {
                ToastCompat.makeText(getApplicationContext(),Translation.translation(mLanguage, "尚未設定常用站牌", "No favorite stop."), Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
        }
        return siStringArray;
    }

    public void setFilteredRouteIdRouteNameForFavoriteStop(ArrayList<StopInfo> siStringArray) {
        try {
            filteredRouteId.clear();
            filteredRouteName.clear();
            for (StopInfo si : siStringArray) {
                String routeId = si.routeId;
                // Route-name favorites keep their route id in stopId. Stop-name favorites add no
                // route, and unknown routes are dropped.
                if (si.routeId.startsWith("ROUTENAME")) {
                    routeId = si.stopId;
                } else if (si.routeId.startsWith("STOPNAME")) {
                    continue;
                }


                RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
                if (ri == null) continue;
                filteredRouteName.add(ri.name);
                filteredRouteId.add(ri.routeId);
            }
        }catch (Exception e){
        }
    }

    /**
     * Favorite mode replaces the typed filter and hides the text box. Leaving it clears the filter
     * and shows the box again.
     */
    public void setFavroiteStopParams() {
        try {
            if (bShowFavoriteStop) {
                favoriteStops = readFavoriteStopRoutes();
                setFilteredRouteIdRouteNameForFavoriteStop(favoriteStops);
                edRouteFilter.setVisibility(View.GONE);
            } else {
                edRouteFilter.setVisibility(View.VISIBLE);
                filteredRouteName.clear();
                filteredRouteId.clear();
            }
        }catch(Exception e){
        }
    }

    public void setFavoriteStopIcon() {
        try {
            MenuItem mi = mMenu.findItem(R.id.mapsearchmenu_favoritestop);
            if (bShowFavoriteStop)
                mi.setIcon(R.drawable.favorite48);
            else
                mi.setIcon(R.drawable.favoriteempty48);
        }catch (Exception e){
        }

    }

    public void showFavoriteStopMarker() {
        try {

            // Favorite markers are added once and stay until removeFavoriteStopMarker runs.
            if (bFavoriteStopMarkerShowed) return;

            // Route-name favorites get no marker. A stop whose marker fails is skipped on its own.
            for (StopInfo si : favoriteStops) {

                //station
                if (!si.routeId.startsWith("ROUTENAME")) {

                    IconGenerator tc = new IconGenerator(mContext);
                    tc.setStyle(5);
                    tc.setContentPadding(2, 0, 2, 0);

                    Drawable dWeather = getResources().getDrawable(R.drawable.circlebackgroundplatformsmallblue);
                    tc.setTextHeadBackground(dWeather);
                    tc.setTextSize(14);

                    //a stop whose marker fails is skipped
                    try {
                        MarkerOptions markerOptions = new MarkerOptions();
                        boolean bStopName = si.routeId.startsWith("STOPNAME");
                        if (bStopName) {
                            tc.setStyle(7);
                            markerOptions.position(new LatLng(Double.parseDouble(si.platform), Double.parseDouble(si.plateNum)));
                            BitmapDescriptor markIcon = BitmapDescriptorFactory.fromBitmap(tc.makeIcon(si.stopId));
                            markerOptions.icon(markIcon);


                            markerOptions.title(si.stopId);
                            String strRouteFinger = "BusPosition" + si.routeId + ":" + si.stopId + ":" + si.stopLocationId;

                            // The snippet uses an empty photo, rating 5 and address "_" so
                            // decomposeSnippet finds all seven fields. The fingerprint puts the
                            // stop name in field 1, as the click handler expects.
                            markerOptions.snippet(si.stopId + "@@" + si.platform + "@@" + si.plateNum + "@@@@" + strRouteFinger + "@@5@@" + "_");
                        } else {
                            markerOptions.position(new LatLng(si.lat(), si.log()));

                            RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId);
                            String strRouteTitle = "";
                            if (ri != null) {
                                strRouteTitle = ri.name + "\n";
                            }
                            BitmapDescriptor markIcon = BitmapDescriptorFactory.fromBitmap(tc.makeIcon(strRouteTitle + si.name()));
                            markerOptions.icon(markIcon);


                            markerOptions.title(si.name());
                            // The fingerprint is "BusPosition"+stopId, then routeId, then
                            // direction, which is the field layout showRouteStopActivity splits on
                            // ":".
                            String strRouteFinger = "BusPosition" + si.stopId + ":" + si.routeId + ":" + si.goBack;


                            markerOptions.snippet(si.name() + "@@" + si.lat() + "@@" + si.log() + "@@@@" + strRouteFinger + "@@5@@" + "_");
                        }

                        Marker newMarker = mMap.addMarker(markerOptions);
                        favoriteStopMarker.add(newMarker);
                    } catch (Exception e) {
                    }
                }
            }

            bFavoriteStopMarkerShowed = true;
        }catch(Exception e){
        }
    }

    public void removeFavoriteStopMarker() {
        try {

            if (!bFavoriteStopMarkerShowed) return;

            for (Marker favoriteMarker : favoriteStopMarker) {
                favoriteMarker.remove();
            }


            favoriteStopMarker.clear();
            bFavoriteStopMarkerShowed = false;
        }catch(Exception e){
        }
    }

    public ArrayList<StopInfo> findRouteIdByStopName(StopInfo si) {
        ArrayList<StopInfo> routeInfoId = new ArrayList<StopInfo>();
        try {
            String stopName = si.stopId;
            HashMap<String, ArrayList<StopInfo>> stops = Util.getNearestStop(
                    Double.parseDouble(si.platform),
                    Double.parseDouble(si.plateNum),
                    true);

            if (stops != null && stops.get(stopName) != null) {
                for (StopInfo s : stops.get(stopName)) {
                    routeInfoId.add(s);
                }
            }

        }catch (Exception e){
        }

        return routeInfoId;
    }
    public class DownloadTrafficCongestionTask  extends AsyncTask<Void, Void, ArrayList<ArrayList<LocationInfo>>> {

        public DownloadTrafficCongestionTask( ) {
        }

        protected void onPreExecute() {

            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        protected ArrayList<ArrayList<LocationInfo>> doInBackground(final Void... unused) {

           return PrepareDataHelper.downloadTrafficCongestion();
        }

        protected void onPostExecute(ArrayList<ArrayList<LocationInfo>> lliList) {

            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }

                if (mMap == null) return;

                ArrayList<Polyline> PolyList = trafficCongestionLines;
                for (ArrayList<LocationInfo> lli : lliList) {
                    // Each pair of points is a separate red segment. All of them are kept in
                    // trafficCongestionLines so unchecking the box can remove them.
                    for (int i = 0; i < lli.size() - 1; i++) {
                        LatLng prevPLatLng = new LatLng(lli.get(i).latitude, lli.get(i).longitude);
                        LatLng currPLatLng = new LatLng(lli.get(i + 1).latitude, lli.get(i + 1).longitude);

                        PolylineOptions lineOptions = new PolylineOptions();
                        lineOptions.add(prevPLatLng, currPLatLng);
                        lineOptions.width(15);
                        lineOptions.color(Color.parseColor("#" + "ff0000"));
                        lineOptions.startCap(new RoundCap());

                        Polyline newPolyline = mMap.addPolyline(lineOptions);
                        PolyList.add(newPolyline);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public void showWalkPathButton(boolean bShowWalkPath) {
        try {
            LinearLayout ll = (LinearLayout) findViewById(R.id.llMapSearchWalkPath);
            // The walk-path button appears only when Config.enableWalkPathPlanBike is set.
            if (bShowWalkPath && Config.enableWalkPathPlanBike) {
                ll.setVisibility(View.VISIBLE);
                Button btnShowWalkPath = (Button) findViewById(R.id.btnMapSearchWalkPath);
                btnShowWalkPath.setText(Translation.translation(mLanguage, "步行路線規劃", "Walk Path Plan"));
                btnShowWalkPath.setOnClickListener(clickShowWalkPath);
            } else {
                ll.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }
    }

    public void showNearbyBusButton(boolean bShow) {
        try {
            LinearLayout ll = (LinearLayout) findViewById(R.id.llMapSearchWalkPath);
            if (bShow) {
                ll.setVisibility(View.VISIBLE);
                Button btnShowWalkPath = (Button) findViewById(R.id.btnMapSearchWalkPath);
                btnShowWalkPath.setText(Translation.translation(mLanguage, "附近\n公車", "Nearby\nBus"));
                btnShowWalkPath.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus48,0,0,0);
                btnShowWalkPath.setOnClickListener(clickNearbyBus);

                int buttonCount = 0;

                String strCityId = Config.cityId.get(0);
                // The nearby-bus button stays only for these city ids. The Street View button is
                // always shown.
                boolean bCanFindNearbyBus = (strCityId.equals("any") || strCityId.equals("twn"));
                if(bCanFindNearbyBus) {
                    buttonCount++;
                } else {
                    btnShowWalkPath.setVisibility(View.GONE);
                }

                btnShowWalkPath.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));


                btnShowWalkPath = (Button)findViewById(R.id.btnMapSearchStreetView);
                btnShowWalkPath.setVisibility(View.VISIBLE);
                btnShowWalkPath.setText(Translation.translation(mLanguage, "附近\n街景", "Street\nView"));
                btnShowWalkPath.setCompoundDrawablesWithIntrinsicBounds(R.drawable.street48,0,0,0);
                btnShowWalkPath.setOnClickListener(clickNearbyStreetView);

                btnShowWalkPath.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));


                buttonCount++;

                // The panel is widened only when both buttons are visible.
                if(buttonCount > 1) {
                    ViewGroup.LayoutParams lp = ll.getLayoutParams();
                    lp.width = ShowDetailInfo.toPixel(mContext, 200);
                    ll.setLayoutParams(lp);
                }
            } else {
                ll.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }
    }


    View.OnClickListener clickShowWalkPath = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lastMarker == null) return;
                LatLng latlong = lastMarker.getPosition();
                String strTitle = lastMarker.getTitle();
                String[] strTokens = strTitle.split("\n");
                // Bike titles add details after "<br>" and others after "\n", so only the place
                // name is kept.
                strTitle = strTokens[0].split("<br>")[0];

                ShowStopWalkPath swp = new ShowStopWalkPath();
                swp.setOriginal(mTitle);
                swp.processWalkPath(mContext, mActivity, strTitle, mLat, mLog, latlong.latitude, latlong.longitude, mLanguage);
            }catch (Exception e){
            }
        }
    };

    View.OnClickListener clickNearbyBus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lastMarker == null) return;

                LatLng latlong = lastMarker.getPosition();
                String strTitle = lastMarker.getTitle();

                Intent intent = new Intent(mContext, MainNearStopActivity.class);
                intent.putExtra("Language", mLanguage);
                intent.putExtra("lagitude", latlong.latitude);
                intent.putExtra("logitude", latlong.longitude);
                intent.putExtra("TONEARESTSTOP", "0");
                // The full marker title is passed on as the address text.
                intent.putExtra("address", strTitle);
                startActivity(intent);
            }catch (Exception e){
            }
        }
    };

    View.OnClickListener clickNearbyStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (lastMarker == null) return;
                LatLng latlong = lastMarker.getPosition();
                ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, latlong.latitude, latlong.longitude);

            }catch (Exception e){
            }
        }
    };

}
