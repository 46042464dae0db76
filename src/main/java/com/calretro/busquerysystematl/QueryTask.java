package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.calretro.busquery.apiai.ApiAiRequest;
import com.calretro.busquery.diaoguemanager.DialogueManager;
import com.calretro.busquery.diaoguemanager.SLUResult;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.recentinfo.RecentQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Handles one query: either a type-0 query resolved remotely in the background, or a pre-parsed
 * one handled directly. The resulting DialogueManager is then shown. doQuery resets all state,
 * including the session key.
 */
public class QueryTask {
	Activity mActivity;
	Context mContext;
	String mQuery;
	double lag;
	double log;
	

	ArrayList<String> recentQuery;
	String sessionKey;
	DialogueManager dm;
    SLUResult sluResult;
    String mLanguage = "Zh_tw";
    int mType;
	ProgressDialog barProgressDialog;
	
	public QueryTask(){}
	
	public void doQuery(Context context,Activity activity,int type,String query,double lag1,double log1,String lang)
	{
		mQuery = query;
		lag = lag1;
		log = log1;
		mActivity = activity;
		mContext = context;
		mLanguage = lang;
		dm = new DialogueManager();
		sessionKey = UUID.randomUUID().toString();
		
		recentQuery = RecentQuery.readRecentQuery();
		performQueryTask(mQuery,type);
	}
	
	public void performQueryTask (String query,int type )
	{
		// Brackets and every space are stripped, then the text is split on commas. For example,
		// "[a b, c, d]" becomes ["ab","c","d"]. Empty input yields [""]. A non-zero type needs at
		// least three elements.
		String line = query.replace("[", "").replace("]", "").replace(" ", "");
		String[] split=line.split(",");
		ArrayList<String> queryList = new ArrayList<String>(
				Arrays.asList(split));
		mType = type;
		
		// For type 0, the whole list is posted, but only its first element becomes dm.query.
		// performQuery then runs in onPostExecute on the UI thread.
		if (type == 0) {
			 dm.query = queryList.get(0);
			 new ProcessQueryTask().execute(queryList);
		} 
		 else 
		 {
			 sluResult = new SLUResult();
			sluResult.parsingSLUResult(queryList.get(2), queryList.get(0), queryList.get(1));
			performQuery(queryList,mType);
		 }
	}
	
	
	public void performQuery(ArrayList<String> queryList,int type) 
	{
		String locateCity_Flag = "";
		// Fallback chain for when nothing is near the device: nearest stop in the city, then the
		// city centre. Both apply only to cities in locateToNearestLocationCity. Locations are
		// "lat,lon". A response of "1" tells the display the results came from a relocated point.
		if (sluResult.getIntentionId().equals("NearestBus")) 
		{
			ArrayList arInfoList = Util.getNearestArrivalBus(lag,
					log, null);
			try {
				if (arInfoList == null || arInfoList.size() == 0) {
					if (Config.locateToNearestLocationCity
							.contains(Config.cityId.get(0))) {
						String city = getHasStopCity();
						try {
							String location = Util.getNearestStopLocation(city,
									lag, log);
							if (location != null) {
								double latitude = Double.parseDouble(location
										.split(",")[0]);
								double longitude = Double.parseDouble(location
										.split(",")[1]);
								arInfoList = Util.getNearestArrivalBus(latitude,
										longitude, null);
								if (arInfoList != null && arInfoList.size() > 0) {
									locateCity_Flag = "1";
								}
							}
						} catch (Exception ex) {
						}
						if (!(arInfoList != null && arInfoList.size() != 0)) {
							String location = Util.getCityCenter(city);
							if (location != null) {
								double latitude = Double.parseDouble(location
										.split(",")[0]);
								double longitude = Double.parseDouble(location
										.split(",")[1]);
								arInfoList = Util.getNearestArrivalBus(latitude,
										longitude, null);
								if (arInfoList != null && arInfoList.size() > 0) {
									locateCity_Flag = "1";
								}
							}
						}
					}
				}
			} catch (Exception ex) {
			}
			if (arInfoList != null && arInfoList.size() != 0)
				dm.stopInfoList = (ArrayList) arInfoList.clone();
			else
				dm.stopInfoList = new ArrayList<>();

			dm.query = sluResult.getInputSpeech();
			dm.response = locateCity_Flag;
			dm.intentionType = 3;
			dm.lat = lag;
			dm.log = log;
		} else if (sluResult.getIntentionId().equals("NearStop")) {
			HashMap<String, ArrayList<String>> result = Util.getNearestStop(
					lag, log);
			// A null map skips the fallback. Only an empty map triggers relocation.
			if (result != null) {
				try {
					if (result != null && result.size() == 0) {
						if (Config.locateToNearestLocationCity
								.contains(Config.cityId.get(0))) {
							String city = getHasStopCity();
							try {
								String location = Util.getNearestStopLocation(
										city, lag, log);
								if (location != null) {
									double latitude = Double.parseDouble(location
											.split(",")[0]);
									double longitude = Double
											.parseDouble(location.split(",")[1]);
									result = Util.getNearestStop(latitude,
											longitude);
									if (result != null && result.size() > 0) {
										locateCity_Flag = "1";
									}
								}
							} catch (Exception ex) {
							}
							if (!(result != null && result.size() != 0)) {
								String location = Util.getCityCenter(city);
								if (location != null) {
									double latitude = Double.parseDouble(location
											.split(",")[0]);
									double longitude = Double
											.parseDouble(location.split(",")[1]);
									result = Util.getNearestStop(latitude, longitude);
									if (result != null && result.size() > 0) {
										locateCity_Flag = "1";
									}
								}
							}
						}
					}
				} catch (Exception ex) {
				}
			} else
				locateCity_Flag = "";

			dm.query = sluResult.getInputSpeech();
			dm.response = locateCity_Flag;
			dm.nearStop = result;
			dm.intentionType = 2;
			dm.lat = lag;
			dm.log = log;

		} else// handle other event
			dm.process(sluResult, lag, log);

		dm.getResponse();
		ShowDetailInfo showDetail = new ShowDetailInfo();
		showDetail.showDetailInfo(mActivity, mContext, null, dm, "0", mLanguage);
		// Only type-0 queries whose intention type is not -1 are added to history.
		if (dm.getIntentionType() != -1 && type == 0) 
			RecentQuery.addRecentQuery(recentQuery, queryList.get(0));
	}
	
    /**
     * "any" and "twn" are replaced by the second city id when one exists. Config.cityId must not
     * be empty.
     */
    public static String getHasStopCity()
	{
		String result = Config.cityId.get(0);
		try
		{
			if((result.equals("any") || result.equals("twn"))&& Config.cityId.size()>1)
				result = Config.cityId.get(1);
		}
		catch(Exception ex)
		{}
		return result;
	}
	
	private class ProcessQueryTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
					true);
			ColorDrawable transparentcyDrawable = new ColorDrawable(
					Color.TRANSPARENT);
			barProgressDialog.getWindow().setBackgroundDrawable(
					transparentcyDrawable);
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		/**
		 * sluResult is assigned here and read in onPostExecute, which AsyncTask orders after this
		 * method.
		 */
		protected ArrayList<String> doInBackground(ArrayList<String>... arrayLists) {
			ArrayList<String> queryList = arrayLists[0];
			String httpResonse =ApiAiRequest.httpPost(queryList, sessionKey);
			sluResult = new SLUResult();
			sluResult.parsingSLUResult(httpResonse);

			return queryList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> queryList) {
			try {
				// Dismissal errors are ignored so the query result is still processed.
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}

			performQuery(queryList,mType);
		}
	}
}
