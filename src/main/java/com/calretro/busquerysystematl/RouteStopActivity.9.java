package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.HintPictureHelper;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.image.HorizontalListView;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity{
	String mLanguage;
	TextView tvRouteStopHorizontalGo, tvRouteStopHorizontalBack;
	
	Dialog dialogHint;
	    public String mStrEstimatedDepart = null;
	    
	SelectMusic mSelectMusic;
	public String getEstimatedDepartInfo(String routeId){
		String strReturn = null;
		try{
			String sPara = null;
			String sPara2 = null;
			if(Config.isSupportedEstimatedDepartRoute(routeId)){
				try{
					if(DownloadEstimateTime.isOverMaxDownloadTime("busdepart", 0)){
						ReadBusInfoDB.log("Over getBusEstimatedDepart times");
						return null;
					}
					BusQueryFacade.addRequestCount("busdepart0");
				}catch(Exception ce){
				}
				
				sPara = "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;
				sPara2 = PrepareDataHelper.getTK();
				String url_getBusEstimatedDepart = BusQueryFacade.getSvr() + PrepareDataHelper.getValue1("app") + "zz*getBusEstimatedDepart2" + PrepareDataHelper.getValue2("o") + "?routeid=" + routeId + sPara + sPara2;
				url_getBusEstimatedDepart = BusQueryFacade.dec(url_getBusEstimatedDepart);
				
				strReturn = BusQueryFacade.downloadHostMonsterInfo(url_getBusEstimatedDepart);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strReturn;
	}

	
	public void showAlertMessage(String strChi, String strEng){
		try{
			String show = RecentFilterNearStopHint.readRecentMode(26);
			if(show != null){
				return;
			}
			RecentFilterNearStopHint.writeRecentMode(strChi, 26);

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setCancelable(false);
			dialog.setTitle(Translation.translation(mLanguage, "注意", "Notice"));
			dialog.setMessage(Translation.translation(mLanguage, strChi, strEng));
			dialog.setPositiveButton(Translation.translation(mLanguage, "我瞭解了", "I understand that"),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.cancel();
						}
					});
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.create().show();
		}catch(Exception e){
		}
	}

	boolean bShowTravelTime = false;
	
	Date lastShowHorizontalAlertMessageTime = null;
	
	boolean bShowedOtherAlert = false;
	
	public AdaptorBusStop chooseAdaptor(){
		if(!bShowHorizontal){
			return adapterNotHorizontal;
		}else if(adaptor0 != null){
			return adaptor0;
		}else if(adaptor1 != null){
			return adaptor1;
		}else{
			return null;
		}
	}

	public static boolean isTaiwanCity(String routeId){
		return routeId.startsWith("kee") || routeId.startsWith("tpe") || routeId.startsWith("ntp") || routeId.startsWith("tao") || routeId.startsWith("ksn")
				|| routeId.startsWith("tch") || routeId.startsWith("yil") || routeId.startsWith("kin") || routeId.startsWith("tan") || routeId.startsWith("int")
				|| routeId.startsWith("htp") || routeId.startsWith("hsn") || routeId.startsWith("hsc") || routeId.startsWith("hua") || routeId.startsWith("mia")
				|| routeId.startsWith("tai") || routeId.startsWith("chc") || routeId.startsWith("cyi") || routeId.startsWith("cyc") || routeId.startsWith("pin")
				|| routeId.startsWith("nan") || routeId.startsWith("yun");
	}

	AdaptorBusStop adapterNotHorizontal = null;
    HorizontalListView listview0, listview1;
    public ArrayList<StopInfo> stopInfoList;
    public ArrayList<String> stopLocationId;
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
    
    private String mStopId = null;
    
    public boolean bShowHorizontal = true;
    public double lag;
    public double log;
    
    Button btnShowTravelTime;
    
    AdaptorBusStop adaptor0 = null, adaptor1 = null;

    AdapterView.OnItemClickListener lvclickStop;

    public Context mContext;
	public String mRouteId;
    
	public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> stopInfoList){
		try{
			if(mRouteId.startsWith("lot") || PrepareDataHelper.isLOSGroupCity(mRouteId)){
				return;
			}
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
			
			if(stopInfoList.size() > 0){
				int cntGo = 0, cntBack = 0;
				for(int i = 0; i < stopInfoList.size(); i++){
					StopInfo stop = stopInfoList.get(i);
					if(stop.goBack.equals("0")){
						cntGo++;
					}
					if(stop.goBack.equals("1")){
						cntBack++;
					}
				}
				
				String routeId = stopInfoList.get(0).routeId;
				if(routeId.startsWith("lon")){
					String destination = "";
					String departure = "";
					
					if(cntGo > 0){
						destination = stopInfoList.get(cntGo - 1).name();
					}
					if(cntBack > 0){
						departure = stopInfoList.get(stopInfoList.size() - 1).name();
					}
					
					if(!destination.isEmpty() && cntGo != 0){
						tvRouteStopHorizontalGo.setText("→ " + destination);
					}else{
						tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}

					if(!departure.isEmpty() && cntBack != 0){
						tvRouteStopHorizontalBack.setText("→ " + departure);
					}else{
						tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
					
				}else{
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if(routeInfo != null){
						if(routeInfo.routeId.startsWith("smr")){
							if(cntGo > 0){
								tvRouteStopHorizontalGo.setText("→ " + routeInfo.destination.replaceAll("##.*", ""));
							}else{
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
							
							if(cntBack > 0){
								tvRouteStopHorizontalBack.setText("→ " + routeInfo.departure.replaceAll("##.*", ""));
							}else{
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						}else{
							if(!routeInfo.destination.isEmpty() && cntGo != 0){
								tvRouteStopHorizontalGo.setText("→ " + routeInfo.destination);
							}else{
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
	
							if(!routeInfo.departure.isEmpty() && cntBack != 0){
								tvRouteStopHorizontalBack.setText("→ " + routeInfo.departure);
							}else{
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			
				RecentFontSize.getFontIndex();
			}
		}catch(Exception e1){
		}
	}
	
	public void showRouteStopHorizontal(boolean bRefresh){
	try{
		showRouteDestinationDepartureHorizontal(stopInfoList);

		String[] arrGoBack = { "0", "1" };
		for(int i = 0; i < arrGoBack.length; i++){
			String strGoBackGo = arrGoBack[i];
			ArrayList<StopInfo> stopfoListGo = new ArrayList<StopInfo>();
			for(int ii = 0; ii < stopInfoList.size(); ii++){
				StopInfo stopInfo = stopInfoList.get(ii);
				if(stopInfo.goBack.equals(strGoBackGo)){
					stopfoListGo.add(stopInfo);
				}
			}

			HorizontalListView listView = null;
			if(strGoBackGo.equals("0")){
				listView = listview0;
			}else{
				listView = listview1;
			}

			AdaptorBusStop adaptorOneDir = null;
			if(bRefresh){
				if(strGoBackGo.equals("0")){
					adaptorOneDir = adaptor0;
				}else{
					adaptorOneDir = adaptor1;
				}
				if(adaptorOneDir != null){
					adaptorOneDir.setData(stopfoListGo, stopLocationId, strGoBackGo, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
				}
				adaptorOneDir.setShowTravelime(bShowTravelTime);
				adaptorOneDir.notifyDataSetChanged();
			}else{
				adaptorOneDir = new AdaptorBusStop(this, this, this,
						stopfoListGo, stopLocationId, strGoBackGo, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
				 adaptorOneDir.setFullStopInfoList(stopInfoList);

				listView.setAdapter(adaptorOneDir);
				listView.setOnItemClickListener(lvclickStop);
				
				if(strGoBackGo.equals("0")){
					adaptor0 = adaptorOneDir;
				}else{
					adaptor1 = adaptorOneDir;
				}
				
				try{
					ArrayList<StopInfo> stopInfoListAdapter = adaptorOneDir.getStopInfoList();

					int idx = -1;
					if(mStopId != null){
						for(int idxStop = 0; idxStop < stopInfoListAdapter.size(); idxStop++){
							if(stopInfoListAdapter.get(idxStop).stopId.equals(mStopId)){
								idx = idxStop;
								break;
							}
						}
					}else{
						// Without a known position, use the current location to pick the nearest stop
						if(lag == 0 || log == 0){
							LatLng ft = getCurrentLocation();
							lag = ft.latitude;
							log = ft.longitude;
						}
						
						double minDis = 99999999.0;
						int indx = 0;
						for(int ii2 = 0; ii2 < stopInfoListAdapter.size(); ii2++){
							StopInfo stopInfo2 = stopInfoListAdapter.get(ii2);
							double dis = GPSDistance.GetDistance(lag, log, stopInfo2.lat(), stopInfo2.log());
							
							if(dis < 500 && dis < minDis){//Only mark location < 500 m
								minDis = dis;
								idx = indx;
							}
							indx++;
						}
					}
					
					if(idx != -1){
						adaptorOneDir.setSelected(idx);

						// Scroll so that the selected stop sits near the middle of the screen
						int stopWidth = listView.getChildWidth();
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						int width = size.x;
						int ss = 0;
						if(stopWidth != 0){
							ss = width / stopWidth;
						}

						int startInd = idx - ss / 2;
						if(startInd < 0){
							startInd = 0;
						}
						listView.scrollToIndex(startInd);
					}
				}catch(Exception ex){
					
				}
			}
		}

		showBusFrequency();
		
		if(bShowHorizontal){
			if(bShowTravelTime){
				btnShowTravelTime.setText(Translation.translation(mLanguage, "切換成到站時間", "Show Arrival Time"));
			}else{
				btnShowTravelTime.setText(Translation.translation(mLanguage, "切換成行車時間", "Show Travel Time"));
			}
		}
		refineStartTime();
	}catch(Exception e){
	}
	}
	
	public boolean bLandScape = false;
    
    public static boolean bUsedLinkedLineArrival(String routeId){
    	try{
			return routeId.startsWith("nyc") || routeId.startsWith("bar") || DownloadEstimateTime.isHKGroupCity(routeId)
					|| DownloadEstimateTime.isCTAGroupCity(routeId)
					|| DownloadEstimateTime.isOCTGroupCity(routeId)
					|| routeId.startsWith("ire") || routeId.startsWith("bru")
					|| routeId.startsWith("wil");
    	}catch(Exception e){
    	}
    	return false;
    }
	int mRingType = 0;
	
    // Probes the overlay permission by briefly adding a view to the window manager
    public static boolean canDrawOverlays(Context context) {
    	boolean result = false;
    	try{
	        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        if (manager == null) return false;
	        View viewToAdd = new View(context);
	        int islower21 = 24; // not focusable, not touchable
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                0, 
	                0, 
	                Build.VERSION.SDK_INT >= 26 ? 2038 : 2003, 
	                islower21,
	                PixelFormat.TRANSPARENT
	        );
	        viewToAdd.setLayoutParams(params);
	        manager.addView(viewToAdd, params);
	        manager.removeView(viewToAdd);
	        result = true;
	        System.out.println("Pass show view");
	    }catch(WindowManager.BadTokenException e){
	    	e.printStackTrace();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
    	return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	try{
    	boolean bPermissionOK = true;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    		&& !android.provider.Settings.canDrawOverlays(this)){
    		bPermissionOK = false;
    	}
    	// The settings flag may lag behind; on newer systems try a real overlay view instead
    	if(!bPermissionOK && Build.VERSION.SDK_INT >= 26){
    		if(canDrawOverlays(this)){
    			bPermissionOK = true;
    		}
    	}

    	AdaptorBusStop adaptor = chooseAdaptor();

    	if (requestCode == 107){
    		try{
			       if (resultCode == Activity.RESULT_OK) {
			        if (data != null && data.getData() != null) {
			            Uri uri = data.getData();
			            String path = SelectMusic.getPath(mContext, uri);
                        if(path != null){
				            RecentMusic.writeRecentLanguage(path, mRingType);
                        }
                        if(mSelectMusic != null){
	                        mSelectMusic.fillMusicFileName();
                        }
			        }
			    }
    		}catch(Exception e34){
    		}
    		return;
    	}

    	if(requestCode == 105){
			if(resultCode == Activity.RESULT_OK){
				clickViewScheduleInside(0);
			}
    		return;
    	}
    	
    	if(requestCode == 101){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.setArrivalTimeNotificationInside();
    		}
    		return;
	    }else if(requestCode == 102){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.getOnOffNotification();
    		}
    		return;
	    }else if(requestCode == 104){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.showStopArrivalNotification();
    		}
    		return;
    	}
	}catch(Exception e2){
		e2.printStackTrace();
	}
    }

	// Shows a one-time hint that rotating the phone displays both directions side by side
	public void showHorizontalAlertMessage(){
		try{
			if((Config.bAllowSGShowAllRouteStops || !mRouteId.startsWith("sin")) && !bLandScape
					&& RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && !Config.showHorizontalHint.equals("0")){
				String show = RecentFilterNearStopHint.readRecentMode(38);
				if(show != null){
					return;
				}
				if(bShowedOtherAlert){
					return;
				}
				bShowedOtherAlert = true;

				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = getLayoutInflater();
				dialog.setCancelable(false);
				View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
				dialog.setView(dialogView);

				TextView tvConfirmText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
				tvConfirmText.setText(Translation.translation(mLanguage,
						"APP\u652f\u63f4\u624b\u6a5f\u8f49\u6a6b\u5411\uff0c\u53ef\u540c\u6642\u770b\u96d9\u5411\u7ad9\u724c\u529f\u80fd\uff0c\u5145\u5206\u638c\u63e1\u516c\u8eca\u5230\u7ad9\u8a0a\u606f\uff01\u60a8\u53ef\u5728\u6b64\u8a2d\u5b9a\u6216\u5728\u4e3b\u756b\u9762\u53f3\u4e0a\u89d2\u9078\u55ae-\u9078\u8a2d\u5b9a->\u5141\u8a31\u624b\u6a5f\u8f49\u6a6b\u5411\u81ea\u52d5\u986f\u793a\u96d9\u5411\u7ad9\u724c\u3002",
						"APP supports horizontally rotating your phone to view bidirectional bus stop information. You can enable this function in the setting menu."));
				CheckBox cbConfirm = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
				cbConfirm.setText(Translation.translation(mLanguage, "\u5141\u8a31\u6a6b\u5411\u986f\u793a\u7ad9\u724c",
						"Enable Horizontal Display"));
				Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
				btnConfirm.setTag(cbConfirm);

				try{
					if(Config.notificationHintPicture != null){
						String picPath = HintPictureHelper.getNotificationHintPicPath(Config.getNotificationHintPicture("horizontal"),
								mLanguage);
						if(picPath != null){
							LinearLayout llWebView = (LinearLayout) dialogView.findViewById(R.id.llConfirmDialogWebView);
							llWebView.setVisibility(View.VISIBLE);
							ShowDetailInfo.showWebView((WebView) dialogView.findViewById(R.id.wvConfirmDialog), picPath);
						}
					}
				}catch(Exception ex){
				}

				cbConfirm.setChecked(false);
				btnConfirm.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						CheckBox cb = (CheckBox) ((Button) v).getTag();
						if(cb.isChecked()){
							RecentFilterNearStopHint.writeRecentMode("1", 38);
							try{
								if(RecentFontSize.isSupportedHorizontalRouteId(RouteStopActivity.this.mRouteId)){
									RouteStopActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
								}
							}catch(Exception e){
							}
						}else{
							RecentFilterNearStopHint.writeRecentMode("0", 38);
						}
						RouteStopActivity.this.lastShowHorizontalAlertMessageTime = new Date();
						RouteStopActivity.this.dialogHint.dismiss();
					}
				});

				View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
				TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage,
						"\u6eab\u99a8\u5c0f\u63d0\u793a - \u624b\u6a5f\u8f49\u6a6b\u5411", "A little hint"));
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
				dialog.setCustomTitle(titleView);
				dialogHint = dialog.show();
			}
		}catch(Exception e){
		}
	}

}
