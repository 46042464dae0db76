package com.calretro.busquerysystematl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import java.util.ArrayList;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {

    private static boolean bNewVersion = false;
    public static double latitude,longitude;
    public static String mAddress = "";
    public static boolean mUseSimulatedMyLocation = false;
    public static double simulatedLat, simulatedLog;

    private TextView tvAddress;
    private GPSTracker gps = null;
    public boolean bSpeedCameraDetectionOpen = false;
    public boolean bResetForm;
    ProgressDialog barProgressDialog;
    private long lastGetGPSTime = 0;
    private String mLanguage = "Zh_tw";
    private boolean bBusyCheckAndDownload = false;
    TabHost mTabHost;
    TabHost.OnTabChangeListener clickTab;
    int mFavoriteStopGroupIndex = 0;
    int IPAGE = 30;
    boolean mAdsShowed = false;
    boolean mEarlyShowAds = false;
    boolean isNearbyAttraction = false;
    private static Menu mMenu;
    static Context context;
    static Activity activity;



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
            ArrayList<String> hotRouteList = MaskedRouteId.readFile();
            if (hotRouteList != null && hotRouteList.size() == 0)
                hotRouteList = null;

            if (Config.cityId.contains("wil"))
                hotRouteList = GetWillingtonBusData.getMaskedRouteIdToday();

            ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), cityId, hotRouteList);

            int ex = 0;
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
        if (gps != null && gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        new QueryTask().doQuery(context, activity, bFromShortCut, query.toString(), latitude, longitude, mLanguage);
    }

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

        new Thread(new Runnable() {
            public void run() {

                DBResource.initialKernel(MainActivity.context, mLanguage);

                if (Config.bDEBUG) {
                    if (Build.VERSION.SDK_INT < 29) {
                    	GetPermission getPermission = new GetPermission();
                    	getPermission.requestWriteExternalStorage(MainActivity.context, MainActivity.activity, null, 0);
                    }
                }
                //stop progress bar        
                if (barProgressDialog != null && barProgressDialog.isShowing())
                    barProgressDialog.dismiss();
                startShowFavoriteStop();
            }
        }).start();

    }

    public void initialLocationService() {

        // only create the tracker when location permission is granted
        try {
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

    public void initialGPSandAds() {

        if (!mEarlyShowAds)
            showADS();

        GPSInitial();
    }

    public void GPSInitial() {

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
            if ((!bResetForm) && Config.bShowADSOnTitlePage(Config.cityId.get(0)) && Config.isShowADS(IPAGE)
                    && getResources().getString(R.string.showads).equals("1")
                    && Config.SHOWADS) {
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
            if ((nowts - lastGetGPSTime) < 30000)
                return;
        }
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

        if (gps != null && !bSpeedCameraDetectionOpen) {
            gps.stopUsingGPS();
            gps = null;
        }
        try {

            if (isNearbyAttraction && !Config.isTaiwanLocation(latitude, longitude)) {
                locationAler();
                latitude = 25.058349744920147;
                longitude = 121.5220965416995;
            }

        } catch (Exception ex) {
        }
    }

    public void reGetGPSNow() {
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

    public static void changeMenuIcon() {
        try {
            ArrayList<String> mNewItemList = NewMenuItem.readFile();
            if (mNewItemList == null || mNewItemList.size() <= 0) {
                if(mMenu != null) {
                    mMenu.findItem(R.id.mainmenu_itemlist).setIcon(context.getResources().getDrawable(R.drawable.menu128));
                    MenuItem item = mMenu.findItem(R.id.mainmenu_setting);
                    String title = item.getTitle().toString();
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
            mTabHost.setOnTabChangedListener(null);
            while (mTabHost.getTabWidget().getTabCount() != 0) {
                mTabHost.setCurrentTab(0);
                mTabHost.getTabWidget().removeView(mTabHost.getTabWidget().getChildTabViewAt(0));
            }
            mTabHost.setOnTabChangedListener(clickTab);
        } catch (Exception ex) {
        }
    }

}
