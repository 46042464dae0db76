package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.MIUIUtils;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.service.CarTrackingNotification;
import com.calretro.busquerysystematl.service.TTS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * List adapter for one vehicle's stop rows. Each row's color code selects its style, and color 6
 * rows are direction headers with a timer button.
 */
public class AdaptorCarInfo extends BaseAdapter {
	Activity activity;
	public String mRouteId;
	public JSONArray jArrCar;
	HashMap<String, Integer> stopTravelTime;
	int mDateIndex;
	String mLanguage;
	Context mContext;
	public ArrayList<CarInfo> carInfoList;
	RouteStopActivity mParentRouteStopActivity;
	int mCurSel = 0;
	int pastCarLogSize = 0;
	int nTripDirections = 0;
	String mPlateNum = null;
	int mRecentFontIndex = 0;
	boolean bBoldFace = false;
	CarInfo mClickedCi = null;
	public String noCarInfoMsg = null;
	StopInfo mStopIdCar = null;
	String mStopIdCarArrivalTime = null;
	TTS tts = null;
	boolean mSayStopName = false;
	String preFlashStopName = "";
	public boolean bFirstTime = true;
	Integer[] customRouteColor = null;

	AlertDialog dialogArrivalTimeList;
	String mClickedStopInfo = null;
	// 背景顏色 漸層
	Drawable bgGo = null;
	Drawable bgBack = null;
	Drawable bgDirection = null;
	Integer textColorGoBack = null;
	HashMap<String, Integer> mGTFSStopIdArrivalTime = null;

	public String[] arrivalNotificationDistance = new String[] { "500公尺", "1公里", "1.5公里", "2公里", "2.5公里", "3公里", "3.5公里", "4公里" };
	public String[] arrivalNotificationDistanceEn = new String[] { "500m", "1km", "1.5km", "2km", "2.5km", "3km", "3.5km", "4km" };

	CheckBox cbPlayArrivalTime = null;

	public AdaptorCarInfo(Activity activity, Context context, String routeId, JSONArray jArrCar, String language, HashMap<String, Integer> stopTravelTime, int nTripDirections, String plateNum, String noCarInfoMsg, int dateIndex,
						  String waitPlateNum, RouteStopActivity parentRouteStopActivity, HashMap<String, Integer> mGTFSStopIdArrivalTime) {
		this.activity = activity;
		this.mLanguage = language;
		this.mContext = context;
		this.tts = null;
		this.mParentRouteStopActivity = parentRouteStopActivity;
		this.nTripDirections = nTripDirections;
		this.mPlateNum = plateNum;
		mRecentFontIndex = RecentFontSize.getFontIndex();
		bBoldFace = RecentBoldFace.getBoldFace();
		this.noCarInfoMsg = noCarInfoMsg;
		this.mRouteId = routeId;
		this.jArrCar = jArrCar;
		this.stopTravelTime = stopTravelTime;
		this.mDateIndex = dateIndex;
		customRouteColor = RecentCustomRouteColor.getRouteColor(routeId);
		this.mGTFSStopIdArrivalTime = mGTFSStopIdArrivalTime;
		carInfoList = new ArrayList<CarInfo>();
		// 背景顏色 漸層
		try {
			String sValueGo = RecentStyle.readValue("carlogbackgroundgo", null);
			// The factor lightens the start color to give the gradient's end color. Any parse
			// failure in this block resets all three backgrounds and uses white text, so the
			// custom style applies all or nothing.
			String sValueFactor = RecentStyle.readValue("carlogcolorfactor", "0.2");
			if (sValueGo != null) {
				GradientDrawable drawable = (GradientDrawable) activity.getResources().getDrawable(R.drawable.carloggo);
				int startColor = Color.parseColor(sValueGo);
				int endColor = RecentFontSize.lighter(startColor, Float.parseFloat(sValueFactor));
				drawable.setColors(new int[] { startColor, endColor });
				this.bgGo = drawable;
			}
			String sValueBack = RecentStyle.readValue("carlogbackgroundback", null);
			if (sValueBack != null) {
				GradientDrawable drawable = (GradientDrawable) activity.getResources().getDrawable(R.drawable.carlogback);
				int startColor = Color.parseColor(sValueBack);
				int endColor = RecentFontSize.lighter(startColor, Float.parseFloat(sValueFactor));
				drawable.setColors(new int[] { startColor, endColor });
				this.bgBack = drawable;
			}
			String sValueDirection = RecentStyle.readValue("carlogbackgrounddirection", null);
			if (sValueDirection != null) {
				GradientDrawable drawable = (GradientDrawable) activity.getResources().getDrawable(R.drawable.carlogdirection);
				int startColor = Color.parseColor(sValueDirection);
				int endColor = RecentFontSize.lighter(startColor, Float.parseFloat(sValueFactor));
				drawable.setColors(new int[] { startColor, endColor });
				this.bgDirection = drawable;
			}
			textColorGoBack = RecentStyle.readColor("carlogtextcolorgoback", "#ffffff");
		} catch (Exception e) {
			textColorGoBack = Color.parseColor("#ffffff");
			bgGo = null;
			bgBack = null;
			bgDirection = null;
		}
		setDataNew(carInfoList, jArrCar, stopTravelTime, mRouteId, mPlateNum, nTripDirections, noCarInfoMsg, dateIndex, mLanguage, waitPlateNum);
		setSayStopName();
	}

	/**
	 * Mode 16 is off when it is unset or "0". Turning it on clears preFlashStopName, so the next
	 * car stop name counts as a change.
	 */
	public void setSayStopName() {
		String recentModeString = RecentFilterNearStopHint.readRecentMode(16);
		if (recentModeString == null || recentModeString.equals("0")) {
			mSayStopName = false;
		} else {
			mSayStopName = true;
			preFlashStopName = "";
		}
	}

	/**
	 * Converts "HH:MM" to minutes since midnight, so "07:45" gives 465. Returns -1 when there are
	 * not exactly two parts or a part fails to parse.
	 */
	public int convertToMinute(String hhmm) {
		int min = -1;
		try {
			String[] sHHMM = hhmm.split(":");
			if (sHHMM.length != 2) {
				return min;
			}
			min = Integer.parseInt(sHHMM[0]) * 60 + Integer.parseInt(sHHMM[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return min;
	}

	/**
	 * Formats the gap between two "HH:MM" times. "07:45" to "09:05" gives 80 minutes, shown as
	 * "1時20分" or "1h20m". The hour is omitted when zero. Gives "-" for an unparsable time or when
	 * sLast is earlier, so gaps across midnight also show "-".
	 */
	public String getTravelTime(String sFirst, String sLast) {
		try {
			int iFirst = convertToMinute(sFirst);
			int iLast = convertToMinute(sLast);
			if (iFirst == -1 || iLast == -1) {
				return "-";
			}
			if (iFirst > iLast) {
				return "-";
			}
			int nHour = (iLast - iFirst) / 60;
			int nMin = (iLast - iFirst) - (nHour * 60);
			StringBuilder sb = new StringBuilder();
			if (nHour > 0) {
				sb.append(nHour + Translation.translation(mLanguage, "時", "h"));
			}
			sb.append(nMin + Translation.translation(mLanguage, "分", "m"));
			return sb.toString();
		} catch (Exception e) {
			;
		}
		return "-";
	}

	/**
	 * 重新計算所有站點的行駛時間
	 *
	 * @param curSel
	 */
	public void reCalculateTravelTime(int curSel) {
		try {
			try {
				// A color 6 row is a direction header with no time of its own, so counting starts
				// at the row after it.
				if (carInfoList.get(curSel).color == 6) {
					curSel += 1;
				}
			} catch (Exception e) {}
			mCurSel = curSel;
			String sFirstArrivalTime = "";
			int startTravelColor = -1;
			for (int i = 0; i < carInfoList.size(); i++) {
				CarInfo ci = carInfoList.get(i);
				// Every row is cleared first, so rows before the selection or past the stopping
				// point never keep an old value.
				ci.travelTimeMin = "-";
			}
			// stopTravelTime also carries a "timezone" entry. UTC+8 is used when it is absent.
			final Integer goSystemTimeZone = stopTravelTime.get("timezone");
			int timeZone = 8;
			if (goSystemTimeZone != null) {
				timeZone = goSystemTimeZone;
			}
			for (int i = 0; i < carInfoList.size(); i++) {
				CarInfo ci = carInfoList.get(i);
				if (i == curSel) {
					sFirstArrivalTime = ci.arrivalName;
					startTravelColor = ci.color;
				}
				// 略過選取位置之前的站
				if (i < curSel) {
					continue;
				}
				// 若為立即到站,則用系統時間做為第一站的時間
				if (ci.color == 2) {
					Date date = new Date();
					// Zero-padded so the result matches the "HH:MM" arrival strings that
					// convertToMinute parses.
					String sTime = String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());
					sFirstArrivalTime = sTime;
					try {
						// 以時區重新取得目前時間,結果為00:00時不採用
						final String curTimeWithTimeZone = Util.getCurTimeWithTimeZone(timeZone);
						if (curTimeWithTimeZone != null && !curTimeWithTimeZone.equals("00:00")) {
							sFirstArrivalTime = curTimeWithTimeZone;
						}
					} catch (Exception e) {}
				}
				// 若預估到站色不是從至的站牌起算
				if (startTravelColor != ci.color) {
					if (ci.color == 2 || ci.color == 3 || ci.color == 4 || ci.color == 5) {
						;// accept
					} else {
						return;
					}
				}
				// 計算旅行時間
				ci.travelTimeMin = getTravelTime(sFirstArrivalTime, ci.arrivalName);
			}
		} catch (Exception e) {}
	}

	public void setDataNew(ArrayList<CarInfo> carInfoList, JSONArray jArrCar, HashMap<String, Integer> stopTravelTime, String routeId, String plateNum, int nTripDirections, String noCarInfoMsg, int dateIndex,
			String language, String waitPlateNum) {
		// Cleared up front, so an empty or malformed result from the facade leaves no car stop
		// from a previous load.
		mStopIdCar = null;
		mStopIdCarArrivalTime = null;
		try {
			String sStopIdCarArrivalTime = PrepareDataFacade.setPlateNumTripTime(carInfoList, jArrCar, stopTravelTime, routeId, plateNum, nTripDirections, noCarInfoMsg, dateIndex, language, waitPlateNum, mGTFSStopIdArrivalTime);
			if (sStopIdCarArrivalTime.isEmpty()) {
				return;
			}
			// Expects exactly "stopId,arrivalTime,pastCount". Any other shape leaves the car stop
			// unset and pastCarLogSize unchanged.
			String stopInfo[] = sStopIdCarArrivalTime.split(",");
			if (stopInfo.length != 3) {
				return;
			}
			String sStopId = stopInfo[0];
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo si : stopInfoList) {
				if (si.stopId.equals(sStopId)) {
					mStopIdCar = si;
					break;
				}
			}
			// 從立即到站的站點開始計算行駛時間
			if (carInfoList != null && carInfoList.size() > 0) {
				for (int i = 0; i < carInfoList.size(); i++) {
					CarInfo ci = carInfoList.get(i);
					if (ci.color == 2) {
						reCalculateTravelTime(i);
						break;
					}
				}
			}
			// Set only after the travel-time pass. A bad count in field 2 keeps the old
			// pastCarLogSize, but this arrival time is still stored.
			mStopIdCarArrivalTime = stopInfo[1];
			pastCarLogSize = Integer.parseInt(stopInfo[2]);

		} catch (Exception e) {
			;
		}
	}

	public void resetData() {
		try {
			String sCarLogName = "";
			// 選取位置不存在時會拋出例外而不更新
			carInfoList.get(mCurSel).travelTimeMin.equals("-");
			// Captured before setDataNew runs, because setDataNew can call reCalculateTravelTime,
			// which overwrites mCurSel with the index of the first color 2 row.
			int curSel = mCurSel;
			ArrayList<CarInfo> carInfoListNew = new ArrayList<CarInfo>();
			setDataNew(carInfoListNew, jArrCar, stopTravelTime, mRouteId, mPlateNum, nTripDirections, noCarInfoMsg, mDateIndex, mLanguage, mStopIdCar != null ? mStopIdCar.stopId : null);
			// Keyed by stopId. If a stop appears twice on the route, the later row wins.
			HashMap<String, CarInfo> map = new HashMap<String, CarInfo>();
			for (int i = 0; i < carInfoListNew.size(); i++) {
				CarInfo ci = carInfoListNew.get(i);
				if (ci.stopInfo != null) {
					map.put(ci.stopInfo.stopId, ci);
				}
			}
			// The existing CarInfo objects are kept, and only arrivalName is refreshed from the
			// new data. This keeps row order, the selection and per-row flags intact across
			// refreshes.
			ArrayList<CarInfo> carInfoListNewNew = new ArrayList<CarInfo>();
			for (int i = 0; i < carInfoList.size(); i++) {
				CarInfo ci = carInfoList.get(i);
				carInfoListNewNew.add(ci);
				if (ci.stopInfo != null) {
					// 更新ci arrivalName
					CarInfo ci1 = map.get(ci.stopInfo.stopId);
					if (ci1 != null) {
						ci.arrivalName = ci1.arrivalName;
					}
					if (ci.color == 3 || ci.color == 4) {
						// 修正車子停在目標站牌後的arrivalName
						if ((mStopIdCar != null && ci.stopInfo != null && ci.stopInfo.sequenceNo < mStopIdCar.sequenceNo)) {
							// Comparing the strings as times only works because both are
							// zero-padded "HH:MM". A row before the car's stop is clamped so it is
							// never later than the car's arrival there.
							if (ci.arrivalName.compareTo(mStopIdCarArrivalTime) > 0) {
								ci.arrivalName = mStopIdCarArrivalTime;
							}
						}
						if (ci.stopInfo.stopId != null && mStopIdCar != null && ci.stopInfo.stopId.equals(mStopIdCar.stopId)) {
							sCarLogName = ci.stopInfo.name();
						}
					}
				}
			}
			carInfoList = carInfoListNewNew;
			reCalculateTravelTime(curSel);
			if (!sCarLogName.isEmpty()) {
				if (preFlashStopName.isEmpty() || !preFlashStopName.equals(sCarLogName)) {
					// Speaks only when the car's stop name changes. It stays silent on the first
					// load (bFirstTime), when the option is off, and for English. preFlashStopName
					// is updated even when nothing is spoken.
					if (!bFirstTime && mSayStopName && !mLanguage.toLowerCase().contains("en")) {
						if (tts == null) {
							tts = new TTS(activity, sCarLogName, Config.cityId.get(0));
						} else {
							tts.speak(sCarLogName);
						}
					}
				}
				preFlashStopName = sCarLogName;
			}
		} catch (Exception e) {}
	}

	public int getPastCarLogSize() {
		return pastCarLogSize;
	}

	@Override
	public int getCount() {
		return carInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return carInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder viewHolder = null;
		int nFontSize = RecentFontSize.getFontSize(mRecentFontIndex);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_carinfo, null);
			viewHolder = new ViewHolder();
			viewHolder.mSeq = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoSeq);
			viewHolder.mStopName = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoStopName);
			viewHolder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoArrivalTime);
			viewHolder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorCarInfoTravelTime);
			viewHolder.mAlarm = (ImageButton) convertView.findViewById(R.id.ivCarInfoAlarm);
			viewHolder.mLl = (LinearLayout) convertView.findViewById(R.id.llAdaptorCarInfo);
			try {
				FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
				FontFace.setFont(mLanguage, mContext, viewHolder.mStopName);
				FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
				FontFace.setFont(mLanguage, mContext, viewHolder.mTravelTime);
			} catch (Exception e1) {}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final CarInfo ci = carInfoList.get(position);
		try {
			if (ci.color == 6) {
				// Direction "0" shows "去" or ">", and any other value shows "返" or "<".
				if (ci.direction.equals("0")) {
					viewHolder.mSeq.setText(Translation.translation(mLanguage, "去", ">"));
				} else {
					viewHolder.mSeq.setText(Translation.translation(mLanguage, "返", "<"));
				}
			} else {
				viewHolder.mSeq.setText(ci.seq);
			}
		} catch (Exception e) {}
		// Every attribute is reset on each call because convertView is recycled. A row must not
		// inherit the seq color or background of the row previously shown in this view.
		viewHolder.mSeq.setTextColor(Color.parseColor("#000000")); // 須於ci.color前面一行
		viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybig));
		if (ci.color == 2) {
			viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybiggreen));
		}
		viewHolder.mStopName.setText(ci.stopName);
		viewHolder.mArrivalTime.setText(ci.arrivalName);
		viewHolder.mTravelTime.setVisibility(View.GONE);
		if (!ci.travelTimeMin.equals("-")) {
			viewHolder.mTravelTime.setTextColor(Color.parseColor("#ffff00"));
			viewHolder.mTravelTime.setVisibility(View.VISIBLE);
			viewHolder.mTravelTime.setText(ci.travelTimeMin);
		}
		viewHolder.mStopName.setTextColor(textColorGoBack);
		viewHolder.mArrivalTime.setTextColor(textColorGoBack);
		viewHolder.mTravelTime.setTextColor(textColorGoBack);
		viewHolder.mStopName.setTypeface(null, Typeface.NORMAL);
		viewHolder.mArrivalTime.setTypeface(null, Typeface.NORMAL);
		viewHolder.mAlarm.setVisibility(View.GONE);
		// Holds the CarInfo for clickAlarm. Color 6 rows replace it below with the position string
		// that clickTravelTime parses. Each listener needs its own tag type, and a wrong cast is
		// swallowed.
		viewHolder.mAlarm.setTag(ci);
		try {
			FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
			FontFace.setFont(mLanguage, mContext, viewHolder.mStopName);
			FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
			FontFace.setFont(mLanguage, mContext, viewHolder.mTravelTime);
			viewHolder.mTravelTime.setTypeface(null, Typeface.BOLD);
		} catch (Exception e1) {}

		// The custom drawable branch is taken only when the constructor parsed that style color
		// without error.
		if (ci.color == 0) {
			if (bgBack != null) {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carlogback));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carlogback));
			} else {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
			}
		} else if (ci.color == 2 || ci.color == 3 || ci.color == 4) {
			int textColorStopName = Color.parseColor("#000000");
			viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
			viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
			if (ci.color == 2) {
				viewHolder.mArrivalTime.setBackground(null);
				viewHolder.mStopName.setTextColor(Color.parseColor("#000000"));
			}
			// 預計車到站 或 未到站 文字改為黑色
			else {
				if (ci.color == 4) {
					textColorStopName = Color.parseColor("#111111");
					viewHolder.mStopName.setTextColor(textColorStopName);
				} else if (ci.color == 3) {
					textColorStopName = Color.parseColor("#111111");
					viewHolder.mStopName.setTextColor(textColorStopName);
				}
			}
			viewHolder.mArrivalTime.setTextColor(textColorStopName);
			int travelTimeTextColor = Color.parseColor("#654321");
			viewHolder.mTravelTime.setTextColor(travelTimeTextColor);
			if (Config.bShowCustomColorInCarInfo) {
				Integer stopTextColor = RecentFontSize.getStopNameColor(mRecentFontIndex);
				Integer bgColor =  RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
				try {
					if (customRouteColor != null) {
						stopTextColor = customRouteColor[0];
						bgColor = customRouteColor[1];
					}
				} catch (Exception e) {}
				if (stopTextColor != null) {
					viewHolder.mStopName.setTextColor(stopTextColor);
					viewHolder.mTravelTime.setTextColor(stopTextColor);
				}
				if (bgColor != null) {
					viewHolder.mLl.setBackgroundColor(bgColor);
				}
			}
		} else if (ci.color == 5) {
			viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongreennogap));
			viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongreennogap));
			viewHolder.mStopName.setTextColor(Color.parseColor("#ffffff"));
		} else if (ci.color == 6) {
			if (bgDirection != null) {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carlogdirection));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carlogdirection));
			} else {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonyellow));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonyellow));
			}
			viewHolder.mStopName.setTextColor(Color.parseColor("#000000"));
			viewHolder.mAlarm.setVisibility(View.VISIBLE);
			viewHolder.mAlarm.setImageResource(R.drawable.timer48);
			viewHolder.mAlarm.setTag("" + position);
			viewHolder.mAlarm.setOnClickListener(clickTravelTime);
		} else {
			if (bgGo != null) {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carloggo));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carloggo));
			} else {
				viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
				viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
			}
		}
		if (ci.color == 2 || ci.color == 5 || ci.color == 6) {
			viewHolder.mStopName.setTypeface(null, Typeface.BOLD);
			viewHolder.mArrivalTime.setTypeface(null, Typeface.BOLD);
		}
		if (ci.color == 3 || ci.color == 4) {
			// The alarm button is visible only when the plate does not start with "STOP" and bus
			// service is supported. The listener is attached anyway, but a hidden button cannot be
			// clicked.
			if (!mPlateNum.startsWith("STOP") && Config.isSupportBusService(mContext)) {
				viewHolder.mAlarm.setVisibility(View.VISIBLE);
			}
			viewHolder.mAlarm.setOnClickListener(clickAlarm);
			boolean bHasAlarm = false;
			if (ci.stopInfo != null) {
				// Alarm state comes from CarTracking under the composed key, not from
				// ci.bHasAlarm.
				if (CarTracking.getNotifyIDByRouteId(composeRouteIdNameLatLon(ci.stopInfo)) != null) {
					bHasAlarm = true;
				}
				// The car's current stop gets a blinking red seq badge with 10 ms fades and white
				// text.
				if (ci.stopInfo.stopId != null && mStopIdCar != null && ci.stopInfo.stopId.equals(mStopIdCar.stopId)) {
					viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.animationred));
					try {
						AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.mSeq.getBackground();
						frameAnimation.setEnterFadeDuration(10);
						frameAnimation.setExitFadeDuration(10);
						frameAnimation.start();
					} catch (Exception e) {}
					viewHolder.mSeq.setTextColor(Color.parseColor("#ffffff"));
				}
			}
			if (bHasAlarm) {
				viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarmfill40));
			} else {
				viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarm40));
			}
		}

		// Non-English rows use a fixed medium size, or large when the user's font is one of the
		// three largest.
		if (!mLanguage.toLowerCase().contains("en")) {
			int dimen = R.dimen.abc_text_size_medium_material;
			if (nFontSize == R.dimen.abc_text_size_largest_material || nFontSize == R.dimen.abc_text_size_headline_material || nFontSize == R.dimen.abc_text_size_bigheadline_material) {
				dimen = R.dimen.abc_text_size_large_material;
			}
			viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(dimen));
			viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(dimen));
		}

		if (bBoldFace) {
			viewHolder.mStopName.setTypeface(null, Typeface.BOLD);
			viewHolder.mArrivalTime.setTypeface(null, Typeface.BOLD);
		}
		return convertView;
	}

	public String composeRouteIdNameLatLon(final StopInfo stopInfo) {
		try {
			final String stopName = stopInfo.name().replaceAll("(\\[.*?\\])", "").trim();
			final String stopId = stopInfo.stopId;
			final int visit = stopInfo.visit;
			final String name = stopName + "@@" + stopId + "@@" + visit;
			return stopInfo.routeId + ":" + mPlateNum + ":" + name + ":" + stopInfo.lat() + ":" + stopInfo.log();
		} catch (Exception e) {
			return "";
		}
	}

	View.OnClickListener clickAlarm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				final CarInfo ci = (CarInfo) v.getTag();
				if (ci == null) {
					return;
				}
				mClickedCi = ci;
				showStopArrivalNotification();
			} catch (Exception e) {}
		}
	};

	View.OnClickListener clickTravelTime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String sTag = (String) v.getTag();
				int nIndex = Integer.parseInt(sTag);
				reCalculateTravelTime(nIndex);
				notifyDataSetChanged();
			} catch (Exception e) {}
		}
	};

	/**
	 * Toggles the alarm: an existing alarm under this stop's key is removed, otherwise the setup
	 * dialog opens.
	 */
	public void showStopArrivalNotification() {
		try {
			StopInfo si = mClickedCi.stopInfo;
			if (si == null) {
				return;
			}
			final String sRouteIdNameLatLon = composeRouteIdNameLatLon(si);
			if (CarTracking.getNotifyIDByRouteId(sRouteIdNameLatLon) != null) {
				removeAlarm(sRouteIdNameLatLon);
			} else {
				getOffBusNotification(sRouteIdNameLatLon);
			}

		} catch (Exception e1) {}
	}

	public void getOffBusNotification(final String sClickedStopInfo) {
		try {
			GetPermission getPermission = new GetPermission();
			// Returns until the notification permission is granted, using request code 107. A
			// failure inside the check does not block setup.
			if (!getPermission.requestPostNotification(mContext, activity, 107)) {
				return;
			}
		} catch (Exception e1) {}
		try {
			mClickedStopInfo = sClickedStopInfo;
			// The overlay flag is reloaded from preferences each time the dialog opens.
			CarTrackingNotification.bOverlayNotification = RecentArrivalOverlayWindow.readRecentLanguage();
			String[] sInfo = sClickedStopInfo.split(":");

			try {
				// Before Android O on MIUI, with mode 14 never saved, setup stops with a hint
				// until floating windows are allowed.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					String modeString = RecentFilterNearStopHint.readRecentMode(14);
					if (modeString == null && ShowDetailInfo.isMiUi() && !MIUIUtils.isFloatWindowOptionAllowed(mContext)) {
						ServiceAlertDialog.showArrivalServiceAlertXiaoMiHint(activity, mContext, mLanguage, "小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒", "XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");
						return;
					}
				}
			} catch (Exception e1) {}
			ArrayList<String> data = new ArrayList<String>();
			// Distance choices are offered only when trip travel time is unsupported. Otherwise
			// the list is empty and only the stops-away option remains.
			if (!PrepareDataHelper.isSupportTripTravelTime(sClickedStopInfo)) {
				for (int i = 0; i < arrivalNotificationDistance.length; i++) {
					data.add(mLanguage.toLowerCase().contains("en") ? "Distance < " + arrivalNotificationDistanceEn[i] : "距離小於 " + arrivalNotificationDistance[i] + " 時提醒");
				}
			}
			String stopInfo[] = sInfo[2].split("@@");
			String carStopName = stopInfo[0];
			showListView(Translation.translation(mLanguage, mPlateNum + " 上下車提醒\n" + carStopName, mPlateNum + " - Get On/Off Alarm\n" + carStopName), data, clickSetArrivalTimeNotification, "到站前幾站時提醒", "Alarm at n-stops away", clickCustomDistance);
		} catch (Exception e) {}
	}

	EditText edCustomDistance;
	OnClickListener clickCustomDistance = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String sValue = edCustomDistance.getText().toString();
				int stopAway = -1;
				try {
					stopAway = Integer.parseInt(sValue);
				} catch (Exception e) {
					;
				}
				// Negative or unparsable input is rejected, while 0 is accepted.
				if (stopAway < 0) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請設定到站前幾站要提醒", "Stops away before alarm"), Toast.LENGTH_SHORT).show();
					return;
				}
				dialogArrivalTimeList.dismiss();
				String sClickedStopInfo = mClickedStopInfo;
				String sMsg = "";
				if (mLanguage.toLowerCase().contains("en")) {
					// Here the number passed on as the distance is a stop count, while the list
					// path passes meters. Only the "stops"/"站" suffix in the message tells the two
					// apart.
					sMsg = sClickedStopInfo + ":" + stopAway + "stops";
				} else {
					sMsg = sClickedStopInfo + ":" + stopAway + "站";
				}
				setupDistance(sMsg, stopAway);
			} catch (Exception e) {}
		}
	};

	AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			dialogArrivalTimeList.dismiss();
			String sClickedStopInfo = mClickedStopInfo;
			// The row index maps to meters in 500 m steps. Index 0 gives 500 and index 7 gives
			// 4000, so both label arrays must keep eight entries in this order.
			int arrivalDistance = (i + 1) * 500;
			String sMsg = "";
			if (mLanguage.toLowerCase().contains("en")) {
				sMsg = sClickedStopInfo + ":" + arrivalNotificationDistanceEn[i];
			} else {
				sMsg = sClickedStopInfo + ":" + arrivalNotificationDistance[i];
			}
			setupDistance(sMsg, arrivalDistance);
		}
	};

	String mMsg;
	int mDistance;

	public void showListView(String title, ArrayList<String> data, AdapterView.OnItemClickListener clickItem, String sRadioName, String sRadioName1, View.OnClickListener clickDistanceButton) {
		try {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne stopScheduleChoiceOne = new AdaptorStopScheduleChoiceOne(activity, mContext, data, mLanguage);
			final View customLayout = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builderSingle.setView(customLayout);
			if (sRadioName != null) {
				LinearLayout llStopScheduleArrivalTimeListExtra = (LinearLayout) customLayout.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
				llStopScheduleArrivalTimeListExtra.setVisibility(View.VISIBLE);
				Button btnStopScheduleArrivalTimeListExtra = (Button) customLayout.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
				btnStopScheduleArrivalTimeListExtra.setText(Translation.translation(mLanguage, sRadioName, sRadioName1));
				btnStopScheduleArrivalTimeListExtra.setOnClickListener(clickDistanceButton);
				edCustomDistance = (EditText) customLayout.findViewById(R.id.edStopScheduleArrivalTimeListExtra);
				try {
					// The stops-away field defaults to 1.
					edCustomDistance.setText("1");
					Button btnStopScheduleArrivalTimeListChooseMusic = (Button) customLayout.findViewById(R.id.btnStopScheduleArrivalTimeListChooseMusic);
					btnStopScheduleArrivalTimeListChooseMusic.setText(Translation.translation(mLanguage, "自訂鈴聲", "Ringtone"));
					btnStopScheduleArrivalTimeListChooseMusic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mParentRouteStopActivity.selectMusic(1);
						}
					});
					LinearLayout llStopScheduleArrivalTimeListSayDynamicTime = (LinearLayout) customLayout.findViewById(R.id.llStopScheduleArrivalTimeListSayDynamicTime);
					llStopScheduleArrivalTimeListSayDynamicTime.setVisibility(View.VISIBLE);
					cbPlayArrivalTime = (CheckBox) customLayout.findViewById(R.id.cbPlayArrivalTime);
					cbPlayArrivalTime.setText(Translation.translation(mLanguage, "播報動態經過站名", "Dynamically say passed stop"));
					// Starts from the static flag. The checkbox is written back only when an alarm
					// is set up, so cancelling the dialog leaves it unchanged.
					cbPlayArrivalTime.setChecked(CarTrackingNotification.bSayStopNameGetOnOff);
					cbPlayArrivalTime.setOnCheckedChangeListener(clickChangeCheckBox);
					rgShowOverlay = (RadioGroup) customLayout.findViewById(R.id.rgShowOverlay);
					if (Config.bShowRadioGroupShowOverlay) {
						rgShowOverlay.setVisibility(View.VISIBLE);
					} else {
						rgShowOverlay.setVisibility(View.GONE);
					}
					RadioButton rbShowOverlay0 = (RadioButton) customLayout.findViewById(R.id.rbShowOverlay0);
					rbShowOverlay0.setText(Translation.translation(mLanguage, "使用彈跳視窗及鈴聲做為到站提醒", "Use popup window and Ringtone for notification"));
					RadioButton rbShowOverlay1 = (RadioButton) customLayout.findViewById(R.id.rbShowOverlay1);
					rbShowOverlay1.setText(Translation.translation(mLanguage, "祗用鈴聲做到站提醒", "Use only Ringtone for notification"));
					boolean bOverlayNotification = CarTrackingNotification.bOverlayNotification;
					rgShowOverlay.check(bOverlayNotification ? R.id.rbShowOverlay0 : R.id.rbShowOverlay1);
					rgShowOverlay.setOnCheckedChangeListener(clickRgGroup);
				} catch (Exception e) {}
			}
			ListView lvStopScheduleArrivalTimeList = (ListView) customLayout.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(stopScheduleChoiceOne);
			lvStopScheduleArrivalTimeList.setOnItemClickListener(clickItem);
			View inflate = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout llCustomDialogTitle_orange = (LinearLayout) inflate.findViewById(R.id.layoutCustomDialogTitle);
			llCustomDialogTitle_orange.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle_orange = (TextView) inflate.findViewById(R.id.tvCustomTitle);
			tvCustomTitle_orange.setText(title);
			builderSingle.setCustomTitle(inflate);
			// Shown before the title listener is attached, so dialogArrivalTimeList is set
			// whenever the title or a list item is clicked.
			dialogArrivalTimeList = builderSingle.show();
			tvCustomTitle_orange.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogArrivalTimeList.dismiss();
				}
			});
		} catch (Exception e1) {}
	}

	RadioGroup rgShowOverlay;
	RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rbShowOverlay0) {
				// Unlike the checkbox, the radio choice is saved to preferences immediately.
				RecentArrivalOverlayWindow.writeRecentLanguage("1");
			} else {
				RecentArrivalOverlayWindow.writeRecentLanguage("0");
			}
		}
	};

	/**
	 * Depends on rgShowOverlay from the dialog built by showListView. The radio choice is copied
	 * into the static flag at confirm time.
	 */
	public void setupDistance(final String sMsg, final int distance) {
		try {
			// Stored in fields so the alarm can be finished later by calling setupDistanceInside
			// after the overlay permission flow returns.
			mMsg = sMsg;
			mDistance = distance;
			int checkedButton = rgShowOverlay.getCheckedRadioButtonId();
			if (checkedButton == R.id.rbShowOverlay0) {
				CarTrackingNotification.bOverlayNotification = true;
			} else {
				CarTrackingNotification.bOverlayNotification = false;
			}
			try {
				GetPermission getPermission = new GetPermission();
				// In overlay mode, stops here until display-over-other-apps is allowed, using
				// request code 104.
				if (CarTrackingNotification.bOverlayNotification && !getPermission.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 104)) {
					return;
				}
			} catch (Exception e2) {}
			setupDistanceInside();
		} catch (Exception e1) {}
	}

	public void setupDistanceInside() {
		try {
			setSayStopNameEffect();
			CarTracking.add(mMsg, "" + mDistance);
			CarTrackingNotification.startService(mLanguage, mContext);
			ServiceAlertDialog.showArrivalServiceAlertMessage(activity, mContext, mLanguage, "公車動態已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要通知提醒,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。注意:取消提醒也可直接按站牌名稱右方的紅色提醒鈴，若遇到無法關閉提醒功能時，請重新開機即可。", "Bus arrival information is now available on notification tool bar. The arrival time is dynamically updated even if APP is closed.　Note: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service. If in the case the notification can't be disabled. Please restart your phone device.", true);

			// mClickedCi is set only through the alarm button, so only that row is marked.
			if (mClickedCi != null) {
				mClickedCi.bHasAlarm = true;
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			;
		}
	}

	public void setSayStopNameEffect() {
		try {
			if (cbPlayArrivalTime == null) {
				return;
			}
			if (cbPlayArrivalTime.isChecked()) {
				CarTrackingNotification.bSayStopNameGetOnOff = true;
			} else {
				CarTrackingNotification.bSayStopNameGetOnOff = false;
			}
		} catch (Exception e) {
			;
		}
	}

	CompoundButton.OnCheckedChangeListener clickChangeCheckBox = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if (((CheckBox) buttonView).isChecked()) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "到站以鈴聲提醒外,經過的站牌有變動時也會播報經過的站名", "Also say passed stop name!"), Toast.LENGTH_LONG).show();
				} else {
					;
				}
			} catch (Exception e) {}
		}
	};

	public void removeAlarm(final String sRouteIdNameLatLon) {
		try {
			CarInfo ci = mClickedCi;
			String idString = CarTracking.getNotifyIDByRouteId(sRouteIdNameLatLon);
			if (idString != null) {
				// The notification for a tracked stop uses its stored id plus 300.
				int loopId = Integer.parseInt(idString) + 300;
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Service.NOTIFICATION_SERVICE);
				notificationManager.cancel(loopId);
				CarTracking.removePossibleId(sRouteIdNameLatLon);
				HashMap<String,String> arrayList = CarTracking.readBusArrivalStop();
				// The background service is stopped only once no tracked stops remain.
				if (arrayList.size() == 0) {
					mContext.stopService(new Intent(mContext, CarTrackingNotification.class));
				}
			}
			// Cleared even when no tracked entry was found, so the row always shows as unset
			// afterwards.
			ci.bHasAlarm = false;
			notifyDataSetChanged();
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "取消到站提醒", "Cancel bus arrival notification"), Toast.LENGTH_SHORT).show();
		} catch (Exception e1) {}
	}

	public void releaseTTS() {
		try {
			if (tts != null) {
				tts.shutDown();
			}
		} catch (Exception e) {
			;
		}
	}

	public int findNearestItemByArrivalTime(String nowTime) {
		return findNearestItemByArrivalTime(nowTime, false);
	}

	/**
	 * 找出到站時間最接近的項目
	 *
	 * @param nowTime
	 * @param bCheckDirection 是否限制為同方向
	 */
	public int findNearestItemByArrivalTime(String nowTime, boolean bCheckDirection) {
		// Returns the row whose arrival time is closest to nowTime in either direction. Ties keep
		// the earlier row, and 0 is returned for an empty list or on error.
		int find = 0;
		try {
			int miniVal = 10000000;
			for (int i = 0; i < carInfoList.size(); i++) {
				CarInfo ci = carInfoList.get(i);
				String sCarInfoTime = ci.arrivalName;
				int minDiff = 0;
				// Orders the pair so the earlier time is passed to diffHHMM first.
				if (nowTime.compareTo(sCarInfoTime) < 0) {
					minDiff = ShowDetailInfo.diffHHMM(nowTime, sCarInfoTime);
				} else {
					minDiff = ShowDetailInfo.diffHHMM(sCarInfoTime, nowTime);
				}
				if (minDiff < miniVal) {
					miniVal = minDiff;
					find = i;
				}
			}
			// Walks back to the first row of the run that has the same direction and a
			// non-decreasing seq. Seq values that are not numbers do not stop the walk.
			if (bCheckDirection && find > 0 && find < carInfoList.size()) {
				// 往前找同方向且序號遞增的起始位置
				CarInfo ciFound = carInfoList.get(find);
				int nIndex = find;
				for (int i = find - 1; i >= 0; i--) {
					CarInfo ci = carInfoList.get(i);
					if (!ci.direction.equals(ciFound.direction)) {
						return nIndex;
					}
					try {
						int preSeq = Integer.parseInt(ci.seq);
						int curSeq = Integer.parseInt(ciFound.seq);
						if (preSeq > curSeq) {
							return nIndex;
						}
					} catch (Exception ee) {}
					nIndex = i;
					ciFound = ci;
				}
				return nIndex;
			}
		} catch (Exception e) {}
		return find;
	}

    /**
     * Index of the first color 5 row, or -1 if there is none.
     */
    public int getHighlightPosition() {
        try {
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci = carInfoList.get(i);
                if (ci.color == 5) {
                    return i;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

	private class ViewHolder {
		TextView mSeq;
		TextView mStopName;
		TextView mArrivalTime;
		TextView mTravelTime;
		ImageButton mAlarm;
		LinearLayout mLl;
	}
}
