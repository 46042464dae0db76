package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainFavoriteStop {
	ListView mListView;
	ArrayList<StopInfo> mFavoriteStop = null;
	AdaptorArrivalBus	adapterArrivalBus;
	Context mContext;
	Activity mActivity;
	String mLanguage;
	double mLat, mLog;
	int refreshTimer;
	Timer timer1, timer2;
	boolean bFirstTime = true;
	boolean mSortByTime = false;
	
	public MainFavoriteStop(Context context, Activity activity, String language) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		reLoadFavoriteStop();
	}
	
	public ArrayList<StopInfo> reLoadFavoriteStop() {
		bFirstTime = true;
		ArrayList<StopInfo> favoriteStopArray = new ArrayList<StopInfo>();
		
		Set<String> favoriteArray = new HashSet<String>();
		Iterator<String> keySetIterator = FavoriteStop.readFavoriteStop().keySet().iterator();
		while( keySetIterator.hasNext() ) {
			String key = keySetIterator.next();
			//format is stopid + : + routeid
			String[] splitKey = key.split(":");
			if (splitKey.length < 2)
				continue;
		
			if (Config.cityId!= null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
				// Splitting on ":" plus the city id removes the city id from the route part, so it
				// is added back below; with city "abc", "12:abc5" gives stop "12", route "abc5".
				splitKey = key.split(":" + Config.cityId.get(0));
				if (splitKey.length < 2)
					continue;
				splitKey[1] = Config.cityId.get(0) + splitKey[1];
			}
			String stopid = splitKey[0];
			String routeid = splitKey[1];
			ArrayList<StopInfo> stopTotal = ReadStopInfo.getStopInfoByRouteId(routeid); 
			if (stopTotal == null || stopTotal.isEmpty())
				continue;
			
			for (StopInfo temp : stopTotal) {
				String key1 = stopid + ":" + routeid;
				// The key set keeps only the first match per stop and route pair, so repeated keys
				// do not add duplicate rows.
				if (favoriteArray.contains(key1) == false && temp.stopId.equals(stopid) && temp.routeId.equals(routeid)) {
					favoriteStopArray.add(temp);
					favoriteArray.add(key1);
					break;
				}
			}
		}
		
		mFavoriteStop = favoriteStopArray;	
		return favoriteStopArray;
	}
	
	public boolean bHasFavoriteStop() {
		return (mFavoriteStop !=null && mFavoriteStop.size() > 0);
	}
	
	public void startDownloadFavoriteStop(ListView listView, double Lagitude, double Logitude) {
		mListView = listView;
		if (mFavoriteStop == null || mFavoriteStop.size() <= 0)
			return;
		
		mLat = Lagitude;
		mLog = Logitude;
		
		for (StopInfo info: mFavoriteStop) {
			if (PrepareDataHelper.isLOSGroupCity(info.routeId) == true || 
  			  	info.routeId.startsWith("lot") == true ||
  			  	PrepareDataHelper.isNYCGroupCity(info.routeId) == true ||
  			  	info.routeId.startsWith("syn") == true ||
				info.routeId.startsWith("bru") == true ||
				DownloadEstimateTime.isCTAGroupCity(info.routeId) == true ||
				DownloadEstimateTime.isOCTGroupCity(info.routeId) == true || 
				info.routeId.startsWith("bar") == true || 
				info.routeId.startsWith("ire") == true|| 
				info.routeId.startsWith("wil") == true) {
				info.nameEng = "0";
			} 
		}
		
		bFirstTime = true;
		// Needs Config.cityId to hold at least one entry, unlike reLoadFavoriteStop, which checks
		// for that.
		if (PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) == true ||
  			  PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) == true ||
  			  Config.cityId.get(0).equals("bru") == true ||
  			  DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) == true ||
  			  DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) == true || 
  			  Config.cityId.get(0).equals("bar") == true ||
  			  Config.cityId.get(0).equals("ire") == true ||
  			  Config.cityId.get(0).equals("wil") == true) {
			// For these cities pending downloads are dropped, so only the favorite routes are
			// queued.
			Config.downloadEstimateTime.clearDownloadQueue();
		}
		Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop, DownloadEstimateTime.composeNearbyStopFavoriteStop(Config.bEnableHsn4NearbyStop, true));
			
		sortStopInfoByStop(mFavoriteStop);
		showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
		
		setupRefreshTimer();
	}
	
	/**
	 * setupRefreshTimer creates new timers on each call, so the old ones must be cancelled here
	 * before starting again.
	 */
	public void stopDownloadFavoriteStop() {
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
	}
	
	public void setupRefreshTimer() {
		
		refreshTimer = Config.RefreshTime;
		
		timer1 = new Timer();
		timerRefresh tr = new timerRefresh();
		// RefreshTime is in seconds; 30 gives a first run after 30000 ms and then one every 30000
		// ms.
		timer1.schedule(tr, refreshTimer * 1000, refreshTimer*1000);	
		
		timer2 = new Timer();
		timerUpdateMsg tu = new timerUpdateMsg();
		// Ticks every second, but refreshMsgHandler only refreshes while downloads are incomplete
		// or on the first tick.
		timer2.schedule(tu, 1000, 1000);	
	}
	
	/*
	 * Sorts by distance and then estimate time when mSortByTime is set,
	 * otherwise by route name.
	 */
	public void sortStopInfoByStop(ArrayList<StopInfo> stopList) {
		if (stopList == null || stopList.size() == 0)
			return;
		
		if (mSortByTime) {
			//move -98 and other negative estimate times to the end of the order
			for (StopInfo stopInfoTemp : stopList) {
				// -98 is moved to 99999 and other negatives to value+999999 (-1 becomes 999998),
				// so both sort after every real estimate and -98 before other negatives.
				if (stopInfoTemp.estimateTime == -98) {
					stopInfoTemp.estimateTime = 99999;
				} else if (stopInfoTemp.estimateTime < 0) {
					stopInfoTemp.estimateTime = stopInfoTemp.estimateTime + 999999;
				}
			}
			
			Date date = new Date();
			// Computed once before sorting so every comparison measures against the same minute.
			final String curTime = String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());
			Collections.sort(stopList, new Comparator<StopInfo>() {
				 @Override
				 public int compare(StopInfo u1, StopInfo u2) {
					 //sort the stop by distance first and then sort by estimate time
					final double t1 = GPSDistance.GetDistance(mLat, mLog, u1.lat(), u1.log());
					final double t2 = GPSDistance.GetDistance(mLat, mLog, u2.lat(), u2.log());
					
					final double t = t1 - t2;
					// Distances within 0.00001 count as the same stop position; only then does the
					// estimate time decide the order.
					if (Math.abs(t) < 0.00001) {					
						int estimateTime1 = u1.estimateTime;
						int estimateTime2 = u2.estimateTime;
						
						//without an estimate, use the minutes until the HH:MM time in platform
						
						if (estimateTime1 == 99999 && u1.platform != null && !u1.platform.isEmpty()) {
							// Only the local copy changes; the stored 99999 stays until the
							// restore loop below.
							estimateTime1 = ShowDetailInfo.diffHHMM(curTime, u1.platform);
						}
						
						if (estimateTime2 == 99999 && u2.platform != null && !u2.platform.isEmpty()) {
							estimateTime2 = ShowDetailInfo.diffHHMM(curTime, u2.platform);
						}
						
						if (estimateTime1 > estimateTime2)
							return 1;
						else if (estimateTime1 < estimateTime2)
							return -1;
						else
							return 0;
					}
					else if (t < 0)
						return -1;
					else
						return 1;
				 }
			});
				
			//restore to the correct estimate time
			for (StopInfo stopInfoTemp : stopList) {
				// Undoes the shift above: 99999 goes back to -98 and 999998 back to -1, so callers
				// never see the sort values.
				if (stopInfoTemp.estimateTime == 99999) {
					stopInfoTemp.estimateTime = -98;
				} else if (stopInfoTemp.estimateTime > 900000) {
					stopInfoTemp.estimateTime = stopInfoTemp.estimateTime - 999999;
				}
			}
		} else {
			Collections.sort(stopList, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo lhs, StopInfo rhs) {
					// If either route name is null, the pair counts as equal and keeps its
					// relative order.
					if (lhs == null || lhs.routeName()==null || rhs == null || rhs.routeName()==null) {
						return 0;
					}
					// Ordered by the user's alias name for the route, not by route id.
					return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(RecentCustomRouteAlias.routeName(rhs.routeId));
				}	
			});
		}
	}
	
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			// Timer tasks run on the timer thread, so the refresh is posted to the Handler's
			// looper, where the list view may be touched.
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public Handler refreshMsgHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			try {
				if (Config.getDownloadComplete(mFavoriteStop) == false) {
					refresh();
				} else if (bFirstTime) {
					refresh();
				}
				bFirstTime = false;
			}
			catch(Exception e) {
			}
		}
	};
	
	public Handler refreshHandler = new Handler () {
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};
	
	public void refresh() {
		try {
			Util.refreshArrivalTime(mFavoriteStop);
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
		}
		catch (Exception e) {
		}
	}
	
	public void showArrivalBus(ArrayList<StopInfo> stopList, double Lagitude, double Logitude, 
			boolean bUpdateOnly, int goback) {
		if (bUpdateOnly == false) {
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity,
					Lagitude, Logitude, stopList, mLanguage, 2, goback, false, null);
			mListView.setAdapter(adapterArrivalBus);
			mActivity.registerForContextMenu(mListView);
		} else {
			// An update needs an adapter from an earlier call with bUpdateOnly false, otherwise
			// this throws.
			adapterArrivalBus.setData(stopList, goback);
			adapterArrivalBus.notifyDataSetChanged();
		}
		
		mListView.setItemsCanFocus(false);
		mListView.setOnItemClickListener(lvclickFavoriteStopRoute);
	}
	
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLoId,
									  double Lagitude, double Logitude, int go_back) {
		Intent intent = new Intent(context, RouteStopActivity.class);
		intent.putExtra("GoBack", go_back);
		intent.putExtra("RouteID", routeId);
		intent.putExtra("StopID", stopId);
		if (stopLoId != null)
			intent.putExtra("HIGHLIGHTSTOPLO", stopLoId);
		intent.putExtra("Lagitude", Lagitude);
		intent.putExtra("Logitude", Logitude);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("noconvertctbkmb", "1");
		context.startActivity(intent);	
	}
	
	AdapterView.OnItemClickListener lvclickFavoriteStopRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);					
			// goBack must be an integer string, since parseInt throws on anything else.
			int go_back = Integer.parseInt(stopInfo.goBack);
			showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId, stopInfo.stopLocationId, mLat, mLog, go_back);
		}
	};
	
	public void removeFavoriteStop(int position) {
		try {
			if (adapterArrivalBus == null)
				return;
			
			StopInfo curStopInfo = (StopInfo)adapterArrivalBus.getItem(position);
			if (curStopInfo == null)
				return;
			
			if (mFavoriteStop == null || mFavoriteStop.size() == 0)
				return;
			
			for (int i = 0; i < mFavoriteStop.size(); i++) {
				if ((mFavoriteStop.get(i).stopId + ":" + mFavoriteStop.get(i).routeId).equals(curStopInfo.stopId + ":" + curStopInfo.routeId)) {
					// Only the first match is removed; the adapter is then rebuilt from the
					// shortened list.
					mFavoriteStop.remove(i);
					FavoriteStop.remove(curStopInfo.stopId + ":" + curStopInfo.routeId);
					FavoriteStop.updateFavoriteStopWidget(mContext);
					showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
					break;
				}
			}
		}
		catch(Exception e) {
		}
	}
	
	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
}
