package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback {
    static String mSpeechRecognitionHint;

    ImageButton btnRouteInputFilter;
    AlertDialog dialogXiaoMi;
    public EditText edRouteName;
    double lat,log;
    public Activity mActivity;
    public Context mContext;
    TabHost mTabHost;
    HashSet<String> specialCityCode;
    String mLanguage;
    Dialog dialogHint;
    HashSet<String> mFilterOutRoute;
    HashSet<String> visibleCityId;
    String firstTabName;
    TabHost.OnTabChangeListener clickTab;
    View.OnClickListener clickRouteInputFilter;

    public void showNearbyStops(){
        try
        {
            String str="";
            str="附近有什麼公車站牌";
            ArrayList<String> iteations = DefaultIntention.getDefautIntention(str, "NearStop");
            QueryTask query = new QueryTask();
            query.doQuery(mContext, mActivity, 1, iteations.toString(), lat, log, mLanguage);
        }
        catch (Exception exception){
        }
    }

    public void showNextBus(){
        try
        {
            String str="";
            str="最近一班公車何時來";
            ArrayList<String> iteations = DefaultIntention.getDefautIntention(str, "NearestBus");
            QueryTask query = new QueryTask();
            query.doQuery(mContext, mActivity, 1, iteations.toString(), lat, log, mLanguage);
        }
        catch (Exception exception){
        }
    }


    public void showSetRouteColorHintMessage(String sMsg_C, String sMsg_En) {
        try{

            //  show a hint to notify user directly

            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            LayoutInflater inflater = this.mActivity.getLayoutInflater();


            builder.setCancelable(false);

            View view0 = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(view0);
            TextView tvAdaptorConfirmText;
            tvAdaptorConfirmText = (TextView)view0.findViewById(R.id.tvAdaptorConfirmText);
            String s=Translation.translation(this.mLanguage,sMsg_C,sMsg_En);
            tvAdaptorConfirmText.setText(s);
            CheckBox cbAdaptorConfigm = (CheckBox)view0.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(this.mLanguage,"下次不再顯示","Never show again"));
            cbAdaptorConfigm.setVisibility(View.GONE);

            Button btnAdaptorConfirm = (Button)view0.findViewById(R.id.btnAdaptorConfirm);
            btnAdaptorConfirm.setText(Translation.translation(this.mLanguage,"我瞭解了","OK"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);

            btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogXiaoMi.dismiss();
                }
            });


            //  title
            View dialogTitle0 = this.mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvCustomDialogTitleMain = (TextView)dialogTitle0.findViewById(R.id.tvCustomDialogTitleMain);
            tvCustomDialogTitleMain.setText(Translation.translation(this.mLanguage,"注意","Notice"));
            builder.setCustomTitle(dialogTitle0);

            this.dialogXiaoMi = builder.show();

        }
        catch(Exception ex){
        }
    }

    public void speechRecognition(String showText, int requestCode){
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            if (mLanguage.toLowerCase().contains("en")){
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
            }
            else{
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
            }
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, showText);
            startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e){
            ToastCompat.makeText(getApplicationContext(), Translation.translation(mLanguage,"裝置未安裝語音辨識器","Speech Recognizer not installed!"), Toast.LENGTH_SHORT).show();
        } catch (Exception e){

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    @Override  //Speech recognition Callback
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 99) {
                if (resultCode == RESULT_OK) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results != null && results.size() != 0) {
                        String bestResult = results.get(0);
                        RecentSearchStop.addRecentQuery(RecentSearchStop.readRecentQuery(), bestResult);
                        showOneStopPassDestination(bestResult);
                    }
                }
            }
            else if(requestCode==1){
                if (resultCode == RESULT_OK){
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results == null || results.size() == 0) {
                        return;
                    }
                    String bestResult = results.get(0); // highest possibility
                    ToastCompat.makeText(mContext, bestResult, Toast.LENGTH_SHORT).show();
                    String destinationStr = Util.parsingTwoDestinationSentence(bestResult);
                    // a sentence naming a departure and a destination
                    if(destinationStr != null) {
                        String[] stopsGot = destinationStr.split("@@");
                        if(stopsGot.length == 2) {
                            String start = stopsGot[0];
                            String end = stopsGot[1];
                            if(end.equals("時刻表") && !start.isEmpty() && !start.equals("-")){
                                showRouteOrSchedule(start, 1); // 1 : Show Schedule
                                return;
                            }
                            if(start.isEmpty() || start.equals("-")){
                                start = "這裡";
                            }
                            if(start.equals("這裡")) {
                                getLatLog();

                                if (showOneStopPassDestination(mContext, mLanguage, lat, log, end)){
                                    return;
                                }

                                start = ShowDetailInfo.getAddress(mContext, mLanguage, lat, log);
                            }
                            LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(mContext, start, end);
                        }
                    }
                    else {
                        ArrayList<RouteInfo> possibleRouteName = getPossibleRoute(bestResult);
                        ArrayList<RouteInfo> ExactlyRouteName = getExactlyRoute(bestResult);
                        HashSet stopNameSet = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), bestResult, mFilterOutRoute);
                        getSpecialStopName(stopNameSet, bestResult);
                        if (((possibleRouteName != null) && (possibleRouteName.size() > 0)) || ((stopNameSet != null) && (stopNameSet.size() > 0))) {
                            if ((ExactlyRouteName != null) && (ExactlyRouteName.size() == 1)) {
                                showRouteOrSchedule(bestResult, 0);
                            }else{
                                this.edRouteName.setText(bestResult);
                            }
                        }else{
                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.putExtra(SearchManager.QUERY, bestResult);
                            startActivity(intent);
                        }
                    }
                }
                else{
                    ToastCompat.makeText(mContext,"抱歉 輸入句子無法理解 請再重說一次",Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception ex) {
            return;
        }
    }
    public String getSpeechRecognitionHintText(){
        String hintStr = "";
        try {
            String newStr = RouteInputActivity.mSpeechRecognitionHint;
            String str[] = null;
            if(newStr != null){
                str = newStr.split("\\n");
            }
            else {
                InputStream in_s = mContext.getResources().openRawResource(
                        mContext.getResources().getIdentifier(Config.cityId.get(0).equals("hkb") ? "routeinputintrohkb" : "routeinputintro",
                                "raw",
                                mContext.getPackageName())
                );

                str = FileUtil.readLine(in_s);
            }
            if(str.length == 2) {
                for (int i = 0; i < str.length; i++) {
                    str[i] = str[i].replace("\\n", "<br>");
                    str[i] = str[i].replace("<s>", "&nbsp;&nbsp;");
                }
                hintStr = Translation.translation(mLanguage, str[0], str[1]);
            }
        }catch (Exception e){
        }
        return hintStr;
    }
    public static void setSpeechRecognitionHint(String str){
        mSpeechRecognitionHint = str;
    }

    public void doSpeechRecognition(){
        String sShowString = Translation.translation(mLanguage, "請說路線名稱或站牌名稱","Say route name or stop name");
        int requestCode = 1;
        speechRecognition(sShowString, requestCode);
    }
    public void showSpeechRecognitionHint(){
        try{
            // read recent record : 是否不再提醒
            String isRecentNever = RecentFilterNearStopHint.readRecentMode(13);

            if (isRecentNever != null && isRecentNever.equals("1")){
                doSpeechRecognition();
                return;
            }

            String sSentence = getSpeechRecognitionHintText();
            View httpMessage = mActivity.getLayoutInflater().inflate(R.layout.adaptor_confirmdialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(httpMessage);

            TextView tvAdaptorConfirmText = (TextView)httpMessage.findViewById(R.id.tvAdaptorConfirmText);

            tvAdaptorConfirmText.setText(Html.fromHtml(sSentence));


            CheckBox cbAdaptorConfigm = (CheckBox)httpMessage.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(mLanguage,"下次不再顯示提示","Never show this hint again"));

            Button btnAdaptorConfirm = (Button)httpMessage.findViewById(R.id.btnAdaptorConfirm);
            btnAdaptorConfirm.setText(Translation.translation(mLanguage,"開始查詢","OK"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);

            cbAdaptorConfigm.setChecked(false);
            btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb=(CheckBox)v.getTag();
                    boolean isCheck = cb.isChecked();
                    if(isCheck) {
                        RecentFilterNearStopHint.writeRecentMode("1", 13);
                    }

                    if(dialogHint != null){
                        dialogHint.dismiss();
                    }
                    doSpeechRecognition();
                }
            });

            //  title
            View dialogTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvCustomDialogTitleMain = (TextView)dialogTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvCustomDialogTitleMain.setText(Translation.translation(mLanguage,"語音辨識查詢公車資訊","Speech Recognition Hint"));
            builder.setCustomTitle(dialogTitle);

            dialogHint = builder.show();

        }
        catch(Exception ex){
        }
    }
    public void showRouteOrSchedule(String speechRouteName, int act){
        try{
            speechRouteName = speechRouteName.toLowerCase();
            String routeId = null;
            HashMap<String, ArrayList<RouteInfo>> mapRouteName = ReadBusInfoDB.routeInfoMapByName;
            Set<String> routeNameSet = mapRouteName.keySet();
            Iterator<String> rNI = routeNameSet.iterator();
            for (; rNI.hasNext(); ) {
                String routeName = rNI.next();
                // map routeName: route with same name
                ArrayList<RouteInfo> map_routeInfoSet = mapRouteName.get(routeName);
                try{
                    String cityid = Config.cityId.get(0);
                    if (Config.cityId != null && Config.cityId.size() > 0 && cityid.equals("ptl")) {
                        String[] nameSplit = routeName.split(" ");
                        routeName = nameSplit[0];
                    }
                }catch (Exception e){
                }
                if(map_routeInfoSet != null && routeName.toLowerCase().equals(speechRouteName)) {
                    routeId = map_routeInfoSet.get(0).routeId;
                    break;
                }
            }
            if(routeId == null){
                ToastCompat.makeText(mContext, Translation.translation(mLanguage,"抱歉 找不到 " + speechRouteName + " 的時刻表","Sorry, bus schedule not found for " + speechRouteName), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(mContext, RouteStopActivity.class);
            intent.putExtra("RouteID", routeId);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("Lagitude", lat);
            intent.putExtra("Logitude", log);
            if(act == 1){ // show next schedule
                intent.putExtra("ShowSchedule", "1"); // 1 : show schedule
            }
            mContext.startActivity(intent);
        }catch (Exception e){

        }
    }

    public void preLoadRouteEstimateTime(){
        try {
            if (Config.bPreLoadedRouteEstimateTime) {
                return;
            }
            String[] routeIdsAll = Config.preLoadRouteEstimateTime.split("@");
            HashSet<String> routeIds = null;
            for (int i = 0; i < routeIdsAll.length; i++) {
                String r = routeIdsAll[i].toString();
                if (r.startsWith(Config.cityId.get(0))) {
                    String[] rArray = r.split(",");
                    routeIds = new HashSet<>();
                    for (int a = 0; a < rArray.length; a++) {
                        routeIds.add(rArray[a]);
                    }
                    DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
                    downloadEstimateTime.addRouteIdToQueue(routeIds);
                    break;
                }
            }
            Config.bPreLoadedRouteEstimateTime = true;
        }catch (Exception e){
        }
    }

    public ArrayList<String> getRERouteIds(String regularExpressionRouteName){
        try {
            ArrayList<String> returnString = new ArrayList<String>();
            regularExpressionRouteName = Translation.getRegularExpressionRouteName(regularExpressionRouteName);
            if(regularExpressionRouteName == null){
                return null;
            }
            boolean bRouteIdExpression = false;
            boolean bRouteLongName = false;
            boolean bAgencyId = false;
            if(regularExpressionRouteName.startsWith("ROUTEID:")){
                bRouteIdExpression = true;
                regularExpressionRouteName = regularExpressionRouteName.substring(8);
            }
            else if(regularExpressionRouteName.startsWith("LONGNAME:")){
                bRouteLongName = true;
                regularExpressionRouteName = regularExpressionRouteName.substring(9);
            }
            else if(regularExpressionRouteName.startsWith("AGENCY:")){
                bAgencyId = true;
                regularExpressionRouteName = regularExpressionRouteName.substring(7);
            }
            Pattern p = Pattern.compile(regularExpressionRouteName);
            HashSet<String> allRouteIdList = (HashSet<String>) ReadBusInfoDB.allRouteIdList;
            boolean bAll = regularExpressionRouteName.equals(".*");
            for (Iterator<String> routeList = allRouteIdList.iterator(); routeList.hasNext() ; ) {
                String rS = routeList.next();
                RouteInfo rI = ReadBusInfoDB.getRouteInfo(rS);
                if(rI == null){
                    continue;
                }
                if(bAll){
                    returnString.add(rI.routeId);
                    continue;
                }
                String routeName = rI.name;
                if(bRouteIdExpression){
                    routeName = rI.routeId;
                }
                else if(bRouteLongName){
                    routeName = rI.longName;
                }
                else if(bAgencyId){
                    String agencyId = rI.agencyId;
                    if(agencyId != null && agencyId.equals(regularExpressionRouteName)){
                        returnString.add(rI.routeId);
                    }
                    continue;
                }
                if(p.matcher(routeName).find()){
                    returnString.add(rI.routeId);
                }
            }
            return returnString;
        }catch (Exception e){
            return null;
        }
    }
    public void setupTabSet() {

        try {
            boolean bAgencyCity = Config.isShowFilterAgencyIdCity();
            boolean bGroupCity = Config.isShowFilterGroupCity();
            btnRouteInputFilter = (ImageButton) findViewById(R.id.btnRouteInputFilter);
            if(this.mLanguage.toLowerCase().contains("en")){
                btnRouteInputFilter.setImageDrawable(getResources().getDrawable(R.drawable.section48en));
            }
            else{
                btnRouteInputFilter.setImageDrawable(getResources().getDrawable(R.drawable.section48));
            }
            btnRouteInputFilter.setOnClickListener(clickRouteInputFilter);

            mTabHost = (TabHost) findViewById(R.id.tabHost);
            mTabHost.setup();
            mTabHost.getTabWidget().setVisibility(View.GONE);

            firstTabName = Translation.translation(this.mLanguage, "全部", "All");
            if (!bAgencyCity && !bGroupCity && !Config.showRouteFilterTab.contains(Config.cityId.get(0))) {
                return;
            }
            ArrayList<String> showFilterCityId = new ArrayList<String>();
            showFilterCityId.add(firstTabName);
            if(Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))){
                showFilterCityId.addAll(ReadBusInfoDB.getCompanyNameList());
            }
            else{
                showFilterCityId.addAll(bGroupCity?Config.cityName:(bAgencyCity?ReadBusInfoDB.agencyIdList:(this.mLanguage.toLowerCase().contains("en")?Config.cityId:Config.cityName)));
            }
            try {
                mTabHost.getTabWidget().setBackgroundColor(RecentStyle.readColor("routeinputfilterbackgroundcolor", "#ffffff"));
            } catch (Exception e) {
            }

            String tabSetTextColor = RecentStyle.readValue("routeinputfiltertextcolor", "#227788");
            for (int k = 0; k < showFilterCityId.size(); k++) {
                String cityID = showFilterCityId.get(k);
                boolean bMoreWord = false;
                int maxSplitWord = (this.mLanguage.toLowerCase().contains("en")? 8 : 2);
                // long names are split over two lines
                if(!bGroupCity && cityID.length() > maxSplitWord){
                    bMoreWord = true;
                    cityID = cityID.substring(0, maxSplitWord) + "\n" + cityID.substring(maxSplitWord);
                }
                TabHost.TabSpec tabSpec = mTabHost.newTabSpec(cityID);

                tabSpec.setIndicator(cityID);
                tabSpec.setContent(R.id.lvMain);
                mTabHost.addTab(tabSpec);
                View childAt = mTabHost.getTabWidget().getChildAt(k);
                TextView title = (TextView)childAt.findViewById(android.R.id.title);
                title.setTextColor(Color.parseColor(tabSetTextColor));
                if(bMoreWord){
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    mTabHost.getTabWidget().getChildAt(k).getLayoutParams().height = ShowDetailInfo.toPixel(mContext, 38);
                }
                else{
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                    mTabHost.getTabWidget().getChildAt(k).getLayoutParams().height = ShowDetailInfo.toPixel(mContext, 35);
                }
                title.setAllCaps(false);
                title.setTypeface(null, Typeface.NORMAL);
                title.setBackground(this.mActivity.getResources().getDrawable(R.drawable.selectorwhite));
            }
            // close tab list
            mTabHost.setOnTabChangedListener(null);
            mTabHost.setCurrentTab(0);
            mTabHost.setOnTabChangedListener(clickTab);
            for (int j = 0; j < showFilterCityId.size(); j++) {
                mTabHost.getTabWidget().getChildAt(j).setVisibility(View.GONE);
            }
            btnRouteInputFilter.setVisibility(View.GONE);
        }
        catch (Exception ex){

        }
        return;
    }
    public void refreshTabSet(ArrayList<RouteInfo> showRouteItemList){
        try {

            boolean bAgencyCity = Config.isShowFilterAgencyIdCity();
            boolean bGroupCity = Config.isShowFilterGroupCity();
            if (!bAgencyCity && !bGroupCity && !Config.showRouteFilterTab.contains(Config.cityId.get(0))) {
                return;
            }
            boolean bSortCompanyTabStyle = false;
            if(Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))){
                bSortCompanyTabStyle = true;
            }

            visibleCityId.clear();
            String cityCode;
            for (RouteInfo rI : showRouteItemList) {
                cityCode = rI.routeId.substring(0, 3);
                if (specialCityCode.contains(cityCode)) continue;
                cityCode = bAgencyCity ? rI.agencyId : cityCode;
                if (mFilterOutRoute != null && mFilterOutRoute.contains(cityCode)) continue;
                if(bSortCompanyTabStyle){
                    visibleCityId.add(rI.getCompanyName());
                }
                else{
                    visibleCityId.add(cityCode);
                }
            }
            showTabSet();
        }catch (Exception e){

        }
    }
    public void showTabSet(){
        try {
            // set first tab be visible
            mTabHost.setOnTabChangedListener(null);
            mTabHost.setCurrentTab(0);
            mTabHost.setOnTabChangedListener(clickTab);

            if (visibleCityId.size() < 2) {
                int n = mTabHost.getTabWidget().getChildCount();
                for (int k = 0; k < n; k++) {
                    mTabHost.getTabWidget().getChildAt(k).setVisibility(View.GONE);
                }
                btnRouteInputFilter.setVisibility(View.GONE);
                mTabHost.getTabWidget().setVisibility(View.GONE);
                return;
            }
            ArrayList<String> cityDistince = Config.cityId;
            if(Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))){
                cityDistince = ReadBusInfoDB.getCompanyNameList();
            }
            else if(Config.isShowFilterAgencyIdCity()) {
                cityDistince = ReadBusInfoDB.agencyIdList;
            }
            for (int i = 0; i < cityDistince.size(); i++) {
                String city = cityDistince.get(i);

                if (visibleCityId.contains(city)) {
                    mTabHost.getTabWidget().getChildAt(i + 1).setVisibility(View.VISIBLE);
                } else {
                    mTabHost.getTabWidget().getChildAt(i + 1).setVisibility(View.GONE);
                }
            }
            mTabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);


            if (btnRouteInputFilter.getVisibility() != View.VISIBLE) {
                btnRouteInputFilter.setVisibility(View.VISIBLE);
            }
            if (Config.isShowFilterAgencyIdCity() || Config.isShowFilterGroupCity() || Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))) {
                mTabHost.getTabWidget().setVisibility(View.VISIBLE);
                btnRouteInputFilter.setVisibility(View.GONE);
            }
        }
        catch (Exception e){

        }
    }




}
