package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Builds the nearby-search main screen on a host activity and launches NearbyActivity from its
 * tiles and menu. The activity, context and last GPS fix are static, so every instance shares them
 * and each setupLayout or reGetGPS call overwrites them.
 */
public class NearbyPOI {
	public static final String ROUTENAME = "RouteName";
	public static final String SPEECHINPUT = "speechinput";
	public static final String FROMSTATION= "fromStation";
	public static final String TOSTATION = "toStation";
	public static final String SHOWINSTRUCTION = "showInstruction";
	public static final String LAGITUDE= "lagitude";
	public static final String LOGITUDE= "logitude";
	public static final String QUERY= "query";
	public static final String QUERYTYPE= "querytype";
	public static final String TRAILTYPE= "TRAILTYPE";
	public static final String RADIUS= "RADIUS";
	public static final String TITLE= "Title";
	public static final String ALTERNATIVE= "ALTERNATIVE";
	public static final String ADDRESS= "address";
	public static final String PLACELAGITUDE= "placelagitude";
	public static final String PLACELOGITUDE= "placelogitude";
	
	static Activity activity;
	static Context context;
	public static double  longitude;
	public static double latitude;
	
	
	public String mLanguage = "Zh_tw";
	public String mChineseEncoding = "tw";
	public final int IPAGE = 10;
	
	public void setupLanguage(String lang)
	{
		mLanguage = lang;
		Translation.setLanguage(mLanguage);
		Translation.setEncoding(mChineseEncoding);
	}
	/**
	 * Order matters. Locale defaults come first, then a saved choice overrides them. The
	 * dictionary must be read before setLanguage and the first translation call. setContentView
	 * must run before any findViewById. The host activity needs an action bar for the title call.
	 */
	public void setupLayout(Activity activity,Context context)
	{
		this.activity = activity;
		this.context = context;
		setDefaultLanguage();
		activity.setContentView(R.layout.activity_nearbyattractionmain);
		Config.enableAPI(null);
		// Slot 30 is the same slot changeLanguage writes. Null means nothing is saved, so the
		// locale default is kept.
		String ttsMode = RecentFilterNearStopHint.readRecentMode(30);
		if(ttsMode!=null)
			mLanguage = ttsMode;

		Translation.readDict(context,"translationglobal");
		Translation.setLanguage(mLanguage);        	
		Translation.setEncoding(mChineseEncoding);
		activity.getActionBar().setTitle( Translation.translation(getTitleString()));

		LinearLayout layoutMainTrainNearby = (LinearLayout)activity.findViewById(R.id.layoutMainTrainNearby);		
		layoutMainTrainNearby.setOnClickListener(clickNearby);

		LinearLayout layoutMainTrainLocateRoute = (LinearLayout)activity.findViewById(R.id.layoutMainTrainLocateRoute);
		layoutMainTrainLocateRoute.setOnClickListener(clickLocationRoute);	
		
		LinearLayout layoutMainNearbyFood = (LinearLayout)activity.findViewById(R.id.layoutMainNearbyFood);
		layoutMainNearbyFood.setOnClickListener(clickFood);	
		
		LinearLayout layoutMainNearbyCoffee= (LinearLayout)activity.findViewById(R.id.layoutMainNearbyCoffee);
		layoutMainNearbyCoffee.setOnClickListener(clickCoffee);			

		LinearLayout layoutMainNearbyPOI= (LinearLayout)activity.findViewById(R.id.layoutMainNearbyPOI);
		layoutMainNearbyPOI.setOnClickListener(clickPOI);	
		
		LinearLayout layoutMainNearbySubway= (LinearLayout)activity.findViewById(R.id.layoutMainNearbySubway);
		layoutMainNearbySubway.setOnClickListener(clickSubway);			

		LinearLayout layoutMainNearbyBike= (LinearLayout)activity.findViewById(R.id.layoutMainNearbyBike);
		layoutMainNearbyBike.setOnClickListener(clickBike);	
		
		LinearLayout layoutMainNearbyGasStation= (LinearLayout)activity.findViewById(R.id.layoutMainNearbyGasStation);
		layoutMainNearbyGasStation.setOnClickListener(clickGasStation);			
		
		showMainScreen();
	}
	/**
	 * The Chinese literals are dictionary keys, not display text. Call this again after every
	 * language change so the labels follow.
	 */
	public void showMainScreen()
	{
		TextView tvMainTrainNearby= (TextView)activity.findViewById(R.id.tvMainTrainNearby);
		tvMainTrainNearby.setText(Translation.translation("搜尋附近商店"));		
		
		TextView tvMainTrainLocationRoute = (TextView)activity.findViewById(R.id.tvMainTrainLocationRoute);
		tvMainTrainLocationRoute.setText(Translation.translation("交通路線規劃"));		
		
		TextView tvMainNearbyFood = (TextView)activity.findViewById(R.id.tvMainNearbyFood);
		tvMainNearbyFood.setText(Translation.translation("美食小吃"));
		
		TextView tvMainNearbyCoffee= (TextView)activity.findViewById(R.id.tvMainNearbyCoffee);
		tvMainNearbyCoffee.setText(Translation.translation("咖啡店"));
				
		TextView tvMainNearbyPOI= (TextView)activity.findViewById(R.id.tvMainNearbyPOI);
		tvMainNearbyPOI.setText(Translation.translation("特色景點"));
				
		TextView tvMainNearbySubway= (TextView)activity.findViewById(R.id.tvMainNearbySubway);
		tvMainNearbySubway.setText(Translation.translation("捷運站"));
		
		TextView tvMainNearbyBike= (TextView)activity.findViewById(R.id.tvMainNearbyBike);
		tvMainNearbyBike.setText(Translation.translation("U-Bike"));
				
		TextView tvMainNearbyGasStation= (TextView)activity.findViewById(R.id.tvMainNearbyGasStation);
		tvMainNearbyGasStation.setText(Translation.translation("加油站"));
		
		return;
	}

	/**
	 * The title comes from getTitleString, which reads mLanguage rather than this argument, so
	 * callers must update mLanguage first. The menu is rebuilt from scratch: exactly "En" gets the
	 * English menu, and any other value gets the Chinese one.
	 */
	public void changeLanguage(Menu menu ,String language)
	{
		Translation.setEncoding(mChineseEncoding);
		Translation.setLanguage(language);
		showMainScreen();
		activity.getActionBar().setTitle(Translation.translation(getTitleString()));
		RecentFilterNearStopHint.writeRecentMode(language, 30);

		menu.clear();
		MenuInflater inflater = activity.getMenuInflater();
		if(language.equals("En"))
			inflater.inflate(R.menu.mainmenunearbyen, menu);
		else
			inflater.inflate(R.menu.mainmenunearby, menu);		
	}
	
	/**
	 * The comparison is case-sensitive: only "En" selects the English title.
	 */
	public String getTitleString()
	{
		String result;
		
		if(mLanguage.equals("En"))
			result = activity.getResources().getString(R.string.languagetitleen);
		else
			result = activity.getResources().getString(R.string.languagetitlezh);
		
		return result;
	}
	
	OnClickListener clickLocationRoute=new OnClickListener()
	{
		public void onClick(View v)
		{
			reGetGPS();
			String address = ShowDetailInfo.getAddress(context, mLanguage,latitude, longitude);
			ShowDetailInfo.showLocationRoute(context, mLanguage,address, latitude, longitude,null,null);
		}
	};		
	
	/**
	 * Food, coffee, bike and general search use radius 1000. POI, subway and gas station use 2000.
	 * The menu items repeat these values, so keep both in step.
	 */
	OnClickListener clickFood=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.foodIndex],1000);				
		}
	};		
	
	OnClickListener clickCoffee=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.coffeeIndex],1000);				
		}
	};		
	
	OnClickListener clickPOI=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex],2000);				
		}
	};		
	
	OnClickListener clickSubway=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex],2000);				
		}
	};		
	
	OnClickListener clickBike=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex],1000);				
		}
	};		
	
	OnClickListener clickGasStation=new OnClickListener()
	{
		public void onClick(View v)
		{
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.gasStationIndex],2000);				
		}
	};		
	
	OnClickListener clickNearby=new OnClickListener()
	{
		public void onClick(View v)
		{
			// A null type leaves the QUERY extra out entirely, which is the general search.
			nearbySight(null,1000);				
		}
	};	
	
	/**
	 * When no location is available, the fix is reset to 0,0 so a stale position is not sent. If
	 * an exception is thrown, the previous fix is kept (0,0 before the first success) and
	 * stopUsingGPS is skipped.
	 */
	public void reGetGPS()
	{
		GPSTracker gps;
		try
		{
			gps = new GPSTracker(context,null);
			if(gps.canGetLocation())
			{
				latitude = gps.getLatitude();
				longitude = gps.getLongitude(); 			    	
			}
			else
			{
				latitude = 0;
				longitude = 0;
			}
			gps.stopUsingGPS();
		}
		catch(Exception ex)
		{		
		}
	}
	
	   /**
	    * Returns true when the item is handled here. false lets the host continue its own
	    * handling.
	    */
	   public boolean onOptionsItemSelected(Menu menu, MenuItem item) {
	    	// Handle item selection
	        switch (item.getItemId()) {
	        case R.id.mainmenu_nearbypoi:
					nearbySight(NearbyTypes.AllTypeName[NearbyTypes.poiIndex],2000);	
	            return true;
	        case R.id.mainmenu_nearbysubway:
					nearbySight(NearbyTypes.AllTypeName[NearbyTypes.subwayIndex],2000);	
	            return true;   
	        case R.id.mainmenu_nearbyubike:
					nearbySight(NearbyTypes.AllTypeName[NearbyTypes.bikeIndex],1000);
	            return true;  
	        // mLanguage is flipped before changeLanguage so the title and menu use the new value.
	        case R.id.mainmenu_languageswitch://language switch
	        	if(mLanguage.equals("En"))
	        		mLanguage ="Zh_tw";
	        	else
	        		mLanguage ="En";	        	
	        	
	        	this.changeLanguage(menu,mLanguage);
	        	return true;
	        case R.id.mainmenu_copyright: // copyright
                 {
             	    	Intent it =new Intent(context,IntroductionActivity.class);
             	    	it.putExtra("CopyRightD", "copyrighttrain");
             	    	activity.startActivity(it);		            	
                 }
	            return true;
	        default:
	            return false;
	        }
	    }		
		/**
		 * The location is refreshed synchronously on the calling thread before launch. The string
		 * values of LAGITUDE, LOGITUDE, QUERY and RADIUS are the extra keys the receiver sees, so
		 * keep those values unchanged.
		 */
		public void nearbySight(String type,int radius)
		{
			reGetGPS();

			Intent it =new Intent(context,NearbyActivity.class);
			it.putExtra(LAGITUDE, latitude);
			it.putExtra(LOGITUDE, longitude);     	
			if(type!=null)
				it.putExtra(QUERY, type);
			it.putExtra(RADIUS, radius);     		         	
			it.putExtra("Language", mLanguage);	    		         	
			context.startActivity(it);	    
		}
		
		/**
		 * The ad is shown only when the page allows it (IPAGE 10), the showads resource is "1" and
		 * Config.SHOWADS is set. Any exception is swallowed, leaving the view as it was.
		 */
		public void showADS()
		{
			AdView adView_main;
			try
			{
				if(!Config.isShowADS(IPAGE))
				{
					adView_main   = (AdView) activity.findViewById(R.id.adView);
					adView_main.setVisibility(View.GONE);
					return;					
				}
				int codeId = R.string.showads;
				String ss = activity.getResources().getString(codeId);
				if( ss.equals("1") && Config.SHOWADS )
				{
					adView_main   = (AdView) activity.findViewById(R.id.adView);				
					adView_main.setVisibility(View.VISIBLE);
					// The layout is resized before the ad request so space is reserved for the
					// banner.
					ShowDetailInfo.adjustLayoutHeightForAds(activity,context,adView_main);
					// Request an ad					
					adView_main.loadAd(Config.getAdquest());					
				}
				else
				{
					adView_main = (AdView) activity.findViewById(R.id.adView);
					adView_main.setVisibility(View.GONE);
				}
			}
			catch(Exception ex){}
		}
		/**
		 * Only a default locale equal to Locale.TRADITIONAL_CHINESE (zh_TW) gets the "tw"
		 * encoding. zh_CN, zh_HK and a bare "zh" all get "cn". Any non-Chinese locale falls back
		 * to "En" with "cn".
		 */
		public void setDefaultLanguage()
		{
			String lang = Locale.getDefault().getLanguage();
			if(lang.equalsIgnoreCase("zh"))
			{
				mLanguage = "Zh_tw";
				Locale l = Locale.getDefault();	  		  
				if((l != null) &&  l.equals(Locale.TRADITIONAL_CHINESE))
					mChineseEncoding = "tw";
				else
					mChineseEncoding = "cn";
			}
			else
			{
				mLanguage="En";
				mChineseEncoding = "cn";
			}
			
	}
}
