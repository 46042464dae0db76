package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorFilterBusRoute;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentIntercityCity;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentRoute;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback {
    public Activity mActivity;
    public Context mContext;

    TabHost mTabHost;
    String firstTabName = "";
    AdaptorFilterBusRoute adapterFilterOutRoute;
    Dialog dialogFilterBusRoute;
    Dialog dialogHint = null;

    public EditText edRouteName;
    Button btnIntercityStart, btnIntercityEnd;
    Dialog dialogArrivalTimeList;
    TextView edPlateNum;

    RewardAdsDialog rewardAdsDialog;

    double lat;
    double log;
    final int RESULT_SPEECH = 1;

    public ListView lvRouteList;
    boolean skipOnChange = false;
    String mLanguage = "Zh_tw";

    Menu mMenu;

    int activeKeyboardSet = 0;
    AdaptorSearchRouteList adapter = null;
    public String mPOIName = "";

    HashSet<String> mFilterOutRoute = new HashSet<String>();
    int mRecentFontIndex = 0;

    Long mTimeSingleClick = null;
    Long mTimeLongClick = null;

    HashMap<Integer, Integer> mButtonIdIndex = new HashMap<Integer, Integer>();

    boolean onCreateFlag = true;
    HashSet<String> visibleCityId = new HashSet<String>();
    final public int IPAGE = 11;

    /**
     * 鍵盤按鍵的 id 列表
     **/
    Integer btnList[] = {R.id.btnRouteInput1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11,
            R.id.button12, R.id.button13, R.id.button14, R.id.button15, R.id.button16, R.id.button17, R.id.button18, R.id.button19, R.id.button20, R.id.Button21, R.id.Button22,
            R.id.Button23, R.id.Button24, R.id.Button25, R.id.Button26, R.id.Button27, R.id.Button28, R.id.Button29, R.id.Button30, R.id.Button31, R.id.Button32, R.id.Button33,
            R.id.Button34, R.id.Button35, R.id.Button36
    };

    Integer btnListHide[] = {R.id.Button21, R.id.Button22,
            R.id.Button23, R.id.Button24, R.id.Button25, R.id.Button26, R.id.Button27, R.id.Button28, R.id.Button29, R.id.Button30, R.id.Button31, R.id.Button32, R.id.Button33,
            R.id.Button34, R.id.Button35, R.id.Button36
    };

    HashMap<Integer, String> defaultButtonIndexText = new HashMap<Integer, String>();

    public RouteInputActivity() {
    }

    Pattern patPlateNum = null;

    /**
     * 客運縣市代碼、中文名與英文名
     */
    ArrayList<String> intercityCityCode = new ArrayList<String>(Arrays.asList("kee", "tpe", "ntp", "tao", "hsn", "mia", "tch", "chc", "nan", "yun", "cyi", "tan", "ksn", "pin", "yil", "hua", "tai"));
    ArrayList<String> intercityCityName = new ArrayList<String>(Arrays.asList("基隆", "臺北", "新北", "桃園", "新竹", "苗栗", "台中", "彰化", "南投", "雲林", "嘉義", "台南", "高雄", "屏東", "宜蘭", "花蓮", "臺東"));
    ArrayList<String> intercityCityNameEn = new ArrayList<String>(Arrays.asList("Keelung", "Taipei", "NewTaipei", "Taoyuan", "HsinChu", "Miaoli", "Taichung", "Changhua", "Nanto", "Yunlin", "Chiayi", "Tainan", "Kaohsiung", "Pingtung", "Yilan", "Hualien", "Taitung"));

    int mChooseType = 0;

    double curLat = 0, curLog = 0;
    boolean skipOnChangePlateNum = false;
    String[] mPlateNumList = null;

    int mLongClickButtonIndex = -1;
    HashMap<Integer, CustomButton> mCustomButton = new HashMap<Integer, CustomButton>();
    RadioGroup rgCustomButton;
    Dialog dialogButtonRename;

    class CustomButton {
        public String text, type; //text 為按鈕上的文字 type 為 0代表文字 1代表站牌群組

        public CustomButton(String s, String t) {
            text = s;
            type = t;
        }
    }

    TextWatcher twChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (skipOnChange)
                return;
            skipOnChange = true;
            try {

                if (edRouteName == null || edRouteName.getText() == null)
                    return;

                String input = edRouteName.getText().toString();

                if (isPlateNum(input))
                    return;

                if (input.equals("testmode0")) {
                    RecentMode.writeRecentMode("0");
                    edRouteName.setText("turn off testing mode");
                    return;
                }

                if (input.equals("testmode1")) {
                    RecentMode.writeRecentMode("1");
                    edRouteName.setText("turn on testing mode");
                    return;
                }
                if (input.startsWith("svr") && input.length() > 3) {
                    RecentMode.writeTestingServer(input);
                    edRouteName.setText("set connect server to " + input);
                    return;
                }

                if (input.equals("xxyy")) {
                    try {
                        String content = BusQueryFacade.getSvr();
                        edRouteName.setText(content);
                    } catch (Exception e) {
                    }
                    return;
                }

                if (input.equals("qwerty")) {
                    Config.showSourceType = true;
                    edRouteName.setText("turn on testing mode");
                    return;
                }

                if (input.startsWith("pname")) {
                    String pname = input.substring(5);
                    if (pname.length() > 0) {
                        if (pname.equals("x")) {
                            RecentFilterNearStopHint.deleteSettingFile(4);
                        } else {
                            RecentFilterNearStopHint.writeRecentMode(pname, 4);
                        }
                    }
                    return;
                }

                showRouteList(input);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                skipOnChange = false;
            }

        }
    };

    /**
     * 鍵盤按鍵點選事件
     **/
    View.OnClickListener clickBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            String btnText = btn.getText().toString();
            String textEdit = edRouteName.getText().toString();
            try {
                // 使用用戶自訂站牌群組快捷鍵
                Integer btnIndex = mButtonIdIndex.get(btn.getId());
                if (btnIndex != null) {
                    CustomButton cbt = mCustomButton.get(btnIndex);
                    if (cbt != null) {
                        if (cbt.type.equals("1")) {
                            processFavoriteStopFolder(cbt.text);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (btnText.contains("熱門") || btnText.toLowerCase().contains("hot")) {
                showHotLineWebView(true);
            } else if (btnText.contains(Translation.translation("別名")) || btnText.contains("Alias") || btnText.contains(Translation.translation("顏色")) || btnText.toLowerCase().contains("color")) {
                showRouteAlias();
            } else if (btnText.equals("All") || btnText.equals("全部")) {
                showAllRoutes();
            } else {
                showHotLineWebView(false);

                if (btnText.equals(Translation.translation("重設"))) {
                    edRouteName.setText("");
                    return;
                }

                if (btnText.equals(Translation.translation("刪除"))) {
                    if (!textEdit.isEmpty()) {
                        textEdit = textEdit.substring(0, textEdit.length() - 1);
                        edRouteName.setText(textEdit);
                    }
                    return;
                }

                if (btnText.contains("目的") || btnText.contains("Destina")) {
                    findDestinationRoute();
                    return;
                }

                if (btnText.contains("火車") || btnText.contains("Train")) {
                    ShowDetailInfo sdiTrain = new ShowDetailInfo();
                    sdiTrain.showTrainTransferMenuFromCurrentLocation(mLanguage, mActivity, mContext);
                    return;
                }

                if (btnText.contains("最近") || btnText.contains("Next")) {
                    showNextBus();
                    return;
                }

                if (btnText.contains("附近") || btnText.contains("Nearby")) {
                    showNearbyStops();
                    return;
                }

                if (btnText.contains("Bus") && btnText.contains("Map")) {
                    getLatLog();
                    ShowDetailInfo.showNearbyBusPositionInfo(mContext, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), lat, log, false);
                    return;
                }

                if (btnText.contains("Intercity") || (btnText.contains("搜尋") && btnText.contains("客運"))) {
                    searchIntercityRouteCity();
                } else {
                    if (btnText.contains("地图") || btnText.contains("地圖") || btnText.contains("Map")) {
                        try {
                            if (Config.cityId.get(0).equals("any")) {
                                showMapSearch();
                                return;
                            }

                            String location = Translation.translation("目前位置");
                            getLatLog();
                            showMapSearch();
                        } catch (Exception e) {
                            searchStopOnMap();
                        }
                        return;
                    }

                    if (btnText.contains("路況") || btnText.contains("Traffic")) {
                        getLatLog();
                        ShowDetailInfo.showNearbyInfoOnMap(mContext, NearbyTypes.trafficIndex, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), lat, log, 10000,
                                Translation.translation(mLanguage, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
                        return;
                    }

                    if (btnText.contains("測速") || btnText.contains("Speed")) {
                        getLatLog();
                        ShowDetailInfo.showNearbyInfoOnMap(mContext, NearbyTypes.speedCameraIndex, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), lat, log, 10000,
                                Translation.translation(mLanguage, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
                        return;
                    }

                    if (btnText.contains("氣象") || btnText.contains("天氣") || btnText.contains("Weather")) {
                        ShowDetailInfo.showWeather(mContext, mLanguage, Config.cityId.get(0));
                        return;
                    }

                    if (btnText.equals(Translation.translation("更多")) || btnText.equals("")) {
                        return;
                    }

                    if (btnText.contains("廣告") || btnText.toLowerCase().contains("ads")) {

                        rewardAdsDialog.showRewardAdsAlertMessage(1, null);
                        return;
                    }

                    if (btnText.contains("行駛紀錄") || btnText.contains(Translation.translation(mLanguage, "行駛路線", "PlateNum"))) {
                        new searchPlateNumTask().execute();

                        return;
                    }


                    if (btnText.equals(Translation.translation("其它"))) {
                        activeKeyboardSet = 1 - activeKeyboardSet;
                        showKeyboardSet();
                        return;
                    }

                    if (btnText.contains("回饋") || btnText.contains("Feedback")) {
                        ShowDetailInfo.showFeedbackAlertDialog(mActivity, mContext, mLanguage);
                        return;
                    }

                    if (btnText.contains("篩選") || btnText.toLowerCase().contains("filter")) {
                        showFilterOutRouteDialog("FILTER");
                        return;
                    }

                    ArrayList<String> groupRouteNames = Translation.getGroupRouteNames(btnText);
                    ArrayList<String> exactGroupRouteNames = Translation.getExactGroupRouteNames(btnText);
                    ArrayList<String> exactGroupRouteIds = Translation.getExactGroupRouteIds(btnText);
                    ArrayList<String> groupStopNames = Translation.getGroupStopNames(btnText);
                    ArrayList<String> groupContainRouteNames = Translation.getGroupContainRouteNames(btnText);
                    ArrayList<String> startswithGroupRouteNames = Translation.getStartswithGroupRouteIds(btnText);
                    ArrayList<String> poiStopNames = Translation.getPOIStopNames(btnText);
                    ArrayList<String> posibleRouteNames = Translation.getPossibleRouteNames(btnText);
                    ArrayList<String> groupCompanyNames = Translation.getGroupCompanyNames(btnText);
                    ArrayList<String> ROURouteIdList = exactGroupRouteIds;
                    if (ROURouteIdList == null || ROURouteIdList.size() == 0)
                        ROURouteIdList = getRERouteIds(btnText);

                    if ((groupRouteNames != null && groupRouteNames.size() > 0) || (groupCompanyNames != null && groupCompanyNames.size() > 0) ||
                            (exactGroupRouteNames != null && exactGroupRouteNames.size() > 0) || (groupStopNames != null && groupStopNames.size() > 0) ||
                            (groupContainRouteNames != null && groupContainRouteNames.size() > 0) || (startswithGroupRouteNames != null && startswithGroupRouteNames.size() > 0) ||
                            (poiStopNames != null && poiStopNames.size() > 0) || (posibleRouteNames != null && posibleRouteNames.size() > 0) ||
                            (ROURouteIdList != null && ROURouteIdList.size() > 0)) {
                        showGroupRouteNames(btnText, groupRouteNames, exactGroupRouteNames, ROURouteIdList, groupStopNames, groupContainRouteNames, startswithGroupRouteNames, poiStopNames, posibleRouteNames, groupCompanyNames);
                        // 顯示自訂按鈕的說明
                        showButtonRemark(btnText);
                        return;
                    }

                    edRouteName.setText(textEdit + btnText);
                }
            }
        }
    };

    /**
     * 路線列表點選功能（進入站牌列表）
     **/
    AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mTimeSingleClick = System.currentTimeMillis();
            if (mTimeLongClick != null && Math.abs(mTimeSingleClick - mTimeLongClick) < 1500)
                return;

            RouteInfo ri = (RouteInfo) parent.getItemAtPosition(position);
            // 自訂義別名之點選
            String rID = ri.routeId;
            String depart = ri.departure;
            String rname = ri.name;

            try {
                if (rID.equals("ALIAS")) {
                    ri = ReadBusInfoDB.getRouteInfo(depart);
                    if (ri == null)
                        return;
                }
            } catch (Exception e) {
            }

            if (ri.routeId.equals("NOSERVICE") || ri.routeId.equals("POIDESC")) //no service or poi description clicked
                return;

            if (ri.routeId.equals("MRTLINE")) {
                depart = ri.departure;
                rname = ri.name;

                Intent Line = new Intent(mContext, MRTMapActivity.class);
                Line.putExtra("RouteID", depart);
                Line.putExtra("Title", rname);
                Line.putExtra("Language", mLanguage);
                mContext.startActivity(Line);
                return;
            }

            // 若點選POI頁面資訊
            if (ri.routeId.equals("POI")) {
                clickPOIRoutes(ri.name);
                return;
            }

            // 點選站牌項目
            if (ri.routeId.equals("STOPID")) {
                rname = ri.name;

                String stopLocationId = "";
                if ((!Config.cityId.get(0).equals("nyc")) && (PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)) || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
                        || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire")
                        || Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin")
                        || PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)))) {

                    String[] st = rname.split("#");
                    if (st.length > 1) {
                        String originalStopName = "";
                        for (int i = 0; i < st.length - 1; i++) {
                            if (!originalStopName.isEmpty())
                                originalStopName += "#";
                            originalStopName += st[i];
                        }
                        rname = originalStopName.trim();

                        String gtfsStopId = st[(st.length - 1)].trim();

                        String ts[] = gtfsStopId.split("@@");
                        if (ts.length == 2) {

                            if (PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(ts[1])) {
                                String inputStopId = ts[0];
                                String stopId = (String) ReadBusInfoDB.londonStopIdLaptId.get(inputStopId);
                                if (stopId != null)
                                    ts[0] = stopId;
                            }

                            stopLocationId = ts[1] + ts[0];
                        }

                        if (Config.cityId.get(0).equals("sin")) {
                            //裡面可能有分為bus 與 mrt兩類 所以要再查找 找找是否為 mrt 的位置
                            ArrayList<String> stopLocationIdList = new ArrayList<>();
                            stopLocationIdList.add(stopLocationId);

                            ArrayList<StopInfo> stopInfoList = Util.getStopInfoByStopLocationId(stopLocationIdList, 0);
                            if (stopInfoList == null || stopInfoList.size() == 0) {
                                stopLocationId = "smr" + ts[0];
                                stopLocationIdList.clear();
                                stopLocationIdList.add(stopLocationId);
                                stopInfoList = Util.getStopInfoByStopLocationId(stopLocationIdList, 0);
                                if (stopInfoList != null && stopInfoList.size() > 0) {
                                    Intent StopDB = new Intent(mContext, RouteStopActivity.class);
                                    StopDB.putExtra("RouteID", stopInfoList.get(0).routeId);
                                    StopDB.putExtra("StopID", stopInfoList.get(0).stopId);

                                    StopDB.putExtra("Lagitude", MainActivity.latitude);
                                    StopDB.putExtra("Logitude", MainActivity.longitude);

                                    StopDB.putExtra("Language", mLanguage);
                                    mContext.startActivity(StopDB);
                                    return;
                                }
                            }
                        }
                    }
                }

                showOneStopActivity(rname, stopLocationId);
                return;
            }

            String departName = ri.name;

            RecentRoute.addRecentRoute(ri.routeId, departName);
            if (ri.departureEng == null || (!ri.departureEng.startsWith("P:"))) {
                skipOnChange = true;
                edRouteName.setText("");
                skipOnChange = false;
            }
            Intent RouteStop = new Intent(mContext, RouteStopActivity.class);
            RouteStop.putExtra("RouteID", ri.routeId);

            RouteStop.putExtra("Lagitude", MainActivity.latitude);
            RouteStop.putExtra("Logitude", MainActivity.longitude);

            if (ri.departureEng != null && ri.departureEng.startsWith("P:")) {
                RouteStop.putExtra("BusTracking", ri.departureEng.substring(2));
            }

            RouteStop.putExtra("Language", mLanguage);

            try {
                RouteInfo ri0 = (RouteInfo) parent.getItemAtPosition(0);
                if (ri0.routeId.equals("POIDESC")) {
                    StopInfo si = findPOIStopInfoInRoute(ri.routeId, ri0.name);
                    if (si != null) {
                        RouteStop.putExtra("GoBack", si.goBack);
                        RouteStop.putExtra("StopID", si.stopId);
                        RouteStop.putExtra("Lagitude", si.lat());
                        RouteStop.putExtra("Logitude", si.log());
                    }
                }
            } catch (Exception e) {
            }

            mContext.startActivity(RouteStop);
        }
    };

    /**
     * 路線列表長按設定自訂顏色
     **/
    AdapterView.OnItemLongClickListener longClickRoute = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            mTimeLongClick = System.currentTimeMillis();
            RouteInfo ri = (RouteInfo) parent.getItemAtPosition(position);
            if (ri == null)
                return false;

            String routeId = ri.routeId, dep = ri.departure;
            try {
                if (routeId.equals("ALIAS")) {
                    ri = ReadBusInfoDB.getRouteInfo(dep);
                    if (ri == null)
                        return false;
                }
            } catch (Exception e) {
            }

            SetCustomColor sccSetCustomColor = new SetCustomColor();
            sccSetCustomColor.setCustomColor(mActivity, mContext, mLanguage, ri.routeId, onCustomColorDismiss, onCustomColorDismissShowRouteAlias);

            showEstimateTimeTypeHint(999999);

            return false;
        }
    };

    DialogInterface.OnDismissListener onCustomColorDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                if (adapter != null)
                    RecentCustomRouteColor.readRouteColor();
                RecentCustomRouteAlias.readRouteAlias();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    DialogInterface.OnDismissListener onCustomColorDismissShowRouteAlias = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                if (adapter != null)
                    RecentCustomRouteColor.readRouteColor();
                RecentCustomRouteAlias.readRouteAlias();
                showRouteAlias();
            } catch (Exception e) {
            }
        }
    };

    /**
     * 各站站牌路線列表點選Google街景
     **/
    View.OnClickListener clickPOIStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                StopInfo si = findPOIStopInfo(mPOIName);
                if (si != null)
                    ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, si.lat(), si.log());
            } catch (Exception e) {
            }
        }
    };

    /**
     * 各站站牌路線列表點選附近店家
     **/
    View.OnClickListener clickPOINearShop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StopInfo si = findPOIStopInfo(mPOIName);
            if (si != null) {
                Intent shop = new Intent(mContext, NearbyActivity.class);
                shop.putExtra("lagitude", si.lat());
                shop.putExtra("logitude", si.log());
                shop.putExtra("Title", si.name());
                shop.putExtra("Language", mLanguage);
                shop.putExtra("query", NearbyTypes.nearbySightKeyword);
                if (NearbyTypes.nearbySightShowOnMap)
                    shop.putExtra("ShowOnMap", "1");
                mContext.startActivity(shop);
            }
        }
    };

    /**
     * 對話框關閉後更新路線列表與按鍵字型
     **/
    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            changeFontSizeIcon(mMenu);
            if (edRouteName != null && edRouteName.getText() != null) {
                String text = edRouteName.getText().toString();
                if (text.isEmpty())
                    showRecentRoute();
                else {
                    showRouteList(text);
                }
            }

            try {
                mRecentFontIndex = RecentFontSize.getFontIndex();
                setButtonTextSize();
                showButtonFace();
            } catch (Exception e) {
            }
        }
    };

    /**
     * 公車路線篩選視窗「確認」事件
     **/
    View.OnClickListener clickFilterOutRouteOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ArrayList<String> s = adapterFilterOutRoute.getFilterOutRoute();
                RecentFilterOutRoute.writeRecentFilterOutRoute(s);

                mFilterOutRoute.clear();
                mFilterOutRoute.addAll(s);

                dialogFilterBusRoute.dismiss();

                /**
                 * 更新過濾的站
                 **/
                try {
                    String edText = edRouteName.getText().toString();
                    if (!edText.isEmpty()) {
                        HashSet<String> stopName = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), edText, mFilterOutRoute);
                        getSpecialStopName(stopName, edText);
                        adapter.setStopNameList(stopName);
                    }
                } catch (Exception e) {
                }
                adapter.updateFilterOutRoute(mFilterOutRoute, false);
                adapter.notifyDataSetChanged();
                refreshTabSet(adapter.routeNameList);
            } catch (Exception e) {
            }
        }
    };

    /**
     * 公車路線篩選視窗「取消」事件
     **/
    View.OnClickListener clickFilterOutRouteCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogFilterBusRoute.dismiss();
        }
    };

    /**
     * 公車路線篩選視窗「ALL」事件
     **/
    View.OnClickListener clickFilterOutRouteSelectAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CheckBox cb = (CheckBox) v;
                boolean isChecked = cb.isChecked();

                adapterFilterOutRoute.selectAll(isChecked);
                adapterFilterOutRoute.notifyDataSetChanged();

            } catch (Exception e) {
            }
        }
    };

    /**
     * 語音辨識鍵
     */
    View.OnClickListener clickSpeechRecognition = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSpeechRecognitionHint();
        }
    };

    /**
     * 設定點選左上TAB時的狀況（取出排序後的結果）
     */
    TabHost.OnTabChangeListener clickTab = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            try {
                tabId = tabId.replace("\n", "");
                boolean isAllId = false;
                if (tabId.equals(firstTabName))
                    isAllId = true;
                else if (!Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))) {
                    if (Config.isShowFilterAgencyIdCity()) {
                        String tab = (String) ReadBusInfoDB.agencyIdMap.get(tabId);
                        if (tab != null)
                            ToastCompat.makeText(mContext, tab, Toast.LENGTH_SHORT).show();
                    } else if (Config.isShowFilterGroupCity() || (!mLanguage.toLowerCase().contains("en"))) {
                        int index = Config.cityName.indexOf(tabId);
                        if (index < 0)
                            return;
                        tabId = Config.cityId.get(index);
                    }
                }

                adapter.sortByCityIdOrCompanyName(isAllId ? null : tabId, mFilterOutRoute);
                int topIndex = adapter.setSelectedCityId(isAllId ? null : tabId);
                adapter.notifyDataSetChanged();

                lvRouteList.setSelection(topIndex);

            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickRouteInputFilter = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                mTabHost.setOnTabChangedListener(null);
                mTabHost.setCurrentTab(0);
                mTabHost.setOnTabChangedListener(clickTab);

                adapter.sortByCityIdOrCompanyName(null, mFilterOutRoute);
                adapter.notifyDataSetChanged();
                adapter.setSelectedCityId(null);
                lvRouteList.setSelection(0);

                mTabHost.getTabWidget().setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickPlateNum = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            String plateNum = edRouteName.getText().toString().toUpperCase();
            DownloadPlateNumLog dpnl = new DownloadPlateNumLog(plateNum);
            dpnl.execute();
        }
    };

    /**
     * 點選出發、目的地縣市與交換按鈕的事件
     */
    View.OnClickListener clickIntercityStart = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                ArrayList<String> cityList = intercityCityName;
                if (mLanguage.toLowerCase().contains("en")) {
                    cityList = intercityCityNameEn;
                }
                mChooseType = 0;
                showListView(Translation.translation(mLanguage, "請選擇出發縣市", "Select Departure City"), cityList, clickCitySelected);
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickIntercityEnd = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                ArrayList<String> cityList = intercityCityName;
                if (mLanguage.toLowerCase().contains("en")) {
                    cityList = intercityCityNameEn;
                }
                mChooseType = 1;
                showListView(Translation.translation(mLanguage, "請選擇目的地縣市", "Select Destination City"), cityList, clickCitySelected);
            } catch (Exception e) {
            }
        }
    };

    AdapterView.OnItemClickListener clickCitySelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Button routeCity = btnIntercityStart;
                if (mChooseType == 1)
                    routeCity = btnIntercityEnd;

                if (mLanguage.toLowerCase().contains("en")) {
                    routeCity.setText(intercityCityNameEn.get(position));
                } else {
                    routeCity.setText(intercityCityName.get(position));
                }

                dialogArrivalTimeList.dismiss();
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickExchange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String city1 = btnIntercityStart.getText().toString();
            String city2 = btnIntercityEnd.getText().toString();
            btnIntercityStart.setText(city2);
            btnIntercityEnd.setText(city1);

        }
    };

    View.OnClickListener clickSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String city1 = btnIntercityStart.getText().toString();
                String city2 = btnIntercityEnd.getText().toString();

                ArrayList<String> cityList = intercityCityName;
                if (mLanguage.toLowerCase().contains("en")) {
                    cityList = intercityCityNameEn;
                }

                int cityCode1 = cityList.indexOf(city1);
                int cityCode2 = cityList.indexOf(city2);
                if (cityCode1 < 0 || cityCode2 < 0) {
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請選擇出發/目的地縣市", "Select Departure/Destination City"), Toast.LENGTH_SHORT).show();
                    return;
                }
                searchIntercityRoutes(intercityCityCode.get(cityCode1), intercityCityCode.get(cityCode2));
            } catch (Exception e) {
            }
        }
    };

    AdapterView.OnItemClickListener lvClickSearchIntercity = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                ArrayList<String> cities = RecentIntercityCity.readRecentIntercity();
                String city = cities.get(position);
                String[] sp = city.split(",");
                searchIntercityRoutes(sp[0], sp[1]);
            } catch (Exception e) {
            }
        }
    };

    TextWatcher plateNumEditorChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (skipOnChangePlateNum)
                return;
            skipOnChangePlateNum = true;
            try {

                String plateNum = edPlateNum.getText().toString();
                showPossiblePlateNum(plateNum);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                skipOnChangePlateNum = false;
            }

        }
    };
    View.OnLongClickListener longClickButtonListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                int index = getButtonIndexById(v.getId());
                if (index == -1)
                    return false;

                HashMap<Integer, CustomButton> customButton = readCustomButtonHashMap();
                Button bt = (Button) findViewById(btnList[index]);
                AlertDialog.Builder builder = null;
                View view = null;
                mLongClickButtonIndex = index;
                CustomButton cb = customButton.get(index);
                String stopText = bt.getText().toString();

                String type = "0";
                if (cb != null)
                    type = cb.type;

                builder = new AlertDialog.Builder(mActivity);
                view = mActivity.getLayoutInflater().inflate(R.layout.adaptor_routeinputbuttonrename, null);
                builder.setView(view);
                TextView tvTitle = (TextView) view.findViewById(R.id.edAdaptorFavoriteStopFolderRenameTitle);
                tvTitle.setText(Translation.translation(mLanguage, "請輸入要取代原按鍵的文字內容", "Input new button text"));
                tvTitle.setBackgroundColor(Config.getTitleColor(mContext));

                EditText ed = (EditText) view.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
                ed.setText(stopText);
                ed.requestFocus();

                rgCustomButton = (RadioGroup) view.findViewById(R.id.radioCustomButtonGroup);
                ((RadioButton) view.findViewById(R.id.radioCustomButtonText)).setText(Translation.translation(mLanguage, "路線或站牌名稱關鍵字", "Keyword of Route Name or Stop Name"));
                ((RadioButton) view.findViewById(R.id.radioCustomButtonFavoriteGroup)).setText(Translation.translation(mLanguage, "常用站牌群組名稱", "Group Name of Favorite Stop"));
                if (type.equals("0")) {
                    rgCustomButton.check(R.id.radioCustomButtonText);
                } else {
                    rgCustomButton.check(R.id.radioCustomButtonFavoriteGroup);
                }

                Button btnOk = (Button) view.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
                btnOk.setText(Translation.translation(mLanguage, "確定", "Ok"));
                btnOk.setOnClickListener(clickButtonRenameOk);
                btnOk.setTag(ed);

                Button btnDefault = (Button) view.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameDefault);
                btnDefault.setText(Translation.translation(mLanguage, "預設", "Default"));
                btnDefault.setOnClickListener(clickButtonRenameDefault);
                btnDefault.setTag(ed);

                Button btnCancel = (Button) view.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
                btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
                btnCancel.setOnClickListener(clickButtonRenameCancel);

                dialogButtonRename = builder.show();
            } catch (Exception e) {
            }

            return false;
        }
    };

    View.OnClickListener clickButtonRenameOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                dialogButtonRename.dismiss();
                String btName = ((EditText) v.getTag()).getText().toString();

                if (btName.isEmpty())
                    return;

                btName = btName.replace("\n", "\\n");
                String type = "0";
                if (rgCustomButton.getCheckedRadioButtonId() == R.id.radioCustomButtonFavoriteGroup)
                    type = "1";

                String defaultName = defaultButtonIndexText.get(mLongClickButtonIndex);

                HashMap<Integer, CustomButton> customButton = readCustomButtonHashMap();
                if (defaultName != null && btName.equals(defaultName) && type.equals("0")) {
                    customButton.remove(mLongClickButtonIndex);
                } else {
                    customButton.put(mLongClickButtonIndex, new CustomButton(btName, type));
                }

                StringBuilder sb = new StringBuilder();
                Set<Integer> set = customButton.keySet();
                CustomButton cb;
                for (Integer it : set) {
                    cb = customButton.get(it);
                    if (!sb.toString().isEmpty())
                        sb.append("&");
                    sb.append(it + "@" + cb.text + "@" + cb.type);
                }

                if (sb.toString().isEmpty()) {
                    RecentFilterNearStopHint.deleteSettingFile(75);
                } else {
                    RecentFilterNearStopHint.writeRecentMode(sb.toString(), 75);
                }

                Button bt = (Button) findViewById(btnList[mLongClickButtonIndex]);
                bt.setText(btName.replace("\\n", "\n"));

                setButtonTextSize();

                mCustomButton = customButton;
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickButtonRenameDefault = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                EditText et = (EditText) v.getTag();
                String defaultName = defaultButtonIndexText.get(mLongClickButtonIndex);
                if (defaultName == null)
                    return;
                et.setText(defaultName);
                rgCustomButton.check(R.id.radioCustomButtonText);
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickButtonRenameCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogButtonRename.dismiss();
        }
    };

}
