package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.recentinfo.RecentRoute;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RouteInputActivity extends FragmentActivity implements
		OnMapReadyCallback {
	public Activity mActivity;
	public Context mContext;
	HashSet<String> mFilterOutRoute;

	String mLanguage;
	public ListView lvRouteList;

	GoogleMap mMap;
	Dialog dialog;
	public String mPOIName;

	AlertDialog.Builder builderSingle;
	View dialogView;
	AdaptorSearchRouteList adapter;
	AdapterView.OnItemClickListener lvclickRouteList;
	AdapterView.OnItemLongClickListener longClickRoute;

	public StopInfo findPOIStopInfo(String name) {
		try {
			String addressString = null;
			String[] locationSp = name.split("#");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("!");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("@");
			if (locationSp.length > 1) {
				addressString = locationSp[1];
				name = locationSp[0];
			}
			HashSet<String> allRouteDB = ReadBusInfoDB.allRouteIdList;
			ArrayList<StopInfo> list = new ArrayList<StopInfo>();
			HashSet<Integer> llIdxSet = new HashSet<Integer>();
			for (String routeStr : allRouteDB) {
				RouteInfo routeInfo = ReadBusInfoDB
						.getRouteInfo(routeStr);
				if (routeInfo == null)
					continue;
				ArrayList<StopInfo> stopDB = ReadStopInfo
						.getStopInfoByRouteId(routeStr);
				if (stopDB == null)
					continue;
				StopInfo foundStopInfo = null;
				for (StopInfo stopInfo : stopDB) {
					if (addressString != null
							&& stopInfo.nameSrc().toLowerCase()
									.equals(addressString.toLowerCase())
							|| addressString == null
							&& stopInfo.nameSrc()
									.toLowerCase()
									.contains(
											name.toLowerCase())) {
						foundStopInfo = stopInfo;
						break;
					}
				}
				if (foundStopInfo != null) {
					return foundStopInfo;
				}
			}
		} catch (Exception ee) {
		}
		return null;
	}

	public StopInfo findPOIStopInfoInRoute(String routeStr, String name) {
		try {
			String addressString = null;
			String[] locationSp = name.split("#");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("!");
			if (locationSp.length > 1) {
				name = locationSp[0];
			}
			locationSp = name.split("@");
			if (locationSp.length > 1) {
				addressString = locationSp[1];
				name = locationSp[0];
			}
			RouteInfo routeInfo = ReadBusInfoDB
					.getRouteInfo(routeStr);
			if (routeInfo == null)
				return null;
			ArrayList<StopInfo> stopDB = ReadStopInfo
					.getStopInfoByRouteId(routeStr);
			if (stopDB == null)
				return null;
			// A second pass drops the address and matches by name only
			for (int retry = 2; retry > 0; retry--) {
				StopInfo foundStopInfo = null;
				for (StopInfo stopInfo : stopDB) {
					if (addressString != null
							&& stopInfo.nameSrc().toLowerCase()
									.equals(addressString.toLowerCase())
							|| addressString == null
							&& stopInfo.nameSrc()
									.toLowerCase()
									.contains(
											name.toLowerCase())) {
						foundStopInfo = stopInfo;
						break;
					}
				}
				if (foundStopInfo != null) {
					return foundStopInfo;
				}
				if (addressString != null) {
					addressString = null;
				} else {
					return null;
				}
			}
		} catch (Exception ee) {
		}
		return null;
	}

	public void showPOIDirection(String name) {
		try {
			StopInfo stop = findPOIStopInfo(name);
			if (stop != null) {
				String[] splitName = name.split("#");
				if (splitName.length > 1) {
					name = splitName[1];
				}
				splitName = name.split("!");
				if (splitName.length > 1) {
					name = splitName[0];
				}
				splitName = name.split("@");
				if (splitName.length > 1) {
					name = splitName[0];
				}
				ShowDetailInfo.showDirectionPlanFromCurrentLocation(mContext,
						mLanguage, stop.lat(), stop.log(), name);
			}
		} catch (Exception e) {
		}
	}

	public void clickPOIRoutes(String value) {
		try {
			mPOIName = value;
			builderSingle = new AlertDialog.Builder(mActivity);
			if (dialogView != null) {
				ViewGroup vG = (ViewGroup) dialogView.getParent();
				if (vG != null)
					vG.removeView(dialogView);
			} else {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				if (mLanguage.toLowerCase().contains("en"))
					dialogView = inflater.inflate(
							R.layout.adaptor_searchpoimenuen, null);
				else
					dialogView = inflater.inflate(R.layout.adaptor_searchpoimenu, null);
			}
			builderSingle.setView(dialogView);
			Button btnAroundRoutes = (Button) dialogView
					.findViewById(R.id.btnAdaptorSearchPOIRoutes);
			btnAroundRoutes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					showPOIRoutesOnMap(mPOIName);
				}
			});
			Button btnNearshop = (Button) dialogView
					.findViewById(R.id.btnAdaptorPOINearShop);
			btnNearshop.setOnClickListener(clickPOINearShop);
			TextView btnLocalGuide = (TextView) dialogView
					.findViewById(R.id.tvBtnPOIDirection);
			btnLocalGuide.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showPOIDirection(mPOIName);
				}
			});
			TextView btnStreetView = (TextView) dialogView
					.findViewById(R.id.tvBtnPOIStreetView);
			btnStreetView.setOnClickListener(clickPOIStreetView);
			LayoutInflater li = mActivity.getLayoutInflater();
			View customTitleView = li.inflate(R.layout.custom_title_busschedule, null);
			((LinearLayout)customTitleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitleNavigation = (TextView) customTitleView
					.findViewById(R.id.tvCustomTitle);
			String[] splitName = value.split("#");
			if (splitName.length > 1) {
				value = splitName[1];
			}
			splitName = value.split("@");
			if (splitName.length > 1) {
				value = splitName[0];
			}
			tvTitleNavigation.setText(value);
			builderSingle.setCustomTitle(customTitleView);
			try {
				if (mMap == null) {
					// Initialize the fragment, and retrieve the mMap asynchronously
					SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.poimap);
					mapFragment.getMapAsync(this);
				} else {
					showMapMarkerInfo(mMap);
				}
			} catch (Exception e) {
			}
			dialog = builderSingle.show();
			tvTitleNavigation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					return true;
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	View.OnClickListener clickPOINearShop;

	View.OnClickListener clickPOIStreetView;

	@Override
	public void onMapReady(GoogleMap mMap) {
		this.mMap = mMap;
		
		try {
			this.mMap.setIndoorEnabled(false);
		
			showMapMarkerInfo(this.mMap);
		} catch (Exception e) {
		}
	}
	
	public void showMapMarkerInfo(GoogleMap map) {
		if (map == null) return;
		try {
			StopInfo poi = findPOIStopInfo(mPOIName);
			if (poi == null)
				return;
			String name = mPOIName;
			String[] spilt = name.split("#");
			if (spilt.length > 1) {
				name = spilt[1];
			}
			spilt = name.split("!");
			if (spilt.length > 1) {
				name = spilt[0];
			}
			spilt = name.split("@");
			if (spilt.length > 1) {
				name = spilt[0];
			}
			showMarkerInfo(map, poi.lat(), poi.log(), name);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(poi.lat(), poi.log()), 15.0f));
		} catch (Exception e) {
		}
	}

	public void showMarkerInfo(GoogleMap map, double latitude, double longitude,
			String name) {
		try {
			map.clear();
			MarkerOptions markerOpt = new MarkerOptions();
			markerOpt.position(new LatLng(latitude, longitude));
			markerOpt.snippet(name + "@" + latitude + "@" + longitude);
			IconGenerator iconFactory = new IconGenerator(mContext);
			iconFactory.setStyle(3);
			iconFactory.setContentPadding(2, 0, 2, 0);
			iconFactory.setTextSize(16);
			int color1 = Color.parseColor("#32001f");
			int color2 = Color.parseColor("#FFCA33");
			iconFactory.setTextColor(color1);
			iconFactory.setTextBackgroundColor(color2);
			iconFactory.setImageType(R.drawable.markerhere48);
			iconFactory.setBackground(null);
			Bitmap bmp = iconFactory.makeIcon(name);
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromBitmap(bmp);
			markerOpt.icon(bitmapDescriptor);
			markerOpt.title(name);
			map.addMarker(markerOpt);
		} catch (Exception e) {
		}
	}

	public void showRouteList(String text) {
		ArrayList<RouteInfo> possibleRoute = getPossibleRoute(text);
		HashSet<String> possibleStopName;
		if (text.isEmpty()) {
			possibleStopName = new HashSet<String>();
		} else {
			possibleStopName = ReadBusInfoDB.getPossibleStopName(
					Config.cityId.get(0), text, mFilterOutRoute);
			getSpecialStopName(possibleStopName, text);
		}
		HashSet<String> noServiceRoute = new HashSet<String>();
		try {
			if (Config.cityId.contains("wil") && !text.isEmpty()) {
				HashSet<String> noServiceRouteName = ReadBusInfoDB
						.getNoServiceRouteName();
				if (noServiceRouteName != null && noServiceRouteName.size() > 0) {
					for (String routeName : noServiceRouteName) {
						if (routeName.startsWith(text)) {
							noServiceRoute.add(routeName);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				possibleRoute, possibleStopName, noServiceRoute, mLanguage,
				mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setOnItemLongClickListener(longClickRoute);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
		refreshTabSet(possibleRoute);
	}

	public void showRecentRoute() {
		ArrayList<RecentRoute.RecentRecord> recentList = RecentRoute
				.readRecentRoute();
		ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
		HashSet<String> noServiceRoute = new HashSet<String>();
		for (int index = 0; index < recentList.size(); index++) {
			RouteInfo routeInfo = ReadBusInfoDB
					.getRouteInfo(recentList.get(index).routeId);
			if (routeInfo != null) {
				routeInfoList.add(routeInfo);
			}
		}
		refreshTabSet(routeInfoList);
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				routeInfoList, new HashSet<String>(), noServiceRoute,
				mLanguage, mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setOnItemLongClickListener(longClickRoute);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
	}

	public void showMRTRoute(String routePrefixes) {
		ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
		HashSet<String> noServiceRoute = new HashSet<String>();
		HashSet<String> noServiceRouteName = ReadBusInfoDB
				.getNoServiceRouteName();
		HashMap routeInfoMap = ReadBusInfoDB.getRouteInfoMap();
		String[] prefixList = routePrefixes.split(";");
		HashSet<String> matchedPrefixes = new HashSet<String>();
		for (String routeId : (Set<String>) routeInfoMap.keySet()) {
			for (String prefix : prefixList) {
				if (Config.cityId.contains("wil")
						&& routeId.substring(4).startsWith(prefix)) {
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (routeInfo != null) {
						if (noServiceRouteName != null
								&& noServiceRouteName.contains(routeInfo.name)) {
							noServiceRoute.add(routeInfo.name);
						} else {
							routeInfoList.add(routeInfo);
						}
					}
				} else if (routeId.startsWith(prefix)) {
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (routeInfo != null) {
						routeInfoList.add(routeInfo);
						if (!matchedPrefixes.contains(prefix)) {
							matchedPrefixes.add(prefix);
						}
					}
				}
			}
		}
		Collections.sort(routeInfoList, new Comparator<RouteInfo>() {
			@Override
			public int compare(RouteInfo e1, RouteInfo e2) {
				return e1.name.compareTo(e2.name);
			}
		});
		for (String prefix : matchedPrefixes) {
			if (prefix.startsWith("hkt")) {
				addShowGroupMap(Translation.translation(mLanguage,
						"\u96fb\u8eca", "Tram"), routeInfoList);
				continue;
			}
			if (prefix.startsWith("lot") || prefix.startsWith("ctaL")
					|| prefix.startsWith("alr") || prefix.startsWith("hkl")
					|| prefix.startsWith("hkr") || prefix.startsWith("smr")
					|| prefix.startsWith("kmr") || prefix.startsWith("tam")
					|| prefix.startsWith("tcr") || prefix.startsWith("tmr")
					|| prefix.startsWith("klr") || prefix.startsWith("dlr")) {
				String description = Translation.translation(mLanguage,
						"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593\u548c\u7968\u50f9",
						"Route Map/Travel Time/Fare");
				String lineName;
				if (prefix.startsWith("hkr")) {
					description = Translation.translation("@TITLE:\u6e2f\u9435");
					if (description == null || description.startsWith("@TITLE")) {
						description = Translation.translation(mLanguage,
								"\u5168\u90e8\u8def\u7dda\u5730\u5716\u53ca\u7968\u50f9",
								"All operating route Map/Fare");
					}
					lineName = Translation.translation(mLanguage, "\u6e2f\u9435", "MTR");
				} else if (prefix.startsWith("hkl")) {
					description = Translation.translation("@TITLE:\u8f15\u9435");
					if (description == null || description.startsWith("@TITLE")) {
						description = Translation.translation(mLanguage,
								"\u5168\u90e8\u8def\u7dda\u5730\u5716\u53ca\u7968\u50f9",
								"All operating route Map/Fare");
					}
					lineName = Translation.translation(mLanguage, "\u8f15\u9435", "LRT");
				} else if (prefix.startsWith("tmr")) {
					lineName = Translation.translation(mLanguage,
							"\u53f0\u5317\u6377\u904b", "Taipei MRT");
				} else if (prefix.startsWith("tam")) {
					lineName = Translation.translation(mLanguage,
							"\u6843\u5712\u6a5f\u5834\u6377\u904b", "Taoyuan Airport MRT");
				} else if (prefix.startsWith("tcr")) {
					lineName = Translation.translation(mLanguage,
							"\u53f0\u4e2d\u6377\u904b", "Taichung MRT");
				} else if (prefix.startsWith("kmr")) {
					lineName = Translation.translation(mLanguage,
							"\u9ad8\u96c4\u6377\u904b", "Kaohsuang MRT");
				} else if (prefix.startsWith("dlr")) {
					lineName = Translation.translation(mLanguage,
							"\u6de1\u6d77\u8f15\u8ecc", "Danhai LRT");
				} else if (prefix.startsWith("alr")) {
					lineName = Translation.translation(mLanguage,
							"\u5b89\u5751\u8f15\u8ecc", "AnKeng LRT");
				} else if (prefix.startsWith("klr")) {
					lineName = Translation.translation(mLanguage,
							"\u9ad8\u96c4\u8f15\u8ecc", "Kaohsuang LRT");
				} else if (prefix.startsWith("smr")) {
					lineName = Translation.translation(mLanguage,
							"\u65b0\u52a0\u5761\u6377\u904b", "SG MRT/LRT");
				} else if (prefix.startsWith("ctaL")) {
					lineName = Translation.translation(mLanguage,
							"\u829d\u52a0\u54e5\u706b\u8eca", "Chicago L-Train");
					description = Translation.translation(mLanguage,
							"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
							"All Route Map & Travel Time");
				} else if (prefix.startsWith("lot")) {
					lineName = Translation.translation(mLanguage,
							"London Tube/Rail", "London Tube/Rail");
					description = Translation.translation(mLanguage,
							"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
							"All Route Map & Travel Time");
				} else {
					lineName = "";
				}
				routeInfoList.add(0, new RouteInfo("MRTLINE", lineName, prefix,
						description, "", "", "", null, null));
			}
		}
		adapter = new AdaptorSearchRouteList(mContext, mActivity,
				routeInfoList, new HashSet<String>(), noServiceRoute,
				mLanguage, mFilterOutRoute);
		lvRouteList.setAdapter(adapter);
		lvRouteList.setOnItemClickListener(lvclickRouteList);
		lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvRouteList.setItemsCanFocus(true);
	}

	public void showGTFSRoute(String companyText) {
		try {
			ArrayList<RouteInfo> routeInfoList = new ArrayList<RouteInfo>();
			HashSet<String> noServiceRoute = new HashSet<String>();
			String lowerText = companyText.toLowerCase();
			for (String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				String companyName = routeInfo.getCompanyName();
				if (companyName == null
						|| !companyName.toLowerCase().contains(lowerText)) {
					continue;
				}
				routeInfoList.add(routeInfo);
			}
			Collections.sort(routeInfoList, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo e1, RouteInfo e2) {
					try {
						if (Config.cityId != null && Config.cityId.size() > 0
								&& DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
							int compareResult = e1.name.compareTo(e2.name);
							if (compareResult > 0) {
								return 1;
							}
							if (compareResult < 0) {
								return -1;
							}
							if (e1.longName != null && e2.longName != null) {
								return e1.longName.compareTo(e2.longName);
							}
						}
					} catch (Exception e) {
					}
					return sortRouteName(e1, e2);
				}
			});
			if (lowerText.toLowerCase().equals("rail")
					|| lowerText.toLowerCase().equals("tram")
					|| lowerText.toLowerCase().equals("metro")) {
				String lineName = Translation.translation(mLanguage,
						lowerText.toUpperCase(), lowerText.toUpperCase());
				String description = Translation.translation(mLanguage,
						"\u8def\u7dda\u5730\u5716\u53ca\u884c\u8eca\u6642\u9593",
						"All Route Map & Travel Time");
				routeInfoList.add(0, new RouteInfo("MRTLINE", lineName,
						"GTFS" + lowerText.toLowerCase(), description, "", "",
						"", null, null));
			}
			adapter = new AdaptorSearchRouteList(mContext, mActivity,
					routeInfoList, new HashSet<String>(), noServiceRoute,
					mLanguage, mFilterOutRoute);
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception e) {
		}
	}
}
