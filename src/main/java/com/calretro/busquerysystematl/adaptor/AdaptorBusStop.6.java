package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    Activity activity;
    Context mContext;
    String mGoBack = null;
    Dialog dialog;
    HashMap<String, String> mDirHasArrivalTime = null;
    HashMap<String, String> mHasStopSchedule = null;

    GoogleMap mMap = null;
    Button mBtnRealtimeSchedule = null;

    TextView mTvCustomTitle = null;
    StopInfo mClickedStopInfo;
    ViewHolder mClickedViewHolder;
    String mArrivalTimeText = null;
    public class ClickStopFunction{
        String tag;
        Integer id;
        String title;
        Integer drawable;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag, Integer id, String title, Integer drawable, View.OnClickListener clickFunc) {
            this.tag = tag;
            this.id = id;
            this.title = title;
            this.drawable = drawable;
            this.clickFunc = clickFunc;
        }
    };

    String mLanguage;



    View.OnClickListener clickRouteStopOtherBus;
    View.OnClickListener clickRouteStopBike;
    View.OnClickListener clickRouteStopLuggage;
    View.OnClickListener clickRouteStopSchedule;
    View.OnClickListener clickStopStreetView;
    View.OnClickListener clickStopMap;
    View.OnClickListener clickAddFavoriteStop;
    View.OnClickListener clickBusStopArrivalNotification;
    View.OnClickListener clickDirectionPlan;
    View.OnClickListener clickNearShop;
    View.OnClickListener clickTrainTransfer;
    View.OnClickListener clickHongKongRealtime;
    View.OnClickListener clickYesterdaySchedule;

    DialogInterface.OnDismissListener clickStopDialogDismiss;


    public void clickStop(final ViewHolder viewHolder, final StopInfo stopInfo, final String arrivalTimeText){


        try{

            mClickedViewHolder = viewHolder;
            mClickedStopInfo = stopInfo;
            mArrivalTimeText = arrivalTimeText;
            boolean bNewMode = RecentFilterNearStopHint.bHasMode(45);
            View inflater = ((RouteStopActivity)activity).initializeGoogleMap();
            if(inflater!=null){
                ViewGroup parent = (ViewGroup)inflater.getParent();
                if(parent!=null){
                    parent.removeView(inflater);
                }
            }
            String strAddFavoriteStop =
                    Translation.translation(mLanguage, "加入常用站牌", "Add to Favorite Stop");
            String strAddFavoriteStop2 =
                    Translation.translation(mLanguage, "加入\n常用站牌", "Favorite\nStop");

            boolean bHaveLuggagePlatform = NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0));
            if( showEstimateTimeOnClickStop(stopInfo.routeId)) bHaveLuggagePlatform = true;


            final AlertDialog.Builder b = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
            android.graphics.Rect rectangle = new android.graphics.Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            float scaleWidth = (float) 1;

            float scaleHeight = (float) 1;
            int recentHeight = (int)(rectangle.width() * scaleHeight);
            int recentWidth = (int)(rectangle.height() * scaleWidth);
            inflater.setMinimumWidth(recentHeight);
            inflater.setMinimumHeight(recentWidth);
            b.setView(inflater);

            ArrayList<ClickStopFunction> clickStopFunctions = new ArrayList<ClickStopFunction>();

            // these cities get a fifth button in the first row of the button style
            boolean bNeedToSlide = false;

            if((stopInfo.routeId.startsWith("ttc") || stopInfo.routeId.startsWith("cta")
                    || stopInfo.routeId.startsWith("lon") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("smr"))
            || ( DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) && stopInfo.estimateTime>=0 )){
                bNeedToSlide = true;
            }

            if(!bNewMode) {
                clickStopFunctions.add(new ClickStopFunction("OTHERBUS", R.id.btnAdaptorRouteStopOtherBus,
                        Translation.translation(mLanguage,"本站附近其它公車轉乘資訊"	,"Other Buses Near this Stop"),	R.drawable.busstop2	, clickRouteStopOtherBus));

                clickStopFunctions.add(new ClickStopFunction("TRAINTRANSFER", R.id.btnAdaptorBusStopTrainTransfer,
                        Translation.translation(mLanguage,"轉乘最近的火車/高鐵路線規劃"	,"Direction plan to train station"),
                        R.drawable.train48	, clickTrainTransfer));
                clickStopFunctions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule,
                        Translation.translation(mLanguage,"本站今日預訂到站時刻表"	,"Scheduled Timetable"),	R.drawable.clock48	, clickRouteStopSchedule));



                clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday,
                        Translation.translation(mLanguage,"本站昨日實際到站時間"	,"Actual Arrival Time Yesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));


                clickStopFunctions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop,
                        strAddFavoriteStop,	R.drawable.favorite48	, clickAddFavoriteStop));
                clickStopFunctions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification,
                        Translation.translation(mLanguage,"到站時間提醒"	,"Bus Arrival Time Notification"),	R.drawable.alarm48	, clickBusStopArrivalNotification));
                clickStopFunctions.add(new ClickStopFunction("NEARBIKE", R.id.btnAdaptorRouteStopBike,
                        Translation.translation(mLanguage,"本站附近腳踏車出租站"		,"Nearby Bike Station")	, R.drawable.bike48	,clickRouteStopBike));


                clickStopFunctions.add(new ClickStopFunction("NEARTHINGS", R.id.btnAdaptorRouteStopNearShop,
                        Translation.translation(mLanguage,"本站附近的生活美食資訊",	"Nearby Things"),	R.drawable.food48	, clickNearShop));
            }
            else{
                clickStopFunctions.add(new ClickStopFunction("OTHERBUS",R.id.btnAdaptorRouteStopOtherBus2,
                        Translation.translation(mLanguage,"本站附近\n其它公車",	"Nearby\nBusStop"),	R.drawable.busstop2	, clickRouteStopOtherBus));
                clickStopFunctions.add(new ClickStopFunction("TRAINTRANSFER",R.id.btnAdaptorBusStopTrainTransfer2,
                        Translation.translation(mLanguage,"轉乘最近\n台鐵高鐵",	"Transfer\nTrain"),	R.drawable.train48	, clickTrainTransfer));
                clickStopFunctions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule2,
                        Translation.translation(mLanguage,"本線本站\n時刻表"	,"Stop\nSchedule"),	R.drawable.clock48	, clickRouteStopSchedule));



                clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday2,
                        Translation.translation(mLanguage,"昨日實際\n到站時間"	,"Arrival\nYesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));

                if(bNeedToSlide){
                    clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE3",R.id.btnAdaptorRouteStopScheduleYesterday3,
                            Translation.translation(mLanguage,"昨日\n到站時間"	,"Arrival\nYesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));
                }else{
                    Button yBtn = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopScheduleYesterday3);

                    yBtn.setVisibility(View.GONE);

                }



                clickStopFunctions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop2,
                        strAddFavoriteStop2,	R.drawable.favorite48	, clickAddFavoriteStop));
                clickStopFunctions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification2,
                        Translation.translation(mLanguage,"到站\n提醒"		,"Arrival\nAlarm")	, R.drawable.alarm48	,clickBusStopArrivalNotification));
                clickStopFunctions.add(new ClickStopFunction("NEARBIKE", R.id.btnAdaptorRouteStopBike2,
                        Translation.translation(mLanguage,"自行車\n出租站"		,"Bike\nStations")	, R.drawable.bike48	,clickRouteStopBike));
                clickStopFunctions.add(new ClickStopFunction("NEARTHINGS", R.id.btnAdaptorRouteStopNearShop2,
                        Translation.translation(mLanguage,"附近\n美食景點"		,"Nearby\nThings")	, R.drawable.food48	, clickNearShop));

            }

            LinearLayout layoutFalseMode = (LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopStyleList);
            LinearLayout layoutTrueMode = (LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopStyleButton);
            if(!bNewMode){
                layoutFalseMode.setVisibility(View.VISIBLE);
                layoutTrueMode.setVisibility(View.GONE);
            }else{
                layoutFalseMode.setVisibility(View.GONE);
                layoutTrueMode.setVisibility(View.VISIBLE);
            }

            if(Config.bEnableNearbyAttraction(0) && !Config.noNearbyInfoCity.contains(Config.cityId.get(0)) ){
                enableClickStopFunction(clickStopFunctions, "NEARTHINGS");
            }

            try{
                if( NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))){
                    enableClickStopFunction(clickStopFunctions, "NEARBIKE");
                }
            }catch(Exception ex){}


            if(!bNewMode){
                try{
                    Button btnLuggagePlatform = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopLuggage);
                    if(btnLuggagePlatform !=null){
                        btnLuggagePlatform.setOnClickListener(clickRouteStopLuggage);
                        if(!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))){
                            btnLuggagePlatform.setVisibility(View.GONE);
                        }
                    }
                }catch(Exception ex){}
            }

            if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) && mDirHasArrivalTime != null) {
                String hasSchedule = mDirHasArrivalTime.get(mGoBack);
                if (hasSchedule == null && mGoBack.equals("1")){
                    hasSchedule = mDirHasArrivalTime.get("0");
                }
                if (hasSchedule != null && hasSchedule.equals("1")) {
                    enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
                }
            }
            if (stopInfo.routeId.startsWith("ttc") || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
                enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
            }

            if (stopInfo.routeId.startsWith("lon")) {
                enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
            }

            try{
                mBtnRealtimeSchedule = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
                mBtnRealtimeSchedule.setVisibility(View.GONE);
                if(arrivalTimeText!=null ){
                    mBtnRealtimeSchedule.setVisibility(View.VISIBLE);
                    mBtnRealtimeSchedule.setText(Html.fromHtml(arrivalTimeText));
                    try{
                        FontFace.setFont(this.mLanguage, this.mContext, mBtnRealtimeSchedule);
                    }catch(Exception ex){}

                    mBtnRealtimeSchedule.setOnClickListener(clickHongKongRealtime);
                }


                try{
                    if (RouteStopActivity.isTaiwanCity(stopInfo.routeId)) {
                        enableClickStopFunction(clickStopFunctions, "YESTERDAYSCHEDULE");
                    }

                }catch(Exception ex){}
            }catch(Exception ex){}


            TextView tvBtnFullMap = (TextView)inflater.findViewById(R.id.tvBtnRouteStopFullMap);
            tvBtnFullMap.setText(Translation.translation(mLanguage, "全屏地圖", "Full   Map"));
            tvBtnFullMap.setOnClickListener(clickStopMap);

            TextView tvBtnStreetView = (TextView)inflater.findViewById(R.id.tvBtnRouteStopStreetView);
            tvBtnStreetView.setOnClickListener(clickStopStreetView);
            tvBtnStreetView.setText(Translation.translation(mLanguage, "附近街景", "StreetView"));
            if(Config.noNearbyInfoCity.contains(Config.cityId.get(0))){
                tvBtnStreetView.setVisibility(View.INVISIBLE);
            }
            if(!Config.bEnableNearbyAttraction(1)){
                tvBtnStreetView.setVisibility(View.INVISIBLE);
            }

            enableClickStopFunction(clickStopFunctions, "OTHERBUS");
            if(Config.cityId.get(0).equals("hkb")){
                String strTwoLine = Translation.translation(mLanguage,"附近巴士\n轉乘資訊",	"Nearby\nBusStops");
                String strOneLine = Translation.translation(mLanguage,"附近巴士轉乘資訊", "Nearby Bus Stops");
                if(!bNewMode) strTwoLine = strOneLine;
                setClickStopFunctionText(clickStopFunctions, "OTHERBUS", strTwoLine);
            }



            TextView tvBtnHint = (TextView)inflater.findViewById(R.id.tvBtnRouteStopHint);
            if(( RouteStopActivity.isTaiwanCity(stopInfo.routeId) && bNewMode)|| showEstimateTimeOnClickStop(stopInfo.routeId)) {
                tvBtnHint.setText(Translation.translation(mLanguage, "點站牌可看其它車站到站時間", "Click other stops for more arrival time"));
                tvBtnHint.setVisibility(View.VISIBLE);
            }else{
                tvBtnHint.setVisibility(View.GONE);
            }



            enableClickStopFunction(clickStopFunctions, "FAVORITESTOP");



            try{
                if(Config.isSupportBusService(mContext) ){
                    if(( DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) && stopInfo.estimateTime<0) ||
                            (Config.cityId!=null && Config.cityId.size() > 0
                                    && Config.cityId.get(0).equals("hkb") && arrivalTimeText==null
                            )){

                    }else{
                        enableClickStopFunction(clickStopFunctions, "ARRIVALALARM");
                    }

                }
            }
            catch(Exception ex){}


            TextView tvBtnDirection = (TextView)inflater.findViewById(R.id.tvBtnRouteStopDirection);
            tvBtnDirection.setOnClickListener(clickDirectionPlan);
            tvBtnDirection.setText(Translation.translation(mLanguage, "路線規劃", "Direction "));
            if(Config.noNearbyInfoCity.contains(Config.cityId.get(0))){
                tvBtnDirection.setVisibility(View.INVISIBLE);
            }
            if(!Config.bEnableNearbyAttraction(2)){
                tvBtnDirection.setVisibility(View.INVISIBLE);
            }

            View inflaterTitle =  this.activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);

            ((LinearLayout)inflaterTitle.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
            final TextView tvbusArrivalTime = (TextView)inflaterTitle.findViewById(R.id.tvCustomTitle);

            mTvCustomTitle = tvbusArrivalTime;
            String cityId = stopInfo.routeId.substring(0, 3);
            try{
                if(showEstimateTimeOnClickStop(stopInfo.routeId) ){
                }else if(DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar") ){
                    LinearLayout llArrivalTime = (LinearLayout)inflater.findViewById(R.id.llAdaptorRouteStopArrivalTime);
                    llArrivalTime.setVisibility(View.VISIBLE);
                    TextView tvArrivalTime = (TextView)inflater.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
                    if(stopInfo.estimateTime==-98 && stopInfo.platform!=null && !stopInfo.platform.isEmpty()){
                        tvArrivalTime.setText(stopInfo.platform.split("@@")[0].substring(0,5));
                    }else{
                        tvArrivalTime.setText(  ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime,
                                DownloadEstimateTime.downloadQueueId(stopInfo))  );
                    }
                    Drawable background = ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, stopInfo.estimateTime);
                    tvArrivalTime.setBackground(background);

                    TextView tvArrivalTimeHint = (TextView)inflater.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
                    tvArrivalTimeHint.setText(Translation.translation(mLanguage, "下一班車:", "Next Arrival:"));

                }

                if( TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))){
                    enableClickStopFunction(clickStopFunctions, "TRAINTRANSFER");
                }
                JSONObject mrtNearestStation = new JSONObject();
                Gr.getMRTNearestStation( this.mClickedStopInfo.lat(),  this.mClickedStopInfo.log(), mrtNearestStation, ShowDetailInfo.NearestMRTDistance);
                if(mrtNearestStation.has("tmr")|| mrtNearestStation.has("tam") || mrtNearestStation.has("tcr") || mrtNearestStation.has("klr") || mrtNearestStation.has("kmr") ){
                    if(bNewMode){
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘捷運\n台鐵高鐵",	"Transfer\nTrain"));
                    }else{
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近的捷運/台鐵/高鐵"	,"Transfer MRT/TRA/HSR"));

                    }

                }else{
                    if(bNewMode){
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近\n台鐵高鐵",	"Transfer\nTrain"));
                    }else{
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近的台鐵/高鐵"	,"Transfer Nearest TRA/HSR"));
                    }

                }

            }catch(Exception ex){}

            try{
                List<ClickStopFunction> listShowFunction = new ArrayList<>();
                for(ClickStopFunction func:clickStopFunctions){
                    if(func.bEnabled) listShowFunction.add(func);
                }
                String sizeText = RecentStyle.readValue("routestopclickedbuttonheight", null);
                if(sizeText != null)
                    try{
                        ((LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopFunction1)).getLayoutParams().height = ShowDetailInfo.toPixel(mContext,Integer.parseInt(sizeText));
                    }catch(Exception ex){}

                LinearLayout layout = null;
                if(bNewMode) {
                    layout = (((LinearLayout) inflater.findViewById(R.id.btnAdaptorRouteStopFunction2)));
                    layout.setVisibility(View.GONE);
                    if(sizeText != null)
                        try{
                            layout.getLayoutParams().height = ShowDetailInfo.toPixel(mContext,Integer.parseInt(sizeText));
                        }catch(Exception ex){}

                }

                List<ClickStopFunction> listBars = clickStopFunctions;




                // number of buttons in the first row of the button style
                int button1Count = bNeedToSlide ? 5 : 4;

                //region adjust list
                // fill the second row with blank buttons
                if(button1Count==4 && listShowFunction.size()>button1Count && bNewMode){
                    while(listShowFunction.size()<8){
                        listShowFunction.add(new ClickStopFunction(null, null, "", null, null));
                    }
                }
                //end region
                int iPreviewTextColor = RecentStyle.readColor("routestopclickedbuttontextcolor", "#55aabb");

                String tempTextSize = RecentStyle.readValue("routestopclickedbuttontextsize", null);

                Integer iPreviewTextSize = null;

                if(tempTextSize!=null){
                    if(tempTextSize != null)
                        try{
                            iPreviewTextSize = Integer.parseInt(tempTextSize);
                        }catch(Exception ex){
                        }
                }

                for(ClickStopFunction func : listBars){
                    Button btn =  (Button)inflater.findViewById(func.id);
                    btn.setVisibility(View.GONE);

                    if(bNewMode && (stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("smr"))){
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_15_material));

                    }

                    if(bNewMode && button1Count==5){
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_15_material));
                    }

                    if(iPreviewTextSize!=null)
                        try {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX , ShowDetailInfo.toPixel(mContext,iPreviewTextSize));
                        }catch(Exception ex){
                            continue;
                        }

                    if(!bNewMode)
                        try{
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                        }catch(Exception ex){}

                }
                for(int iGridItem = 0 ; iGridItem<listShowFunction.size() ; iGridItem++){
                    if(iGridItem>=button1Count && bNewMode && layout!=null)
                        layout.setVisibility(View.VISIBLE);
                    ClickStopFunction func = listBars.get(iGridItem);
                    ClickStopFunction funcItem = listShowFunction.get(iGridItem);
                    Button btn =  (Button)inflater.findViewById(func.id);
                    btn.setVisibility(View.VISIBLE);

                    if(funcItem.id==null){
                        btn.setText("");
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        btn.setOnClickListener(null);
                        continue;
                    }
                    btn.setOnClickListener(funcItem.clickFunc);
                    try{
                        FontFace.setFont(this.mLanguage, this.mContext, btn);
                    }catch(Exception ex){}

                    if(bNewMode){
                        btn.setText(funcItem.title);
                        btn.setTextColor(iPreviewTextColor);
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, funcItem.drawable, 0, 0);
                    }else{
                        btn.setText(funcItem.title);
                        btn.setCompoundDrawablesWithIntrinsicBounds(funcItem.drawable, 0, 0, 0);
                        if(mLanguage.toLowerCase().contains("en")){
                            btn.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext,25));
                            btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }else{
                            btn.setGravity(Gravity.CENTER);
                        }
                    }
                }
                TextView tvSwitch = (TextView) inflater.findViewById(R.id.tvBtnRouteStopSwitch);
                if(bNewMode) {
                    tvSwitch.setText(Translation.translation(this.mLanguage, "選單樣式", "Menu Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menulist48, 0, 0);
                }else{
                    tvSwitch.setText(Translation.translation(this.mLanguage, "按扭樣式", "Btn Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.iconlist48, 0, 0);
                }
                tvSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(dialog!=null) dialog.dismiss();
                            boolean bShowMode = !RecentFilterNearStopHint.bHasMode(45);
                            RecentFilterNearStopHint.writeRecentMode(bShowMode?"1":"0" , 45);

                            TextView tvSwitch = (TextView)v;
                            if(!bShowMode){
                                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.iconlist48, 0, 0);
                                if(showEstimateTimeOnClickStop(mClickedStopInfo.routeId) ){
                                    clickStop(mClickedViewHolder, mClickedStopInfo, mArrivalTimeText);
                                }else {
                                    clickStop(mClickedViewHolder, mClickedStopInfo, null);
                                }
                            }else{
                                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menulist48, 0, 0);
                                clickStop(mClickedViewHolder, mClickedStopInfo, mArrivalTimeText);
                            }
                        }catch(Exception ex){}
                    }
                });
            }
            catch (Exception e) {

            }

            tvbusArrivalTime.setText(getStopLocationTitle(stopInfo));
            b.setCustomTitle(inflaterTitle);


            try{
                if (mMap == null) {
                    ((SupportMapFragment) ((FragmentActivity)activity).getSupportFragmentManager()
                            .findFragmentById(R.id.routestopmap)).getMapAsync(this);
                } else {
                    showMapMarkerInfo(mMap);
                }

                try{
                    RelativeLayout rlAdviewText = (RelativeLayout)inflater.findViewById(R.id.rlAdviewText);
                    rlAdviewText.setVisibility(View.VISIBLE);
                }catch(Exception ex){
                }

                ((LinearLayout)inflater.findViewById(R.id.llAdView)).setVisibility(View.VISIBLE);
                showADS(inflater);

                setupDownloadBusLocationTimer();

            }catch(Exception ex){
            }


            this.dialog = b.show();


            try{
                float gridSize = (float)0.95;
                if(Config.bShowFullAlertDialog) gridSize = 1;
                recentWidth = (int)(mContext.getResources().getDisplayMetrics().widthPixels * (float)1);
                recentHeight = (int)(mContext.getResources().getDisplayMetrics().heightPixels * gridSize);
                dialog.getWindow().setLayout(recentWidth, recentHeight);

                tvbusArrivalTime.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(clickStopDialogDismiss);

            }catch(Exception ex){}

            try{
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            AdaptorBusStop.this.dialog.dismiss();
                        }
                        // every key is consumed here
                        return true;
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }


    }

}
