package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.ArrivalTimeActivity;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowOneStopActivity;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.traininfo.TrainColor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * List adapter for StopInfo rows. mShowType selects the layout: 3 and 4 use the near-stop panel, 2
 * the favorite panel, and anything else the full arrival panel.
 */
public class AdaptorArrivalBus extends BaseAdapter {

	int mRecentFontIndex;
	boolean mShowNextBusFlag = false;
	public ArrayList<StopInfo> stopInfoList;
	Context mContext;
	Activity activity;
	String mLanguage;
	HashMap<String, String> favoriteStop;
	HashSet<String> shortcutSet;
	double mLat, mLog;
	boolean bBoldFace = false;
	int mShowType;
	/**
	 * -1 means no row is selected. The selected row is highlighted only in set-order mode.
	 */
	int mSelectedItemIndex = -1;
	boolean mSetOrderMode = false;
	String mFavoriteStopFolder = "";
	boolean bIsPackageSchedule = false;
	public boolean bOnShowingSetPackageDialog;

	public static String noEnRoute = "No Current Prediction";

	public static String noService = "No Current Prediction";

	ArrayList<String> tabBearing = null;

	HashMap<String, HashMap<String, String>> mStopIdNextBusTimeMap = null;

	HashMap<String, String> showRouteDirMap = null;

	int arrivalTimeFlag = 0;

	public void setArrivalTimeFlag(int flag) {
		arrivalTimeFlag = flag;
	}

	HashMap<String, String> mStopSchedule = null;

	public void setStopSchedule(HashMap<String, String> stopSchedule) {
		mStopSchedule = stopSchedule;
	}

	public void setShowRouteDir(HashMap<String, String> MapStopRouteBearing) {
		showRouteDirMap = MapStopRouteBearing;
	}

	public void readFavoriteStop() {
		favoriteStop = FavoriteStop.readFavoriteStop();
	}

	boolean bShowingFavoriteStop;

	public void readShortcutSet() {
		shortcutSet = FavoriteStop.readShortCut();
	}

	public AdaptorArrivalBus(Context context, Activity activity, double lat,
			double log, ArrayList<StopInfo> a, String lan, int showType,
			int tabPos, boolean bShowingFavoriteStop, ArrayList<String> tabBearing) {

		bBoldFace = RecentBoldFace.getBoldFace();
		// tabBearing must be assigned before setData runs at the end of the constructor, because
		// the filtering reads it.
		this.tabBearing = tabBearing;
		this.mRecentFontIndex = RecentFontSize.getFontIndex();

		// The hkb city takes its font index from a separate setting.
		if ((Config.cityId != null) && (Config.cityId.size() > 0)
				&& (Config.cityId.get(0).equals("hkb"))) {
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		}

		this.mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

		// Custom colors and aliases are loaded before any row is bound, because getView reads them
		// for every row.
		RecentCustomRouteColor.readRouteColor();
		RecentCustomRouteAlias.readRouteAlias();

		mContext = context;
		this.activity = activity;
		mLat = lat;
		mLog = log;
		mLanguage = lan;
		mShowType = showType;
		this.bShowingFavoriteStop = bShowingFavoriteStop;

		mSelectedItemIndex = -1;
		mSetOrderMode = false;
		bOnShowingSetPackageDialog = false;
		showRouteDirMap = null;
		mStopSchedule = null;

		RecentFontSize.applyCustomColor(activity,
				RecentFontSize.customIndex);

		readFavoriteStop();

		readShortcutSet();

		setData(a, tabPos);
	}

	/**
	 * Always starts from a new list, so a null input leaves the adapter empty. An item whose
	 * fields throw is dropped silently.
	 */
	public void setData(ArrayList<StopInfo> a, int tabPos) {
		stopInfoList = new ArrayList<StopInfo>();

		if (a == null)
			return;

		for (StopInfo strDest : a) {

			if (strDest == null)
				continue;
			try {

				// Duplicate "wil" stops, as judged by checkExistStopInfo, keep only the first
				// occurrence.
				if (strDest.routeId.startsWith("wil")) {
					if (ShowDetailInfo.checkExistStopInfo(stopInfoList,
							strDest)) {
						continue;
					}
				}

				// Tab 0 shows every item. When bearing tabs exist, tab n shows items whose bearing
				// equals tabBearing entry n-1, and items with empty or "_" bearings appear on no
				// tab. Otherwise tab 1 shows goBack "0" and tab 2 shows goBack "1".
				if (tabPos == 0) {
					stopInfoList.add(strDest);
				} else if (tabBearing != null && tabBearing.size() > 0) {
					String bearing = strDest.bearing();

					if (!bearing.isEmpty() && !bearing.equals("_")) {
						if (bearing.equals(tabBearing.get(tabPos - 1)))
							stopInfoList.add(strDest);
					}
					continue;
				} else if (tabPos == 1) {
					if (strDest.goBack.equals("0")) {
						stopInfoList.add(strDest);
					}
				} else if (tabPos == 2) {
					if (strDest.goBack.equals("1")) {
						stopInfoList.add(strDest);
					}
				}
			} catch (Exception ex) {
			}
		}

		return;
	}

	public int getCount() {
		return stopInfoList.size();
	}

	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Converts dp to pixels with the screen density. At density 2.0, 6 dp becomes 12 pixels. If
	 * the density cannot be read, the value is returned unscaled.
	 */
	public int toPixel(int dp) {
		try {
			float scale = mContext.getResources().getDisplayMetrics().density;
			dp = (int) (dp * scale);
		} catch (Exception ex) {
		}

		return dp;
	}

	public void setSelectedItem(int itemIndex) {
		mSelectedItemIndex = itemIndex;
	}

	public void setSetOrderMode(boolean setOrderMode) {
		mSetOrderMode = setOrderMode;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		ViewHolder holder;

		LayoutInflater inflater = (LayoutInflater) activity
				.getLayoutInflater();

		boolean extraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);

		boolean bubbleStyle = RecentFontSize.isBubbleType(mRecentFontIndex);
		float circleDigitSize = RecentFontSize.getCircleDigitFontSize(
				mContext, mRecentFontIndex);

		String[] textAndOrTextHK = RecentFontSize.getArrivalTimeText(
				mLanguage, mRecentFontIndex);

		Integer[] layoutResourceIdAndTriangleDone = RecentFontSize
				.getTrianglePointerType(mRecentFontIndex);

		Integer arrivalTimeColor = RecentFontSize.getStopNameColor(
				mRecentFontIndex);

		RecentFontSize.applyCustomColorRuntime(activity,
				mRecentFontIndex, 1);

		// Per-style settings are grouped by mRecentFontIndex / 3, so index 7 uses group 2.
		boolean showFilledSeqCircle = RecentFontSize
				.getShowSeqCircleFilled((mRecentFontIndex / 3));
		boolean showSeqCircle = RecentFontSize.getShowSeqCircle(
				(mRecentFontIndex / 3));

		if (Config.forceShowGoBackCircleArrivalBus)
			showSeqCircle = true;

		if (Config.forceShowGoBackCircleArrivalBusFilled)
			showFilledSeqCircle = true;

		Float timeDigitSize = RecentFontSize.getTimeDigitFontSize(mContext,
				mRecentFontIndex);

		if (vi == null) {

			if (mShowType == 3 || mShowType == 4) {
				if (mShowType == 4)
					vi = inflater.inflate(
							R.layout.adaptor_nearstopanelnoshowsameroute,
							null);
				else
					vi = inflater.inflate(R.layout.adaptor_nearstopanel, null);
				holder = new ViewHolder();
				holder.mRouteName = (TextView) vi
						.findViewById(R.id.tvAdaptorMainNearStopRouteName);
				holder.mDestination = (TextView) vi
						.findViewById(R.id.tvAdaptorMainNearStopDestination);
				holder.mArrivalTime = (TextView) vi
						.findViewById(R.id.tvAdaptorMainNearStopArrivalTime);
				holder.mCompanyName = (TextView) vi
						.findViewById(R.id.tvAdaptorMainNearStopCompanyName);

				holder.mLlRoot = (LinearLayout) vi
						.findViewById(R.id.LinearLayoutRoot);

				FontFace.setFontAller(mLanguage, mContext,
						holder.mRouteName);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mDestination);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mArrivalTime);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mCompanyName);
			} else if (mShowType == 2) {
				vi = inflater.inflate(R.layout.adaptor_favoritestopanel, null);
				holder = new ViewHolder();
				holder.mRouteName = (TextView) vi
						.findViewById(R.id.tvAdaptorFavoriteStopRouteName);
				holder.mStopName = (TextView) vi
						.findViewById(R.id.tvAdaptorFavoriteStopStopName);
				holder.mDestination = (TextView) vi
						.findViewById(R.id.tvAdaptorFavoriteStopDestination);
				holder.mArrivalTime = (TextView) vi
						.findViewById(R.id.tvAdaptorFavoriteStopArrivalTime);

				FontFace.setFontAller(mLanguage, mContext,
						holder.mStopName);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mRouteName);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mDestination);
				FontFace.setFontAller(mLanguage, mContext,
						holder.mArrivalTime);
			} else {
				vi = inflater.inflate(R.layout.adaptor_arrivalbus, null);
				holder = new ViewHolder();
				holder.mRouteNameColorHead = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead);
				holder.mRouteNameColorTail = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusRouteNameColorTail);
				holder.mRouteNameHead = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusRouteName);
				holder.mRouteName = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusRouteNameDestinationName);
				holder.mStopName = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusStopName);
				holder.mStopNameMiddle = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusStopNameMiddle);
				holder.mArrivalTime = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusArrivalTime);
				holder.mArrivalTimeImgTriangleSrc = (ImageView) vi
						.findViewById(R.id.ivAdaptorArrivalBusArrivalTimeTriangleSrc);
				holder.mPlatform = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusPlatform);
				holder.mLlStopName = (LinearLayout) vi
						.findViewById(R.id.llAdaptorArrivalBusStopName);
				holder.mLlExpand = (RelativeLayout) vi
						.findViewById(R.id.llAdaptorArrivalBusExpand);
				holder.mLlNextBusInfo = (LinearLayout) vi
						.findViewById(R.id.llAdaptorArrivalBusNextBusInfo);
				holder.mTvNextBusInfo1 = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo1);
				holder.mTvNextBusInfo2 = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusNextBusInfo2);
				holder.mAdditionalMsg = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusAdditionalMsg);
				holder.mIvExpand = (ImageView) vi
						.findViewById(R.id.ivAdaptorArrivalBusExpand);
				holder.mArrivalTimeImgLine = (ImageView) vi
						.findViewById(R.id.ivAdaptorArrivalArrivalTimeVerticalLine);

				holder.mArrivalTimeTvLine = (RelativeLayout) vi
						.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLine);
				holder.mArrivalTimeTvLineMain = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineMain);
				holder.mArrivalTimeTvLineSub = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalArrivalTimeVerticalLineSub);

				holder.mTvRouteNameExtra = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusRouteNameExtra);

				holder.mLlLinkLine = (LinearLayout) vi
						.findViewById(R.id.llLinkLine);
				holder.mLinkLine = (ImageView) vi
						.findViewById(R.id.imgLinkLine);
				holder.mLinkLineHorizontal = (ImageView) vi
						.findViewById(R.id.imgLinkLineHorizontal);
				holder.mTvSeqCircle = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusSeqCircle);
				holder.mLlParentArrivalArrivalTime = (LinearLayout) vi
						.findViewById(R.id.LinearLayoutParentArrivalArrivalTime);
				holder.mLlRoot = (LinearLayout) vi
						.findViewById(R.id.LinearLayoutArrival);

				holder.mLlPackage = (LinearLayout) vi
						.findViewById(R.id.llAdaptorArrivalBusPackage);
				holder.mTvPackageDestination = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusPackageDestination);
				holder.mTvPackageDateTime = (TextView) vi
						.findViewById(R.id.tvAdaptorArrivalBusPackageDateTime);
				holder.mBtnPackageSetting = (Button) vi
						.findViewById(R.id.btnAdaptorArrivalBusPackageSetting);

				FontFace.setFont(mLanguage, mContext,
						holder.mRouteNameColorHead);
				FontFace.setFont(mLanguage, mContext, holder.mRouteName);
				FontFace.setFont(mLanguage, mContext,
						holder.mRouteNameHead);
				FontFace.setFont(mLanguage, mContext, holder.mStopName);
				FontFace.setFont(mLanguage, mContext,
						holder.mStopNameMiddle);
				FontFace.setFont(mLanguage, mContext,
						holder.mAdditionalMsg);
				FontFace.setFont(mLanguage, mContext,
						holder.mPlatform);

				try {
					FontFace.setFont(mLanguage, mContext,
							holder.mArrivalTimeTvLineMain, bBoldFace);
					FontFace.setFont(mLanguage, mContext,
							holder.mArrivalTime, bBoldFace);
					FontFace.setFont(mLanguage, mContext,
							holder.mArrivalTimeTvLineSub);
				} catch (Exception ex) {
				}

				// The tapped StopInfo is read from the view's tag, which is set again on every
				// bind. Taps are ignored in set-order mode.
				holder.mStopName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mSetOrderMode)
							return;

						StopInfo tagInfo = (StopInfo) v.getTag();

						final double lat = tagInfo.lat();
						final double log = tagInfo.log();

						showOneStopActivity(mContext, tagInfo.name(), lat,
								log, tagInfo.stopLocationId);
					}
				});

			}

			// The layout depends only on mShowType, which is fixed for the adapter's lifetime. A
			// recycled convertView therefore always has the holder fields of the matching layout.
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// The list can be replaced through setData while the list view still holds an older count.
		// A stale position returns the recycled view unbound instead of throwing.
		if (position >= stopInfoList.size())
			return vi;

		final StopInfo strDest = stopInfoList.get(position);

		holder.item = strDest;

		// Short panels (types 2, 3 and 4) are fully bound here and return early. Holder fields
		// that exist only in the arrival-bus layout stay null for them and must not be touched
		// before this point.
		if (mShowType == 2 || mShowType == 3 || mShowType == 4) {
			holder.mDestination.setSingleLine(true);
			holder.mArrivalTime.setSingleLine(true);

			try {
				if (strDest.routeId.startsWith("TRA")) {
					// Train route ids drop their prefix and any "@". "TRA123@" shows as "123", and
					// "THSR" ids drop four characters.
					holder.mRouteName.setText(strDest.routeId.substring(3)
							.replace("@", ""));
				} else if (strDest.routeId.startsWith("THSR")) {
					holder.mRouteName.setText(strDest.routeId.substring(4)
							.replace("@", ""));
				} else if (strDest.routeId.startsWith("ptl")) {
					holder.mRouteName.setText(strDest.routeName().split(" ")[0]);
				} else {
					holder.mRouteName.setText(RecentCustomRouteAlias
							.routeName(strDest.routeId));
				}

				if (mShowType == 2) {
					holder.mStopName.setText(strDest.name().replace("MTA_", ""));

					if (strDest.routeId.startsWith("ire")
							|| strDest.routeId.startsWith("wil")
							|| strDest.routeId.startsWith("ptl")) {
						holder.mStopName
								.setText(Html
										.fromHtml("<font color=\"#ffff00\">"
												+ strDest.stopLocationId
														.substring(3)
												+ "</font> " + strDest.name()));
					}
				}

				// The unit words are shortened to fit the narrow column, so "5 min" becomes "5 m".
				String eTime = ShowDetailInfo.convertEstimateTime(
						strDest.estimateTime, strDest.routeId).replace("min",
						"m").replace("sec", "s");

				if (strDest.routeId.startsWith("lot")) {
					eTime = "TUBE";
				} else if (strDest.routeId.startsWith("ire")
						&& (strDest.platform != null)
						&& (!strDest.platform.isEmpty())) {
					// The time shown is the second "@@" part of platform. A platform without "@@"
					// throws, and the outer catch absorbs it.
					eTime = strDest.platform.split("@@")[1];
				} else if (((DownloadEstimateTime
						.isSupportedGFTSCity(strDest.routeId))
						|| (DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
								|| DownloadEstimateTime
										.isOCTGroupCity(strDest.routeId)))
						&& (strDest.estimateTime == -98)
						&& (strDest.platform != null)) {
					// When estimateTime is -98, platform carries the time text. The first five
					// characters of its first "@@" part are shown.
					eTime = strDest.platform.split("@@")[0].substring(0, 5);
				} else if (strDest.estimateTime == -98
						&& (strDest.platform != null)) {
					eTime = strDest.platform;
				} else if (strDest.routeId.startsWith("ptl")) {
					eTime = ShowDetailInfo.convertEstimateTime(
							strDest.estimateTime,
							DownloadEstimateTime.downloadQueueId(strDest));
				}

				String routeName = ShowDetailInfo.getRouteDestinationFinal(
						strDest, false);

				// Tube arrivals are embedded in platform as <!--name@@seconds^^...-->
				if (strDest.routeId.startsWith("lot")) {
					routeName = " ";
					try {
						String nextStopTime = null;

						// Without a "<!--" marker the row shows no time at all. Any parsing
						// failure also blanks the time.
						if (strDest.platform.contains("<!--")) {
							int startTag = strDest.platform.indexOf("<!--");
							int endTag = strDest.platform.indexOf("-->");

							nextStopTime = strDest.platform.substring(
									startTag + 4, endTag);

							String[] timeBulk = nextStopTime.split("\\^\\^");

							String tubeEta = "";

							nextStopTime = "";

							for (int t = 0; t < timeBulk.length; t++) {

								if (!nextStopTime.isEmpty()) {
									nextStopTime += "<br>";
									tubeEta += "<br>";
								}

								String tubeName = timeBulk[t].split("@@")[0];

								if (tubeName.length() > 12) {
									tubeName = tubeName.substring(0, 12) + "...";
								}
								nextStopTime += tubeName;

								// If the seconds cannot be parsed, that ETA line stays blank. The
								// "<br>" is still added, so names and times stay on matching
								// lines.
								try {
									tubeEta += (Integer
											.parseInt(timeBulk[t].split("@@")[1]) / 60)
											+ "m";
								} catch (Exception ex) {
								}
							}

							eTime = tubeEta;
							routeName = nextStopTime;
						} else {
							eTime = "";
						}

					} catch (Exception ex) {
						eTime = "";
					}
				}

				// In schedule mode, TRA and THSR rows take their destination from stopLocationId
				// and their time from platform. Other rows look up mStopSchedule under
				// "routeId@stopId". A value such as "08:15@A-B" gives the time "08:15" and the
				// destination "To B". With no entry the time stays empty.
				if (arrivalTimeFlag == 1) {
					String stopNameRouteName = routeName;

					if (strDest.routeId.startsWith("TRA")
							|| strDest.routeId.startsWith("THSR")) {
						stopNameRouteName = strDest.stopLocationId
								.contains("No Train") ? (strDest.stopLocationId)
								: ((Translation.translation(mLanguage, "往 ",
										"To ") + strDest.stopLocationId));
						eTime = strDest.platform;
					} else {
						eTime = "";
						if (mStopSchedule != null) {
							String safeScheduleString = mStopSchedule
									.get(strDest.routeId + "@"
											+ strDest.stopId);

							if (safeScheduleString != null) {
								String[] data = safeScheduleString.split("@");
								eTime = data[0];

								if (data.length > 1) {
									String mergeStop[] = data[1].split("-");

									if (mergeStop.length > 1) {
										stopNameRouteName = Translation
												.translation(mLanguage, "往 ",
														"To ")
												+ mergeStop[1];
									}
								}
							}
						}
					}

					routeName = stopNameRouteName;
				}

				if (strDest.routeId.startsWith("lot")) {
					holder.mDestination.setSingleLine(false);
					holder.mArrivalTime.setSingleLine(false);
					holder.mArrivalTime.setText(Html.fromHtml(eTime));
					holder.mDestination.setText(Html.fromHtml(routeName));
				} else {
					holder.mArrivalTime.setText(eTime);
					holder.mDestination.setText(routeName);
				}

				if (((Config.cityId != null) && (Config.cityId.size() > 0) && Config.cityId
						.get(0).equals("hkb"))) {
					// For the hkb city, the time column appears only for realtime routes with a
					// non-negative estimate. Otherwise it is hidden rather than left showing stale
					// text.
					if (PrepareDataFacade.isHKRealtimeRoute(strDest.routeId)
							&& (strDest.estimateTime >= 0))
						holder.mArrivalTime.setVisibility(View.VISIBLE);
					else
						holder.mArrivalTime.setVisibility(View.GONE);

					if (mShowType == 3) {
						RouteInfo rInfo = ReadBusInfoDB
								.getRouteInfo(strDest.routeId);

						if (rInfo != null) {
							holder.mCompanyName.setVisibility(View.VISIBLE);

							if (mLanguage.toLowerCase().contains("en"))
								holder.mCompanyName.setText(rInfo
										.companyNameEn);
							else
								holder.mCompanyName.setText(rInfo
										.companyName);

							holder.mCompanyName.setTextColor(Color
									.parseColor(Config.HKCityNameColorOnMap));

							showHKCTBKMBCompName(mLanguage,
									holder.mCompanyName, strDest);
						}
					}
				}

				if (mShowType == 4) {
					holder.mArrivalTime.setTypeface(
							holder.mArrivalTime.getTypeface(), Typeface.BOLD);
					holder.mArrivalTime.setGravity(Gravity.RIGHT
							| Gravity.CENTER_VERTICAL);
					holder.mDestination.setGravity(Gravity.LEFT
							| Gravity.CENTER_VERTICAL);
					Integer[] rColor = ShowDetailInfo.getRouteColor(strDest.routeId);

					// A route color is applied only when exactly two colors come back. The second
					// one becomes the row background, and the text switches to light colors to
					// stay readable on it.
					if (rColor != null && rColor.length == 2) {
						holder.mLlRoot.setBackgroundColor(rColor[1]);
						holder.mRouteName.setTextColor(Color.parseColor("#ffffff"));
						holder.mDestination.setTextColor(Color.parseColor("#dddddd"));
						holder.mArrivalTime.setTextColor(Color.parseColor("#ffffff"));
					}

					if (strDest.routeId.startsWith("TRA") || strDest.routeId.startsWith("THSR")) {
						holder.mCompanyName.setVisibility(View.GONE);

						// For train rows in this panel, plateNum holds the delay in minutes. A
						// non-empty value shows as a yellow "Delay Nm" label.
						if (!strDest.plateNum.isEmpty()) {
							holder.mCompanyName.setVisibility(View.VISIBLE);
							holder.mCompanyName.setText(Translation.translation(mLanguage, "誤點", "Delay ")
									+ strDest.plateNum + Translation.translation(mLanguage, "分", "m"));
							holder.mCompanyName.setTextColor(Color.parseColor("#FFFF00"));
							holder.mCompanyName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
						}

						int lineColor;
						// A stopId of the form "x@line" picks the color by the part after "@".
						// Otherwise the color comes from routeId.
						String[] splitStopId = strDest.stopId.split("@");

						if (splitStopId.length == 2) {
							lineColor = TrainColor.getTrainColor(splitStopId[1]);
						} else {
							lineColor = TrainColor.getTrainColor(strDest.routeId);
						}

						holder.mLlRoot.setBackgroundColor(lineColor);

						holder.mDestination.setVisibility(View.VISIBLE);
						holder.mArrivalTime.setVisibility(View.VISIBLE);
						holder.mRouteName.setGravity(Gravity.LEFT
								| Gravity.CENTER_VERTICAL);

						// HEADER rows are section titles. goBack "0" shows clockwise and any other
						// value shows counter-clockwise.
						if (strDest.routeId.contains("HEADER")) {
							holder.mLlRoot.setBackgroundColor(Color.parseColor("#ffffff"));
							holder.mRouteName.setTextColor(Color.parseColor("#000000"));
							holder.mDestination.setVisibility(View.GONE);
							holder.mArrivalTime.setVisibility(View.GONE);

							if (strDest.goBack.equals("0")) {
								holder.mRouteName.setText(
										Translation.translation(mLanguage, "順時鐘方向", "Clockwise"));
							} else {
								holder.mRouteName.setText(
										Translation.translation(mLanguage, "逆時鐘方向", "CounterClockwise"));
							}
							holder.mRouteName.setGravity(Gravity.CENTER);
						}

						holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
					}

					// The route name is shown only on rows whose goBack matches the direction
					// mapped for that route. Those rows get no bottom margin, and the rest get a
					// 2-pixel gap.
					if (showRouteDirMap != null) {
						ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) holder.mLlRoot
								.getLayoutParams();

						String routeDir = showRouteDirMap.get(strDest.routeId);

						if (routeDir != null
								&& (routeDir.equals(strDest.goBack))) {
							holder.mRouteName.setVisibility(View.VISIBLE);
							layoutParam.setMargins(1, 0, 1, 0);
						} else {
							holder.mRouteName.setVisibility(View.GONE);
							layoutParam.setMargins(1, 0, 1, 2);
						}
					}
				}

			} catch (Exception ex) {
			}

			return vi;
		}

		{
			// Arrival Bus List Panel
			try {
				holder.mLlRoot.setBackgroundColor(Color.TRANSPARENT);

				if (extraStyle) {
					try {
						holder.mArrivalTimeTvLine
								.setVisibility(android.view.View.VISIBLE);
						holder.mArrivalTimeTvLineSub
								.setVisibility(android.view.View.GONE);
						holder.mArrivalTimeTvLineMain
								.setTextSize(
										TypedValue.COMPLEX_UNIT_PX,
										mContext.getResources()
												.getDimension(
														R.dimen.abc_text_size_medium_material));
						holder.mArrivalTime
								.setVisibility(android.view.View.GONE);

						holder.mArrivalTimeImgTriangleSrc
								.setVisibility(android.view.View.GONE);

						holder.mArrivalTimeImgLine
								.setImageDrawable(activity.getResources()
										.getDrawable(
												R.drawable.linklineverticallong));
						holder.mArrivalTimeImgLine
								.setVisibility(View.INVISIBLE);
					} catch (Exception ex) {
					}
				}
				if (!bubbleStyle && !extraStyle) {

					try {
						holder.mArrivalTimeImgTriangleSrc
								.setVisibility(android.view.View.GONE);

						android.widget.RelativeLayout.LayoutParams layParam = new android.widget.RelativeLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.MATCH_PARENT);

						layParam.setMargins(toPixel(3), 0, toPixel(6), 0);
						holder.mArrivalTime.setLayoutParams(layParam);
					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
			}

			holder.mRouteName.setTextColor(Color.BLACK);
			holder.mAdditionalMsg.setVisibility(View.GONE);
			holder.mRouteNameColorHead.setVisibility(View.GONE);
			holder.mRouteNameColorTail.setVisibility(View.GONE);
			holder.mIvExpand.setVisibility(View.INVISIBLE);
			holder.mRouteName.setVisibility(View.VISIBLE);

			Drawable drawable = ArrivalTimeColor
					.getArrivalTimeBackgroundDrawable(
							activity,
							strDest.estimateTime,
							RecentFontSize
									.getBackgroundDrawableNearestArrivalAndNearestStop((mRecentFontIndex / 3)));

			if (extraStyle) {
				holder.mArrivalTimeTvLine.setBackground(drawable);
				holder.mArrivalTimeTvLine.setTag(holder);
			}

			// Ordinary route rows put the stop name in the middle. mShowType 0 and the special ids
			// TOUR, STOPNAME, ROUTENAME, routename, TRA and THSR take the header-style branch
			// further down.
			if (mShowType != 0
					&& (!strDest.routeId.equals("TOUR")
							&& !strDest.routeId.equals("STOPNAME")
							&& !strDest.routeId.equals("ROUTENAME")
							&& !strDest.routeId.equals("routename")
							&& !strDest.routeId.equals("TRA") && !strDest.routeId
								.equals("THSR"))) {

				holder.mRouteNameHead.setVisibility(View.GONE);

				if (!strDest.routeId.startsWith("lon")
						&& !strDest.routeId.startsWith("ptl"))
					holder.mIvExpand.setVisibility(View.VISIBLE);
				holder.mArrivalTime.setEms(4);
				holder.mLlStopName.setVisibility(View.GONE);
				holder.mStopName.setVisibility(View.GONE);
				holder.mStopNameMiddle.setVisibility(View.VISIBLE);

				holder.mRouteName.setTextColor(Color.parseColor("#55aabb"));
				holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(),
						Typeface.BOLD);
				holder.mRouteName.setSingleLine(false);

				if (Config.bShowRouteColor(strDest.routeId)) {

					holder.mRouteNameColorHead.setVisibility(View.VISIBLE);

					boolean formatBlankRouteColor = ShowDetailInfo
							.formatRouteColor(holder.mRouteNameColorHead,
									strDest.routeId);

					String strSpace = formatBlankRouteColor ? " " : "";

					holder.mRouteNameColorHead.setTypeface(
							holder.mRouteNameColorHead.getTypeface(),
							Typeface.BOLD);

					holder.mRouteNameColorHead
							.setText(strSpace
									+ RecentCustomRouteAlias
											.routeName(strDest.routeId) + " ");

					if (strDest.routeId.startsWith("hk")) {
						holder.mRouteName.setText(ShowDetailInfo
								.getRouteDestination(strDest));
					} else {
						holder.mRouteName.setText(ShowDetailInfo
								.getRouteDestinationFinal(strDest));
					}

					try {
						if (strDest.routeId.startsWith("hk")) {
							holder.mRouteNameColorTail
									.setVisibility(View.VISIBLE);

							holder.mRouteNameColorTail
									.setTextColor(Color
											.parseColor(Config.HKCityNameColor));
							RouteInfo rInfo = ReadBusInfoDB
									.getRouteInfo(strDest.routeId);

							if (mLanguage.toLowerCase().contains("en"))
								holder.mRouteNameColorTail.setText(rInfo
										.companyNameEn);
							else
								holder.mRouteNameColorTail.setText(rInfo
										.companyName);

							showHKCTBKMBCompName(mLanguage,
									holder.mRouteNameColorTail, strDest);
						}
					} catch (Exception ex) {
					}

				} else if (DownloadEstimateTime.isLOSGroupCity(strDest.routeId)
						|| DownloadEstimateTime
								.isSupportedGFTSCity(strDest.routeId)
						|| strDest.routeId.startsWith("bru")
						|| DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(strDest.routeId)
						|| strDest.routeId.startsWith("bar")

				) {
					holder.mRouteNameHead.setVisibility(View.VISIBLE);

					String strSpace = "";
					boolean formatBlankRouteColor = ShowDetailInfo
							.formatRouteColor(holder.mRouteNameHead,
									strDest.routeId);

					if (formatBlankRouteColor)
						strSpace = " ";

					holder.mRouteNameHead.setTypeface(
							holder.mRouteNameHead.getTypeface(), Typeface.BOLD);
					holder.mRouteNameHead.setText(strSpace
							+ RecentCustomRouteAlias.routeName(strDest.routeId)
							+ strSpace + " ");

					holder.mRouteName.setText(ShowDetailInfo
							.getRouteDestinationFinal(strDest));

					if (strDest.routeId.startsWith("vcv"))
						holder.mRouteName.setSingleLine(true);
				} else if (strDest.routeId.startsWith("lot")) {
					holder.mRouteName.setText(RecentCustomRouteAlias
							.routeName(strDest.routeId));
				} else if (strDest.routeId.startsWith("hk")) {
					holder.mRouteName.setText(RecentCustomRouteAlias
							.routeName(strDest.routeId)
							+ " "
							+ ShowDetailInfo.getRouteDestination(strDest));
				} else {
					holder.mRouteName.setText(RecentCustomRouteAlias
							.routeName(strDest.routeId)
							+ " "
							+ ShowDetailInfo.getRouteDestinationFinal(strDest));
				}

				if (strDest.routeId.startsWith("nyc")) {
					holder.mStopNameMiddle
							.setText(Html
									.fromHtml("<b><big><font color=\"#1111ee\">"
											+ strDest.name().replace("MTA_", "")
											+ "</font></big></b>"));
				} else if (strDest.routeId.startsWith("vcv")
						|| strDest.routeId.startsWith("ptl")
						|| strDest.routeId.startsWith("wil")
						|| strDest.routeId.startsWith("ire")
						|| strDest.routeId.startsWith("sin")
						|| DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
						|| DownloadEstimateTime.isOCTGroupCity(strDest.routeId)
						|| strDest.routeId.startsWith("bar")
						|| PrepareDataFacade
								.isShowStopLocationIdGTFSCity(strDest.routeId)) {
					// The display id drops the first three characters of stopLocationId.
					holder.mStopNameMiddle
							.setText(Html
									.fromHtml("<b><big><big><font color=\"#1111ee\">"
											+ strDest.name()
											+ "</font></big></big></b> #"
											+ strDest.stopLocationId
													.substring(3).replace(
															"MTA_", "")));

					if (strDest.routeId.startsWith("wil")
							|| strDest.routeId.startsWith("ire")) {
						holder.mStopNameMiddle
								.setText(Html
										.fromHtml("<font color=\"#55aabb\">"
												+ strDest.stopLocationId
														.substring(3).replace(
																"MTA_", "")
												+ "</font> <font color=\"#000000\">"
												+ strDest.name() + "</font>"));
					} else if (strDest.routeId.startsWith("bar")) {
						// Only the part after the first "." is shown when one exists. "abc12.345"
						// becomes "12.345" and then "345".
						String strStopId = strDest.stopLocationId.substring(3);
						String strLaptId = strStopId;
						String[] strId = strStopId.split("\\.");

						if (strId.length >= 2) {
							strLaptId = strId[1];
						}

						holder.mStopNameMiddle
								.setText(Html
										.fromHtml("<b><big><big><font color=\"#1111ee\">"
												+ strDest.name()
												+ "</font></big></big></b><br><font color=\"#666666\"> #"
												+ strLaptId + "</font>"));
					} else if (strDest.routeId.startsWith("syd")) {

						holder.mStopNameMiddle.setSingleLine(false);

						String strStopId = strDest.stopLocationId.substring(3);
						holder.mStopNameMiddle
								.setText(Html
										.fromHtml("<b><big><big><font color=\"#1111ee\">"
												+ strDest.name()
												+ "</font></big></big></b><br><font color=\"#444444\">"
												+ strStopId + "</font>"));

					} else if ((PrepareDataFacade
							.isShowStopLocationIdGTFSCity(strDest.routeId))
							|| DownloadEstimateTime
									.isOCTGroupCity(strDest.routeId)) {

						String strStopId = strDest.stopLocationId.substring(3);

						// A stop id found in londonLaptIdStopId is replaced by its mapped value.
						// Otherwise the stripped id is kept.
						String strLaptId = (String) ReadBusInfoDB.londonLaptIdStopId
								.get(strStopId);

						String strLocationId = "";

						if (strLaptId != null)
							strStopId = strLaptId;

						strLocationId = "#" + strStopId;

						if (PrepareDataFacade
								.isShowStopLocationIdGTFSCity(strDest.routeId)) {
							holder.mStopNameMiddle.setSingleLine(false);
							strLocationId = strStopId;
						}

						// When Config.bShowLocationId is off, the id line stays but is empty.
						if (!Config.bShowLocationId)
							strLocationId = "";

						holder.mStopNameMiddle
								.setText(Html
										.fromHtml("<b><big><big><font color=\"#1111ee\">"
												+ strDest.name()
												+ "</font></big></big></b><br><font color=\"#666666\"> "
												+ strLocationId + "</font>"));
					}
				} else if (strDest.routeId.startsWith("ttc")
						|| DownloadEstimateTime
								.isSupportedGFTSCity(strDest.routeId)) {
					holder.mStopNameMiddle
							.setText(Html
									.fromHtml("<b><big><font color=\"#1111ee\">"
											+ strDest.name()
											+ "</font></big></b>"));
				} else {
					holder.mStopNameMiddle
							.setText(strDest.name().replace("MTA_", ""));
				}

				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mContext.getResources().getDimension(
								R.dimen.abc_text_size_medium_material));
				// For "hk" routes this replaces the stop name text set above, using a smaller base
				// size with enlarged HTML tags.
				if (strDest.routeId.startsWith("hk")) {

					holder.mStopNameMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							mContext.getResources().getDimension(
								R.dimen.abc_text_size_small_material));
					holder.mStopNameMiddle
							.setText(Html
									.fromHtml("<b><big><big><font color=\"#1111ee\">"
											+ strDest.name().replace("MTA_", "")
											+ "</font></big></big></b>"));
				} else {
					holder.mStopNameMiddle
							.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									mContext.getResources()
											.getDimension(
													R.dimen.abc_text_size_small_material));
				}

				showExpandContent(holder, strDest);
			} else {
				// Tour, etc
				holder.mRouteNameHead.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.GONE);
				holder.mIvExpand.setVisibility(View.INVISIBLE);
				holder.mLlStopName.setVisibility(View.VISIBLE);
				holder.mStopName.setVisibility(View.VISIBLE);
				holder.mStopNameMiddle.setVisibility(View.GONE);

				try {
					holder.mTvRouteNameExtra.setVisibility(View.GONE);
				} catch (Exception ex) {
				}

				// In STOPNAME rows, stopId carries the heading text and goBack carries a subtitle.
				// A subtitle of "-" hides the route name line.
				if (strDest.routeId.equals("STOPNAME")) {
					try {
						holder.mRouteNameColorHead.setTypeface(
								holder.mRouteName.getTypeface(),
								Typeface.NORMAL);
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						holder.mRouteNameColorHead
								.setBackgroundColor(Color.TRANSPARENT);
						holder.mRouteNameColorHead.setTextColor(Color
								.parseColor("#333333"));
						holder.mRouteNameColorHead.setText(strDest.stopId);
						holder.mRouteName.setText(strDest.goBack);

						if (strDest.goBack.equals("-"))
							holder.mRouteName.setVisibility(android.view.View.GONE);
					} catch (Exception ex) {
					}
				} else if (strDest.routeId.equals("ROUTENAME")
						|| strDest.routeId.equals("routename")) {
					try {
						// In ROUTENAME rows, stopId holds the actual route id. The long name falls
						// back to a destination built from goBack when the database has none.
						String strRouteId = strDest.stopId;
						RouteInfo rInfo = ReadBusInfoDB
								.getRouteInfo(strRouteId);

						if (rInfo != null) {

							String route_long_name = "";

							if (rInfo.longName != null)
								route_long_name = rInfo.longName;
							else
								route_long_name = ShowDetailInfo
										.getRouteDestinationFinal(
												rInfo.routeId, strDest.goBack,
												false);

							if (Config.bShowRouteColor(rInfo.routeId)) {
								holder.mRouteNameColorHead
										.setVisibility(View.VISIBLE);

								boolean formatBlankRouteColor = ShowDetailInfo
										.formatRouteColor(
												holder.mRouteNameColorHead,
												rInfo.routeId);

								String strSpace = formatBlankRouteColor ? " "
										: "";

								holder.mRouteNameColorHead
										.setTypeface(
												holder.mRouteNameColorHead
														.getTypeface(),
												Typeface.BOLD);
								holder.mRouteNameColorHead
										.setText(strSpace
												+ RecentCustomRouteAlias
														.routeName(rInfo.routeId)
												+ " ");

								holder.mRouteName.setText(route_long_name);

								if (strRouteId.startsWith("hk")) {
									holder.mRouteNameColorTail
											.setVisibility(View.VISIBLE);

									holder.mRouteNameColorTail
											.setTextColor(Color
													.parseColor(Config.HKCityNameColor));
									RouteInfo rInfo2 = ReadBusInfoDB
											.getRouteInfo(strRouteId);

									if (mLanguage.toLowerCase().contains("en"))
										holder.mRouteNameColorTail
												.setText(rInfo2
														.companyNameEn);
									else
										holder.mRouteNameColorTail
												.setText(rInfo2
														.companyName);

									showHKCTBKMBCompName(mLanguage,
											holder.mRouteNameColorTail,
											strRouteId);
								}

								showRouteCompanyName(holder, rInfo);
							} else {
								holder.mRouteName.setText(RecentCustomRouteAlias
										.routeName(rInfo.routeId)
										+ " - "
										+ route_long_name);
							}
						}
					} catch (Exception ex) {
					}
				} else if (strDest.routeId.equals("TRA")
						|| strDest.routeId.equals("THSR")) {
					try {
						holder.mRouteNameColorHead.setTypeface(
								holder.mRouteName.getTypeface(), Typeface.BOLD);
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						holder.mRouteNameColorHead
								.setBackgroundColor(Color.parseColor("#ffffff"));
						holder.mRouteNameColorHead.setTextColor(Color
								.parseColor("#55aabb"));
						holder.mRouteNameColorHead.setText(strDest.stopId);
						holder.mRouteName.setText(strDest.goBack);

						// In TRA and THSR header rows, stopId and goBack are display text. An
						// empty goBack hides the second line.
						if (strDest.goBack.isEmpty())
							holder.mRouteName.setVisibility(android.view.View.GONE);
					} catch (Exception ex) {
					}
				} else if (strDest.routeId.equals("TOUR")) {
					try {
						holder.mRouteNameColorHead.setTypeface(
								holder.mRouteName.getTypeface(),
								Typeface.NORMAL);
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);
						holder.mRouteNameColorHead
								.setBackgroundColor(Color.TRANSPARENT);
						holder.mRouteNameColorHead
								.setTextColor(Color.parseColor("#333333"));
						holder.mRouteNameColorHead.setText(strDest.stopId);
						holder.mRouteName.setVisibility(android.view.View.GONE);
					} catch (Exception ex) {
					}
				} else {
					if (Config.bShowRouteColor(strDest.routeId)) {
						holder.mRouteNameColorHead.setVisibility(View.VISIBLE);

						boolean formatBlankRouteColor = ShowDetailInfo
								.formatRouteColor(holder.mRouteNameColorHead,
										strDest.routeId);

						String strSpace = formatBlankRouteColor ? " " : "";

						holder.mRouteNameColorHead.setTypeface(
								holder.mRouteNameColorHead.getTypeface(),
								Typeface.BOLD);
						holder.mRouteNameColorHead
								.setText(strSpace
										+ RecentCustomRouteAlias
												.routeName(strDest.routeId)
										+ " ");

						if (strDest.routeId.startsWith("hk")) {
							holder.mRouteName.setText(ShowDetailInfo
									.getRouteDestination(strDest));
						} else {
							holder.mRouteName.setText(ShowDetailInfo
									.getRouteDestinationFinal(strDest));
						}

						try {
							// The favorite star appears only outside the favorite-stop view, which
							// shows shortcut pins instead. Keys have the form "stopId:routeId".
							if (!AdaptorArrivalBus.this.bShowingFavoriteStop) {
								holder.mRouteName
										.setCompoundDrawablesWithIntrinsicBounds(
												0, 0, 0, 0);

								// The drawables are cleared first so a recycled row does not keep
								// another row's star.
								if (favoriteStop != null
										&& favoriteStop.keySet().contains(
												strDest.stopId + ":"
														+ strDest.routeId)) {
									holder.mRouteName
											.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.favorite24, 0,
													0, 0);

									holder.mRouteName.setCompoundDrawablePadding(0);

								}
							}
						} catch (Exception ex) {
						}

						showRouteCompanyName(holder, strDest);

						try {
							if (strDest.routeId.startsWith("hk")) {
								holder.mRouteNameColorTail
										.setVisibility(View.VISIBLE);

								holder.mRouteNameColorTail
										.setTextColor(Color
												.parseColor(Config.HKCityNameColor));
								RouteInfo rInfo = ReadBusInfoDB
										.getRouteInfo(strDest.routeId);

								if (mLanguage.toLowerCase().contains("en"))
									holder.mRouteNameColorTail.setText(rInfo
											.companyNameEn);
								else
									holder.mRouteNameColorTail.setText(rInfo
											.companyName);

								showHKCTBKMBCompName(mLanguage,
										holder.mRouteNameColorTail, strDest);
							}
						} catch (Exception ex) {
						}
					} else if (Config.mrtCodeNameMap.containsKey(strDest.routeId
							.substring(0, 3))) {
						try {
							holder.mRouteNameColorHead.setVisibility(View.VISIBLE);

							String transName = Translation.translation(mLanguage,
									Config.mrtCodeNameMap.get(strDest.routeId
											.substring(0, 3)), strDest.routeId
											.substring(0, 3).toUpperCase());

							boolean formatBlankRouteColor = ShowDetailInfo
									.formatRouteColor(holder.mRouteNameColorHead,
											strDest.routeId);

							String strSpace = formatBlankRouteColor ? " " : "";

							holder.mRouteNameColorHead.setTypeface(
									holder.mRouteNameColorHead.getTypeface(),
									Typeface.BOLD);
							holder.mRouteNameColorHead.setText(strSpace + transName
									+ " ");

							holder.mRouteName.setSingleLine(true);
							holder.mRouteName.setText(RecentCustomRouteAlias
									.routeName(strDest.routeId)
									+ " - "
									+ ShowDetailInfo
											.getRouteDestinationFinal(strDest));
						} catch (Exception ex) {
						}
					} else {
						holder.mRouteName.setText(RecentCustomRouteAlias
								.routeName(strDest.routeId)
								+ " - "
								+ ShowDetailInfo.getRouteDestinationFinal(strDest));
					}
				}

				try {
					// With the sequence circle on, the row shows "Go" when goBack is "0" and "Bk"
					// otherwise, and padding is taken from the link-line column. Without it, the
					// line is hidden and 5-pixel row padding is restored.
					if (showSeqCircle && (Config.bShowGoBackCircleArrivalTime)) {
						holder.mLlExpand.setPadding(0, toPixel(7), 0,
								toPixel(7));
						holder.mLlLinkLine.setVisibility(View.VISIBLE);

						holder.mLlRoot.setPadding(0, 0, 0, 0);
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);

						layoutParam.setMargins(0, 0, 0, 0);
						holder.mLlParentArrivalArrivalTime
								.setLayoutParams(layoutParam);

						AdaptorBusStop.setSeqCircleAndVerticalLine(
								activity,
								mRecentFontIndex,
								showFilledSeqCircle,
								holder.mTvSeqCircle,
								holder.mLinkLine,
								R.drawable.circlebackgroundplatformempty2small,
								Config.forceShowGoBackCircleArrivalBusColor,
								Config.forceShowGoBackCircleArrivalBusCircleWidth);

						holder.mLinkLineHorizontal
								.setImageResource(R.drawable.verticalline);

						String goBackSeq = strDest.goBack.equals("0") ? Translation
								.translation(mLanguage, "去", "Go")
								: Translation.translation(mLanguage, "返", "Bk");
						holder.mTvSeqCircle.setText(goBackSeq);

						if (Config.forceShowGoBackCircleArrivalBusBoldFace) {
							holder.mTvSeqCircle.setTypeface(
									holder.mTvSeqCircle.getTypeface(),
									Typeface.BOLD);
						}
					} else {
						holder.mLlLinkLine.setVisibility(View.GONE);
						holder.mLlRoot.setPadding(0, toPixel(5), 0, toPixel(5));
						LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);

						layoutParam.setMargins(0, toPixel(2), 0, toPixel(2));
						holder.mLlParentArrivalArrivalTime
								.setLayoutParams(layoutParam);
					}
				} catch (Exception ex) {
				}
			}

			try {
				if (bShowingFavoriteStop) {
					holder.mRouteName
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					holder.mRouteNameColorHead
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					// Shortcut keys for STOPNAME rows put the pin on the header label, because the
					// route name line may be hidden there.
					String shortcutKey = ArrivalTimeActivity
							.getShortcutKey(strDest, mLanguage);

					if (shortcutKey != null
							&& shortcutSet != null
							&& shortcutSet.contains(shortcutKey)) {
						if (shortcutKey.contains("STOPNAME")) {
							holder.mRouteNameColorHead
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.pin24, 0, 0, 0);

							holder.mRouteNameColorHead
									.setCompoundDrawablePadding(0);
						} else {
							holder.mRouteName
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.pin24, 0, 0, 0);

							holder.mRouteName.setCompoundDrawablePadding(0);
						}
					}
				}
			} catch (Exception ex2) {
			}

			try {
				if (arrivalTimeColor != null)
					holder.mRouteName.setTextColor(arrivalTimeColor);
				else
					holder.mRouteName.setTextColor(Color.BLACK);
			} catch (Exception ex2) {
			}

			holder.mLlExpand.setTag(holder);
			holder.mPlatform.setVisibility(View.GONE);
			holder.mStopName.setTextColor(Color.WHITE);
			holder.mStopName.setText(strDest.name());
			holder.mStopName.setTag(strDest);

			final Drawable selector = activity.getResources().getDrawable(
					R.drawable.selectorstopname);

			holder.mStopName.setBackground(selector);

			// A color set for the chosen font index takes precedence. Only when none exists is the
			// color derived from estimateTime alone.
			Integer safeColorInt = RecentFontSize
					.getArrivalTimeColorNearestArrivalAndNearestStop(
							mRecentFontIndex, strDest.estimateTime);

			if (safeColorInt == null) {
				safeColorInt = ArrivalTimeColor
						.getArrivalTimeBackgroundColor(strDest.estimateTime);
			}

			holder.mArrivalTime.setTextColor(safeColorInt);

			// The extra style draws the time in the line views and leaves mArrivalTime hidden.
			// Only the plain and bubble styles paint the background on mArrivalTime.
			if (extraStyle) {
				holder.mArrivalTimeTvLineMain.setTextColor(safeColorInt);
				holder.mArrivalTimeTvLineSub.setTextColor(safeColorInt);
			} else
				holder.mArrivalTime.setBackground(drawable);

			if (bubbleStyle) {
				Drawable drawableTriangle = ArrivalTimeColor
						.getArrivalTimePointerBackgroundDrawable(activity,
								strDest.estimateTime,
								layoutResourceIdAndTriangleDone);

				// When no pointer drawable matches this estimate, the triangle is hidden instead
				// of showing the recycled one.
				if (drawableTriangle == null) {
					holder.mArrivalTimeImgTriangleSrc
							.setVisibility(View.INVISIBLE);
				} else
					holder.mArrivalTimeImgTriangleSrc
							.setImageDrawable(drawableTriangle);
			}

			if (strDest.routeId.startsWith("lot")) {
				if (extraStyle)
					holder.mArrivalTimeTvLineMain.setText("TUBE");
				else
					holder.mArrivalTime.setText("TUBE");
			} else if (strDest.routeId.startsWith("sin")
					|| PrepareDataHelper.isNYCGroupCity(strDest.routeId)
					|| strDest.routeId.startsWith("bru")
					|| DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
					|| DownloadEstimateTime.isOCTGroupCity(strDest.routeId)
					|| strDest.routeId.startsWith("bar")
			) {
				// An estimateTime of -98 means platform carries the departure text. Its first five
				// characters are shown in place of a countdown.
				if ((strDest.estimateTime == -98)
						&& (strDest.platform != null)) {
					if (timeDigitSize != null)
						holder.mArrivalTimeTvLineMain.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								timeDigitSize.floatValue());

					if (extraStyle)
						holder.mArrivalTimeTvLineMain.setText(strDest.platform
								.split("@@")[0].substring(0, 5));
					else
						holder.mArrivalTime.setText(strDest.platform.split("@@")[0]
								.substring(0, 5));
				} else {
					if (extraStyle)
						ArrivalTimeColor.showArrivalTimeTextCircle(
								mContext,
								holder.mArrivalTimeTvLineMain,
								holder.mArrivalTimeTvLineSub,
								strDest.estimateTime,
								DownloadEstimateTime.downloadQueueId(strDest),
								circleDigitSize, textAndOrTextHK);
					else
						holder.mArrivalTime
								.setText(ShowDetailInfo.convertEstimateTime(
										strDest.estimateTime,
										DownloadEstimateTime
												.downloadQueueId(strDest)));
				}
			}

			else if (PrepareDataHelper.isLOSGroupCity(strDest.routeId)) {
				if (extraStyle)
					ArrivalTimeColor.showArrivalTimeTextCircle(
							mContext,
							holder.mArrivalTimeTvLineMain,
							holder.mArrivalTimeTvLineSub,
							strDest.estimateTime,
							strDest.routeId,
							circleDigitSize, textAndOrTextHK);
				else
					holder.mArrivalTime
							.setText(ShowDetailInfo.convertEstimateTime(
									strDest.estimateTime,
									strDest.routeId));
			} else if (strDest.routeId.startsWith("ire")
					&& (strDest.platform != null)
					&& (!strDest.platform.isEmpty())) {
				if (extraStyle)
					holder.mArrivalTimeTvLineMain
							.setText(strDest.platform.split("@@")[1]);
				else
					holder.mArrivalTime.setText(strDest.platform.split("@@")[1]);
			} else if (((DownloadEstimateTime.isSupportedGFTSCity(strDest.routeId))
					|| (DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
							|| DownloadEstimateTime
									.isOCTGroupCity(strDest.routeId)))
					&& (strDest.estimateTime == -98)
					&& (strDest.platform != null)) {
				if (timeDigitSize != null)
					holder.mArrivalTimeTvLineMain.setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							timeDigitSize.floatValue());
				if (extraStyle)
					holder.mArrivalTimeTvLineMain.setText(strDest.platform
							.split("@@")[0].substring(0, 5));
				else
					holder.mArrivalTime.setText(strDest.platform.split("@@")[0]
							.substring(0, 5));
			} else {
				// Outside the city groups above, -98 shows "-" for "hk" routes and the raw
				// platform text otherwise.
				if (strDest.estimateTime == -98) {

					if (strDest.routeId.startsWith("hk")) {
						holder.mArrivalTime.setText("-");
						holder.mArrivalTimeTvLineMain.setText("-");
					} else {
						if (timeDigitSize != null)
							holder.mArrivalTimeTvLineMain.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									timeDigitSize.floatValue());
						if (extraStyle)
							holder.mArrivalTimeTvLineMain
									.setText(strDest.platform);
						else
							holder.mArrivalTime.setText(strDest.platform);
					}
				} else {
					if (strDest.routeId.startsWith("ptl")) {
						if (extraStyle)
							ArrivalTimeColor.showArrivalTimeTextCircle(
									mContext,
									holder.mArrivalTimeTvLineMain,
									holder.mArrivalTimeTvLineSub,
									strDest.estimateTime,
									DownloadEstimateTime.downloadQueueId(strDest),
									circleDigitSize, textAndOrTextHK);
						else
							holder.mArrivalTime
									.setText(ShowDetailInfo.convertEstimateTime(
											strDest.estimateTime,
											DownloadEstimateTime
													.downloadQueueId(strDest)));
					} else {
						if (extraStyle)
							ArrivalTimeColor.showArrivalTimeTextCircle(
									mContext,
									holder.mArrivalTimeTvLineMain,
									holder.mArrivalTimeTvLineSub,
									strDest.estimateTime,
									strDest.routeId,
									circleDigitSize, textAndOrTextHK);
						else
							holder.mArrivalTime
									.setText(ShowDetailInfo.convertEstimateTime(
											strDest.estimateTime,
											strDest.routeId));
					}
				}
			}

			if ((!Config.bShowHKArrivalTime)
					&& ((Config.cityId != null) && (Config.cityId.size() > 0)
							&& Config.cityId.get(0).equals("hkb"))) {
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mArrivalTimeTvLine.setVisibility(View.GONE);
			}

			// Non-realtime "hk" routes always show "-". This overrides any time set above.
			if (strDest.routeId.startsWith("hk")
					&& !PrepareDataFacade.isHKRealtimeRoute(strDest.routeId)) {
				holder.mArrivalTime.setText("-");
				holder.mArrivalTimeTvLineMain.setText("-");
				holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
			}

			// Platform text appears only for route ids outside this list, and only when non-empty.
			// The two checks below hide it again for GTFS cities and the hkb city.
			if (!strDest.routeId.startsWith("kee")
					&& !strDest.routeId.startsWith("htp")
					&& !strDest.routeId.startsWith("wil")
					&& !strDest.routeId.startsWith("ire")
					&& !strDest.routeId.startsWith("tpe")
					&& !strDest.routeId.startsWith("ntp")
					&& !strDest.routeId.startsWith("tao")
					&& !strDest.routeId.startsWith("tai")
					&& !strDest.routeId.startsWith("hua")
					&& !strDest.routeId.startsWith("yil")
					&& !strDest.routeId.startsWith("nan")
					&& !strDest.routeId.startsWith("chc")
					&& !strDest.routeId.startsWith("cyc")
					&& !strDest.routeId.startsWith("cyi")
					&& !strDest.routeId.startsWith("yun")
					&& !strDest.routeId.startsWith("mia")
					&& !strDest.routeId.startsWith("hsn")
					&& !strDest.routeId.startsWith("hsc")
					&& !strDest.routeId.startsWith("pin")
					&& !strDest.routeId.startsWith("pen")
					&& !strDest.routeId.startsWith("tch")
					&& !strDest.routeId.startsWith("ksn")
					&& !strDest.routeId.startsWith("tan")
					&& !strDest.routeId.startsWith("kin")
					&& !strDest.routeId.startsWith("int")
					&& !strDest.routeId.startsWith("lot")
					&& !PrepareDataHelper.isNYCGroupCity(strDest.routeId)
					&& !strDest.routeId.startsWith("ptl")
					&& !strDest.routeId.startsWith("sin")
					&& !strDest.routeId.startsWith("bru")
					&& !DownloadEstimateTime.isCTAGroupCity(strDest.routeId)
					&& !DownloadEstimateTime.isOCTGroupCity(strDest.routeId)
					&& !strDest.routeId.startsWith("bar")
					&& !PrepareDataHelper.isLOSGroupCity(strDest.routeId)
					&& (strDest.platform != null)
					&& (!strDest.platform.isEmpty())) {
				holder.mPlatform.setVisibility(View.VISIBLE);
				holder.mPlatform.setText(strDest.platform);
			}

			if (DownloadEstimateTime.isSupportedGFTSCity(strDest.routeId))
				holder.mPlatform.setVisibility(View.GONE);
			if (((Config.cityId != null) && (Config.cityId.size() > 0)
					&& Config.cityId.get(0).equals("hkb")))
				holder.mPlatform.setVisibility(View.GONE);
		}

		if (mShowType == 0) {
			if (strDest.routeId.equals("STOPNAME")) {
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mContext.getResources().getDimension(
								R.dimen.abc_text_size_medium_material));
			} else {
				holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						RecentFontSize.getFontSize(mContext, mRecentFontIndex));
			}
			holder.mRouteNameColorHead.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					RecentFontSize
							.getFontSize(mContext, mRecentFontIndex));
		}

		if ((strDest.routeId.startsWith("sin")
				|| strDest.routeId.startsWith("ptl"))
				&& ((strDest.plateNum != null) && (!strDest.plateNum.isEmpty()))) {
			if (strDest.estimateTime >= 0) {
			}
		}

		// These label rows reuse the time column as a type tag. For train rows, sequenceNo picks
		// the tag: 2, 3, 0 or anything else.
		if (strDest.routeId.equals("TRA") || strDest.routeId.equals("THSR")) {
			holder.mPlatform.setVisibility(View.GONE);
			holder.mLlStopName.setVisibility(View.GONE);

			String trainTypeText = "";

			if (strDest.sequenceNo == 2)
				trainTypeText = Translation.translation(mLanguage, "台鐵", "TRA");
			else if (strDest.sequenceNo == 3)
				trainTypeText = Translation.translation(mLanguage, "高鐵", "THSR");
			else if (strDest.sequenceNo == 0)
				trainTypeText = Translation.translation(mLanguage, "車班", "Train");
			else
				trainTypeText = Translation.translation(mLanguage, "車站", "Station");

			holder.mArrivalTime.setText(trainTypeText);
			holder.mArrivalTimeTvLineMain.setText(trainTypeText);
			holder.mRouteName.setSingleLine(false);
			holder.mRouteName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(
							R.dimen.abc_text_size_medium_material));
		}

		if (strDest.routeId.equals("STOPNAME")) {
			holder.mPlatform.setVisibility(View.GONE);
			holder.mLlStopName.setVisibility(View.GONE);

			String stopLabelText = Translation.translation(mLanguage, "站牌",
					"STOP");
			holder.mArrivalTime.setText(stopLabelText);
			holder.mArrivalTimeTvLineMain.setText(stopLabelText);
			holder.mRouteName.setSingleLine(false);
		}

		if (strDest.routeId.equals("TOUR")) {
			holder.mPlatform.setVisibility(View.GONE);
			holder.mLlStopName.setVisibility(View.GONE);

			String tourLabelText = Translation
					.translation(mLanguage, "參訪行程", "Tour");
			holder.mArrivalTime.setText(tourLabelText);
			holder.mArrivalTimeTvLineMain.setText(tourLabelText);

			holder.mRouteName.setSingleLine(false);
		}

		if (strDest.routeId.equals("ROUTENAME")
				|| strDest.routeId.equals("routename")) {
			holder.mPlatform.setVisibility(View.GONE);
			holder.mLlStopName.setVisibility(View.GONE);

			String routeLabelText = Translation
					.translation(mLanguage, "路線", "ROUTE");
			holder.mArrivalTime.setText(routeLabelText);
			holder.mArrivalTimeTvLineMain.setText(routeLabelText);

			holder.mRouteName.setSingleLine(false);
		}

		holder.mLlNextBusInfo.setVisibility(View.GONE);
		String str_nextbustime = null;
		String str_estimate_nextbustime = null;

		// getNextBusInfo returns two strings from plateNum, and only the second decides whether a
		// next-bus line appears. A route missing from mStopIdNextBusTimeMap ends the fallback
		// lookup through the catch.
		String[] nextBusInfo = AdaptorBusStop.getNextBusInfo(strDest.plateNum);
		str_nextbustime = nextBusInfo[0];
		str_estimate_nextbustime = nextBusInfo[1];

		try {
			if ((str_estimate_nextbustime == null)
					&& (mStopIdNextBusTimeMap != null)) {
				Map<String, String> routeTimeBulk = mStopIdNextBusTimeMap
						.get(strDest.routeId);

				String routeTimeInfo = routeTimeBulk.get(strDest.stopId);

				if (routeTimeInfo != null) {
					str_nextbustime = "";
					str_estimate_nextbustime = routeTimeInfo;
				}
			}
		} catch (Exception ex) {
		}

		boolean bSupportNextBusTime = RouteStopActivity.isTaiwanCity(strDest.routeId);

		// Outside Taiwan cities, next-bus info needs both the global setting and the user flag,
		// except for "sin" and LOS group routes. Taiwan cities follow their own switch. GTFS
		// cities never show it.
		if (bSupportNextBusTime == false) {
			if ((Config.showNextBus.equals("0") || !mShowNextBusFlag)
					&& !strDest.routeId.startsWith("sin")
					&& !PrepareDataHelper.isLOSGroupCity(strDest.routeId)) {
				str_estimate_nextbustime = null;
			}
		} else {
			if (Config.bShowNextBusTimeOnArrivalBus == false) {
				str_estimate_nextbustime = null;
			}
		}

		if (DownloadEstimateTime.isSupportedGFTSCity(strDest.routeId)) {
			str_estimate_nextbustime = null;
		}

		if ((str_estimate_nextbustime != null)
				&& (!str_estimate_nextbustime.isEmpty())) {
			// Entries are separated by "@@", and each must hold at least two "@"-separated parts.
			// Only the first two entries are used: "A@B@@C@D" formats (A,B) and (C,D). A malformed
			// entry leaves its slot blank.
			String[] ebs = str_estimate_nextbustime.split("@@");

			String nBus1Info = "";
			String nBus2Info = "";

			boolean onlyShowTwoNextbus = (bSupportNextBusTime == false);

			for (int idx = 0; idx < ebs.length && idx < 2; idx++) {
				String ebsData = ebs[idx];

				String[] ebsList = ebsData.split("@");

				if (ebsList.length >= 2) {
					if (idx == 0)
						nBus1Info = AdaptorBusStop.formatNextBusString(
								mLanguage, ebsList[0], ebsList[1],
								onlyShowTwoNextbus);
					else
						nBus2Info = AdaptorBusStop.formatNextBusString(
								mLanguage, ebsList[0], ebsList[1],
								onlyShowTwoNextbus);
				}
			}

			holder.mLlNextBusInfo.setVisibility(View.VISIBLE);

			holder.mTvNextBusInfo1.setText(Html
					.fromHtml(Config.nextBusTimeBigStart + nBus1Info
							+ "&nbsp;&nbsp;&nbsp;" + nBus2Info
							+ Config.nextBusTimeBigEnd));

			holder.mTvNextBusInfo2.setVisibility(View.GONE);
		}

		try {
			if (mSetOrderMode) {
				if (position == mSelectedItemIndex) {
					holder.mLlRoot.setBackgroundColor(Color.parseColor("#cccccc"));
				}
			}

			// Package schedule details apply only in the favorite view and only when the folder is
			// a package folder, which setFavoriteStopFolder decides.
			if (bShowingFavoriteStop && bIsPackageSchedule) {
				showPackageInfo(strDest, holder, strDest.extraInfo);
			}
		} catch (Exception ex) {
		}

		return vi;
	}

	public void showExpandContent(final ViewHolder holder, final StopInfo sInfo) {

		// Route ids starting with "hk", "bru" and "sin" never expand. For "hk" and "bru", the
		// platform text is shown directly as an extra line when it is non-empty. "sin" rows always
		// hide that line.
		if (sInfo.routeId.startsWith("hk")
				|| sInfo.routeId.startsWith("bru")
				|| sInfo.routeId.startsWith("sin")
		) {
			holder.mIvExpand.setVisibility(View.GONE);

			if (!sInfo.routeId.startsWith("sin")
					&& (sInfo.platform != null)
					&& (!sInfo.platform.isEmpty())) {
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);

				if (sInfo.routeId.startsWith("hk")) {
					holder.mAdditionalMsg
							.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
									.getResources().getDimension(
											R.dimen.abc_text_size_medium_material));
					holder.mAdditionalMsg.setText(Html
							.fromHtml(AdaptorNearStop.removehkbr(sInfo.platform)));
				} else
					holder.mAdditionalMsg.setText(Html
							.fromHtml(sInfo.platform));
			} else
				holder.mAdditionalMsg.setVisibility(View.GONE);

			return;
		}

		// The listener reads the holder from the view's tag instead of using the captured
		// parameter. A recycled row therefore toggles whatever item is bound to it at click time.
		// The tag is set later in getView, before any click can happen.
		holder.mLlExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSetOrderMode)
					return;

				ViewHolder holder = (ViewHolder) v.getTag();
				StopInfo sInfo = holder.item;

				// Expansion state is kept in nameEng on the StopInfo itself: "0" means collapsed
				// and "2" means expanded. Because the item holds the state, it survives view
				// recycling and rebinding. Any other value, including null, makes the row ignore
				// clicks.
				if (sInfo.nameEng != null && sInfo.nameEng.equals("0")) {
					sInfo.nameEng = "2";

					showExpandContent(holder, sInfo);

				} else if (sInfo.nameEng != null && sInfo.nameEng.equals("2")) {
					sInfo.nameEng = "0";

					showExpandContent(holder, sInfo);
				}
			}

		});

		// Only the states "0" and "2" change the icon and message. For any other value the row
		// keeps whatever the previous binding left.
		if (sInfo.nameEng != null && sInfo.nameEng.equals("0")) {

			holder.mAdditionalMsg.setVisibility(View.GONE);

			Drawable drawableExpand = activity.getResources().getDrawable(
					R.drawable.expand);

			holder.mIvExpand.setBackground(drawableExpand);

		} else if (sInfo.nameEng != null && sInfo.nameEng.equals("2")) {

			holder.mAdditionalMsg.setVisibility(View.VISIBLE);

			if (sInfo.platform == null || sInfo.platform.isEmpty()) {
				holder.mAdditionalMsg.setText(noService);
			} else {
				if (sInfo.routeId.startsWith("wil")
						|| sInfo.routeId.startsWith("ire")) {
					holder.mAdditionalMsg.setText(Html
							.fromHtml(sInfo.platform.split("@@")[0]));
				} else if ((sInfo.routeId.startsWith("bar")
						|| (DownloadEstimateTime
								.isSupportedGFTSCity(sInfo.routeId))
						|| (DownloadEstimateTime.isCTAGroupCity(sInfo.routeId)
								|| DownloadEstimateTime
										.isOCTGroupCity(sInfo.routeId))) && sInfo.platform != null
						&& sInfo.estimateTime == -98) {

					// The platform text is split on "@@". The second part fills the expanded
					// message. For CTA and OCT group cities, the first five characters of the
					// first part also replace the arrival time text. A single part shows
					// noService.
					String[] seperatPlatform = sInfo.platform.split("@@");

					if (seperatPlatform.length > 1) {
						if (sInfo.routeId.startsWith("bar")
								|| (DownloadEstimateTime
										.isSupportedGFTSCity(sInfo.routeId)))
							holder.mAdditionalMsg.setText(Html
									.fromHtml(ShowDetailInfo
											.removebrArrivalTime(seperatPlatform[1])));
						else
							holder.mAdditionalMsg.setText(Html
									.fromHtml(seperatPlatform[1]));

						if (DownloadEstimateTime.isCTAGroupCity(sInfo.routeId)
								|| DownloadEstimateTime
										.isOCTGroupCity(sInfo.routeId)) {
							holder.mArrivalTime.setText(seperatPlatform[0]
									.substring(0, 5));
						}

					} else
						holder.mAdditionalMsg.setText(noService);

				} else if (sInfo.routeId.startsWith("bar")
						|| DownloadEstimateTime
								.isSupportedGFTSCity(sInfo.routeId)
						|| sInfo.routeId.startsWith("hk")
						|| sInfo.routeId.startsWith("bru")
						|| (DownloadEstimateTime.isCTAGroupCity(sInfo.routeId)
								|| DownloadEstimateTime
										.isOCTGroupCity(sInfo.routeId))
						|| sInfo.routeId.startsWith("bar")
						|| sInfo.routeId.startsWith("lot")
						|| PrepareDataHelper.isLOSGroupCity(sInfo.routeId)
						|| PrepareDataHelper.isNYCGroupCity(sInfo.routeId)) {
					if (sInfo.routeId.startsWith("bar")
							|| (DownloadEstimateTime
									.isSupportedGFTSCity(sInfo.routeId)))
						holder.mAdditionalMsg.setText(Html
								.fromHtml(ShowDetailInfo
										.removebrArrivalTime(sInfo.platform)));
					else if (sInfo.routeId.startsWith("hk"))
						holder.mAdditionalMsg.setText(Html
								.fromHtml(AdaptorNearStop.removehkbr(sInfo.platform)));
					else
						holder.mAdditionalMsg.setText(Html
								.fromHtml(sInfo.platform));
				} else {
					holder.mAdditionalMsg.setText(sInfo.platform);
				}
			}

			Drawable drawableCollapse = activity.getResources().getDrawable(
					R.drawable.collapse);

			holder.mIvExpand.setBackground(drawableCollapse);
		}
	}

	public void showRouteCompanyName(ViewHolder holder, StopInfo strDest) {
		try {
			RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(strDest.routeId);
			showRouteCompanyName(holder, rInfo);
		} catch (Exception ex) {
		}
	}

	/**
	 * This method only ever makes the extra label visible. Hiding it for rows without extra text
	 * is left to the caller.
	 */
	public void showRouteCompanyName(ViewHolder holder, RouteInfo rInfo) {
		if (rInfo == null)
			return;

		try {
			String companyNameExtra = AdaptorSearchRouteList
					.getRouteNameExtra(mLanguage, rInfo);

			if (companyNameExtra != null && !companyNameExtra.isEmpty()) {
				companyNameExtra = "<font color=\"#3388dd\">" + companyNameExtra
						+ "</font>";

				holder.mTvRouteNameExtra
						.setText(Html.fromHtml(companyNameExtra));

				holder.mTvRouteNameExtra
						.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
		}
	}

	public void showOneStopActivity(Context context, String name,
			double destLat, double destLog, String routeId) {
		try {
			Intent routeStopIntent = new Intent(context,
					ShowOneStopActivity.class);

			// Index 0 is the adapter's own location and index 1 is the tapped stop. Both slots
			// carry the same name.
			String[] stopName = { name, name };
			double[] lat = new double[2];
			double[] log = new double[2];

			lat[0] = mLat;
			log[0] = mLog;

			lat[1] = destLat;
			log[1] = destLog;

			// Extras are looked up by exact key, so these spellings must stay as they are.
			routeStopIntent.putExtra("StopName", stopName);
			routeStopIntent.putExtra("Lagitude", lat);
			routeStopIntent.putExtra("Logitude", log);
			routeStopIntent.putExtra("Language", mLanguage);

			if (routeId != null)
				routeStopIntent.putExtra("RouteID", routeId);

			context.startActivity(routeStopIntent);
		} catch (Exception ex) {
		}
	}

	public int getSelectedItemIndex() {
		return mSelectedItemIndex;
	}

	/**
	 * Changing the folder also decides whether package schedule details are shown.
	 */
	public void setFavoriteStopFolder(String folderName) {
		mFavoriteStopFolder = folderName;
		bIsPackageSchedule = Config.isPackageFolder(mFavoriteStopFolder);
	}

	/**
	 * Minutes from d2 to d1, truncated toward zero by integer division. A 90-second gap gives 1,
	 * and -90 seconds gives -1.
	 */
	public int timeDiff(Date d1, Date d2) {
		long diff = d1.getTime() - d2.getTime();
		return (int) (diff / (1000 * 60));
	}

	/**
	 * Minutes from d1 to d2, both "HH:mm", placed on today's date. Both strings get the same date,
	 * so only the clock times affect the result. A negative gap is taken as crossing midnight and
	 * 1440 is added: "23:30" to "00:15" gives -75, which becomes 1365. Returns 9999 when either
	 * time fails to parse.
	 */
	public int timeDiff(String d1, String d2) {
		Date now = new Date();

		int ret = 9999;
		try {
			String dateStr = String.format("%04d", now.getYear() + 1900) + "/"
					+ String.format("%02d", now.getMonth() + 1) + "/"
					+ String.format("%02d", now.getDate());

			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

			Date date1 = sdf.parse(dateStr + " " + d1 + ":00");
			Date date2 = sdf.parse(dateStr + " " + d2 + ":00");

			ret = timeDiff(date2, date1);
			if (ret < 0)
				ret = 1440 + ret;
		} catch (Exception ex) {
		}
		return ret;
	}

	public void showPackageInfo(StopInfo strDest, ViewHolder holder,
			String extraInfo) {
		try {
			holder.mLlPackage.setVisibility(View.GONE);

			if (strDest.routeId.startsWith("STOPNAME")
					|| strDest.routeId.startsWith("TRA")
					|| strDest.routeId.startsWith("THSR")) {
				return;
			}

			holder.mLlPackage.setVisibility(View.VISIBLE);

			holder.mBtnPackageSetting.setText(Translation.translation(
					mLanguage, "設定行程", "Schedule"));

			holder.mBtnPackageSetting
					.setOnClickListener(clickSetPackageSchedule);

			holder.mBtnPackageSetting.setTag(holder);
			holder.mTvPackageDateTime.setVisibility(View.GONE);
			holder.mTvPackageDestination.setVisibility(View.GONE);
			// extraInfo: date^startTime^endTime^fromStop^toStop
			String[] packageInfo = extraInfo.split("\\^");

			if (packageInfo.length != 5)
				return;

			holder.mTvPackageDateTime.setVisibility(View.VISIBLE);
			holder.mTvPackageDestination.setVisibility(View.VISIBLE);

			// The first five characters of the date are dropped and dashes become slashes.
			// "YYYY-MM-DD" becomes "MM/DD".
			String strTime = packageInfo[0].substring(5).replace("-", "/")
					+ " " + packageInfo[1] + "-" + packageInfo[2];

			int d = timeDiff(packageInfo[1], packageInfo[2]);

			String strRange = "(" + Translation.translation(mLanguage, "約", "") + d
					+ Translation.translation(mLanguage, "分鐘", "min") + ")";

			holder.mTvPackageDateTime.setText(strTime + strRange);

			String strPackageSchedule = "";

			// ROUTENAME rows keep the real route id in stopId. It is needed to turn the stop ids
			// into names.
			String routeId = strDest.routeId;
			if (routeId.startsWith("ROUTENAME") || routeId.startsWith("routename"))
				routeId = strDest.stopId;

			String strFrom, strTo;
			strFrom = strTo = "";

			// For TOUR entries, the from and to fields are plain text. Only the from field is
			// shown.
			if (routeId.startsWith("TOUR")) {
				strFrom = packageInfo[3];
				strTo = packageInfo[4];
				strPackageSchedule = strFrom;
			} else {
				strFrom = SetPackageSchedule.findStopNameByStopId(routeId,
						packageInfo[3]);

				strTo = SetPackageSchedule.findStopNameByStopId(routeId,
						packageInfo[4]);

				strPackageSchedule = strFrom + Translation.translation(mLanguage, " 至 ", " to ") + strTo;
			}

			holder.mTvPackageDestination.setText(strPackageSchedule);
		} catch (Exception ex) {
		}
	}

	View.OnClickListener clickSetPackageSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ViewHolder holder = (ViewHolder) v.getTag();

			// The flag stays true while the dialog is open. The dismiss listener clears it and
			// redraws the list so the edited schedule shows.
			AdaptorArrivalBus.this.bOnShowingSetPackageDialog = true;

			SetPackageSchedule ps = new SetPackageSchedule(mContext, activity,
					mLanguage, mFavoriteStopFolder);

			ps.setStopInfoPackageSchedule(holder.item,
					onSetPackageDismissListener);
		}
	};

	DialogInterface.OnDismissListener onSetPackageDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				AdaptorArrivalBus.this.bOnShowingSetPackageDialog = false;
				AdaptorArrivalBus.this.notifyDataSetChanged();
			} catch (Exception ex) {
			}
		}
	};

	public void sharePackageInfo(String message) {
		try {
			StringBuilder strBuilder = new StringBuilder();
			for (int i = 0; i < this.stopInfoList.size(); i++) {
				StopInfo strDest = (StopInfo) this.stopInfoList.get(i);

				if (strDest.routeId.startsWith("STOPNAME"))
					continue;

				// Numbering follows list position, so skipped STOPNAME rows leave gaps in the
				// numbers.
				int idx = i + 1;
				strBuilder.append(idx + ". ");
				if (strDest.routeId.equals("ROUTENAME")
						|| strDest.routeId.equals("routename")) {
					try {
						strBuilder.append(Translation.translation(mLanguage,
								"搭公車\n", "Take Bus\n"));
						RouteInfo rInfo = ReadBusInfoDB
								.getRouteInfo(strDest.stopId);
						if (rInfo != null) {
							String route_long_name = rInfo.longName != null ? rInfo.longName
									: ShowDetailInfo.getRouteDestinationFinal(
											rInfo.routeId, strDest.goBack, false);

							strBuilder.append(rInfo.name + "\n"
									+ route_long_name + "\n");
						}
					} catch (Exception ex) {
					}
				} else if (strDest.routeId.startsWith("TRA")
						|| strDest.routeId.startsWith("THSR")) {
					if (strDest.routeId.startsWith("TRA"))
						strBuilder.append(Translation.translation(mLanguage,
								"搭台鐵\n", "Take TRA\n"));
					else
						strBuilder.append(Translation.translation(mLanguage,
								"搭高鐵\n", "Take THSR\n"));

					strBuilder.append(strDest.stopId + "\n" + strDest.goBack
							+ "\n");
				} else if (strDest.routeId.startsWith("TOUR")) {
					strBuilder.append(Translation.translation(mLanguage,
							"參訪行程\n", "Visit Tour\n"));
					strBuilder.append(strDest.stopId + "\n");
				} else {
					strBuilder.append(Translation.translation(mLanguage,
							"搭公車\n", "Take Bus\n"));

					RouteInfo rInfo = ReadBusInfoDB
							.getRouteInfo(strDest.routeId);
					strBuilder.append(rInfo.name + "\n"
							+ ShowDetailInfo.getRouteDestinationFinal(strDest)
							+ "\n");
				}

				// Rows without a schedule end with a blank line. Only the remaining rows go on to
				// parse extraInfo.
				if (strDest.routeId.startsWith("STOPNAME")
						|| strDest.routeId.startsWith("TRA")
						|| strDest.routeId.startsWith("THSR")) {

					strBuilder.append("\n");

					continue;
				}

				String[] packageInfo = strDest.extraInfo.split("\\^");

				if (packageInfo.length != 5)
					continue;

				String strTime = packageInfo[0].substring(5).replace("-", "/")
						+ " " + packageInfo[1] + "-" + packageInfo[2];

				int timeGap = timeDiff(packageInfo[1], packageInfo[2]);

				String strRange = "(" + Translation.translation(mLanguage, "約", "")
						+ timeGap
						+ Translation.translation(mLanguage, "分鐘", "min") + ")";

				strBuilder.append(strTime + strRange + "\n");

				String routeId = strDest.routeId;
				if (routeId.startsWith("ROUTENAME")
						|| routeId.startsWith("routename"))
					routeId = strDest.stopId;

				String strFrom, strTo;
				strFrom = strTo = "";

				if (routeId.startsWith("TOUR")) {
					strFrom = packageInfo[3];
					strTo = packageInfo[4];
					strBuilder.append(strFrom + "\n");
				} else {
					strFrom = SetPackageSchedule.findStopNameByStopId(routeId,
							packageInfo[3]);

					strTo = SetPackageSchedule.findStopNameByStopId(routeId,
							packageInfo[4]);

					strBuilder.append(strFrom + Translation.translation(mLanguage, " 至 ", " to "));
					strBuilder.append(strTo + "\n");
				}
				strBuilder.append("\n");
			}

			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.SUBJECT", message);
			sendIntent.putExtra("android.intent.extra.TEXT",
					strBuilder.toString());

			mContext.startActivity(Intent.createChooser(sendIntent, Translation
					.translation(mLanguage, "選擇分享的應用程式", "Choose App to Share")));
		} catch (Exception ex) {
		}
	}

	private class ViewHolder {
		TextView mRouteName;
		TextView mDestination;
		TextView mArrivalTime;
		TextView mPlatform;
		LinearLayout mLlStopName;

		LinearLayout mLlParentArrivalArrivalTime;

		LinearLayout mLlRoot;

		TextView mRouteNameHead;
		TextView mRouteNameColorHead;
		TextView mRouteNameColorTail;
		TextView mCompanyName;

		LinearLayout mLlPackage;
		TextView mTvPackageDestination;
		TextView mTvPackageDateTime;
		Button mBtnPackageSetting;

		StopInfo item;

		TextView mStopName;
		TextView mStopNameMiddle;
		TextView mAdditionalMsg;

		RelativeLayout mLlExpand;
		ImageView mIvExpand;

		RelativeLayout mArrivalTimeTvLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;

		ImageView mArrivalTimeImgLine;
		ImageView mArrivalTimeImgTriangleSrc;

		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1;
		TextView mTvNextBusInfo2;

		TextView mTvSeqCircle;
		ImageView mLinkLine;
		ImageView mLinkLineHorizontal;
		LinearLayout mLlLinkLine;

		TextView mTvRouteNameExtra;
	}

	public static void showHKCTBKMBCompName(String mLanguage, TextView tvName,
			StopInfo strDest) {
		showHKCTBKMBCompName(mLanguage, tvName, strDest.routeId);
	}

	public static void showHKCTBKMBCompName(String mLanguage, TextView tvName,
			String strDestRouteId) {
		try {
			RouteInfo rInfo;
			// A joint-operator name is shown only when the "c2k"-prefixed route id appears in
			// londonLaptIdStopId. Otherwise the label keeps its current text.
			String ref = (String) ReadBusInfoDB.londonLaptIdStopId
					.get("c2k" + strDestRouteId);

			if (ref == null)
				return;

			rInfo = ReadBusInfoDB.getRouteInfo(ref);

			String hkCompNameTrans = Translation.translation(mLanguage,
					"城巴+" + rInfo.companyName, "CTB+"
							+ rInfo.companyNameEn);

			tvName.setText(hkCompNameTrans);
		} catch (Exception e) {
		}
	}

}
