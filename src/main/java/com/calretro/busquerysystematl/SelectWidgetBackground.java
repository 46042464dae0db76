package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorWidgetExample;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;

/**
 * Widget background picker. It downloads a list of names, builds a preview URL for each, shows
 * them in a dialog, and on selection fetches that background's zip and refreshes the widgets.
 */
public class SelectWidgetBackground {
	Context mContext;
	Dialog dialogArrivalTimeList;
	String mLanguage;
	AdaptorWidgetExample adapter;
	ProgressDialog barProgressDialog;
	DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * Parallel lists in which the same index describes the same entry. Both are rebuilt together
	 * in onPostExecute before the dialog is built.
	 */
	public ArrayList<String> widgetUrlList;
	public ArrayList<String> widgetNames;	
	//Activity
	Activity activity;
	public static String widgetListFile = "widgetlist.txt";
	
	public SelectWidgetBackground(Context context,Activity activity,String language) {
		mContext = context;
		this.activity=activity;
		mLanguage = language;
	}
	public void showWidgetList(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
		DownloadWidgetTask downloadWidgetTask = new DownloadWidgetTask();
		downloadWidgetTask.execute("");
	}

	public void showWidgetListKernel() {
		try {			
			String title = Translation.translation(mLanguage,"請選擇一個桌面捷徑背景樣式","Select a Widget background");
			
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(mContext);
			// Both lists must be filled before this point. showWidgetListKernel is only called
			// after the loop that fills them.
			adapter = new AdaptorWidgetExample(activity, mContext, widgetUrlList, widgetNames);
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(
					R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialogView);
			
			ListView listView = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(clickItem);

			LayoutInflater myinflater = activity.getLayoutInflater();
			View myTitleView = myinflater.inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout1 = (LinearLayout) myTitleView
					.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout1.setBackgroundColor(Config.getTitleColor(mContext));
			TextView myTitleText = (TextView) (myTitleView
					.findViewById(R.id.tvCustomTitle));
			myTitleText.setText(title);

			// ---set the custom title of the dialog---
			builder.setCustomTitle(myTitleView);
			dialogArrivalTimeList = builder.show();
			myTitleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
			});

			
			if (mOnDismissListener != null) {				
				dialogArrivalTimeList.setOnDismissListener(mOnDismissListener);
			} 
		} catch (Exception ex) {
		}
	}

	AdapterView.OnItemClickListener clickItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The row position indexes widgetNames, because rows follow the order of the list
				// file.
				String sSelect = widgetNames.get(position);				
				RecentFilterNearStopHint.writeRecentMode(sSelect, 62);
				
				// Downloads "<name>.zip" from the server widget folder into rootWidgetImagePath,
				// then refreshes the widgets. A failure in either step is swallowed, and the
				// dialog still closes.
				BusQueryFacade.downloadImageZipFile(Config.rootWidgetImagePath, Config.serverWidgetFolder + "/" + sSelect + ".zip",null);
				FavoriteStop.updateFavoriteStopWidget(mContext);
			} catch (Exception ex) {

			}
			dialogArrivalTimeList.dismiss();
		}
	};

	android.view.View.OnClickListener clickOk = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dialogArrivalTimeList.dismiss();
		}
	};
	
	
	private class DownloadWidgetTask
			extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... input) {
			// Server-relative path; the preview images below use the same prefix.
			String sPath = "DownloadBusData/" + Config.serverWidgetFolder + "/" + widgetListFile ; 
			
			//local sdcard path		
			return BusQueryFacade.downloadFile(Config.rootWidgetImagePath, sPath, false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {				
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();					
				}				
				
				// If the download or the read fails, no dialog appears, and the progress dialog is
				// already gone.
				if (result == false)
					return ;
				
				String[] widgetList = FileUtil
						.readLine(Config.rootWidgetImagePath + "/" + widgetListFile);	
				if (widgetList==null)
					return ;
				
				// New lists on each run, so reopening the picker does not duplicate entries.
				widgetNames = new ArrayList<String>();
				widgetUrlList = new ArrayList<String>();
				for (int i = 0; i < widgetList.length; i++) {
					// Each line of the list file is one name. Example: the line "blue" gives the
					// preview ".../blue.png" and later the zip "blue.zip".
					String sPath = "DownloadBusData/" + Config.serverWidgetFolder + "/"
							+ widgetList[i] + ".png";
					String urlString = BusQueryFacade.composeServerUrl(sPath);
					
					widgetUrlList.add(urlString);
					widgetNames.add(widgetList[i]);
				}
				
				showWidgetListKernel();
				return;
			} catch (Exception ex) {				
			}
			
		}
	}	
}
