package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Chooses how to show a route's schedule from its route id prefix: it opens an external link,
 * opens BusScheduleActivity with HTML, or opens a PDF viewer link.
 */
public class ShowBusSchedule {
	boolean noActivityResult;
	Context mContext;
	String mLanguage;
	Activity mActivity;
	
	public ShowBusSchedule(Activity act, Context context, String language){
		mActivity = act;
		mContext = context;
		mLanguage = language;
		noActivityResult = false;
	}
	String mRouteId, mRouteName;
	int mGoBack;
	String stopScheduleTitle;
	/**
	 * When Config says the schedule link comes from the server, that link is fetched off the main
	 * thread before the five-argument overload runs. Otherwise the overload gets null and goes
	 * straight to the prefix rules.
	 */
	public void showRouteSchedule(String routeId, String routeName, int goBack, String title){
		if (Config.isRouteScheduleUrlFromServer(routeId)){
			new downloadUrlTask(routeId, routeName, goBack, title).execute();		
		}
		else{
			showRouteSchedule(routeId, routeName, goBack, title, null);
		}
	}
	private class downloadUrlTask extends AsyncTask<Void, Void, String> {
		String mRouteId, mRouteName, mTitle;
		int mDirection;
		public downloadUrlTask(String routeId, String routeName, int goBack, String title){
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = goBack;
			mTitle = title;
		}
		@Override	
		protected String doInBackground(Void... params) {
			return PrepareDataFacade.getRouteMapOrScheduleUrl(mRouteId,
					mRouteName, "1");
		}
		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread, so starting an activity is allowed here. A null result
			// falls through to the prefix rules in the overload.
			showRouteSchedule(mRouteId, mRouteName, mDirection, mTitle, result);
		}
		@Override
		protected void onPreExecute() {
		}
	}
	/**
	 * Arguments are kept in fields because showBusSchedule and DownLoadBusScheduleTask read
	 * mRouteName, mGoBack and stopScheduleTitle later. Order matters: "hk" ids are handled first,
	 * then the server answer, then the prefix chain.
	 */
	public void showRouteSchedule(String routeId, String routeName, int goBack, String title, String urlOfServer){
		mRouteId = routeId;
		mRouteName = routeName;
		mGoBack = goBack;
		stopScheduleTitle = title;
		try{
			if (mRouteId.startsWith("hk")) {
				showHkBusScheduleFromHost(mRouteId);
				return;
			}
			
			
			if (Config.isRouteScheduleUrlFromServer(mRouteId) && urlOfServer!=null && urlOfServer != null && !urlOfServer.isEmpty()){
				// server answer is "url@@@<link>" or "<address>@@@<query>"
				String[] info = urlOfServer.split("@@@");
				// An answer with no "@@@" has no info[1], so the exception is swallowed and the
				// prefix chain below runs instead.
				if (info[0].equals("url")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info[1]));
					mActivity.startActivity(intent);
					return;
				}
				else{
					Intent intent = new Intent(mContext, BusScheduleActivity.class);
					intent.putExtra("ROUTEID", mRouteId);
					intent.putExtra("RouteName", mRouteName);
					
					intent.putExtra("address", info[0]);
					intent.putExtra("query", info[1]);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("querytype", stopScheduleTitle);
					// The caller receives the result under request code 105 unless
					// setNoActivityResult(true) was called.
					if (noActivityResult){
						mActivity.startActivity(intent);
					}
					else{
						mActivity.startActivityForResult(intent, 105);
					}
					
					return;
				}
			}
		}
		catch(Exception e){
		}
		try{
			if (mRouteId!=null && mRouteId.startsWith("kmr")){
				String url = PrepareDataFacade.dec(1) + "www.krtc.com.tw/Guide/timetable";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
			}
			else if (mRouteId!=null && mRouteId.startsWith("tam")){
				String url = PrepareDataFacade.dec(1) + "www.tymetro.com.tw/tymetro-new/tw/_pages/travel-guide/timetable-search.php";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
			}
			else if (mRouteId!=null && mRouteId.startsWith("klr")){
				String url = PrepareDataFacade.dec(1) + "www.krtc.com.tw/KLRT/timetable";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
			}
			else if (mRouteId!=null && mRouteId.startsWith("tcr")){
				String url = PrepareDataFacade.dec(1) + "www.tmrt.com.tw/metro-life/ride-time-and-fare";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
			}
			else if (mRouteId!=null && (mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp")
							|| mRouteId.startsWith("kee") || mRouteId.startsWith("htp")
							|| mRouteId.startsWith("int") || mRouteId.startsWith("tao")
							|| mRouteId.startsWith("tan") || mRouteId.startsWith("tch")
							|| mRouteId.startsWith("hsc") || mRouteId.startsWith("hsn")
							|| mRouteId.startsWith("mia") || mRouteId.startsWith("chc")
							|| mRouteId.startsWith("nan") || mRouteId.startsWith("cyi")
							|| mRouteId.startsWith("yun") || mRouteId.startsWith("cyc")
							|| mRouteId.startsWith("pin") || mRouteId.startsWith("hua")
							|| mRouteId.startsWith("tai") || mRouteId.startsWith("yil")
							|| mRouteId.startsWith("ksn") || mRouteId.startsWith("lon") 
							|| mRouteId.startsWith("kin")|| mRouteId.startsWith("len"))){
				// The direction is passed as text, for example 0 becomes "0", because
				// doInBackground compares it with "0".
				new DownLoadBusScheduleTask(mRouteId, mRouteName, mGoBack+"").execute();
			}
		}catch(Exception e){}
	}
	public void showBusSchedule(String routeId, String schedule) {
		try{
			StringBuffer contentStr = new StringBuffer();
			String address = "";
			// For these prefixes the schedule is already HTML. It is wrapped in a page styled from
			// a raw resource: "smr" ids use the "smr" stylesheet and the others use "busst".
			if (routeId.startsWith("len") || routeId.startsWith("kin") 
					|| routeId.startsWith("ntp") || routeId.startsWith("tpe")
					|| routeId.startsWith("kee") || routeId.startsWith("smr")){
				String [] lines;
				if (routeId.startsWith("smr")){
					lines = FileUtil.readLine(mContext.getResources().openRawResource(
							mContext.getResources().getIdentifier("smr", "raw", mContext.getPackageName())));
				}
				else{
					lines = FileUtil.readLine(mContext.getResources().openRawResource(
						mContext.getResources().getIdentifier("busst", "raw", mContext.getPackageName())));
				}
				// If the stylesheet is missing, no page is shown at all.
				if (lines==null){
					return;
				}
				contentStr.append("<!DOCTYPE html><html><head><style>");
				for(int i=0; i<lines.length; i++){
					contentStr.append(lines[i]);
				}
				contentStr.append("</style></head><body>");
				contentStr.append(schedule);
				contentStr.append("</body></html>");
			}
			else{
				// Other prefixes send "address@@@content". Without the separator, the whole text
				// is the content and address stays "".
				String info[] = schedule.split("@@@");
				if (info.length>=2){
					address = info[0];
					schedule = info[1];
				
					if (routeId.startsWith("htp") && address!=null){
						try{
							// The address is percent-encoded because it is placed inside the
							// viewer link as the url parameter. FLAG_ACTIVITY_NO_HISTORY keeps the
							// viewer out of the back stack.
							String adress_PDF = URLEncoder.encode(address);
							String pdfLink = PrepareDataFacade.dec(1) + "docs.google.com/gview?embedded=true&url=" + adress_PDF;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfLink));
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							mActivity.startActivity(intent);
						}catch(Exception e){e.printStackTrace();}
						return;
					}else if (routeId.startsWith("tao") && schedule.contains("PDF-") ){
						try{
							String adress_PDF = URLEncoder.encode(address);
							String pdfLink = PrepareDataFacade.dec(1) + "docs.google.com/gview?embedded=true&url=" + adress_PDF;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfLink));
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							mActivity.startActivity(intent);
						}catch(Exception e){e.printStackTrace();}
						return;
					}
				}
				contentStr.append(schedule);
				
			}	
			Intent intent = new Intent(mContext, BusScheduleActivity.class);
			intent.putExtra("ROUTEID", routeId);
			// An "smr" route is titled with its first stop's name. If the lookup fails or returns
			// nothing, no RouteName extra is set.
			if (routeId!=null && routeId.startsWith("smr")){
				try{
					ArrayList<StopInfo> stopInfos= ReadStopInfo.getStopInfoByStopLocationId(routeId);
					if (stopInfos!=null && stopInfos.size()>0){
						intent.putExtra("RouteName", stopInfos.get(0).name());
					}
				}catch(Exception e){}
			}
			else{
				intent.putExtra("RouteName", mRouteName);
			}
			intent.putExtra("address", address);
			intent.putExtra("query", contentStr.toString());
			intent.putExtra("Language", mLanguage);
			intent.putExtra("querytype", stopScheduleTitle);
			if (noActivityResult)
			{
				mActivity.startActivity(intent);
			}
			else
			{
				mActivity.startActivityForResult(intent, 105);
			}
		}catch(Exception e){}
	}
	ProgressDialog barProgressDialog;
	private class DownLoadBusScheduleTask extends AsyncTask<Void, Void, String> {
		String mRouteId, mRouteName, mDirection;
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog with a transparent window and a custom progress layout. It is
			// dismissed in onPostExecute.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
		}
		public DownLoadBusScheduleTask(String routeId, String routeName, String direction){
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try{
				// For "kin" routes the title becomes "往 " plus the destination for direction "0",
				// or the departure otherwise. A null RouteInfo throws, and the result stays "".
				if (mRouteId.startsWith("kin")){
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
					if (mDirection.equals("0"))
						mRouteName = ri.destination;
					else
						mRouteName = ri.departure;
					mRouteName = Translation.translation("往") + " " +mRouteName;
				}
				if(mRouteId.startsWith("htp") ){
					// The "@@@OK" suffix makes showBusSchedule treat the URL as info[0], the PDF
					// address.
					return BusQueryFacade.getHTPScheduleURL()+"@@@OK";
				}
				else if (mRouteId.startsWith("tch") || mRouteId.startsWith("ksn")){
					// "tch" and "ksn" routes pass "urlonly" in place of the route name.
					mRouteName = "urlonly";
				}
				result = DownloadEstimateTime.getBusSchedule(mRouteId, mRouteName, mDirection);
			}catch(Exception e){}
			return result;
		}
		@Override
		protected void onPostExecute(String schedule) {	
			try{
				if (barProgressDialog!=null && barProgressDialog.isShowing())barProgressDialog.dismiss();
			}catch(Exception e){}
			try{
				// An empty result, including one caused by any download exception, shows the
				// not-found toast instead of a page.
				if (!schedule.isEmpty()){
					showBusSchedule(mRouteId, schedule);
				}else{
					ToastCompat.makeText(mContext, Translation.translation("查無排班表"), Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){}
		}
	}

	private class loadHkScheduleTask extends AsyncTask<String, Void, String> {
		String mRouteId;
		public loadHkScheduleTask(String routeId){
			mRouteId = routeId;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				// The third argument is the inverse of Config.bShowHKScheduleFromHost.
				return PrepareDataFacade.getHKSchedule(mLanguage, mRouteId,!Config.bShowHKScheduleFromHost);
			}catch(Exception e){e.printStackTrace();return "";}
		}
		@Override
		protected void onPostExecute(String schedule) {	
			try{
			if (barProgressDialog!=null && barProgressDialog.isShowing()){
				barProgressDialog.dismiss();
			}
			}catch(Exception e){}
			// If there is no RouteInfo, showHkBusSchedule throws inside its own try block and
			// nothing is shown.
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
			showHkBusSchedule(mActivity, ri, schedule);
		}
	}
	public void setNoActivityResult(boolean b) {
		noActivityResult = b;
	}
	public void showHkBusSchedule(Activity activity,RouteInfo ri, String result){

		try{
			// result is "<schedule html>@@<source link>"
			String sources = "";
			// Without "@@" the whole text is the schedule and no attribution is added. The literal
			// "null" means there is no source. A relative link gets the site host prepended.
			String [] result_sources = result.split("@@");
			if (result_sources.length>1){
				result = result_sources[0];
				sources = result_sources[1];
				if (!sources.equals("null")){
					if (!sources.startsWith("http")){
						sources = "hkbus.wikia.com"+sources;
						sources = PrepareDataFacade.dec(1) + sources;
					}
				}
				else{
					sources = "";
				}
			}
			StringBuffer contentStr = new StringBuffer();
			String [] lines;
			lines =  FileUtil.readLine(activity.getResources().openRawResource(
					activity.getResources().getIdentifier("hkbus", "raw", activity.getPackageName())));
			
			
			// A missing stylesheet still shows the page, just unstyled, unlike showBusSchedule.
			if (lines==null)
				lines = new String[]{""};
			contentStr.append("<!DOCTYPE html><html><head><style>");
			
			for(int i=0; i<lines.length; i++){
				contentStr.append(lines[i]);
			}
			contentStr.append("</style></head><body>");
			contentStr.append(result);
			String sourceName = "香港巴士大典";
			// The source label depends on the prefix: hkl, hkt and hkr get the railway label, hkf
			// gets the ferry label, and all others get the bus label.
			if (ri.routeId.startsWith("hkl") || ri.routeId.startsWith("hkt") || ri.routeId.startsWith("hkr")){
				sourceName = "香港鐵路大典";
			}
			else if (ri.routeId.startsWith("hkf")){
				sourceName = "香港渡輪大典";
			}
			// The attribution and license lines are added only when a source link exists.
			if (!sources.isEmpty())
				contentStr.append("<br>" + "引用資料來源:<br>"
					+ "● <a href=\"" + sources + "\">" + sourceName + "("+sources+")</a><br>" 
					+ "● 感謝資料來源網頁原創作者的辛勞與貢獻<br>"
					+"● 授權條款: <a href=\""+ PrepareDataFacade.dec(1) + "www.wikia.com/Licensing\">共享創意CC-BY-SA 3.0</a>" );
			contentStr.append("</body></html>");
			Intent intent = new Intent(mContext, BusScheduleActivity.class);
			intent.putExtra("ROUTEID", ri.routeId);
			intent.putExtra("RouteName", ri.companyName+ri.name + "號線");
			intent.putExtra("address", "");
			intent.putExtra("query", contentStr.toString());
			intent.putExtra("Language", mLanguage);
			// This always uses startActivity, so noActivityResult has no effect here.
			activity.startActivity(intent);
		}catch(Exception e){}
	
	}
	public void showHkBusScheduleFromHost(String routeId) {
		new loadHkScheduleTask(routeId).execute(); 
	}
}
