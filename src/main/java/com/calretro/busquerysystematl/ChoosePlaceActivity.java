package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.PlaceAPI;
import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.googleplace.PlaceLocation;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorPlaceList;
import com.calretro.busquerysystematl.recentinfo.RecentLocation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets the user pick a place by typing, by voice or from the recent list. The chosen place's
 * coordinates go back to the caller as the activity result.
 */
public class ChoosePlaceActivity extends Activity {
	
	public final static int RESULT_SPEECH = 1;  // speech to text Intent
	
	/**
	 * This is static, so it outlives this activity. When set, the chosen location is also copied
	 * into MainActivity's simulated location. onCreate clears it, so each visit starts without
	 * simulation.
	 */
	public static boolean bSimulatedGPS;

    EditText edKeyword;
    ListView lvPlaceList;
    Activity mActivity;
    Context mContext;


    public String mLanguage;
    public String mPlaceName;

    public boolean mAutocomplete = true;
    public String mQueryType = "";
    
    ProgressDialog barProgressDialog;
    
    ArrayList<PlaceInfo> recentLocation;
    
    /**
     * Set when a typed change starts a search, and cleared only in
     * ProcessSearchTask.onPostExecute. Keystrokes made while that search runs start no further
     * search.
     */
    boolean skipOnChange = false;

    /**
     * Page index passed to Config.isShowADS to decide whether this screen shows ads.
     */
    public final int IPAGE = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_place);
        
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent))); //hide the icon  
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        mContext = this;
        mActivity = this;

        Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");
		// With no Language extra, Chinese ("Zh_tw") is used. Later equals("En") checks rely on
		// this never being null.
		if (mLanguage==null) mLanguage = "Zh_tw";
		mAutocomplete = intent.getBooleanExtra("AutoComplete", true);
		// May be null; only the exact value "BUSSTOP" selects the stop-name hint.
		mQueryType = intent.getStringExtra("querytype");
        
        String title = intent.getStringExtra("Title");
        getActionBar().setTitle(title);

        edKeyword = (EditText)findViewById(R.id.edChoosePlaceKeyword);
        if (mQueryType!=null && mQueryType.equals("BUSSTOP")) {
        	edKeyword.setHint(
        			Translation.translation(mLanguage, "輸入站牌名字或其它地名關鍵字", "Input stop name or place keyword"));
        } else {
            edKeyword.setHint(
            		Translation.translation("輸入世界各地地名或地標關鍵字"));        	
        }
        edKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	          // The Search key is consumed even for empty text, but only non-empty text starts a
	          // search.
	          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	  String keyword = edKeyword.getText().toString();
	        	  if (!keyword.isEmpty()) searchTask( keyword );
	        	  return true;
	          }
	          return false;
	        }
	    });
        edKeyword.addTextChangedListener(twChanged);

        lvPlaceList = (ListView)findViewById(R.id.lvChoosePlaceDetaiInfo);
        ((ImageButton)findViewById(R.id.imgBtnSearch))
           .setOnClickListener(clickSearch);
        ((ImageButton)findViewById(R.id.imgBtnChoosePlaceMic))
        .setOnClickListener(clickMic);

        // show recent location results
        recentLocation = RecentLocation.readRecentLocation();
        
        // Ads are loaded after a 50 ms timer rather than inline.
        setupTimerShowADS();
        showPlaceList(recentLocation);
        
        // Simulation must be requested again on every visit.
        bSimulatedGPS = false;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {	
		    this.finish();        	
            return true;
        }
        return super.onOptionsItemSelected(item);
    }    

    TextWatcher twChanged = new TextWatcher()  {

        @Override
        public void afterTextChanged(Editable s) {
            // setText from voice input also lands here. With autocomplete on, that is what runs
            // its search.
            if (skipOnChange) return;
            // reset in ProcessSearchTask.onPostExecute
            skipOnChange = true;

            try  {
            	if (mAutocomplete) {
	            	String keyword = edKeyword.getText().toString();
            		searchTask( keyword );
            	}
            } catch (NumberFormatException e) {
            	//----- ignore -----
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }   
    };  

    OnClickListener clickMic = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    if (mLanguage.equals("En")) {
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                        		"en-us");                    	
                    } else {
                   	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                                    "zh-tw");                    	
                    }
                	
                    // Given an hint to the recognizer about what the user is going to say
                    //There are two form of language model available
                    //1.LANGUAGE_MODEL_WEB_SEARCH : For short phrases
                    //2.LANGUAGE_MODEL_FREE_FORM  : If not sure about the words or phrases and its domain. 
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, 
                                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH); 
                    
                    // Specify how many results you want to receive. The results will be 
                    //sorted according to confidence level. Default is 10.
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,                    
                            (mLanguage.equals("En")) ? "Say city or place name\n(Ex: Taipei)" : "請說出地名或詳細路標\n(例如: 士林夜市)");                      

                    // Start the activity, the intent will be populated with the speech text
                    startActivityForResult(intent, RESULT_SPEECH);
            } 
            catch (ActivityNotFoundException a) 
            {
                Toast t = ToastCompat.makeText(
                                 getApplicationContext(),
                                 "Recognizer not present",
                                  Toast.LENGTH_SHORT);
                t.show();
            } 
            catch (Exception e) 
            {

            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
		}
	};


    OnClickListener clickSearch = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	String keyword = edKeyword.getText().toString();
        	// Unlike the Search key, this also searches for an empty keyword. search() then
        	// returns no places, but stop names are still looked up.
        	searchTask( keyword );
		}
	};
	
    // Create an anonymous implementation of OnItemClickListener
    OnItemClickListener lvclickPlaceList = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	// Stop entries carry placeId "STOPNAME". ProcessPlaceLocationTask uses that to resolve
	    	// them from the stop data instead of the Place API.
	    	PlaceInfo placeInfo = (PlaceInfo)(parent.getItemAtPosition(position));
	    	queryPlaceLocationTask(placeInfo);
        }
    };
    
    // draw place list
	public void showPlaceList(ArrayList<PlaceInfo> placeList) {
		AdaptorPlaceList  adaptorPlaceDetailInfo = 
				new AdaptorPlaceList(mActivity, placeList);
		lvPlaceList.setAdapter(adaptorPlaceDetailInfo);

		lvPlaceList.setOnItemClickListener(lvclickPlaceList);
        lvPlaceList.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
        lvPlaceList.setItemsCanFocus(true);
	}

	// search place
	public ArrayList<PlaceInfo> search(String keyword) {
		// An empty keyword returns an empty list without calling the Place API.
		if (keyword.isEmpty()) {
			return new ArrayList<PlaceInfo>();
		}
		PlaceAPI place = new PlaceAPI(mLanguage);
		return place.queryPlaceInfo(keyword, "any");	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_SPEECH && resultCode == RESULT_OK) {
			ArrayList<String> txt = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			String strBestText = "";
		    // Takes only the first (highest-confidence) result. An empty list leaves an empty
		    // string.
		    for (String s : txt) {
				strBestText = strBestText + s;
				break;
	        }
		    
		    // A spoken "我要模擬" prefix turns on simulated GPS. replace() strips every occurrence of
		    // the phrase, not just the prefix.
		    if (strBestText.startsWith("我要模擬")) {
		    	bSimulatedGPS = true;
		    	strBestText = strBestText.replace("我要模擬","");
		    		    	
		    }

		    // setText fires the TextWatcher, which searches when autocomplete is on. So an
		    // explicit search is only needed when it is off.
		    edKeyword.setText(strBestText);
		    
		    if (mAutocomplete==false) {
		    	searchTask(strBestText);
		    }
		}
	}    
	
	public void searchTask(String strKeyword) {
	    // length()>2 requires text after the two-character prefix; for example "模擬台北" searches
	    // "台北". Every occurrence is removed, so "模擬模擬" becomes empty and no search runs.
	    if (strKeyword.startsWith("模擬") && strKeyword.length()>2) {
	    	bSimulatedGPS = true;
	    	strKeyword = strKeyword.replace("模擬","");
	    	if (strKeyword.isEmpty()) return;
	    }		
	    
		new ProcessSearchTask().execute(strKeyword);			
	}
	
	public void queryPlaceLocationTask(PlaceInfo place) {
		new ProcessPlaceLocationTask().execute(place);							
	}
    
	/**
	 * Merges local stop-name matches, listed first, with Place API results.
	 */
	private class ProcessSearchTask extends AsyncTask< String, Void, ArrayList<PlaceInfo> >
	{
		@Override    
		protected void onPreExecute()
		{
			// Both tasks share this field, so only the most recently shown dialog is dismissed.
			barProgressDialog = ProgressDialog.show(ChoosePlaceActivity.this,null,null, true);
		    barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
	    protected ArrayList<PlaceInfo> doInBackground(String... keyword)
	    {
	    	String strText = keyword[0];

	    	// 在站牌資料庫找尋
	    	HashSet<String> stopNames = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), strText,
	    			new HashSet<String>());
	    	ArrayList<PlaceInfo> recommendedStopNames = new ArrayList<PlaceInfo>();
	    	for (String stopName : stopNames) {
	    		recommendedStopNames.add(new PlaceInfo(stopName, "STOPNAME"));
	    	}
	    	
	    	// 在Google Place找尋
	    	ArrayList<PlaceInfo> placeList = search(strText);
	    	
	    	// 回傳所有找到的點
	    	if (placeList!=null) {
	    		recommendedStopNames.addAll(placeList);
	    	}
	    	
	    	return recommendedStopNames;
	    }
	    protected void onPostExecute(ArrayList<PlaceInfo> placeList)
	    {
			try {
				// Errors while dismissing are ignored, so the list still updates and skipOnChange
				// is still cleared.
				if (barProgressDialog!=null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}    
			} catch (Exception e) {
				
			}
			
	    	if (placeList!=null) showPlaceList(placeList);
			skipOnChange = false;
	    }
	}

	private class ProcessPlaceLocationTask extends AsyncTask< PlaceInfo, Void, PlaceLocation >
	{
		@Override    
		protected void onPreExecute()
		{
			barProgressDialog = ProgressDialog.show(ChoosePlaceActivity.this,null,null, true);
		    barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
	    protected PlaceLocation doInBackground(PlaceInfo... place)
	    {
	    	PlaceInfo placeInfo = place[0];
	    	// Written on the background thread and read again in onPostExecute.
	    	mPlaceName = placeInfo.placeName;
	    	PlaceLocation locInfo;
	    	if (placeInfo.placeId.equals("STOPNAME")) {
		    	ArrayList<StopInfo> stopInfoList = Util.getStopInfoByStopName(mPlaceName);
		    	// Several stops can share a name; the first one's coordinates are used.
		    	if (stopInfoList!=null && stopInfoList.size()>0) {
		    		locInfo = new PlaceLocation(
			    			"STOPNAME", mPlaceName,
			    			stopInfoList.get(0).lat(),
			    			stopInfoList.get(0).log());
		    	} else {
		    		// No matching stop still gives a non-null result, with placeId "xxx" at 0,0.
		    		// The activity therefore finishes with those coordinates.
		    		locInfo = new PlaceLocation(
			    			"xxx", mPlaceName,
			    			0,0);		    		
		    	}
	    	} else {
		    	PlaceAPI placeAPI = new PlaceAPI(mLanguage);
		    	// A null location makes onPostExecute do nothing, so the activity stays open.
		    	locInfo = placeAPI.queryPlaceLocation(placeInfo.placeId);
	    	}
	    	
	    	return locInfo;
	    }
	    protected void onPostExecute(PlaceLocation locInfo)
	    {
			try {
				if (barProgressDialog!=null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}    
			} catch (Exception e) {
				
			}
			
			if (locInfo!=null) {
				// add to recent location list
				RecentLocation.addRecentLocation(recentLocation, mPlaceName, locInfo.placeId);

				Intent intent = new Intent();

				// Callers must read these exact key spellings.
				intent.putExtra("lagitude", locInfo.lat);
				intent.putExtra("logitude", locInfo.log);
				intent.putExtra("address", mPlaceName);
				intent.putExtra("ShortAddress", locInfo.name);
				setResult(RESULT_OK, intent);
				
				// Only a "模擬" or "我要模擬" request writes the chosen point into MainActivity's static
				// simulated location.
				if (bSimulatedGPS) {
					MainActivity.simulatedLat = locInfo.lat;
					MainActivity.simulatedLog = locInfo.log;
					MainActivity.mUseSimulatedMyLocation = true;
				}
		    	finish();
			}
	    }
	}	

	  public void setupTimerShowADS() {
		  timerAds task = new timerAds();
		  Timer timer = new Timer();
		  // Runs once, 50 ms later, on the Timer's thread. That is why showADS is posted to the UI
		  // thread.
		  timer.schedule(task, 50); //開始倒數
	  }
      
	  public class timerAds extends TimerTask {

			@Override
			public void run() { 
				//show ads on the UI thread
				ChoosePlaceActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showADS();
					}
				});
				
			}
	   }
	  
	  /**
	   * Ads load only when this page is enabled, R.string.showads is "1" and Config.SHOWADS is
	   * set. Otherwise both ad containers are hidden.
	   */
	  public void showADS() {
	  		// ----- 調整DETAILINFO 廣告位子 -----
            try {
			    LinearLayout linearLayoutAdView = (LinearLayout)findViewById(R.id.llAdviewText);
			    ShowDetailInfo.adjustLayoutHeightForAds(this, this, linearLayoutAdView);
            } catch (Exception e){}	  	 
            // ----- 調整DETAILINFO 廣告位子 -----	
	  	 
	  	  //網路廣告
	  		if (Config.isShowADS(IPAGE)) { 	
	  			String recvString = getResources().getString(R.string.showads);
	  			if (recvString.equals("1") == true && Config.SHOWADS) {
	  				AdView adsView = (AdView) findViewById(R.id.adView); 
	  			    AdRequest adRequest = Config.getAdquest();
	  			    adsView.loadAd(adRequest); 
	  			} else {
	  	            try {
		  			    RelativeLayout rlADS = (RelativeLayout) findViewById(R.id.rlAdviewText);
		  			    rlADS.setVisibility(View.GONE);  	            	
	  	            } catch(Exception e) {}
	  			    AdView adsView = (AdView) findViewById(R.id.adView);
	  			    adsView.setVisibility(AdView.GONE);
	  			}
	  		} else {
	            try {
		  			RelativeLayout rlADS = (RelativeLayout) findViewById(R.id.rlAdviewText);
		  			rlADS.setVisibility(View.GONE);  	            	
	            } catch(Exception e) {}
			    AdView adsView = (AdView) findViewById(R.id.adView);
			    adsView.setVisibility(AdView.GONE);
			}
	  }	  
}
