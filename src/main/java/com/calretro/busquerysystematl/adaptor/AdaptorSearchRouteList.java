package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Adapter for the route search list. routeNameListIn holds every route passed in, and
 * routeNameList is the list actually shown, rebuilt by updateFilterOutRoute and
 * sortByCityIdOrCompanyName. Routes come first, then "NOSERVICE" rows, then "STOPID" rows; getView
 * draws each row according to its routeId.
 */
public class AdaptorSearchRouteList extends BaseAdapter {
	Activity activity;
	public ArrayList<RouteInfo> routeNameList;
	View mClickedFavoriteRouteView;
	Context mContext;
	int mRecentFontIndex = 0;
	ArrayList<RouteInfo> routeNameListIn;
	boolean bShowCompanyName = false;
	HashSet<String> stopNameList;
	
	HashSet<String> noServiceRouteName;
	
	HashMap<String, String> favoriteStop;
	String mLanguage;
	String selectedCityId = null;
	/** Weekday daySection name*/
	static String[] weekdayNameZh = {"日", "一", "二", "三", "四", "五", "六", "日/公眾假期"};
	/**
	 * Index 7 is the Sunday that getWeekdayName prints. Both arrays need 8 entries because the
	 * loop reads up to index 7.
	 */
	static String[] weekdayNameEn = {"Sun/Holiday", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun/Holiday"};

	public AdaptorSearchRouteList(Context context, Activity activity,
			ArrayList<RouteInfo> routeNameList, HashSet<String> stopNameList, HashSet<String> noServiceRouteName, String lang,
			HashSet<String> filterOutRoute) {
		super();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		mLanguage = lang;
		this.activity = activity;
		mContext = context;
		favoriteStop = FavoriteStop.readFavoriteStop();
		// The caller's list is kept by reference, and every rebuild starts from it.
		this.routeNameListIn = routeNameList;
		this.stopNameList = stopNameList;
		this.noServiceRouteName = noServiceRouteName;
		selectedCityId = null;
		
		// getView reads the aliases through RecentCustomRouteAlias.routeName.
		RecentCustomRouteColor.readRouteColor();
		RecentCustomRouteAlias.readRouteAlias();
		
		
		// The constructor always excludes the groups in filterOutRoute.
		updateFilterOutRoute(filterOutRoute, false);
	}
	public void setStopNameList(HashSet<String> stopNameList)
	{
		this.stopNameList = stopNameList;
	}
	
	/**
	 * With an empty filter, every route is copied, including ids of three characters or fewer.
	 * With a non-empty filter, only ids longer than three characters can be kept. The "hkb" branch
	 * ignores bIncludeOnly. Any exception ends the rebuild and leaves the list built so far.
	 */
	public void updateFilterOutRoute(HashSet<String> filterOutRoute, boolean bIncludeOnly)
	{
		try
		{
			// Firstly filter route
			routeNameList = new ArrayList<RouteInfo>();
			boolean bShowAgencyIdCity = Config.isShowFilterAgencyIdCity();
			if (filterOutRoute.size() > 0)
			{
				for (int i = 0; i < routeNameListIn.size(); i ++)
				{
					RouteInfo t = routeNameListIn.get(i);
					// substring(0, 3) below needs at least three characters.
					if (t.routeId.length() > 3)
					{
						if (Config.cityId.get(0).equals("hkb"))
						{
							String agencyIdCityList[] = t.companyNameEn.split("/");
							int noOfMatch = 0;
							for (int j = 0; j < agencyIdCityList.length; j ++)
							{
								Iterator<String> iterator = filterOutRoute.iterator();
								while (iterator.hasNext()) {
									String agencyId = iterator.next();
									if (agencyId.equals(agencyIdCityList[j])) noOfMatch ++;
								}
							}
							// Each company in companyNameEn that is in the filter counts once, and
							// the route is hidden only when every company matches. With filter
							// {A}: "A/B" gives 1 of 2 and is kept, while "A/A" gives 2 of 2 and is
							// hidden.
							if (noOfMatch >= agencyIdCityList.length)
							{
								continue;
							}
						}
						else
						{
							// The group key is the first three characters of routeId, or agencyId
							// when that setting is on.
							String curCity = t.routeId.substring(0, 3);
							// Show agencyId first
							if (bShowAgencyIdCity) curCity = t.agencyId;
							
							if (bIncludeOnly)
							{
								if (!filterOutRoute.contains(curCity)) continue;
							}
							else
							{							
								if (filterOutRoute.contains(curCity)) continue;
							}
						}
						routeNameList.add(t);
					}
				}
			}
			else
			{
				routeNameList.addAll(routeNameListIn);
			}
			// No-service rows are added after filtering, so the filter never removes them. They
			// follow the HashSet's order.
			if (noServiceRouteName.size() > 0)
			{
				Iterator<String> iterator = noServiceRouteName.iterator();
				while (iterator.hasNext()) {
					String noServiceRoute = iterator.next();
					RouteInfo f = new RouteInfo("NOSERVICE", noServiceRoute, "", "", "", "", "", null, null);
					routeNameList.add(f);
				}
			}
			if (stopNameList.size() > 0)
			{
				ArrayList<String> t = new ArrayList<String>();
				t.addAll(stopNameList);
				// Sort case insensitive
				Collections.sort(t, new Comparator<String>()
				{
					public int compare(String lhs, String rhs) {
						return lhs.toLowerCase().compareTo(rhs.toLowerCase());
					}
				});
				for (int i = 0; i < t.size(); i ++)
				{
					RouteInfo f = new RouteInfo("STOPID", t.get(i), "", "", "", "", "", null, null);
					routeNameList.add(f);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * With bCompareRouteShortName set, the row with the shorter shortName comes first, and rows of
	 * equal length fall back to name. Otherwise name is compared as text, so "10" sorts before
	 * "9".
	 */
	public int sortRouteName(RouteInfo lhs, RouteInfo rhs)
	{
		// Short route compare
		if (Config.bCompareRouteShortName)
		{
			String s1 = lhs.shortName;
			String s2 = rhs.shortName;
			
			// A,B,C..
			int l1 = s1.length();
			int l2 = s2.length();
			if (l1 == l2)
			{
				return  lhs.name.compareTo(rhs.name);
			}
			else
			{
				return l1 < l2?-1 :1;
			}
			
		}
		else
		{
			return lhs.name.compareTo(rhs.name);
		}
	}
	
	/**
	 * Returns the index of the first row in the current list whose group key matches. The key is
	 * chosen in the same order as in the sort: company name, then agencyId, then the first three
	 * characters of routeId.
	 */
	public int setSelectedCityId(String agencyId)
	{
		selectedCityId = agencyId;
		if (selectedCityId != null)
		{
			boolean bCompanyName = Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0));
			boolean bAgencyIdCity = Config.isShowFilterAgencyIdCity();
			for (int i = 0; i < routeNameList.size(); i ++)
			{
				RouteInfo t = routeNameList.get(i);
				if (bCompanyName)
				{
					if (t.getCompanyName().equals(agencyId))
					{
						return i;
					}
				}
				else if (bAgencyIdCity)
				{
					if (t.agencyId.equals(agencyId))
					{
						return i;
					}
				}					
				else if (t.routeId.substring(0, 3).equals(agencyId))
				{
					return i;
				}
			}
		}
		// When the id is null or nothing matches, the selection is cleared so no city label is
		// highlighted, and the list scrolls to 0.
		selectedCityId = null;
		return 0;
	}
	
	/**
	 * A non-null agencyIdToShow keeps only that group and ignores filterOutRoute. A null one
	 * applies filterOutRoute as an exclusion, and with both null every route is kept. Routes are
	 * sorted before the marker rows are appended.
	 */
	public void sortByCityIdOrCompanyName(String agencyIdToShow, HashSet<String> filterOutRoute)
	{
		try
		{
			routeNameList = new ArrayList<RouteInfo>();
			boolean bCompanyName = Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0));
			boolean bAgencyIdCity = Config.isShowFilterAgencyIdCity();
			if (agencyIdToShow != null)
			{
				for (int i = 0; i < routeNameListIn.size(); i ++)
				{
					RouteInfo t = routeNameListIn.get(i);
					if (bCompanyName && t.getCompanyName().equals(agencyIdToShow))
					{
						routeNameList.add(t);
					}
					else if (!bCompanyName && bAgencyIdCity && t.agencyId.equals(agencyIdToShow))
					{
						routeNameList.add(t);
					}
					else if (!bAgencyIdCity && !bCompanyName && t.routeId.substring(0, 3).equals(agencyIdToShow))
					{
						routeNameList.add(t);
					}
				}
			}
			else if (filterOutRoute != null)
			{
				Iterator<RouteInfo> iterator = routeNameListIn.iterator();
				while (iterator.hasNext()) {					
					RouteInfo t = iterator.next();
					if (Config.cityId.get(0).equals("hkb"))
					{
						String agencyIdCityList[] = t.companyNameEn.split("/");
						int noOfMatch = 0;
						for (int i = 0; i < agencyIdCityList.length; i ++)
						{
							Iterator<String> iterator2 = filterOutRoute.iterator();
							while (iterator2.hasNext()) {
								String agencyId = iterator2.next();
								if (agencyId.equals(agencyIdCityList[i])) noOfMatch ++;
							}
						}
						if (noOfMatch >= agencyIdCityList.length)
						{
							continue;
						}
					}
					else
					{
						String curCity = t.routeId.substring(0, 3); 
						// Show agencyId first
						if (bAgencyIdCity) curCity = t.agencyId;
						if (filterOutRoute.contains(curCity)) continue;
					}
					routeNameList.add(t);
				}
			}
			else
			{
				routeNameList.addAll(routeNameListIn);
			}
			// Rows are ordered first by group key, where company names and city prefixes are
			// mapped to index strings, and then by name.
			Collections.sort(routeNameList, new Comparator<RouteInfo>()
			{
	            @Override
	            public int compare(RouteInfo lhs, RouteInfo rhs)
	            {
	            	try
	            	{
		            	// -1 – less than, 1 – greater than, 0 – equal
		            	String lhsCityId;
		            	String rhsCityId;
		            	if (bCompanyName)
		            	{
		            		String lhsAgencyIdCity = lhs.getCompanyName();
		            		String rhsAgencyIdCity = rhs.getCompanyName();
		            		lhsCityId = (String) ReadBusInfoDB.companyNameSetIndexMap.get(lhsAgencyIdCity);
		            		rhsCityId = (String) ReadBusInfoDB.companyNameSetIndexMap.get(rhsAgencyIdCity);
		            	}
		            	else if (bAgencyIdCity)
		            	{
		            		lhsCityId = lhs.agencyId;
		            		rhsCityId = rhs.agencyId;
		            	}
		            	else
		            	{
		            		lhsCityId = lhs.routeId.substring(0, 3);
		            		rhsCityId = rhs.routeId.substring(0, 3);
		            		// Change cityId to index to sort
		            		lhsCityId = Config.cityIdIndexMap.get(lhsCityId);
		            		rhsCityId = Config.cityIdIndexMap.get(rhsCityId);
		            	}
		            	// If either key is null, for example because the company or city is
		            	// missing from the index map, the group step is skipped and the rows
		            	// compare by name alone.
		            	if ((lhsCityId != null) &&
		            		(rhsCityId != null) &&
		            		!lhsCityId.equals(rhsCityId))
		            	{
		            		return lhsCityId.compareTo(rhsCityId);
		            	}
		                else if (lhs.name.equals(rhs.name))
		                {
		                	// Rows with the same name are ordered by longName when both have one;
		                	// otherwise they count as equal.
		                	if (lhs.longName != null && rhs.longName != null)
	            			{
	            				return lhs.longName.compareTo(rhs.longName);
	            			}
		                	return 0;
		                }
		                else
		                {
		                	return sortRouteName(lhs, rhs);
		                }
	            	} catch(Exception e) {}
	            	// Any exception while comparing makes the two rows count as equal.
	            	return 0;
	            }
	        });
			
			
			if (noServiceRouteName.size() > 0)
			{
				Iterator<String> iterator = noServiceRouteName.iterator();
				while (iterator.hasNext()) {
					String noServiceRoute = iterator.next();
					RouteInfo f = new RouteInfo("NOSERVICE", noServiceRoute, "", "", "", "", "", null, null);
					routeNameList.add(f);
				}
			}
			
			if (stopNameList.size() > 0)
			{
				ArrayList<String> t = new ArrayList<String>();
				t.addAll(stopNameList);
				// Sort case insensitive
				Collections.sort(t, new Comparator<String>()
				{
					public int compare(String lhs, String rhs) {
						return lhs.toLowerCase().compareTo(rhs.toLowerCase());
					}
				});
				for (int i = 0; i < t.size(); i ++)
				{
					RouteInfo f = new RouteInfo("STOPID", t.get(i), "", "", "", "", "", null, null);
					routeNameList.add(f);
				}
			}
		}catch(Exception e){}
	}
	
	public void setFontSize()
	{
		mRecentFontIndex = RecentFontSize.getFontIndex();
	}

	@Override
	public int getCount() {
		return routeNameList.size();
	}

	@Override
	public Object getItem(int position) {
		return routeNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change whenever the list is rebuilt.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflator = activity.getLayoutInflater();
		RecentFontSize.isExtraStyle(mRecentFontIndex);
		ViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			view = inflator.inflate(R.layout.adaptor_routelist, null);
			// well set up the ViewHolder
			holder = new ViewHolder();
			holder.mAdaptor = (LinearLayout)view.findViewById(R.id.llAdaptorRouteList);
			holder.mRouteName = (TextView) view.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mRouteNameExtra = (TextView) view.findViewById(R.id.tvAdaptorRouteListRouteNameExtra);
			holder.mDestination = (TextView) view.findViewById(R.id.tvAdaptorRouteListDestination);			
			holder.mCityName = (TextView) view.findViewById(R.id.tvAdaptorRouteListCity);
			holder.mImgBtnFavorite = (ImageButton)view.findViewById(R.id.imgAdaptorRouteListFavorite);
			FontFace.setFont(mLanguage, mContext, holder.mRouteName);
			FontFace.setFont(mLanguage, mContext, holder.mDestination);
			FontFace.setFont(mLanguage, mContext, holder.mCityName);
			// store the holder with the view.
			view.setTag(holder);
		} else {
			view = convertView;
			// we've just avoided calling findViewById() on resource every time
			holder = (ViewHolder) view.getTag();
		}
		

		RouteInfo currentListData = routeNameList.get(position);
		// Rows are recycled, so every visibility, color, text and icon that any branch below
		// changes is reset here or at the top of each branch. Otherwise a row would keep the look
		// of whatever row last used the view.
		holder.mDestination.setVisibility(View.VISIBLE);
		holder.mImgBtnFavorite.setVisibility(View.GONE);
		holder.mRouteNameExtra.setVisibility(View.GONE);
		if (currentListData.color != null)
		{
			try
			{
				holder.mAdaptor.setBackgroundColor(Color.parseColor(currentListData.color));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.parseColor(currentListData.color));
				holder.mRouteName.setBackgroundColor(Color.parseColor(currentListData.color));
			}catch (Exception e){}
		}
		else
		{
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);
		}
		// Clears the map icon that the "MRTLINE" branch sets.
		holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(),Typeface.BOLD);
		holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		
		String extraRouteInfo = currentListData.getExtraRouteInfo();
		String extraInfoDesc = "";
		if ((extraRouteInfo == null) || extraRouteInfo.isEmpty())
		{
			
		}
		else
		{
			// The leading space separates the extra info from the route name.
			extraInfoDesc = " " + extraRouteInfo;
		}
			
		try
		{	
			{
				boolean isRoundTrip = ReadBusInfoDB.isTransferDiscountRoute(currentListData.routeId);
				if (isRoundTrip)
				{
					if (!mLanguage.toLowerCase().contains("en"))
					{
						String discountInfo = ReadBusInfoDB.getTransferDiscountRouteInfo(currentListData.routeId);
						if (discountInfo.startsWith("f:"))
						{
							discountInfo = discountInfo.substring(2);
						}
						else
						{
							if (!discountInfo.contains("車"))
							{
								discountInfo += "公車";
							}
							discountInfo = Translation.translation(mLanguage, "雙向轉乘優惠", "Tr.Discnt.");
						}
					}
				}
				// Extra route information
				String extraRouteNameInfo = getRouteNameExtra(mLanguage, currentListData);
				// getRouteNameExtra returns an empty string, never null, when there is nothing to
				// add.
				if (!extraRouteNameInfo.isEmpty())
				{
					String sHtml = "<b><font color=\"#3388dd\">" + extraRouteNameInfo + "</font></b>";
					holder.mRouteNameExtra.setText(Html.fromHtml(sHtml));
					holder.mRouteNameExtra.setVisibility(View.VISIBLE);
				}
				
				// Format "P:<plate>@<date>", with dashes in the date shown as slashes. When
				// present, this text replaces the headsign and weekday text set just above.
				if (currentListData.departureEng.startsWith("P:"))
				{
					String extraInfo = currentListData.departureEng.substring(2);
					String a[] = extraInfo.split("@");
					String sHtml = Translation.translation(mLanguage, "車號: ", "PlateNum: ") + a[0];
					if (a.length > 1)
					{
						sHtml += Translation.translation(mLanguage, " 日期: ", " Date: ") + a[1].replace("-" ,"/");
					}
					sHtml = "<b><font color=\"#3388dd\">" +  sHtml + "</font></b>";
					holder.mRouteNameExtra.setText(Html.fromHtml(sHtml));
					holder.mRouteNameExtra.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		// Cities whose route names show the route color
		if (DownloadEstimateTime.isLOSGroupCity(currentListData.routeId) ||
			DownloadEstimateTime.isSupportedGFTSCity(currentListData.routeId) ||
			currentListData.routeId.startsWith("lon") ||
			currentListData.routeId.startsWith("bru") ||
			DownloadEstimateTime.isCTAGroupCity(currentListData.routeId) ||
			DownloadEstimateTime.isOCTGroupCity(currentListData.routeId) ||
			currentListData.routeId.startsWith("bar") ||
			Config.bShowRouteColor(currentListData.routeId))
		{
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mRouteName.setBackgroundColor(Color.WHITE);
			// formatRouteColor returns true when it applied a color, and the name then gets a
			// leading space. This branch always adds a trailing space.
			String s = ShowDetailInfo.formatRouteColor(holder.mRouteName, currentListData.routeId) ? " " : "";
			holder.mRouteName.setText(s + RecentCustomRouteAlias.routeName(currentListData.routeId) + extraInfoDesc + " ");
			
		}
		else
		{			
			holder.mRouteName.setText(RecentCustomRouteAlias.routeName(currentListData.routeId) + extraInfoDesc);
		}
		

		// The marker rows ("STOPID", "MRTLINE", "POI", "POIDESC", "NOSERVICE", "ALIAS") come after
		// the route-color step, so their colors and texts replace what was set above.
		if (currentListData.routeId.equals("STOPID"))
		{
			holder.mAdaptor.setBackgroundColor(Color.WHITE);
			holder.mDestination.setTextColor(Color.BLACK);
			holder.mDestination.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setBackgroundColor(Color.WHITE);
			holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
			holder.mRouteName.setText(Translation.translation("站牌"));
			
			// Drops everything from the first "@@" and every "MTA_". For example, "Elm St@@x"
			// becomes "Elm St".
			String text = currentListData.name.replaceAll("@@.*", "").replace("MTA_", "");
			String city = null;
			if (Config.cityId != null && Config.cityId.size() > 0)
			{
				city = Config.cityId.get(0);
			}
			if ((city != null) &&
				(PrepareDataFacade.isShowStopLocationIdGTFSCity(city) ||
				city.equals("ire") ||
				city.equals("wil") ||
				PrepareDataFacade.isShowStopLocationIdGTFSCity(city) ||
				DownloadEstimateTime.isCTAGroupCity(city) ||
				DownloadEstimateTime.isOCTGroupCity(city) ||
				city.equals("bar")
				))
			{
				// The last '#' piece is the stop id, and the earlier pieces are joined back with
				// '#'. For example, "Elm St #123" gives name "Elm St" and id "123". Text without
				// '#' is shown as it is.
				String a[] = text.split("#");
				if (a.length >= 2)
				{
					// Remove case: ncl-44757th Ave & Bailey St #T0122#EN
					String sStopName = "";
					for (int i = 0; i < (a.length - 1); i ++)
					{
						if (!sStopName.isEmpty()) sStopName += "#";
						sStopName += a[i];
					}
					sStopName = sStopName.trim();
					String stopId = a[a.length - 1].trim();
					if (city.equals("bar"))
					{
						// Keeps only the second dot-separated part, so "a.b.c" becomes "b".
						String m[] = stopId.split("\\.");
						if (m.length >= 2)
						{
							stopId = m[1];
						}
					}
					else if (PrepareDataFacade.isShowStopLocationIdGTFSCity(city) ||
							DownloadEstimateTime.isOCTGroupCity(city))
					{
						// Master station
						String s = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopId);
						if (s != null)
						{
							stopId = s;
						}
					}
					if (PrepareDataFacade.isShowStopLocationIdGTFSCity(city))
					{
						// Special show line for stop location id
						text = sStopName + "<br><font color=\"#777777\">" + stopId + "</font>";
					}
					else
					{
						// Add # before stop id
						text = sStopName + "<font color=\"#777777\"> #" + stopId + "</font>";
					}
				}
				// The text is parsed as HTML in this branch.
				holder.mDestination.setText(Html.fromHtml(text));
			}
			else
			{
				holder.mDestination.setText(text);
				
				// Favorite stop
				holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
				// The click handler reads the row from the button's tag rather than from position,
				// so it always acts on the row the recycled view currently shows.
				holder.mImgBtnFavorite.setTag(currentListData);
				holder.mImgBtnFavorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Kept so the dismiss listener can refresh this button's icon once the
						// folder dialog closes.
						mClickedFavoriteRouteView = v;
						// Save favorite stop
						try
						{
							RouteInfo favoriteStopName = (RouteInfo)v.getTag();
							if (favoriteStopName != null)
							{
								ImageButton b = (ImageButton)v;

								// The key is "STOPNAME:<name>:<language>", so the same stop saved
								// under another language is a separate favourite. The same format
								// is built when drawing the icon and in
								// onAddFavoriteStopDismissListener, and all three must match.
								String tag = "STOPNAME:" + favoriteStopName.name + ":" + mLanguage;
								if (favoriteStop.keySet().contains(tag))
								{
									// Removed from both the in-memory map and storage so the icon
									// and the widget agree.
									favoriteStop.remove(tag);
									FavoriteStop.remove(tag);
									FavoriteStop.updateFavoriteStopWidget(mContext);
									
									Drawable d = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
									b.setImageDrawable(d);

									ToastCompat.makeText(mContext, Translation.translation(mLanguage, "常用站牌已移除", "Favorite stop removed"), Toast.LENGTH_SHORT).show();
								}
								else
								{
									final ArrayList<StopInfo> stopInfo = Util.getStopInfoByStopName(favoriteStopName.name);
									// With no stop info, nothing is saved and the icon stays as it
									// was.
									if ((stopInfo == null) || stopInfo.isEmpty()) return;
									StopInfo s = stopInfo.get(0);	
									SelectFavoriteStopFolder selectFavoriteStopFolder = new SelectFavoriteStopFolder();
									// Only the first stop with this name is used. The payload is
									// "<stopLocationId>@@<lat>@@<lon>@@-".
									selectFavoriteStopFolder.showFavoriteStopFolder(
										activity,
										mContext,
										mLanguage,
										tag,
										s.stopLocationId + "@@" + s.lat() + "@@" + s.log() + "@@-",
										onAddFavoriteStopDismissListener);
									
								}
							}
						}catch(Exception e){}
					}
				});
				try
				{
					String tag = "STOPNAME:" + currentListData.name + ":" + mLanguage;
					if (favoriteStop.keySet().contains(tag))
					{
						Drawable d = activity.getResources().getDrawable(R.drawable.favorite48);
						holder.mImgBtnFavorite.setImageDrawable(d);
					}
					else
					{
						Drawable d = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
						holder.mImgBtnFavorite.setImageDrawable(d);
					}
				}catch(Exception e){}
			}
			
			holder.mCityName.setText("");
		}
		else if (currentListData.routeId.equals("MRTLINE"))
		{
			try
			{
				holder.mAdaptor.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setBackgroundColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
				holder.mRouteName.setText(currentListData.name);
				holder.mRouteName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.map48, 0, 0, 0);
				holder.mDestination.setText(currentListData.destination);
				holder.mCityName.setText("");
			}catch(Exception e){}

		}
		else if (currentListData.routeId.equals("POI"))
		{
			try
			{
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				holder.mRouteName.setBackgroundColor(Color.WHITE);
				holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setText(Translation.translation(mLanguage, "景點", "Point of Interest"));
				
				// Keeps the piece after '#', then the text before '!'. For example, "p#Town,
				// ST!4dx@y" shows " Town, ST ".
				String a = currentListData.name;
				String temp[] = a.split("#");
				if (temp.length > 1) a = temp[1];
				
//			 * Gilmanton Iron Works, NH 03837, United States !4d-71.46617200000001@
//			 * New Orleans, LA, United States@
				temp = a.split("!");
				if (temp.length > 1) a = temp[0];
				temp = a.split("@");
				if (temp.length > 1) a = temp[0];
				a = " " + a + " ";
				holder.mDestination.setText(a);				
				holder.mCityName.setText("");
			}catch(Exception e){}

		}
		
		else if (currentListData.routeId.equals("POIDESC"))
		{
			try
			{
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.WHITE);
				holder.mDestination.setBackgroundColor(Color.RED);
				// The whole text goes into the route name on red. The visibility reset at the top
				// restores the destination for the next row that uses this view.
				holder.mDestination.setVisibility(View.GONE);
				holder.mRouteName.setBackgroundColor(Color.RED);
				holder.mRouteName.setTextColor(Color.WHITE);
				
				String a = currentListData.name;
				String temp[] = a.split("#");
				if (temp.length > 1) a = temp[1];
				temp = a.split("@");
				if (temp.length > 1) a = temp[0];
				a = " " + a + " ";
				a = Translation.translation(mLanguage, "公車路線經過:", "Routes pass location:") + a;
				holder.mRouteName.setText(a);				
				holder.mCityName.setText("");
			}catch(Exception e){}

		}
		else if (currentListData.routeId.equals("NOSERVICE"))
		{
			String showLongName = ReadBusInfoDB.getNoServiceRouteNameLongName(currentListData.name);
			if (showLongName != null)
			{
				holder.mDestination.setText(showLongName);
			}

				String noServiceStr = Translation.translation(mLanguage, "今日不提供服務", "No service on today!");
				holder.mRouteName.setText(
						Html.fromHtml(
						"<font color=\"#55aabb\">"+ currentListData.name + "</font>" +
						"  <font color=\"#ff0000\">"+ noServiceStr + "</font>")
						);
		}
		else if (currentListData.routeId.equals("ALIAS"))
		{
			try
			{
				// departure holds the routeId of the aliased route, and name holds the alias text.
				RouteInfo originalRoute = ReadBusInfoDB.getRouteInfo(currentListData.departure);
				String alias = currentListData.name;
				
				holder.mAdaptor.setBackgroundColor(Color.WHITE);
				holder.mDestination.setTextColor(Color.BLACK);
				holder.mDestination.setBackgroundColor(Color.WHITE);
				holder.mRouteName.setBackgroundColor(Color.WHITE);
				ShowDetailInfo.formatRouteColor(holder.mRouteName, originalRoute.routeId);
				holder.mRouteName.setText(originalRoute.name);
				holder.mRouteName.setSingleLine(true);
				
				alias = Translation.translation(mLanguage, "別名: ", "Alias: ") + "<font color=\"#5555ff\">" + alias + "</font>";
				holder.mDestination.setText(Html.fromHtml(alias));
				holder.mCityName.setText("");
			}catch(Exception e){}
		}
		else
		{
			holder.mImgBtnFavorite.setVisibility(View.VISIBLE);
			holder.mImgBtnFavorite.setTag(currentListData);
			holder.mImgBtnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClickedFavoriteRouteView = v;
					// Save favorite route
					try
					{
						RouteInfo routeNameTag = (RouteInfo)v.getTag();
						if (routeNameTag != null)
						{
							ImageButton b = (ImageButton)v;

							String favoriteStopTag = "ROUTENAME:" + routeNameTag.routeId;
							SelectFavoriteStopFolder selectFavoriteStopFolder = new SelectFavoriteStopFolder();
							selectFavoriteStopFolder.showFavoriteStopFolder(activity, mContext, mLanguage, favoriteStopTag, routeNameTag.name, onAddFavoriteRouteDismissListener);
						}
					}catch(Exception e){}

				}
			});
			String tag = "ROUTENAME:" + currentListData.routeId;
			String prevTag = tag.replace("ROUTENAME", "routename");
			// A favourite saved under the lowercase "routename:" prefix still counts as a
			// favourite.
			if (favoriteStop.keySet().contains(tag) || favoriteStop.keySet().contains(prevTag))
			{
				Drawable d = activity.getResources().getDrawable(R.drawable.favorite48);
				holder.mImgBtnFavorite.setImageDrawable(d);
			}
			else
			{
				Drawable d = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
				holder.mImgBtnFavorite.setImageDrawable(d);
			}

			
			// Requires a routeId of at least three characters. "edb" routes take the destination
			// from ShowDetailInfo even when longName is set.
			if (currentListData.routeId.substring(0, 3).equals("edb")) // Edbus
			{
				holder.mDestination.setText(ShowDetailInfo.getRouteDestination(currentListData.routeId));
			}
			else if (currentListData.longName != null)
			{
				holder.mDestination.setText(currentListData.longName);
			}			
			else
			{

				holder.mDestination.setText(ShowDetailInfo.getRouteDestination(currentListData.routeId));
			}
			
			// The first matching case picks the city label. Most cases key on the first configured
			// cityId, and the rest key on the routeId prefix.
			if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb"))
			{
				RouteInfo t = ReadBusInfoDB.getRouteInfo(currentListData.routeId);
				if (t != null && t.getCompanyName() != null)
				{
					holder.mCityName.setTextColor(Color.parseColor(Config.HKCityNameColor));
					
					String agencyIdCity = t.getCompanyName();
					holder.mCityName.setText(t.getCompanyName());
					if (selectedCityId != null && agencyIdCity.equals(selectedCityId))
					{
						holder.mCityName.setTextColor(Color.parseColor(Config.HKCityNameColor));
					}
				}
			}
			else if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("bru"))
			{
				try{				
				RouteInfo t = ReadBusInfoDB.getRouteInfo(currentListData.routeId);
				holder.mCityName.setTextColor(Color.parseColor("#000000"));
				holder.mCityName.setBackgroundColor(Color.parseColor("#ffffff"));
				// Company names come as "name#...", and only the name is shown.
				String a[] = t.getCompanyName().split("#");
				holder.mCityName.setText(a[0]);
				}catch(Exception e){}				
			}
			else if (Config.isShowFilterAgencyIdCity())
			{
				holder.mCityName.setText(currentListData.agencyId != null?currentListData.agencyId:"");
			}
			else if (Config.isShowFilterGroupCity())
			{
				try
				{
					String cityId = currentListData.routeId.substring(0, 3);
					int index = Config.cityId.indexOf(cityId);
					String cityName = "";
					if (index >= 0)
					{
						cityName = Config.cityName.get(index);
					}
					else
					{
						cityName = cityId;
					}
					holder.mCityName.setText(cityName);
				}
				catch (Exception e){}
			}
			else if (Config.cityId != null && Config.cityId.size() > 0 && (DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)) ||
					Config.cityId.get(0).equals("syd")))
			{
				RouteInfo t = ReadBusInfoDB.getRouteInfo(currentListData.routeId);
				// black text
				holder.mCityName.setTextColor(Color.parseColor("#000000"));
				holder.mCityName.setBackgroundColor(Color.parseColor("#ffffff"));
				String a[] = t.getCompanyName().split("#");				
				// show agency id for sfr routes instead of company name
				if (t.routeId.startsWith("sfr"))
				{					
					try{
						String agencyName = t.agencyId;
						holder.mCityName.setText(agencyName);	
					}catch(Exception e){}					
				}
				else if (a.length == 2)
				{
					holder.mCityName.setTextColor(Color.parseColor("#ffffff"));
					
					String color = a[1];
					// Names come as "name#hexcolor" and are shown in white on that color, so
					// "ffffff" is replaced to keep the white text visible. For example,
					// "Metro#ff0000" shows "Metro" on red.
					if (color.toLowerCase().equals("ffffff"))
					{
						color = "55aabb";
					}
					holder.mCityName.setBackgroundColor(Color.parseColor("#" + color));
					holder.mCityName.setText(a[0]);
				}
				else
				{
					holder.mCityName.setText(t.getCompanyName());
				}
			}
			else if (currentListData.routeId.startsWith("ire"))
			{
				// After the three-character prefix, the text up to the first '@' is the agency.
				// For example, "ireX@1" shows "X".
				String a[] = currentListData.routeId.substring(3).split("@");
				
				String agencyName = a[0];
				holder.mCityName.setText(agencyName);				
			}
			else if (currentListData.routeId.startsWith("wil"))
			{
				// Characters 4 and 5 of routeId give the bus type code, so the id needs at least
				// six characters.
				String agencyName = GetWillingtonBusData.getBusTypeDesc(currentListData.routeId.substring(4, 6));
				if (agencyName != null)
					holder.mCityName.setText(agencyName);				
			}
			// TTC/SMRT no agency
			else if (currentListData.routeId.length() > 3 &&
				!currentListData.routeId.startsWith("ttc") &&
				!currentListData.routeId.startsWith("smr") &&
				!currentListData.routeId.startsWith("lon") &&
				!currentListData.routeId.startsWith("lot") &&
				!currentListData.routeId.startsWith("ptl") &&
				!currentListData.routeId.startsWith("sin") &&
				!PrepareDataHelper.isNYCGroupCity(currentListData.routeId) &&
				!DownloadEstimateTime.isCTAGroupCity(currentListData.routeId) &&
				!DownloadEstimateTime.isOCTGroupCity(currentListData.routeId) &&
				!currentListData.routeId.startsWith("bar"))
			{
				String cityId = currentListData.routeId.substring(0, 3);
				// Find by agency name
				String cityName = "";
				int index = Config.cityId.indexOf(cityId);
				if (index >= 0)
				{
					cityName = Config.cityName.get(index);
				}
				else
				{
					cityName = BusQueryFacade.getCityNameZh(cityId);
				}
				
				String cityNameToDisplay = "";
				// Only the exact value "En" shows the three-character id; any other language shows
				// the city name.
				if (mLanguage.equals("En"))
					cityNameToDisplay = cityId;
				else
					cityNameToDisplay = cityName;
				holder.mCityName.setText(cityNameToDisplay);
				
				// Make selectedCity color to blue fill in the city name
				if (selectedCityId != null && cityId.equals(selectedCityId))
				{
					holder.mCityName.setTextColor(Color.parseColor("#2222ff"));
				}
				else
				{
					holder.mCityName.setTextColor(Color.parseColor("#cccccc"));
				}
			}
		}	
		
		// Set on every call because recycled views keep their old size.
		holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		
		return view;
	}
	
	/**
	 * Returns the headsign and the weekday text joined with "<br>" for HTML. An exception returns
	 * whatever was built so far.
	 */
	public static String getRouteNameExtra(String language, RouteInfo currentListData)
	{
		String ret = "";
		try
		{
			if (currentListData.headSign != null)
			{
				ret += currentListData.headSign;
			}
			if (currentListData.weekday != null && !currentListData.weekday.isEmpty())
			{
				
				String n0 = getWeekdayName(language, currentListData.weekday);
				if (!n0.isEmpty())
				{
					if (!ret.isEmpty()) ret += "<br>";
					ret += n0;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return ret;
	}
	
	/**
	 * Get weekday name
	 * @return Names of the weekdays the route operates on
	 */
	public static String getWeekdayName(String lang, String weekdayBit)
	{
		try
		{
			boolean bShowAlways = false;
			try
			{

				String cityId = Config.cityId.get(0);
				if (Config.showOperateWeekdayNotToday.contains(cityId))
				{
					// Converted to a string for the contains check against the digit string.
					String curWeekday = "" + Util.getCurWeekdayWithTimeZone(8);
					// Sunday may be written as 0 or 7
					String operateWeekday = weekdayBit;
					// Sunday is written as 0 or 7, so the other digit is appended before the
					// check. For example, "06" becomes "067" and then matches today whichever
					// digit the current weekday uses.
					if (weekdayBit.contains("0")) operateWeekday = weekdayBit + "7";
					else if (weekdayBit.contains("7")) operateWeekday = weekdayBit + "0";
					
					if (!operateWeekday.contains(curWeekday) )
						bShowAlways = true;
				}
			}
			catch (Exception e)
			{
				
			}
			
			// A route is hidden unless one of these holds: it does not run today in a
			// showOperateWeekdayNotToday city, its exact bit string is in showOperateWeekday, or
			// the string is no longer than minShowOperateWeekdayLength.
			if (!bShowAlways && !Config.showOperateWeekday.contains(weekdayBit) &&
				(weekdayBit.length() > Config.minShowOperateWeekdayLength))
			{
				return "";
			}
			
			// Symbol Sunday to 7
			weekdayBit = weekdayBit.replace("0", "7");
			String nameList[] = null;
			String ret = "";
			if (lang.toLowerCase().contains("en"))
			{
				nameList = weekdayNameEn;
			}
			else
			{
				nameList = weekdayNameZh;
			}
			// Starts at 1 because a "0" has already been turned into "7", so index 0 is never
			// read. Digits above 7 are ignored. In English, "16" gives "Mon/Sat", with slashes
			// only between names; the Chinese names are joined with no separator.
			for (int i = 1; i < nameList.length; i ++)
			{
				if (weekdayBit.contains("" + i))
				{
					if (!ret.isEmpty() && lang.toLowerCase().contains("en"))
					{
						ret += "/";
					}
					ret += nameList[i];
				}
			}
			
			ret = Translation.translation(lang, "星期", "") + ret + Translation.translation(lang, "路線", " Routeing"); 
			return ret;
		}
		catch (Exception e)
		{
			return "";
		}

	}
	
	/**
	 * One holder per inflated row view, so findViewById runs only once per view.
	 */
	private class ViewHolder {
		LinearLayout mAdaptor;
		TextView mRouteName;
		TextView mRouteNameExtra;
		TextView mDestination;	
		ImageButton mImgBtnFavorite;
		TextView mCityName;
	}

	/**
	 * The folder dialog may have saved a favourite, so favourites are re-read before the last
	 * clicked button's icon is refreshed. If that view was recycled, its tag now names the new
	 * row, and the icon matches that row.
	 */
	DialogInterface.OnDismissListener onAddFavoriteRouteDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			try
			{
				favoriteStop = FavoriteStop.readFavoriteStop();
				
				View v = mClickedFavoriteRouteView;
				// Same tag format as in getView, including the lowercase form.
				String tag = "ROUTENAME:" + ((RouteInfo)v.getTag()).routeId;
				String prevTag = tag.replace("ROUTENAME", "routename");
				Drawable d;
				if (favoriteStop.keySet().contains(tag) || favoriteStop.keySet().contains(prevTag))
				{
					d = activity.getResources().getDrawable(R.drawable.favorite48);

				}
				else
				{
					d = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
				}
				
				((ImageButton)v).setImageDrawable(d);
		
			}
			catch (Exception e)
			{
				
			}
			
		}			
	};
	
	
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			try
			{
				favoriteStop = FavoriteStop.readFavoriteStop();
				
				View v = mClickedFavoriteRouteView;
				String tag = "STOPNAME:" + ((RouteInfo)v.getTag()).name + ":" + mLanguage;
				Drawable d;
				if (favoriteStop.keySet().contains(tag))
				{
					d = activity.getResources().getDrawable(R.drawable.favorite48);

				}
				else
				{
					d = activity.getResources().getDrawable(R.drawable.favoriteemptygray48);
				}
				
				((ImageButton)v).setImageDrawable(d);
		
			}
			catch (Exception e)
			{
				
			}
			
		}			
	};

}
