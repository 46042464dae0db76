package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowWalkPathOnMap {

	GoogleMap mMap;
	public LatLng mLoc;
	public Context mContext;
	public Activity mActivity;
	public String mType;
	public String mStopName;
	public String mStartName;
	public String mLanguage;
	
	public double mLat;
	public double mLog;
	public double mLat2;
	public double mLog2;
	
	ArrayList<LatLng> mPolyLineWalkPath;
	private static float MAP_ZOOM_MAX = 3f;
	private static float MAP_ZOOM_MIN = 21f;
	private List<Marker> mListMarkers = new ArrayList<Marker>();
	
	public boolean bShowDetailMarkerInfo = true;
	public ProgressDialog barProgressDialog;
	public String mExtraMsg = null;
	public TextView mTvExtraMsg;
	
	public ShowWalkPathOnMap() 
	{		
	}
		
	private class ProcessWalkTask extends AsyncTask<ArrayList<Double>, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			 // This is a spinner-only dialog with a transparent window, showing the custom
			 // progress layout.
			 barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			 barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			 barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		@Override
		protected String doInBackground(ArrayList<Double>... params) {
			ArrayList<Double> p = params[0];
			QueryDirection direction;			
			direction = new QueryDirection(mLanguage);
			direction.queryDirectionRouteInfo(p.get(0), p.get(1), p.get(2), p.get(3), "transit", false);
			String result = direction.toString();		
			// Reset so a path from an earlier run is not drawn again if no fallback path is found.
			mPolyLineWalkPath = null;
			
			// The fallback route download runs only when the direction query returns an empty
			// string and the feature flag is on.
			if(result != null && result.isEmpty() && Config.enableMapQuest)
			{
				String language = null;
				// Any language not containing "tw" passes null.
				if(mLanguage.toLowerCase().contains("tw"))
					language = "zh_TW"; 
				ArrayList<Double> list = PrepareDataFacade.downloadRoutePath(language, p.get(0), p.get(1), p.get(2), p.get(3));
				// list[0] and list[1] feed the distance and time message. From index 2 on, values
				// are lat,lng pairs, so size 6 gives points (2,3) and (4,5).
				if(list != null && list.size() > 2)
				{
					mPolyLineWalkPath = new ArrayList<LatLng>();
					mExtraMsg = String.format("距離:%.0f 公尺\n步行時間:%.0f分", list.get(0), list.get(1));
					for (int i = 2; i < list.size(); i+=2)
						mPolyLineWalkPath.add(new LatLng(list.get(i), list.get(i+1)));
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
            try
            {
                if (barProgressDialog != null)
                    if (barProgressDialog.isShowing())
                        barProgressDialog.dismiss();
            }
            catch (Exception e)
            {
            }
			if(mExtraMsg != null && mTvExtraMsg != null)
			{
				mTvExtraMsg.setVisibility(View.VISIBLE);
				mTvExtraMsg.setText(mExtraMsg);
			}
			
			AdaptorDirection adaptor = new AdaptorDirection(mContext, mActivity, result, mLanguage);
			// Only the first route from the result is drawn. Without one, just the start and stop
			// are marked.
			if(adaptor.getCount() > 0)
			{
				AdaptorDirection.DirectionItemInfo info = (AdaptorDirection.DirectionItemInfo) adaptor.getItem(0);			
				showStopWalkPathOnMap(mContext, info);					
			}
			else
			{
				showStopWalkPathOnMap(mContext, null);				
			}
		}
		
	}

	
	public void processWalkPathOnMap(
			GoogleMap map, 
			Context context,
			Activity activity,
			String start_name,
			String stop_name, 			
			double lat, 
			double log, 
			double lat2, 
			double log2,
			String language,
			String type,
			TextView tv_extra_msg
			)
	{
		ProcessWalkTask task = new ProcessWalkTask();
		ArrayList<Double> p = new ArrayList<Double>();		
		mContext = context;
		mActivity = activity;
		mStopName = stop_name;
		mStartName = start_name;
		mLanguage = language;
		mType = type;
		mTvExtraMsg = tv_extra_msg;
		
		// Camera types get a single marker at the destination and no route query. mMap and the
		// coordinate fields are not updated on this path.
		if(mType != null && 
			(mType.equals("trafficcamera") || mType.equals("highwaycamera") || mType.equals("speedcamera")))
		{
			showPlaceLocation(map, mStopName, lat2, log2);
			return;
		}
		
		mLat = lat;
		mLog = log;
		mLat2 = lat2;
		mLog2 = log2;
		mMap = map;		
		p.add(lat);
		p.add(log);
		p.add(lat2);
		p.add(log2);
		task.execute(p);		
	}
	
	private void showPlaceLocation(GoogleMap map, String stop_name, double lat, double log)
	{
		try
		{
			MarkerOptions markerOption = new MarkerOptions();
			LatLng latLng = new LatLng(lat, log);
			markerOption.position(latLng);
			IconGenerator markerGenerator = new IconGenerator(mContext);
			markerGenerator.setImageType(R.drawable.marker48);
			markerGenerator.setBackground(null);
			markerGenerator.setTextColor(Color.parseColor("#008800"));
			markerGenerator.setTextSize(10);
			final Bitmap markerBmp = markerGenerator.makeIcon(stop_name);
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(markerBmp));
			markerOption.title(stop_name);
			
			map.addMarker(markerOption);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
		}
		catch (Exception e) {
		}		
	}
	
	public void showStopWalkPathOnMap(Context context, AdaptorDirection.DirectionItemInfo car_info)
	{
		String[] route_name;
		double[] lats;  
		double[] logs;
		int[] icons;
		double[] polyline_points = null;
				
		if(car_info == null)
		{
   			//show point to point, ex: start ----------> stop.
   			icons = new int[]{	R.layout.map_icon_final, R.layout.map_icon_final };
   			route_name = new String[2];   		
   			lats = new double[2];  
			logs = new double[2];
			route_name[0] = mStartName;
			lats[0] = mLat;
			logs[0] = mLog;
			route_name[1] = mStopName;
			lats[1] = mLat2;
			logs[1] = mLog2;
   		} 
		else
		{
   			//show point to point, but use every partial path, ex: start ---> midpoint1  -------------->   midpoint2         --->  stop. 
			ArrayList<LatLng> ll = car_info.stepLocations;
			polyline_points = car_info.polyLine;
			ArrayList<String> types = car_info.stepTypes;
			// stepLocations holds a start and end point per step. One marker goes at each step
			// start plus one at the final end. For 3 steps, ll has 6 points, so count1 = 4 markers
			// at ll[0], ll[2], ll[4] and ll[5].
			int count1 = ll.size() / 2 + 1;
			int i,j;
			ArrayList<String> strings = car_info.stepRoutes;
			// Fewer than two step points means there is nothing to mark. This returns before any
			// marker, polyline or camera change.
			if(count1 <= 1)
				return;
   			icons = new int[count1];
   			for(i = 0, j = 0; i < types.size() && j < count1-1; i++, j++)
	   		{
   				String type = types.get(i);
   				if(type.equals("WALK"))
   				{
   					icons[i] = R.layout.map_icon_walk;
   				}
   				else if(type.equals("SUBWAY"))
   				{
   					icons[i] = R.layout.map_icon_metro;
   				}
   				else if(type.equals("TRAIN"))
   				{
   					icons[i] = R.layout.map_icon_train;
   				}
   				else if(type.equals("FERRY"))
   				{
   					icons[i] = R.layout.map_icon_ferry;
   				}
   				else if(type.equals("BUS"))
   				{
   					icons[i] = R.layout.map_icon_bus;
   				}
   				else
   				{
   					icons[i] = R.layout.map_icon_final;
   				}
	   		}   			
   			// i stops at the first step not given an icon, so this slot is the destination marker.
   			icons[i] = R.layout.map_icon_final;
   			   			
   			route_name = new String[count1];   		
   			lats = new double[count1];  
			logs = new double[count1];
			for(i = 0, j = 0; i < ll.size() / 2; i++, j+=2)
	   		{
				String type = types.get(i);
   				// The first marker carries the start name. Later ones carry the step route, with
   				// non-walking steps prefixed to read as "take <route>". Labels are 1-based.
   				if(i == 0) 
   				{
   					route_name[i] = "[1] " + mStartName;
   				}
   				else
   				{
   					if(!type.equals("WALK"))
   					{
   						route_name[i] = "[" + (i+1) + "] 搭" + strings.get(i);
   					}
   					else
   					{
   						route_name[i] = "[" + (i+1) + "] " + strings.get(i);
   					}
   				}
   				lats[i] = ll.get(j).latitude;
   				logs[i] = ll.get(j).longitude;	            		
	   		}
			route_name[i] = "[" + (i+1) + "] " + mStopName;
			// This is the end point of the last step. With i = 3 steps, j = 5.
			j = i * 2 - 1;
			lats[i] = ll.get(j).latitude;
			logs[i] = ll.get(j).longitude;
		}
		
		// The 3 and 21 set at declaration are never read; these map values replace them before the
		// delayed zoom runs.
		MAP_ZOOM_MAX = mMap.getMaxZoomLevel();
		MAP_ZOOM_MIN = mMap.getMinZoomLevel();
		
		mListMarkers.clear();
		for(int i = 0; i < route_name.length; i++)
		{
			MarkerOptions markerOption = new MarkerOptions();
			LatLng latLng = new LatLng(lats[i], logs[i]);
			markerOption.position(latLng);
			IconGenerator markerGenerator = new IconGenerator(mContext);
			int icon_resId = icons[i];
			int imageType = R.drawable.marker48;
			// Layout ids serve only as keys to pick the marker image.
			if(icon_resId == R.layout.map_icon_walk)
				imageType = R.drawable.walk32;
			else if(icon_resId == R.layout.map_icon_metro)
				imageType = R.drawable.metro32;
			else if(icon_resId == R.layout.map_icon_train)
				imageType = R.drawable.train32;
			else if(icon_resId == R.layout.map_icon_ferry)
				imageType = R.drawable.ferry32;
			else if(icon_resId == R.layout.map_icon_bus)
				imageType = R.drawable.bus32;
			else if(icon_resId == R.layout.map_icon_final)
				imageType = R.drawable.markerhere48;
			else if(icon_resId == R.layout.map_icon_driving)
				imageType = R.drawable.car32;

			markerGenerator.setImageType(imageType);
			markerGenerator.setBackground(null);
			markerGenerator.setTextColor(Color.parseColor("#008800"));
			markerGenerator.setTextSize(10);			
			
	        // With detail off, the marker image shows only its number, while the title keeps the
	        // full name.
	        if(bShowDetailMarkerInfo)
	       		markerOption.icon(BitmapDescriptorFactory.fromBitmap(markerGenerator.makeIcon(route_name[i])));
	        else
	       		markerOption.icon(BitmapDescriptorFactory.fromBitmap(markerGenerator.makeIcon("[" + (i+1) + "]")));
	        	
	        	
			markerOption.title(route_name[i]);
			Marker marker = mMap.addMarker(markerOption);
			mListMarkers.add(marker);		
		}
		
		// The fallback walking path, when present, is drawn instead of the route's own polyline.
		if(mPolyLineWalkPath != null)
		{
			//step 4: Draw line on map
			PolylineOptions options = new PolylineOptions();
			options.addAll(mPolyLineWalkPath);
			options.width(5);
			options.color(Color.BLUE);
			mMap.addPolyline(options);
		}
		else if(polyline_points != null)
		{
			//step 4: Draw line on map	        
	        ArrayList<LatLng> list = new ArrayList<LatLng>();
	        // polyline_points is flat lat,lng pairs. A trailing odd value is dropped by the /2.
	        for(int i = 0; i < polyline_points.length/2; i++)
	            list.add(new LatLng(polyline_points[i*2], polyline_points[i*2+1]));
	        
			PolylineOptions options = new PolylineOptions();
			options.addAll(list);
			options.width(8);
			options.color(Color.BLUE);
			mMap.addPolyline(options);
		}
				
		//step 5: Move the camera to start position and adjust the zoom level
		mLoc = new LatLng(lats[0], logs[0]);
		try
		{
			// A failure here is ignored, for example SecurityException when location permission is
			// not granted.
			mMap.setMyLocationEnabled(true);
		}
		catch (Exception e) 
		{
		}
				
        // wait 0.05 second before adjusting the zoom level
		TimerTask taskMapZoom = new TimerTask() {			
			@Override
			public void run() {
				// Timer runs on its own thread, so map calls must be posted to the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Passing markers-1 means the short-distance case stops only once every
						// marker is inside the view.
						setProperZoomLevel(mLoc, 400, mListMarkers.size()-1);	//400 km
					}
				});	 
			}
		};
		Timer timer = new Timer();
		timer.schedule(taskMapZoom, 50l);				
	}
	
	/**
	 * Zooms out one level per pass from the max zoom. Within distance_km of the view corner, it
	 * stops once show_station_cnt+1 markers have been seen. Beyond that, it stops at the first
	 * marker seen or below the min zoom. It always stops at zoom 0.
	 */
	void setProperZoomLevel(LatLng loc, int distance_km, int show_station_cnt)
	{
		boolean bShowAll = true;
		float f = MAP_ZOOM_MAX;
		List<Marker> mListOnScreenMarkers = new ArrayList<Marker>();
		int onScreenMarkersCnt = 0;
		Location loc1,loc2;
		loc1 = latlngToLocation(loc);
		
		while(bShowAll)
		{			
			//step 1: move the camera and zoom the camera
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, f--));
			
			//step 2: get display region .
			Projection projection = mMap.getProjection();
			VisibleRegion visibleRegion = projection.getVisibleRegion();
			LatLngBounds latLngBounds = visibleRegion.latLngBounds;
			loc2 = latlngToLocation(latLngBounds.northeast);			
			float distance_meter = loc1.distanceTo(loc2); //in meter
			float distance_km_now = distance_meter / 1000f; //in km
									
			boolean bShortDistance = true;
			if(Math.round(distance_km_now) > distance_km)
				bShortDistance = false;
			
			//step 3: get display region and all markers
			for(Marker marker : mListMarkers)
			{
				if(latLngBounds.contains(marker.getPosition()))
				{
					// Markers are counted once across all passes, so the count grows as the view
					// widens.
					if(!mListOnScreenMarkers.contains(marker))
					{
						onScreenMarkersCnt++;
						mListOnScreenMarkers.add(marker);
					}
				}
				   
				if(bShortDistance)
				{
					if(onScreenMarkersCnt > show_station_cnt)
					{//in:short distance, out:long distance
						bShowAll = false;
						break;
					}
				}
				else
				{
					if(onScreenMarkersCnt > 0 || f < MAP_ZOOM_MIN)
					{//in:long distance, out:short distance
						bShowAll = false;
						break;
					}
				}
			}
						
			if(f <= 0)
				bShowAll = false;
		}		
	}
	
		
	private Location latlngToLocation(LatLng latlng)
	{
		// The provider name is irrelevant; the Location is only used for distanceTo.
		Location location = new Location("");
		location.setLatitude(latlng.latitude);
		location.setLongitude(latlng.longitude);
		return location;
	}
	
	public static Bitmap createDrawableFromView(Context context, View view) 
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);

	    return bitmap;
	}		
}
