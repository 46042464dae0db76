package com.calretro.busquerysystematl.nearby;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.ChoosePlaceActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearby-places screen: a tab per place type, a weighted type chart when no type is chosen, and
 * lists filtered to the chosen radius around lag/log.
 */
public class NearbyActivity extends Activity  {
	public static String tmpDownloadFolder=Config.rootPath+"/tmpDownload";
	public static ArrayList<String> supportedBikeCity= new ArrayList<String>(Arrays.asList("any","twn","kee","tpe","hsn","tao","tch","tan","ksn","int","yil","kin","sin","cta"));	
	public static ArrayList<String> supportedLuggageCity= new ArrayList<String>(Arrays.asList("xxx"));	
	
	public static String nearbyTypeCache;
	public Context mContext;
	public Activity mActivity;
	public SynonymProcess sp;
	public double lag=0,log=0;
	public static String SpeechRecognition="語音辨識";
	public static String mTrailType="TRA";
	public static boolean adsShowed=false;
	 public  TabHost mTabHost;
	 public  AdaptorNearby adaptor;
	 public ArrayList<String> allTabNames;
	 public Menu mMenu;
	 public static String toiletData=null;
	 public int DEFAULT_RADIUS=1000;
	 public double radius=DEFAULT_RADIUS;
	 public ListView lvDetailInfo;
	 public int currentSelectedRadiusIndex=1;
	 /**
	  * Parallel to radiusList: the menu item at position i selects radiusList[i], so both arrays
	  * must keep the same length and order.
	  */
	 public int radiusItemId[]={
			 
			 							R.id.nearbymenu_500,
			 							R.id.nearbymenu_1000,
			 							R.id.nearbymenu_2000,
			 							R.id.nearbymenu_3000,
			 							R.id.nearbymenu_5000,
			 							R.id.nearbymenu_7000,
	 							};
	 
	 public int radiusList[]={500,1000,2000,3000,5000,7000};
	 public String title;
	 public String mLanguage;
	 public String mTitle;
	 public SynonymProcess spTranslation;
	 public String mSpeechInput="";
	 public int m_iType=0;
	 
	 public boolean bShowedFoamTree=false;
	 public int selectedTabIndex=-1;
	 public int nearStationIndex=-1;
	 public String mShowTab;
	 public String mShowMap;
	 public String mInstruction;
	 Timer timer=null;
	 ProgressDialog barProgressDialog;
	 public final int IPAGE=19;
	 static final int RESULT_SPEECH = 1;
	 static final int RESULT_PLACE = 2;
	 static final int RESULT_GOOGLEMAP = 3;
	 
	 public String mStationTitle;
		public ArrayList<Integer> mapSearchGroup=new ArrayList<Integer>();
		boolean bHideTabSet=false;
		boolean bFavoriteStop=false;
		
	/**
	 * Intent extras read here: Language, lagitude/logitude, Title, query (tab to open), ShowOnMap,
	 * showInstruction, ShowFavoriteStop and RADIUS.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		/* Set title bar color*/
		ActionBar actionBar = this.getActionBar();
	    ColorDrawable cd = new ColorDrawable(Config.getTitleColor(this));
	    actionBar.setBackgroundDrawable(cd);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	    
		this.getActionBar().setDisplayHomeAsUpEnabled(true); 
		
		adsShowed=false;
		
		Intent intent=getIntent();	
		mLanguage=intent.getStringExtra("Language");
		if(mLanguage==null) mLanguage="Zh_tw";
		
		spTranslation=new  SynonymProcess();
		
		
		try{
			// A translation table from the recent-mode store takes priority; the bundled raw
			// resource is read only when that returns null. Any failure is swallowed, leaving
			// spTranslation without entries.
			InputStream in =RecentFilterNearStopHint.readRecentModeInputStream(this,81);
			if(in==null){
				String translationfilename=getResources().getString(R.string.translationnearby);
				if(translationfilename==null || translationfilename.isEmpty()) translationfilename="translationnearbyactivity";
				in = getResources().openRawResource(getResources().getIdentifier(translationfilename, "raw", getPackageName()));
			}
			spTranslation.readSynonym(in);
		}catch(Exception ex){}
		
		lag=intent.getDoubleExtra("lagitude",0);
		log=intent.getDoubleExtra("logitude", 0);
		
	
		mTitle=intent.getStringExtra("Title");
		if(mTitle==null)
			mTitle=translation("目前位置");
		
		
		mShowTab= intent.getStringExtra("query");
		mShowMap= intent.getStringExtra("ShowOnMap");
		mInstruction= intent.getStringExtra("showInstruction");
		bFavoriteStop=intent.getBooleanExtra("ShowFavoriteStop", false);
		
		// Clears the shared mask cache so each opening of the screen starts without it.
		NearbyAPI.maskCache=null;
		
		// This local shadows the radius field until it is copied at the end of this block. A
		// RADIUS not in radiusList gives index -1, so no scope item is checked in the menu.
		int radius=intent.getIntExtra("RADIUS", 1000);
		Button b=(Button)findViewById(R.id.btnNearbyNewLocation);	
		if(Config.enableAPIFlag){
			b.setText(translation("搜尋其它地點"));
			b.setOnClickListener(clickOtherLocation);
		}else{
			b.setVisibility(View.GONE);
		}
		
		mapSearchGroup=new ArrayList<Integer>();
		showAddress();
		
		setCurrentSelectedRadiusIndex(radius);
		this.radius=radius;
		mContext=this;
		mActivity=this;
		
		
		sp=new  SynonymProcess();
			InputStream in = getResources().openRawResource(getResources().getIdentifier("synonymplacetypes", "raw", getPackageName()));
			sp.readSynonym(in);
		
		lvDetailInfo=(ListView)findViewById(R.id.lvNearbyTab);
		
		mTabHost=(TabHost)findViewById(R.id.tabHost);
		
		mTabHost.setup();	
		
		((HorizontalScrollView)findViewById(R.id.svNearby)).setVisibility(View.GONE);		
		
		getActionBar().setTitle(mTitle+" "+translation("附近的食衣住行育樂資訊"));
		
		// Tabs are built by ProcessSearchTask, so mTabHost has no tabs yet when onCreate returns.
		loadingNearbyTask(); 
		
		writeRouteLog(mShowTab);		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops any pending timer so no timer task runs against a destroyed activity.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		
		// Waits for the adapter's downloads to finish before the activity goes away.
		if(adaptor!=null){
			adaptor.waitDownloadComplete();
		}
		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (mLanguage.equals("En"))
    		getMenuInflater().inflate(R.menu.nearbyen, menu);
    	else
    		getMenuInflater().inflate(R.menu.nearby, menu);
    	mMenu=menu;
    	// The menu is created after onCreate, so the radius check mark and the mic/map icon are
    	// applied here from the state already set.
    	setMenuItemCheck();
    		Translation.translateMenu(menu.findItem(R.id.nearbymenu_scope).getSubMenu());
    	
    	try{
    		if(mTabHost!=null){
				int nTab=mTabHost.getCurrentTab();
				changeMaskMenu(nTab);
			}
		}catch(Exception ex){}
        return true;
    }
    /**
     * Swaps the mic item between map and microphone. Its title "MAP" or "MIC" is also the state
     * that onOptionsItemSelected reads, so the titles must stay in step with that check.
     */
    public void changeMaskMenu (int nContentIndex){
    	try{
    		if(mMenu==null) return;
    		MenuItem mic=mMenu.findItem(R.id.nearbymenu_speechrecognition);
		
    		if(mic==null) return;
		
		
    		if(nContentIndex==NearbyTypes.maskIndex){
			
    			mic.setIcon(getResources().getDrawable(R.drawable.map128));
    			mic.setTitle("MAP");
    		}else{
    			mic.setIcon(getResources().getDrawable(R.drawable.microphone));
    			mic.setTitle("MIC");				
    		}
    		
    	}catch(Exception ex){}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int targetIndex=-1;
        switch (item.getItemId()) {
        
        case android.R.id.home: 
            finish();
            return true;
        case R.id.nearbymenu_mapsearch:
        	mapSearch(-1);
            return true;
        case R.id.nearbymenu_streetview:
        	try{ShowDetailInfo.showGoogleStreetView(mContext,mLanguage,lag, log);	 }catch(Exception ex){}
            return true;
        case R.id.nearbymenu_speechrecognition:
            
        	
        	MenuItem item2=mMenu.findItem(R.id.nearbymenu_speechrecognition);
    		if(item2!=null){
    			
    			// On the mask tab this item opens the map search instead of speech input.
    			if(item2.getTitle().toString().contains("MAP")){
    				mapSearch(-1);
    				
    			}else{
    			
    				speechRecognition();
    			}
    		}
            return true;
            
        default:
        	int id=item.getItemId();
        	// Any other item id is matched against the radius items; one that matches none goes to
        	// the default handler.
        	for(int i=0;i<radiusItemId.length;i++){
        		if(id==radiusItemId[i]){
        			targetIndex=i;
        			break;
        		}
        	}
        	if(targetIndex>=0){
	            // The list is reloaded with the new radius before the check mark moves.
	            this.radius=radiusList[targetIndex];
	            changeRadius();            
	            currentSelectedRadiusIndex=targetIndex;
	            setMenuItemCheck();
	            return true;
        	}
            return super.onOptionsItemSelected(item);
        }
    }
   
    public void setMenuItemCheck(){
    	try{
	    	Menu langmenu=mMenu.findItem(R.id.nearbymenu_scope).getSubMenu();
	    	for(int i=0;i<radiusItemId.length;i++){
	    		MenuItem item=langmenu.findItem(radiusItemId[i]);
	    		if(i==currentSelectedRadiusIndex)
	    			item.setChecked(true);
	    		else
	    			item.setChecked(false);
	    	}	
    	}catch(Exception ex){}
    }
    /**
     * Exact match only: 1500 matches no entry and gives -1, which leaves every scope item
     * unchecked.
     */
    public void setCurrentSelectedRadiusIndex(int radius){
    	int newTargetRadiusIndex=-1;
    	for(int i=0;i<radiusList.length;i++){
    		if(radius==radiusList[i]){
    			newTargetRadiusIndex=i;
    			break;
    		}
    	}
    	this.currentSelectedRadiusIndex=newTargetRadiusIndex;
    }
	
	/**
	 * Adds one tab per NearbyTypes.AllTypeName entry, in order, so tab index i is type index i,
	 * then one hidden trailing tab at index AllTypeName.length that stands for "no type chosen".
	 */
	public void showNearbyTabSet(){
		
		int i;
		allTabNames =new ArrayList<String>();
		
		
		for(i=0;i<NearbyTypes.AllTypeName.length;i++){
		
			
				
				String tab=translation(NearbyTypes.AllTypeName[i]);
				// A type with no entry in the translation table gets an empty tab name and is
				// hidden below.
				if(spTranslation.getSynonymSet().get(NearbyTypes.AllTypeName[i])==null) tab="";
				
				allTabNames.add(tab);
		    	
		    	TabHost.TabSpec ts1 = mTabHost.newTabSpec(tab);    	
		     	
		    	ts1.setIndicator(tab);
		     	
		    	ts1.setContent(R.id.lvNearbyTab);
		     	
		    	mTabHost.addTab(ts1);

		    	String content="";
				// Luggage and mask tabs always stay hidden, even when they have a name.
				if(i!=NearbyTypes.luggageIndex && i!=NearbyTypes.maskIndex) content=tab;
				
		    	if(content.isEmpty() ){
		    		mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
		    	}
		    	
		   	}
		
		
		
    	for(i=0;i<NearbyTypes.AllTypeName.length;i++){
    		
    		View tabView = mTabHost.getTabWidget().getChildAt(i);
	   	    
    		TextView title=(TextView)tabView.findViewById(android.R.id.title);

	   	    title.setTextSize(15.0f);
	   	    title.setAllCaps(false);
	   	    title.setMaxWidth(220);
			title.setSingleLine(true);
			title.setBackground(mActivity.getResources().getDrawable(R.drawable.selectorwhite));
    	}

    	// The trailing tab's index equals AllTypeName.length; showNearbyDetail, changeRadius and
    	// mapSearch test for this value.
    	i=NearbyTypes.AllTypeName.length;
    	
    	// hidden extra tab, selected when no type is chosen
    	TabHost.TabSpec ts1 = mTabHost.newTabSpec("");  	
     	ts1.setIndicator("");
    	ts1.setContent(R.id.lvNearbyTab);	
    	mTabHost.addTab(ts1);	
    	
    	mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
    	
    	// With no requested tab the final selection is the hidden tab. A requested name that
    	// NearbyTypes does not know leaves tab 1 selected and selectedTabIndex at -1.
    	mTabHost.setCurrentTab(1);
    	
    	if(mShowTab==null){
    		mTabHost.setCurrentTab(i);
    	}else{
    		 
    		int index=NearbyTypes.getNameIndex(mShowTab);
    		if(index>=0){
    			selectedTabIndex=index;
    			mTabHost.setCurrentTab(index);
    		}
    	}
    	
    	// The listener is attached after the initial selection, so building the tabs does not
    	// start a query.
    	mTabHost.setOnTabChangedListener(clickTab);
	}
	
	
	/**
	 * lastToken null means a fresh result and a new adapter. Otherwise the result is a further
	 * page given to the existing adapter, which must already exist.
	 */
	public void showNearbyInfoListView(NearbyQueryInfo nearbyInfoResult,String lastToken){
		
		
		sortNearbyInfoList(nearbyInfoResult);
		
		if(lastToken==null){
			
			if(adaptor!=null){
				adaptor.waitDownloadComplete();
			}
			adaptor=null;
			adaptor=new AdaptorNearby(mActivity,mContext,nearbyInfoResult,lag,log,mLanguage);
			lvDetailInfo.setAdapter(adaptor);
		}else{
			adaptor.setData(nearbyInfoResult);
				adaptor.notifyDataSetChanged();
		}
		lvDetailInfo.setOnItemClickListener(lvClickNearbySight);
		lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvDetailInfo.setItemsCanFocus(true);
		
	}
	
	/**
	 * Sorts nearest first from the current position. A null result throws inside the try and is
	 * only printed.
	 */
	public void sortNearbyInfoList(NearbyQueryInfo nearbyInfoResult){
		try{
			ArrayList<NearbyInfo> nearbyInfoList=nearbyInfoResult.nearbyInfoList;
			if(nearbyInfoList!=null && nearbyInfoList.size()>0){
			
				Collections.sort(nearbyInfoList, new Comparator<NearbyInfo>() {
					@Override
					public int compare(NearbyInfo o1, NearbyInfo o2) {
					
						double distance1=GPSDistance.GetDistance(o1.lat, o1.log, lag,log);
						double distance2=GPSDistance.GetDistance(o2.lat, o2.log, lag,log);
					
						if(distance1>distance2)
							return 1;
						else if(distance1<distance2)
							return -1;
						return 0;
					}
				});
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public void showNearbyIntroduction(String speechInput, String instruction){
		AdaptorNearbyInstruction adapter=new AdaptorNearbyInstruction(mActivity,speechInput,instruction,mLanguage);
		lvDetailInfo.setAdapter(adapter);
	}
	
	public String selectedDate;
	/**
	 * Returns what NearbyAPI.queryNearbyInfo receives for the type: the temp folder path by
	 * default, or a downloaded file name or joined raw-resource lines for the types handled here.
	 * Download and read failures are swallowed and can leave an empty string.
	 */
	public static String getNearbySearchParameter(Context mActivity, String cityId,String type){
		
		String tmpDownloadFolder=Config.rootPath+"/tmpDownload";
		if(type.equals("toilet")){
			// Cached in a static field for the process. A failed download caches "", so the
			// download is not tried again.
			if(toiletData==null){
				StringBuilder sb=new StringBuilder ();
				String fn;
				try{
					fn=PrepareDataHelper.downloadZipTrafficData(Config.rootPath+"/toiletdata","toilet");
					if(fn!=null) 	sb.append(fn);
				}catch(Exception ex){
					
				}
			
				toiletData=sb.toString();
			}
			tmpDownloadFolder=toiletData;		
		}
		if(type.equals("trafficcamera") && (cityId.equals("syd") || cityId.equals("hkb") || cityId.equals("lon") || cityId.equals("tpe") || cityId.equals("ntp") ||
				cityId.equals("ksn") || cityId.equals("tch") || cityId.equals("tan") )){
			StringBuilder sb=new StringBuilder ();
			try{
				if(cityId.equals("hkb")){			
					String fn=PrepareDataHelper.downloadHKTrafficData(Config.rootPath+"/hktrafficdata");
					if(fn!=null) 	sb.append(fn);
				}	
				if(cityId.equals("syd")){			
					String fn=PrepareDataHelper.downloadSYDNEYTrafficData(Config.rootPath+"/sydneytrafficdata");
					if(fn!=null) 	sb.append(fn);
				}	
				
				// Raw lines are used only when no download gave a file name. Lines are joined with
				// "\n", with none before the first line.
				if(sb.toString().isEmpty()){
					String translationfilename="tpentptrafficimage";
					if(cityId.equals("hkb")) translationfilename="hktrafficimage";
					else if(cityId.equals("syd")) translationfilename="sydneytrafficimage";
					else if(cityId.equals("lon")) translationfilename="londontrafficimage";
					
					else if(cityId.equals("ksn")) translationfilename="kstrafficimage";
					else if(cityId.equals("tch")) translationfilename="taichungtrafficimage";
					else if(cityId.equals("tan")) translationfilename="tainantrafficimage";
					
					String[] nearbyTypeData = FileUtil.readLine(mActivity.getResources().openRawResource(mActivity.getResources().getIdentifier(translationfilename, "raw", mActivity.getPackageName())));		
					for(int i=0;i<nearbyTypeData.length;i++){
						if(i>0) sb.append("\n");
						sb.append(nearbyTypeData[i]);
					}		
				}			
			}catch(Exception ex){}
			tmpDownloadFolder=sb.toString();		
		}
		
		boolean bTaiwan=false;
		if(cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") || cityId.equals("hsn") ||
				cityId.equals("tch") || cityId.equals("tan") ||cityId.equals("ksn") || cityId.equals("yil") ||
				cityId.equals("int") || cityId.equals("any") || cityId.equals("twn") || cityId.equals("kin")
			){
			bTaiwan=true;
		}
		
		if(type.equals("speedcamera") && (cityId.equals("hkb") || cityId.equals("lon") || 
				cityId.equals("nyc") ||
				cityId.equals("wdc") ||
				bTaiwan
				)){
			StringBuilder sb=new StringBuilder ();
			
			try{
				
				if(bTaiwan){
					
					String fn=PrepareDataHelper.downloadSpeedCameraData(Config.rootPath+"/speedcameradata");
					if(fn!=null) 	sb.append(fn);
				}
				
				if(cityId.equals("hkb")){			
					String fn=PrepareDataHelper.downloadHKSpeedCamera(Config.rootPath+"/speedcameradatahk");
					if(fn!=null) 	sb.append(fn);
				}		
				
				// Taiwan cities never fall back to raw data, so a failed download leaves an empty
				// string for them.
				if(sb.toString().isEmpty() && !bTaiwan){
					String translationfilename="";
					if(cityId.equals("lon")) translationfilename="londonspeedcamera";
					else if(cityId.equals("nyc")) translationfilename="newyorkspeedcamera";
					else if(cityId.equals("wdc")) translationfilename="washingtonspeedcamera";
					else if(cityId.equals("hkb")) translationfilename="speedcamerahk";
					String[] nearbyTypeData = FileUtil.readLine(mActivity.getResources().openRawResource(mActivity.getResources().getIdentifier(translationfilename, "raw", mActivity.getPackageName())));		
					for(int i=0;i<nearbyTypeData.length;i++){
						if(i>0) sb.append("\n");
						sb.append(nearbyTypeData[i]);
					}
				}
				
			}catch(Exception ex){}
			tmpDownloadFolder=sb.toString();		
		}
		
		if(type.equals("highwaycamera")){
    		StringBuilder sb=new StringBuilder ();
    		String fn;
    		try{
	    				fn=PrepareDataHelper.downloadTrafficImageData(Config.rootPath+"/trafficdata");
						if(fn!=null) 	sb.append(fn);
    		  	
				if(sb.toString().isEmpty()){
					// All five files are joined into one text, one line per entry.
					String translationfilename[]={"highwaytrafficimage","kstrafficimage","taichungtrafficimage","tpentptrafficimage","taopinhsctrafficimage"};
					for(int j=0;j<translationfilename.length;j++){
						String[] nearbyTypeData = FileUtil.readLine(mActivity.getResources().openRawResource(mActivity.getResources().getIdentifier(translationfilename[j], "raw", mActivity.getPackageName())));
						for(int i=0;i<nearbyTypeData.length;i++){
							if(sb.toString().isEmpty() == false)	sb.append("\n");
							sb.append(nearbyTypeData[i]);
						}
					}
				}
			}catch(Exception ex){}
    		tmpDownloadFolder=sb.toString();	
    	}
	
		if(type.equals("TAIWANOIL") || type.equals("TWSUPERMART")){
    		StringBuilder sb=new StringBuilder ();
    		String fn;
    		try{
    			String folder="taiwanoil";
    			if(type.equals("TWSUPERMART")) folder="supermarket";
	    		  	fn=PrepareDataHelper.downloadZipTrafficData(Config.rootPath+"/"+folder,folder);
					if(fn!=null) 	sb.append(fn);
			}catch(Exception ex){}
    		
    		tmpDownloadFolder=sb.toString();
    	}	
	
		if(NearbyAPI.isTourismGroup(type)){
    		StringBuilder sb=new StringBuilder ();
    		String fn;
    		try{
	    		  	fn=PrepareDataHelper.downloadNearbyAttractionData(Config.rootPath+"/"+NearbyAPI.getNearbyTourismCsv(type),NearbyAPI.getNearbyTourismCsv(type));
					if(fn!=null) 	sb.append(fn);
			}catch(Exception ex){}
    		
    		tmpDownloadFolder=sb.toString();
    	}	
		
		
		if(type.equals("parkinglot") && (cityId.equals("tpe") ) ){			
	    		StringBuilder sb=new StringBuilder ();
	    		
	    		try{
	    		
	    			String fn=PrepareDataHelper.downloadZipTrafficData(Config.rootPath+"/parkinglot"+cityId,"parkinglot"+cityId);
					
					
					if(fn!=null) 	sb.append(fn);
	    			
			}catch(Exception ex){}
			tmpDownloadFolder=sb.toString();		
		}	
		
		
		// For "sin" no download is tried and the fallback is a single empty line.
		if(type.equals("bike")){
    		StringBuilder sb= new StringBuilder();
    		String fn;
    		try{
    		if(cityId.equals("cta")){
    		  	fn=PrepareDataHelper.downloadCTABikeData(Config.rootPath+"/ctabikedata");
				if(fn!=null) 	sb.append(fn);
    		}else if(!cityId.equals("sin")){
    			fn=PrepareDataHelper.downloadMOTCBikeData(Config.rootPath+"/motcbikedata");
				if(fn!=null) 	sb.append(fn);
    		}
    			
				
				if(sb.toString().isEmpty()){
					String[] nearbyTypeData;
					if(cityId.equals("cta")){
						 nearbyTypeData = FileUtil.readLine(mActivity.getResources().openRawResource(mActivity.getResources().getIdentifier("ctabike", "raw", mActivity.getPackageName())));	
					}else if(cityId.equals("sin")){
						nearbyTypeData = new String[]{""};	
					}else{
						 nearbyTypeData = FileUtil.readLine(mActivity.getResources().openRawResource(mActivity.getResources().getIdentifier("motcbike", "raw", mActivity.getPackageName())));	
					}
					for(int i=0;i<nearbyTypeData.length;i++){
						if(i>0) sb.append("\n");
						sb.append(nearbyTypeData[i]);
					}
				}
			}catch(Exception ex){}
    		
    		
			// Bike output wraps the default folder path in FOLDER markers and appends the data
			// after them: "FOLDER" + path + "FOLDER" + data.
			tmpDownloadFolder="FOLDER"+tmpDownloadFolder+"FOLDER"+sb.toString();
		}
    	
    	return tmpDownloadFolder;
    	
	}
	/**
	 * For type 0 the input is a tab index: "3" gives AllType[3] + "@@" + AllTypeName[3]. A
	 * non-number throws and gives "". An out-of-range index gives back the digits unchanged. For
	 * type 1 the text passes through, except that the bike tab name becomes the bikekeyword
	 * resource when that is non-empty.
	 */
	public String getNearbySearchType(int m_iType,String speechInput){
		
		
		String speechOutput="";
		try{
			if(m_iType==0){
			
				if(speechInput.isEmpty()) return "";
				
				int index=Integer.parseInt(speechInput);
				if(index>=0 && index<NearbyTypes.AllType.length){
					speechOutput=NearbyTypes.AllType[index];
					
					String nearbyType=NearbyTypes.AllType[index];
					speechInput=nearbyType+"@@"+NearbyTypes.AllTypeName[index];
				}
				
			}else if(speechInput.equals(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex])){
				String translate=getResources().getString(R.string.bikekeyword);
					  
				if(translate!=null && translate.isEmpty()==false)
					speechInput=translate;
			}
			speechOutput=speechInput;
		}catch(Exception ex){}
		
    	return speechOutput;
	}
	
	/**
	 * When the API flag is off, a type that NearbyAPI does not serve locally is handed to Google
	 * Maps and no query task runs.
	 */
	public  void showNearbyTypeInfo(String speechInput,String speechId,int m_iType){
		
		this.m_iType=m_iType;
		
		try{
		
		if(Config.enableAPIFlag==false){	
		boolean useGoogle=false;
		
			String address=getNearbySearchType(m_iType,speechInput);
			String googleType="";
						
			// The part after "@@" is the display name sent to Maps as the search text; "poi"
			// becomes "Attractions".
			if(address.contains("@@")){
				
				String[] addresses=address.split("@@");
				googleType=addresses[0];
				address=addresses[1];
			}
			
			
			address=translation(address);
			if(address.equalsIgnoreCase("poi")) address="Attractions";
			
			
			if(googleType.isEmpty() || this.isGoogleSearchType(googleType)){
				useGoogle=true;
			}
			
			
			
			if(useGoogle){
				startGoogleSearch(lag,log,address);
				return;
			}
		}
		}catch(Exception ex){}
		
		// Task parameters in order: input, page token (null for a first page), type as a decimal
		// string.
		ProcessStationTrainInfoTask task =new ProcessStationTrainInfoTask();
		
		ArrayList<String> parameterList=new ArrayList<String>();
		parameterList.add(speechInput);
		parameterList.add(speechId);
		parameterList.add(""+m_iType);
		
		task.execute(parameterList);
		
		
	}
	/**
	 * The query is built from Config.googleNearbyUrl by replacing $1 with lag, $2 with log and $3
	 * with the encoded address. When that URL is empty a geo: URI is used instead, for example
	 * "geo:25.0,121.5?q=...".
	 */
	public void startGoogleSearch(double lag,double log,String address){
		Uri gmmIntentUri;
		Intent mapIntent;
		try{
		// A screen opened for one tab closes before Maps starts. onActivityResult still reloads
		// the type chart for that case.
		if(mShowTab!=null){
			finish();
		}
			if (Config.googleNearbyUrl.isEmpty() == true) {
				gmmIntentUri = Uri.parse("geo:"+lag+","+log+"?q="+Uri.encode(address));
			} else {
				gmmIntentUri = Uri.parse(
						Config.googleNearbyUrl.replace("$1", "" + lag).replace("$2", "" + log).replace("$3",
								Uri.encode(address)));
			}

			mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			this.startActivityForResult(mapIntent,RESULT_GOOGLEMAP);	
		}catch(Exception ex){}
	}
	
	private class ProcessStationTrainInfoTask extends AsyncTask<ArrayList<String>, Void, NearbyQueryInfo> {
	     

		@Override
		protected void onPreExecute() { 
		        
		          barProgressDialog = ProgressDialog.show(NearbyActivity.this, null,  null, true);
		        
		          Window window = barProgressDialog.getWindow();
		          window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		          barProgressDialog.setContentView(R.layout.progress_bar);
		          
		}

	     @Override
	     protected NearbyQueryInfo doInBackground(ArrayList<String>... parameterList) {
	    	   	
	    	 NearbyQueryInfo busInfo=null;
	    	 ArrayList<String> parameter=parameterList[0];
	    	 String inputSpeech=parameter.get(0);
	    	 String lastToken=parameter.get(1);
	    	 int nType=Integer.parseInt(parameter.get(2));
	    	 String nearbySearchType="";
	    	 
	    	 // With a page token the type stays "", so paging depends only on the token.
	    	 if(lastToken==null)
	    		 nearbySearchType=getNearbySearchType(nType,inputSpeech).split("@@")[0];	    	 
	
	    	 // Falls back to "tpe" when no city is configured.
	    	 String cityId="tpe";
		   	  if(Config.cityId!=null && Config.cityId.size()>0)
		   		  cityId=Config.cityId.get(0);
		   	  
		   	  
		   	  
		   		NearbyAPI api=new NearbyAPI(mLanguage,cityId);
		   	 // Overwrites the static folder field on every query.
		   	 tmpDownloadFolder=getNearbySearchParameter(mContext,cityId, nearbySearchType);
		   			   	  
			
			busInfo=api.queryNearbyInfo(lag,log,nearbySearchType,radius,lastToken,nType,tmpDownloadFolder);
		  
			// Never returns null: a missing result becomes an empty NearbyQueryInfo so
			// onPostExecute can still read lastToken and iType.
			if(busInfo!=null){
				busInfo.lastToken=lastToken;
				busInfo.iType=nType;
				
			}else{
				busInfo=new NearbyQueryInfo(null,null);
				busInfo.lastToken=lastToken;
				busInfo.iType=nType;
			}
			
			return busInfo;
	           
	     }

	     @Override
	     protected void onPostExecute(NearbyQueryInfo nearbyInfoResult) {
	    
	         try{
	     	    // Dismiss dialog     
	     	     if (barProgressDialog != null && barProgressDialog.isShowing()) {
	     	    	barProgressDialog.dismiss();
	     	     }
	         }catch(Exception ex){
	         
	         }
	    	
	    	String lastToken=null;
	    	 
		    if(nearbyInfoResult!=null && nearbyInfoResult.getNearbyInfoList()!=null){
		    	lastToken=nearbyInfoResult.lastToken;
	    	 }
	    	 
		    // A free-text query with no list shows the "not understood" help instead of a list.
		    if(nearbyInfoResult.nearbyInfoList==null && nearbyInfoResult.iType==1){
		    	if (mLanguage.equals("En"))
		    		showNearbyIntroduction(mSpeechInput,"Sorry, I don't understand you" + "\n" + "Try to say some keywords related to the nearby POI, Ex:"+"\n"+"McDonald");
		    	else
		    		showNearbyIntroduction(mSpeechInput,"抱歉 輸入句子無法理解 請再重說一次"+"\n"+"如果要找附近特定商店"+"\n"+"可以試著說出較相關的關鍵字, 例如:"+"\n"+"北投麥當勞");
	    	
		    	return;
		    }
	    	 
	    	 ArrayList<NearbyInfo> nearbyInfoList=nearbyInfoResult.getNearbyInfoList();
	    	  
			// Type-0 results served locally are cut to the radius and sorted. Google-backed
			// results are kept as returned.
			if(nearbyInfoResult.iType==0 && nearbyInfoList!=null && nearbyInfoList.size()>0 && isGoogleSearchType(nearbyInfoList.get(0).placeId)==false ){
				filterNearbyInfoByDistance(nearbyInfoResult,true);
			}	    	 
	    	
	    	// Free-text results are cut to the radius but keep their order here;
	    	// showNearbyInfoListView sorts them anyway.
	    	if(nearbyInfoResult.iType==1 && nearbyInfoResult.nearbyInfoList!=null){
	    		 filterNearbyInfoByDistance(nearbyInfoResult,false);
	    	 }
	    	 

	    	 
	    	 // An empty result is passed on as null.
	    	 if(nearbyInfoResult.nearbyInfoList==null) nearbyInfoResult=null;
	    	 
	    	 
	    	 
	    	 	// A screen opened only to show the map closes itself and opens the map search with
	    	 	// the current type.
	    	 	if(mShowMap!=null){
	    	 		finish();
			    	mapSearch(-1);
			    	
	 		       return;
	 		    }
	    	 	
	    	 	showNearbyInfoListView(nearbyInfoResult,lastToken);
	     }

	 }

	/**
	 * doInBackground does no work; the task only shows the progress dialog and then builds the
	 * tabs in onPostExecute on the UI thread.
	 */
	private class ProcessSearchTask extends AsyncTask<Void, Void, Integer> {
	     

		NearbyActivity mNearbyActivity;
		@Override
		protected void onPreExecute() {  
		          barProgressDialog = ProgressDialog.show(NearbyActivity.this, null,  null, true);
		        
		          Window window = barProgressDialog.getWindow();
		          window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		          barProgressDialog.setContentView(R.layout.progress_bar);
		          
		}
		
		public ProcessSearchTask(NearbyActivity mNearbyActivity) {
			this.mNearbyActivity=mNearbyActivity;
		}
	     @Override
	     protected Integer doInBackground(Void... nit) {
	        return 1;
	     }
	     

	     @Override
	     protected void onPostExecute(Integer nit) {
	      
	         try{
	    	    // Dismiss dialog     
	    	     if (barProgressDialog != null && barProgressDialog.isShowing()) {
	    	    	 barProgressDialog.dismiss();
	    	     }
	         }catch(Exception ex){}
	         
	    	  
	    	 	showNearbyTabSet();
	    	 	
	    	 	if(mShowTab==null){
    	 			showNearbyIntroduction("","");
    	 			loadingFoamTreeTask(this.mNearbyActivity); 
    	 		}else{
    	 			
    	 			showNearbyName((mShowTab));
    	 		}
	    	 	
	     }
	}
	/**
	 * Drops places farther than radius from lag/log. Any drop also clears nextToken, so no further
	 * page is offered. i is stepped back after a removal so the next element is not skipped.
	 */
	public void filterNearbyInfoByDistance(NearbyQueryInfo nearbyInfoResult,boolean _bRemove){
		
		ArrayList<NearbyInfo> nearbyInfoList=nearbyInfoResult.nearbyInfoList;
		
    	 for (int i = 0; i < nearbyInfoList.size(); i++) {
    		 NearbyInfo nearbyInfo=nearbyInfoList.get(i);
    		 
    		 double distance=GPSDistance.GetDistance(lag, log, nearbyInfo.lat,nearbyInfo.log);
    		 if(distance>radius){
    			 nearbyInfoResult.nextToken=null;
    			 nearbyInfoList.remove(i);
    			 i--;
    		 }
    	 }
    	 
    	 // Sorts nearest first only when the flag is true.
    	 if(_bRemove==true){
	    	 Collections.sort(nearbyInfoList, new Comparator<NearbyInfo>() {
	    			
	    			@Override
	    			public int compare(NearbyInfo o1, NearbyInfo o2) {
	    			
	    				double distance1=GPSDistance.GetDistance(lag, log, o1.lat,o1.log);
	    				double distance2=GPSDistance.GetDistance(lag, log, o2.lat,o2.log);
	    			
	    				if(distance1>distance2)
	    					return 1;
	    				else if(distance1<distance2)
	    					return -1;
	    				return 0;
	    			}
	    	    });
    	 }
	}
	public void loadingNearbyTask(){	
		  new ProcessSearchTask(this).execute();	
	}
	public void showNearbyNameContent(int nContentIndex){
		
		
		if(NearbyTypes.specialNameIndex.contains(nContentIndex)==true){
			// Special types: bike uses the local type-0 query only in supported bike cities and
			// otherwise searches by tab name as free text; the mask tab loads nothing here.
			if(nContentIndex==NearbyTypes.bikeIndex 
				&& Config.cityId!=null && Config.cityId.size()>0
				&& supportedBikeCity.contains(Config.cityId.get(0))==true){
				
				showNearbyTypeInfo(""+nContentIndex,null,0);
				
			}else if(nContentIndex==NearbyTypes.taxiStandIndex ){
				showNearbyTypeInfo(""+nContentIndex,null,0);
			}else if(nContentIndex==NearbyTypes.maskIndex ){
				// the mask tab shows no list here
			}else if(nContentIndex==NearbyTypes.buspositionIndex){
				showNearbyTypeInfo(""+nContentIndex,null,0);
		   	}else{
				String content=NearbyTypes.AllTypeName[nContentIndex];
					
		    	showNearbyTypeInfo(content,null,1);
			}
			
		}else{
		
			// Types flagged for map search in the popular-type data open the map instead of a
			// list.
			if(isMapSearchGroup(nContentIndex))
			{
				m_iType=0;
				mapSearch(nContentIndex);
				return;
			}
			
			
	    	showNearbyTypeInfo(""+nContentIndex,null,0);
	    	
	    	
		}
	}
	/**
	 * The translated name is looked up in allTabNames. An unknown name does nothing, and duplicate
	 * names resolve to the first tab.
	 */
	public void showNearbyName(String addressParameter){
		
		
		try{
			
			if(Translation.translation("特定商店").equals(addressParameter) ){
				speechRecognition();
			}else{
				
				 addressParameter=translation(addressParameter);
		    	
		    	int index=allTabNames.indexOf(addressParameter);
		    	  
		     	
		        	  if(index>=0){	
		        		  selectedTabIndex=index;
		        		  
		        		  showNearbyNameContent(index);
		        		  // Scrolls 100 ms later on a Timer thread; TimerScrollToCurrentTab posts
		        		  // the scroll back to the UI thread.
		        		  new Timer().schedule(new TimerScrollToCurrentTab(),100);
		        	  }
		         
			}
			
		}catch(Exception ex){}
	}
	
	
	public class TimerScrollToCurrentTab extends TimerTask
	{

	    @Override
	    public void run()
	    {
	        /**
	         * Update gui elements...
	         */
	        runOnUiThread(new Runnable(){
	            @Override
	            public void run(){
	            	scrollToCurrentTab();
	            }
	        });
	    }   
	}
	public void scrollToCurrentTab(){
		View currentTab=mTabHost.getCurrentTabView();
		
		HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.svNearby);
		
		// Centres the current tab: left 600, view width 400, tab width 100 gives 600 - (400 - 100)
		// / 2 = 450.
		int scrollPos = currentTab.getLeft() - (mHorizontalScrollView.getWidth() - currentTab.getWidth()) / 2;
		mHorizontalScrollView.smoothScrollTo(scrollPos, 0);
	}
	
    public void showNearbyDetail(NearbyInfo nearbyInfo){
		
		Intent intent=new Intent(mContext,NearbyDetailActivity.class);				
		intent.putExtra("lagitude",lag);
		intent.putExtra("logitude",log);
		
		intent.putExtra("placelagitude",nearbyInfo.lat);
		intent.putExtra("placelogitude",nearbyInfo.log);
		
		intent.putExtra("speechinput",nearbyInfo.placeId);
		intent.putExtra("Title",nearbyInfo.name);
		
		
		intent.putExtra("address",nearbyInfo);
		
		
		intent.putExtra("Language",mLanguage);
		
		
		String type="";
		try{
			if(m_iType==0){
				int index=mTabHost.getCurrentTab();
				// The hidden trailing tab maps to type 0.
				if(index==NearbyTypes.AllTypeName.length) index=0;
				type=NearbyTypes.AllType[index];
			}
		}catch(Exception ex){}
		intent.putExtra("querytype",type);
		
		// An empty title is replaced with the translated current-location label.
		if(!mTitle.isEmpty()) intent.putExtra("query",mTitle);
		else {
			String name = translation("目前位置");
			
			intent.putExtra("query",name);
		}
		startActivity(intent);
		
	}
    public void speechRecognition(){
    	try{
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				if (mLanguage.equals("En")) {
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-us");				
				} else {
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
				}
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
				
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
				if (mLanguage.equals("En")) {
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say shop name or keywords"+"\n"+"Example"+"\n\n"+"McDonald"+"\n"+"Bakery");				
				} else {
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)"+"\n\n"+"麥當勞"+"\n"+"麵包店"));				
				}
				
				// Up to 3 results are requested; onActivityResult uses only the first.
				startActivityForResult(intent, RESULT_SPEECH);
		
			} catch (ActivityNotFoundException a) {
				ToastCompat.makeText(getApplicationContext(),
						"Recognizer not present",
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex){
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(requestCode==RESULT_GOOGLEMAP){
    		try{
    		if(mShowTab!=null){
		    		// Reopens the type chart after Google Maps returns, unless it has already been
		    		// shown.
		    		loadingFoamTreeTask(this);
		    	}
    		}catch(Exception ex){}
    		
    	}else if(requestCode == RESULT_SPEECH) {
			if (resultCode == RESULT_OK) {
				
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				mSpeechInput= text.get(0);
      			ToastCompat.makeText(mContext, mSpeechInput, Toast.LENGTH_SHORT).show();
      			
				String content=sp.replaceSynonym(mSpeechInput);
				
				content=NearbyTypes.matchConfusingName(content);
      			
      			this.writeRouteLog(content);
      			
      			String type=NearbyTypes.getType(content);
      			
      			// A recognised type switches tabs, and the tab listener then runs the query.
      			// TabHost ignores a switch to the tab already current, so saying the current type
      			// reloads nothing.
      			if(type!=null){
      				int index=NearbyTypes.getNameIndex(content);
      				
      				if(index!=-1){
      					mTabHost.setCurrentTab(index);
      				}
      			}else{
      				// Unrecognised speech runs as a free-text query.
      				showNearbyTypeInfo(content,null,1);
      			}
      			 
			}
		}else if(requestCode==RESULT_PLACE){
			if (resultCode == RESULT_OK) {
				String address=data.getStringExtra("ShortAddress");
				double lagNew=data.getDoubleExtra("lagitude",0);
				double logNew=data.getDoubleExtra("logitude",0);
				
				
				
				// The title changes only when the chosen place has a short address.
				if(address!=null){
					getActionBar().setTitle(address);
					mTitle=address;
				}
				// Missing coordinates become 0. changeRadius then reruns the current query at the
				// new position.
				lag=lagNew;
				log=logNew;
				showAddress();
				changeRadius();
			}
		}
	}
    public void changeRadius(){
    	if(m_iType==0){
    		
    			int currentIndex=mTabHost.getCurrentTab();
    			// On the hidden tab the last chosen type is used, or type 0 when none was chosen.
    			if(currentIndex==NearbyTypes.AllTypeName.length){
    				currentIndex=selectedTabIndex;
    				if(currentIndex==-1) currentIndex=0;
    			}
    			showNearbyTypeInfo(""+currentIndex,null,0);
    		
    	}else{
    		
    		if(mSpeechInput.isEmpty()==false){
    			showNearbyTypeInfo(mSpeechInput,null,1);
    		}else{
    			String type=(String) mTabHost.getCurrentTabTag();
    			int index=mTabHost.getCurrentTab();
    			if(type!=null){
    				// In free-text mode with no spoken input, only special tabs are requeried.
    				if(NearbyTypes.specialNameIndex.contains(index)==true)
    					showNearbyTypeInfo(NearbyTypes.AllTypeName[index],null,1);    					
    			}
    		}
    	}
    }
    /**
     * nContentId -1 means use the current tab. The content is then resolved the same way as in
     * changeRadius, starting from "0".
     */
    public void mapSearch(int nContentId){
    	String content="0";
		if(m_iType==0){
			if(nContentId!=-1){
				content=""+nContentId;	
			}else{
				int index=mTabHost.getCurrentTab();
				if(index==NearbyTypes.AllTypeName.length){
					if(selectedTabIndex!=-1)	content=""+selectedTabIndex;
				}else{
					content=""+index;
				}
			}
		}else{			
			if(mSpeechInput.isEmpty()==false){
				content=mSpeechInput;
			
			}else{
				String type=(String) mTabHost.getCurrentTabTag();
				int index=mTabHost.getCurrentTab();
				if(type!=null){
					if(NearbyTypes.specialNameIndex.contains(index)==true)
						content=NearbyTypes.AllTypeName[index];
						
				}
			}
		}
		 String cityId="tpe";
	   	  if(Config.cityId!=null && Config.cityId.size()>0)
	   		  cityId=Config.cityId.get(0);
	   	  
	   	  String address=this.getNearbySearchType(m_iType,content);
	   	  String googleType="";
	   	  
	   	  String alternative=address;
	   	  
	   	  try{
	   		  if(Config.enableAPIFlag==false){	
	   			boolean useGoogle=false;
					if(address.contains("@@")){
						String[] addresses=address.split("@@");
						googleType=addresses[0];
						alternative=translation(addresses[1]);
					}
					if(googleType.isEmpty() || this.isGoogleSearchType(googleType)){
						useGoogle=true;
					}
					if(useGoogle){
						startGoogleSearch(lag,log,alternative);
						return;
					}
	   		  }
	   	  }catch(Exception ex){}
	   	  
	   	  // Without "@@" the whole string is both the query type and the alternative name.
	   	  String[] addresses=address.split("@@");
			String type=addresses[0];
			String alternativeName=type;
			if(addresses.length>1){
				alternativeName=addresses[1];
			}
				
		try{	
			
			Intent intent=new Intent(mContext,MapSearchActivity.class);				
			intent.putExtra("lagitude",lag);
			intent.putExtra("logitude",log);
			intent.putExtra("Title",mTitle);
			intent.putExtra("Language",mLanguage);
			if(mShowMap!=null)
				intent.putExtra("ShowOnMap","1");
			if(mInstruction!=null){
				intent.putExtra("showInstruction",mInstruction);
			}
			
			intent.putExtra("querytype",type);
			// The "address" extra carries the city id, not an address.
			intent.putExtra("address",cityId);
			intent.putExtra("ALTERNATIVE",translation(alternativeName));
			if(bFavoriteStop)
				intent.putExtra("ShowFavoriteStop",true);
			startActivity(intent);
		}catch(Exception ex){}	
    }
    public void showADS(){
		
		try{				
			ShowDetailInfo.adjustLayoutHeightForAds( this,this,(LinearLayout)findViewById(R.id.llAdviewText));
		}catch(Exception ex){}
		
		// Ads are hidden unless the page, the showads resource and Config.SHOWADS all allow them.
		if(!Config.isShowADS(IPAGE) || getResources().getString(R.string.showads).equals("1")==false ||  Config.SHOWADS==false){
			try{
			((RelativeLayout)findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			}catch(Exception ex){}
			((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
		}else{
			// adsShowed is static but reset in onCreate, so the ad loads at most once per opening.
			if(adsShowed==false){
				AdView adView = (AdView) findViewById(R.id.adView);
				
				AdRequest adRequest=Config.getAdquest();
				
				adView.loadAd(adRequest);
				adsShowed=true;
			}
		}
		
	}
    public String translation(String text){
	  	return Translation.translation(text, spTranslation);
    }

	public void searchOtherLocation(){
		
		Intent intent=new Intent(mContext,ChoosePlaceActivity.class);			
		intent.putExtra("Title",translation("輸入地點"));
		intent.putExtra("Language",mLanguage);
		intent.putExtra("AutoComplete",false);
		
		startActivityForResult(intent,RESULT_PLACE);
	}
	View.OnClickListener clickOtherLocation=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			searchOtherLocation();
		}
		
	};
	AdapterView.OnItemClickListener lvClickNearbySight=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				NearbyInfo nearbyInfo=(NearbyInfo)parent.getItemAtPosition(position);
				if(nearbyInfo.name.isEmpty()){
					// an unnamed row loads the next page: placeId holds the token, photoReference the query type
					int type=Integer.parseInt(nearbyInfo.photoReference);
					showNearbyTypeInfo("",nearbyInfo.placeId,type);
				}else if(!nearbyInfo.placeId.isEmpty()){
					showNearbyDetail(nearbyInfo);
				}
			}catch(Exception ex){}
		}
		
	};
	AdapterView.OnItemClickListener lvClickMic2=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			speechRecognition();
		}
		
	};
	View.OnClickListener clickMic=new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			speechRecognition();
		}
		
	};
	public void showAddress(){
		
		TextView tv=(TextView)findViewById(R.id.tvNearbyAddress);
		
		String address=this.getAddress(lag, log);
		
		tv.setText(address);
		if(address.isEmpty())
			tv.setVisibility(View.GONE);
	}
	
	/**
	 * Always returns "", so showAddress hides the address line.
	 */
	public String  getAddress(double lag,double log){
		String note="";
		
		return note;
	}
	
	public void writeRouteLog(String content){
    	
    	try{
	    	String cityId;
	    	String mSerialNo;
	    	// Nothing is logged when no city is configured; null content is logged as "".
	    	if(Config.cityId!=null && Config.cityId.size()>0){
	    		cityId=Config.cityId.get(0);
	    		mSerialNo=Config.mSerialNo;
	    		if(content==null) content="";
	    		BusQueryFacade.writeRouteLog(3,cityId,mSerialNo,content,"",lag,log);
	    	}
    	}catch(Exception ex){}
    }
	public ArrayList<String> getTranslatedTypeName(){
		ArrayList<String> allExistedTypes =new ArrayList<String>();
		for(int i=0;i<NearbyTypes.AllTypeName.length;i++){
			allExistedTypes.add(translation(NearbyTypes.AllTypeName[i]));
		}
		
		return allExistedTypes;
	}
	public float dpFromPx(final Context context, final float px) {
	    return px / context.getResources().getDisplayMetrics().density;
	}
	public float pxFromDp(final Context context, final float dp) {
	    return dp * context.getResources().getDisplayMetrics().density;
	}
	/**
	 * Fills <CONTENT> in the chart template with the most used types from the popular-type JSON.
	 * Any failure before the replacement returns the template unchanged.
	 */
	public String getPopularNearbyType(String template,String lang,int maxTypeNumber){
		bHideTabSet=false;
		
		String packageName="";
		String address="";
		try{
			packageName=getPackageName();
			address=Config.cityId.get(0);
		}catch(Exception ex){}
			
			try{
				
				ArrayList<String> allExistedTypes=getTranslatedTypeName();
				String jsonStr=BusQueryFacade.getPopularNearbyTypeJson(address,packageName,template,lang);
				JSONObject json =new JSONObject(jsonStr);
				
				// The server may override the weight cap, the type limit and tab visibility;
				// showtabset "0" hides the tab strip.
				int countThreshold=400;
				
				try{
					if(json.has("countThreshold")) countThreshold=Integer.parseInt(json.getInt("countThreshold")+"");
					if(json.has("maxTypes")) maxTypeNumber=Integer.parseInt(json.getInt("maxTypes")+"");   
					
					
					if(json.has("showtabset") && json.getString("showtabset").equals("0") ){
						bHideTabSet=true;
					}
					
				}catch(Exception ex){}
				
				JSONArray result = (JSONArray)json.getJSONArray("result");
				
				HashSet<String> addedNames=new 	HashSet<String>();
				
				StringBuilder sb=new StringBuilder ();
				try{
					String human="行李寄放";	
					if(supportedLuggageCity.contains(Config.cityId.get(0))==true){
						human=Translation.translation("行李寄放");
					      
					}
				}catch(Exception ex){}
			
				ArrayList<JSONObject> rowList=new ArrayList<JSONObject>();
				// Row 0 of the result is skipped.
				for(int i=1;i<result.length();i++){					
					rowList.add(result.getJSONObject(i));
				}
				// Sorts rows by count, largest first. A row whose count does not parse compares
				// equal to the other row.
				Collections.sort(rowList,new Comparator<JSONObject>() {
	    			
	    			@Override
	    			public int compare(JSONObject o1, JSONObject o2) {
				
	    				try{
		    				JSONArray array1=o1.getJSONArray("data");
		    				JSONArray array2=o2.getJSONArray("data");
		        	       
		        	        int count1 = Integer.parseInt(array1.getString(1));
		        	        int count2 = Integer.parseInt(array2.getString(1)) ;
		        	        // Here reverse the comparison to sort descending
		        	        if (count1 > count2)
		        	            return -1;
		        	         

		        	        if (count1 < count2)
		        	            return 1;
	    				}catch(Exception ex){}
	        	        return 0;
	    			}
	    	    });
				
				JSONArray sortedRows=new JSONArray ();
				for(int i=0;i<rowList.size();i++){					
					sortedRows.put(rowList.get(i));
				}
				int currentWeight=0;
				for(int i=0;i<sortedRows.length();i++){					
					JSONObject row= sortedRows.getJSONObject(i);						
					JSONArray data = row.getJSONArray("data");
					
						//{"data":["汽車維修廠","299","0","1"] 
					if(data.length()<2) continue;
					
					String name=data.getString(0);
					if(data.length()>=4 && data.getString(3).equals("1") && mLanguage.toLowerCase().contains("en")){
						name=Translation.translation(name,spTranslation);
					}
					if(name.isEmpty()) continue;
						
					if(data.length()>=3 && data.getString(2).equals("1")){
						// Map-search registration happens before the weight check, so rows dropped
						// below still take effect here.
						this.addToMapSearchType(name);
					}
					int weight=Integer.parseInt(data.getString(1));
					// Rows with a count below 5 are left out of the chart.
					if(weight<5){
						continue;
					}
					// Counts are capped: 1200 with the default cap of 400 becomes 400.
					if(weight>countThreshold) weight=countThreshold;
			    	
					
					// Only known tab names are used, each once. Types without a translation entry
					// are skipped, matching their hidden tabs.
					if(allExistedTypes.contains(name) && addedNames.contains(name)==false){	
						int id=allExistedTypes.indexOf(name);
						if(id>=0 && id<NearbyTypes.AllTypeName.length){
							if(spTranslation.getSynonymSet().get(NearbyTypes.AllTypeName[id])==null){
								continue;
							}
						}
						
						addedNames.add(name);
						
						if(sb.toString().isEmpty()==false) sb.append(",");
						// Each entry reads, for example, { label: "name", weight: 299, id: "5"},
						// where id is the tab index.
						sb.append("{ label: \""+name+"\", weight: "+weight+", id: \""+id+"\"}");
						currentWeight++;
						
						// Stops after maxTypeNumber entries: 20 from the caller unless maxTypes
						// overrides it.
						if(currentWeight>=maxTypeNumber) break;
					}				
				}
				
					
					
					template=template.replace("<CONTENT>", sb.toString());
					
				}catch(Exception ex){}
			return template;
	}
	
	public void loadingFoamTreeTask(NearbyActivity mNearbyActivity){	
		
		// The chart is built at most once per activity instance.
		if(bShowedFoamTree) return;
		
		new FoamTreeTask(mNearbyActivity).execute();
		
	}
	
	
	private class FoamTreeTask extends AsyncTask < Void, Void, String > {
		
		
		@Override
		protected void onPreExecute() {
			
		}
		NearbyActivity mNearbyActivity;
		public FoamTreeTask(NearbyActivity mNearbyActivity)
		{
			this.mNearbyActivity=mNearbyActivity;
		}
		@Override
		protected String doInBackground(Void...nit) {
			String template;
			
			
			// A cached template is used as is; the popular-type step runs only when building from
			// the raw file.
			if(nearbyTypeCache!=null){
				template=nearbyTypeCache;
			}else{
			
				StringBuilder sb=new StringBuilder ();
				String[] nearbyTypeData = FileUtil.readLine(mContext.getResources().openRawResource(mContext.getResources().getIdentifier("jamfoamtree", "raw", mContext.getPackageName())));
				for(int i=0;i<nearbyTypeData.length;i++){
					
					if(sb.toString().isEmpty()==false) sb.append("\r\n");
					sb.append(nearbyTypeData[i]);
				}
				
				template = sb.toString();
					
				int maxTypeNumber=20;
				
				template=getPopularNearbyType(template,mLanguage,maxTypeNumber);
				
			}
			return template;
		    
		}
		@Override
		protected void onPostExecute(String template) {
			try{
			showADS();
			
		   int width=lvDetailInfo.getWidth();
		   int height=lvDetailInfo.getHeight();
		   	
		   	// The list size is turned from px to dp with a margin: 1080 px at density 3 gives 360
		   	// - 10 = 350.
		   	width=(int) dpFromPx(mContext,width)-10;
			
			height=(int) dpFromPx(mContext,height)-5;
			
			
			
			// Every "WIDTH" and "HEIGHT" in the template is replaced.
			template=template.replace("WIDTH",""+width);
		
			
			template=template.replace("HEIGHT", ""+height);
			
			AdaptorNearbyFoamTree adaptor=new AdaptorNearbyFoamTree(mContext,mActivity,mNearbyActivity,template,mLanguage,lag,log);
			lvDetailInfo.setAdapter(adaptor);
			
			bShowedFoamTree=true;
			HorizontalScrollView svNearby =(HorizontalScrollView) findViewById(R.id.svNearby);
			if(bHideTabSet){
				svNearby.setVisibility(View.GONE);
			}else{
				svNearby.setVisibility(View.VISIBLE);
			}
			
			
			}catch(Exception ex){}
						
		}
	 }
	/**
	 * The tag is the tab name, so the index comes from allTabNames. Duplicate names resolve to the
	 * first tab.
	 */
	TabHost.OnTabChangeListener clickTab =new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tag) {
				writeRouteLog(tag);
		    	int index=allTabNames.indexOf(tag);
    	  		if(index>=0){
    	  			showNearbyNameContent(index);
    	  			scrollToCurrentTab();
    	  			
    	  			changeMaskMenu(index);
    	  		}
			
		}
	};
	public void addToMapSearchType(String name){
		
		try{
		 int index=allTabNames.indexOf(name);
 	  	    if(index==-1)  return ;
 	  	    mapSearchGroup.add(index);
		}catch(Exception ex){}
	}
	/**
	 * False for types that NearbyAPI serves from its own data; bike counts only in supported bike
	 * cities. A null id or an empty city list throws and gives true.
	 */
	public boolean isGoogleSearchType(String placeId){
		try{
			if(placeId.startsWith("speedcamera") 
				|| placeId.startsWith("trafficcamera") 
				|| placeId.startsWith("highwaycamera")
				|| NearbyAPI.isTourismGroup(placeId)
				|| placeId.startsWith("TAIWANOIL")
				|| placeId.startsWith("TWSUPERMART")
				|| placeId.startsWith("BusPosition")
				|| placeId.startsWith("TAXISTAND")
				|| placeId.startsWith("MASK")
				|| placeId.startsWith("parkinglot")
				|| (placeId.startsWith("bike") && supportedBikeCity.contains(Config.cityId.get(0))==true)
				|| placeId.startsWith("toilet")
				){
				return false;
			}
		}catch(Exception ex){}
		return true;
	}
	/**
	 * Strips the group prefix and one separator character: a 5-character prefix leaves the id
	 * starting at index 6. Returns "" when no group matches.
	 */
	public static String getPureNearbyAttractionId(String placeId){
		try{
			for(int i=0;i<NearbyAPI.nearbyTourismGroup.length;i++){
				if(placeId.startsWith(NearbyAPI.nearbyTourismGroup[i])){
					return placeId.substring(NearbyAPI.nearbyTourismGroup[i].length()+1);
				}
			}
		}catch(Exception ex){}
		return "";
	}
	public boolean isMapSearchGroup(Integer index){
		if(mapSearchGroup==null) return false;
		return mapSearchGroup.contains(index);
	}
}
