package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;

/**
 * Looks up one bus by plate number off the UI thread, then opens the map centred on it along its
 * route's stops.
 */
public class BusPositionNotification {
	String mRouteId;
	String mPlateNum;
	String mLanguage;
	
	Activity mActivity;
	Context mContext;
	
	ProgressDialog barProgressDialog;
	
	public void startBusLocationMapIntent(String routeid, BusLocationInfo info) {
        try {
			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeid);
			ArrayList<StopInfo> listStopInfo = new ArrayList<StopInfo>();
			
			// Find Go/Back stop info first
			for (StopInfo stop : allStopInfo) {
				// goBack is a string, so the integer direction is turned into text before
				// comparing.
				if (stop.goBack.equals("" + info.direction)) {
					listStopInfo.add(stop);
				}
			}
			
			ArrayList<BusLocationInfo> busList = new ArrayList<BusLocationInfo>();
			
				busList.add(info);
				
				
				// These four arrays are parallel: index i in each describes the same stop, in the
				// order the stops were read.
				String[] stopName = new String[listStopInfo.size()];
				double[] lat = new double[listStopInfo.size()];
				double[] lon = new double[listStopInfo.size()];
				String[] stopIds = new String[listStopInfo.size()];
				
				for (int i = 0; i < listStopInfo.size(); i++) {
					// Labels are numbered from 1, e.g. the third stop becomes "[3] name".
					stopName[i] = "[" + (i+1) + "] " +  listStopInfo.get(i).name();
					lat[i] = listStopInfo.get(i).lat();
					lon[i] = listStopInfo.get(i).log();
					stopIds[i] = listStopInfo.get(i).stopId;
				}
				
		    	Intent busLocationIntent = new Intent(mContext, BasicMapDemoActivity.class);
		    	RouteInfo r = ReadBusInfoDB.getRouteInfo(routeid);
		    	String title = r.name;
		    	String headTail = "";
		    	// Direction 0 heads toward the route's destination; any other value heads toward
		    	// its departure.
		    	if (info.direction == 0) {
		    		headTail = r.destination;
		    	}
		    	else {
		    		headTail = r.departure;
		    	}
		    	
		    	if (!headTail.isEmpty()) {
		    		headTail = " " + Translation.translation("往") + " " + headTail + " ";
		    	}
		    	
				String carPos = Translation.translation(mLanguage, "公車位置", "Car Position");
		    	
		    	if (r != null) {
		    		busLocationIntent.putExtra("Title", title + headTail + carPos);
		    	} else {
		    		busLocationIntent.putExtra("Title", title + carPos);
		    	}
				
				// Send markers (stations) informations
				busLocationIntent.putExtra("StopName", stopName);
				// Extra keys are spelled exactly as the map activity reads them and must stay
				// unchanged.
				busLocationIntent.putExtra("Lagitude", lat);
				busLocationIntent.putExtra("Logitude", lon);
				busLocationIntent.putExtra("Language", mLanguage);
				
				// Focus the map on the bus
				busLocationIntent.putExtra("FocusLagitude", info.lat);
				busLocationIntent.putExtra("FocusLogitude", info.log);
				
				busLocationIntent.putExtra("DetailMarker", true);
				busLocationIntent.putExtra("BusTracking", info.plateNum);
				busLocationIntent.putExtra("KeepSnippet", true);
				busLocationIntent.putExtra("StopID", stopIds);
				busLocationIntent.putExtra("RouteID", routeid);
				busLocationIntent.putExtra("ShowInstruction", Translation.translation(mLanguage, "點選站牌可設定上下車提醒", "Click on bus stop name to set bus location notification"));
				
				busLocationIntent.putExtra("BusLocation", busList);

				// Draw route path on the map
				busLocationIntent.putExtra("ShowRoutePath", "1");
				
				// Any exception on the way here is swallowed, so no map opens and no message
				// appears.
				mContext.startActivity(busLocationIntent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The task reads these fields in the background, so they are assigned before execute.
	 */
	public void setupBusPositionNotification(Activity _act, Context _context, 
			String _language, String _routeId, String _plateNumber) {
		try {
	     	mRouteId = _routeId;
	     	mPlateNum = _plateNumber;
	     	mActivity = _act;
	     	mContext = _context;
	     	mLanguage = _language;
	     	
	     	// The string argument is never read by doInBackground.
	     	new GetBusPosition().execute("");
		} catch (Exception e) {
		}
	}
	
	private class GetBusPosition extends AsyncTask<String, Void, BusLocationInfo> {
		@Override
		protected void onPreExecute(){
			// Show the progress bar
			barProgressDialog = ProgressDialog.show(mActivity, null, null, true);  
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected BusLocationInfo doInBackground(String... arg0) {
			BusLocationInfo ret = null;

			try {
				ArrayList<BusLocationInfo> busLocation = PrepareDataFacade.getBusLocation(mRouteId);
				if (busLocation == null) {
					return null;
				}

				for (BusLocationInfo b : busLocation) {
					if (b.plateNum.equals(mPlateNum)) {
						return b;
					}
				}
			} catch (Exception e) {
			}

			return ret;
		}

		@Override
		protected void onPostExecute(BusLocationInfo info) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}

			try {
				// A null result produces a toast instead of the map.
				if (info == null) {
					ToastCompat.makeText(mActivity, 
							Translation.translation(mLanguage, "目前查無此公車的位置資訊", "Can't find the bus location now!"), 
							Toast.LENGTH_LONG).show();
				}
				else {
					startBusLocationMapIntent(mRouteId, info);
				}
			} catch (Exception e) {
			}
		}
	}
}
