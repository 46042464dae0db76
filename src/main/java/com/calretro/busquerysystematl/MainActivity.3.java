package com.calretro.busquerysystematl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentRewardAds;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

// Main activity: shows the main screen labels, icons and menus, and switches the app language.
@SuppressWarnings("deprecation")
@SuppressLint({ "ShowToast", "DefaultLocale" })
public class MainActivity extends Activity
        implements OnMapsSdkInitializedCallback {
	
    static Context context;    
    static Activity activity;

    String gtfsHasSubMainFunction="psb,clb,inp,mds,can,seq,ade,mwk,stl,stb,jta,mmi,den,syd,pt2,rom,sde,dbn,ny2,oc2";

    boolean isNearbyAttraction=false;

    static private Menu mMenu;

    private String mLanguage="Zh_tw";
    View.OnClickListener clickMainSubFuncRemoveAds;
    
    public void showMaskSubFunction() {
    	try {
    	    if (supportedRewardAdsCity(Config.cityId.get(0))) {
                Button btnNoADs = (Button)findViewById(R.id.btnMainSubFuncMask);
                String noads = RecentRewardAds.readEnable();
                if (!RewardAdsDialog.enableRewardAds || (noads!=null && !noads.equals("1"))) {
                    btnNoADs.setVisibility(View.GONE);
                    return;
                }
                btnNoADs.setVisibility(View.VISIBLE);
                btnNoADs.setText(Translation.translation(mLanguage, "去除廣告","No AD"));

                if (mLanguage.toLowerCase().contains("en")) {
                    btnNoADs.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeads48, 0, 0);
                } else {
                    btnNoADs.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeadszh48, 0, 0);
                }
                btnNoADs.setOnClickListener(clickMainSubFuncRemoveAds);
    	    }
    	}catch(Exception e) {}
    }
    public void rotateImage(ImageView imgView) {
    	Animation zoomAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoomout);
    	imgView.startAnimation(zoomAnimation);
    }
    public void rotateMainScreenImage() {
    	try {
        rotateImage((ImageView) findViewById(R.id.ImgMainArrivalBus));
        rotateImage((ImageView) findViewById(R.id.ImgMainNearbyStop));
        rotateImage((ImageView) findViewById(R.id.ImgMainBusRoute));
        rotateImage((ImageView) findViewById(R.id.ImgMainLocateRoute));
    	}catch(Exception e) {}
    }
    
    public boolean hasMRTRoute() {
    	try {
    	if (Config.cityId==null) return false;
    	for (String cityid: Config.cityId) {
    		if (cityid.equals("alr") || cityid.equals("smr") || cityid.equals("tam") || cityid.equals("tcr") ||
    				cityid.equals("klr") || cityid.equals("tmr") || cityid.equals("kmr"))
    			return true;
    	}
    	}catch(Exception e) {}
    	
    	return false;
    }
    
    NearbyPOI nearbyPOI=null;
    
	public void showMainScreen() {
		if (nearbyPOI != null) {
			nearbyPOI.showMainScreen();
			return;
		}
    	
    	if (isNearbyAttraction) {
    		TextView tv;
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyTrain));
    		tv.setText(Translation.translation(mLanguage,"台鐵", "Train"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyThsr));
    		tv.setText(Translation.translation(mLanguage, "高鐵", "HSR"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyAirline));
    		tv.setText(Translation.translation(mLanguage, "公車/捷運路線", "Bus/MRT Route"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyBike));
    		tv.setText(Translation.translation(mLanguage, "自行車", "Bike"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyStopMap));
    		tv.setText(Translation.translation(mLanguage, "站牌地圖", "Stop Map"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    		
    		tv = (TextView)(MainActivity.activity.findViewById(R.id.tvMainNearbyFavoriteStop));
    		tv.setText(Translation.translation(mLanguage, "常用站牌", "Favorites"));
    		FontFace.setFont(mLanguage, MainActivity.context, tv);
    	}
    	
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb")) {
	        ((ImageView)findViewById(R.id.ImgMainArrivalBus)).setImageResource(R.drawable.busroute256);
	        ((ImageView)findViewById(R.id.ImgMainNearbyStop)).setImageResource(R.drawable.arrivaltime256);
	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("路線查詢"));
	        FontFace.setFont(mLanguage, context, tv);
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("附近站牌"));
	        FontFace.setFont(mLanguage, context, tv);
	        
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        ((ImageView)findViewById(R.id.ImgMainBusRoute)).setImageResource(R.drawable.stopmap256);
	        tv.setText(Translation.translation(mLanguage,"站牌地圖", "Stop Map"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.store256);
	        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);	        
		}
		else 
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("any")) {
	        ((ImageView)findViewById(R.id.ImgMainArrivalBus)).setImageResource(R.drawable.train256);
	        ((ImageView)findViewById(R.id.ImgMainNearbyStop)).setImageResource(R.drawable.hsr256);
	        
	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("台鐵火車時刻表"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("高鐵時刻表"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        tv.setText(Translation.translation(mLanguage,"各縣市公車及捷運", "Taiwan Bus/MRT"));
	        FontFace.setFont(mLanguage, context, tv);
	
	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);								
       	    
			if (isNearbyAttraction) {
				tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
				tv.setText(Translation.translation(mLanguage,"特色景點", "Attractions"));
			    FontFace.setFont(mLanguage, context, tv);
			        
			    ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.mylocation256);

		        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
		        tv.setText(Translation.translation(mLanguage,"交通路況", "Traffic"));
		        FontFace.setFont(mLanguage, context, tv);

		        ((ImageView)findViewById(R.id.ImgMainBusRoute)).setImageResource(R.drawable.traffic256);
			}        
		}	                   
        else {
        	ImageView imageView = (ImageView)findViewById(R.id.ImgMainArrivalBus);
	        if (mLanguage.toLowerCase().equals("en"))
	        	imageView.setImageResource(R.drawable.bus256en);
	        else
	        	imageView.setImageResource(R.drawable.bus256zh);

	        TextView tv;
	        tv = (TextView)(findViewById(R.id.tvMainArrivalBus));
	        tv.setText(Translation.translation("最近一班公車"));
	        FontFace.setFont(mLanguage, context, tv);
	        
	        tv = (TextView)(findViewById(R.id.tvMainNearbyStop));
	        tv.setText(Translation.translation("附近站牌"));
	        FontFace.setFont(mLanguage, context, tv);
	        	        
	        tv = (TextView)(findViewById(R.id.tvMainBusRoute));
	        String cityId="";
	        if (Config.cityId!=null && Config.cityId.size()>0) cityId=Config.cityId.get(0);
	        
	        if (cityId.equals("twn")) tv.setText(Translation.translation(mLanguage,"各縣市公車及捷運", "Taiwan Bus/MRT"));
	        else if (RouteStopActivity.isTaiwanCity(cityId))
	    		tv.setText(Translation.translation(mLanguage,"公車/捷運路線", "Bus/MRT Route"));
	    	else
	        	tv.setText(Translation.translation("路線查詢"));
	        FontFace.setFont(mLanguage, context, tv);

	        tv = (TextView)(findViewById(R.id.tvMainDirectionPlan));
	        if (Config.isSupportMainScreenNearbySight() == false) {
		        tv.setText(Translation.translation(mLanguage,"站牌地圖", "Stop Map"));
		        ((ImageView)findViewById(R.id.ImgMainLocateRoute)).setImageResource(R.drawable.stopmap256);
	        }
		    else
		        tv.setText(Translation.translation("搜尋附近商店"));
	        FontFace.setFont(mLanguage, context, tv);
        }
	}

	public void changeLanguage() {
		if (nearbyPOI !=null) {
			nearbyPOI.changeLanguage(mMenu, mLanguage);
			return ;
		}
		
	    Translation.setLanguage(mLanguage);
	    showMainScreen();
	    reGetGPS();

	    getActionBar().setTitle(Translation.translation(getTitleString()));
	    RecentFilterNearStopHint.writeRecentMode(mLanguage, 30);

	    Pd.setSGLanguage(mLanguage);
	
		Gr.setHKRealtimeLanguage(mLanguage);
	    
	    mMenu.clear();
	    changeMainMenu(mMenu);
	    
	    setMGropuMenuItemCheck();

	    updateUI();
	    
	    setupSubFunction();
	    (new WaitForDBInitialTask(-1,true)).execute("ok");
	}
	public void changeMainMenu(final Menu menu) {
		MenuInflater inflater = MainActivity.this.getMenuInflater();
		if (!isNearbyAttraction && nearbyPOI ==null) {
	        if (Config.cityId.get(0).equals("hkb")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenuhkben, menu);
	        	else inflater.inflate(R.menu.mainmenuhkb, menu);
	        } else
	        if (Config.cityId.get(0).equals("ptl")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenuportlanden, menu);
	        	else inflater.inflate(R.menu.mainmenuportland, menu);
	        } else
	        if (Config.cityId.get(0).equals("syd")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenusyden, menu);
	        	else inflater.inflate(R.menu.mainmenusyd, menu);
	        } else
	        if (Config.cityId.get(0).equals("sin")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenusinen, menu);
	        	else inflater.inflate(R.menu.mainmenusin, menu);
	        } else
	        if (Config.cityId.get(0).equals("los")) {
	        	if (mLanguage.equals("En")) inflater.inflate(R.menu.mainmenulosangelen, menu);
	        	else inflater.inflate(R.menu.mainmenulosangel, menu);
	        } else
	        if (Config.cityId.get(0).equals("sfm") || Config.cityId.get(0).equals("sep")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenusfmunien, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenusfmuni, menu);
	        }
	        else if (Config.cityId.get(0).equals("cta")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuchicagoen, menu);
	        	else
	        		 inflater.inflate(R.menu.mainmenuchicago, menu);
	        }
	        else if (gtfsHasSubMainFunction.contains(Config.cityId.get(0)) ) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenumiamien, menu);
	        	else
	        		 inflater.inflate(R.menu.mainmenumiami, menu);
	        } else
	        if (Config.cityId.get(0).equals("edb") || Config.cityId.get(0).equals("hon")) {
	        	if (mLanguage.equals("En")) {
	        		inflater.inflate(R.menu.mainmenuedinburghen, menu);
	        	}
	        	else
	        		inflater.inflate(R.menu.mainmenuedinburgh, menu);
	        }
	        else if (Config.cityId.get(0).equals("oct")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuottawaen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuottawa, menu);
	        } else if (Config.cityId.get(0).equals("dub")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuireen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuire, menu);
	        }else if (Config.cityId.get(0).equals("tou")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuottawaen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuottawa, menu);
	        }else if (Config.cityId.get(0).equals("bar")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenugftsen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenugfts, menu);
	        }else if (Config.cityId.get(0).equals("ire")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuireen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuire, menu);
	        }else if (Config.cityId.get(0).equals("wil")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuwilen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuwil, menu);
	        }
	        else if (Config.cityId.get(0).equals("ttc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutorontoen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutoronto, menu);
	        } else if (Config.cityId.get(0).equals("nyc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenunewyorken, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenunewyork, menu);
	        }
	        else if (Config.cityId.get(0).equals("wdc")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuwashingtonen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuwashington, menu);
	        } else if (Config.cityId.get(0).equals("lon")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenulondonen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenulondon, menu);
	        }
	        else
	        if (Config.cityId.get(0).equals("tpe") || Config.cityId.get(0).equals("twn")) {
	        	if (mLanguage.equals("En")) {	        		
	        		inflater.inflate(R.menu.mainmenutpeen, menu);
	        	}
	        	else
	        		inflater.inflate(R.menu.mainmenutpe, menu);
	        }
	        else if (Config.cityId.get(0).equals("tao")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuparkingen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuparking, menu);
	        }
	        else if (Config.cityId.get(0).equals("ksn")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuksen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuks, menu);
	        }
	        else if (Config.cityId.get(0).equals("ksn") ||
		        	Config.cityId.get(0).equals("tch") ||
		        	Config.cityId.get(0).equals("tan")
		        	) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutrafficen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutraffic, menu);	        		
	        }
	        else if (Config.cityId.get(0).equals("any")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenutrainen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenutrain, menu);
	        }
	        else if (Config.cityId.get(0).equals("war") ||
	        		Config.cityId.get(0).equals("ber") ||
	        		Config.cityId.get(0).equals("par") ||
	        		Config.cityId.get(0).equals("pra")) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuparisen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenuparis, menu);	        		
	        }
	        else if (Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenugftsen, menu);
	        	else
	        		inflater.inflate(R.menu.mainmenugfts, menu);
	        }
	        else {
	        	if (mLanguage.equals("En"))
	        		inflater.inflate(R.menu.mainmenuen, menu);
	        	else	
	        		inflater.inflate(R.menu.mainmenu, menu);
	        }
	
	        try {
	            showMenuMapMode(menu);
	            try{
	            	MenuItem mi=menu.findItem(R.id.mainmenu_setting);
	            	if (mi!=null) mi.setTitle(Translation.translation(mLanguage, "設定", "Setting"));
	
	                try {
	                    Integer[] mgroupMenu = new Integer[]{
	                    R.id.mainmenu_nearbypoi,
	                    R.id.mainmenu_nearbytraffic,
	                    R.id.mainmenu_nearbyhighway,
	                    R.id.mainmenu_nearbyparkinglot,
	                    R.id.mainmenu_nearbysubway,
	                    R.id.mainmenu_nearbyubike,};
	
	                    for (Integer grp : mgroupMenu) {			
	                    	MenuItem groupItem = menu.findItem(grp);
	                    	if (groupItem!=null) groupItem.setVisible(false);
	                    }
	                } catch(Exception e1) {}
	
	                mi = menu.findItem(R.id.mainmenu_copyright);
	                if (mi!=null) mi.setTitle(Translation.translation(mLanguage,  "資料來源及免責聲明","Data Source & Disclaimer"));            
	            } catch(Exception e) {}
	            
		        try{
		            MenuItem mgroup = menu.findItem(R.id.mainmenu_nearbysight);            
		            if (!Config.isSupportMainScreenNearbySight() && mgroup!=null) mgroup.setVisible(false);
		        }catch(Exception e) {}
	            
	            MenuItem subMenuItem = menu.findItem(R.id.mainmenu_itemlist);
	            if (subMenuItem!=null) {
	                SubMenu subMenu = subMenuItem.getSubMenu();
	                MenuItem mi = subMenu.add(Menu.NONE, 9999, 117, Translation.translation(mLanguage, "撤銷(修改)GDPR同意聲明","Revoke(Modify) GDPR Consent"));
	                if (mi!=null) mi.setVisible(false); 
	            }
	            
	        	if (subMenuItem!=null) {
		        	SubMenu subMenu = subMenuItem.getSubMenu();	
			        if (FavoriteStop.getFavoriteStopWidgetExist(this))
			            subMenu.add(Menu.NONE, 9995, 116, Translation.translation(mLanguage, "移除桌面捷徑工具", "Remove Widget Tool"));
			        else
			            subMenu.add(Menu.NONE, 9995, 116, Translation.translation(mLanguage, "建立桌面捷徑工具", "Create Widget Tool"));
	        	}
	
	            showAppUsageMenu(mLanguage);
	        } catch(Exception e) {}
	        
	        Translation.translateMenu(menu.findItem(R.id.mainmenu_itemlist).getSubMenu());	        
		}
		else {
        	if (mLanguage.equals("En"))
        		inflater.inflate(R.menu.mainmenunearbyen, menu);
        	else
        		inflater.inflate(R.menu.mainmenunearby, menu);
        }   
		
	}

}
