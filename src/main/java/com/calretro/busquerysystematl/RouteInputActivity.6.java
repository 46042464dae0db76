package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorFilterBusRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback{
	public Activity mActivity;
	public Context mContext;
	String mLanguage;
	LinearLayout llListView,llWebView;
	double lat,log;
	public class timerAds extends TimerTask {
		@Override
		public void run() {
			RouteInputActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	}	
	private class WordCloudTask extends AsyncTask<Void,Void,String> {
		public WordCloudTask() {
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result="";
			try{
				result = BusQueryFacade.downloadPopularRoute(Config.cityId.get(0));
			}catch (Exception e) {
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try{
				showPopularRouteWebView(result);
			}catch (Exception e) {
			}
		}
	}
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
		new Timer().schedule(new timerAds(), 50);
	}
	public void showADS(){
		try{
			ShowDetailInfo.adjustLayoutHeightForAds(RouteInputActivity.this,RouteInputActivity.this,(LinearLayout)findViewById(R.id.llAdviewText));
		}catch (Exception e) {
		}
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
			writeCount(pageCount,setCount);
		}catch (Exception e) {
		}
	}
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
	
	Dialog dialogHint;
	public void showFontSizeAlertMessage(String mainString,final int showTitle,final int pageCount,final Integer setCount) {
		try {
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			LayoutInflater adbInflater = getLayoutInflater();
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
			dataString=dataString.replace("WIDTH", ""+(mWidthDP-10));
			dataString=dataString.replace("HEIGHT", ""+(mHeightDP-5));
			
			WebView wView=(WebView)findViewById(R.id.wvRouteInput);
	        wView.setWebChromeClient(new WebChromeClient());
			wView.getSettings().setJavaScriptEnabled(true);
			wView.addJavascriptInterface(this, "JWordCloud");
			wView.loadDataWithBaseURL("file:///android_asset/", dataString, "text/html", "UTF-8", null);
		}catch (Exception e) {
		}
	}
	@JavascriptInterface
	public void showPopularRoute(String routeName){
		try{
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
	HashSet<String> mFilterOutRoute;
	AdaptorFilterBusRoute adapterFilterOutRoute;
	Dialog dialogFilterBusRoute;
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
	
	DialogInterface.OnDismissListener onDismissListener;
	View.OnClickListener clickFilterOutRouteOk;
	View.OnClickListener clickFilterOutRouteCancel;
	View.OnClickListener clickFilterOutRouteSelectAll;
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
}
