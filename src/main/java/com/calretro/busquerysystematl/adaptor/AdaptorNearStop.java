package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteInputActivity;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdaptorNearStop extends BaseAdapter {
	
	int defaultTextWidth = -1;

	Context mContext;
	
	Activity activity;
	
	/**
	 * Each color falls back to its default when no custom value is stored. If readColor throws,
	 * the remaining fields keep their previous values, which are null on the first call.
	 */
	public void getBackgroundColor() {
		try {
			stopBackgroundColor = RecentStyle.readColor("nearstopnamebackground", "#66aecc");
			stopTextColor = RecentStyle.readColor("nearstopnamecolor", "#ffffff");
			routeBackgroundColor = RecentStyle.readColor("nearstoproutebackground", "#ffffff");
			routeTextColor = RecentStyle.readColor("nearstoproutecolor", "#000000");
		}
		catch (Exception e) {
			
		}
	}

	public ArrayList<StopInfo> stopInfoList = null;
	
	public Integer stopBackgroundColor;

	public Integer stopTextColor;
	
	public Integer routeBackgroundColor;
	
	public Integer routeTextColor;
	
	public int mRecentFontIndex = 0;
	
	boolean mShowNextBusFlag = false;
	
	boolean bBoldFace = false;
	
	public String mLanguage;
	
	String selectedPlatform = null;
	
	HashMap<String, ArrayList<StopInfo>> mNearStop;
	
	double mLat;
	
	double mLog;
	
	boolean bDisplayRouteOnly;
	
	public boolean mShowStopLocationMap = false;
	
	
	/**
	 * This is near-stop mode. 顯示附近站牌 maps a stop name to its entries, and the rows are built from
	 * the stops closest to Lat/Log first, as route-only summaries.
	 */
	public AdaptorNearStop(Activity activity, Context context, double Lat, double Log,
			HashMap<String, ArrayList<StopInfo>> 顯示附近站牌, boolean 快速模式, String language) {
		this.mLanguage = language;
		
		bBoldFace = RecentBoldFace.getBoldFace();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		// For the "hkb" city, the whole-route font index replaces the general one. setFontSize
		// repeats this rule.
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
		
		RecentCustomRouteColor.readRouteColor();
		RecentCustomRouteAlias.readRouteAlias();
		
		
		this.mLat = Lat;
		this.mLog = Log;
		mNearStop = 顯示附近站牌;
		this.activity = activity;
		mContext = context;
		bDisplayRouteOnly = true;
		mShowTransferRoute = null;
		mShowStopLocationMap = false;
		this.getBackgroundColor();
		favoriteStop = FavoriteStop.readFavoriteStop();
		setData(Lat, Log, 顯示附近站牌, 快速模式);
	}
	
	/**
	 * This is the flat-list mode, with one row per route. 顯示轉乘路線 being non-null turns on transfer
	 * grouping by platform and the platform dividers.
	 */
	public AdaptorNearStop(Activity activity, Context context,
			ArrayList<StopInfo> 顯示附近站牌, boolean 快速模式, int 去迄旗標,
			String language, String 顯示轉乘路線) {
		
		this.mLanguage = language;
		
		bBoldFace = RecentBoldFace.getBoldFace();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb"))
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

		 this.activity = activity;
		mContext = context;
		bDisplayRouteOnly = false;
		this.mShowTransferRoute = 顯示轉乘路線;
		mShowStopLocationMap = false;	
		this.getBackgroundColor();
		favoriteStop = FavoriteStop.readFavoriteStop();
		setData(顯示附近站牌, 快速模式, 去迄旗標);
	}
	
	
	/**
	 * This pairs a stop name with the distance to its first entry and is used only for sorting
	 * stops by distance.
	 */
	public class StopDistance {
		StopInfo stopInfo;
		
		String stop;
		
		double distance;		
		
		public StopDistance(StopInfo info, String stop, double distance) {
			stopInfo = info;
			this.distance = distance;
			this.stop = stop;
		}
		
	}
	
	public ArrayList<Integer> directionPosition;
	
	
	/**
	 * This rebuilds dividerPosition, directionPosition and stopInfoList from scratch. A null map
	 * leaves the adapter empty, and an empty map leaves a single "no nearby stops" row.
	 */
	public void setData(
			final double Lat, 
			final double Log, HashMap<String,ArrayList<StopInfo>> 顯示附近站牌,
			boolean 是否快速模式判斷時間) {

		dividerPosition = new HashSet();
		
		directionPosition = new ArrayList();
		
		stopInfoList = new ArrayList();
		if (顯示附近站牌 == null)
			return;

		if (顯示附近站牌.size() == 0) {
			setNoNearStop();
			return;
		}
		

		ArrayList<StopDistance> temp = 
				new ArrayList();

		// For each nearby stop, the distance to its first entry is the sort key. A stop with an
		// empty list gets 999999999, so it sorts last, and the main loop skips it anyway.
		for (String stop : 顯示附近站牌.keySet()) {
			ArrayList<StopInfo> tempList = 顯示附近站牌.get(stop);
			
			double distanceFirst = 999999999;
			if (tempList.size()>0)
			distanceFirst = GPSDistance.GetDistance(Lat, Log, tempList.get(0).lat(), tempList.get(0).log());
			
			temp.add(new StopDistance(tempList.size()>0 ? tempList.get(0) : null, stop, distanceFirst));
		}
		
		Collections.sort(temp, new Comparator<StopDistance>() {
			@Override
			public int compare(StopDistance lhs, StopDistance rhs) {
				if (lhs.distance > rhs.distance)
					return 1;
				else if (lhs.distance < rhs.distance)
					return -1;
				else
					return 0;
			}
		});
		
		int position = 0;
		// This builds the flat row list. For each stop in order of distance there is one header
		// row, whose index goes into directionPosition, and then its route rows. In route-only
		// mode that is a single summary row, so headers land on 0, 2, 4 and so on. Otherwise every
		// route gets its own row.
		for (int i=0; i<temp.size(); i++) {
			
			ArrayList<StopInfo> infoList = 顯示附近站牌.get(temp.get(i).stop);


			
			if (infoList == null || infoList.size() == 0)
				continue;
			
			StopInfo stopInfo = infoList.get(0); //0: first route we find

			
			// position has to track the size of stopInfoList exactly. getView finds header rows by
			// looking up this index in directionPosition.
			directionPosition.add(position++);
			stopInfoList.add(stopInfo);

			
			ArrayList<StopInfo> 該路線關聯站牌 = new ArrayList();
			

			for (int j=0; j<infoList.size();j++) {

				StopInfo info = infoList.get(j);
				
				// avoid showing same route multiply times
				if (info.routeId.startsWith("wil")) {
					if (ShowDetailInfo.checkExistStopInfo(該路線關聯站牌, info)) continue;
				}
				
				該路線關聯站牌.add(info);
				
			}

				
			// Route-only mode sorts by alias name and collapses the routes into one row. Full mode
			// keeps one row per route, ordered by name, or by arrival time when 是否快速模式判斷時間 is set.
			if (bDisplayRouteOnly) {
				Collections.sort(該路線關聯站牌, new Comparator<StopInfo>() {
					@Override
					public int compare(StopInfo lhs, StopInfo rhs) {
						if (lhs == null || rhs == null || lhs.routeName() == null || rhs.routeName()==null)
							return 0;
						String compare1 = RecentCustomRouteAlias.routeName(lhs.routeId), 
								compare2 = RecentCustomRouteAlias.routeName(rhs.routeId);
						return compare1.compareTo(compare2);
					}
				});
				
				ArrayList<String> routeId = new ArrayList(), routeName = new ArrayList();
				StringBuilder sb = new StringBuilder();
				String stopLocationId = "";
				for (int ii=0; ii<該路線關聯站牌.size(); ii++) {
					StopInfo info = 該路線關聯站牌.get(ii);
					// A route is skipped if its id or its displayed alias has already been added,
					// so two routes that share an alias appear once. stopLocationId ends up as
					// that of the last route added.
					if (routeId.contains(info.routeId) || routeName.contains(RecentCustomRouteAlias.routeName(info.routeId))) 
						continue;
					routeId.add(info.routeId);
					routeName.add(RecentCustomRouteAlias.routeName(info.routeId));
					if (!sb.toString().isEmpty())
						sb.append(", ");

					sb.append(RecentCustomRouteAlias.routeName(info.routeId));
					
					stopLocationId = info.stopLocationId;
					
				}
				// This is the synthetic summary row for the stop. Its text is the comma-joined
				// route names, for example "12, 307, R1". Its routeId is empty, so none of the
				// city-prefix branches in getView match it.
				StopInfo info = new StopInfo("", sb.toString(), stopLocationId, "0", 0, 0, null, null);
				stopInfoList.add(info);
				
				position ++;
				
			}
				

			else {
				
				if (!是否快速模式判斷時間) {
					Collections.sort(該路線關聯站牌, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {
							String compare1 = RecentCustomRouteAlias.routeName(lhs.routeId), 
									compare2 = RecentCustomRouteAlias.routeName(rhs.routeId);
							return compare1.compareTo(compare2);
						}
					});
				}
				else {
					Date date = new Date();
					// The time is read once, before the sort, so every comparison uses the same
					// minute. %02d pads each part, so 9:05 becomes "09:05".
					final String curTime =  String.format("%02d",date.getHours()) +":"+String.format("%02d", date.getMinutes());
					
					for (StopInfo info : 該路線關聯站牌) {
						// Negative estimates are status codes, and left as they are they would
						// sort ahead of every real time. This loop maps -98 to 99999 and adds
						// 999999 to the other negatives (for example -3 becomes 999996) so they
						// sort last. The loop after the sort undoes this, so the two must change
						// together.
						if (info.estimateTime == -98)
							info.estimateTime = 99999;
						else if (info.estimateTime < 0)
							info.estimateTime += 999999;
					}
					
					

					Collections.sort(該路線關聯站牌, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {
							int compare1 = lhs.estimateTime, compare2 = rhs.estimateTime;
							// An entry with no live estimate (99999) but a non-empty platform
							// string is ranked by ShowDetailInfo.diffHHMM against the current
							// time. Otherwise it keeps 99999 and sorts after the live entries.
							if (compare1 == 99999) {
								if (lhs.platform != null && !lhs.platform.isEmpty())
									compare1 = ShowDetailInfo.diffHHMM(curTime, lhs.platform);
							}
							if (compare2 == 99999) {
								if (rhs.platform != null && !rhs.platform.isEmpty()) 
									compare2 = ShowDetailInfo.diffHHMM(curTime, rhs.platform);
							}
							if (compare1 > compare2)
								return 1;
							else if (compare1 < compare2)
								return -1;
							else 
								return 0;
						}
					});

					// This reverses the remapping before sort: 99999 goes back to -98, and
					// anything above 900000 gets 999999 taken off. Real estimates must stay below
					// 99999, or this loop will rewrite them.
					for (StopInfo info : 該路線關聯站牌) {
						if (info.estimateTime == 99999) {
							info.estimateTime = -98;
						}
						else if (info.estimateTime > 900000) {
							info.estimateTime -= 999999;
						}
					}

				}
				
				stopInfoList.addAll(該路線關聯站牌);
				
				position += 該路線關聯站牌.size();
			}
		}
		
		setDividerPosition();
	}
	
	public void setStopLocationMap(boolean 顯示地圖站牌位置旗標) {
		this.mShowStopLocationMap = 顯示地圖站牌位置旗標;
	}
	
	public void setData(ArrayList<StopInfo> 顯示附近站牌, boolean 是否快速模式判斷時間, int 去迄旗標) {
		
		dividerPosition = new HashSet();
		
		directionPosition = new ArrayList();
		
		stopInfoList = new ArrayList();
		
		if (顯示附近站牌 == null)
			return;
		
		// The second constructor sets bDisplayRouteOnly to false before calling this, so on that
		// path an empty list leaves the adapter empty, with no "no stop" row.
		if (顯示附近站牌.size() == 0) {
			if (bDisplayRouteOnly)
				setNoNearStop();
			return;
		}
		
		if (顯示附近站牌.size()>0) {
			// 去迄旗標 selects a direction: 0 keeps every entry, 1 keeps goBack "0", and 2 keeps
			// goBack "1". Any other value keeps nothing. A null goBack throws, and the catch skips
			// that entry.
			for (int i = 0 ; i< 顯示附近站牌.size(); i++) {
				StopInfo info = 顯示附近站牌.get(i);
				try {
					if (info != null) {
					if (去迄旗標 == 0) {
						stopInfoList.add(info);
					}
					else if (去迄旗標 == 1) {
						if (info.goBack.equals("0"))
							stopInfoList.add(info);
					}
					else if (去迄旗標 == 2) {
						if (info.goBack.equals("1"))
							stopInfoList.add(info);						
					}
					}
				}
				catch (Exception e) {
					
				}
			}
		}
		
			if (!是否快速模式判斷時間) {
			

				if (mShowTransferRoute != null) {
					try {
						// Transfer mode groups rows by transferPlatform and then orders each group
						// by route. A null transferPlatform throws, and the catch lets the list be
						// shown without the sort finishing. setDividerPosition depends on this
						// grouping.
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo lhs, StopInfo rhs) {
									if (lhs.transferPlatform.equals(rhs.transferPlatform)) {

										try {
											RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(lhs.routeId);
											RouteInfo routeInfo2 = ReadBusInfoDB.getRouteInfo(rhs.routeId);

											if (routeInfo1!=null && routeInfo2!=null) {
												// The database route order is preferred. The alias
												// string comparison is used only when either route
												// is not found or the lookup throws.
												return RouteInputActivity.sortRouteName(routeInfo1, routeInfo2);
											}
										} catch (Exception e) {

										} 

											String compare1 = RecentCustomRouteAlias.routeName(lhs.routeId),
													compare2 = RecentCustomRouteAlias.routeName(rhs.routeId);
											return compare1.compareTo(compare2);
									}
									else {
										String compare1 = lhs.transferPlatform,
												compare2 = rhs.transferPlatform;
										return compare1.compareTo(compare2);
									}
									
								}
						});
					}catch (Exception e) {
						
					}
				}
				else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {


								try {
									RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(lhs.routeId);
									RouteInfo routeInfo2 = ReadBusInfoDB.getRouteInfo(rhs.routeId);

									if (routeInfo1 != null && routeInfo2 != null) {
										return RouteInputActivity.sortRouteName(routeInfo1, routeInfo2);
									}
								} catch (Exception e) {

								}

								String compare1 = RecentCustomRouteAlias.routeName(lhs.routeId),
										compare2 = RecentCustomRouteAlias.routeName(rhs.routeId);

								return compare1.compareTo(compare2);
						}
					});
				}
				

			}
			else {
				
				for (StopInfo info : stopInfoList) {
					// This is the same sentinel remapping as in the map-based setData: -98 becomes
					// 99999 and the other negatives become value + 999999. The restore loop after
					// the sorts depends on exactly these numbers.
					if (info.estimateTime == -98)
						info.estimateTime = 99999;
					else if (info.estimateTime < 0)
						info.estimateTime += 999999;
				}
				
				final Date date = new Date();
				// The current time is fixed once for the whole sort; "%02d" turns 7:3 into
				// "07:03".
				final String curTime =  String.format("%02d",date.getHours()) +":"+String.format("%02d", date.getMinutes());
				
				if (mShowTransferRoute != null) {
					try {
						Collections.sort(stopInfoList, new Comparator<StopInfo>() {
							@Override
							public int compare(StopInfo lhs, StopInfo rhs) {
									if (lhs.transferPlatform.equals(rhs.transferPlatform)) {
										int compare1 = lhs.estimateTime, compare2 = rhs.estimateTime;
										if (compare1 == 99999) {
											if (lhs.platform != null && !lhs.platform.isEmpty())
												compare1 = ShowDetailInfo.diffHHMM(curTime, lhs.platform);
										}
										if (compare2 == 99999) {
											if (rhs.platform != null && !rhs.platform.isEmpty()) 
												compare2 = ShowDetailInfo.diffHHMM(curTime, rhs.platform);
										}
										if (compare1 > compare2) {
											return 1;
										}
										else if (compare1 < compare2) {
											return -1;
										}
										else 
											return 0;
									}
									else {
										String compare1 = lhs.transferPlatform, 
												compare2 = rhs.transferPlatform;
										return compare1.compareTo(compare2);
									}
									
								}
						});}
					catch (Exception e) {
						
					}
				}
				else {
					Collections.sort(stopInfoList, new Comparator<StopInfo>() {
						@Override
						public int compare(StopInfo lhs, StopInfo rhs) {
							int compare1 = lhs.estimateTime, compare2 = rhs.estimateTime;
							if (compare1 == 99999) {
								if (lhs.platform != null && !lhs.platform.isEmpty())
									compare1 = ShowDetailInfo.diffHHMM(curTime, lhs.platform);
							}
							if (compare2 == 99999) {
								if (rhs.platform != null && !rhs.platform.isEmpty()) 
									compare2 = ShowDetailInfo.diffHHMM(curTime, rhs.platform);
							}
							if (compare1 > compare2) {
								return 1;
							}
							else if (compare1 < compare2) {
								return -1;
							}
							else 
								return 0;
							}
					});}
				// This loop sits outside the try around the transfer sort, so the sentinels are
				// put back even if that sort throws. Without it, rows would show 99999 or 999996
				// instead of their status.
				for (StopInfo info : stopInfoList) {
					if (info.estimateTime == 99999) {
						info.estimateTime = -98;
					}
					else if (info.estimateTime > 900000) {
						info.estimateTime -= 999999;
					}
				}
			}
		setDividerPosition();
	}
	
	HashSet<Integer> dividerPosition = new HashSet();
	
	/**
	 * A divider index i marks the last row before the transferPlatform changes. For platforms A,
	 * A, B the set is {1}. This only makes sense after the platform grouping sort. Route-only mode
	 * has no dividers. A null platform throws, which leaves only the dividers found up to that
	 * row.
	 */
	public void setDividerPosition() {
		try {
		dividerPosition = new HashSet();
		
		if (bDisplayRouteOnly) return;
		for (int i=0; i<stopInfoList.size()-1; i++) {
			StopInfo s1 = stopInfoList.get(i);
			StopInfo s2 = stopInfoList.get(i+1);
			
			if (!s1.transferPlatform.equals(s2.transferPlatform)) {
				dividerPosition.add(i);
			}
		}}
		catch (Exception e) {}
	}
	
	public void setSelectedPlatform(String platform) {
		selectedPlatform = platform;
	}
	
	public ArrayList<StopInfo> getStopInfoList() {
		return stopInfoList;
	}
	
	public void setFontSize() {
		mRecentFontIndex = RecentFontSize.getFontIndex();
		if (Config.cityId.get(0).equals("hkb"))
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		bBoldFace = RecentBoldFace.getBoldFace();
	}
	
	/**
	 * directionPosition stays empty, so getView renders this message row as a plain route-only
	 * row, and the text it shows is info.stopId.
	 */
	public void setNoNearStop() {
		StopInfo info = new StopInfo("NOSTOP", "", "", "0", 0, 0, null, null);
		info.stopId = Translation.translation(mLanguage,  "找不到附近的站牌,可用放大鏡擴大搜尋範圍再試試", "Can't find nearby stops. Try to enlarge the searching scope.");
		stopInfoList.add(info);
	}
	
	
	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The dp value is multiplied by density and truncated: 3 dp at density 2.75 gives 8 px. If
	 * resources cannot be read, the dp value is returned unchanged.
	 */
	public int toPixel(int dp) {
		try {
	    Resources r = mContext.getResources();
	    int px = (int) (dp * r.getDisplayMetrics().density);
	    return px;
		}catch (Exception e) {
			
		}
		return dp;
	}

	public HashMap<String,String> favoriteStop;
	public String mShowTransferRoute;
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder holder;
		LayoutInflater mInflater = activity.getLayoutInflater();

		final int position = pos;
		
		final boolean bExtraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex), 
			bBubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
		
		// These style lookups take mRecentFontIndex / 3, while the per-size lookups take the full
		// index. The same / 3 value is compared against customIndex / 3 further down.
		boolean bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex/3), 
				bSeqCircleFilled = RecentFontSize.getShowSeqCircleFilled(mRecentFontIndex/3);
		
		// Bit 1 of iForceShowGoBackCircleNearStop forces the circle in near-stop mode, and bit 2
		// forces it in transfer mode. A value of 3 forces both.
		if (mShowTransferRoute==null && (Config.iForceShowGoBackCircleNearStop&1)!=0)
			bShowSeqCircle = true;
		if (mShowTransferRoute!=null && (Config.iForceShowGoBackCircleNearStop&2)!=0)
			bShowSeqCircle = true;
		if (Config.forceShowGoBackCircleNearStopFilled)
			bSeqCircleFilled = true;
		
		final float fCircleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mContext, mRecentFontIndex);
		final Float fTimeDigitFontSize = RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
		final String[] ArrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		final Integer[] TrianglePointerType = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		Integer StopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex, 1);
		
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.adaptor_nearstop, null);
				holder = new ViewHolder();

				holder.mRouteName = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationName);
				holder.mRouteNameUnit = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopRouteNameDestinationNameUnit);
				holder.mArrivalTime = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopArrivalTime);
				holder.mArrivalTimeImgTriangleSrc = (ImageView) rowView.findViewById(R.id.ivAdaptorNearStopArrivalTimeTriangleSrc);
				
				holder.mArrivalTimeTvLine = (RelativeLayout) rowView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLine);
				holder.mArrivalTimeTvLineMain = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineMain);
				holder.mArrivalTimeTvLineSub = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopArrivalTimeVerticalLineSub);
				holder.mArrivalTimeVerticalLine = (ImageView) rowView.findViewById(R.id.ivAdaptorNearStopArrivalTimeVerticalLine);
				
				holder.mPlatform = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopPlatform);
				
				holder.mLlNextBusInfo = (LinearLayout)rowView.findViewById(R.id.llAdaptorNearStopNextBusInfo);
				holder.mTvNextBusInfo1 = (TextView)rowView.findViewById(R.id.tvAdaptorNearStopNextBusInfo1);
				holder.mTvNextBusInfo2 = (TextView)rowView.findViewById(R.id.tvAdaptorNearStopNextBusInfo2);			
				
				holder.mAdditionalMsg = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopAdditionalMsg);
				
				holder.mImgBtnFavorite = (ImageButton) rowView.findViewById(R.id.imgBtnFavorite);
				
				holder.mIvExpand = (ImageView) rowView.findViewById(R.id.ivAdaptorNearStopExpand);
				holder.mllArrivalTime = (RelativeLayout) rowView.findViewById(R.id.llNearStopArrivalTime);

				holder.mRouteNameHead = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopRouteNameHead);
				holder.mRouteNameTail = (TextView) rowView.findViewById(R.id.tvAdaptorNearStopRouteNameTail);
				
				holder.mAdaptor = (LinearLayout) rowView.findViewById(R.id.LinearLayoutNearStop);
				holder.mllNearStopAll = (LinearLayout)rowView.findViewById(R.id.LinearLayoutNearStopAll);
				holder.mllLinkedLine = (LinearLayout)rowView.findViewById(R.id.llLinkLine);
				holder.mImgLinkedLine = (ImageView)rowView.findViewById(R.id.imgLinkLine);
				holder.mImgLinkedLineHorizontal = (ImageView)rowView.findViewById(R.id.imgLinkLineHorizontal);
				holder.mTvRouteTransferIndex = (TextView)rowView.findViewById(R.id.tvAdaptorNearStopRouteIndex);

				holder.mllNearStopStopName = (LinearLayout)rowView.findViewById(R.id.LinearLayoutNearStopStopName);
				
				holder.mTvRouteNameExtra = (TextView)rowView.findViewById(R.id.tvAdaptorNearStopRouteNameExtra);
				
				holder.mIvDividerLine = (ImageView)rowView.findViewById(R.id.ivDividerLine);
				
				FontFace.setFont(mLanguage, mContext, holder.mRouteNameHead);
				FontFace.setFont(mLanguage, mContext, holder.mRouteName);
				FontFace.setFont(mLanguage, mContext, holder.mAdditionalMsg);
				FontFace.setFont(mLanguage, mContext, holder.mPlatform);
				
				try {
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
					FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
				}catch (Exception e) {
					
				}
				
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
		

		final StopInfo info = stopInfoList.get(position);
		
		try {
			
			// Rows are recycled, so the previous row's listener is removed first. Rows that match
			// neither branch below, such as the route-only summary rows, must not keep a stale
			// handler.
			holder.mImgBtnFavorite.setOnClickListener(null);
			
			if (directionPosition.contains(position) && bDisplayRouteOnly) {
				
				holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// This is a single shared field, so the dismiss listener updates whichever
					// favorite button was clicked last.
					mClickedFavoriteStopView = v;
					
					StopInfo info = (StopInfo)v.getTag();
					if (info==null)  return;
					
					ImageButton btnAddFavoriteStop = (ImageButton)v;
					
					// Stop-level favorites are keyed "STOPNAME:" + name + ":" + language. The same
					// stop name saved under another language is a separate entry.
					// onAddFavoriteStopNameDismissListener must build the same key.
					String stopName = "STOPNAME:"+info.name() + ":"+mLanguage;
					if (favoriteStop.keySet().contains(stopName)) {
						favoriteStop.remove(stopName);
						FavoriteStop.remove(stopName);
						FavoriteStop.updateFavoriteStopWidget(mContext);
						Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
						btnAddFavoriteStop.setImageDrawable(favoriteEmpty);
						ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
					}
					else {
						SelectFavoriteStopFolder sFF = new SelectFavoriteStopFolder();
						StringBuilder sb = new StringBuilder();
						try {
							if (mNearStop != null) {
								ArrayList<StopInfo> infoList = mNearStop.get(info.name());
								if (infoList ==null || infoList.size()<=0) {
									}
								else {
									
									// This sorts the list held in mNearStop in place, which
									// changes its order for later readers as well.
									Collections.sort(infoList, new Comparator<StopInfo>() {
										@Override
										public int compare(StopInfo lhs, StopInfo rhs) {
											RouteInfo routeInfo1 = ReadBusInfoDB.getRouteInfo(lhs.routeId);
											RouteInfo routeInfo2 = ReadBusInfoDB.getRouteInfo(rhs.routeId);
											if (routeInfo1 != null && routeInfo2 != null) {
												String compare1 = RecentCustomRouteAlias.routeName(routeInfo1.routeId),
														compare2 = RecentCustomRouteAlias.routeName(routeInfo2.routeId);
												return compare1.compareTo(compare2);
											}
											return 0;
										}
									});
									
									HashSet<String> sRouteName = new HashSet();								
									
									for (int i=0; i<infoList.size(); i++) {
										RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(infoList.get(i).routeId);
										if (routeInfo != null) {
											if (sRouteName.contains(RecentCustomRouteAlias.routeName(routeInfo.routeId))) continue;
								            if (routeInfo != null) {
								            	if (!sb.toString().isEmpty())
								            	sb.append("^^");
								            	sb.append(RecentCustomRouteAlias.routeName(routeInfo.routeId));
								            	sRouteName.add(RecentCustomRouteAlias.routeName(routeInfo.routeId));
								            }
										}
										
									}
								}
							}
						}
						catch (Exception e) {

						}
						String optionalValue = sb.toString();
						//位置名稱+位置緯度   經度   位置路線
						sFF.showFavoriteStopFolder(activity, mContext, mLanguage, stopName, 
								info.stopLocationId+"@@"+info.lat()+"@@"+info.log()+"@@"+optionalValue, onAddFavoriteStopNameDismissListener);

					}
					
				}});
			}
			
			else if (!bDisplayRouteOnly) {
				holder.mImgBtnFavorite.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						mClickedFavoriteStopView = v;
						
						StopInfo info = (StopInfo)v.getTag();
						if (info==null)  return;
						
						ImageButton btnAddFavoriteStop = (ImageButton)v;
						
						// Route-level favorites are keyed stopId + ":" + routeId.
						// onAddFavoriteStopDismissListener checks the same format.
						if (favoriteStop.keySet().contains(info.stopId + ":" + info.routeId)) {
							
							favoriteStop.remove(info.stopId + ":" + info.routeId);
							FavoriteStop.remove(info.stopId + ":" + info.routeId);
							FavoriteStop.updateFavoriteStopWidget(mContext);
							Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
							btnAddFavoriteStop.setImageDrawable(favoriteEmpty);
							ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
						}
						else {
							SelectFavoriteStopFolder sFF = new SelectFavoriteStopFolder();
							sFF.showFavoriteStopFolder(activity, mContext, mLanguage, 
									info.stopId + ":" + info.routeId, info.stopLocationId, onAddFavoriteStopDismissListener);

						}
						
					}});
			}
		}
		catch (Exception e) {
			
		}
		
		try {
		holder.mllLinkedLine.setVisibility(View.GONE);
		
		if (( mShowTransferRoute!=null ||
				(
						!bDisplayRouteOnly &&  bShowSeqCircle 
						&&
						Config.bShowGoBackCircleNearStop
						))) {
		
		LinearLayout.LayoutParams nearStopAllParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		nearStopAllParams.setMargins(0, 0, 0, 0);
		holder.mllNearStopAll.setLayoutParams(nearStopAllParams);
		
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins are in dp, scaled by density; 5 dp at density 2 gives 10 px.
        final float scale = mContext.getResources().getDisplayMetrics().density;
        int margin_top = (int) (5 * scale);
        int margin_left = (int) (3 * scale);
        
        if (bBubbleType) {
	        params.setMargins(margin_left, margin_top, 0, margin_top);
        }
        else {
        	params.setMargins(margin_left, margin_top, margin_left, margin_top);	
        }
        holder.mArrivalTime.setLayoutParams(params);
        holder.mArrivalTime.setEms(0);

		LinearLayout.LayoutParams stopNameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (mShowTransferRoute==null || mShowStopLocationMap) {
			stopNameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
			stopNameParams.weight = 2;
		}
		
		
        margin_top = (int) (8 * scale);
        int margin_right = (int) (4 * scale);
        stopNameParams.setMargins(0, margin_top, margin_right, margin_top);
		holder.mllNearStopStopName.setLayoutParams(stopNameParams);
		
		
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootParams.setMargins(0,0,0,0);
		holder.mAdaptor.setPadding(0, 0, 0, 0);
		
		holder.mllLinkedLine.setVisibility(View.VISIBLE);
		
		if (bShowSeqCircle && Config.bShowGoBackCircleNearStop) {
			AdaptorBusStop.setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bSeqCircleFilled,
					holder.mTvRouteTransferIndex, holder.mImgLinkedLine, R.drawable.circlebackgroundplatformempty2small, 
					Config.forceShowGoBackCircleNearStopColor, Config.forceShowGoBackCircleNearStopCircleWidth);
			holder.mImgLinkedLineHorizontal.setVisibility(View.VISIBLE);
			holder.mImgLinkedLineHorizontal.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.verticalline));
			
			if (mShowTransferRoute==null) {
				// goBack "0" gets the outbound label, and every other value gets the return label.
				// A null goBack throws, and the surrounding catch skips the rest of this layout
				// block.
				String goBack = 
						info.goBack.equals("0") ? Translation.translation(mLanguage, "去", "Go") : 
							Translation.translation(mLanguage, "返", "Bk");
				holder.mTvRouteTransferIndex.setText(goBack);
			}
			
			if (Config.forceShowGoBackCircleNearStopBoldFace) {
				holder.mTvRouteTransferIndex.setTypeface(holder.mTvRouteTransferIndex.getTypeface(), Typeface.BOLD);
			}
			
		}
		else {
			
			holder.mImgLinkedLineHorizontal.setVisibility(View.GONE);
			holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linkred));
			// The highlighted circle marks rows whose transferPlatform equals the one passed to
			// setSelectedPlatform. It applies only in transfer mode when the go/back circle is not
			// drawn.
			if (mShowTransferRoute!=null && 
					(selectedPlatform!=null && info.transferPlatform != null && selectedPlatform.equals(info.transferPlatform))) {
				holder.mTvRouteTransferIndex.setBackground(
					activity.getResources().getDrawable(R.drawable.circlebackgroundplatformlightred));
			}
			else 
				holder.mTvRouteTransferIndex.setBackground(
					activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
		}
		}
		}
		catch (Exception e) {
			
		}
		
		if ((Config.bShowHKArrivalTime)) 
			
			holder.mllArrivalTime.setVisibility(View.VISIBLE);

		else if (Config.cityId!=null && Config.cityId.size()>0 && Config.cityId.get(0).equals("hkb")) {
			if (!bDisplayRouteOnly)
				holder.mllArrivalTime.setVisibility(View.GONE);
			else 
				holder.mllArrivalTime.setVisibility(View.VISIBLE);
		}
		else 
			holder.mllArrivalTime.setVisibility(View.VISIBLE);
		
		// A recycled row keeps every visibility and drawable from its previous use. Everything
		// that some branch below turns on is reset here first, including the extra route name that
		// showRouteCompanyName only ever makes visible.
		holder.mArrivalTime.setVisibility(View.VISIBLE);
		
		
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		
		holder.mRouteName.setVisibility(View.VISIBLE);
		holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (mShowTransferRoute != null) {
			holder.mRouteName.setSingleLine(false);
		}
		else {
			holder.mRouteName.setSingleLine(true);
		}
		
		
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		
		holder.mIvExpand.setVisibility(View.GONE);
		holder.mRouteNameHead.setVisibility(View.GONE);
		holder.mRouteNameTail.setVisibility(View.GONE);
		holder.mRouteNameUnit.setVisibility(View.GONE);
		holder.mIvDividerLine.setVisibility(View.GONE);
		try {holder.mTvRouteNameExtra.setVisibility(View.GONE);}catch (Exception e) {}
		
		if (info.routeId.startsWith("sin") || info.routeId.startsWith("ptl")) {
			holder.mRouteName.setSingleLine(false);
		}
		
		if (this.directionPosition.contains(position)) {
			
			holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);
			
			if (bDisplayRouteOnly) {
			rowView.setBackgroundColor(stopBackgroundColor);
			double mDistance = GPSDistance.GetDistance(mLat, mLog, info.lat(), info.log());
			holder.mRouteNameUnit.setVisibility(View.VISIBLE);
			
			if (PrepareDataFacade.isShowStopLocationIdGTFSCity(info.routeId) || info.routeId.startsWith("ptl") || info.routeId.startsWith("sin")
					|| DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId)
					|| info.routeId.startsWith("bar")
					|| info.routeId.startsWith("wil") || info.routeId.startsWith("ire")
					|| PrepareDataFacade.isShowStopLocationIdGTFSCity(info.routeId)) {
				// substring(3) drops the first three characters of stopLocationId, and it throws
				// if the id is shorter than that. Later branches for specific prefixes replace
				// this text.
				holder.mRouteName.setText(info.name() + " #"+info.stopLocationId.substring(3).replace("MTA_", ""));

				if (info.routeId.startsWith("nyc")) {
					holder.mRouteName.setText(info.name().replace("MTA_",""));
				}
				else if (info.routeId.startsWith("ire") || info.routeId.startsWith("wil")) {
					holder.mRouteName.setText(info.stopLocationId.substring(3) + " " + info.name());
				}
				else if (info.routeId.startsWith("bar")) {
					String s = info.stopLocationId.substring(3);
					// Only the part after the first dot is shown. For example, "bar12.345" becomes
					// "12.345" and then "345". If there is no dot, the whole remainder is shown.
					String[] parts = s.split("\\.");
					if (parts.length >= 2)
						s = parts[1];
					holder.mRouteName.setText(info.name() + " #"+s);
				}
				else if (PrepareDataFacade.isShowStopLocationIdGTFSCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId)) {
					String k = info.stopLocationId.substring(3);
					// When the id is found in londonLaptIdStopId, the mapped value is shown
					// instead. The id goes on its own line, so the single-line mode and ellipsis
					// are switched off.
					String temp = (String) ReadBusInfoDB.londonLaptIdStopId.get(k);
					if (temp != null)
						k = temp;
					k = "\n#"+k;
					String id = Config.bShowLocationId ? k : "";
						holder.mRouteName.setText(info.name() + id);
					
					holder.mRouteName.setSingleLine(false);
					holder.mRouteName.setEllipsize(null);
				}
			}
			else {
				holder.mRouteName.setText(info.name().replace("MTA_", ""));
			}

			holder.mRouteNameUnit.setText(
					ShowDetailInfo.resolveDisplayUnit(mLanguage, mDistance));
			holder.mRouteNameUnit.setVisibility(View.VISIBLE);
			holder.mRouteName.setTextColor(stopTextColor);
			holder.mRouteName.setBackgroundColor(stopBackgroundColor);
			holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, 0, 0);
			holder.mArrivalTime.setVisibility(View.GONE);
			holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
			holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
			
			
			String stopName = "STOPNAME:"+info.name() + ":"+mLanguage;
			if (favoriteStop.keySet().contains(stopName)) {
				Drawable favorite = activity.getResources().getDrawable(R.drawable.favorite48);
				holder.mImgBtnFavorite.setImageDrawable(favorite);
			
			}
			else {
				Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				holder.mImgBtnFavorite.setImageDrawable(favoriteEmpty);
			}
			}
			else {
				rowView.setBackgroundColor(stopBackgroundColor);
				holder.mRouteName.setBackgroundColor(stopBackgroundColor);
				holder.mRouteName.setTextColor(stopTextColor);
				holder.mRouteName.setText("");
				double mDistance = GPSDistance.GetDistance(mLat, mLog, info.lat(), info.log());
				holder.mArrivalTime.setText(info.name()+ "(" + ShowDetailInfo.resolveDisplayUnit(mLanguage, mDistance)+")");
				holder.mArrivalTime.setTextColor(stopTextColor);
				
				Drawable trianglePointerBackGround = activity.getResources().getDrawable(R.drawable.selectorbusdirection);
				holder.mArrivalTime.setBackground(trianglePointerBackGround);
				// Header rows set a fixed width of 800 px here. Route rows set 235 further down,
				// and both widths must stay, because a recycled view carries over whichever width
				// was set last.
				holder.mArrivalTime.setWidth(800);
				holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop, 0, R.drawable.map32, 0);
				
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
			}
			
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			holder.mRouteNameUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		}
		
		else {
			
			
		if (bDisplayRouteOnly) {
			
			holder.mRouteName.setTextColor(routeTextColor);
			
			rowView.setBackgroundColor(routeBackgroundColor);
			holder.mRouteName.setBackgroundColor(routeBackgroundColor);
			
			holder.mRouteName.setText(info.stopId);
			holder.mRouteName.setSingleLine(false);
			holder.mRouteName.setEllipsize(null);
			
			holder.mArrivalTime.setVisibility(View.GONE);
			holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
			
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			
		}
		else {

			if (!bBubbleType && !bExtraStyle) {

				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);

				RelativeLayout.LayoutParams params;
				
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// Transfer mode adds 3 dp above and below, and near-stop mode uses no vertical
				// margin.
				if (mShowTransferRoute != null)
					params.setMargins(toPixel(3), toPixel(3), toPixel(6), toPixel(3));
				else 
					params.setMargins(toPixel(3), 0, toPixel(6), 0);
		        holder.mArrivalTime.setLayoutParams(params);
			}
			
			holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
			
			if (favoriteStop.keySet().contains(info.stopId + ":"+info.routeId)) {
				Drawable favorite = activity.getResources().getDrawable(R.drawable.favorite48);
				holder.mImgBtnFavorite.setImageDrawable(favorite);
			}
			else {
				Drawable favoriteEmpty = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				holder.mImgBtnFavorite.setImageDrawable(favoriteEmpty);
			}
			
			holder.mRouteName.setSingleLine(false);
			holder.mRouteName.setEllipsize(TextUtils.TruncateAt.END);
			holder.mRouteName.setTextColor(Color.BLACK);
			if (StopNameColor != null)
				holder.mRouteName.setTextColor(StopNameColor);
			else 
				holder.mRouteName.setTextColor(Color.BLACK);

			// The white background is forced only when the current style is not in the custom
			// style group. Custom styles keep the color set elsewhere.
			if (mRecentFontIndex/3 != RecentFontSize.customIndex/3) {
				rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			
			holder.mRouteName.setSingleLine(true);
			
			holder.mRouteNameHead.setVisibility(View.VISIBLE);
			
			boolean bShowSpace = ShowDetailInfo.formatRouteColor(holder.mRouteNameHead, info.routeId);
			String space = bShowSpace ? " " :"";
			holder.mRouteNameHead.setTypeface(holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
			holder.mRouteNameHead.setText(space+RecentCustomRouteAlias.routeName(info.routeId)+" ");
			
			if (info.routeId.startsWith("hk")) {

				holder.mRouteName.setText(
					ShowDetailInfo.getRouteDestination(info));
			}
			else {
			holder.mRouteName.setText(
					ShowDetailInfo.getRouteDestinationFinal(info));
			}
			
			showRouteCompanyName(holder, info);
			
			try{
			if (info.routeId.startsWith("hk")) {
				holder.mRouteNameTail.setVisibility(View.VISIBLE);
				holder.mRouteNameTail.setTextColor(Color.parseColor(Config.HKCityNameColor));
				
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(info.routeId);

				if (mLanguage.toLowerCase().contains("en"))
					holder.mRouteNameTail.setText(routeInfo.companyNameEn);
				else 
					holder.mRouteNameTail.setText(routeInfo.companyName);
				AdaptorArrivalBus.showHKCTBKMBCompName(mLanguage, holder.mRouteNameTail, info);
			}
			if (info.routeId.startsWith("sin")) {
				holder.mRouteNameTail.setVisibility(View.VISIBLE);
				holder.mRouteNameTail.setTextColor(Color.parseColor("#999999"));
				String tail = info.stopLocationId.substring(3);
				holder.mRouteNameTail.setText(tail);
			}} catch (Exception e) {

			}
			
			Drawable background = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 
					info.estimateTime, RecentFontSize.getBackgroundDrawableNearestArrivalAndNearestStop(mRecentFontIndex/3));

			Integer arrivalTimeColor = RecentFontSize.getArrivalTimeColorNearestArrivalAndNearestStop(mRecentFontIndex, info.estimateTime);
			if (arrivalTimeColor == null) {
				arrivalTimeColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(info.estimateTime);
			}
			
			if (bExtraStyle) {
				
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
				holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
				
				holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
				
				holder.mArrivalTimeTvLineMain.setTextColor(arrivalTimeColor);
				holder.mArrivalTimeTvLineSub.setTextColor(arrivalTimeColor);
				
				
				holder.mArrivalTimeVerticalLine.setBackgroundDrawable(
						activity.getResources().getDrawable(
								R.drawable.linklineverticallong));
			}
			
			else 
			holder.mArrivalTime.setTextColor(arrivalTimeColor);

			// background
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setBackground(background);
				
				holder.mArrivalTimeTvLineMain.setTextColor(arrivalTimeColor);
				holder.mArrivalTimeTvLineSub.setTextColor(arrivalTimeColor);
			}
			
			else {
				holder.mArrivalTime.setBackground(background);
				if (bBubbleType) {
				Drawable TrianglePointerBackground = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 
						info.estimateTime, TrianglePointerType);

				if (TrianglePointerBackground == null) {
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.INVISIBLE);
				}
				else
					holder.mArrivalTimeImgTriangleSrc.setImageDrawable(TrianglePointerBackground);
				}
				}
			
			if ((PrepareDataHelper.isLOSGroupCity(info.routeId) || info.routeId.startsWith("sin")
					|| PrepareDataHelper.isNYCGroupCity(info.routeId)
					|| info.routeId.startsWith("bru")
					|| DownloadEstimateTime.isCTAGroupCity(info.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(info.routeId)
					|| info.routeId.startsWith("bar")
					|| info.routeId.startsWith("lot")
					)) {
				
				
				// For CTA and OCT routes with no estimate, the first time field from platform is
				// shown instead of the status text.
				if (info.estimateTime == -98 && info.platform!=null && !info.platform.isEmpty() 
						&& (DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId))) {
					if (fTimeDigitFontSize != null) {
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								fTimeDigitFontSize);
					}
					if (bExtraStyle) {
					// This keeps the first five characters of the first "@@" field; for example,
					// "14:35:00@@x" shows "14:35". The field must be at least five characters
					// long, or substring throws.
					holder.mArrivalTimeTvLineMain.setText(info.platform.split("@@")[0].substring(0, 5));
					}
					else
					holder.mArrivalTime.setText(info.platform.split("@@")[0].substring(0, 5));
				}
				else {
					
				if (bExtraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
								info.estimateTime, DownloadEstimateTime.downloadQueueId(info), fCircleDigitFontSize, ArrivalTimeText);
				else
					holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info)));
				}
			}
				
			else if ((info.routeId.startsWith("ire") || info.routeId.startsWith("wil")) && !(info.platform==null || info.platform.isEmpty()) ) {
				if (bExtraStyle) {
					// "ire" and "wil" rows show the second "@@" field of platform. The platform
					// must contain at least one "@@", or indexing [1] throws.
					holder.mArrivalTimeTvLineMain.setText(info.platform.split("@@")[1]);
				}
				else {
					holder.mArrivalTime.setText(info.platform.split("@@")[1]);
				}
			}
			
			else {
				// For GTFS cities with no estimate, the first "@@" field of platform is shown as
				// the time.
				if (info.estimateTime == -98 && info.platform!=null && DownloadEstimateTime.isSupportedGFTSCity(info.routeId)) {
					if (fTimeDigitFontSize != null) {
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								fTimeDigitFontSize);
					}
					if (bExtraStyle) { 
						holder.mArrivalTimeTvLineMain.setText(
								info.platform.split("@@")[0]);
					}
					else {
						holder.mArrivalTime.setText(
								info.platform.split("@@")[0]);	
					}
				}
				else if (info.estimateTime == -98) {
					// HK rows with no estimate show "-". Other rows show platform as it is, in the
					// time digit font when one is set.
					if (info.routeId.startsWith("hk")) {
						holder.mArrivalTime.setText("-");
						holder.mArrivalTimeTvLineMain.setText("-");
					}
					else {
						
					if (fTimeDigitFontSize != null) {
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								fTimeDigitFontSize);
					}
					
					if (bExtraStyle) {
						holder.mArrivalTimeTvLineMain.setText(info.platform);
					}
					else {
						holder.mArrivalTime.setText(info.platform);	
					}
					}
				}
				else if (info.routeId.startsWith("ptl"))
					if (bExtraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
								info.estimateTime, DownloadEstimateTime.downloadQueueId(info), fCircleDigitFontSize, ArrivalTimeText);
					else
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(info.estimateTime, DownloadEstimateTime.downloadQueueId(info)));
				else 
					if (bExtraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub,
								info.estimateTime, info.routeId, fCircleDigitFontSize, ArrivalTimeText);
					else
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(info.estimateTime, info.routeId));

			}
			// This resets the width and compound drawables that a header row may have left on this
			// recycled view.
			holder.mArrivalTime.setWidth(235);
			holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			// HK routes without realtime data always show "-". This must come after the branches
			// above so that it overrides any text they set.
			if (info.routeId.startsWith("hk") && !PrepareDataFacade.isHKRealtimeRoute(info.routeId)) {
				holder.mArrivalTime.setText("-");
				holder.mArrivalTimeTvLineMain.setText("-");
				holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
			}
			
			// Rows for these prefixes never show the platform line. The empty block is what keeps
			// mPlatform hidden for them.
			if (info.routeId.startsWith("kee") || info.routeId.startsWith("htp") || info.routeId.startsWith("tmr")
					|| info.routeId.startsWith("klr")
					|| info.routeId.startsWith("tcr")
					|| info.routeId.startsWith("tam")
					|| info.routeId.startsWith("kmr")
					|| info.routeId.startsWith("hkr")
					|| info.routeId.startsWith("hkl")
					|| info.routeId.startsWith("hkm")
					|| info.routeId.startsWith("hkb")
					|| info.routeId.startsWith("hkg")
					|| info.routeId.startsWith("hkt")
					|| info.routeId.startsWith("hkf")

					|| info.routeId.startsWith("wil")|| info.routeId.startsWith("ire")
					|| info.routeId.startsWith("tpe") || info.routeId.startsWith("ntp") || info.routeId.startsWith("tao") || info.routeId.startsWith("tai")|| info.routeId.startsWith("hua")
					|| info.routeId.startsWith("yil")|| info.routeId.startsWith("nan")|| info.routeId.startsWith("chc")|| info.routeId.startsWith("cyc")
					|| info.routeId.startsWith("cyi")|| info.routeId.startsWith("yun")|| info.routeId.startsWith("mia")|| info.routeId.startsWith("hsn")|| info.routeId.startsWith("hsc")
					|| info.routeId.startsWith("pin")|| info.routeId.startsWith("pen")|| info.routeId.startsWith("tch")|| info.routeId.startsWith("ksn")|| info.routeId.startsWith("tan")
					|| info.routeId.startsWith("kin")|| info.routeId.startsWith("int")
					
					|| PrepareDataHelper.isLOSGroupCity(info.routeId)
					|| info.routeId.startsWith("lot")
					
					|| PrepareDataHelper.isNYCGroupCity(info.routeId)

					|| info.routeId.startsWith("ptl")|| info.routeId.startsWith("sin") 
					|| info.routeId.startsWith("bru")

					|| DownloadEstimateTime.isCTAGroupCity(info.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(info.routeId)

					|| info.routeId.startsWith("bar")
			) {
				
			}
			else if (info.platform!=null && !info.platform.isEmpty()) {
				
				holder.mPlatform.setVisibility(View.VISIBLE);

				holder.mPlatform.setText(
						info.platform);
			}
			
			
			// For GTFS-supported routes the platform text is hidden, even when the branch above
			// has just shown it.
			if (DownloadEstimateTime.isSupportedGFTSCity(info.routeId)) {
				holder.mPlatform.setVisibility(View.GONE);
			}
			
			if (Config.bDisplaySmallFont && !
					(DownloadEstimateTime.isCTAGroupCity(info.routeId) ||
					DownloadEstimateTime.isOCTGroupCity(info.routeId) ||
					info.routeId.startsWith("ptl") || info.routeId.startsWith("sin") || info.routeId.startsWith("lon")
					)			
					) {
				
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			}
			else {
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
				holder.mRouteNameHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			}
		}
			
			boolean bAdditionalMsgSquareBracket = ((info.routeId.startsWith("syd"))
					|| (info.routeId.startsWith("bar")) 
					|| (DownloadEstimateTime.isSupportedGFTSCity(info.routeId))
					|| (info.routeId.startsWith("hk")) 
					
					|| (info.routeId.startsWith("bru"))
					|| (!info.routeId.startsWith("sin") && info.routeId.startsWith("sin"))
					);
			
			
			// The extra message is shown only when platform has text. HK routes go through
			// removehkbr, most other routes show platform as HTML, and syd, bar and GTFS routes
			// first have their arrival-time markup removed by removebrArrivalTime.
			if (bAdditionalMsgSquareBracket && (info.platform!=null && !info.platform.isEmpty())) {
				
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				
				if (info.routeId.startsWith("hk")) {
					
					holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
					
					String s = removehkbr(info.platform);

					holder.mAdditionalMsg.setText(
							Html.fromHtml(
							s)
							);
				}
				
				else if (!(info.routeId.startsWith("syd") || (info.routeId.startsWith("bar")) || 
						DownloadEstimateTime.isSupportedGFTSCity(info.routeId))) {
					holder.mAdditionalMsg.setText(Html.fromHtml(
							info.platform)
							);
				}
				
				else {
					holder.mAdditionalMsg.setText(
							Html.fromHtml(
							ShowDetailInfo.removebrArrivalTime(info.platform))
							);
				}
			}
			
			if (info.routeId.startsWith("sin") && info.plateNum!=null && !info.plateNum.isEmpty()) {
				int estimateTime = info.estimateTime;
			}
			
			if (mShowTransferRoute != null && info.transferPlatform != null) {
				holder.mTvRouteTransferIndex.setText(
						info.transferPlatform);
			}
			}

		//reset next bus info
		holder.mLlNextBusInfo.setVisibility(LinearLayout.GONE);
		
		if (!bDisplayRouteOnly) {
			try {
			if (dividerPosition.contains(position))
				holder.mIvDividerLine.setVisibility(View.VISIBLE);
			}catch (Exception e) {
				
			}
			String[] ss = AdaptorBusStop.getNextBusInfo(info.plateNum);
			
			try {
			// When the plate data has no next-bus time, the map is looked up by routeId and then
			// stopId. A route missing from the map throws, and the catch leaves ss unchanged.
			if (ss[1] == null && mStopIdNextBusTimeMap != null) {
				String temp2 = mStopIdNextBusTimeMap.get(info.routeId).get(info.stopId);
				if (temp2 != null) {
					ss[0] = "";
					ss[1] = temp2;
				}
			}} catch (Exception e) {
				
			}
			String plate = ss[0], time = ss[1];
			
			boolean bCityTaiwan = RouteStopActivity.isTaiwanCity(info.routeId);
			
			// Outside Taiwan, the next-bus time is hidden unless next-bus display is enabled in
			// both Config and the user setting. "sin" and LOS-group routes are exempt from this
			// check.
			if (!bCityTaiwan
					&& ((Config.showNextBus.equals("0")) || !mShowNextBusFlag)
					&& !info.routeId.startsWith("sin")
					&& !PrepareDataHelper.isLOSGroupCity(info.routeId)) time = null;
			
			if (DownloadEstimateTime.isSupportedGFTSCity(info.routeId)) time = null;
			
			if (bCityTaiwan && !Config.bShowNextBusTimeOnArrivalBus) {
				time = null;
			}
			
			if (time != null && !time.isEmpty()) {
				// The expected format is "time@plate@@time@plate". At most two entries are read,
				// and an entry without an "@" separator is skipped, which leaves its slot as "".
				String[] timePlate = time.split("@@");

				boolean bFullName = !bCityTaiwan;

				String temp1="",temp2="";
				for (int i=0;i<2 && i<timePlate.length; i++) {
					String[] temp = timePlate[i].split("@");
					if (temp.length<2)continue;
					if (i==0) { 
						temp1 = AdaptorBusStop.formatNextBusString(mLanguage, temp[0], temp[1], bFullName);
					}
					else {
						temp2 = AdaptorBusStop.formatNextBusString(mLanguage, temp[0], temp[1], bFullName);
					}
					
				}

				holder.mLlNextBusInfo.setVisibility(LinearLayout.VISIBLE);
				holder.mTvNextBusInfo1.setText(
						Html.fromHtml(
						Config.nextBusTimeBigStart
						+ temp1+"&nbsp;&nbsp;&nbsp;"+temp2
						+Config.nextBusTimeBigEnd));
				holder.mTvNextBusInfo2.setVisibility(View.GONE);
			}
			
			try {
				if ((DownloadEstimateTime.isOCTGroupCity(info.routeId) || 
						DownloadEstimateTime.isCTAGroupCity(info.routeId))) {
					if ((info.platform!=null && !info.platform.isEmpty())) {
						// The first HTML comment in platform, for example "<!-- Next 5 min -->",
						// is shown as the next-bus line. It replaces any next-bus text set above.
						Pattern pattern = Pattern.compile("<!-- (.*?) -->");
						Matcher matcher = pattern.matcher(info.platform);
						if (matcher.find())
			            {
			                String comment = matcher.group(1);
			                holder.mLlNextBusInfo.setVisibility(LinearLayout.VISIBLE);
							holder.mTvNextBusInfo1.setText(
									Html.fromHtml(
											comment));
							holder.mTvNextBusInfo2.setVisibility(View.GONE);
			            }
					}
				}
			}catch (Exception e) {
			}
		}
		
		// The click handlers and dismiss listeners read the row's StopInfo from this tag. It is
		// set on every bind so a recycled button always points at its current row.
		holder.mImgBtnFavorite.setTag(info);

		return rowView;
	}
	
	View mClickedFavoriteStopView;
	
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try { 
				try {
					
				favoriteStop = FavoriteStop.readFavoriteStop();
				
				View v = mClickedFavoriteStopView;
				ImageButton btnAddFavoriteStop = (ImageButton)v;
				
				StopInfo info = (StopInfo)v.getTag();
				
				// Favorites are re-read from storage because the folder dialog may have saved the
				// entry. The button then shows the stored state rather than the tapped one.
				Drawable favoriteStopPic;
				if (favoriteStop.keySet().contains(info.stopId + ":" + info.routeId)) {
					favoriteStopPic = activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else {
					favoriteStopPic = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				btnAddFavoriteStop.setImageDrawable(favoriteStopPic);

				} catch (Exception e) {}
			}catch (Exception e) {}
		}
	};
	
	DialogInterface.OnDismissListener onAddFavoriteStopNameDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
					
				favoriteStop = FavoriteStop.readFavoriteStop();
				
				View v = mClickedFavoriteStopView;
				ImageButton btnAddFavoriteStop = (ImageButton)v;
				
				StopInfo info = (StopInfo)v.getTag();
				
				Drawable favoriteStopPic;
				// This must match the "STOPNAME:" key built in the header click handler, including
				// mLanguage.
				String stopName = "STOPNAME:"+info.name() + ":"+mLanguage;
				if (favoriteStop.keySet().contains(stopName)) {
					favoriteStopPic = activity.getResources().getDrawable(R.drawable.favorite48);
				}
				else {
					favoriteStopPic = activity.getResources().getDrawable(R.drawable.favoriteempty48);
				}
				btnAddFavoriteStop.setImageDrawable(favoriteStopPic);

			
			}catch (Exception e) {}
		}
	};
	
	/**
	 * This only ever makes the extra route name visible. Hiding it for a recycled row relies on
	 * the reset in getView.
	 */
	public void showRouteCompanyName(ViewHolder holder, StopInfo info) {
		try {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(info.routeId);
		if (routeInfo == null)
			return;
		String extraName = AdaptorSearchRouteList.getRouteNameExtra(mLanguage, routeInfo);
		if (extraName != null && !extraName.isEmpty()) {
			extraName = "<font color=\"#3388dd\">"+extraName+"</font>";
			holder.mTvRouteNameExtra.setText(Html.fromHtml(extraName));
			holder.mTvRouteNameExtra.setVisibility(View.VISIBLE);
		}
		}
		catch (Exception e) {}
	}
	
	public HashMap<String, HashMap<String, String>> mStopIdNextBusTimeMap = null;
	/**
	 * Only the reference is stored. Rows already bound show the new times only after they are
	 * rebound.
	 */
	public void setStopIdNextBusTimeMap(HashMap<String, HashMap<String, String>> mStopIdNextBusTimeMap) {
		this.mStopIdNextBusTimeMap = mStopIdNextBusTimeMap;
	}
	
	/**
	 * This caches the row's views so that recycled rows skip findViewById. Every field is set in
	 * every bind, because recycled rows keep the previous values.
	 */
	private class ViewHolder {
		LinearLayout mAdaptor;
		TextView mArrivalTime;	
		TextView mRouteNameHead;
		TextView mRouteNameTail;
		
		RelativeLayout mArrivalTimeTvLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		ImageView mArrivalTimeVerticalLine;
		
		ImageView mArrivalTimeImgTriangleSrc;
		TextView mPlatform;

		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;		
		
		TextView mAdditionalMsg;
		
		TextView mRouteName;
		TextView mRouteNameUnit;
		ImageButton mImgBtnFavorite;
		
		ImageView mIvExpand;
		RelativeLayout mllArrivalTime;
		
		LinearLayout mllNearStopAll;
		LinearLayout mllLinkedLine;
		ImageView mImgLinkedLine;
		ImageView mImgLinkedLineHorizontal;
		TextView mTvRouteTransferIndex;
		LinearLayout mllNearStopStopName;

		TextView mTvRouteNameExtra;
		
		ImageView mIvDividerLine;
	}
	
	/**
	 * With bHKSmallCompName set, the text between ", " and ")" is made smaller; for example, ",
	 * KMB)" becomes ",<small><small>KMB</small></small>)". With bHKVerticalEstimateTime set, each
	 * &nbsp; becomes a line break. Both replacements can apply.
	 */
	public static String removehkbr(String k1) {
		String k = k1;
		try {
		if(Config.bHKSmallCompName)
			k = k1.replaceAll(", (.*?)\\)",",<small><small>$1</small></small>)");
		if(Config.bHKVerticalEstimateTime)
			k = k.replace("&nbsp;", "<br>");} catch (Exception e) {
		}
		return k;
	}
	
}
