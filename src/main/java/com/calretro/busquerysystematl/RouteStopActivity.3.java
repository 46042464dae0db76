package com.calretro.busquerysystematl;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.image.HorizontalListView;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity {

	public double lag;
	public double log;
	public String mRouteId;
	public String mRouteName;
	public boolean bFirstTime = true;

	int mGoBack = 0;

	private String mStopId = null;
	private String mStopIdSrc = null;

	public String mHighlightStopLocationId = null;
	public ArrayList<StopInfo> stopInfoList;

	public boolean bShowHorizontal = true;
	public boolean bLandScape = false;

	boolean isRealtimeHKRoute = false;
	boolean bShowedClickPlateNumHint = true;

	public String mShowRouteSchedule = null;
	public boolean bEnableDownloadDirectionCheck = true;

	String mSpecificPlateNum = null;
	String mSecondHighlightStopName = null;

	boolean mNYCStopIdArrivalTimeDownloaded = false;
	// trip id -> (stop id -> arrival time)
	HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;

	boolean bShowOneStopActivity;
	boolean bShowAppFunction;
	boolean bShowTrainActivity;

    Boolean bNetworkStatus;

    public String pureCTB;

    HashSet<String> mSingleCycleRoute;

    LinearLayout llRouteStopSchedule;
    TextView tvRouteStopSchedule;
    HorizontalListView listview0;
    HorizontalListView listview1;
    TextView tvRouteStopHorizontalGo;
	TextView tvRouteStopHorizontalBack;
	TextView tvRouteStopHorizontalFreqBack;
	TextView tvRouteStopDirection;
	Button btnShowTravelTime;

	HorizontalScrollView mScrollEvent;
	String mRouteEvent;
	
	ListView lv;
	Button btnRouteStopToDestination;
	Button btnRouteStopToDeparture;

	String mLanguage;

	ImageView imgOpenStopScheduleHint;

	View.OnClickListener clickToDestination;
	View.OnClickListener clickToDeparture;
	View.OnClickListener clickShowTravelTime;
	
    private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return getEstimatedDepartInfo(mRouteId);
		}
	
		@Override
		protected void onPostExecute(final String result) {
			mStrEstimatedDepart = result;
			updateLastDepartInfo();
		}
    }
	
    public void initialFunction(Intent intent) {
        try {
            bShowOneStopActivity = false;
            bShowAppFunction = false;
            bShowTrainActivity = false;
			mRouteEvent = "";
            String strStopSrc = intent.getStringExtra("StopName");
            if(strStopSrc != null) {
                String strStopName = strStopSrc;
                lag = intent.getDoubleExtra("Lagitude", 0.0);
                log = intent.getDoubleExtra("Logitude", 0.0);

                showOneStopActivity(this, strStopName, lag, log, null);
                bShowOneStopActivity = true;
                return;
            }

            String strShowAppFunc = intent.getStringExtra("SHOWAPPFUNCTION");
            if(strShowAppFunc != null) {
                showAppFunctionActivity(intent, strShowAppFunc);
                bShowAppFunction = true;
                return;
            }

            String strTrainString = intent.getStringExtra("SHOWTRAINSTRING");
            if(strTrainString != null) {
                showTrainActivity(strTrainString);
                bShowTrainActivity = true;
                return;
            }

            bShowHorizontal = RecentFontSize.getHorizontalFlag();
            RecentCustomRouteColor.readRouteColor();
            RecentCustomRouteAlias.readRouteAlias();
            
            mRouteId = intent.getStringExtra("RouteID");

            String strNoConvertKey = intent.getStringExtra("noconvertctbkmb");
            if(strNoConvertKey == null)
            {
                autoConvertToCTBRouteId();
            }

            pureCTB = intent.getStringExtra("purectb");

            int currentSelectedIndex = RecentFontSize.getFontIndex();
            mNYCStopIdArrivalTimeDownloaded = false;
            mTripIdStopIdArrivalTime = null;

            mSingleCycleRoute = new HashSet<String>();

            PrepareDataFacade.setDataTimeOffset();
            if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                bEnableDownloadDirectionCheck = false;
            }

            RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);
            String horizontalDirection = null;
            try {
                boolean bSupportHorizontal = true;
                if(mRouteId != null) {
                    bSupportHorizontal = RecentFontSize.isSupportedRouteId(currentSelectedIndex, mRouteId);
                }

                if(bShowHorizontal && !bSupportHorizontal) {
                    bShowHorizontal = false;
                }

                horizontalDirection = RecentFilterNearStopHint.readRecentMode(38);

                if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                    bShowHorizontal = false;
                    horizontalDirection = "0";
                }

                try {
                    BusQueryFacade.setRouteInfo(getPackageName(), 1);
                } catch (Exception e) {
                }
                bLandScape = false;
                if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bLandScape= true;
                }
                if(RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && horizontalDirection.equals("1")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                if(bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && horizontalDirection.equals("1")) {
                    bShowHorizontal = true;
                }


                BusQueryFacade.setRouteCode(Config.getRouteCode());
            } catch (Exception e1) {

            }
            if(bShowHorizontal) {
                setContentView(R.layout.activity_routestop_horizontal);
            } else {
                setContentView(R.layout.activity_route_stop);
            }

            getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getActionBar().setDisplayHomeAsUpEnabled(true);

            try {
                showCTBKMBRouteButton();

				LinearLayout ll = (LinearLayout)findViewById(R.id.llRouteStopScheduleRoot);
                // Landscape line view hides the title area and the action bar
				if(bLandScape && (horizontalDirection == null || horizontalDirection.equals("1")))
                {
                    ll.setVisibility(View.GONE);
                    getActionBar().hide();
                }
				else
				{
					ll.setBackgroundColor(RecentStyle.readColor("routestoptitlebackground", "#66aecc"));
				}
			} catch (Exception ignored) {
			}

            if(bShowHorizontal) {
    			listview0 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal0);
    			listview1 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal1);
                tvRouteStopHorizontalGo = (TextView)findViewById(R.id.tvRouteStopHorizontalGo);
    			tvRouteStopHorizontalBack = (TextView)findViewById(R.id.tvRouteStopHorizontalBack);
    			tvRouteStopHorizontalFreqBack = (TextView)findViewById(R.id.tvRouteStopHorizontalFreqBack);
    			tvRouteStopDirection = (TextView)findViewById(R.id.tvRouteStopDirection);
    			tvRouteStopDirection.setVisibility(View.GONE);

    			llRouteStopSchedule = (LinearLayout)findViewById(R.id.layoutRouteStopSchedule);
                llRouteStopSchedule.setVisibility(View.GONE);
                tvRouteStopSchedule = (TextView)findViewById(R.id.tvRouteStopSchedule);
                tvRouteStopHorizontalFreqBack.setVisibility(View.GONE);
        		btnShowTravelTime = (Button)findViewById(R.id.btnRouteStopShowTravelTime);
        		btnShowTravelTime.setOnClickListener(clickShowTravelTime);
                btnShowTravelTime.setVisibility(View.GONE);
                try {
                    if (Config.bDefaultShowRouteSchedule) {
                        llRouteStopSchedule.setVisibility(View.VISIBLE);
                        tvRouteStopSchedule.setVisibility(View.VISIBLE);
                        tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));

                        tvRouteStopDirection.setVisibility(View.VISIBLE);
                        tvRouteStopDirection.setText(Translation.translation(mLanguage, "今日首班00:00/末班00:00 下一班00:00發車", "FirstBus:00:00/LastBus:00:00 NextBus:00:00"));
                    }
                } catch (Exception e) {
                }
            } else {

                imgOpenStopScheduleHint = (ImageView)findViewById(R.id.imgOpenStopScheduleHint);

                btnRouteStopToDestination = (Button)findViewById(R.id.btnRouteStopToDestination);
    			btnRouteStopToDestination.setOnClickListener(clickToDestination);

    			btnRouteStopToDeparture = (Button)findViewById(R.id.btnRouteStopToDeparture);
    			btnRouteStopToDeparture.setOnClickListener(clickToDeparture);

                RecentStyle.updateBlueButtonBackground(this, new Button[] {btnRouteStopToDestination, btnRouteStopToDeparture});
                
            	tvRouteStopDirection = (TextView)findViewById(R.id.tvRouteStopDirection);
                tvRouteStopDirection.setVisibility(View.GONE);

                llRouteStopSchedule = (LinearLayout)findViewById(R.id.layoutRouteStopSchedule);
                llRouteStopSchedule.setVisibility(View.GONE);
                tvRouteStopSchedule = (TextView)findViewById(R.id.tvRouteStopSchedule);
                if (Config.bDefaultShowRouteSchedule) {
                    llRouteStopSchedule.setVisibility(View.VISIBLE);
                    tvRouteStopSchedule.setVisibility(View.VISIBLE);
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));

                    tvRouteStopDirection.setVisibility(View.VISIBLE);
                    tvRouteStopDirection.setText(Translation.translation(mLanguage, "今日首班00:00/末班00:00 下一班00:00發車", "FirstBus:00:00/LastBus:00:00 NextBus:00:00"));
                }

        		lv = (ListView) findViewById(R.id.lvRouteStopDetaiInfo);
            }

            try {
                tvRouteStopDirection.setTextColor(RecentStyle.readColor("routestoptitlecolor", "#ffffff"));
            }catch(Exception e) {}

            onNewIntent(intent);
            mHighlightStopLocationId = intent.getStringExtra("HIGHLIGHTSTOPLO");
            mSecondHighlightStopName = intent.getStringExtra("SecondHighlighStop");

            mStopIdSrc = mStopId = intent.getStringExtra("StopID");
            lag = intent.getDoubleExtra("Lagitude", 0.0);
            log = intent.getDoubleExtra("Logitude", 0.0);
            mGoBack = intent.getIntExtra("GoBack", 0);
            mSpecificPlateNum = intent.getStringExtra("BusTracking");

            PrepareDataFacade.setHKRealtimeLanguage(mLanguage);

            try {
                PrepareDataHelper.setRouteFare(this.getResources().getString(R.string.banner_ad_unit_id));
            } catch (Exception e) {}


            if(mRouteId == null) {
                stopInfoList = new ArrayList<StopInfo>();
            } else {
                stopInfoList = Util.getRouteStopById(mRouteId);
            }

            mRouteName = "";
            if(stopInfoList != null && stopInfoList.size() > 0) {
                mRouteName = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
            }

            bFirstTime = true;

            mShowRouteSchedule = intent.getStringExtra("ShowSchedule");
            if(bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal) {

                // Download the other direction when the requested one has no stops
                int goBack = mGoBack;
                if(goBack == 0) {
                    if(ShowDetailInfo.getDirectionStops(mRouteId, "0") == 0){
                        goBack = 1;
                    }
                } else if(goBack == 1) {
                    if(ShowDetailInfo.getDirectionStops(mRouteId, "1") == 0){
                        goBack = 0;
                    }
                }
                HashSet<String> routeIds = ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + goBack);
                Config.downloadEstimateTime.addRouteIdToQueue(routeIds);
            }
            else
            {
                if (PrepareDataFacade.isHKRealtimeWholeRoute(mRouteId)) {
                    HashSet<String> routeIds = new HashSet<>();
                    routeIds.add(mRouteId + "&ALL&ALL");
                    Config.downloadEstimateTime.addRouteIdToQueue(routeIds);
                } else {
                    if (Config.downloadEstimateTime != null && !mRouteId.startsWith("sin") && !mRouteId.startsWith("hk")
                            && !mRouteId.startsWith("bru")
                            && !PrepareDataHelper.isNYCGroupCity(mRouteId)
                            && !DownloadEstimateTime.isHKGroupCity(mRouteId)
                            && !DownloadEstimateTime.isCTAGroupCity(mRouteId)
                            && !DownloadEstimateTime.isOCTGroupCity(mRouteId)
                            && !mRouteId.startsWith("bar")
                            && !mRouteId.startsWith("wil")
                            && !mRouteId.startsWith("ire")
                            && !mRouteId.startsWith("lot")) {
                        Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
                    }
                }
            }

            resetStopInfoArrivalTime();
            setupTimerShowADS();

                bNetworkStatus = ShowDetailInfo.checkNetworkStatus(this);
                new ProcessBusFrequencyTask().execute();

            new ProcessBusEstimateDepartTimeTask().execute();
            if(mRouteId != null) {
                processBusNearStop(mRouteId);
            }

            String strRouteStopHint = "";
            if(bEnableDownloadDirectionCheck && !bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
                strRouteStopHint = Translation.translation(mLanguage, "手機轉橫向 可同時看雙向站牌  ", "Horizontally rotate phone to show bidirectional bus stops. ");
            }
            else if(bEnableDownloadDirectionCheck && bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
            	strRouteStopHint = Translation.translation(mLanguage, "手機轉回直向 可回復原來顯示方式  ", "Vertically rotate phone to back to original displaying style. ");
            }

            if(horizontalDirection == null || horizontalDirection.equals("0")) {
                strRouteStopHint = "";
            }

            TextView tvRouteStopHint = (TextView)findViewById(R.id.tvRouteStopHint);
            

            if(mRouteId != null && DownloadEstimateTime.isSupportedGFTSCity(mRouteId)) {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage
                        , "點選預估到站時間可查詢全部時刻表"
                                + nSpace(4)
                                + "點選站名可看公車站附近有哪些商店"
                                + nSpace(4)
                                + "長按站名可加入常用站牌"
                        , "Click on estimate time to display all stop schedule. Click on stop name for nearby POI search. Long click on stop name to add a favorite stop."));
                showClickStopScheduleHint();
            } else if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") + Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            } else if(PrepareDataFacade.isHKRealtimeRoute(mRouteId)) {
                isRealtimeHKRoute = true;
                showArrivalTimePredictionAlertMessage();
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") + Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            } else {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "點選站名可看公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            }

            HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.svRouteStopHint);
            scrollView.setVisibility(View.VISIBLE);
            showAnimation(tvRouteStopHint);

        	if(!bShowHorizontal) {
        		mScrollEvent = (HorizontalScrollView)findViewById(R.id.svRouteStopEvent);
        		mScrollEvent.setVisibility(View.GONE);
            }
			if(mRouteId != null) {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
				if(routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) {
					getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(routeInfo.color)));
				}
			}
            String showClickPlateNum = RecentFilterNearStopHint.readRecentMode(7);
            if(showClickPlateNum != null) {
                bShowedClickPlateNumHint = true;
            }
            else {
                bShowedClickPlateNumHint = false;
            }

            if(Config.bEnableWriteRouteLog) {
                if(Config.cityId != null && Config.cityId.size() > 0 && mRouteId != null) {
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if(routeInfo != null) {
                        BusQueryFacade.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, routeInfo.name, lag, log);
                    }
                }
            }

            showHorizontalAlertMessage();
            if(RecentMode.isTestingMode()) {
                BusQueryFacade.setTestingMode(true);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }
}
