package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {
	public String pureCTB = null;
	
	RadioGroup.OnCheckedChangeListener clickCTBKMB;
    
	public Context mContext;
	Dialog dialogHint;
    
    public void showCTBKMBRouteButton() {    	
    	try {
			String ctbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("c2k"+mRouteId);
			String kmbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("k2c"+mRouteId);
			TextView tvRouteStopUpdateMsg = (TextView)findViewById(R.id.tvRouteStopUpdateMsg);
    		RadioGroup rgCTBKMB = (RadioGroup)findViewById(R.id.rgCTBKMB);
    		tvRouteStopUpdateMsg.setVisibility(View.VISIBLE);
    		rgCTBKMB.setVisibility(View.GONE);
    		
			if(ctbRouteId != null || kmbRouteId != null ) {
				tvRouteStopUpdateMsg.setVisibility(View.GONE);
				rgCTBKMB.setVisibility(View.VISIBLE);
				rgCTBKMB.setMinimumHeight(ShowDetailInfo.toPixel(mContext,26));
				((Button)findViewById(R.id.btnRouteStopNextBus)).setMinimumHeight(ShowDetailInfo.toPixel(mContext,26));
				if(ctbRouteId != null) {
					if(pureCTB != null && pureCTB.equals("1")) {
						rgCTBKMB.check(R.id.rbpurectb);
					} else {
						rgCTBKMB.check(R.id.rbctb);
					}
				}
				if(kmbRouteId != null) {
					rgCTBKMB.check(R.id.rbkmb);
				} 				
			
				rgCTBKMB.setOnCheckedChangeListener(clickCTBKMB);				
				
				RouteInfo ri = null;
				if(ctbRouteId != null) {
					ri = ReadBusInfoDB.getRouteInfo(ctbRouteId);
				}
				if(kmbRouteId != null) {
					ri = ReadBusInfoDB.getRouteInfo(mRouteId);
				}
		    	String compName = Translation.translation(mLanguage, "九巴", "KMB");		    	
				if(ri != null) {
					compName = Translation.translation(mLanguage,
							ri.companyName,ri.companyNameEn);
					if( compName.equals("龍運巴士"))
						compName = "龍運"; 
				}

				String color = RecentStyle.readValue("routeinputfiltertextcolor", "#227788");
				
		    	RadioButton r = (RadioButton)findViewById(R.id.rbctb);				
				r.setText(Translation.translation(mLanguage, "城巴", "CTB")+"+"+compName);
				r.setTextColor(Color.parseColor(color));
				r = (RadioButton)findViewById(R.id.rbkmb);
				r.setText(compName);
				r.setTextColor(Color.parseColor(color));
				r = (RadioButton)findViewById(R.id.rbpurectb);
				if(Config.bEnableHKPureCTBRoute) {
					r.setVisibility(View.VISIBLE);
					r.setText(Translation.translation(mLanguage, "城巴", "CTB"));
					r.setTextColor(Color.parseColor(color));
				}
				showCtbKmbHint();
			}
    	} catch(Exception e) {	}
    }
    
    public void showCtbKmbHint() {
    	try {
	    	if(RecentFilterNearStopHint.readRecentMode(76) != null) {   	
	    		return;
	    	}
	    	if(bShowedOtherAlert) 
	    		return;
	
	    	bShowedOtherAlert = true;
		
	        String msg = Translation.translation(mLanguage,
	        		"本路線為<font color=\"#ff0000\">城巴</font>與<font color=\"#ff0000\">九巴</font>聯營路線,"+
	        		"您可以選擇顯示<font color=\"#ff0000\">混合的九巴+城巴</font>或是<font color=\"#ff0000\">單獨九巴</font>路線的到站時間",
	        		"This route is operated by <font color=\"#ff0000\">CTB</font> and <font color=\"#ff0000\">KMB</font>. You can select "+
	        		"to show <font color=\"#ff0000\">combined CTB+KMB</font>  or <font color=\"#ff0000\">KMB only</font> bus arrival time.");
	
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = getLayoutInflater();
			
			builder.setCancelable(false);
			View layout = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(layout);
			((TextView)layout.findViewById(R.id.tvAdaptorConfirmText)).setText(Html.fromHtml(msg));
			CheckBox cb=(CheckBox)layout.findViewById(R.id.cbAdaptorConfigm);
	
			Button btn = (Button)layout.findViewById(R.id.btnAdaptorConfirm);
			btn.setText( Translation.translation(mLanguage,"瞭解了","OK") );
			btn.setTag(cb);
			cb.setChecked(true);
			cb.setVisibility(View.GONE);
	
			try {
			    if(Config.notificationHintPicture != null) {
				    String picFilePath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("ctbkmb"),mLanguage);
				    if(picFilePath != null){
				    	((LinearLayout)layout.findViewById(R.id.llConfirmDialogWebView)).setVisibility(LinearLayout.VISIBLE);
				        WebView wv = (WebView)layout.findViewById(R.id.wvConfirmDialog);
				        ShowDetailInfo.showWebView(wv,picFilePath);
				    }
			    }
			} catch(Exception e) {	}
	
			btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					    RecentFilterNearStopHint.writeRecentMode("1",76);
						dialogHint.dismiss();
					}
			});															
	        View titleView =  getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView textViewTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			textViewTitle.setText(Translation.translation(mLanguage,"溫馨提示 - 城巴與九巴聯營路線","Hint - CTB+KMB Route") );
			textViewTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow,0,0,0); 
			builder.setCustomTitle(titleView);
	
			dialogHint = builder.show();
    	} catch(Exception e) {	}
    }
   
    public String mRouteId;    
    public ArrayList<StopInfo> stopInfoList;
    HashMap<String, HashSet<String>>mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    HashMap<String, String>mBusFrequency = null;
    HashMap<String, String>mHasCarInfo = null;
    String mRouteEvent;
    String mHkSchedule = null;
    public JSONArray mjArrRouteSchedule = null;
    public HashMap<String, ArrayList<String>>mDirArrivalTime=null;
    Object objSyncSchedule = new Object(); 
    
    HashMap<String, Integer> mStopTravelTime = null;
    HashMap<String, String> mRouteTripTime = new HashMap<String, String> ();
    String mRouteUrlLink = "";
    boolean bShowedOtherAlert = false;
        
    public String mNoCarInfoMsg = null;
    Integer miTimeZone = null;
 
    
    String mLanguage;
    private class initialTask extends AsyncTask<Void,Void,Boolean> {
    	Context context;
    	Activity activity;
    	String mLanguage;
    	Intent i;
    	
    	public initialTask(Context context1,Activity activity1, Intent intent, String lang) {
    		context = context1;
    		activity = activity1;
    		mLanguage = lang;
    		i = intent;
    	}
    	
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(context, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
    	
		@Override
		protected Boolean doInBackground(Void... paramas) {
			ShowDetailInfo.checkDBStatusAndLoad(activity, context, mLanguage);
	        return true;
		}
    	 
	    @Override
	    protected void onPostExecute(Boolean result) {
		    try {
		    	if(barProgressDialog != null) {
				    if(barProgressDialog.isShowing()) {
				        barProgressDialog.dismiss();
				    }
		    	}
		    } catch(Exception e) {	}

		    initialFunction(i);		    
	    }
    }
      
    ProgressDialog barProgressDialog;
	private class ProcessBusFrequencyTask extends AsyncTask<Void,Void,String>{
		
		@Override
		protected String doInBackground(Void... params) {				
			String BF="";
			try {
				if(mBusFrequency != null)
					return null;				
				if(mRouteId.startsWith("wil")) {
					GetWillingtonBusData gt = new GetWillingtonBusData();						
					BF = gt.downloadSchedule(mRouteId,"","",1);
				} else {
				    String version = PrepareDataHelper.getValue1("q")+"zz*getBusFrequency2"+PrepareDataHelper.getValue2("a");
					String needschedule = "";
					if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
						needschedule = "&nextbusschedule=1";
					}
					String ver = "&appversion="+ShowEventAndMotcSourceType.mCurVersion;
					String testdb = "";
					if(RecentMode.isTestingMode()) {
						testdb = "&testdb=1";
					}
					String lang = "&lang="+mLanguage;
					String pname = "";
					String sn = "";
					try {
					    pname = "&pname="+getPackageName();
					    sn = "&sn="+Config.sn;
					} catch(Exception ee) {	}
    			
 				    String tk = PrepareDataHelper.getTK();
						
				    String shk = "";
				    if(Config.bShowHKScheduleFromHost) {
				    	shk = "&nohkschedule=1";
				    }
				    String strUrl = BusQueryFacade.dec(BusQueryFacade.getSvr()+version+"?routeid="+URLEncoder.encode(mRouteId)
							+ "&version=3.0" + needschedule+ver+testdb+lang+pname+sn+tk+shk+"&specificversioninfo=1");
				    BF = BusQueryFacade.downloadHostMonsterInfo(strUrl);
				}
				
				if(Config.bEnableShowRouteEvent && mRouteId.startsWith("cta") ) {
					mRouteEvent = BusQueryFacade.getRouteEventByThread(mRouteId);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			return BF;
		}
		
		@Override
		protected void onPreExecute() {
		}		
		
		@Override
		protected void onPostExecute(String json) {					
			JSONArray jsonRoot;
			try {
				jsonRoot = new JSONArray();
				HashMap<String, ArrayList<String>>dirArrivalTime = new HashMap<String, ArrayList<String>>();				
				if(json != null) {
					mBusFrequency = new HashMap<String, String>();
					mHasCarInfo = new HashMap<String, String>();
					mHkSchedule = "";
				    JSONArray jArrFreq = new JSONArray(json);
				    for(int i=0;i<jArrFreq.length();i++) {					 
					   JSONObject obj=jArrFreq.getJSONObject(i);
					   String dir = obj.get("d").toString();
					   String s = obj.get("s").toString();
					   String e = obj.get("e").toString();
					   String n = obj.get("n").toString();
					   String m = obj.get("m").toString();
					   
					   if(dir.equals("1") && obj.has("dirdown")) {
					       s = "*";
					       e = "*";
					       n = "";
					       m = "";
					   }
					   
					   String nb = obj.get("nb").toString();
					   if(obj.has("tz"))
						   miTimeZone = obj.getInt("tz");
					   String a="";
					   ArrayList<String> stopId = new ArrayList<String>();
					   if(obj.has("a")==true){
						   JSONArray jArrA = obj.getJSONArray("a");
						   for(int k=0;k<jArrA.length();k++){
							  if(a.isEmpty()==false) {
								  a +=",";
							  }
							  a+=jArrA.get(k).toString();
							  stopId.add(jArrA.get(k).toString());							  
						   }
					   }
					   String v="";
					   if(obj.has("v")==true){
						   JSONArray jArrV = obj.getJSONArray("v");
						   for(int k=0;k<jArrV.length();k++){
							  if(v.isEmpty()==false) {
								  v +=",";
							  }
							  String s_a[] = jArrV.getString(k).split("_");
							  if(s_a.length>=2)
								v+=s_a[1];
							  else
								v+=jArrV.getString(k);
						   }
					   }
					   if(v.isEmpty()==true) {
						   v += "@";
					   }					   
					   int h=0;
					   if(obj.has("h")==true) {
						   h=obj.getInt("h");
					   }
					   
					   if(obj.has("t")==true){
						  mHkSchedule = obj.getString("t");
						  String loc = "null";
						  if(obj.has("l")==true) {
							 loc = URLDecoder.decode(obj.getString("l"));
						  }
						  mHkSchedule += "@@"+loc;
					   }
					   
					   String trip = "";
					   if(obj.has("travel")==true) {
						   trip = obj.getString("travel");
					   }
					   
					   if(n.isEmpty()) {
						   n = "@";
					   }
					   if(m.isEmpty()) {
						   m = "@";
					   }
					   if(nb.isEmpty()) {
						   nb = "@";
					   }
					   if(a.isEmpty()){
						   a += "@";
					   }
					   if(s.isEmpty()) {
						   s="@";
					   }
					   if(e.isEmpty()) {
						   e = "@";
					   }	
					   
					   int hasStopSchedule = 0;
					   if(obj.has("hasstopschedule")==true) {
					       try {
					    	   hasStopSchedule = obj.getInt("hasstopschedule");
					       } catch(Exception eee) {	}
					   }
					   
					   String hasRouteSchedule = "@";
					   if(obj.has("hasrouteschedule")==true) {
						   try {
						       hasRouteSchedule = obj.get("hasrouteschedule").toString();
						   } catch(Exception eee) {	}
					   }
					   					   
					   if(s.isEmpty() == false && e.isEmpty() == false) {
						   mBusFrequency.put(dir, s+"_"+e+"_"+n+"_"+m+"_"+nb+"_"+a+"_"+h+trip+"_"+hasStopSchedule+"_"+hasRouteSchedule
								   +"_"+v);
					   }
					   
					   if(obj.has("nocarinfo")==true) {
						   mNoCarInfoMsg = obj.getString("nocarinfo");
					   }
					   
					   if(obj.has("c")==true) {
						   mHasCarInfo.put(dir, ""+obj.getInt("c"));
					   }	
					   
					   try {
						   if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
							   JSONObject jo = new JSONObject();
							   jo.put("d", dir);
							   jo.put("r", obj.getString("r"));
							   jo.put("s", obj.getJSONArray("nbs"));
							   jsonRoot.put(jo);
						   }
						   
						   if(h==1) {
							   dirArrivalTime.put(dir, stopId);
						   }	
						   
						   if( obj.has("tr") ) {
							   mRouteTripTime.put(dir, obj.getString("tr"));
						   }
						   
						   if( obj.has("url") ) {
							   mRouteUrlLink = obj.getString("url");
						   }
						   
					   } catch(Exception eee){
						   
					   }
				    }				    
				}
				
				if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
			    	synchronized (objSyncSchedule) {
			    		mjArrRouteSchedule = jsonRoot;
				    	mStopTravelTime = setTravelTime(stopInfoList, mjArrRouteSchedule,null);					   
					}
			    }
				
			    synchronized (objSyncSchedule) {
				    if(dirArrivalTime.size()>0)
					    mDirArrivalTime = dirArrivalTime;
			    }
			    
			    try {
				    if(needRefreshPlateNumEstimateTime(mRouteId)) { 		      
					    if(mjArrRouteSchedule != null && mBusNearStopInfo != null ) { 
					    	if(mBusNearStopInfo.size()>0) {
								PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, 
										mjArrRouteSchedule, mBusNearStopInfo);		
					    	}
					    }
				    }
			    } catch(Exception e) {	}
			    
			    if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && 
			    		PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
					refresh();
				}
			    
				showBusFrequency();
			} catch (Exception e) {				
				e.printStackTrace();
			}		
		}

	}

}
