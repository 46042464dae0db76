package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback{
	public Context mContext;
	Menu mMenu;
	public Activity mActivity;
	boolean onCreateFlag;
	String mLanguage;
	public EditText edRouteName;
	public ListView lvRouteList;
	int activeKeyboardSet;
	RewardAdsDialog rewardAdsDialog;
	LinearLayout llWebView, llListView;
	HashSet<String> mFilterOutRoute;
    public static String rePlateNum = "[\\da-zA-Z][\\da-zA-Z]+-[\\da-zA-Z][\\da-zA-Z]+";
	Pattern patPlateNum;
	Button btnPlateNum;
	AdaptorSearchRouteList adapter;
	HashSet<String> btnTextList;
	double lat,log;
	HashSet<String> specialCityCode;
    String[] mPlateNumList;
    HashMap<Integer, String> defaultButtonIndexText;
	HashMap<Integer, Integer> mButtonIdIndex;// key: ButtonId, value: index of btnList
    Integer[] btnList;
    Integer[] btnListHide;
    int mRecentFontIndex;
    TextWatcher twChanged;
    View.OnClickListener clickBtn;
    View.OnLongClickListener longClickButtonListener;
    View.OnClickListener clickPlateNum;
    View.OnClickListener clickSpeechRecognition;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_route_input);
		Softkeyboard keyboardLayout=(Softkeyboard) findViewById(R.id.LinearLayout1);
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
			for (int idx = 0; idx < btnList.length; idx++) {//設定按鈕的click listener為相同
				int btnId = btnList[idx];
				Button btn = (Button)findViewById(btnId);
				// set click listener for button
				btn.setOnClickListener(clickBtn);
				String strFontText="";
				if (btnId == R.id.button20){
					strFontText = Translation.translation(mLanguage, Config.mapSearchText, Config.mapSearchTextEn);
				}else{
					strFontText = Translation.translation(btn.getText().toString());
				}
				btn.setText(strFontText);
				btnTextList.add(strFontText);
				if ((btnId == R.id.button12 || btnId == R.id.button17) && Config.cityId.get(0).equals("any")
				)
					btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				else
					setFontFace(btn);
				btn.setOnLongClickListener(longClickButtonListener);
			    defaultButtonIndexText.put(idx,strFontText);
				mButtonIdIndex.put(btnId, idx);
			}
			
			applyCustomButtonText();
			for (int idx = 0; idx < btnListHide.length; idx++) {
				Button btn=(Button) findViewById(btnListHide[idx]);
				hideButton(btn);
			}
			
		    //車牌號碼
			try{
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
				mFilterOutRoute.addAll(RecentFilterOutRoute.readRecentFilterOutRoute());
			}
			catch(Exception ex){}
			preLoadRouteEstimateTime();
			showButtonColor();
		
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
        
    public void setFontFace(Button btn){
    	try{
    		FontFace.setFont(mLanguage, mContext, btn);
    		if (btn.getText().toString().length()>2)
    			return;
    		
    		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
    	}
    	catch(Exception ex){}
    }    
    
    public void hideButton(Button btn){
    	try{
	    	String strFontText=btn.getText().toString();
	    	
	    	if(strFontText.isEmpty())
	    		btn.setVisibility(View.GONE);	    	
    	}
    	catch(Exception ex){}
    }
    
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
}
