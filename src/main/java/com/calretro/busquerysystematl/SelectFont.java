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

import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;

/**
 * Font picker dialog. Extra font files are downloaded first, and the list is built only after that
 * task ends.
 */
public class SelectFont {
	Context mContext;
	Dialog dialogArrivalTimeList;
	String mLanguage;
	AdaptorStopScheduleChoiceOne adapter;
	ProgressDialog barProgressDialog;
	DialogInterface.OnDismissListener mOnDismissListener;
	
	
	//Activity
	Activity activity;
	
	public SelectFont(Context context,Activity activity,String language) {
		mContext = context;
		this.activity=activity;
		mLanguage = language;
	}
	public void showFontList(DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
		DownloadFontTask downloadFontTask = new DownloadFontTask();
		// execute must be called on the UI thread; onPostExecute then opens the list.
		downloadFontTask.execute("");
	}

	public void showFontListKernel() {
		try {			
			String title = Translation.translation(mLanguage,"請選擇一個字型","Select a font");
			ArrayList<String> ls = new ArrayList<String>();
			// One row per textViewFont entry. fontName and fontNameEn are read with the same
			// index, so they must be at least as long.
			for(int i=0;i<FontFace.textViewFont.length;i++)
			{					
				ls.add((i+1) + ". " +Translation.translation(mLanguage,FontFace.fontName[i],FontFace.fontNameEn[i]) + "\n"  +
						"ABCDEFGHIabcdefghi"  + "\n" + "1234567890");
			}
			
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(mContext);
			adapter = new AdaptorStopScheduleChoiceOne(activity, mContext, ls, mLanguage);
			LayoutInflater inflater = activity.getLayoutInflater();
			View dialogView = inflater.inflate(
					R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialogView);			
			
			ListView listView = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			listView.setAdapter(adapter);
			// -1 means no font is chosen yet. Otherwise the list scrolls to that row and
			// highlights it.
			if(FontFace.fontIndex!=-1)
			{
				listView.setSelection(FontFace.fontIndex);
				adapter.setSelectedIndex(FontFace.fontIndex);
			}
			adapter.setShowFontFace(true);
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
			// show() returns the dialog that the title click and the dismiss listener act on, so
			// both are attached only after this line.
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
				// Row position doubles as the index into textViewFont, because rows were added in
				// that array's order. The in-memory index is set even if saving fails.
				FontFace.fontIndex=position;
				RecentFilterNearStopHint.writeRecentMode(FontFace.textViewFont[position], 31);
			} catch (Exception ex) {

			}
			// Closes the dialog even after a failure, which also fires mOnDismissListener when one
			// was given.
			dialogArrivalTimeList.dismiss();
		}

	};

	android.view.View.OnClickListener clickOk = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View view) {
			dialogArrivalTimeList.dismiss();

		}
	};
	
	private class DownloadFontTask
			extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Indeterminate, with a transparent window and a custom layout in place of the default
			// title and message.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... input) {
			
			//local sdcard path	
			String extraFontPath = Config.rootPath + "/" + FontFace.extraFontDir; 
			PrepareDataHelper.downloadFontFile(extraFontPath);	
			
			// Always true, so the list opens whatever the download outcome.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {				
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();					
				}		
				// Runs before showFontListKernel, which reads the FontFace arrays.
				FontFace.prepareExtraFont();
				showFontListKernel();
				return;
			} catch (Exception ex) {				
			}
			
		}
	}	
}
