package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquerysystematl.adaptor.AdaptorFilterBusRoute;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystematl.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity
    implements OnMapReadyCallback {

    // Plate number: two alphanumeric groups of at least two characters joined by a dash
    public static String rePlateNum = "[\\da-zA-Z][\\da-zA-Z]+-[\\da-zA-Z][\\da-zA-Z]+";
    public EditText edRouteName;
    public ListView lvRouteList;
    public String mSearchText, mPOIName;
    public final int IPAGE;
    public Context mContext;
    public Activity mActivity;
    static String mSpeechRecognitionHint;
    final int RESULT_SPEECH;
    boolean onCreateFlag, skipOnChange, skipOnChangePlateNum;
    double lat, log, curLat, curLog;
    ImageButton btnRouteInputFilter;
    Button btnPlateNum, btnIntercityStart, btnIntercityEnd;
    LinearLayout llWebView, llListView;
    TextView edPlateNum;
    View dialogView;
    ListView lvSearchPlateNum;
    GoogleMap mMap;
    int activeKeyboardSet, mRecentFontIndex, mChooseType, mLongClickButtonIndex;
    Long mTimeSingleClick, mTimeLongClick;
    String[] mPlateNumList;
    HashSet<String> mFilterOutRoute;
    String mLanguage;
    HashSet<String> visibleCityId;
    String firstTabName;
    TabHost mTabHost;
    AlertDialog dialogXiaoMi;
    AlertDialog.Builder builderSingle;
    Menu mMenu;
    Dialog dialog,dialogSearchPlateNum,dialogArrivalTimeList,dialogHint,dialogFilterBusRoute,dialogRouteDemo,dialogRemark,dialogChooseIntercityRouteCity
            ,dialogButtonRename;
    AdaptorNearStopSearchStop adaptorSearchPlateNum;
    AdaptorFilterBusRoute adapterFilterOutRoute;
    AdaptorRouteDemo2 adapterRouteDemo;
    AdaptorSearchRouteList adapter;
    RadioGroup rgCustomButton;
    ProgressDialog barProgressDialog;
    RewardAdsDialog rewardAdsDialog;
    Pattern patPlateNum;
    HashMap<Integer,Integer> mButtonIdIndex ;
    HashMap<Integer, String> defaultButtonIndexText;
    HashMap<Integer, CustomButton> mCustomButton;
    HashSet<String> btnTextList,specialCityCode;
    static ArrayList<String> supportedFindDestinationRouteCity = new ArrayList(Arrays.asList("any",
            "twn", "kee", "tpe", "hsn", "tao", "tch", "tan", "ksn", "int", "yil", "kin", "hkb",
            "cta", "nyc", "mmi", "sde", "den", "sin", "lon", "edb", "ttc", "jta", "stb", "stl",
            "mwk", "ade", "seq", "can", "mds", "inp", "clb", "psb"));
    ArrayList<String> intercityCityNameEn, intercityCityName, intercityCityCode;

    Integer[] btnList;
    Integer[] btnListHide;

    TextWatcher twChanged;
    TextWatcher plateNumEditorChanged;

    View.OnClickListener clickBtn;
    AdapterView.OnItemClickListener lvclickRouteList;
    AdapterView.OnItemLongClickListener longClickRoute;
    DialogInterface.OnDismissListener onCustomColorDismiss;
    DialogInterface.OnDismissListener onCustomColorDismissShowRouteAlias;
    View.OnClickListener clickPOIStreetView;
    View.OnClickListener clickPOINearShop;
    DialogInterface.OnDismissListener onDismissListener;
    View.OnClickListener clickFilterOutRouteOk;
    View.OnClickListener clickFilterOutRouteCancel;
    View.OnClickListener clickFilterOutRouteSelectAll;
    View.OnClickListener clickSpeechRecognition;
    TabHost.OnTabChangeListener clickTab;
    View.OnClickListener clickRouteInputFilter;
    View.OnClickListener clickPlateNum;
    View.OnClickListener clickIntercityStart;
    View.OnClickListener clickIntercityEnd;
    AdapterView.OnItemClickListener clickCitySelected;
    View.OnClickListener clickExchange;
    View.OnClickListener clickSearch;
    AdapterView.OnItemClickListener lvClickSearchIntercity;
    View.OnLongClickListener longClickButtonListener;
    View.OnClickListener clickButtonRenameOk;
    View.OnClickListener clickButtonRenameDefault;
    View.OnClickListener clickButtonRenameCancel;

    class CustomButton{
        public String text, type;
        public CustomButton(String text, String type){
            this.text = text; this.type = type;
        }
    }

}
