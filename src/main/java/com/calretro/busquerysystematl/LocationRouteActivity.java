package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.PlaceAPI;
import com.calretro.busquery.googleplace.PlaceInfo;
import com.calretro.busquery.googleplace.PlaceLocation;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection.DirectionItemInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorDirectionInstruction;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationRouteActivity extends Activity {
	public EditText edDeparture;
	public EditText edDestination;
	public ListView lvLocationRouteList;
	public double lag,log; //departure
	public double lag2,log2; //destination
	public Activity mActivity;
	public Context mContext;
	ProgressDialog barProgressDialog;
	String fromAddress="",toAddress="";
	//0:transit 1:driving 2:walking
	public String[] mModeList={ "transit", "driving", "walking" };
	public int[] mModeId={R.id.locationroutemenu_modetransit,R.id.locationroutemenu_modedriving,R.id.locationroutemenu_modewalking};
	public String mMode="transit";
	public int currentModeIndex=0;
	public Menu mMenu;
	public int[] mTransitModeId={R.id.locationroutemenu_alternative,R.id.locationroutemenu_modetransitrail,R.id.locationroutemenu_modetransitbus};
	boolean bTransitRail=false;
	boolean bTransitBus=true;
	public String mSpeechResult="";
	public String mLanguage;
	public boolean mAlternative=true;
	public String mRouteString="";
	public String mAddress;
	public String mDestination;
	public static final int RESULT_CHOOSEDESTINATION=1;
	public static final int RESULT_CHOOSEDEPARTURE=2;
	public static final int RESULT_SPEECH=3;
	public static final int RESULT_POSITION=4;
	public static boolean adsShowed;
	WebView wvLocationRoute;
	public final int IPAGE=6;
	public static final String ADDRESS = "address";
    public static final String TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_route);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(LocationRouteActivity.this)));
		Drawable d=new ColorDrawable(getResources().getColor(android.R.color.transparent));
		getActionBar().setIcon(d);	
	    
		getActionBar().setDisplayHomeAsUpEnabled(true);
		adsShowed=false;
		mContext=this;
		mActivity=this;
		
		Intent intent = getIntent();
		mAlternative=intent.getBooleanExtra("ALTERNATIVE", false);
		mSpeechResult=intent.getStringExtra("speechinput");
		mAddress=intent.getStringExtra("address");
		mLanguage=intent.getStringExtra("Language");
		// Later code calls mLanguage.equals(...) without a null check, so a default is required
		// here.
		if ( mLanguage==null ) mLanguage="Zh_tw";

		lag=intent.getDoubleExtra("lagitude",0);
		log=intent.getDoubleExtra("logitude",0);
			
		boolean bUseGoogle=false;
		
    	// These two sentinel address values mean the destination comes from the place extras. Any
    	// other address leaves the destination equal to the departure.
    	if ( mAddress!=null && ( mAddress.equals("USELATLOG") || mAddress.equals("USELATLOGGOOGLEMAP")) ) {
    		lag2=intent.getDoubleExtra("placelagitude",0);
    		log2=intent.getDoubleExtra("placelogitude",0);
    		bUseGoogle=true;
    	} else { 
    		lag2=lag;
    		log2=log;
    	}
		
		
		edDeparture = (EditText)findViewById(R.id.edLocationRouteDeparture );
		edDeparture.setText(Translation.translation("目前位置"));
		edDeparture.setHint(Translation.translation("輸入起點位置"));
		edDeparture.setOnClickListener(clickChooseDeparture);
		edDestination = (EditText)findViewById(R.id.edLocationRouteDestination );
		edDestination.setHint(Translation.translation("輸入終點位置"));
		edDestination.setOnClickListener(clickChooseDestination);
		
		TextView tvDeparture = (TextView)findViewById(R.id.tvDirectionRouteDeparture );
		tvDeparture.setText(Translation.translation("起點"));
		TextView tvDestination = (TextView)findViewById(R.id.tvDirectionRouteDestination );
		tvDestination.setText(Translation.translation("終點"));

		
		lvLocationRouteList = (ListView)findViewById(R.id.lvLocationRouteDetaiInfo );
		
		ImageButton imgBtnSearch = (ImageButton)findViewById(R.id.imgBtnLocationRouteSearch );
		imgBtnSearch.setOnClickListener(clickSearch);
		
		LinearLayout llLocationRouteList = (LinearLayout)findViewById(R.id.llLocationRouteList );
		LinearLayout llLocationRouteWebView = (LinearLayout)findViewById(R.id.llLocationRouteWebView );
		
		// Exactly one of the two layouts stays visible. The list is used when the API flag is set,
		// the web view otherwise.
		if ( Config.enableAPIFlag ) {
			llLocationRouteWebView.setVisibility(View.GONE);
		} else {
			llLocationRouteList.setVisibility(View.GONE);
		}
			
		// wvLocationRoute is assigned only on this branch. In API mode it stays null, and
		// onBackPressed relies on that.
		if ( !Config.enableAPIFlag ) {
			if ( mSpeechResult!=null )
				getActionBar().setTitle( Translation.translation( mLanguage, "路線規劃到","Direction to " )+mSpeechResult );
			else
				getActionBar().setTitle( Translation.translation("路線規劃"));
			wvLocationRoute = (WebView)findViewById(R.id.wvLocationRoute);
			
			if ( bUseGoogle ) {
				String addr1=ShowDetailInfo.getAddress( mContext , mLanguage , lag , log);
				String addr2=ShowDetailInfo.getAddress( mContext , mLanguage , lag2 , log2);
				// Falls back to plain "lag,log" text when either reverse lookup returns empty; for
				// example "25.04,121.51".
				if ( !addr1.isEmpty() && !addr2.isEmpty() )
					showGoogleLocationRoute(wvLocationRoute ,addr1 , addr2);
				else
					showGoogleLocationRoute(wvLocationRoute ,lag+","+log , lag2+","+log2);
			} else
				showGoogleLocationRoute(wvLocationRoute ,mAddress , "");
		} else {
			if ( mSpeechResult!=null )
			{
				getActionBar().setTitle( mSpeechResult );
				ArrayList<String> matches = new ArrayList<String>();
				matches.add(mSpeechResult);
				
				processSpeechRecognitionResult(matches);
			} else
			{
				getActionBar().setTitle( Translation.translation("路線規劃") );
				showDirectionInstruction("","");
			}
		}
		
		writeRouteLog();
	}

	/**
	 * Back first walks the WebView history. The activity closes only when that history is empty or
	 * there is no WebView.
	 */
	@Override
	public void onBackPressed() {
		try{
	        if ( wvLocationRoute!=null )
	        {
	            if(wvLocationRoute.canGoBack()){
	            	wvLocationRoute.goBack();
	            }else{
	                super.onBackPressed();
	            }
	        }
	        else
	            super.onBackPressed();
		}catch(Exception e){}
    }	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        if ( !Config.enableAPIFlag ) {
        	if ( mLanguage.equals("En"))
        		inflater.inflate(R.menu.locationroutemenugoogleen, menu);
	        else
	        	inflater.inflate(R.menu.locationroutemenugoogle, menu);
			
        }
		else {
			if ( mLanguage.equals("En"))
	        	inflater.inflate(R.menu.locationroutemenuen, menu);
			else
	        	inflater.inflate(R.menu.locationroutemenu, menu);			
		}
        // mMenu must be set before the two check methods run, because they read it. Before the
        // menu exists they fail inside their own try blocks and do nothing.
        mMenu=menu;

        setMenuItemCheck();
        setTransitItemCheck();
        
        return true;
    }
    
	/**
	 * An empty mRouteString means no route has been resolved yet, so there is nothing to share.
	 */
	public void doShare() {
		if ( mRouteString.isEmpty() ) {
        	ToastCompat.makeText(mContext, Translation.translation("尚無規劃路徑可供分享"), Toast.LENGTH_SHORT).show();
			return;
        }
		Intent shareIntent = new Intent(Intent.ACTION_SEND); shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)+" "+Translation.translation("路線規劃"));
		shareIntent.putExtra(Intent.EXTRA_TEXT, mRouteString);
		startActivity(Intent.createChooser(shareIntent, Translation.translation("選擇分享的應用程式")));		
    }
	
	/**
	 * Writes nothing when no city id is configured, and any error while logging is swallowed.
	 */
	public void writeRouteLog()
	{
		try{
		if ( Config.cityId==null || Config.cityId.size() <=0 ) return;
        
        BusQueryFacade.writeRouteLog(4, Config.cityId.get(0), Config.mSerialNo , "" , "", lag , log);

		}catch(Exception e){}
	}	
	
	OnClickListener clickSearch = new OnClickListener() {
        public void onClick(View v) {
        	searchRoute();
        }
    };
    
    /**
     * Ads and the title are refreshed even when the search is skipped. An empty destination field
     * stops here, before any background work.
     */
    public void searchRoute()	{
    	showADS();
		getActionBar().setTitle(Translation.translation("路線規劃"));

    	if ( edDestination.getText().toString().isEmpty() ) return ;

    	searchTask();
	}	
    
	/**
	 * Runs inside doInBackground, so it must not touch views. It clears mRouteString first, so
	 * doShare only shares the result of the latest query.
	 */
	public String search() {
		mRouteString="";
		QueryDirection direction=new QueryDirection( mLanguage );
	
		// Transit type is "bus", "rail", "bus|rail", or an empty string when both toggles are off.
		StringBuilder sbTransitType=new StringBuilder();
		if ( bTransitBus )
			sbTransitType.append("bus");
		if (bTransitRail) {
			if ( !sbTransitType.toString().isEmpty() )	sbTransitType.append("|");
			sbTransitType.append("rail");
		}
		
    	direction.queryDirectionRouteInfo(lag, log, lag2, log2, mMode, mAlternative, sbTransitType.toString() ) ; 
		
    	String ret=direction.toString();
    	mRouteString=direction.toSimpleString();
    	return ret;
    }

	public void showDirectionResult( String result ) {
		AdaptorDirection listAdaptor = new AdaptorDirection( mContext , mActivity, result , mLanguage );
		
		// No routes found: the instruction list is shown again with a message instead of an empty
		// list.
		if ( listAdaptor.getCount()==0 ) {
			showDirectionInstruction("",Translation.translation("找不到規劃路線"));
			return ;
		}
		
		lvLocationRouteList.setAdapter(listAdaptor);
		lvLocationRouteList.setOnItemClickListener( lvClickBusRoute );
		lvLocationRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvLocationRouteList.setItemsCanFocus(true);
	}	
	
	/**
	 * Request codes are the RESULT_ constants declared at the top of the class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode==RESULT_SPEECH ) 	{
			if (resultCode==RESULT_OK) {
				showADS();
				// Strings the recognition engine thought it heard
				final ArrayList<String> matches = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);
				// Guards the title update only; an empty list still goes on to processing.
				if ( matches.size()>0 ) 
				{
					getActionBar().setTitle(matches.get(0));
				}
				
				processSpeechRecognitionResult(matches);
			}
		} else {
			if ( requestCode==RESULT_CHOOSEDESTINATION ){
		    	if (resultCode==RESULT_OK) {
		    		// The place chooser returns lowercase "lagitude"/"logitude" keys. The map
		    		// picker below uses capitalised keys.
		    		mAddress=data.getStringExtra("ShortAddress");
					if ( mAddress!=null )  edDestination.setText( mAddress );
					mDestination=mAddress;
					lag2=data.getDoubleExtra("lagitude",0);
					log2=data.getDoubleExtra("logitude",0);
					// An empty adapter clears the previous route before the new search starts.
					AdaptorDirection listAdaptor = new AdaptorDirection( mContext , mActivity, "" , mLanguage );
					lvLocationRouteList.setAdapter(listAdaptor);
					
					searchRoute();
				}
			}
			else if ( requestCode==RESULT_CHOOSEDEPARTURE ){
		    	if (resultCode==RESULT_OK) {
		    		mAddress=data.getStringExtra("ShortAddress");
					if ( mAddress!=null ) edDeparture.setText( mAddress );
					lag=data.getDoubleExtra("lagitude",0);
					log=data.getDoubleExtra("logitude",0);
					AdaptorDirection listAdaptor = new AdaptorDirection( mContext , mActivity, "" , mLanguage );
					lvLocationRouteList.setAdapter(listAdaptor);
					
					searchRoute();
				}
			}else if ( requestCode==RESULT_POSITION ){
				if (resultCode==RESULT_OK) {
					// This path draws into wvLocationRoute, which exists only in web mode. Any
					// failure here is swallowed.
					try{
							double lagitude=data.getDoubleExtra("Lagitude", 0);
							double logitude=data.getDoubleExtra("Logitude", 0);
        				
							String addr1=ShowDetailInfo.getAddress( mContext , mLanguage , lag , log);
							String addr2=ShowDetailInfo.getAddress( mContext , mLanguage , lagitude , logitude);
							if ( !addr1.isEmpty() && !addr2.isEmpty() )
								showGoogleLocationRoute(wvLocationRoute ,addr1 , addr2);
							else
								showGoogleLocationRoute(wvLocationRoute ,lag+","+log , lagitude+","+logitude);
					}catch(Exception e){}
				}
			}
		}
	}	
	
	/**
	 * The recognizer may return up to 3 candidates, and all of them go to processSpeechResult.
	 */
	public void startSpeechRecognition() {
		try{		
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if ( mLanguage.equals("En"))
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"en-us");
			else
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"zh-tw");
			
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
	
			if ( mLanguage.equals("En"))
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your direction plan\n(Ex: 'From Taipei to Tainan')" );
			else
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請問要哪裡到哪裡的路線\n(例如: 台北火車站到宜蘭)") );
			
			startActivityForResult(intent, RESULT_SPEECH);
		} catch (ActivityNotFoundException a) {
			ToastCompat.makeText(getApplicationContext(), "Recognizer not present" , Toast.LENGTH_SHORT).show();
        
        } catch (Exception ex){
        } catch (Throwable t) {
        	t.printStackTrace();
        }
	}
	
	// start speech recognition
	public void clickMic() {
		try{
			showDirectionInstruction("","");
			startSpeechRecognition();
		} catch (Exception ex){
		} catch (Throwable t) {
        	t.printStackTrace();
        }
	}	
	
	/**
	 * Shares barProgressDialog with ProcessSearchTask. Whichever task started last owns the field.
	 */
	private class ProcessSpeechResultTask extends AsyncTask<ArrayList<String>, Void, String> {
		@Override
        protected void onPreExecute() {
        	barProgressDialog = ProgressDialog.show(LocationRouteActivity.this,null,null,true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
		@Override
        protected String doInBackground(ArrayList<String> ... params) {
        	ArrayList<String> matches=params[0];
        	return processSpeechResult(matches);
        }
                
        @Override
        protected void onPostExecute(String result) {
            // dismiss the progressdialog after receiving data from server
        	try {
        		if ( barProgressDialog!=null && barProgressDialog.isShowing() )
        			barProgressDialog.dismiss();
            } catch (Exception ex) {}	            
            
            // The "NOMATCH" prefix comes from processSpeechResult. Stripping it leaves the
            // unmatched sentence, which is shown back as the question.
            if ( !result.startsWith("NOMATCH") ) {
            	// In web mode the route is rebuilt from the fields set by processSpeechResult, not
            	// from the returned string.
            	if ( !Config.enableAPIFlag )
            		showGoogleLocationRoute(wvLocationRoute , fromAddress , toAddress);
            	else {
            		showDirectionResult(result) ;
					
					if ( !fromAddress.isEmpty() ) edDeparture.setText( fromAddress );
					if ( !toAddress.isEmpty() ) edDestination.setText( toAddress );            		
            	}	
			} else {
				String question=result.replace("NOMATCH", "");
				showDirectionInstruction(question,Translation.translation("抱歉,輸入句子無法理解,請再重說一次"));
			}
        }
	}
	
	// process speech recognition result
	public void processSpeechRecognitionResult( ArrayList<String> matches )	{
		new ProcessSpeechResultTask().execute(matches);

	}
	
	/**
	 * Resolves recognizer candidates in three passes, and each pass scans every candidate before
	 * the next pass starts: first "from X to Y", then "to Y", then the first candidate alone as a
	 * place name. In API mode a successful pass returns the result of search(). Without the API it
	 * returns "from@to". If no pass resolves a place, it returns "NOMATCH" followed by the first
	 * candidate.
	 */
	public String processSpeechResult( ArrayList<String> matches )	{
		ArrayList<String> reformqueryList=new ArrayList<String>();
		reformqueryList.addAll(matches);
		for( int i=0 ; i < reformqueryList.size() ; i++ ) {
			String reformquery=ShowDetailInfo.reformQueryForDirectionMap( reformqueryList.get(i) );
			if ( reformquery!=null ) reformqueryList.set(i,reformquery);
		}
						
		Pattern pattern,pattern1;

		if ( mLanguage.equals("En")) {
			// Both groups are greedy, so group 1 runs up to the last "to ". For example, "from
			// Taipei to Tainan" gives group 1 "Taipei " with its trailing space, and group 2
			// "Tainan".
			pattern = Pattern.compile("from\\s(.*)to\\s(.*)");
			pattern1 = Pattern.compile("to\\s(.*)");
		} else {
			pattern = Pattern.compile("從(.*)到(.*)");
			pattern1 = Pattern.compile("到(.*)");
		}
		
		Matcher matcher;
		for( String query : reformqueryList) {
			matcher = pattern.matcher(query);
			while (matcher.find()) {
				String from=matcher.group(1);
				String to=matcher.group(2);

				// Without the API no place lookup is done. The caller reads fromAddress and
				// toAddress from the fields rather than from this return value.
				if ( !Config.enableAPIFlag ) {
					fromAddress=from;
					toAddress=to;
					mDestination=to;
					return fromAddress+"@"+toAddress;
				}

				PlaceAPI pAPI=new PlaceAPI( mLanguage );
				ArrayList<PlaceInfo > pFrom=pAPI.queryPlaceInfo(from, "any");
				ArrayList<PlaceInfo > pTo=pAPI.queryPlaceInfo(to, "any");
				
				// If a lookup yields nothing, the next find() on the same matcher starts past the
				// end and fails, so the loop moves on to the next candidate.
				if ( pFrom.size()<=0 || pTo.size()<=0 ) continue ;
            
					PlaceInfo placeInfo1=pFrom.get(0);
					PlaceInfo placeInfo2=pTo.get(0);
					PlaceLocation placeLocation1=pAPI.queryPlaceLocation(placeInfo1.placeId);
					PlaceLocation placeLocation2=pAPI.queryPlaceLocation(placeInfo2.placeId);
					if ( placeLocation1==null || placeLocation2==null )
						continue;

				// These fields are written from the background thread. search() reads them right
				// after, on the same thread.
				lag=placeLocation1.lat;
				log=placeLocation1.log;
				lag2=placeLocation2.lat;
				log2=placeLocation2.log;
				
				fromAddress=placeLocation1.name;
				toAddress=placeLocation2.name;
				mDestination=toAddress;
											
				return search();
			}				
			
		}

		{
			for( String query : reformqueryList) {
				matcher = pattern1.matcher(query);
				while (matcher.find()) {
					String to=matcher.group(1);
					
					if ( !Config.enableAPIFlag ) {
						fromAddress="";
						toAddress=to;
						mDestination=to;
						return fromAddress+"@"+toAddress;
					}
					
					PlaceAPI pAPI=new PlaceAPI( mLanguage );
					ArrayList<PlaceInfo > pTo=pAPI.queryPlaceInfo(to, "any");

					if ( pTo.size()<=0 ) continue ;
					
					PlaceInfo placeInfo1=pTo.get(0);
					PlaceLocation placeLocation1=pAPI.queryPlaceLocation(placeInfo1.placeId);

					if ( placeLocation1==null ) continue;

					lag2=placeLocation1.lat;
					log2=placeLocation1.log;
					fromAddress="";
					
					toAddress=placeLocation1.name;
					mDestination=toAddress;
					
					return search();
				}
			}				
		}
		
		//assume single place and searchRoute
		
		Iterator<String> iterator=reformqueryList.iterator();
		if ( iterator.hasNext() ) { // only the first query is looked up as a single place
			String query=iterator.next();
			PlaceAPI pAPI=new PlaceAPI( mLanguage );
			ArrayList<PlaceInfo > pTo=pAPI.queryPlaceInfo(query, "any");

			if ( pTo.size()>0 ) {
				PlaceInfo placeInfo1=pTo.get(0);
				PlaceLocation placeLocation1=pAPI.queryPlaceLocation(placeInfo1.placeId);

				if ( placeLocation1!=null ) {
					lag2=placeLocation1.lat;
					log2=placeLocation1.log;
					fromAddress="";
					toAddress=placeLocation1.name;
					mDestination=toAddress;
									
					return search();
				}
			}
		}
				
		return "NOMATCH"+reformqueryList.get(0);
	}
	
	OnClickListener clickChooseDestination = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ChoosePlaceActivity.class );
            intent.putExtra("Title",Translation.translation("輸入終點位置"));
            intent.putExtra("Language",mLanguage);
            intent.putExtra("querytype","BUSSTOP");
            startActivityForResult(intent, RESULT_CHOOSEDESTINATION);
        }
    };	
    
	OnClickListener clickChooseDeparture = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ChoosePlaceActivity.class );
            intent.putExtra("Title",Translation.translation("輸入起始位置"));
            intent.putExtra("Language",mLanguage);
            intent.putExtra("querytype","BUSSTOP");
            startActivityForResult(intent, RESULT_CHOOSEDEPARTURE);
        }
    };

	OnItemClickListener lvClickBusRoute= new OnItemClickListener() {
        public void onItemClick( AdapterView<?> parent, View view,
                                int position, long id) {
    		DirectionItemInfo directionInfo = (DirectionItemInfo)parent.getItemAtPosition(position);

    		// A BUS step opens the first route id found for the route name. An ENDSTOP step opens
    		// nearby sights at the end point. Other steps open a map only when step locations are
    		// present.
    		if ( directionInfo.type.equals("BUS") ) {
    			ArrayList<String> lRouteId=ReadBusInfoDB.getRouteId(directionInfo.routeName);
    			if ( lRouteId==null ) return ;
    			if ( lRouteId.size() ==0 ) return ;
    			
    			showRouteStopActivity( mContext , lRouteId.get(0),  lag , log , 0);
    			
    		} else
    		if ( directionInfo.type.equals("ENDSTOP") ) {
    			// Falls back to a generic label when no destination name is known, for example
    			// after a departure-only change.
    			showNearbySight( directionInfo.lat,  directionInfo.log, ( mDestination!=null ? mDestination : Translation.translation("目的地")) );
    		} else {
    			if ( directionInfo.stepLocations!=null )
    			{
        			BasicMapDemoActivity.showDirectionMap(mContext, directionInfo.stepLocations, directionInfo.polyLine, directionInfo.stepTypes,directionInfo.stepRoutes , mLanguage);
    			}
    		}
        }
    };
    
    /**
     * goback is forwarded unchanged as the "GoBack" extra.
     */
    public void showRouteStopActivity( Context context , String routeId, double lag , double log , int goback ){
    	Intent intent = new Intent( context , RouteStopActivity.class );
        intent.putExtra("GoBack", goback);
        intent.putExtra("RouteID",routeId);
        intent.putExtra("Lagitude",lag);
        intent.putExtra("Logitude",log);
        intent.putExtra("Language",mLanguage);

        context.startActivity(intent);     
    }
    
    public void showNearbySight( double lagitude , double logitude ,String address ) {
		Intent intent = new Intent( mContext , NearbyActivity.class );
 		intent.putExtra("lagitude",lagitude);
 		intent.putExtra("logitude" , logitude );
 		intent.putExtra("Title", address );
 		intent.putExtra("Language", mLanguage );
        intent.putExtra("query",NearbyTypes.nearbySightKeyword);
        if ( NearbyTypes.nearbySightShowOnMap )
        	intent.putExtra("ShowOnMap","1");
        mContext.startActivity(intent);		
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if ( id == R.id.locationroutemenu_modetransit || id == R.id.locationroutemenu_modedriving || id == R.id.locationroutemenu_modewalking ) {
        	if ( id == R.id.locationroutemenu_modetransit ) {
        		currentModeIndex=0;
        		mMode="transit";
        		setMenuItemCheck();
        		// Passing 1 as the duration is the same as Toast.LENGTH_LONG.
        		ToastCompat.makeText( mContext, Translation.translation("路線規劃大眾運輸工具"), 1).show();
        	} else {
        		if ( id == R.id.locationroutemenu_modedriving ) {
        			currentModeIndex=1;
            		mMode="driving";
               		setMenuItemCheck();
               		ToastCompat.makeText( mContext, Translation.translation("路線規劃使用自行開車"), 1).show();
        		} else if ( id == R.id.locationroutemenu_modewalking ) {
        			currentModeIndex=2;
            		mMode="walking";
               		setMenuItemCheck();
               		ToastCompat.makeText( mContext, Translation.translation("路線規劃步行"), 1).show();
        		}
        	}
        	return true;
        }

        if ( id == R.id.locationroutemenu_modetransitbus || id == R.id.locationroutemenu_modetransitrail ) {
        	setTransitItemChecked(item);
         	return true;
        }    
        
        if ( id == R.id.locationroutemenu_alternative )
        {
        	setTransitItemChecked(item);
        	return true;
        }    
        
        if ( id == R.id.locationroutemenu_share ) {
          	doShare();
        	return true;
        }
        
        if ( id == R.id.locationroutemenu_speechrecognition ) {
          	clickMic();
        	return true;
        }	    	
        
        if ( id == R.id.locationroutemenu_onmap ) {
          	searchStopOnMap();
        	return true;
        }	    	
        
        if ( id == R.id.locationroutemenu_introduction ) {
          	showDirectionInstruction("","");
        	return true;
        }	    	
        
        if (id == android.R.id.home) {
        	finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    public void setMenuItemCheck() {
    	try {
	    	MenuItem menuItems=mMenu.findItem(R.id.locationroutemenu_itemlist);
	    	if ( menuItems==null ) return ;
	    	
	    	Menu items=menuItems.getSubMenu();
	    	
	    	// mModeId, mModeList and currentModeIndex share one index order: 0 is transit, 1 is
	    	// driving, 2 is walking.
	    	for( int i=0 ; i < mModeId.length ;i++ ) {
	    		if ( i==currentModeIndex ) {
	    			MenuItem item=items.findItem(mModeId[i]);
	    			if ( item == null ) continue ;
	    			
	    			item.setChecked(true);
	    		}
	    	}

			// The bus and rail toggles only apply to transit, so they are disabled in the other
			// modes.
			if ( currentModeIndex == 0 ) {
    			MenuItem item=items.findItem(R.id.locationroutemenu_modetransitbus);
    			if ( item!=null ) 	item.setEnabled(true);
    			item=items.findItem(R.id.locationroutemenu_modetransitrail);
    			if ( item!=null ) 	item.setEnabled(true);
			} else {
				MenuItem item=items.findItem(R.id.locationroutemenu_modetransitbus);
				if ( item!=null ) 	item.setEnabled(false);
				item=items.findItem(R.id.locationroutemenu_modetransitrail);
				if ( item!=null ) 	item.setEnabled(false);
			}
    	} catch(Exception e){}
	}
    
    public void setTransitItemCheck() {
		try {
			MenuItem menuItems=mMenu.findItem(R.id.locationroutemenu_itemlist);
			if ( menuItems==null ) return ;
			
			Menu items=menuItems.getSubMenu();
		
			for( int i=0 ; i < mTransitModeId.length ;i++ ) {
				MenuItem item=items.findItem(mTransitModeId[i]);
				if ( item==null ) continue ;
				
				if ( mTransitModeId[i]==R.id.locationroutemenu_alternative ) item.setChecked(mAlternative);
				else
				if ( mTransitModeId[i]==R.id.locationroutemenu_modetransitbus )
					item.setChecked(bTransitBus);
				else
					if ( mTransitModeId[i]==R.id.locationroutemenu_modetransitrail )
						item.setChecked(bTransitRail);
					
			}
		} catch(Exception e){}
	}
    
    /**
     * Flips one check item and the flag behind it. The change takes effect on the next search; no
     * search is started here.
     */
    public void setTransitItemChecked(MenuItem item) {
    	if ( item.isChecked() ) {
        	item.setChecked(false);
        	int id=item.getItemId();
        	if ( id == R.id.locationroutemenu_alternative ) mAlternative=false;
        	else
        	if ( id == R.id.locationroutemenu_modetransitbus) bTransitBus=false;
        	else
        	if ( id == R.id.locationroutemenu_modetransitrail ) bTransitRail=false;
        } else {
        	item.setChecked(true);
           	int id=item.getItemId();
           	
           	if ( id == R.id.locationroutemenu_alternative ) mAlternative=true;
           	else
           	if ( id == R.id.locationroutemenu_modetransitbus) bTransitBus=true;
           	else
           	if ( id == R.id.locationroutemenu_modetransitrail ) bTransitRail=true;
        }
    }
    
	public void searchTask()
	{
		new ProcessSearchTask().execute();
	}	
	
	private class ProcessSearchTask extends AsyncTask<Void, Void, String> {
		@Override
        protected void onPreExecute() {
        	barProgressDialog = ProgressDialog.show(LocationRouteActivity.this,null,null,true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        
		@Override
        protected String doInBackground(Void ... params) {
			return search();
        }
                
        @Override
        protected void onPostExecute(String result) {
            // dismiss the progressdialog after receiving data from server
        	try {
        		if ( barProgressDialog!=null && barProgressDialog.isShowing() )
        			barProgressDialog.dismiss();
            } catch (Exception ex) {}	            
            
        	showDirectionResult(result);
        }
	}	
    
	public void showDirectionInstruction( String question, String message) {
		AdaptorDirectionInstruction listAdaptor = new AdaptorDirectionInstruction( mActivity, question , message , mLanguage  );
		lvLocationRouteList.setAdapter(listAdaptor);
		lvLocationRouteList.setOnItemClickListener( lvClickInstructionItem );
	}	

	/**
	 * Tapping any instruction row starts speech input.
	 */
	OnItemClickListener lvClickInstructionItem= new OnItemClickListener() {
        public void onItemClick( AdapterView<?> parent, View view,
                                int position, long id) {
        	startSpeechRecognition();
        }
    };	
    
    /**
     * Builds a fixed maps URL and adds only the origin and destination parameters that are
     * non-empty.
     */
    public static String getDirectionUrlOld( String departure , String destination) {
		String strDeparture="";
		if ( !departure.isEmpty() ) {
			strDeparture="&origin="+Uri.encode(departure);
		}
		
		String strDestination="";
		if ( !destination.isEmpty() ) {
			strDestination="&destination="+Uri.encode(destination);
		}
				
    	return PrepareDataFacade.dec(1)+"www.google.com/maps/dir/?api=1&travelmode=transit&dir_action=navigate"+strDeparture+strDestination;
	}     
    
    /**
     * Both parts are URI-encoded, and an empty part stays empty. The "$1"/"$2" placeholders are
     * substituted only when Config.googleDirectionUrl is set.
     */
    public static String getDirectionUrl( String departure , String destination) {
		String strDeparture="";
		if ( !departure.isEmpty() ) {
			strDeparture=Uri.encode(departure);
		}
		
		String strDestination="";
		if ( !destination.isEmpty() ) {
			strDestination=Uri.encode(destination);
		}
				
		String url=PrepareDataHelper.getMap(strDeparture,strDestination);
		if ( !Config.googleDirectionUrl.isEmpty() ) {
			url=url.replace("$1", strDeparture);
			url=url.replace("$2", strDestination);	
		}		
		return url;
	}   
       	
    public static void showGoogleLocationRouteUseGoogleMapApp( Context context , String address )
	{
		showGoogleLocationRouteUseGoogleMapAppDepartDest(context , address, "");
	}

    /**
     * Stops with a toast when Config.bEnableNearbyAttraction(2) is false. Otherwise it hands the
     * URL to whatever app handles ACTION_VIEW.
     */
    public static void showGoogleLocationRouteUseGoogleMapAppDepartDest( Context context, String departure , String destination)
	{
		if ( !Config.bEnableNearbyAttraction(2) ) {
    		ToastCompat.makeText(context, Translation.translation("En","不支援此功能","Function not supported"), 1).show();    			
			return ;
		}
		
		String url=getDirectionUrl(departure,destination);		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
		
	WebViewClient wvClient=new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;      	
		}				
	};
	
	/**
	 * JavaScript is switched on before loading, and link clicks stay inside this WebView through
	 * wvClient.
	 */
	public void showGoogleLocationRoute(WebView view, String departure , String destination)
	{
		String url=getDirectionUrl(departure,destination);
		
		showADS();
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setLoadWithOverviewMode(true);
		view.setWebChromeClient(new WebChromeClient());
		view.setWebViewClient(wvClient);
		view.loadUrl(url);
	}
	public void showADS() {

		try{
			ShowDetailInfo.adjustLayoutHeightForAds(LocationRouteActivity.this,this, (LinearLayout)findViewById(R.id.llAdviewText) );
    	}catch(Exception e){}
        
        // The ad is requested only once while adsShowed is true. onCreate resets adsShowed, so
        // each new activity loads the ad once. When ads are off, both ad views are hidden.
        if ( Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS ){
			if ( !adsShowed ) { 
        		AdView adView = (AdView)findViewById(R.id.adView);
        		adView.loadAd(Config.getAdquest());
        		adsShowed=true;
			}
        } else {
        	try{
	        	RelativeLayout rlAdviewText = (RelativeLayout)findViewById(R.id.rlAdviewText );
	        	rlAdviewText.setVisibility(View.GONE);	
	        }catch(Exception e){}
        	AdView adView = (AdView)findViewById(R.id.adView);
        	adView.setVisibility(View.GONE);
        }
    }    
    
    /**
     * Sends a one-element marker array holding the current position and asks for a tapped point
     * back. The result arrives as RESULT_POSITION.
     */
    public void searchStopOnMap() {
    	try{
			String [] name= new String[1];
		    double [] lagA = new double[1];
		    double [] logA = new double[1];
		
		    name[0] = Translation.translation("目前位置");
	    	lagA[0] = lag;
		    logA[0] = log;
		    
		    Intent intent = new Intent(mContext, BasicMapDemoActivity.class );
	        intent.putExtra("Title",Translation.translation( mLanguage ,"在地圖上找目的地","Search Location On Map"));
	        
	        intent.putExtra("StopName",name);
	        intent.putExtra("Lagitude",lagA);
	        intent.putExtra("Logitude",logA);
	        intent.putExtra("Language",mLanguage);
	        intent.putExtra("FocusLagitude",lag);
	        intent.putExtra("FocusLogitude",log);
	        
			intent.putExtra("DetailMarker",false);
			intent.putExtra("SearchLocationOnly",true); //only need the location and do nothing
			intent.putExtra("ShowInstruction",Translation.translation( mLanguage,"移動地圖並在目的地附近點一下","Move map and click the destination location"));
			intent.putExtra("ReturnPosition", true);
	        
	        ((Activity)mActivity).startActivityForResult(intent, RESULT_POSITION);
    	}catch(Exception e){}
        
    }    
}
