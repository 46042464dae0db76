package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorFilterBusRoute;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystematl.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentButtonRemark;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentIntercityCity;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentRoute;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback {

    // Plate number: two alphanumeric groups of at least two characters joined by a dash
    public static String rePlateNum = "[\\da-zA-Z][\\da-zA-Z]+-[\\da-zA-Z][\\da-zA-Z]+";
    public EditText edRouteName;
    /*
     *
     * Define listviews
     */
    public ListView lvRouteList;
    public String mSearchText;
    public String mPOIName = "";
    final public int IPAGE = 11;
    public Context mContext;
    /*
     * Activity class
     */
    public Activity mActivity;
    static String mSpeechRecognitionHint;
    final int RESULT_SPEECH = 1;
    /**
     * Set while code writes edRouteName, to mute twChanged.
     */
    boolean skipOnChange = false;
    /**
     * True until the first onResume after onCreate.
     */
    boolean onCreateFlag = true;
    boolean skipOnChangePlateNum = false;
    /**
     * Position used for searches; 0/0 means not yet known.
     */
    double lat, log;
    double curLat = 0, curLog = 0;
    ImageButton btnRouteInputFilter;
    Button btnPlateNum, btnIntercityStart, btnIntercityEnd;
    LinearLayout llWebView, llListView;
    TextView edPlateNum;
    View dialogView;
    ListView lvSearchPlateNum;
    GoogleMap mMap;
    int activeKeyboardSet = 0;
    int mRecentFontIndex = 0;
    int mChooseType = 0;
    /**
     * btnList index of the button being renamed; -1 when none.
     */
    int mLongClickButtonIndex = -1;
    Long mTimeSingleClick = null;
    /**
     * Time of the last route long click, read by lvclickRouteList.
     */
    Long mTimeLongClick = null;
    /**
     * The plate list once fetched; searchPlateNumTask reuses it.
     */
    String[] mPlateNumList = null;
    /*
     *  filter out route list
     */
    HashSet<String> mFilterOutRoute = new HashSet<String>();
    String mLanguage = "Zh_tw";
    /**
     * Filter values present in the shown list; refreshTabSet fills it and showTabSet reads it.
     */
    HashSet<String> visibleCityId = new HashSet<String>();
    /**
     * Text of tab 0, the "All" tab.
     */
    String firstTabName = "";
    TabHost mTabHost;
    AlertDialog dialogXiaoMi;
    AlertDialog.Builder builderSingle;
    Menu mMenu;
    Dialog dialog,dialogSearchPlateNum,dialogArrivalTimeList,dialogFilterBusRoute,dialogRouteDemo,dialogRemark,dialogChooseIntercityRouteCity
            ,dialogButtonRename;
    Dialog dialogHint = null;
    AdaptorNearStopSearchStop adaptorSearchPlateNum;
    AdaptorFilterBusRoute adapterFilterOutRoute;
    AdaptorRouteDemo2 adapterRouteDemo;
    AdaptorSearchRouteList adapter = null;
    RadioGroup rgCustomButton;
    ProgressDialog barProgressDialog;
    RewardAdsDialog rewardAdsDialog;
    Pattern patPlateNum = null;
    // key: ButtonId, value: index of btnList
    HashMap<Integer, Integer> mButtonIdIndex = new HashMap<Integer, Integer>();
    HashMap<Integer, String> defaultButtonIndexText = new HashMap<Integer, String>();
    /**
     * Keyed by btnList index.
     */
    HashMap<Integer, CustomButton> mCustomButton = new HashMap<Integer, CustomButton>();
    /**
     * btnTextList holds the default keypad texts; specialCityCode holds the route-id prefixes of
     * synthetic rows left out of the tab filter.
     */
    HashSet<String> btnTextList,specialCityCode;
    /**
     * Cities where the train-transfer menu item is retitled and opens the destination route
     * search.
     */
    static ArrayList<String> supportedFindDestinationRouteCity = new ArrayList(Arrays.asList("any",
            "twn", "kee", "tpe", "hsn", "tao", "tch", "tan", "ksn", "int", "yil", "kin", "hkb",
            "cta", "nyc", "mmi", "sde", "den", "sin", "lon", "edb", "ttc", "jta", "stb", "stl",
            "mwk", "ade", "seq", "can", "mds", "inp", "clb", "psb"));
    /**
     * 客運縣市代碼、中文名與英文名
     */
    ArrayList<String> intercityCityCode = new ArrayList<String>(Arrays.asList("kee", "tpe", "ntp", "tao", "hsn", "mia", "tch", "chc", "nan", "yun", "cyi", "tan", "ksn", "pin", "yil", "hua", "tai"));
    /**
     * intercityCityCode, intercityCityName and intercityCityNameEn are parallel: index i is the
     * same city in all three. An index found in any one list therefore selects the code or the
     * name in either language.
     */
    ArrayList<String> intercityCityName = new ArrayList<String>(Arrays.asList("基隆", "臺北", "新北", "桃園", "新竹", "苗栗", "台中", "彰化", "南投", "雲林", "嘉義", "台南", "高雄", "屏東", "宜蘭", "花蓮", "臺東"));
    ArrayList<String> intercityCityNameEn = new ArrayList<String>(Arrays.asList("Keelung", "Taipei", "NewTaipei", "Taoyuan", "HsinChu", "Miaoli", "Taichung", "Changhua", "Nanto", "Yunlin", "Chiayi", "Tainan", "Kaohsiung", "Pingtung", "Yilan", "Hualien", "Taitung"));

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
            // setText calls inside this method fire the watcher again, and this flag makes those
            // nested calls return at once. finally clears it even on an early return or an
            // exception.
            if (skipOnChange)
                return;
            skipOnChange = true;
            try {

                if (edRouteName == null || edRouteName.getText() == null)
                    return;

                String input = edRouteName.getText().toString();

                // Plate-like text shows the plate button and skips the route search.
                if (isPlateNum(input))
                    return;

                // Typed commands: the inputs below change settings and replace the field text.
                // That setText runs with skipOnChange set, so no route search follows.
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

                // "pname" followed by text stores that text in setting 4, "pnamex" deletes the
                // setting, and "pname" alone does nothing.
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

    /**
     * 鍵盤按鍵點選事件
     **/
    View.OnClickListener clickBtn = new View.OnClickListener() {
        // Dispatch is by button text, tested in order with contains, so the order matters. "Bus"
        // plus "Map" is caught before the general map test. Text that matches no command is tried
        // as a group name and finally typed into the field.
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            String btnText = btn.getText().toString();
            String textEdit = edRouteName.getText().toString();
            try {
                // 使用用戶自訂站牌群組快捷鍵
                Integer btnIndex = mButtonIdIndex.get(btn.getId());
                // A button set up as a favorite-stop group (type "1") opens that group and skips
                // text dispatch.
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
                // Any other button first switches from the word cloud back to the list.
                showHotLineWebView(false);

                if (btnText.equals(Translation.translation("重設"))) {
                    edRouteName.setText("");
                    return;
                }

                if (btnText.equals(Translation.translation("刪除"))) {
                    if (!textEdit.isEmpty()) {
                        // Delete drops the last character, and the text watcher then refreshes the
                        // list.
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
                            // For "any" the map search opens without asking GPS; otherwise the
                            // position is read first. Any exception falls back to searchStopOnMap.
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

                    // Placeholder buttons ("more" or empty text) do nothing.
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
                        // Switches between keypad 0 and keypad 1.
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
                    // Exact route-id groups take precedence. Regular-expression groups from
                    // getRERouteIds are used only when none are defined.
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

                    // Not a command or a group: the text is appended like a typed key, which
                    // triggers twChanged and the route search.
                    edRouteName.setText(textEdit + btnText);
                }
            }
        }
    };
    /*
     * click listener for the route list
     */
    /**
     * 路線列表點選功能（進入站牌列表）
     **/
    AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mTimeSingleClick = System.currentTimeMillis();
            // A long click returns false, so the list also delivers a normal click for the same
            // touch. A click within 1500 ms of the last long click is that extra click and is
            // ignored.
            if (mTimeLongClick != null && Math.abs(mTimeSingleClick - mTimeLongClick) < 1500)
                return;

            RouteInfo ri = (RouteInfo) parent.getItemAtPosition(position);
            // 自訂義別名之點選
            String rID = ri.routeId;
            String depart = ri.departure;
            String rname = ri.name;

            try {
                // Alias rows keep the real route id in departure. The row is swapped for that
                // route's info, and nothing happens if the route no longer exists.
                if (rID.equals("ALIAS")) {
                    ri = ReadBusInfoDB.getRouteInfo(depart);
                    if (ri == null)
                        return;
                }
            } catch (Exception e) {
            }

            // Header and description rows open nothing.
            if (ri.routeId.equals("NOSERVICE") || ri.routeId.equals("POIDESC")) //no service or poi description clicked
                return;

            // MRTLINE rows are headers whose departure holds a line prefix, a "GROUP:" key or a
            // "GTFS" key, passed on as RouteID.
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
                // Only these cities encode a stop id in the row name. Elsewhere the whole name is
                // the search text and the location id stays empty.
                if ((!Config.cityId.get(0).equals("nyc")) && (PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)) || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
                        || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire")
                        || Config.cityId.get(0).equals("wil") || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin")
                        || PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)))) {

                    // Stop rows are named "stop name#id@@prefix". The last '#' field is the id,
                    // and the earlier fields are joined back with '#'. For "A#B#123@@xyz" the name
                    // becomes "A#B" and the location id "xyz123".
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

                        // Without exactly one "@@", the location id stays empty.
                        String ts[] = gtfsStopId.split("@@");
                        if (ts.length == 2) {

                            if (PrepareDataFacade.isShowStopLocationIdGTFSCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(ts[1])) {
                                String inputStopId = ts[0];
                                // When londonStopIdLaptId has an entry for the id, the mapped id
                                // replaces it before the location id is built.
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

                            // If no stop has this location id, it is retried as "smr" + id. A
                            // match opens that route's stop page directly. Otherwise the search
                            // falls through to showOneStopActivity with the last id tried.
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
            // Rows from a plate-number search keep the search text; all other rows clear it.
            if (ri.departureEng == null || (!ri.departureEng.startsWith("P:"))) {
                // Clearing the field must not start a new search, so the watcher is muted around
                // setText.
                skipOnChange = true;
                edRouteName.setText("");
                skipOnChange = false;
            }
            Intent RouteStop = new Intent(mContext, RouteStopActivity.class);
            RouteStop.putExtra("RouteID", ri.routeId);

            RouteStop.putExtra("Lagitude", MainActivity.latitude);
            RouteStop.putExtra("Logitude", MainActivity.longitude);

            // Plate rows carry "P:" + plate + "@" + log in departureEng, and the part after "P:"
            // is passed on. For example, "P:AB-123@log" gives "AB-123@log".
            if (ri.departureEng != null && ri.departureEng.startsWith("P:")) {
                RouteStop.putExtra("BusTracking", ri.departureEng.substring(2));
            }

            RouteStop.putExtra("Language", mLanguage);

            // When the list came from showPOIRoutes, row 0 is the POIDESC row. The route page then
            // opens at this route's stop matching the POI, and that stop's direction and position
            // replace the current location.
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

            // Sets the counter to 999999, past the 200 limit, so the alias hint no longer appears
            // after a route long click.
            showEstimateTimeTypeHint(999999);

            // Returning false leaves the event unconsumed, so onItemClick fires too;
            // lvclickRouteList drops it by time.
            return false;
        }
    };
    /**
     * After the color dialog closes, colors and aliases are reloaded and the list is redrawn.
     */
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
    /**
     * Same reload, then the alias list is shown.
     */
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
            // After the theme dialog closes: refreshes the menu icon, redraws the list for the
            // current text (recent routes when empty), and reapplies button size and font.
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

                // The saved list replaces the in-memory set. Stop names for the current text are
                // recomputed against it before the adapter filters again.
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
                // Removes the line break that setupTabSet puts into long names, restoring the
                // original value.
                tabId = tabId.replace("\n", "");
                boolean isAllId = false;
                if (tabId.equals(firstTabName))
                    isAllId = true;
                else if (!Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))) {
                    // Agency ids are used as they are; the toast shows that agency's entry from
                    // agencyIdMap.
                    if (Config.isShowFilterAgencyIdCity()) {
                        String tab = (String) ReadBusInfoDB.agencyIdMap.get(tabId);
                        if (tab != null)
                            ToastCompat.makeText(mContext, tab, Toast.LENGTH_SHORT).show();
                    } else if (Config.isShowFilterGroupCity() || (!mLanguage.toLowerCase().contains("en"))) {
                        // Here the tab text is a city name. Its index in Config.cityName gives the
                        // id at the same index in Config.cityId, and an unknown name leaves the
                        // list unchanged.
                        int index = Config.cityName.indexOf(tabId);
                        if (index < 0)
                            return;
                        tabId = Config.cityId.get(index);
                    }
                }

                adapter.sortByCityIdOrCompanyName(isAllId ? null : tabId, mFilterOutRoute);
                // The returned index is the row the list scrolls to.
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
                // The listener is detached while tab 0 is selected so clickTab does not run; the
                // list is re-sorted explicitly below.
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
                // mChooseType 0 fills the departure button and 1 the destination. The position
                // indexes the city name lists.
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

                // Button text is mapped back to a code through its index in the list for the
                // current language. A button showing only its hint gives -1 and a toast.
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
                // Items come from readRecentIntercity as "start,end" code pairs.
                ArrayList<String> cities = RecentIntercityCity.readRecentIntercity();
                String city = cities.get(position);
                String[] sp = city.split(",");
                searchIntercityRoutes(sp[0], sp[1]);
            } catch (Exception e) {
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
                // The index is kept for the rename dialog's Ok and Default handlers.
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
                // The EditText travels in the tag, so Ok and Default read this dialog's field.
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

                // Newlines are stored as the two characters backslash and n. They are turned back
                // into line breaks when shown, below and in applyCustomButtonText.
                btName = btName.replace("\n", "\\n");
                String type = "0";
                if (rgCustomButton.getCheckedRadioButtonId() == R.id.radioCustomButtonFavoriteGroup)
                    type = "1";

                String defaultName = defaultButtonIndexText.get(mLongClickButtonIndex);

                HashMap<Integer, CustomButton> customButton = readCustomButtonHashMap();
                // Saving the default text as a plain keyword removes the override instead of
                // storing a copy of the default.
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
                    // Each record is index@text@type, and records are joined by '&'. Button 5
                    // renamed to two lines as a group gives "5@Hot\nKey@1", with the backslash and
                    // n stored as text. readCustomButtonHashMap splits records on '&' and fields
                    // on '@'.
                    sb.append(it + "@" + cb.text + "@" + cb.type);
                }

                // With no overrides left, setting file 75 is deleted rather than written empty.
                if (sb.toString().isEmpty()) {
                    RecentFilterNearStopHint.deleteSettingFile(75);
                } else {
                    RecentFilterNearStopHint.writeRecentMode(sb.toString(), 75);
                }

                Button bt = (Button) findViewById(btnList[mLongClickButtonIndex]);
                bt.setText(btName.replace("\\n", "\n"));

                setButtonTextSize();

                // Replacing mCustomButton lets clickBtn see the new type at once. Type "1" sends
                // later clicks to processFavoriteStopFolder.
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
                // Default restores the translated original text and sets the type back to keyword.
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

    /**
     * A keypad override, read from and written to setting 75.
     */
    class CustomButton {
        public String text, type; //text 為按鈕上的文字 type 為 0代表文字 1代表站牌群組

        public CustomButton(String s, String t) {
            text = s;
            type = t;
        }
    }

    public RouteInputActivity() {
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_route_input);
		Softkeyboard keyboardLayout=(Softkeyboard) findViewById(R.id.LinearLayout1);
		// While the soft keyboard is up, both keypad layouts are hidden. When it goes, only the
		// layout for activeKeyboardSet comes back.
		keyboardLayout.addSoftKeyboardLsner(new Softkeyboard.SoftKeyboardLsner() {

			@Override//Keyboard show	
			public void onSoftKeyboardShow() {
				LinearLayout layout=(LinearLayout) findViewById(R.id.LinearLayout2);
				layout.setVisibility(View.GONE);
				LinearLayout keyboardLayout=(LinearLayout) findViewById(R.id.LinearLayoutKeyboard2);
				keyboardLayout.setVisibility(View.GONE);
			}
			
			@Override//Keyboard hide
			public void onSoftKeyboardHide() {
				if (activeKeyboardSet==0) {
					LinearLayout layout=(LinearLayout) findViewById(R.id.LinearLayout2);
					layout.setVisibility(View.VISIBLE);					
				}
				else
				{
					LinearLayout keyboardLayout=(LinearLayout) findViewById(R.id.LinearLayoutKeyboard2);
					keyboardLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		AdView adView=(AdView)this.findViewById(R.id.adView);
		rewardAdsDialog=new RewardAdsDialog(this, this, mLanguage, adView);

		this.getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext=this;
		mActivity=this;
		Intent i=getIntent();
		mLanguage=i.getStringExtra("Language");
		if (mLanguage==null)
			mLanguage="Zh_tw";
		// 當前還沒載入初始化資料 => 由Thread去執行
		if (!ReadBusInfoDB.bInitialized
				||ReadBusInfoDB.allRouteIdList.size()==0){
			// When the database is not loaded yet, preconfig is read now and the rest loads in
			// initialTask, which calls initialFunction when done. Otherwise initialFunction runs
			// at once.
			ShowDetailInfo.readPreConfigAll(this);
			new initialTask(this, this, i, mLanguage).execute();
		}
		else{
			initialFunction(i);
		}
	}

    public void initialFunction(Intent i){
		try{
			//取得之前使用者設定的字型
			mRecentFontIndex=RecentFontSize.getFontIndex();
			RecentFontSize.applyCustomColor(this, mRecentFontIndex);
			specialCityCode=new HashSet<String>();
			specialCityCode.addAll(new ArrayList<String>(Arrays.asList("POI","MRT","ALI")));
			
			btnTextList = new HashSet<String>();
			// The position idx of an id in btnList is the key under which its custom text is saved
			// in setting 75 and its default text in defaultButtonIndexText. Inserting or
			// reordering ids shifts which stored override each button gets.
			for (int idx = 0; idx < btnList.length; idx++) {//設定按鈕的click listener為相同
				int btnId = btnList[idx];
				Button btn = (Button)findViewById(btnId);
				// set click listener for button
				btn.setOnClickListener(clickBtn);
				String strFontText="";
				// button20 takes its text from Config's map search text instead of its layout
				// text.
				if (btnId == R.id.button20){
					strFontText = Translation.translation(mLanguage, Config.mapSearchText, Config.mapSearchTextEn);
				}else{
					strFontText = Translation.translation(btn.getText().toString());
				}
				btn.setText(strFontText);
				// btnTextList holds the default texts only. onCreateOptionsMenu uses it to hide
				// menu items that a button already offers.
				btnTextList.add(strFontText);
				// For "any" these two buttons get the small text size; every other button goes
				// through setFontFace.
				if ((btnId == R.id.button12 || btnId == R.id.button17) && Config.cityId.get(0).equals("any")
				)
					btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				else
					setFontFace(btn);
				btn.setOnLongClickListener(longClickButtonListener);
			    // Default texts are recorded before applyCustomButtonText runs, so they stay the
			    // translated originals. The rename dialog's Default button uses them, and so does
			    // the check that drops overrides equal to them.
			    defaultButtonIndexText.put(idx,strFontText);
				mButtonIdIndex.put(btnId, idx);
			}
			
			applyCustomButtonText();
			// Runs after custom texts are applied, so a button here that was given custom text
			// stays visible; only buttons still empty are hidden.
			for (int idx = 0; idx < btnListHide.length; idx++) {
				Button btn=(Button) findViewById(btnListHide[idx]);
				hideButton(btn);
			}
			
		    //車牌號碼
			try{
				// If rePlateNum is null or empty, patPlateNum stays null and isPlateNum always
				// returns false.
				if (rePlateNum!=null&&rePlateNum.isEmpty()==false)
				{
					patPlateNum=Pattern.compile(rePlateNum);
				}
				else
				{
					patPlateNum=null;
				}
				
				btnPlateNum=(Button) findViewById(R.id.btnRouteInputPlateNum);
				btnPlateNum.setOnClickListener(clickPlateNum);
				btnPlateNum.setText(Translation.translation(mLanguage,"查詢行駛路線","Bus Routes"));
				btnPlateNum.setVisibility(View.GONE);
			}
			catch(Exception ex){}
		    mPlateNumList=null;
	
		    setButtonTextSize();
		    
			showKeyboardSet();
			
			setupTabSet();
			
			try{
				Config.setRouteCode(getResources().getString(R.string.banner_ad_unit_id));
			}
			catch(Exception ex){}
			
			// Start position from the caller. 0/0 makes getLatLog ask GPS when a position is first
			// needed.
			lat=i.getDoubleExtra("lagitude", 0);
			log=i.getDoubleExtra("logitude", 0);
			
			edRouteName=(EditText) findViewById(R.id.edRouteInputRouteName);
			try{
				String routeinputednamebackground=RecentStyle.readValue("routeinputednamebackground","#ffeeff");
				GradientDrawable gradientDrawable=(GradientDrawable) edRouteName.getBackground();
				gradientDrawable.setColor(Color.parseColor(routeinputednamebackground));
				
				String routeinputednameforeground=RecentStyle.readValue("routeinputednameforeground","#000000");
				edRouteName.setTextColor(Color.parseColor(routeinputednameforeground));
				String routeinputednamehint=RecentStyle.readValue("routeinputednamehint","#aaaaaa");
				edRouteName.setHintTextColor(Color.parseColor(routeinputednamehint));
			}
			catch(Exception ex){}
							
			edRouteName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					if (actionId==EditorInfo.IME_ACTION_SEARCH)
					{
						String routeName = edRouteName.getText().toString();						
						//--- 顯示路線相關資料
						if (!routeName.isEmpty()) {
			    			showRouteList(routeName);
						}
					}						
					// Only the search action is consumed; other IME actions keep their default
					// handling.
					return actionId==EditorInfo.IME_ACTION_SEARCH;
				}
			});

			edRouteName.addTextChangedListener(twChanged);
	
			edRouteName.setHint(Translation.translation("輸入公車號碼或按此輸入站名"));
			
			ImageButton imgMic=(ImageButton) findViewById(R.id.imgRouteInputMic);			
			//--- 語音輸入 ---
			if (mLanguage.toLowerCase().contains("en")){
				imgMic.setVisibility(View.GONE);
			}else{
				imgMic.setOnClickListener(clickSpeechRecognition);
			}
			llWebView=(LinearLayout) findViewById(R.id.llWvRouteInput);
			llListView=(LinearLayout) findViewById(R.id.llLvRouteInput);
			
			showHotLineWebView(false);
			
			FontFace.setFont(mLanguage, mContext, edRouteName);
			//TITLE
			
			if (Config.cityId!=null&&Config.cityId.size()>0&&Config.cityId.get(0).equals("hkb"))
				getActionBar().setTitle(Translation.translation(mLanguage,"巴士路線","Bus Route"));
			else
				getActionBar().setTitle(Translation.translation(mLanguage,"公車路線","Bus Route"));
			
			lvRouteList=(ListView) findViewById(R.id.lvRouteInputDetaiInfo);
			try{
				// The filter-out set is restored before the first list is built; most adapters
				// receive it.
				mFilterOutRoute.addAll(RecentFilterOutRoute.readRecentFilterOutRoute());
			}
			catch(Exception ex){}
			preLoadRouteEstimateTime();
			showButtonColor();
		
			// Start page: a list for the given MRT prefixes, the routes in the "taiwantrip" raw
			// file, or the recent routes.
			String showMRTRoute=i.getStringExtra("SHOWMRTROUTE");
			if (showMRTRoute!=null)
				showMRTRoute(showMRTRoute);
			else if (i.getStringExtra("TAIWANTRIP")!=null)
				showTaiwanTrip();
			else{
				showRecentRoute();
				showEstimateTimeTypeHint(null);
			}
			setupTimerShowADS();
			Config.setRouteCode(getPackageName());
		}
		catch(Exception ex){}	
	}

	public void showButtonColor(){
		try{
			String routeinputbuttonbackgroundshadow=RecentStyle.readValue("routeinputbuttonbackgroundshadow",null);
			String routeinputbuttonbackground=RecentStyle.readValue("routeinputbuttonbackground",null);
			if (routeinputbuttonbackground!=null){
				Drawable drawable=getResources().getDrawable(R.drawable.roundcornerbuttonrouteinput);
				GradientDrawable gradientDrawable=(GradientDrawable) drawable;
				gradientDrawable.setColor(Color.parseColor(routeinputbuttonbackground));
			}
			String routeinputbuttonselected=RecentStyle.readValue("routeinputbuttonselected",null);
			if (routeinputbuttonselected!=null){
				GradientDrawable gradientDrawable=(GradientDrawable) getResources().getDrawable(R.drawable.roundcornerbuttonrouteinputselected);
				gradientDrawable.setColor(Color.parseColor(routeinputbuttonselected));
			}
			String routeinputbuttontextcolor=RecentStyle.readValue("routeinputbuttontextcolor",null);
			for (int idx = 0; idx < btnList.length; idx++) {
				Button btn = (Button)findViewById(btnList[idx]);
				if (routeinputbuttonbackground!=null || routeinputbuttonselected!=null){
					if (routeinputbuttonbackgroundshadow!=null && routeinputbuttonbackgroundshadow.equals("1"))
						btn.setBackground(getResources().getDrawable(R.drawable.selectorbuttonrouteinputshadow));
					else if (routeinputbuttonbackgroundshadow!=null && routeinputbuttonbackgroundshadow.equals("2"))
						btn.setBackground(getResources().getDrawable(R.drawable.selectorbuttonrouteinputshadow2));
					else
						btn.setBackground(getResources().getDrawable(R.drawable.selectorbuttonrouteinput));				
				}
				if (routeinputbuttontextcolor!=null){
					int textColor=Color.parseColor(routeinputbuttontextcolor);
					btn.setTextColor(textColor);
				}
			}
		}
		catch(Exception ex){}
	}

    public void showButtonFace(){
		try{
	    	for (int idx = 0; idx < btnList.length; idx++) {
				Button btn=(Button) findViewById(btnList[idx]);
				setFontFace(btn);
	   		}
		}
		catch(Exception ex){}
    }

    /**
     * Texts of at most 2 characters get the uniform size from RecentFontSize, and longer texts
     * keep their size. The exception is multi-line texts of at most 9 characters in a non-English
     * language, which get the small size.
     */
    public void setButtonTextSize()
    {
    	try{
			Float fontSize=RecentFontSize.getButtonFontSize(this, mRecentFontIndex);
			
			Button btn;
	    	for (int idx = 0; idx < btnList.length; idx++) {    	
	    		btn=(Button) findViewById(btnList[idx]);
	    		String strText=btn.getText().toString();	    		
	    		if(strText.contains("\n")&&strText.length()<=9&&!mLanguage.toLowerCase().contains("en"))
	    			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
	    		
	    		if (strText.length()>2)
	    			continue;
	    			
		    	// -- 統一大小
		    	if (fontSize!=null)	    	
	    			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
	    	}
    	}
    	catch(Exception ex){}	
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// The first onResume comes right after onCreate, whose initialFunction may already have
    	// called showEstimateTimeTypeHint. Skipping it stops the counter rising twice for one
    	// visit.
    	if (this.onCreateFlag)
    	{
    		this.onCreateFlag=false;
    		return;
    	}
    	
    	try{
			showEstimateTimeTypeHint(null);
    	}
    	catch(Exception ex){}
    }

    /**
     * Sets the typeface. Texts of at most 2 characters also get the medium size.
     */
    public void setFontFace(Button btn){
    	try{
    		FontFace.setFont(mLanguage, mContext, btn);
    		if (btn.getText().toString().length()>2)
    			return;
    		
    		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
    	}
    	catch(Exception ex){}
    }

    /**
     * Hides the button only when its text is empty.
     */
    public void hideButton(Button btn){
    	try{
	    	String strFontText=btn.getText().toString();
	    	
	    	if(strFontText.isEmpty())
	    		btn.setVisibility(View.GONE);	    	
    	}
    	catch(Exception ex){}
    }

    /**
     * activeKeyboardSet 0 shows LinearLayout2 and 1 shows LinearLayoutKeyboard2; clickBtn switches
     * it with 1 - value.
     */
    public void showKeyboardSet(){
    	LinearLayout layout1=(LinearLayout) findViewById(R.id.LinearLayout2);
		LinearLayout layout2=(LinearLayout) findViewById(R.id.LinearLayoutKeyboard2);
		
		if (activeKeyboardSet==0){
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
		}
		else{
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
		}
		try{
			int bgColor=RecentStyle.readColor("routeinputkeypadbackground","#55aabb");
			layout1.setBackgroundColor(bgColor);
			layout2.setBackgroundColor(bgColor);
			int bgEditTextColor=RecentStyle.readColor("routeinputeditboxbackground","#66aecc");
			LinearLayout llEditText=(LinearLayout)findViewById(R.id.llRouteInputRouteName);
			llEditText.setBackgroundColor(bgEditTextColor);
		}
 	   	catch(Exception ex){}
    }

    /**
     * Operators are separated by ';'. True when any one is a configured city id. For "ire" it also
     * counts as a route-id prefix, and for "wil" as a prefix of the route id after its first 4
     * characters.
     */
    public boolean existMRT(String strMRTOperator){
    	if (Config.cityId==null)
    		return false;
    	String[] mrtOperator=strMRTOperator.split(";");
    	
    	for(String operator:mrtOperator){
    		if (Config.cityId.contains(operator))
    			return true;
    		if (Config.cityId.contains("ire")){
    			for(String routeId:ReadBusInfoDB.allRouteIdList){
    				if (routeId.startsWith(operator))
    					return true;
    			}    	
    		}
    		if (Config.cityId.contains("wil")){
    			for(String routeId:ReadBusInfoDB.allRouteIdList){
    				if (routeId.substring(4).startsWith(operator))
    					return true;
    			}    	
    		}
    	}
    	return false;
    }

    /**
     * Only for the listed cities and supported GTFS cities. True when some route's company name
     * contains the type, ignoring case.
     */
    public boolean existGTFSType(String type){
    	try{    		
	    	if (Config.cityId==null)
	    		return false;
	    	
	    	if (!Config.cityId.get(0).equals("tou") && !Config.cityId.get(0).equals("syd") && !Config.cityId.get(0).equals("oct") && !Config.cityId.get(0).equals("dub") && !Config.cityId.get(0).equals("bru")
	    			&& !DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))
	    		return false;
	    	type=type.toLowerCase();
	    	for(String routeId:ReadBusInfoDB.allRouteIdList){
				String companyName=ReadBusInfoDB.getRouteInfo(routeId).getCompanyName();
				if (companyName!=null&&companyName.toLowerCase().contains(type))
					return true;
			}
    	}
    	catch(Exception ex){}
		return false;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		try{
			
        	if (mLanguage.toLowerCase().contains("en"))
        		inflater.inflate(R.menu.routeinputmenuen, menu);
        	else
        		inflater.inflate(R.menu.routeinputmenu, menu);
	    	
	    	mMenu=menu;
	    	changeFontSizeIcon(menu);
			try{
				MenuItem item=menu.findItem(R.id.routeinputmenu_traintransfer);
				if (supportedFindDestinationRouteCity.contains(Config.cityId.get(0))==false)
					item.setVisible(false);
				else{
					item.setIcon(null);
					item.setTitle(Translation.translation(mLanguage,"搜尋目的\n地公車","Destina.\nRoutes"));
				}
			}
			catch(Exception ex){}
			if (existMRT("kmr;tam;tmr;tcr")==false)
	    		menu.findItem(R.id.routeinputmenu_twnmrt).setVisible(false);
	    	
			boolean isHongKong=false;
			try{
				if (Config.cityId!=null&&Config.cityId.get(0).equals("hkb"))
					isHongKong=true;
			}
			catch(Exception ex){}
			if (existMRT("hkt")==false||isHongKong)
	    		menu.findItem(R.id.routeinputmenu_hkt).setVisible(false);
			
			if (existMRT("hkr")==false)
	    		menu.findItem(R.id.routeinputmenu_hkr).setVisible(false);	
			
			if (existMRT("los")==false)
	    		menu.findItem(R.id.routeinputmenu_mla).setVisible(false);
			
			if (existMRT("lot")==false)
	    		menu.findItem(R.id.routeinputmenu_lot).setVisible(false);
			
			if (existMRT("cta")==false)
					menu.findItem(R.id.routeinputmenu_cra).setVisible(false);
			
			if (existMRT("smr")==false)
				menu.findItem(R.id.routeinputmenu_smr).setVisible(false);
			
			if (existMRT("ireLUAS")==false)
				menu.findItem(R.id.routeinputmenu_ireland_luas).setVisible(false);
			
			if (existMRT("ireKILB")==false)
				menu.findItem(R.id.routeinputmenu_ireland_kildare).setVisible(false);

			if (existMRT("ireRAIL")==false)
				menu.findItem(R.id.routeinputmenu_ireland_rail).setVisible(false);			
			
			if (existMRT("TR")==false)
				menu.findItem(R.id.routeinputmenu_willington_train).setVisible(false);
			
			if (existMRT("OT")==false)
				menu.findItem(R.id.routeinputmenu_willington_cabel).setVisible(false);

			// The tram and metro items are also hidden when a keypad button already has that text.
			if (!existGTFSType("tram") || btnTextList.contains("Trolley"))
				menu.findItem(R.id.routeinputmenu_gtfs_tram).setVisible(false);
			
			if (existGTFSType("rail")==false)
				menu.findItem(R.id.routeinputmenu_gtfs_rail).setVisible(false);
			
			if (existGTFSType("subway")==false)
				menu.findItem(R.id.routeinputmenu_gtfs_subway).setVisible(false);
			
			if (!existGTFSType("metro") || btnTextList.contains("Metro"))
				menu.findItem(R.id.routeinputmenu_gtfs_metro).setVisible(false);
			
			if (existGTFSType("ferry")==false)
				menu.findItem(R.id.routeinputmenu_gtfs_ferry).setVisible(false);
			
			if (existMRT("wdt")==false)
				menu.findItem(R.id.routeinputmenu_wdctrain).setVisible(false);
			
			MenuItem item=menu.findItem(R.id.routeinputmenu_hotline);
			item.setVisible(false);
			    	
			// The filter item stays only for "twn", "any" and "hkb".
			if (Config.cityId!=null&&!Config.cityId.get(0).equals("twn")&&!Config.cityId.get(0).equals("any")&&!Config.cityId.get(0).equals("hkb"))
			{
				item=menu.findItem(R.id.routeinputmenu_filter);
				item.setVisible(false);
			}
			
			if (Config.cityId!=null&&(Config.cityId.get(0).equals("twn")||Config.cityId.get(0).equals("any"))){
				item=menu.findItem(R.id.routeinputmenu_filter);
				if (mLanguage.toLowerCase().contains("en"))
					item.setIcon(getResources().getDrawable(R.drawable.route2));
		    	else
		    		item.setIcon(getResources().getDrawable(R.drawable.route2tw));
			}
		}
		catch(Exception ex){}
		return true;
	}

    public void changeFontSize() {
		try{
			RecentFontSize.setNextFont();
			changeFontSizeIcon(mMenu);
			if (adapter!=null){
				adapter.setFontSize();
				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception ex){ex.printStackTrace();}
	}

    public void changeFontSizeIcon(Menu menu){
		try{
			MenuItem item=menu.findItem(R.id.routeinputmenu_fontsize);
			if (item==null)
				return;
			item.setIcon(RecentFontSize.getFontIcon(mLanguage));
		}
		catch(Exception ex){ex.printStackTrace();}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        switch (itemId) {
            case R.id.routeinputmenu_cra:
                showMRTRoute("ctaL");
                return true;
            case R.id.routeinputmenu_filter:
                showFilterOutRouteDialog(null);
                return true;
            // The font-size item opens the theme demo, whose dismiss listener applies the chosen
            // size.
            case R.id.routeinputmenu_fontsize:
                showRouteDemo();
                return true;
            case R.id.routeinputmenu_gtfs_ferry:
                showGTFSRoute("ferry");
                return true;
            case R.id.routeinputmenu_gtfs_metro:
                showGTFSRoute("metro");
                return true;
            case R.id.routeinputmenu_gtfs_rail:
                showGTFSRoute("rail");
                return true;
            case R.id.routeinputmenu_gtfs_subway:
                showGTFSRoute("subway");
                return true;
            case R.id.routeinputmenu_gtfs_tram:
                showGTFSRoute("tram");
                return true;
            case R.id.routeinputmenu_hkr:
                showMRTRoute("hkr;hkl");
                return true;
            case R.id.routeinputmenu_hkt:
                showMRTRoute("hkt");
                return true;
            case R.id.routeinputmenu_hotline:
                showHotLineWebView(true);
                return true;
            case R.id.routeinputmenu_ireland_kildare:
                showMRTRoute("ireKILB");
                return true;
            case R.id.routeinputmenu_ireland_luas:
                showMRTRoute("ireLUAS");
                return true;
            case R.id.routeinputmenu_ireland_rail:
                showMRTRoute("ireRAIL");
                return true;
            case R.id.routeinputmenu_lot:
                showMRTRoute("lot");
                return true;
            case R.id.routeinputmenu_mla:
                showMRTRoute("lat");
                return true;
            case R.id.routeinputmenu_smr:
                showMRTRoute("smr");
                return true;
            case R.id.routeinputmenu_traintransfer:
                // cities with destination search use it, others show the train transfer menu
                if (supportedFindDestinationRouteCity.contains(Config.cityId.get(0))) {
                    findDestinationRoute();
                    return true;
                }
                new ShowDetailInfo().showTrainTransferMenuFromCurrentLocation(mLanguage, mActivity, mContext);
                return true;
            case R.id.routeinputmenu_twnmrt:
                showMRTRoute("kmr;tam;tmr;dlr;klr;tcr;alr");
                return true;
            case R.id.routeinputmenu_wdctrain:
                showMRTRoute("wdt");
                return true;
            case R.id.routeinputmenu_willington_cabel:
                showMRTRoute("OT");
                return true;
            case R.id.routeinputmenu_willington_train:
                showMRTRoute("TR");
                return true;
            default:
                return true;
        }
    }

    /**
     * Orders two routes by name. With Config.bCompareRouteShortName set and both names starting
     * with a digit, the shorter short name comes first: "9" < "10" < "100", where plain string
     * order gives "10" < "100" < "9". Equal lengths fall back to the name.
     */
    public static int sortRouteName(RouteInfo r1, RouteInfo r2) {
        
        
        if(Config.bCompareRouteShortName) {
            String shorName1 = r1.shortName;
            String shorName2 = r2.shortName;

            int lenShort1 = shorName1.length();
            int lenShort2 = shorName2.length();
            
            // short name only compare 
            if(r1.startWithDigit && r2.startWithDigit) {
                
                if(lenShort1 != lenShort2) {
                    if(lenShort1 < lenShort2) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return r1.name.compareTo(r2.name);
            }
        }
        
        return r1.name.compareTo(r2.name);
    }

    /*
     * prepare for routes list pick by customer when input route name
     * to get the possible route list
     */
    public ArrayList<RouteInfo> getPossibleRoute(String iText) {
        // Matches are kept in three buckets by route-name key, ignoring case: equal, starts with,
        // contains. For input "7", key "7" is equal, "71" starts with it and "17" contains it. The
        // buckets are sorted separately and joined in that order.
        ArrayList<RouteInfo> returnList = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListEqual = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListMatchStart = new ArrayList<RouteInfo>();

        
        if(iText.isEmpty()) {
            return returnList;
        }
        
        mSearchText = iText;
        
        // search by route name
        iText = iText.toLowerCase();
        HashMap<String,ArrayList<RouteInfo>> routeInfoMapByName = ReadBusInfoDB.routeInfoMapByName;
        ArrayList<RouteInfo> iRouteInfoArray;

        for( String key : routeInfoMapByName.keySet()) {
            iRouteInfoArray = routeInfoMapByName.get(key);

            try {
                // For "ptl" only the part before the first space is compared, so key "12 Express"
                // counts as equal to input "12".
                if(Config.cityId!=null &&  Config.cityId.size()>0 &&
                        Config.cityId.get(0).equals("ptl")) {
                    // find space and match the first group only
                    key = key.split(" ")[0];
                }
            } catch (Exception e) {
            }

            if(iRouteInfoArray!=null && key.toLowerCase().equals(iText)==true ) {
                returnListEqual.addAll(iRouteInfoArray);
                continue;
            }
            
            if(iRouteInfoArray!=null && key.toLowerCase().startsWith(iText)==true ) {
                returnListMatchStart.addAll(iRouteInfoArray);
                continue;
            }
            
            if(iRouteInfoArray!=null && key.toLowerCase().contains(iText)==true ) {
                returnList.addAll(iRouteInfoArray);
            }
        }
        
        Comparator<RouteInfo> comparator = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                // Equal matches share a name, so only the long name orders them; a missing long
                // name counts as equal.
                if(r1.longName==null || r2.longName==null){
                    return 0;
                }
                // for the same route name , short the long name
                return r1.longName.compareTo(r2.longName);
                
            }
            
            
        };

        Comparator<RouteInfo> comparatorStart = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name
                    return sortRouteName(r1, r2);
                    
                } catch (Exception e) {
                }
                
                return 0;
            }
        };

        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                
                if(r1.name.equals(r2.name)) {
                    if(r1.longName==null || r2.longName==null){
                        return 0;
                    }
                    // for the same route name , short the long name
                    return r1.longName.compareTo(r2.longName);
                    
                } else {
                
                // for the different route name, sort the name
                    return sortRouteName(r1, r2);
                }
                
            }
        };

        Collections.sort(returnListEqual, comparator);
        Collections.sort(returnListMatchStart, comparatorStart);
        Collections.sort(returnList, comparatorContain);

        returnListEqual.addAll(returnListMatchStart);
        returnListEqual.addAll(returnList);
        
        returnList = returnListEqual;
        
        // for add search user into adaptor
        // recentRouteAliasMap
        try {

            // checking for find recent route in the function
            boolean setRouteId = true;
            
            // Route aliases are matched too. An alias starting with the input is inserted at the
            // front, and one containing it is appended. routeIdList is filled from the name
            // matches on the first alias hit and keeps a route already listed from appearing
            // twice.
            HashSet<String> routeIdList = new HashSet<String>();

            for (String key : RecentCustomRouteAlias.recentRouteAliasMap.keySet()) {
                String value = RecentCustomRouteAlias.recentRouteAliasMap.get(key);
                
                
                int imatchValue = -1;
                if(value.toLowerCase().startsWith(iText)==true ) {
                    // save the start match
                    imatchValue = 0;
                } else if(value.toLowerCase().contains(iText)==true) {
                    // save the contain match
                    imatchValue = 1;
                }
                
                if(imatchValue>=0) {
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(key);
                    
                    if(iRouteInfo==null) {
                        // skip this route
                        continue;
                    }
                    
                    //this one is only check onec
                    if(setRouteId==true) {
                        setRouteId = false;

                        // add all route id
                        for (RouteInfo routeInfo : returnList) {
                            routeIdList.add(routeInfo.routeId);
                        }
                    }
                    
                    
                    if(routeIdList.contains(key)==false) {
                        
                        // add this route id
                        routeIdList.add(key);
                        
                        // Each front insert goes before the previous one, so starting-with aliases
                        // end up in reverse of the alias map's iteration order.
                        if(imatchValue==0) {
                            // insert at start exact match word
                            returnList.add(0, iRouteInfo);
                        } else
                        if ( imatchValue==1 ) {
                            returnList.add(iRouteInfo);
                        }
                    }
                    
                    
                }
                
                
                
            }

        } catch (Exception e) {
        }


         
        return returnList;
    }

    /*
     * get the routes whose name matches the input exactly
     */
    public ArrayList<RouteInfo> getExactlyRoute(String iText) {
        // Uses the same key rule as getPossibleRoute, including the "ptl" first word, but keeps
        // only exact, case-insensitive name matches. Speech input opens a route directly only when
        // this returns one route.
        ArrayList<RouteInfo> returnList = new ArrayList<RouteInfo>();
        ArrayList<RouteInfo> returnListEqual = new ArrayList<RouteInfo>();

        
        if(iText.isEmpty()) {
            return returnList;
        }
        
        // search by route name
        iText = iText.toLowerCase();
        HashMap<String,ArrayList<RouteInfo>> routeInfoMapByName = ReadBusInfoDB.routeInfoMapByName;
        ArrayList<RouteInfo> iRouteInfoArray;


        
        for( String key : routeInfoMapByName.keySet()) {
            iRouteInfoArray = routeInfoMapByName.get(key);

            try {
                if(Config.cityId!=null &&  Config.cityId.size()>0 &&
                    Config.cityId.get(0).equals("ptl")) {
                    // find space and match the first group only
                    key = key.split(" ")[0];
                }
            } catch (Exception e) {
            }

            if(iRouteInfoArray!=null && key.toLowerCase().equals(iText)==true ) {
                returnListEqual.addAll(iRouteInfoArray);
                continue;
            }
            
        }
        
        return returnListEqual;
    }


    /*
     * show the route list from groups
     */
    public void showGroupRouteNames(String groupTitle, ArrayList<String> sSearchRouteNameSrcPreLike,
            ArrayList<String> sSearchRouteNameSrcExact,
            ArrayList<String> sSearchRouteRouteId, ArrayList<String> sSearchRouteStop,
            ArrayList<String> sSearchRouteNameSrcContain,
            ArrayList<String> sSearchRouteRouteIdPreLike,
            ArrayList<String> sSearchRoutePOI,
            ArrayList<String> sSearchRouteNames,
            ArrayList<String> sSearchCompany
            ) {
        
        //  get route id list
        try {
        // The group lists are applied in a fixed order. A non-null sSearchRouteNames decides the
        // result alone and returns. So does sSearchRoutePOI, which keeps any company matches
        // already collected. Otherwise stop, route-id, name-exact, name-prefix and name-contains
        // matches are added in that order, and checkRepeat keeps each route id once across those
        // lists.
        HashSet<String> routeId = ReadBusInfoDB.allRouteIdList;
        
        ArrayList<RouteInfo> routeInfoArray = new ArrayList<RouteInfo>();
        
        HashSet<String> checkRepeat = new HashSet<String>();     
        
        // by name, search the route name key and show the result directly
        if(sSearchRouteNames!=null) {

            for (String iRouteNames : sSearchRouteNames) {
                routeInfoArray.addAll(getPossibleRoute(iRouteNames));
            }

            // The group-map header is added before the adapter is built, so it becomes row 0.
            addShowGroupMap(groupTitle, routeInfoArray);
                
            adapter = new AdaptorSearchRouteList(
                    mContext,
                    mActivity,
                    routeInfoArray,
                    new HashSet<String>(),
                    new HashSet<String>(),
                    mLanguage, mFilterOutRoute);

            lvRouteList.setAdapter(adapter);
            lvRouteList.setOnItemClickListener(lvclickRouteList);
            lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvRouteList.setItemsCanFocus(true);
                
            // refresh the tabSet bar
            refreshTabSet(routeInfoArray);
                
            return;
        }
        
        // search by company name
        if (sSearchCompany != null && sSearchCompany.size() > 0) {
        
            for (String iRouteCompany : sSearchCompany) {

                for (String iRouteIdAll : routeId) {

                    RouteInfo routeUnite = ReadBusInfoDB.getRouteInfo(iRouteIdAll);

                    // Company names are compared in English when the language contains "en". A
                    // route matches when its company name contains the group entry.
                    String companyName = routeUnite.companyName;

                    if (mLanguage.toLowerCase().contains("en")) {
                        companyName = routeUnite.companyNameEn;
                    }

                    if (companyName.contains(iRouteCompany) == true) {
                        routeInfoArray.add(routeUnite);
                    }

                }

            }
        }
        
            // begin search Routes via POI
            if(sSearchRoutePOI!=null) {
                for (String iPOI : sSearchRoutePOI) {
                
                    // POI rows get route id "POI" and the POI text as their name; a click on one
                    // opens clickPOIRoutes.
                    routeInfoArray.add(new RouteInfo("POI", iPOI,"","", "", "", "", null, null));
                    
                    
                    }
                
                
                Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
                    public int compare(RouteInfo r1, RouteInfo r2) {
                        
                        try {
                            if(r1.name.equals(r2.name)) {
                                if(r1.longName==null || r2.longName==null){
                                    return 0;
                                }
                                // for the same route name , short the long name
                                return r1.longName.compareTo(r2.longName);
                            }
                        
                        // for the different route name, sort the name

                            return sortRouteName(r1, r2);
                        } catch (Exception e) {
                        }
                        
                        return 0;
                    }
                };
                
        
                // POI rows use the same name sort as routes. This branch does not call
                // addShowGroupMap or refreshTabSet.
                Collections.sort(routeInfoArray, comparatorContain);

                adapter = new AdaptorSearchRouteList(
                        mContext,
                        mActivity,
                        routeInfoArray,
                        new HashSet<String>(),
                        new HashSet<String>(),
                        mLanguage, mFilterOutRoute);

            		lvRouteList.setAdapter(adapter);
                lvRouteList.setOnItemClickListener(lvclickRouteList);
                lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lvRouteList.setItemsCanFocus(true);
                
                
                return ;
            }
        
        // begin search all stops at routes
        if(sSearchRouteStop!=null) {
            ArrayList<StopInfo> stopAtRouteArray = null;
            
            String tmpStopName = "";
            String tmpDesc = "";
            
            for (String iStopName : sSearchRouteStop) {
                
                // A "name#desc" entry splits at the last '#'. "Station#North#near exit" searches
                // "Station#North" and labels matches "near exit".
                String iStopNameArr[] = iStopName.split("#");
                
                if(iStopNameArr.length>1) {
                    // piece in # then assign it, the last part is the description
                    tmpStopName = "";
                    for(int iStIndex=0; iStIndex <iStopNameArr.length -1; iStIndex++ ) {
                        
                        if( tmpStopName.isEmpty()==false ) {
                            tmpStopName += "#";
                        }
                        
                        tmpStopName += iStopNameArr[iStIndex];
                    }
                    
                    tmpStopName = tmpStopName.trim();
                    
                    tmpDesc = iStopNameArr[iStopNameArr.length -1];
                    
                } else {
                    tmpStopName = iStopName;
                    tmpDesc = "";
                }
                
                for (String iRouteId : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteId);
                    
                    if(iRouteInfo==null) {
                        continue;
                        
                    }
                    
                    stopAtRouteArray = ReadStopInfo.getStopInfoByRouteId(iRouteId);
                    
                    if(stopAtRouteArray==null) {
                        continue;   
                    }
                    
                    for (StopInfo stopInfo : stopAtRouteArray) {
                        // Substring match on the stop's source name. A route is taken on its first
                        // matching stop, and its description is set only then.
                        if(stopInfo.nameSrc().contains(tmpStopName))  {
                                // add route list first 
                                if(checkRepeat.contains(iRouteId)==false) {
    
                                    if(tmpDesc.isEmpty()==false) {
                                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                                        }
                                
                                        routeInfoArray.add(iRouteInfo);
                                        checkRepeat.add(iRouteId);
                                }
                                
                        }
                    }
                    
                }
                
            }
            
        }
        
        // case deal route id exact match
        if(sSearchRouteRouteId!=null) {
            
            for (String iRouteId : sSearchRouteRouteId) {
                
                // Route-id entries take "id#desc", and only the first two '#' fields are used:
                // "a#b#c" gives id "a" and description "b".
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;
                
                // iRouteIdSplit[1] is route description
                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }
                
                for (String iRouteIdAll : routeId) {
                    
                    RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    // Exact route-id match; a route already added by an earlier list is skipped.
                    if(routeInfo1==null || iRouteId.equals(iRouteIdAll)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }
                    
                    if(tmpDesc.isEmpty()==false) {
                        routeInfo1.setExtracRouteInfo(tmpDesc);
                    }
                    
                    routeInfoArray.add(routeInfo1);
                    checkRepeat.add(iRouteIdAll);
                }
                
            }

        }
        
        // case deal route id but like start with
        if(sSearchRouteRouteIdPreLike!=null) {
            
            for (String iRouteId : sSearchRouteRouteIdPreLike) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;
                
                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }
                
                for (String iRouteIdAll : routeId) {
                    
                    RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    // Prefix match on the route id.
                    if(routeInfo1==null || iRouteIdAll.startsWith(iRouteId)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }
                    
                    if(tmpDesc.isEmpty()==false) {
                        routeInfo1.setExtracRouteInfo(tmpDesc);
                    }
                    
                    routeInfoArray.add(routeInfo1);
                    checkRepeat.add(iRouteIdAll);
                }
                
            }

        }
        
        // case route source name exact match, ignore the part after "##"
        if(sSearchRouteNameSrcExact!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcExact) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    
                    if(iRouteInfo==null) {
                        continue;
                    }
                    
                    String tmpString = iRouteInfo.getNameSrc();
                        
                    try {
                        // The source name is compared only up to "##", so "12##x" is compared as
                        // "12".
                        tmpString = tmpString.split("##")[0];
                    } catch (Exception e) {
                    }
                        
                    if(tmpString.equals(iRouteId)==true && checkRepeat.contains(iRouteIdAll)==false) {

                        if(tmpDesc.isEmpty()==false) {
                            iRouteInfo.setExtracRouteInfo(tmpDesc);
                        }

                        routeInfoArray.add(iRouteInfo);
                        checkRepeat.add(iRouteIdAll);
                    }
                
                }
                
            }
        }
        
        // case route source name start with
        if(sSearchRouteNameSrcPreLike!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcPreLike) {
                
                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {
                
                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);
                    
                    // Prefix match on the full source name, without cutting at "##".
                    if(iRouteInfo==null || iRouteInfo.getNameSrc().startsWith(iRouteId)==false || checkRepeat.contains(iRouteIdAll)==true) {
                        continue;
                    }

                    if(tmpDesc.isEmpty()==false) {
                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                    }

                    routeInfoArray.add(iRouteInfo);
                    checkRepeat.add(iRouteIdAll);
                
                }
                
            }
        }
         
        
        // case route source name contains
        if(sSearchRouteNameSrcContain!=null) {
            
            for (String iRouteId : sSearchRouteNameSrcContain) {

                String iRouteIdSplit[] = iRouteId.split("#");
                String tmpDesc;

                if(iRouteIdSplit.length>1) {
                    iRouteId = iRouteIdSplit[0];
                    tmpDesc = iRouteIdSplit[1];
                } else {
                    tmpDesc = "";
                }

                for (String iRouteIdAll : routeId) {

                    RouteInfo iRouteInfo = ReadBusInfoDB.getRouteInfo(iRouteIdAll);

                    // Substring match on the full source name.
                    if (iRouteInfo == null || iRouteInfo.getNameSrc().contains(iRouteId) == false
                            || checkRepeat.contains(iRouteIdAll) == true) {
                        continue;
                    }

                    if (tmpDesc.isEmpty() == false) {
                        iRouteInfo.setExtracRouteInfo(tmpDesc);
                    }

                    routeInfoArray.add(iRouteInfo);
                    checkRepeat.add(iRouteIdAll);

                }
            }
        }
        
        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {
                
                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name

                    return sortRouteName(r1, r2);
                } catch (Exception e) {
                }
                
                return 0;
            }
        };
            
        Collections.sort(routeInfoArray, comparatorContain);

        
        // add Show Grouop Map String for show group map button
        addShowGroupMap(groupTitle, routeInfoArray);
            
            adapter = new AdaptorSearchRouteList(
                    mContext,
                    mActivity,
                    routeInfoArray,
                    new HashSet<String>(),
                    new HashSet<String>(),
                    mLanguage, mFilterOutRoute);

        lvRouteList.setAdapter(adapter);
            lvRouteList.setOnItemClickListener(lvclickRouteList);
            lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvRouteList.setItemsCanFocus(true);

        // refresh the tabSet bar
        refreshTabSet(routeInfoArray);

        } catch (Exception e) {
        }
        
    }

    /*
     * add Show Grouop Map String for show group map button
     */
    public void addShowGroupMap(String groupTitle, ArrayList<RouteInfo> routeInfoArray) {
        try {
            // Only for titles listed under "ShowGroupMap". Adds a header at row 0 whose departure
            // is "GROUP:" + title + ":" + ids, with the ids wrapped in commas: routes r1 and r2
            // give "GROUP:title:,r1,r2,".
            if (Translation.getGroupRouteNames("ShowGroupMap", "").contains(groupTitle) == true) {
                String routeIds = ",";

                for (RouteInfo routeInfo : routeInfoArray) {
                    routeIds = routeIds + routeInfo.routeId + ",";
                }

                // add route info at top as show group map
                String showGroupMapRouteName = Translation.translation(mLanguage, groupTitle,
                        groupTitle).replace("\n", " ");

                String showGroupMapRouteTitle = Translation.translation("@TITLE:" + groupTitle);

                // A null result, or one still starting with "@TITLE", counts as no custom title,
                // and the generic map-and-travel-time text is used.
                if (showGroupMapRouteTitle == null || showGroupMapRouteTitle.startsWith("@TITLE")) {
                    showGroupMapRouteTitle = Translation.translation(mLanguage, "路線地圖及行車時間", "All Route Map & Travel Time"); 
                }

                routeInfoArray.add(0, new RouteInfo(
                        "MRTLINE",
                        showGroupMapRouteName,
                        "GROUP:" + groupTitle + ":" + routeIds,
                        showGroupMapRouteTitle,
                        "", "", "", null, null));
            }

        } catch (Exception e) {
        }
    }

    /*
     * show POI Routes on Map if POI match station name
     */
    public void showPOIRoutesOnMap(String iPOIName) {
        try {
        StopInfo iStopInfo = findPOIStopInfo(iPOIName);
        if(iStopInfo==null) {
            showPOIRoutes(iPOIName);
            return;
        }
        
            Intent intent = new Intent(
                    mContext,
                    MainNearStopActivity.class);
        
            intent.putExtra("Language", mLanguage);
        intent.putExtra("lagitude", iStopInfo.lat());
        intent.putExtra("logitude", iStopInfo.log());
        if(iPOIName!=null) {
        intent.putExtra("address", iPOIName);
        }
        // Opens the near-stop page centred on the POI's stop, with the POI text as the address.
        intent.putExtra("fromStation", "FROMSTATION");
        
        startActivity(intent);
            
        } catch (Exception e) {
        }
        
    }

    /*
     * POI search for route poi
     * names after "!" exclude stops that match them
     */
    public void showPOIRoutes(String iPOIName) {
        
        try {
        
        // POI text reads "search!exclude@address#label", and only the part before '#' is searched.
        // Within it, the part before '!' is the search name, the other '!' parts are excluded
        // names, and an '@' address is cut off. For "Park!Park Gate#City Park", a route is listed
        // when one of its stops matches "Park" without also matching "Park Gate".
        String iSearchName = iPOIName;
        
        String POIList[] = iPOIName.split("#");
        if(POIList.length>1) {
            iSearchName = POIList[0];
        }
        
        String POIExcludeList[] = iSearchName.split("!");
        if(POIExcludeList.length>1) {
            iSearchName = POIExcludeList[0];
        }
        
        POIList = iSearchName.split("@");
        if(POIList.length>1) {
            iSearchName = POIList[0];
        }

        HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
        ArrayList<RouteInfo> finalrouteSet = new ArrayList<RouteInfo>();
        HashSet<String> filterroute = new HashSet<String>();

        ArrayList<StopInfo> stopAtRouteArray = null;

        for (String iRouteId : routeSet) {
            
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(iRouteId);
            
            if(routeInfo==null) {
                continue;
            }

            stopAtRouteArray = ReadStopInfo.getStopInfoByRouteId(iRouteId);
            
            if(stopAtRouteArray==null) {
            
                continue;   
            }
            
            
            for (StopInfo stopAtRoute : stopAtRouteArray) {
                
                // Matching works both ways and ignores case: the stop name contains the search
                // name, or the search name contains the stop name. Each route is listed once.
                if( (stopAtRoute.nameSrc().toLowerCase().contains(iSearchName.toLowerCase())  ||
                        iSearchName.toLowerCase().contains(stopAtRoute.nameSrc().toLowerCase()) )
                              && filterroute.contains(iRouteId)==false) {
                    
                    // skip the stop if it also matches an excluded name
                    boolean addFlag = true;
                    
                    for(int i=1; i<POIExcludeList.length; i++) {
                        
                        if( POIExcludeList[i].toLowerCase().contains(stopAtRoute.nameSrc().toLowerCase())  ||
                                stopAtRoute.nameSrc().toLowerCase().contains(POIExcludeList[i].toLowerCase()) ) {
                            addFlag = false;
                            break;
                        }
                        
                    }
                                        
                    if(addFlag==true) {
                        
                        finalrouteSet.add(routeInfo);
                        filterroute.add(iRouteId);
                    }
                }
                
            }
        }

        Comparator<RouteInfo> comparatorContain = new Comparator<RouteInfo>() {
            public int compare(RouteInfo r1, RouteInfo r2) {

                try {
                    if(r1.name.equals(r2.name)) {
                        if(r1.longName==null || r2.longName==null){
                            return 0;
                        }
                        // for the same route name , short the long name
                        return r1.longName.compareTo(r2.longName);
                    }
                
                // for the different route name, sort the name

                    return sortRouteName(r1, r2);
                } catch (Exception e) {
                }
                
                return 0;
}
        };

        Collections.sort(finalrouteSet,comparatorContain);

        
        // The POIDESC row is added after sorting so it stays at row 0, where lvclickRouteList
        // looks for it.
        finalrouteSet.add(0, new RouteInfo("POIDESC", iPOIName,"","", "", "", "", null, null));
        
        adapter = new AdaptorSearchRouteList(
                mContext,
                mActivity,
                finalrouteSet,
                new HashSet<String>(),
                new HashSet<String>(),
                mLanguage, mFilterOutRoute);


		lvRouteList.setAdapter(adapter);
        lvRouteList.setOnItemClickListener(lvclickRouteList);
        lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvRouteList.setItemsCanFocus(true);

        
        } catch (Exception e) {
        }

    }

	public StopInfo findPOIStopInfo(String name) {
		try {
			String addressString = null;
			String[] locationSp = name.split("#");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("!");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("@");
			if (locationSp.length > 1) {
				addressString = locationSp[1];
				name = locationSp[0];
			}
			HashSet<String> allRouteDB = ReadBusInfoDB.allRouteIdList;
			ArrayList<StopInfo> list = new ArrayList<StopInfo>();
			HashSet<Integer> llIdxSet = new HashSet<Integer>();
			for (String routeStr : allRouteDB) {
				RouteInfo routeInfo = ReadBusInfoDB
						.getRouteInfo(routeStr);
				if (routeInfo == null)
					continue;
				ArrayList<StopInfo> stopDB = ReadStopInfo
						.getStopInfoByRouteId(routeStr);
				if (stopDB == null)
					continue;
				StopInfo foundStopInfo = null;
				for (StopInfo stopInfo : stopDB) {
					// && binds tighter than ||, so this reads: (address given and equal) or (no
					// address and contains).
					if (addressString != null
							&& stopInfo.nameSrc().toLowerCase()
									.equals(addressString.toLowerCase())
							|| addressString == null
							&& stopInfo.nameSrc()
									.toLowerCase()
									.contains(
											name.toLowerCase())) {
						foundStopInfo = stopInfo;
						break;
					}
				}
				if (foundStopInfo != null) {
					return foundStopInfo;
				}
			}
		} catch (Exception ee) {
		}
		return null;
	}

	/**
	 * Same matching within one route, in at most two passes. If the address finds nothing, the
	 * second pass drops it and matches by name.
	 */
	public StopInfo findPOIStopInfoInRoute(String routeStr, String name) {
		try {
			String addressString = null;
			String[] locationSp = name.split("#");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("!");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("@");
			if (locationSp.length > 1) {
				addressString = locationSp[1];
				name = locationSp[0];
			}
			RouteInfo routeInfo = ReadBusInfoDB
					.getRouteInfo(routeStr);
			if (routeInfo == null)
				return null;
			ArrayList<StopInfo> stopDB = ReadStopInfo
					.getStopInfoByRouteId(routeStr);
			if (stopDB == null)
				return null;
			// A second pass drops the address and matches by name only
			for (int retry = 2; retry > 0; retry--) {
				StopInfo foundStopInfo = null;
				for (StopInfo stopInfo : stopDB) {
					if (addressString != null
							&& stopInfo.nameSrc().toLowerCase()
									.equals(addressString.toLowerCase())
							|| addressString == null
							&& stopInfo.nameSrc()
									.toLowerCase()
									.contains(
											name.toLowerCase())) {
						foundStopInfo = stopInfo;
						break;
					}
				}
				if (foundStopInfo != null) {
					return foundStopInfo;
				}
				if (addressString != null) {
					addressString = null;
				} else {
					return null;
				}
			}
		} catch (Exception ee) {
		}
		return null;
	}

	/**
	 * The stop comes from the search part. The label passed to directions is the part after '#',
	 * cut at '!' and '@'.
	 */
	public void showPOIDirection(String name) {
		try {
			StopInfo stop = findPOIStopInfo(name);
			if (stop != null) {
				String[] splitName = name.split("#");
				if (splitName.length > 1) {
					name = splitName[1];
				}
				splitName = name.split("!");
				if (splitName.length > 1) {
					name = splitName[0];
				}
				splitName = name.split("@");
				if (splitName.length > 1) {
					name = splitName[0];
				}
				ShowDetailInfo.showDirectionPlanFromCurrentLocation(mContext,
						mLanguage, stop.lat(), stop.log(), name);
			}
		} catch (Exception e) {
		}
	}

	public void clickPOIRoutes(String value) {
		try {
			mPOIName = value;
			builderSingle = new AlertDialog.Builder(mActivity);
			// dialogView is inflated once and reused. It must be detached from the previous dialog
			// before setView, because a view can have only one parent. The layout language is
			// fixed at the first inflation.
			if (dialogView != null) {
				ViewGroup vG = (ViewGroup) dialogView.getParent();
				if (vG != null)
					vG.removeView(dialogView);
			} else {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				if (mLanguage.toLowerCase().contains("en"))
					dialogView = inflater.inflate(
							R.layout.adaptor_searchpoimenuen, null);
				else
					dialogView = inflater.inflate(R.layout.adaptor_searchpoimenu, null);
			}
			builderSingle.setView(dialogView);
			Button btnAroundRoutes = (Button) dialogView
					.findViewById(R.id.btnAdaptorSearchPOIRoutes);
			btnAroundRoutes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showPOIRoutesOnMap(mPOIName);
				}
			});
			Button btnNearshop = (Button) dialogView
					.findViewById(R.id.btnAdaptorPOINearShop);
			btnNearshop.setOnClickListener(clickPOINearShop);
			TextView btnLocalGuide = (TextView) dialogView
					.findViewById(R.id.tvBtnPOIDirection);
			btnLocalGuide.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showPOIDirection(mPOIName);
				}
			});
			TextView btnStreetView = (TextView) dialogView
					.findViewById(R.id.tvBtnPOIStreetView);
			btnStreetView.setOnClickListener(clickPOIStreetView);
			LayoutInflater li = mActivity.getLayoutInflater();
			View customTitleView = li.inflate(R.layout.custom_title_busschedule, null);
			((LinearLayout)customTitleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitleNavigation = (TextView) customTitleView
					.findViewById(R.id.tvCustomTitle);
			// The title is the part after '#', cut at '@'. Text without '#' is shown whole, up to
			// '@'.
			String[] splitName = value.split("#");
			if (splitName.length > 1) {
				value = splitName[1];
			}
			splitName = value.split("@");
			if (splitName.length > 1) {
				value = splitName[0];
			}
			tvTitleNavigation.setText(value);
			builderSingle.setCustomTitle(customTitleView);
			try {
				// The map fragment is looked up on first use and loads asynchronously, and
				// onMapReady draws the marker. Later calls reuse mMap.
				if (mMap == null) {
					// Initialize the fragment, and retrieve the mMap asynchronously
					SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.poimap);
					mapFragment.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			} catch (Exception e) {
			}
			dialog = builderSingle.show();
			tvTitleNavigation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					// Every key is consumed while the dialog shows; Back also dismisses it.
					return true;
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap mMap) {
		this.mMap = mMap;
		
		try {
			this.mMap.setIndoorEnabled(false);
		
			showMapMarkerInfo(this.mMap);
		} catch (Exception e) {
		}
	}

	public void showMapMarkerInfo(GoogleMap map) {
		if (map == null) return;
		try {
			StopInfo poi = findPOIStopInfo(mPOIName);
			if (poi == null)
				return;
			// The marker label is the part after '#', cut at '!' and '@'.
			String name = mPOIName;
			String[] spilt = name.split("#");
			if (spilt.length > 1) {
				name = spilt[1];
			}
			spilt = name.split("!");
			if (spilt.length > 1) {
				name = spilt[0];
			}
			spilt = name.split("@");
			if (spilt.length > 1) {
				name = spilt[0];
			}
			showMarkerInfo(map, poi.lat(), poi.log(), name);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(poi.lat(), poi.log()), 15.0f));
		} catch (Exception e) {
		}
	}

	public void showMarkerInfo(GoogleMap map, double latitude, double longitude,
			String name) {
		try {
			// clear() removes the previous POI marker, so only one marker shows.
			map.clear();
			MarkerOptions markerOpt = new MarkerOptions();
			markerOpt.position(new LatLng(latitude, longitude));
			// Snippet format: name@latitude@longitude.
			markerOpt.snippet(name + "@" + latitude + "@" + longitude);
			IconGenerator iconFactory = new IconGenerator(mContext);
			iconFactory.setStyle(3);
			iconFactory.setContentPadding(2, 0, 2, 0);
			iconFactory.setTextSize(16);
			int color1 = Color.parseColor("#32001f");
			int color2 = Color.parseColor("#FFCA33");
			iconFactory.setTextColor(color1);
			iconFactory.setTextBackgroundColor(color2);
			iconFactory.setImageType(R.drawable.markerhere48);
			iconFactory.setBackground(null);
			Bitmap bmp = iconFactory.makeIcon(name);
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromBitmap(bmp);
			markerOpt.icon(bitmapDescriptor);
			markerOpt.title(name);
			map.addMarker(markerOpt);
		} catch (Exception e) {
		}
	}

	public void showRouteList(String text) {
		ArrayList<RouteInfo> possibleRoute = getPossibleRoute(text);
		HashSet<String> possibleStopName;
		// Empty text lists no stop names.
		if (text.isEmpty()) {
			possibleStopName = new HashSet<String>();
		} else {
			possibleStopName = ReadBusInfoDB.getPossibleStopName(
					Config.cityId.get(0), text, mFilterOutRoute);
			getSpecialStopName(possibleStopName, text);
		}
		HashSet<String> noServiceRoute = new HashSet<String>();
		try {
			// For "wil", no-service route names starting with the text are passed to the adapter
			// separately.
			if (Config.cityId.contains("wil") && !text.isEmpty()) {
				HashSet<String> noServiceRouteName = ReadBusInfoDB
						.getNoServiceRouteName();
				if (noServiceRouteName != null && noServiceRouteName.size() > 0) {
					for (String routeName : noServiceRouteName) {
						if (routeName.startsWith(text)) {
							noServiceRoute.add(routeName);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				possibleRoute, possibleStopName, noServiceRoute, mLanguage,
				mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setOnItemLongClickListener(longClickRoute);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
		refreshTabSet(possibleRoute);
	}

	public void showRecentRoute() {
		ArrayList<RecentRoute.RecentRecord> recentList = RecentRoute
				.readRecentRoute();
		ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
		HashSet<String> noServiceRoute = new HashSet<String>();
		for (int index = 0; index < recentList.size(); index++) {
			RouteInfo routeInfo = ReadBusInfoDB
					.getRouteInfo(recentList.get(index).routeId);
			if (routeInfo != null) {
				routeInfoList.add(routeInfo);
			}
		}
		refreshTabSet(routeInfoList);
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				routeInfoList, new HashSet<String>(), noServiceRoute,
				mLanguage, mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setOnItemLongClickListener(longClickRoute);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
	}

	/**
	 * Lists routes whose id starts with any ';'-separated prefix. For "wil" the prefix is tested
	 * after the first 4 characters of the id, and no-service routes go to the no-service set. Each
	 * prefix that matched outside "wil" adds a header row.
	 */
	public void showMRTRoute(String routePrefixes) {
		ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
		HashSet<String> noServiceRoute = new HashSet<String>();
		HashSet<String> noServiceRouteName = ReadBusInfoDB
				.getNoServiceRouteName();
		HashMap routeInfoMap = ReadBusInfoDB.getRouteInfoMap();
		String[] prefixList = routePrefixes.split(";");
		HashSet<String> matchedPrefixes = new HashSet<String>();
		for (String routeId : (Set<String>) routeInfoMap.keySet()) {
			for (String prefix : prefixList) {
				if (Config.cityId.contains("wil")
						&& routeId.substring(4).startsWith(prefix)) {
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (routeInfo != null) {
						if (noServiceRouteName != null
								&& noServiceRouteName.contains(routeInfo.name)) {
							noServiceRoute.add(routeInfo.name);
						} else {
							routeInfoList.add(routeInfo);
						}
					}
				} else if (routeId.startsWith(prefix)) {
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (routeInfo != null) {
						routeInfoList.add(routeInfo);
						if (!matchedPrefixes.contains(prefix)) {
							matchedPrefixes.add(prefix);
						}
					}
				}
			}
		}
		Collections.sort(routeInfoList, new Comparator<RouteInfo>() {
			@Override
			public int compare(RouteInfo e1, RouteInfo e2) {
				return e1.name.compareTo(e2.name);
			}
		});
		// Header rows are inserted at 0 one at a time, so with several prefixes the last one
		// handled ends on top. "hkt" adds a group-map row instead, and only when its title is
		// listed for group maps.
		for (String prefix : matchedPrefixes) {
			if (prefix.startsWith("hkt")) {
				addShowGroupMap(Translation.translation(mLanguage,
						"\u96fb\u8eca", "Tram"), routeInfoList);
				continue;
			}
			if (prefix.startsWith("lot") || prefix.startsWith("ctaL")
					|| prefix.startsWith("alr") || prefix.startsWith("hkl")
					|| prefix.startsWith("hkr") || prefix.startsWith("smr")
					|| prefix.startsWith("kmr") || prefix.startsWith("tam")
					|| prefix.startsWith("tcr") || prefix.startsWith("tmr")
					|| prefix.startsWith("klr") || prefix.startsWith("dlr")) {
				String description = Translation.translation(mLanguage,
						"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593\u548c\u7968\u50f9",
						"Route Map/Travel Time/Fare");
				String lineName;
				if (prefix.startsWith("hkr")) {
					description = Translation.translation("@TITLE:\u6e2f\u9435");
					if (description == null || description.startsWith("@TITLE")) {
						description = Translation.translation(mLanguage,
								"\u5168\u90e8\u8def\u7dda\u5730\u5716\u53ca\u7968\u50f9",
								"All operating route Map/Fare");
					}
					lineName = Translation.translation(mLanguage, "\u6e2f\u9435", "MTR");
				} else if (prefix.startsWith("hkl")) {
					description = Translation.translation("@TITLE:\u8f15\u9435");
					if (description == null || description.startsWith("@TITLE")) {
						description = Translation.translation(mLanguage,
								"\u5168\u90e8\u8def\u7dda\u5730\u5716\u53ca\u7968\u50f9",
								"All operating route Map/Fare");
					}
					lineName = Translation.translation(mLanguage, "\u8f15\u9435", "LRT");
				} else if (prefix.startsWith("tmr")) {
					lineName = Translation.translation(mLanguage,
							"\u53f0\u5317\u6377\u904b", "Taipei MRT");
				} else if (prefix.startsWith("tam")) {
					lineName = Translation.translation(mLanguage,
							"\u6843\u5712\u6a5f\u5834\u6377\u904b", "Taoyuan Airport MRT");
				} else if (prefix.startsWith("tcr")) {
					lineName = Translation.translation(mLanguage,
							"\u53f0\u4e2d\u6377\u904b", "Taichung MRT");
				} else if (prefix.startsWith("kmr")) {
					lineName = Translation.translation(mLanguage,
							"\u9ad8\u96c4\u6377\u904b", "Kaohsuang MRT");
				} else if (prefix.startsWith("dlr")) {
					lineName = Translation.translation(mLanguage,
							"\u6de1\u6d77\u8f15\u8ecc", "Danhai LRT");
				} else if (prefix.startsWith("alr")) {
					lineName = Translation.translation(mLanguage,
							"\u5b89\u5751\u8f15\u8ecc", "AnKeng LRT");
				} else if (prefix.startsWith("klr")) {
					lineName = Translation.translation(mLanguage,
							"\u9ad8\u96c4\u8f15\u8ecc", "Kaohsuang LRT");
				} else if (prefix.startsWith("smr")) {
					lineName = Translation.translation(mLanguage,
							"\u65b0\u52a0\u5761\u6377\u904b", "SG MRT/LRT");
				} else if (prefix.startsWith("ctaL")) {
					lineName = Translation.translation(mLanguage,
							"\u829d\u52a0\u54e5\u706b\u8eca", "Chicago L-Train");
					description = Translation.translation(mLanguage,
							"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
							"All Route Map & Travel Time");
				} else if (prefix.startsWith("lot")) {
					lineName = Translation.translation(mLanguage,
							"London Tube/Rail", "London Tube/Rail");
					description = Translation.translation(mLanguage,
							"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
							"All Route Map & Travel Time");
				} else {
					lineName = "";
				}
				routeInfoList.add(0, new RouteInfo("MRTLINE", lineName, prefix,
						description, "", "", "", null, null));
			}
		}
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				routeInfoList, new HashSet<String>(), noServiceRoute,
				mLanguage, mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
	}

	public void showGTFSRoute(String companyText) {
		try {
			ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
			HashSet<String> noServiceRoute = new HashSet<String>();
			String lowerText = companyText.toLowerCase();
			for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				String companyName = routeInfo.getCompanyName();
				if (companyName == null
						|| !companyName.toLowerCase().contains(lowerText)) {
					continue;
				}
				routeInfoList.add(routeInfo);
			}
			// Supported GTFS cities sort by name, then long name; other cities use sortRouteName.
			Collections.sort(routeInfoList, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo e1, RouteInfo e2) {
					try {
						if (Config.cityId != null && Config.cityId.size() > 0
								&& DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
							int compareResult = e1.name.compareTo(e2.name);
							if (compareResult > 0) {
								return 1;
							}
							if (compareResult < 0) {
								return -1;
							}
							if (e1.longName != null && e2.longName != null) {
								return e1.longName.compareTo(e2.longName);
							}
						}
					} catch (Exception e) {
					}
					return sortRouteName(e1, e2);
				}
			});
			// Rail, tram and metro lists get a header whose departure is "GTFS" + type.
			if (lowerText.toLowerCase().equals("rail")
					|| lowerText.toLowerCase().equals("tram")
					|| lowerText.toLowerCase().equals("metro")) {
				String lineName = Translation.translation(mLanguage,
						lowerText.toUpperCase(), lowerText.toUpperCase());
				String description = Translation.translation(mLanguage,
						"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
						"All Route Map & Travel Time");
				routeInfoList.add(0, new RouteInfo("MRTLINE", lineName,
						"GTFS" + lowerText.toLowerCase(), description, "", "",
						"", null, null));
			}
			adapter = new AdaptorSearchRouteList(mContext, mActivity,
					routeInfoList, new HashSet<String>(), noServiceRoute,
					mLanguage, mFilterOutRoute);
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception e) {
		}
	}
	/**
	 * In the name and coordinate arrays, index 0 is the current position (lat/log, 0 if unknown)
	 * and index 1 the searched stop. The stop's position is taken from the first stop whose
	 * three-character route prefix is not filtered out, and stays 0/0 if all are. Nothing opens
	 * when no stop has the name.
	 */
	public void showOneStopActivity(String searchString,String routeID){
		double lat_final=0;
		double log_final=0;
		ArrayList<StopInfo> stopInfoList=Util.getStopInfoByStopName(searchString);
		if(stopInfoList==null||stopInfoList.isEmpty())
			return;
		// first stop whose city is not filtered out
		for(StopInfo si:stopInfoList){
			if(!mFilterOutRoute.contains(si.routeId.substring(0,3))){
				lat_final=si.lat();
				log_final=si.log();
				break;
			}
		}
		Intent intent = new Intent(mContext, ShowOneStopActivity.class);
		String[] searchStop={Translation.translation("目前位置"),searchString};
		double[] latitude = new double[2];latitude[0]=lat;latitude[1]=lat_final;
		double[] longitude = new double[2];longitude[0]=log;longitude[1]=log_final;
		intent.putExtra("StopInfoList", stopInfoList);
		intent.putExtra("RouteID", routeID);
		intent.putExtra("StopName", searchStop);
		intent.putExtra("Lagitude", latitude);
		intent.putExtra("Logitude", longitude);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("FilterOutCity", mFilterOutRoute);
		mContext.startActivity(intent);
	}
	public void setupTimerShowADS(){
		// Timer runs on its own thread after 50 ms; timerAds moves to the UI thread before
		// touching views.
		new Timer().schedule(new timerAds(), 50);
	}
	public void showADS(){
		try{
			ShowDetailInfo.adjustLayoutHeightForAds(RouteInputActivity.this,RouteInputActivity.this,(LinearLayout)findViewById(R.id.llAdviewText));
		}catch (Exception e) {
		}
		// Ads load only when Config allows page 11, the showads resource is "1" and Config.SHOWADS
		// is set; otherwise the ad views are hidden.
		if(Config.isShowADS(11)&&(getResources().getString(R.string.showads).equals("1"))&&Config.SHOWADS){
			com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)this.findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		}else{
			try{
				((RelativeLayout)findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			}catch (Exception e) {
			}
			com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
	public void searchStopOnMap(){
		try{
			String[] stopNames= new String[1];stopNames[0]=Translation.translation("目前位置");
			double[] latitude = new double[1];
			double[] longitude = new double[1];
			getLatLog();
			latitude[0]=lat;
			longitude[0]=log;
			Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
			intent.putExtra("Title", Translation.translation(mLanguage, "地圖上找公車站牌", "Search Bus Stops On Map"));
			intent.putExtra("StopName", stopNames);
			intent.putExtra("Lagitude", latitude);
			intent.putExtra("Logitude", longitude);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("FocusLagitude", lat);
			intent.putExtra("FocusLogitude", log);
			intent.putExtra("DetailMarker", false);
			intent.putExtra("SearchLocation", true);
			intent.putExtra("ShowInstruction", Translation.translation(mLanguage, "移動地圖並在目的站牌附近的地圖上點一下", "Move map and click the location for searching bus stops"));
			mContext.startActivity(intent);
		}catch (Exception e) {
		}
	}
	/**
	 * Counts visits in setting 27 and shows a one-off hint at chosen counts. A non-null setCount
	 * only stores that number. The route long click passes 999999, which is above the 200 limit,
	 * so no hint shows after that.
	 */
	public void showEstimateTimeTypeHint(Integer setCount){
		try{
			if(setCount!=null){
				writeCount(0,setCount);
				return;
			}
			int pageCount=0;
			String tmp=RecentFilterNearStopHint.readRecentMode(27);
			if(tmp!=null)
				pageCount=Integer.parseInt(tmp);
			// Hints appear only for nonzero counts below 200 that are multiples of 3, and only at
			// these values: 3 theme; 6, 18, 90, 120 alias; 24, 108 plate number (Taiwan cities,
			// "any" and "twn" only); 33, 114 hot key. Any other count, including 24 or 108 in
			// other cities, falls through and is incremented.
			if(pageCount<200&&setCount==null&&(pageCount % 3) == 0&&pageCount!=0){
				if(pageCount == 6||pageCount == 18||pageCount == 90||pageCount == 120){
					showFontSizeAlertMessage(Translation.translation(mLanguage,
							"您可以隨喜好把公車路線名稱<font color=red>重新命名</font>,變成自己的公車名字,更方便識別與追蹤,先搜尋路線然後<font color=\"#ff0000\">按住路線名稱約2秒鐘</font>不放即可設定路線別名,同時也可以設定<font color=red>路線顏色</font><br>範例:",
							"<font color=red>Long click 2 seconds</font> on the route name to set <font color=red>route alias</font> or change route text and background color.<br>Example:"), 1,pageCount,setCount);
					return;
				}
				else if(pageCount == 24||pageCount==108){
					try{
						String tmpCity=Config.cityId.get(0);
                        if(RouteStopActivity.isTaiwanCity(Config.cityId.get(0))||tmpCity.equals("any")||tmpCity.equals("twn")){
    						showFontSizeAlertMessage(Translation.translation(mLanguage,
		    						"您可以使用<font color=red>車牌號碼</font>搜尋公車<font color=red>行駛路線及歷史行車紀錄</font>,直接在上方文字列輸入車牌號碼即會出現<font color=red>查詢行駛路線</font>按鈕,按下即可查詢,歷史行車紀錄有些是系統加值運算過,與實際可能會有誤差,僅供參考使用<br>範例:",
		    						"You can search bus routes by using <font color=red>Number Plate</font>. Input plate num in the searching box to search the <font color=red>bus routes and history driving logs</font>. Some driving logs are processed by computer algorithm. They are used as a reference only.<br>Example:"), 2,pageCount,setCount);
    						return;
						}
                        
                    }catch (Exception e) {
                    }
				}
				else if(pageCount == 3){
					showFontSizeAlertMessage(Translation.translation(mLanguage,
	    					"點畫面上方<font color=\"#ff0000\">預設主題</font>可更換到站時間顯示樣式,也可選擇<font color=\"#ff0000\">自訂主題</font>,設計自己喜歡的顏色樣式,也可選擇字型/大小和粗體字",
	    					"Click on the theme icon on the top of the screen to change font size and font face"), 0,pageCount,setCount);
					return;
				}
				else if(pageCount == 33||pageCount==114){
					showFontSizeAlertMessage(Translation.translation(mLanguage,
			    		"您可以自訂<font color=red>快捷按鍵</font>取代原先按鍵輸出的文字內容,<font color=red>長按住要設定的按鍵</font>約2秒鐘即可進行設定,範例:",
			    		"You can set <font color=red>Hot Key</font> to replace the origianl button context. Long click on any button to set the context of the button. Example:"), 3,pageCount,setCount);
					return;
				}
			}
			// Reached only when no hint was shown; stores pageCount + 1. When a hint is shown, the
			// dialog's buttons write the counter instead.
			writeCount(pageCount,setCount);
		}catch (Exception e) {
		}
	}
	/**
	 * Stores pageCount + 1, or setCount itself when given. A negative pageCount counts as 0, so
	 * the lowest value stored this way is 1.
	 */
	public void writeCount(int pageCount,Integer setCount){
		if(pageCount < 0){
			pageCount = 0;
		}
		pageCount++;
		try{
			if(setCount!=null)
				RecentFilterNearStopHint.writeRecentMode(""+setCount,27);
			else
				RecentFilterNearStopHint.writeRecentMode(""+pageCount,27);
		}
		catch (Exception e) {
		}
	}
	public void showFontSizeAlertMessage(String mainString,final int showTitle,final int pageCount,final Integer setCount) {
		try {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			LayoutInflater adbInflater = getLayoutInflater();
			// Not cancelable. Only the confirm button, the go-to button (theme hint only) or the
			// remind-later box closes it, and each writes the counter first.
			alertDialog.setCancelable(false);
			View eulayout = adbInflater.inflate(R.layout.adaptor_confirmdialog, null);
			alertDialog.setView(eulayout);
			((TextView)eulayout.findViewById(R.id.tvAdaptorConfirmText)).setText(Html.fromHtml(mainString));
			CheckBox cbConfigm=((CheckBox)eulayout.findViewById(R.id.cbAdaptorConfigm));
			cbConfigm.setText(Translation.translation(mLanguage,"現在沒空看 下次再提醒我","I'm busy now. Remind me later."));
			Button btnConfirm=((Button)eulayout.findViewById(R.id.btnAdaptorConfirm));btnConfirm.setText(Translation.translation(mLanguage,"知道了","OK"));
			btnConfirm.setTag(cbConfigm);
			cbConfigm.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v){
					// Remind-later stores pageCount - 2. At 6 it stores 4, the next two visits
					// raise it to 6, and the same hint returns on the third.
					writeCount(pageCount-3,setCount);
					if(dialogHint!=null)
						dialogHint.dismiss();
				}
			});
			if(showTitle==0){
				final Button btnGoTo=(Button)eulayout.findViewById(R.id.btnAdaptorAction);btnGoTo.setText(Translation.translation(mLanguage,"去設定看看","Go to set"));btnGoTo.setVisibility(View.VISIBLE);
				btnGoTo.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View v){
						writeCount(pageCount,setCount);
						if(dialogHint!=null)
							dialogHint.dismiss();
						showRouteDemo();
					}
				});
			}
			if(showTitle==0||showTitle==1||showTitle==2||showTitle==3){
				try{
					String keyNumber="style";
					if(showTitle==1)
						keyNumber="alias";
					else if(showTitle==2)
						keyNumber="platenumsearch";
					else if(showTitle==3)
						keyNumber="keypad";
					if(Config.notificationHintPicture!=null){
						String message=PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture(keyNumber),mLanguage);
						if(message!=null){
							((LinearLayout)eulayout.findViewById(R.id.llConfirmDialogWebView)).setVisibility(View.VISIBLE);
							WebView wvMessage=((WebView)eulayout.findViewById(R.id.wvConfirmDialog));
							ShowDetailInfo.showWebView(wvMessage, message);
						}
					}
				}catch (Exception e) {
				}
			}
			cbConfigm.setChecked(false);cbConfigm.setVisibility(View.VISIBLE);
			btnConfirm.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v){
					Button btn=(Button)v;
					// Confirming stores pageCount + 1, so this count is passed and its hint is not
					// shown again.
					writeCount(pageCount,setCount);
					if(dialogHint!=null)
						dialogHint.dismiss();
				}
			});
			LayoutInflater inflater = getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle=((TextView)dialoglayout.findViewById(R.id.tvCustomDialogTitleMain));
			if(showTitle==1)
				tvTitle.setText(Translation.translation(mLanguage,"溫馨小提示 - 設定路線別名及顏色","A little hint - Alias/Color"));
			else if(showTitle==2)
				tvTitle.setText(Translation.translation(mLanguage,"溫馨小提示 - 用車牌查行駛紀錄","A little hint - Driving Logs by Platenum"));
			else if(showTitle==3)
				tvTitle.setText(Translation.translation(mLanguage,"溫馨小提示 - 自訂快捷按鍵","A little hint - Setting Hot Key"));
			else
				tvTitle.setText(Translation.translation(mLanguage,"溫馨小提示 - 更換顯示主題及字型","A little hint - Change Theme"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			alertDialog.setCustomTitle(dialoglayout);
			dialogHint= alertDialog.show();
		}catch(Exception e){	
		}
	}

	public void showRouteDemo(){
		try{
			ShowRouteStopExample mShowRouteStopExample=new ShowRouteStopExample();
			mShowRouteStopExample.showRouteDemo(mActivity,mContext, mLanguage, onDismissListener);
		}catch (Exception e) {
		}
	}

	public void showHotLineWebView(final boolean isShowWordCloud) {
		try{
			if(isShowWordCloud){
				llListView.setVisibility(View.GONE);
				llWebView.setVisibility(View.VISIBLE);
				loadingWordCloudTask();
			}else{
				llListView.setVisibility(View.VISIBLE);
				llWebView.setVisibility(View.GONE);
			}
		}catch (Exception e) {
		}
	}
	public void loadingWordCloudTask() {
        new WordCloudTask().execute();
	}

	public float dpFromPx(final Context context, final float px) {
	    return px / context.getResources().getDisplayMetrics().density;
	}
	public void showPopularRouteWebView(String dataString) {
		try{
			int mWidth=llWebView.getWidth();
			int mHeight=llWebView.getHeight();
			
			int mWidthDP=(int)dpFromPx(mContext, mWidth);
			int mHeightDP=(int)dpFromPx(mContext, mHeight);
			// WIDTH and HEIGHT in the page are replaced by the container size in dp minus 10 and
			// minus 5. A 1080 x 1500 px container at density 3 gives 350 and 495.
			dataString=dataString.replace("WIDTH", ""+(mWidthDP-10));
			dataString=dataString.replace("HEIGHT", ""+(mHeightDP-5));
			
			WebView wView=(WebView)findViewById(R.id.wvRouteInput);
	        wView.setWebChromeClient(new WebChromeClient());
			wView.getSettings().setJavaScriptEnabled(true);
			// The page calls back through "JWordCloud"; showPopularRoute is the method marked
			// @JavascriptInterface.
			wView.addJavascriptInterface(this, "JWordCloud");
			// The asset base URL lets the page load files from the app's assets by relative path.
			wView.loadDataWithBaseURL("file:///android_asset/", dataString, "text/html", "UTF-8", null);
		}catch (Exception e) {
		}
	}
	@JavascriptInterface
	public void showPopularRoute(String routeName){
		try{
			// The name from the page is looked up as a route id. An unknown id throws, and the
			// exception is caught and ignored.
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(routeName);
			final Intent intent = new Intent(mContext, RouteStopActivity.class);
			intent.putExtra("RouteID", routeInfo.routeId);
			intent.putExtra("Lagitude", MainActivity.latitude);
			intent.putExtra("Logitude", MainActivity.longitude);
			intent.putExtra("Language", mLanguage);
			mContext.startActivity(intent);
		}catch (Exception e) {
		}
	}
	public void showFilterOutRouteDialog(String hintText){
		try {
			String mShowString=Translation.translation(mLanguage,"請選擇縣市路線","Select City Routes");
			if(Config.cityId.get(0).equals("hkb"))
				mShowString=Translation.translation(mLanguage,"請選擇巴士路線","Select Bus Routes");
			else if(Config.isShowFilterAgencyIdCity())
				mShowString=Translation.translation(mLanguage,"請選擇巴士業者","Select Bus Agency");
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
			adapterFilterOutRoute=new AdaptorFilterBusRoute(mActivity,mLanguage);
			View eulayout = mActivity.getLayoutInflater().inflate(R.layout.activity_filteroutroute, null);
			if(hintText!=null){
				String message=Translation.getButtonRemark(hintText);
				if(message!=null){
					((LinearLayout)eulayout.findViewById(R.id.llFilterOutRouteText)).setVisibility(View.VISIBLE);
					((TextView)eulayout.findViewById(R.id.tvFilterOutRouteText)).setText(Html.fromHtml(message));
				}
			}
			Rect displayRectangle = new Rect();//取得螢幕大小
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            eulayout.setMinimumWidth((int)(displayRectangle.width()));//設定Layout寬度為螢幕寬度
			alertDialog.setView(eulayout);
			try{
				alertDialog.setCancelable(false);
			}catch (Exception e) {
			}
			ListView lvFilterOutRoute=(ListView)eulayout.findViewById(R.id.lvFilterOutRoute);
			lvFilterOutRoute.setAdapter(adapterFilterOutRoute);
			
			Button btnNewFavoriteDetailOk=(Button)eulayout.findViewById(R.id.btnFilterOutRouteOk);btnNewFavoriteDetailOk.setOnClickListener(clickFilterOutRouteOk);btnNewFavoriteDetailOk.setText(Translation.translation(mLanguage,"確定","OK"));
			Button btnNewFavoriteDetailCancel=(Button)eulayout.findViewById(R.id.btnFilterOutRouteCancel);btnNewFavoriteDetailCancel.setOnClickListener(clickFilterOutRouteCancel);btnNewFavoriteDetailCancel.setText(Translation.translation(mLanguage,"取消","Cancel"));
			
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.custom_title_filteroutroute, null);
			((LinearLayout)dialoglayout.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
			((TextView)dialoglayout.findViewById(R.id.tvCustomTitle)).setText(mShowString);
			((TextView)dialoglayout.findViewById(R.id.tvCustomTitleSelectAll)).setText(Translation.translation(mLanguage,"全部","All"));
			CheckBox cbAll=((CheckBox)dialoglayout.findViewById(R.id.cbCustomTitle));
			cbAll.setOnClickListener(clickFilterOutRouteSelectAll);
			// The "All" box starts checked only when nothing is filtered out.
			boolean cbAllBoolean=false;
			if(mFilterOutRoute.isEmpty())
				cbAllBoolean=true;
			cbAll.setChecked(cbAllBoolean);
			alertDialog.setCustomTitle(dialoglayout);
			dialogFilterBusRoute= alertDialog.show();
		    WindowManager.LayoutParams dialogLayout = new WindowManager.LayoutParams();
		    dialogLayout.copyFrom(dialogFilterBusRoute.getWindow().getAttributes());
		    dialogLayout.width=WindowManager.LayoutParams.FILL_PARENT;dialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogFilterBusRoute.getWindow().setAttributes(dialogLayout);
		} catch (Exception e) {
		} 
	}
	public void showMapSearch(){
		try{
			Intent intent = new Intent(mContext, MainNearStopActivity.class);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("address", MainActivity.mAddress);
			startActivity(intent);
		}catch (Exception e) {
		}
	}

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
            // Up to 3 candidates are requested; onActivityResult uses the first.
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
                // Request code 1 comes from doSpeechRecognition. A sentence naming two places is
                // returned by parsingTwoDestinationSentence as "start@@end", otherwise as null.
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
                            // A schedule keyword as the destination opens the schedule of the
                            // route named as start.
                            if(end.equals("時刻表") && !start.isEmpty() && !start.equals("-")){
                                showRouteOrSchedule(start, 1); // 1 : Show Schedule
                                return;
                            }
                            // A missing start ("" or "-") means the current position.
                            if(start.isEmpty() || start.equals("-")){
                                start = "這裡";
                            }
                            if(start.equals("這裡")) {
                                getLatLog();

                                // Transfer stops around the current position are tried first. If
                                // there are none, the address of the position becomes the start
                                // for the route planner.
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
                            // Exactly one route with this exact name opens directly. Otherwise the
                            // text goes into the field and twChanged lists the matches. When
                            // nothing matches at all, a web search is used.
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
            // The hint must be exactly two lines, Chinese then English. "\n" written as text
            // becomes <br>, and "<s>" becomes two non-breaking spaces. Anything else gives an
            // empty hint.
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

            // Setting 13 equal to "1", written by the never-show box, skips the hint.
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
    /**
     * Opens the first route filed under the spoken name, ignoring case; "ptl" compares only the
     * first word. act 1 opens the schedule.
     */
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

    /**
     * Runs once per process; the flag is set even when no entry matches.
     * Config.preLoadRouteEstimateTime holds groups separated by '@', each a ','-joined id list.
     * The first group starting with the current city id is queued: for city "abc",
     * "abc1,abc2@xyz9" queues abc1 and abc2.
     */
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

    /**
     * Resolves a button's regular-expression group. The prefix picks the field: "ROUTEID:" route
     * id, "LONGNAME:" long name, "AGENCY:" agency id compared exactly, not as a pattern; no prefix
     * means the route name. ".*" returns every route. Returns null when no expression is defined
     * or it fails, and the caller then finds no match.
     */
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
                // find() is a partial match, so "1" matches "10" and "21"; anchor with ^ and $ to
                // match whole names.
                if(routeName != null && p.matcher(routeName).find()){
                    returnString.add(rI.routeId);
                }
            }
            return returnString;
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Builds one tab per filter value, all hidden until showTabSet decides. Tab 0 is "All", and
     * tab k for k >= 1 is entry k-1 of the list that showTabSet walks in the same order.
     */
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
            // Cities with no agency, group or listed filter tabs get no tabs; refreshTabSet
            // returns early for them too.
            if (!bAgencyCity && !bGroupCity && !Config.showRouteFilterTab.contains(Config.cityId.get(0))) {
                return;
            }
            ArrayList<String> showFilterCityId = new ArrayList<String>();
            showFilterCityId.add(firstTabName);
            if(Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))){
                showFilterCityId.addAll(ReadBusInfoDB.getCompanyNameList());
            }
            else{
                // For cities shown by name, tab i+1 shows Config.cityName.get(i) while showTabSet
                // and clickTab use Config.cityId.get(i). The two lists must stay index-aligned.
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
                // Names longer than 8 characters in English, or 2 in other languages, go on two
                // lines: "Kaohsiung" becomes "Kaohsiun", a line break, then "g". clickTab strips
                // the break to get the value back. Group-city names are never split.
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
            // All tabs start hidden; showTabSet shows those that have routes in the current list.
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
                // The first three characters of a route id act as its city code. Synthetic rows
                // are skipped, because ids "POI", "POIDESC", "MRTLINE" and "ALIAS" start with the
                // codes in specialCityCode.
                cityCode = rI.routeId.substring(0, 3);
                if (specialCityCode.contains(cityCode)) continue;
                // Agency cities group by agency id, and the filter-out set is checked against that
                // id. Company-sorted cities then record the company name instead.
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

            // With fewer than two distinct values there is nothing to choose between, so all tabs
            // and the filter button are hidden.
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
                    // Tab 0 is "All", so value i maps to tab i + 1.
                    mTabHost.getTabWidget().getChildAt(i + 1).setVisibility(View.VISIBLE);
                } else {
                    mTabHost.getTabWidget().getChildAt(i + 1).setVisibility(View.GONE);
                }
            }
            mTabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);


            if (btnRouteInputFilter.getVisibility() != View.VISIBLE) {
                btnRouteInputFilter.setVisibility(View.VISIBLE);
            }
            // Agency, group and company-sorted cities show the tab bar at once. Other cities show
            // the filter button, and clickRouteInputFilter reveals the bar.
            if (Config.isShowFilterAgencyIdCity() || Config.isShowFilterGroupCity() || Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0))) {
                mTabHost.getTabWidget().setVisibility(View.VISIBLE);
                btnRouteInputFilter.setVisibility(View.GONE);
            }
        }
        catch (Exception e){

        }
    }

	/**
	 * Reads GPS only while both lat and log are 0, so a known position, including one from the
	 * intent, is reused. A simulated location is used when enabled.
	 */
	public void getLatLog() {
		if (lat != 0 || log != 0)
			return;
		
		try {
			GPSTracker gps = new GPSTracker(mContext, null);
			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			// check if GPS enabled
			if (gps.canGetLocation()) {
				lat = gps.getLatitude();
				log = gps.getLongitude();
			}

			gps.stopUsingGPS();
		} catch (Exception e) {
		}
	}

	public void showRouteAlias() {
		try {
			HashMap<String, String> recentRouteAlias = RecentCustomRouteAlias.recentRouteAliasMap;
			// With no aliases, a hint on how to set them is shown instead of an empty list.
			if (recentRouteAlias.size() == 0) {
				showSetRouteColorHintMessage(
						"請先搜尋路線,然後按住路線名稱約2秒鐘不放即可設定路線別名及路線顏色,設定完成,可在此檢視有設定別名的公車路線",
						"Search a route first and then Long Click on the route name about 2 seconds to set route alias and color.");
				return;
			}
			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<RouteInfo>();
			for (String routeKey : recentRouteAlias.keySet()) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
				if (routeInfo == null)
					continue;

				String alias = recentRouteAlias.get(routeKey);
				if (alias == null)
					continue;

				// The alias row carries the route id in the departure slot, which the click and
				// long-click handlers read back.
				RouteInfo info = new RouteInfo("ALIAS", alias, routeKey, "", "", "", "", null, null);

				try {
					// shortName is the alias's leading digits, used by sortRouteName: "12A" gives
					// "12". An alias without leading digits keeps the whole alias.
					info.shortName = alias.replaceFirst("^(\\d+).*", "$1");
				} catch (Exception ex) {
				}
				routeListAdaptor.add(info);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (lhs.name.equals(rhs.name))
							if (lhs.longName != null && rhs.longName != null)
								return lhs.longName.compareTo(rhs.longName);
							else
								return 0;
						return sortRouteName(lhs, rhs);
					} catch (Exception ex) {
					}
					return 0;
				}
			});

			// Empty filter set, so alias rows are never hidden by the route filter.
			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<String>(), new HashSet<String>(), mLanguage, new HashSet<String>());
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
			return;
		}
	}

	public void showAllRoutes() {
		try {
			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<RouteInfo>();
			HashSet<String> routeKeys = ReadBusInfoDB.allRouteIdList;
			for (String routeKey : routeKeys) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
				if (routeInfo == null)
					continue;

				routeListAdaptor.add(routeInfo);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (lhs.name.equals(rhs.name))
							if (lhs.longName != null && rhs.longName != null)
								return lhs.longName.compareTo(rhs.longName);
							else
								return 0;
						return sortRouteName(lhs, rhs);
					} catch (Exception ex) {
					}
					return 0;
				}
			});

			refreshTabSet(routeListAdaptor);

			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<String>(), new HashSet<String>(), mLanguage, new HashSet<String>());
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * find() accepts the pattern anywhere in the text. "AB-12" and "xAB-123y" match; "A-12" does
	 * not, because each side needs at least two characters. Also shows the plate-search button
	 * only while the text matches.
	 */
	public boolean isPlateNum(String text) {
		try {
			if (patPlateNum == null)
				return false;
			if (patPlateNum.matcher(text).find()) {
				btnPlateNum.setVisibility(View.VISIBLE);
				return true;
			} else
				btnPlateNum.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
		return false;
	}

	public void searchIntercityRouteCity() {
		try {
			// Location is fetched once and kept in curLat and curLog; 0 in either one counts as
			// unknown.
			if (curLat == 0 || curLog == 0) {
				GPSTracker gps = new GPSTracker(this, null);

				// check if GPS enabled
				if (gps.canGetLocation()) {
					curLat = gps.getLatitude();
					curLog = gps.getLongitude();
				}

				gps.stopUsingGPS();
			}
		} catch (Exception ex) {
		}

		try {
			int currentIntercityCityIndex = -1;
			NearbyAPI nearMe = new NearbyAPI(mLanguage);
			// Asks for up to 5 nearest cities. The first one in intercityCityCode preselects the
			// departure button.
			ArrayList<String> sortedCityList = nearMe.getNearestCity(
					curLat, curLog, 5);
			try {
				for (int c = 0; c < sortedCityList.size(); c++) {
					if (intercityCityCode.contains(sortedCityList.get(c))) {
						currentIntercityCityIndex = intercityCityCode
								.indexOf(sortedCityList.get(c));
						break;
					}
				}
			} catch (Exception ex) {
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.activity_departdest,
					null);
			builder.setView(dialogContent);

			// setup button btnIntercityStart
			Button btnDeviceDepart = (Button) dialogContent
					.findViewById(R.id.edIntercityStart);
			btnDeviceDepart.setHint(Translation.translation(mLanguage, "出發縣市", "Departure"));
			btnDeviceDepart.setOnClickListener(clickIntercityStart);
			// get user current location and try select nearby city name
			if (currentIntercityCityIndex != -1)
				if (mLanguage.toLowerCase().contains("en"))
					btnDeviceDepart
							.setText(intercityCityNameEn
									.get(currentIntercityCityIndex));
				else
					btnDeviceDepart
							.setText(intercityCityName
									.get(currentIntercityCityIndex));

			btnIntercityStart = btnDeviceDepart;

			// setup button btnIntercityEnd
			Button btnIntercityEnt = (Button) dialogContent
					.findViewById(R.id.edIntercityEnd);
			btnIntercityEnt.setHint(Translation.translation(mLanguage, "目的地縣市", "Destinat."));
			btnIntercityEnt.setOnClickListener(clickIntercityEnd);
			btnIntercityEnd = btnIntercityEnt;

			ImageButton btnSearchIntercityRouteDepart = (ImageButton) dialogContent
					.findViewById(R.id.imgIntercitySearch);
			btnSearchIntercityRouteDepart.setOnClickListener(clickSearch);

			ImageButton btnExchangeIntercityRouteLocation = (ImageButton) dialogContent
					.findViewById(R.id.imgIntercityExchange);
			btnExchangeIntercityRouteLocation
					.setOnClickListener(clickExchange);
			if (mLanguage.toLowerCase().equals("en"))
				btnExchangeIntercityRouteLocation
						.setImageResource(R.drawable.exchange48e);

			// listview displays recent intercity
			ArrayList<String> recentIntercity = RecentIntercityCity
					.readRecentIntercity();
			ArrayList<String> intercityDisplayList = new ArrayList<String>();
			for (int i = 0; i < recentIntercity.size(); i++) {
				String intercityPair = recentIntercity.get(i);
				String[] cityCodes = intercityPair.split(",");
				int startIndex = intercityCityCode.indexOf(cityCodes[0]);
				int endIndex = intercityCityCode.indexOf(cityCodes[1]);

				// Stored pairs are "start,end" city codes; a pair with an unknown code is not
				// listed.
				if (startIndex < 0 || endIndex < 0)
					continue;

				// e.g. 台北市 往 新北市
				String displayIntercity = Translation.translation(mLanguage,
						intercityCityName.get(startIndex) + " 往 "
								+ intercityCityName.get(endIndex),
						intercityCityNameEn.get(startIndex) + " To "
								+ intercityCityNameEn.get(endIndex));
				intercityDisplayList.add(displayIntercity);

				// The most recent pair, if any, overrides the location guess on both buttons.
				if (i == 0) {
					btnIntercityStart.setText(Translation.translation(
							mLanguage, intercityCityName.get(startIndex),
							intercityCityNameEn.get(startIndex)));
					btnIntercityEnd.setText(Translation
							.translation(mLanguage,
									intercityCityName.get(endIndex),
									intercityCityNameEn.get(endIndex)));
				}
			}
			AdaptorNearStopSearchStop adapter = new AdaptorNearStopSearchStop(
					this, this, intercityDisplayList);
			ListView lvNearStops = (ListView) dialogContent
					.findViewById(R.id.lvInterity);
			lvNearStops.setAdapter(adapter);
			lvNearStops.setOnItemClickListener(lvClickSearchIntercity);

			View customTitle = getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout customTitleLayout = (LinearLayout) customTitle
					.findViewById(R.id.layoutCustomDialogTitle);
			customTitleLayout.setBackgroundColor(Config.getTitleColor(mContext));

			TextView tvTitle = (TextView) customTitle
					.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(Translation.translation(mLanguage, "請選擇出發及目的地縣市",
					"Select Departure and Destination City"));
			builder.setCustomTitle(customTitle);
			dialogChooseIntercityRouteCity = builder.show();

			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogChooseIntercityRouteCity.dismiss();
				}
			});
		} catch (Exception ex) {
		}
	}

	public void showListView(String title, ArrayList<String> contentList, AdapterView.OnItemClickListener listener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(this, mContext, contentList, mLanguage);
			LayoutInflater inflater = getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialogContent);
			ListView lvNearStops = (ListView) dialogContent.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvNearStops.setAdapter(adapter);
			lvNearStops.setOnItemClickListener(listener);

			View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout customTitleLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			customTitleLayout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(title);

			builder.setCustomTitle(customTitle);
			dialogArrivalTimeList = builder.show();

			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
			});
		} catch (Exception ex) {
		}
	}

	public void searchIntercityRoutes(String startCode, String endCode) {
		try {
			// search route
			ArrayList<String> routeList = ReadBusInfoDB.getIntercityRoutesByCity(startCode, endCode);
			// With no routes found, the city dialog stays open and the pair is not saved.
			if (routeList == null || routeList.size() == 0) {
				ToastCompat.makeText(
						mContext,
						Translation.translation(mLanguage,
								"查無客運路線資料\n(完整客運路線請下載台灣公車何時來)",
								"No intercity routes found!"),
						Toast.LENGTH_LONG).show();
				return;
			}

			// dismiss the choose city dialog
			dialogChooseIntercityRouteCity.dismiss();

			// insert the search into recent city
			RecentIntercityCity.add(startCode + "," + endCode);

			// display the intercity routes
			int startIndex = intercityCityCode.indexOf(startCode);
			int endIndex = intercityCityCode.indexOf(endCode);
			Translation.translation(mLanguage,
					intercityCityName.get(startIndex),
					intercityCityNameEn.get(startIndex));
			Translation.translation(mLanguage,
					intercityCityName.get(endIndex),
					intercityCityNameEn.get(endIndex));

			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<>();
			for (String route : routeList) {
				RouteInfo info = ReadBusInfoDB.getRouteInfo(route);
				if (info == null)
					continue;

				routeListAdaptor.add(info);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
							int result = lhs.name.compareTo(rhs.name);
							if (result > 0)
								return 1;
							else if (result < 0)
								return -1;
							else
								if (lhs.longName != null && rhs.longName != null)
									return lhs.longName.compareTo(rhs.longName);
						}
					} catch (Exception ex) {
					}

					return sortRouteName(lhs, rhs);
				}
			});

			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<String>(), new HashSet<String>(), mLanguage, mFilterOutRoute);
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds to stopNameList the stops found with 台 swapped for 臺 and the other way round; the set
	 * passed in is changed.
	 */
	public void getSpecialStopName(HashSet<String> stopNameList, String stopName) {
		// 查詢特別站名<"台"="臺">
		try {
			if (stopName.contains("台")) {
				HashSet<String> specialStops = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), stopName.replace("台", "臺"), mFilterOutRoute);
				if (specialStops.size() > 0)
					stopNameList.addAll(specialStops);
			}

			if (stopName.contains("臺")) {
				HashSet<String> specialStops = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), stopName.replace("臺", "台"), mFilterOutRoute);
				if (specialStops.size() > 0)
					stopNameList.addAll(specialStops);
			}
		} catch (Exception ex) {
		}
	}

	public void showPlateNumList(String[] plateNumList) {
		try {
			mPlateNumList = plateNumList;
			// A null list becomes one empty entry, so mPlateNumList is non-null and typed
			// filtering still runs.
			if (plateNumList == null)
				mPlateNumList = new String[]{""};

			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.adaptor_nearstopsearchstop, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

			// Make window resizable
			Rect displayRectangle = new Rect();
			mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			dialogContent.setMinimumWidth((int) ((displayRectangle.width() * 1f)));
			dialogContent.setMinimumHeight((int) ((displayRectangle.height() * 1f)));
			builder.setView(dialogContent);

			// setup EditText
			edPlateNum = (EditText) dialogContent.findViewById(R.id.edAdaptorNearStopSearchStop);
			edPlateNum.setText("");
			edPlateNum.requestFocus();
			skipOnChangePlateNum = false;
			edPlateNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String text = edPlateNum.getText().toString();
						showPossiblePlateNum(text);
						return true;
					}
					return false;
				}
			});
			edPlateNum.addTextChangedListener(plateNumEditorChanged);
			edPlateNum.setHint(Translation.translation(mLanguage, "輸入車牌號碼", "Input Plate Num"));

			Button btnSearch = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopOk);
			btnSearch.setText(Translation.translation(mLanguage, "搜尋", "Search"));
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchPlateNum.dismiss();
					String text = edPlateNum.getText().toString();
					if (text.isEmpty())
						return;

					writePlateNumQuery(text);
					new DownloadPlateNumLog(text).execute();
				}
			});

			Button btnSpeechRecognition = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition);
			btnSpeechRecognition.setVisibility(View.GONE);

			Button btnCancel = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopCancel);
			btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchPlateNum.dismiss();
				}
			});

			String plateNumHistory = RecentFilterNearStopHint.readRecentMode(71);
			// History in setting 71 is plate numbers joined by '@'. An absent or empty value gives
			// an empty list.
			ArrayList<String> plateNumHistoryList = (plateNumHistory == null || plateNumHistory.isEmpty()) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(plateNumHistory.split("@")));
			adaptorSearchPlateNum = new AdaptorNearStopSearchStop(mActivity, mContext, plateNumHistoryList);
			lvSearchPlateNum = (ListView) dialogContent.findViewById(R.id.lvAdaptorNearStopSearch);
			lvSearchPlateNum.setAdapter(adaptorSearchPlateNum);
			lvSearchPlateNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialogSearchPlateNum.dismiss();
					String text = (String) adaptorSearchPlateNum.getItem(position);
					if (text.isEmpty())
						return;

					writePlateNumQuery(text);
					new DownloadPlateNumLog(text).execute();
				}
			});

			dialogSearchPlateNum = builder.show();

			// Make window resizable
			int displayWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.9);
			int displayHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.6);
			dialogSearchPlateNum.getWindow().setLayout(displayWidth, displayHeight);
		} catch (Exception ex) {
		}
	}

	public void showPossiblePlateNum(String regExp) {
		if (mPlateNumList == null) return;
		ArrayList<String> possible = new ArrayList<String>();
		// Case-insensitive substring filter. Empty input gives an empty list, not all plates.
		if (!regExp.isEmpty())
			for (int i = 0; i < mPlateNumList.length; i++) {
				if (mPlateNumList[i].toLowerCase().contains(regExp.toLowerCase()))
					possible.add(mPlateNumList[i]);
			}

		Collections.sort(possible, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});

		adaptorSearchPlateNum.setData(possible);
		adaptorSearchPlateNum.notifyDataSetChanged();
	}

	public void writePlateNumQuery(String query) {
		try {
			// retrieve recent plate number queries
			String recentFromFile = RecentFilterNearStopHint.readRecentMode(71);
			StringBuilder builder = new StringBuilder();
			if (recentFromFile != null && !recentFromFile.isEmpty()) {
				// This is a substring test on the whole stored string. A plate contained in any
				// stored entry, such as "AB-12" when "AB-123" is stored, is not added.
				if (recentFromFile.contains(query))
					return;

				builder.append(recentFromFile);
				builder.append("@");
			}
			builder.append(query);
			RecentFilterNearStopHint.writeRecentMode(builder.toString(), 71);
		} catch (Exception e) {
		}
	}

	public void applyCustomButtonText(){
		
		try {
			HashMap<Integer, CustomButton> hm = readCustomButtonHashMap();
			
			for(int i=0;i<btnList.length;i++){
				try {
					CustomButton cb = hm.get(i);
					if(cb != null){
						Button btn = (Button) this.findViewById(btnList[i]);
						String outText = cb.text.replace("\\n", "\n");
						btn.setText(outText);
					}
				} catch (Exception e) {
					//do nothing
				}
				
			}
			mCustomButton = hm;
			
		} catch (Exception e) {
		}
		
		
	}

    public void showTaiwanTrip(){
    	try {
    		
			InputStream inputStream = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("taiwantrip",
	                "raw", mContext.getPackageName()));
			
			String[] rIDs = FileUtil.readLine(inputStream);
			ArrayList<RouteInfo> ri = new ArrayList<RouteInfo>();
			
			for(int i=0;i<rIDs.length;i++){
				if(!rIDs[i].isEmpty()){
					RouteInfo single = ReadBusInfoDB.getRouteInfo(rIDs[i]);
					if(single != null){
						ri.add(single);
					}
				}
			}
			
			Collections.sort(ri, new Comparator<RouteInfo>() {	
		        
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					if(lhs.name.equals(rhs.name)){
						if(lhs.longName == null || rhs.longName == null){
							
							return 0;
						}
						else{
							return lhs.longName.compareTo(rhs.longName);
						}
					}
					else{
						return sortRouteName(lhs,rhs);
					}
				}
		     });
				
			refreshTabSet(ri);
			
			adapter = new AdaptorSearchRouteList
						(mContext, mActivity, ri, new HashSet<String>(), new HashSet<String>(), mLanguage ,mFilterOutRoute);
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener (lvclickRouteList);
			lvRouteList.setOnItemLongClickListener (longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
			
		} catch (Exception e) {
			//Do nothing;
		}
    
    }


    /**
     * Searches for transfer stops with radius 150, then 200, then 250, and opens the first
     * non-empty result. Returns false when all three are empty or on error.
     */
    public static boolean showOneStopPassDestination(Context context , String language , double lat , double log , String destination){
    	try {
    		boolean hasFound = false;
    		double searchingRadius = 150.0;
    		ReadBusInfoDB.log("Searching radius: " + searchingRadius);
    		String currentLocation = Translation.translation("目前位置");
    		// widen the search radius step by step until transfer stops are found
    		do{
    			ArrayList siList =  Util.getTransferStopInfo(lat,log,searchingRadius);
    	    	
    	    	if(siList != null && !siList.isEmpty()){
    				
    				Intent intent = new Intent(context, ShowOneStopActivity.class);
    	    	    String stopName[] = {currentLocation , currentLocation};
    	    	    double[] Lagitude = {lat, lat};
    	    	    double[] Logitude = {log, log};
    	    	    
    	    	    intent.putExtra("StopInfoList", siList);
    	    	    intent.putExtra("ShowTransferRoute", "1");
    	    	    intent.putExtra("Radius", searchingRadius);
    	    	    intent.putExtra("StopName", stopName);
    	    	    intent.putExtra("Lagitude", Lagitude);
    	    	    intent.putExtra("Logitude", Logitude);
    	    	    intent.putExtra("Language", language);
    	    	    intent.putExtra("PassStopName", destination);
    	    	    intent.putExtra("CURRENTPOSITION", true);
    	    	    context.startActivity(intent);  
    	    		hasFound = true;
    	    		break;
    			}
    	    	else{
    	    		searchingRadius += 50;
    	    		if(searchingRadius>250){
    	    			hasFound = false;
    	    			break;
    	    		}
    	    	}
    		}while(!hasFound);
    		
    		if(hasFound){
    			return true; 
    		}else{
    		  return false;
    		}
			
		} catch (Exception e) {
		  return false;
		}
    
    }

	public void showOneStopPassDestination(String destination){
	
		try {
			getLatLog();
			boolean success = showOneStopPassDestination(mContext, this.mLanguage, lat ,log  ,destination );
					
		 	if(!success){
				ToastCompat.makeText(this.getApplicationContext(), Translation.translation(mLanguage,"目前位置附近沒有抵達"+destination +"的公車","No bus route to " + destination), Toast.LENGTH_SHORT).show();
	
		 	}   
			
		} catch (Exception e) {
		}
	}

	public void findDestinationRoute(){
		try {
			MainNearStopActivity mSA = new MainNearStopActivity();
			mSA.activity = mActivity;
			mSA.context = mContext;
			mSA.mLanguage=mLanguage;
			mSA.searchStop(0, this, null);

		} catch (Exception e) {
		}
	}

	/**
	 * Shows a button's remark once per button name; the seen mark is written before the dialog
	 * opens. Returns false when there is no remark or it was already shown.
	 */
	public boolean showButtonRemark(String btnName){
		try {
			
			String mText = Translation.getButtonRemark(btnName);
			if(mText == null){
				return false;
			}
			else{
				if(RecentButtonRemark.readRecentLanguage(btnName) != null){
					return false;
				}
				else{
					RecentButtonRemark.writeRecentLanguage(btnName, "1");
					AlertDialog.Builder alertadd = new AlertDialog.Builder(mContext);
					
					LayoutInflater factoryinfo = mActivity.getLayoutInflater();
					alertadd.setCancelable(false);
					View viewRemark = factoryinfo.inflate(R.layout.adaptor_confirmdialog, null);
						
					alertadd.setView(viewRemark);
					TextView tv = (TextView) viewRemark.findViewById(R.id.tvAdaptorConfirmText);
			
					tv.setText(Html.fromHtml(mText));
					
					CheckBox cb = (CheckBox) viewRemark.findViewById(R.id.cbAdaptorConfigm);
					cb.setVisibility(View.GONE);
		
					Button btnConfirm = (Button) viewRemark.findViewById(R.id.btnAdaptorConfirm);
					btnConfirm.setText(Translation.translation(mLanguage,"我瞭解了","OK"));
					btnConfirm.setTag(cb);
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
	
							dialogRemark.dismiss();
						}
					});
						
					LayoutInflater inflater = mActivity.getLayoutInflater();
					View title = inflater.inflate(R.layout.custom_dialog_title_main, null);
				    TextView tvTitle = (TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
				    tvTitle.setText(btnName); 
				    alertadd.setCustomTitle(title);
					
						dialogRemark = alertadd.show();
				}
			}
			
		} catch (Exception e) {
		}
		
		return true;
	}

	public int getButtonIndexById(int id){
		int result = -1;
		for(int i=0;i<btnList.length;i++){
			if(btnList[i] == id){
				result = i;
				break;
			}
		}
		return result;
	}
	// stored as "index@text@type" entries joined by '&'
	public HashMap<Integer, CustomButton> readCustomButtonHashMap(){
		HashMap<Integer, CustomButton> cbs = new HashMap<Integer, CustomButton>();
		try {
			String recentCustomButton = RecentFilterNearStopHint.readRecentMode(75);
			if(recentCustomButton == null){
				
			}else{
				   
				   String[] tempCutoms = recentCustomButton.split("&");
				   for(int i=0;i<tempCutoms.length;i++){
					   String mCustomAttriute[] = tempCutoms[i].split("@");
					   // A record with fewer than three '@' fields, or a non-numeric index, throws
					   // and ends parsing. Records read before it are still returned.
					   cbs.put(Integer.parseInt(mCustomAttriute[0]), new CustomButton(mCustomAttriute[1], mCustomAttriute[2]));
					   
				   }
				   
			}
		} catch (Exception e) {
			
		}
		
		return cbs;
	}

	/**
	 * Lists a favorite-stop folder, found by its Chinese or English name depending on the
	 * language. Keys are "TYPE:value". STOPNAME keys add exact stop names, with the 台/臺 variants
	 * also searched; any other type is taken as a route id.
	 */
	public void processFavoriteStopFolder(final String nameFolder){
		
		try {
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> mFolderList =  FavoriteStop.getFolder();
			boolean chi = true;
			if(this.mLanguage.toLowerCase().contains("en")){
				chi = false;
			}
			String folderName = null;
			for(int i=0;i<mFolderList.size();i++){
				FavoriteStop.FavoriteStopFolderInfo fi = mFolderList.get(i);
				
				String cTemp = fi.getChinese() ;
				String eTemp = fi.getEnglish();
				
				if( ( chi   &&   cTemp.equals(nameFolder))  || (!chi  &&   eTemp.equals(nameFolder)) ){
					folderName = fi.getFolder();
					break;
				}
			}
			if(folderName == null){
				return ;
			}
			
			HashMap<String , String> favoriteStop = FavoriteStop.readFavoriteStop(folderName);
		
		  	
		    ArrayList<RouteInfo> ri = new ArrayList<RouteInfo>();
		    HashSet<String> filter = new HashSet<String>();
		    for(String key:favoriteStop.keySet()){
		    	// Keys without ':' are skipped, and only the text between the first and second ':'
		    	// is used.
		    	String mFavoriteRoute[] = key.split(":");
				if(mFavoriteRoute.length<2){
					continue ;
				}
				String type =mFavoriteRoute[0];
				String search = mFavoriteRoute[1];
				
				if(type.equals("STOPNAME")){
					HashSet<String> result = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0) , search, mFilterOutRoute);
			    	getSpecialStopName(result, search);
			    	for(String re:result){
			    		// Only stop names equal to the stored one are kept, not every partial
			    		// match.
			    		if(re.equals(search)){
			    			filter.add(re);
			    		}
			    	}
			    	
				}
				else{
					RouteInfo singanId =ReadBusInfoDB.getRouteInfo(search);
					if(singanId == null){
						continue ;
					}
					ri.add(singanId);
				}
		    }	
		    
		    	Collections.sort(ri, new Comparator<RouteInfo>() {	
	
					@Override
					public int compare(RouteInfo lhs, RouteInfo rhs) {
						
						try {
							if(lhs.name.equals(rhs.name)){
								if(lhs.longName == null || rhs.longName == null){
									
									return 0;
								}
								else{
									return lhs.longName.compareTo(rhs.longName);
								}
							}
							else{
								return sortRouteName(lhs,rhs);
							}
						} catch (Exception e) {
							
							return 0;
						}
					}
			     });
	
		  
		    refreshTabSet(ri);
			// Empty filter set, so favorite entries are never hidden by the route filter.
			adapter = new AdaptorSearchRouteList
						(mContext, mActivity, ri, filter, new HashSet<String>(), mLanguage,new HashSet<String>());
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener (lvclickRouteList);
			lvRouteList.setOnItemLongClickListener (longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception e) {
		}
			
	}


	/**
	 * Loads the bus database off the UI thread behind a progress dialog, then finishes setup on
	 * the UI thread.
	 */
	private class initialTask extends AsyncTask<Void, Void, Boolean> {
		Context context;
		Activity activity;
		String mLanguage;
		Intent intent;
		
		public initialTask(Context context , Activity activity,Intent intent, String mLanguage) {
			this.context = context;
			this.activity = activity;
			this.mLanguage = mLanguage;
			this.intent = intent;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(context, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			  
			ShowDetailInfo.checkDBStatusAndLoad(activity ,context, mLanguage);

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			
			initialFunction(intent);
			
		}
	}


	public class timerAds extends TimerTask{
		@Override
		public void run() {
			// TimerTask runs off the UI thread, and ad views may only be changed on it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showADS(); 
				}
			});
		}
		
	}


	/**
	 * Loads the plate list off the UI thread, then opens the plate dialog.
	 */
	private class searchPlateNumTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			
			barProgressDialog = ProgressDialog.show(mContext, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
	
		}

		@Override
		protected String[] doInBackground(Void... arg0) {
			
			String[] result = null;
			try {
				// Reuses the list fetched for an earlier dialog in this activity instead of
				// downloading it again.
				if(mPlateNumList != null){
					result = mPlateNumList;
				}
				else{
					result = PrepareDataFacade.getPlateNumList(Config.rootPath);
				}
			
			} catch (Exception e) {
				// no action
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {

			
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// no Action
			}

			  showPlateNumList(result);
		}

	}

	private class DownloadPlateNumLog extends AsyncTask<Void, Void, HashMap<String,String> > {

		String mPlateNum;
		public DownloadPlateNumLog(String mPlateNum) {
			this.mPlateNum = mPlateNum;
		}

		@Override
		protected void onPreExecute() {
		
			barProgressDialog = ProgressDialog.show(mContext, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
		}

		@Override
		protected HashMap<String,String>  doInBackground(Void... arg0) {
			
			return PrepareDataFacade.getPlateNumRouteIdLog(mPlateNum);
		}

		@Override
		protected void onPostExecute(HashMap<String,String> routeIdLog) {
		
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
				
			} catch (Exception e) {
				// no Action
			}
				
		    try {
		      	ArrayList<RouteInfo> temp = new ArrayList<RouteInfo>(); 
		      	for(String routeId:routeIdLog.keySet()){
		      		String mLog = routeIdLog.get(routeId);
		      		RouteInfo singanId =ReadBusInfoDB.getRouteInfo(routeId);
		      		if(singanId == null){
						continue ;
					}
		      		
		    		// A new RouteInfo per route, so the "P:" marker below goes on this row only.
		    		// Name, color, short name and long name are copied for display and sorting.
		    		RouteInfo re = new RouteInfo(singanId.routeId, singanId.name, singanId.departure, singanId.destination, singanId.nameEng, singanId.departureEng, singanId.destinationEng,"" , null);
		    		// departureEng carries the plate number and its driving log
		    		re.departureEng = "P:" + this.mPlateNum +"@" + mLog;
		    		re.longName = singanId.longName;
		    		re.shortName = singanId.shortName;
		    		re.color =singanId. color;
		    		temp.add(re);
		    	}
		    	Collections.sort(temp, new Comparator<RouteInfo>() {	
	
					@Override
					public int compare(RouteInfo lhs, RouteInfo rhs) {
						
						try {
							if(lhs.name.equals(rhs.name)){
								if(lhs.longName == null || rhs.longName == null){
									
									return 0;
								}
								else{
									return lhs.longName.compareTo(rhs.longName);
								}
							}
							else{
								return sortRouteName(lhs,rhs);
							}
						} catch (Exception e) {
							return 0;
						}
					}
			     });
		    	
		       // An empty result still replaces the list with an empty adapter after the toast.
		       if(temp.size() == 0){
		    		ToastCompat.makeText(mContext, Translation.translation(mLanguage,"查無該車牌行駛資料","No driving log for the PlateNum") ,Toast.LENGTH_LONG).show(); 
					
				}
					 
		    		adapter = new AdaptorSearchRouteList
							(mContext, mActivity, temp, new HashSet<String>(), new HashSet<String>(), mLanguage ,new HashSet<String>());
				 	lvRouteList.setAdapter(adapter);
					lvRouteList.setOnItemClickListener (lvclickRouteList);
					lvRouteList.setOnItemLongClickListener (longClickRoute);
					lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					lvRouteList.setItemsCanFocus(true);
					return ;
				}
				catch(Exception e){
				
					
				}
			
		    }
		

	}
	private class WordCloudTask extends AsyncTask<Void, Void, String> {

		public WordCloudTask() {

		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(Void... arg0) {
			
			String result = "";
			try {
				result = BusQueryFacade.downloadPopularRoute(Config.cityId.get(0));
			
			} catch (Exception e) {
				// no action
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			
			try {
				
				showPopularRouteWebView(result);
			
			} catch (Exception e) {
				// no action
			}

			
		}

	}

}
