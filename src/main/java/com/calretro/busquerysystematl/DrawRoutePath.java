package com.calretro.busquerysystematl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquerysystematl.maputil.PolyUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Draws route shapes on a GoogleMap and keeps the added polylines so that the next draw, or
 * clearPolyLines, can remove them.
 */
public class DrawRoutePath {

	ArrayList<Polyline> routeShapes = new ArrayList<Polyline>();
	
	public DrawRoutePath() {
		
	}
	
	public void drawRoutePath(Context mContext, GoogleMap mGoogleMap, HashSet<String> mRoutes, String mDirection) {
		
		// Old lines are removed before the async task starts, and onPostExecute clears again
		// before adding new ones.
		clearPolyLines();
		
		downloadRoutePath downloadipo = new downloadRoutePath(mContext, mGoogleMap, mRoutes, mDirection);
		downloadipo.execute();
		
	}

	public void clearPolyLines() {
		try {
			// Removes from the front until empty. An exception stops the loop partway and leaves
			// the remaining lines in the list.
			while (routeShapes.size() > 0) {
				Polyline mutableLine = routeShapes.get(0);
				mutableLine.remove();
				routeShapes.remove(0);
			}
		} catch (Exception ex) {
		}
	}
	
	
	public class downloadRoutePath extends AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
		Context mContext;
		GoogleMap mMap;
		HashSet<String> mRoutes;
		String mDirection;
	    
	    public downloadRoutePath(Context mContext, GoogleMap mMap, HashSet<String> mRoutes, String mDirection) {
	    	this.mRoutes = mRoutes;
	    	this.mDirection = mDirection;
	    	this.mMap = mMap;
	    	this.mContext = mContext;
	    }
	    
	    

		@Override
		protected void onPreExecute() {
			
			
		}

		@Override
		protected HashMap<String, ArrayList<LocationInfo>> doInBackground(Void... arg0) {
			HashMap<String, ArrayList<LocationInfo>> rMap = new HashMap<String, ArrayList<LocationInfo>>();
			
			// Only a single route is drawn. Zero or several routes yield an empty map, which just
			// clears the existing lines.
			if (mRoutes.size() > 1 || mRoutes.size()==0) {
				return rMap;
			}
			
			ArrayList<String> routes = new ArrayList<String>();
			routes.addAll(mRoutes);
			
			try {
				// Non-MRT ids starting with "nyc" use getRouteShape. If that throws, control falls
				// through to the download path when a direction is set.
				if (!ShowDetailInfo.isMRTRoute(routes.get(0)) && routes.get(0).startsWith("nyc")) {
					ArrayList<String> shapes = PrepareDataFacade.getRouteShape(routes.get(0), mDirection + "");
					
			        int lineNum = 0;
			        for (String encodedShape: shapes) {
			        	List<LatLng> decodedShape = PolyUtil.decode(encodedShape);
			        	decodedShape = PolyUtil.simplify(decodedShape, 10);
			        	ArrayList<LatLng> lists = new ArrayList<LatLng>();
			        	lists.addAll(decodedShape);
			        	ArrayList<LocationInfo> loc = new ArrayList<LocationInfo>();
			        	for (int i=0; i<lists.size(); i++) {
			        		loc.add(new LocationInfo(lists.get(i).latitude, lists.get(i).longitude));
			        	}
			        	// Keys are "0", "1", … per shape. HashMap iteration does not follow key
			        	// order, so color assignment need not follow shape order.
			        	rMap.put(lineNum + "", loc);
			        	lineNum++;
			        }
					
					return rMap;
				}
			} catch (Exception ex) {
				rMap.clear();
			}
			
			if (mDirection != null) {
				try {
					String route = routes.get(0);
					if (route.startsWith("tmr")) {
						//3717-2 ==> 3717
						route = route.replaceAll("([A-Za-z0-9]+).*", "$1");
					}
			        String[] shapes = PrepareDataFacade.downloadRouteEncodedShape(route, mDirection + "");
		        	// No shapes yields an empty map, so onPostExecute only clears the lines.
		        	if (shapes == null || shapes.length == 0) {
		        		return rMap;
		        	}
		        	ArrayList<String> encodedShapes = new ArrayList<String>(Arrays.asList(shapes));
			        int lineNum = 0;
			        for (String encodedShape: encodedShapes) {
			        	List<LatLng> decodedShape = new ArrayList<>();
			        	try {
				        	// After the 6-char "LATLON" prefix come comma-separated lat,lon pairs,
				        	// e.g. "LATLON25.0,121.5,25.1,121.6" gives two points. An odd trailing
				        	// value stops parsing but keeps the earlier points.
				        	if (!encodedShape.startsWith("LATLON")) {
					        	decodedShape = PolyUtil.decode(encodedShape);
				        	} else {
				        		String[] latlons = encodedShape.substring(6).split(",");
				        		try {
				        			for (int i=0; i<latlons.length; i=i+2) {
				        				decodedShape.add(new LatLng(Double.parseDouble(latlons[i]), Double.parseDouble(latlons[i+1])));
				        			}
				        		} catch (Exception e) {}
				        	}
			        	} catch (Exception e) {}
			        	decodedShape = PolyUtil.simplify(decodedShape, 10);
			        	ArrayList<LatLng> lists = new ArrayList<LatLng>();
			        	lists.addAll(decodedShape);
			        	ArrayList<LocationInfo> loc = new ArrayList<LocationInfo>();
			        	for (int i=0; i<lists.size(); i++) {
			        		loc.add(new LocationInfo(lists.get(i).latitude, lists.get(i).longitude));
			        	}
			        	rMap.put(lineNum + "", loc);
			        	lineNum++;
			        }
				} catch (Exception ex) {
					rMap.clear();
				}
				
			}
			return rMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> rMap) {

			try {
				// From API 24 on, per-segment arrows are drawn and the plain polyline path below
				// is skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					drawLineWithArrow(rMap);
					return;
				}
			} catch (Exception e) {}
			
			try {
				// With a direction set, every line uses the configured color. Otherwise four
				// colors cycle, so the fifth shape reuses the first.
				String[] colors = {"00ff00", "00ffff", "FFA500", "aaffdd"};
				if (mDirection != null) {
					colors = new String[] {Config.routePathColor};
				}
				int colorNum = 0;
				
				
				clearPolyLines();
				Iterator it = rMap.keySet().iterator();
		        while (it.hasNext()) {
		        	String key = (String) it.next();
		        	String color = colors[colorNum++%colors.length];
		        	
		        	ArrayList<LatLng> listLocations = new ArrayList<LatLng>();
		        	
		        	ArrayList<LocationInfo> listloc = rMap.get(key);
		        	for (int i=0; i<listloc.size(); i++) {
		        		listLocations.add(new LatLng(listloc.get(i).latitude, listloc.get(i).longitude));
		        	}
		        	
		        	PolylineOptions line = new PolylineOptions();
					line.addAll(listLocations);
		        	
		            if( mDirection != null ) {
		            	line.width(Config.routePathWidth);
		            }else {
		            	line.width(2);
		            }
		            line.color(Color.parseColor("#"+color));
		        	Polyline simline = mMap.addPolyline(line);
					routeShapes.add(simline);
		        }
				
			} catch (Exception e) {}
		}
		
		
		protected void drawLineWithArrow(HashMap<String, ArrayList<LocationInfo>> rMap) {
			try {
				String[] colors = {"00ff00", "00ffff", "FFA500", "aaffdd"};
				if (mDirection != null) {
					colors = new String[] {Config.routePathColor};
				}
				int colorNum = 0;
				
				
				clearPolyLines();
				Iterator it = rMap.keySet().iterator();
		        while (it.hasNext()) {
		        	String key = (String) it.next();
		        	String color = colors[colorNum++%colors.length];
		        	
		        	ArrayList<LatLng> listLocations = new ArrayList<LatLng>();
		        	
		        	ArrayList<LocationInfo> listloc = rMap.get(key);

					BitmapDescriptor endCapIcon = getEndCapIcon(mContext, Color.parseColor("#" + color));

					// one segment per pair of points so each gets its own arrow cap
					for (int i = 0; i<listloc.size()-1; i++) {
						PolylineOptions line = new PolylineOptions();
						line.add(new LatLng(listloc.get(i).latitude, listloc.get(i).longitude),
								new LatLng(listloc.get(i+1).latitude, listloc.get(i+1).longitude));

						if (mDirection != null) {
							line.width(Config.routePathWidth);
						} else {
							line.width(2);
						}
						line.color(Color.parseColor("#" + color));

						// The last segment gets no caps, so no arrow appears at the route end. A
						// shape with fewer than two points draws nothing.
						if (i != listloc.size()-2) {
							line.startCap(new RoundCap());
							line.endCap(new CustomCap(endCapIcon, 4));
							line.jointType(JointType.ROUND);
						}

						Polyline simline = mMap.addPolyline(line);
						routeShapes.add(simline);
					}
		        }
				
			} catch (Exception e) {}
		}

	}

	/**
	 * Renders the endcap drawable at its intrinsic size and tints it by multiplying with the given
	 * color.
	 */
	public BitmapDescriptor getEndCapIcon(Context context, int color) {
		Drawable vectorDrawable = ContextCompat.getDrawable(context, R.mipmap.endcap);
		vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
		vectorDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		vectorDrawable.draw(canvas);

		BitmapDescriptor bitmapDesc = BitmapDescriptorFactory.fromBitmap(bitmap);
		return bitmapDesc;
	}

}
