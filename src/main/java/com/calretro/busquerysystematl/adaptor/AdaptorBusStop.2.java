package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.service.CarTrackingNotification;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

// Adapter for the stop list shown by RouteStopActivity.
public class AdaptorBusStop extends BaseAdapter implements
		OnMapReadyCallback {
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	DatePickerDialog dPicker;
	Dialog dialog;
	ViewHolder mClickedViewHolder;
	ListView lvStopList;
	int mShowType = 0;
	boolean bSortByPlateNum = true;
	View mBtnStopScheduleView = null;
	View mClickedFavoriteStopView;
	StopInfo mClickedStopInfo;
	Dialog dialogSelectStopArrivalTime;
	Dialog dialogArrivalTimeList;
	int mRecentFontIndex = 0;
	AdaptorFareInfoList fareInfoAdapter;
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;
	String mStopScheduleDialogRouteId;
	String mStopScheduleDialogArrivalTime;
	String mStopScheduleDialogDirection;
	Dialog dialogDateList;
	String mGoBack = null;
	ArrayList<String> mFareInfoSrcList = null;
	String stopScheduleDate = "";
	public Dialog dialogXiaoMi;
	Dialog dialogStopArrivalTime;
	RouteStopActivity parentRouteStopActivity = null;
	StopInfo mClickedStopArrivalTimeStopInfo;
	int mCarInfoDateIndex = 0;
	public String mClickedPlateNum = "";
	public HashMap<String, String> favoriteStop;
	boolean mShowHorizontal = false;
	boolean mShowNextBusFlag = false;
	boolean bShowedClickPlateNumHint = false;
	boolean bBoldFace = false;
	private CarInfo mFirstCarInfo = null;
	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;
	public Dialog dialogPlateNum;
	Dialog dialogPlateNumList;
	public String mClickedPlateNumRouteId;
	public String mClickedPlateNumDate;
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	Integer[] customRouteColor = null;
	ArrayList<BusLocationInfo> mBusLocationInfo = null;
	String mShowNearestArrivalTime = null;
	String specificPlateNum = "";
	ArrayList<Integer> specificDateIndexList = new ArrayList<Integer>();
	StopInfo mClickedPlateNumStopInfo = null;
	ArrayList<String> mSelectPlateNumList = null;
	String pureCTB = "";
	ArrayList<StopInfo> queuedStopInfoList = new ArrayList<StopInfo>();
	boolean bShowSeqCircle;

	public AdaptorBusStop(RouteStopActivity parentRouteStopActivity,
			Context context, Activity activity,
			ArrayList<StopInfo> stopInfoList, ArrayList<String> lineSeqArray,
			String goBack, HashMap<String, HashSet<String>> hashMapDirection,
			ArrayList<RouteStopActivity.RouteFareBuffer> alStopInfoFare,
			int showType, String language, String routeEvent) {

		// Listeners whose fields are declared elsewhere in the class
		clickSortArrivalTime = new View.OnClickListener() {
			public void onClick(View v) {
				bSortByPlateNum = false;
				Button btnSortArrivalTime = (Button) v;
				refreshCarLogList(btnSortArrivalTime);
			}
		};

		clickCarLogItem = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				try {

					dialogPlateNumList.dismiss();
					dialogPlateNum.dismiss();
					AdaptorCarLog.CarLog carLog = (AdaptorCarLog.CarLog) parentView
							.getItemAtPosition(position);
					mFirstCarInfo = null;
					specificPlateNum = "";
					specificDateIndexList.clear();
					mShowNearestArrivalTime = null;
					if (bSortByPlateNum == false) {
						if (carLog.dir0List.size() > 0) {
							mShowNearestArrivalTime = carLog.dir0List.get(0);
						} else if (carLog.dir1List.size() > 0) {
							mShowNearestArrivalTime = carLog.dir1List.get(0);
						}
					}
					String plateNum = carLog.extractPlateNum(carLog.plateNum);
					loadCarInfoTask task = new loadCarInfoTask(
							mClickedPlateNumRouteId, plateNum, mCarInfoDateIndex,
							null, null);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		clickTrainTransfer = new View.OnClickListener() {
			public void onClick(View v) {
				new ShowDetailInfo().showTrainTransferMenu(mLanguage,
						AdaptorBusStop.this.activity, mContext,
						mClickedStopInfo.lat(), mClickedStopInfo.log(),
						mClickedStopInfo.name(), null, 0);
			}
		};

		clickHongKongRealtime = new View.OnClickListener() {
			public void onClick(View v) {
				Button button = (Button) v;
				DownloadHKRealtimeTask downloadHKRealtimeTask = new DownloadHKRealtimeTask(
						null, button, mClickedStopInfo);
				downloadHKRealtimeTask.execute();
			}
		};

		onClickCarInfoDismissListener = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

				try {
					if (carInfoArrivalTimeAdapter != null)
						carInfoArrivalTimeAdapter.releaseTTS();
					carInfoArrivalTimeAdapter = null;
				} catch (Exception e) {
				}

			}
		};

		lvClickStopList = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int index, long id) {
				try {

					ArrayList<StopInfo> stopInfoList = ReadStopInfo
							.getStopInfoByRouteId(mClickedPlateNumRouteId);
					if (index == adaptorStopList.goBackIndex) {
						return;
					}
					StopInfo stopInfo = null;
					if (adaptorStopList.goBackIndex == -1
							|| index <= adaptorStopList.goBackIndex) {
						stopInfo = stopInfoList.get(index);
					} else {
						stopInfo = stopInfoList.get(index - 1);
					}
					mClickedStopArrivalTimeStopInfo = stopInfo;

					adaptorStopList.setSelectedIndex(index);
					adaptorStopList.notifyDataSetChanged();

					loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
							mClickedPlateNumRouteId, stopInfo.stopId,
							mClickedPlateNumDate);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				try {
					if (dialogPlateNum != null)
						dialogPlateNum.dismiss();

					dialogSelectStopArrivalTime.dismiss();

					String time = (String) adaptorStopArrivalTimeList
							.getItem(position);
					mFirstCarInfo = new CarInfo(""
							+ mClickedStopArrivalTimeStopInfo.sequenceNo,
							mClickedStopArrivalTimeStopInfo.goBack,
							mClickedStopArrivalTimeStopInfo.name(), time, -1,
							mClickedStopArrivalTimeStopInfo);
					loadCarInfoTask task = new loadCarInfoTask(
							mClickedPlateNumRouteId, "", mCarInfoDateIndex, null,
							null);
					task.execute(new String[] {});

				} catch (Exception e) {
				}
			}
		};

		clickYesterdaySchedule = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mCarInfoDateIndex = 1;
					String todayDate = getDate();
					mClickedPlateNumDate = todayDate;

					mClickedPlateNumRouteId = mClickedStopInfo.routeId;
					showStopArrivalTimeList(mClickedStopInfo.routeId, "");
					int stopIndex = mClickedStopInfo.sequenceNo - 1;
					if (mClickedStopInfo.goBack.equals("1"))
						stopIndex = stopIndex + 1;
					mClickedStopArrivalTimeStopInfo = mClickedStopInfo;
					adaptorStopList.setSelectedIndex(stopIndex);
					lvStopList.setSelection(stopIndex);
					adaptorStopList.notifyDataSetChanged();

					loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
							mClickedPlateNumRouteId, mClickedStopInfo.stopId,
							mClickedPlateNumDate);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		clickStopScheduleToday = new View.OnClickListener() {
			public void onClick(View v) {
				pressStopScheduleDate(v, 0);
			}
		};

		clickStopScheduleYesterday = new View.OnClickListener() {
			public void onClick(View v) {
				pressStopScheduleDate(v, 1);
			}
		};

		clickStopSchedulePreYesterday = new View.OnClickListener() {
			public void onClick(View v) {// v 前天
				mBtnStopScheduleView = v;
				showMoreCarLog(clickMoreStopLogDate);
			}
		};

		clickStopDialogDismiss = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				try {
					cancelGetBusLocationTimer();
				} catch (Exception e) {
				}
			}
		};

		clickPlateNumMap = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String routeIdPlateNum = mFirstCarInfo.stopInfo.routeId + ":"
							+ mClickedPlateNum;
					CarTrackingNotification lbNotification = new CarTrackingNotification();
					CarTrackingNotification.mLanguage = mLanguage;
					lbNotification.startPlateNumMap(mContext,
							mFirstCarInfo.stopInfo, routeIdPlateNum);
				} catch (Exception e) {
				}
			}
		};

		clickSelectPlateNum = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {

				try {
					String plateNum = mSelectPlateNumList.get(position);
					dialogArrivalTimeList.dismiss();
					showPlateNum(mClickedPlateNumStopInfo, plateNum);

				} catch (Exception e) {
				}
			}
		};

		clickMoreCarLogDate = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				if (dialogDateList != null)
					dialogDateList.dismiss();

				loadCarInfoByDate(position);

			}
		};

		clickMoreStopLogDate = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				if (dialogDateList != null)
					dialogDateList.dismiss();
				pressStopScheduleDate(mBtnStopScheduleView, position);

			}
		};

		clickScheduleToday = new View.OnClickListener() {
			public void onClick(View v) {
				stopScheduleDate = getToday();
				new DownloadAllScheduleTask().execute();
			}
		};

		clickScheduleTomorrow = new View.OnClickListener() {
			public void onClick(View v) {
				stopScheduleDate = getToday((long) 24 * 60 * 60 * 1000);
				new DownloadAllScheduleTask().execute();
			}
		};

		String tempRouteId = "";
		try {
			if (stopInfoList.size() > 0) {
				tempRouteId = stopInfoList.get(0).routeId;
			}
		} catch (Exception e) {
			tempRouteId = "";
		}

		if (!Config.bAllowSGShowAllRouteStops
				&& tempRouteId.startsWith("sin")) {
			mRecentFontIndex = RecentFontSize.getSinSequenceRouteStopFontIndex();
		} else if (Config.showOCTGroupSeq
				&& (DownloadEstimateTime.isOCTGroupCity(tempRouteId) || DownloadEstimateTime
				.isHKGroupCity(tempRouteId) || DownloadEstimateTime.isCTAGroupCity(tempRouteId)) && mShowType == 0) {
			mRecentFontIndex = RecentFontSize.getSinSequenceRouteStopFontIndex();
		} else if (Gr.isHKRealtimeWholeRoute(tempRouteId)) {
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		} else {
			mRecentFontIndex = RecentFontSize.getFontIndex();
		}

		bBoldFace = RecentBoldFace.getBoldFace();

		bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3);
		bFlashPlateNum = RecentFontSize.getFlashPlateNum(mRecentFontIndex / 3);
		bShowSeqCircleFilled = RecentFontSize
				.getShowSeqCircleFilled(mRecentFontIndex / 3);

		mShowHorizontal = RecentFontSize.getHorizontalFlag();

		RecentCustomRouteColor.readRouteColor();
		RecentCustomRouteAlias.readRouteAlias();

		try {
			String recentType = RecentFilterNearStopHint.readRecentMode(38);
			int orientation = context.getResources().getConfiguration().orientation;
			boolean orientationFlag = orientation == Configuration.ORIENTATION_LANDSCAPE ? true
					: false;
			if (stopInfoList.size() > 0) {
				String routeId = stopInfoList.get(0).routeId;
				boolean bSupport = RecentFontSize.isSupportedRouteId(
						mRecentFontIndex, routeId);
				if (mShowHorizontal == true && bSupport == false) {
					mShowHorizontal = false;
				}
				if (orientationFlag == true
						&& RecentFontSize.isSupportedHorizontalRouteId(routeId)
						&& recentType.equals("1")) {
					mShowHorizontal = true;
					mRecentFontIndex = RecentFontSize.horizontalStyleIndex
							+ (mRecentFontIndex % 3);
				}

				customRouteColor = RecentCustomRouteColor
						.getRouteColor(routeId);
			}
		} catch (Exception e) {
		}

		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

		try {
			if (stopInfoList != null && stopInfoList.size() > 0) {
				boolean bSupport = RecentFontSize.isSupportedRouteId(
						mRecentFontIndex, stopInfoList.get(0).routeId);
				if (mShowHorizontal == true && bSupport == false) {
					mShowHorizontal = false;
					mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(
							mRecentFontIndex, stopInfoList.get(0).routeId);
				}
			}
			String readMsg = RecentFilterNearStopHint.readRecentMode(7);
			if (readMsg != null)
				bShowedClickPlateNumHint = true;
			else
				bShowedClickPlateNumHint = false;
		} catch (Exception e) {
		}

		mLanguage = language;
		this.activity = activity;
		mContext = context;
		mShowType = showType;
		mGoBack = goBack;
		this.parentRouteStopActivity = parentRouteStopActivity;

		readFavoriteStop();

		mRouteEvent = "";
		setData(stopInfoList, lineSeqArray, goBack, hashMapDirection,
				alStopInfoFare, routeEvent);
	}

	public final int IPAGE = 17;

	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			try {

				favoriteStop = FavoriteStop.readFavoriteStop();
				ImageButton ibFavoriteStop = (ImageButton) mClickedFavoriteStopView;
				Drawable d = null;
				StopInfo stopInfo = (StopInfo) ibFavoriteStop.getTag();
				if (favoriteStop.keySet().contains(
						stopInfo.stopId + ":" + stopInfo.routeId)) {
					d = activity.getResources().getDrawable(
							R.drawable.favorite48);
				} else {
					d = activity.getResources().getDrawable(
							R.drawable.favoriteempty48);
				}

				ibFavoriteStop.setImageDrawable(d);

			} catch (Exception e) {
			}
		}
	};

	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker marker) {
			View v = activity.getLayoutInflater().inflate(
					R.layout.adaptor_infowindownearstop, null);
			return v;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;

		}
	};

	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		public void onClick(View v) {
			showOneStop(mContext, mLanguage, mClickedStopInfo);
		}
	};

	View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(),
					mClickedStopInfo.log());
		}
	};

	View.OnClickListener clickRouteStopLuggage = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDetailInfo.showNearbyLuggageInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(),
					mClickedStopInfo.log());
		}
	};

	View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
			if (mShowHorizontal) {
				new GetStopScheduleTask(mClickedViewHolder).execute();
			} else {
				enableDownloadLondonBusStatus(mClickedViewHolder, 1);
			}
		}
	};

	View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ShowDetailInfo.showGoogleStreetView(mContext, mLanguage,
						mClickedStopInfo.lat(), mClickedStopInfo.log());
			} catch (Exception e) {

			}
		}
	};

	View.OnClickListener clickStopMap = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ArrayList<BusLocationInfo> busLocationList = new ArrayList<BusLocationInfo>();
				if (mBusLocationInfo != null) {
					busLocationList = mBusLocationInfo;
				}
				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(mClickedStopInfo.routeId);
				RouteStopActivity.clickMap(mContext, stopInfoList, mLanguage,
						mClickedStopInfo.routeId,
						Integer.parseInt(mClickedStopInfo.goBack),
						mClickedStopInfo.lat(), mClickedStopInfo.log(),
						mBusLocationInfo, mClickedStopInfo.stopId);
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
			StopInfo stopInfoRoute = mClickedStopInfo;
			SelectFavoriteStopFolder selectFavoriteStop = new SelectFavoriteStopFolder();
			selectFavoriteStop.showFavoriteStopFolder(activity, mContext,
					mLanguage, mClickedStopInfo.stopId + ":"
							+ mClickedStopInfo.routeId,
					mClickedStopInfo.stopLocationId, onAddFavoriteStopDismiss);
		}
	};

	DialogInterface.OnDismissListener onAddFavoriteStopDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			try {
				favoriteStop = FavoriteStop.readFavoriteStop();
				notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickBusStopArrivalNotification = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				dialog.dismiss();
				setupArrivalNotification(mClickedStopInfo);
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ToastCompat.makeText(
						mContext,
						Translation
								.translation(mLanguage, "請設定從此站出發的目的地",
										"Please setup destination."),
						1).show();
				ShowDetailInfo.showDirectionPlanFromCurrentLocationWithFlag(
						mContext, mLanguage, mClickedStopInfo.lat(),
						mClickedStopInfo.log(), mClickedStopInfo.name(), true,
						false);
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickNearShop = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickedStopInfo != null) {
				showNearbySight(mClickedStopInfo);
			}
		}
	};

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			stopScheduleDate = "" + selectedYear + "-"
					+ String.format("%02d", (selectedMonth + 1)) + "-"
					+ String.format("%02d", selectedDay);

			new DownloadAllScheduleTask().execute();
		}
	};

	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		public void onClick(View v) {
			if (parentRouteStopActivity != null) {
				parentRouteStopActivity.showRouteSchedule();
			}
		}
	};

	View.OnClickListener clickMap = new View.OnClickListener() {
		public void onClick(View v) {
			if (parentRouteStopActivity != null) {
				parentRouteStopActivity.showRouteMap();
			}
		}
	};

	View.OnClickListener clickPickDate = new View.OnClickListener() {
		public void onClick(View v) {
			dPicker.show();
		}
	};

	View.OnClickListener clickBack = new View.OnClickListener() {
		public void onClick(View v) {
			dialogStopArrivalTime.dismiss();
		}
	};

	View.OnClickListener clickArrivalTime = new View.OnClickListener() {
		public void onClick(View v) {
			prepareToShowArrivalTimeList(null);
		}
	};

	View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String arrivalInfo = (String) ((Button) v).getTag();
				String[] info = arrivalInfo.split("@");
				String arrivalTime = info[1];
				String direction = info[0];
				String additionalInfo = info[2];
				dialogArrivalTimeList.dismiss();
				if (arrivalTime.isEmpty())
					return;
				mStopScheduleDialogArrivalTime = arrivalTime;
				mStopScheduleDialogDirection = direction;

				if (additionalInfo.equals("-") || additionalInfo.isEmpty())
					additionalInfo = "";
				else
					additionalInfo = "@" + additionalInfo;

				loadStopScheduleTask task = new loadStopScheduleTask(
						mStopScheduleDialogRouteId,
						mStopScheduleDialogArrivalTime + additionalInfo,
						mStopScheduleDialogDirection, 0);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickDirectionGo = new View.OnClickListener() {
		public void onClick(View v) {
			mStopScheduleDialogDirection = "0";
			prepareToShowArrivalTimeList(mStopScheduleDialogDirection);
		}
	};

	View.OnClickListener clickDirectionBack = new View.OnClickListener() {
		public void onClick(View v) {
			mStopScheduleDialogDirection = "1";
			prepareToShowArrivalTimeList(mStopScheduleDialogDirection);
		}
	};

	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rbFareInfoGo) {
				loadFareInfoByDirection(mFareInfoDialogRouteId, "0");
			} else if (checkedId == R.id.rbFareInfoBack) {
				loadFareInfoByDirection(mFareInfoDialogRouteId, "1");
			}
		}
	};

	View.OnClickListener clickFareInfoGetOn = new View.OnClickListener() {
		public void onClick(View v) {

			ArrayList<String> stopNameList = getAllStopName(mFareInfoStopInfoList);
			showListView(
					Translation.translation(mLanguage, "請選擇上車站名",
							"Select Get On Stop"), stopNameList,
					clickChangeFareInfoGetOn);
		}
	};

	View.OnClickListener clickFareInfoGetOff = new View.OnClickListener() {
		public void onClick(View v) {

			ArrayList<String> stopNameList = getAllStopName(mFareInfoStopInfoList);
			showListView(
					Translation.translation(mLanguage, "請選擇下車站名",
							"Select Get Off Stop"), stopNameList,
					clickChangeFareInfoGetOff);
		}
	};

	AdapterView.OnItemClickListener clickChangeFareInfoGetOn = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				StopInfo sInfo = mFareInfoStopInfoList.get(position);
				mFareInfoFromStopId = sInfo.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(sInfo.routeId);
			} catch (Exception e) {

			}
		}
	};

	AdapterView.OnItemClickListener clickChangeFareInfoGetOff = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				StopInfo sInfo = mFareInfoStopInfoList.get(position);
				mFareInfoToStopId = sInfo.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(sInfo.routeId);
			} catch (Exception e) {

			}
		}
	};

	View.OnClickListener clickFareInfoStopName = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				ArrayList<String> routeIdList = new ArrayList<String>();
				String city = mFareInfoDialogRouteId.substring(0, 3);

				if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {

					if (mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
						for (String src : mFareInfoSrcList) {
							String name = findStopNameByStopNameSrc(
									mFareInfoDialogRouteId, src);
							if (name != null)
								routeIdList.add(name);
						}
					} else {
						ArrayList<StopInfo> array = ReadStopInfo
								.getStopInfoByRouteId(mFareInfoDialogRouteId);
						for (StopInfo sinfo : array) {
							if (routeIdList.contains(sinfo.name()) == false)
								routeIdList.add(sinfo.name());
						}
					}

				} else if (mFareInfoDialogRouteId.startsWith("hk")
						&& mFareInfoDialogRouteId.startsWith("hkr") == false
						&& mFareInfoDialogRouteId.startsWith("hkl") == false) {

					ArrayList<StopInfo> stopInfoList = ReadStopInfo
							.getStopInfoByRouteId(mFareInfoDialogRouteId);

					// Return-direction stops are numbered on after the last outbound stop
					int minReturnSeq = 10000, goBackMaxSeq = -10000;
					for (StopInfo s : stopInfoList) {
						if (s.goBack.equals("1") && s.sequenceNo < minReturnSeq)
							minReturnSeq = s.sequenceNo;
						if (s.goBack.equals("0") && s.sequenceNo > goBackMaxSeq)
							goBackMaxSeq = s.sequenceNo;
					}

					for (StopInfo s : stopInfoList) {
						int seq = s.sequenceNo;
						if (s.goBack.equals("1"))
							seq = s.sequenceNo + goBackMaxSeq - minReturnSeq;
						routeIdList.add(seq + " : " + s.name());
					}

					try {
						Collections.sort(routeIdList, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								int lSeq = Integer
										.parseInt(lhs.split(" : ")[0]);
								int rSeq = Integer
										.parseInt(rhs.split(" : ")[0]);
								if (lSeq > rSeq)
									return 1;
								else if (lSeq < rSeq)
									return -1;
								return 0;
							}
						});
					} catch (Exception e) {
					}
				} else {
					for (String routeId : routeSet) {
						if (routeId.startsWith(city) == false)
							continue;

						ArrayList<StopInfo> stopInfoList = ReadStopInfo
								.getStopInfoByRouteId(routeId);
						for (StopInfo s : stopInfoList) {
							if (s.goBack.equals("0") == false)
								continue;

							routeIdList.add(s.nameSrc());
						}
					}
				}

				if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {
					showListView(
							Translation.translation(mLanguage, "請選擇票價起始站名",
									"Select Get On Stop"), routeIdList,
							clickChangeFareInfoStopName);
				} else if (mFareInfoDialogRouteId.startsWith("hk")) {
					showListView(
							Translation.translation(mLanguage, "請選擇上車站名",
									"Select Get On Stop"), routeIdList,
							clickChangeFareInfoStopName);
				} else {
					showListView(Translation.translation(mLanguage, "請選擇起始站名",
							"Select Departure Stop"), routeIdList,
							clickChangeFareInfoStopName);
				}

			} catch (Exception e) {
			}
		}
	};

	AdapterView.OnItemClickListener clickChangeFareInfoStopName = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				String stopName = (String) parentView
						.getItemAtPosition(position);

				mFareInfoDialogStopName = stopName;
				dialogArrivalTimeList.dismiss();
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName,
						position);
				task.execute(new String[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener clickFareInfoDstRoute = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				String city = mFareInfoDialogRouteId.substring(0, 3);
				ArrayList<String> routeNameList = new ArrayList<String>();
				for (String routeId : routeSet) {
					if (routeId.startsWith(city) == false)
						continue;
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(routeId);
					routeNameList.add(rInfo.nameSrc);
				}

				showListView(
						Translation.translation(mLanguage, "請選擇終點路線",
								"Select Destination Route"), routeNameList,
						clickChangeFareInfoDstRoute);
			} catch (Exception e) {
			}
		}
	};

	AdapterView.OnItemClickListener clickChangeFareInfoDstRoute = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				String routeName = (String) parentView
						.getItemAtPosition(position);
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				String city = mFareInfoDialogRouteId.substring(0, 3);
				String getDstRouteId = null;
				for (String routeId : routeSet) {
					if (routeId.startsWith(city) == false)
						continue;
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (rInfo.nameSrc.equals(routeName)) {
						getDstRouteId = rInfo.routeId;
						break;
					}
				}

				if (getDstRouteId == null)
					return;

				mFareInfoDialogRouteId = getDstRouteId;
				dialogArrivalTimeList.dismiss();
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName, 0);
				task.execute(new String[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {
				AdaptorFareInfoList.MRTFareInfo mrtFareInfo = (AdaptorFareInfoList.MRTFareInfo) fareInfoAdapter
						.getItem(position);
				if (mFareInfoDialogRouteId.startsWith("hk")
						&& mFareInfoDialogRouteId.startsWith("hkr") == false
						&& mFareInfoDialogRouteId.startsWith("hkl") == false) {
					mFareInfoDialogStopName = mrtFareInfo.sequence + " : "
							+ mrtFareInfo.stop;
				} else {
					mFareInfoDialogStopName = mrtFareInfo.stop;
				}
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName,
						position);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickShowPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			showHistoryDrivingLog(false);
		}
	};

	View.OnClickListener clickPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				mFirstCarInfo = null;
				specificPlateNum = "";
				specificDateIndexList.clear();
				StopInfo stopInfo = (StopInfo) v.getTag();
				mClickedPlateNumStopInfo = stopInfo;

				TextView tvPlateNum = (TextView) v;
				String plateNumFull = tvPlateNum.getText().toString();
				String[] plateNumArr = plateNumFull.split("\n");
				if (plateNumArr.length > 1) {
					mSelectPlateNumList = new ArrayList<String>(
							Arrays.asList(plateNumArr));
					showListView(
							Translation.translation(mLanguage, "請選擇車號",
									"Select a PlateNum"), mSelectPlateNumList,
							clickSelectPlateNum);
					return;
				}
				String plateNum = plateNumFull;
				try {
					plateNum = plateNumFull.split("\n")[0];
				} catch (Exception e) {
				}
				showPlateNum(stopInfo, plateNum);

			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickPlateNumList = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String todayDate = getDate();
				mClickedPlateNumDate = todayDate;

				loadPlateNumInfoTask task = new loadPlateNumInfoTask(
						mClickedPlateNumRouteId, todayDate);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickStopArrivalTime = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String todayDate = getDate();
				mClickedPlateNumDate = todayDate;
				showStopArrivalTimeList(mClickedPlateNumRouteId, todayDate);

				adaptorStopList.setSelectedIndex(0);
				lvStopList.setSelection(0);
				adaptorStopList.notifyDataSetChanged();
				ArrayList<StopInfo> stopInfoListAr = ReadStopInfo
						.getStopInfoByRouteId(mClickedPlateNumRouteId);
				if (stopInfoListAr.size() <= 0)
					return;
				StopInfo stopInfo = stopInfoListAr.get(0);
				mClickedStopArrivalTimeStopInfo = stopInfo;

				loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
						mClickedPlateNumRouteId, stopInfo.stopId,
						mClickedPlateNumDate);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickToday = new View.OnClickListener() {
		public void onClick(View v) {
			loadCarInfoByDate(0);
		}
	};

	View.OnClickListener clickYesterday = new View.OnClickListener() {
		public void onClick(View v) {
			loadCarInfoByDate(1);
		}
	};

	View.OnClickListener clickPreYesterday = new View.OnClickListener() {
		public void onClick(View v) {
			showMoreCarLog(clickMoreCarLogDate);
		}
	};


	AdapterView.OnItemClickListener lvclickCarInfoItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				final int position, long id) {
			recalculatTravelTime(position);

		}
	};

	View.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
		public void onClick(View v) {
			carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
		}
	};

	View.OnClickListener clickGetOffNotification = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View view = activity.getLayoutInflater().inflate(
						R.layout.adaptor_confirmdialog, null);
				builder.setView(view);
				TextView tvConfirm = (TextView) view
						.findViewById(R.id.tvAdaptorConfirmText);
				tvConfirm
						.setText(Html
								.fromHtml(Translation
										.translation(
												mLanguage,
												"請在要上車或下車的站牌名稱右邊的<font color=\"#0000ff\">鈴噹圖示</font>上點一下,公車接近站牌到達設定的距離或站數,就會播放到站鈴聲(可使用預設鈴聲也可自行設定鈴聲)",
												"Click the <font color=\"#0000ff\">bell icon</font> on the right of the stop name to setup")));
				CheckBox cbShowAgain = (CheckBox) view
						.findViewById(R.id.cbAdaptorConfigm);
				cbShowAgain.setVisibility(View.GONE);
				Button btnConfirm = (Button) view
						.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了",
						"I understand that"));
				btnConfirm.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						dialogXiaoMi.dismiss();
					}
				});

				View title = activity.getLayoutInflater().inflate(
						R.layout.custom_dialog_title_main, null);
				TextView tvTitle = (TextView) title
						.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.alarm24yellow, 0, 0, 0);
				builder.setCustomTitle(title);
				dialogXiaoMi = builder.show();
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickSortPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			bSortByPlateNum = true;
			Button btnSortPlateNum = (Button) v;
			refreshCarLogList(btnSortPlateNum);
		}
	};

}
