package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceFour;
import com.calretro.busquerysystematl.adaptor.ShowOneStopSchedule;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a route's departure timetable for one date in a two-column dialog, with direction "0" on
 * the left and direction "1" on the right. The data is downloaded on a background task, and
 * picking a new date downloads it again and rebuilds the dialog.
 */
public class ShowDepartureTime
{
	Activity activity;
	Context mContext;
	String mLanguage;
	HashMap<String, ArrayList<String>> mAllSchedule = null;
	HashMap<String, ArrayList<String>> mAllVehicleInfo = null; // 該次班表的車輛資訊
	HashMap<String, String> mDirHasArrivalTime = null; // 該方向有哪些時間有預估值
	Dialog dialogArrivalTimeList;
	String mStopScheduleDialogRouteId;
	String mStopScheduleDialogDirection;
	Integer miTimeZone = null;
	ProgressDialog barProgressDialog;
	Button btnDate; // 標題列的日期按鈕物件
	String stopScheduleDate;
	BasicMapDemoActivity clickDepartureTime = null; // 記錄選中候要執行乜野，為空代表不會執行
	String mTitle = null;

	public ShowDepartureTime(Activity activity, Context context, String language)
	{
		this.activity = activity;
		this.mContext = context;
		this.mLanguage = language;
		mTitle = null;
	}

	public void showRouteSchedule(String routeId, String direction, String date)
	{
		showRouteSchedule(routeId, direction, date, null);
	}

	/**
	 * A non-null listener makes the time rows clickable and narrows the dialog to the chosen
	 * direction. A null listener shows both directions read-only.
	 */
	public void showRouteSchedule(String routeId, String direction, String date, BasicMapDemoActivity clickDeparturetime)
	{
		this.stopScheduleDate = date;
		this.mStopScheduleDialogRouteId = routeId;
		this.mStopScheduleDialogDirection = direction;
		this.clickDepartureTime = clickDeparturetime;
		new DownloadAllScheduleTask().execute();
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public void prepareToShowArrivalTimeList()
	{
		try
		{
			ArrayList<String> listArrivalTime = mAllSchedule.get(mStopScheduleDialogDirection);
			String hasArrivalTime = null;
			if (mDirHasArrivalTime != null)
			{
				hasArrivalTime = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
			}
			// An "h" value of 2 for the current direction switches the title to a prompt to pick a
			// time. A title set through setTitle overrides both defaults.
			if (hasArrivalTime != null && hasArrivalTime.equals("2"))
			{
				showArrivalTimeListView(mTitle == null ? Translation.translation(mLanguage, "請選擇大約發車時間", "Select a near Departure Time") : mTitle,
						hasArrivalTime);
			}
			else
			{
				showArrivalTimeListView(mTitle == null ? Translation.translation(mLanguage, "預訂發車時刻表", "Scheduled Departure Timetable")
						: mTitle, hasArrivalTime);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void showArrivalTimeListView(String title, final String hasArrivalTime)
	{
		// 製作Dialog用的alert對象
		try
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = activity.getLayoutInflater();
			// Index 0 and 1 match direction "0" and "1". An entry is true only when that direction
			// has at least one time.
			boolean bShow[] = { false, false };
			TextView tvStopScheduleArrivalTimeHint;
			ListView lvStopScheduleArrivalTimeList;
			ListView lvStopScheduleArrivalTimeList2;
			View viewDialog = inflater.inflate(R.layout.activity_stopschedulearrival2column, null);
			alert.setView(viewDialog);
			ArrayList<String> listArrivalTime = mAllSchedule.get("0");
			final AdaptorStopScheduleChoiceFour adapterStopScheduleArrivalTime = new AdaptorStopScheduleChoiceFour(null, activity, mContext, "0",
					listArrivalTime, mAllVehicleInfo.get("0"), mLanguage, miTimeZone);
			lvStopScheduleArrivalTimeList = (ListView) viewDialog.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(adapterStopScheduleArrivalTime);
			lvStopScheduleArrivalTimeList.setVisibility(View.VISIBLE);
			if (listArrivalTime != null && listArrivalTime.size() > 0)
			{
				bShow[0] = true;
			}
			listArrivalTime = mAllSchedule.get("1");
			final AdaptorStopScheduleChoiceFour adapterStopScheduleArrivalTime2 = new AdaptorStopScheduleChoiceFour(null, activity, mContext, "1",
					listArrivalTime, mAllVehicleInfo.get("1"), mLanguage, miTimeZone);
			lvStopScheduleArrivalTimeList2 = (ListView) viewDialog.findViewById(R.id.lvStopScheduleArrivalTimeList2);
			lvStopScheduleArrivalTimeList2.setAdapter(adapterStopScheduleArrivalTime2);
			lvStopScheduleArrivalTimeList2.setVisibility(View.VISIBLE);
			if (listArrivalTime != null && listArrivalTime.size() > 0)
			{
				bShow[1] = true;
			}
			tvStopScheduleArrivalTimeHint = (TextView) viewDialog.findViewById(R.id.tvStopScheduleArrivalTimeHint);
			tvStopScheduleArrivalTimeHint.setVisibility(View.GONE);

			final View customTitleView;
			customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule_2column, null);
			((LinearLayout) customTitleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));

			final TextView tvTitle = (TextView) customTitleView.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(title);

			// 標題列設定失敗時仍照常顯示對話框
			try
			{
				// sub title, 往灣仔北, 往屯門碼頭
				btnDate = ((Button) customTitleView.findViewById(R.id.btnCustomTitleDate));
				// Only a 10-character yyyy-MM-dd date gets a date button, which is the shape
				// onDateSet builds and setDatePicker parses by position.
				if (stopScheduleDate == null || stopScheduleDate.length() != 10)// 沒有的話，就隱藏這個按鈕
				{
					btnDate.setVisibility(View.GONE);
				}
				else
				{
					String dateShort = stopScheduleDate;
					btnDate.setText(dateShort);
					btnDate.setOnClickListener(clickPickDate);
					RecentStyle.updateBlueButtonBackground(mContext, new Button[] { btnDate });
				}
				((Button) customTitleView.findViewById(R.id.btnCustomTitleDateTomorrow)).setVisibility(View.GONE);
				((Button) customTitleView.findViewById(R.id.btnCustomTitleDateMore)).setVisibility(View.GONE);
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
				final TextView tvDepartureTimeDestination2 = (TextView) customTitleView.findViewById(R.id.tvSubTitle1);
				final TextView tvDepartureTimeDestination = (TextView) customTitleView.findViewById(R.id.tvSubTitle2);

				if (routeInfo != null)
				{
					// The left column (direction "0") is headed toward the destination, and the
					// right column (direction "1") toward the departure point.
					tvDepartureTimeDestination2.setText(Translation.translation(mLanguage, "往 ", "To ") + routeInfo.destination);
					tvDepartureTimeDestination.setText(Translation.translation(mLanguage, "往 ", "To ") + routeInfo.departure);
				}
				if (!mAllSchedule.containsKey("0"))
				{
					tvDepartureTimeDestination2.setVisibility(View.GONE);
				}
				if (!mAllSchedule.containsKey("1"))
				{
					tvDepartureTimeDestination.setVisibility(View.GONE);
				}
				if (clickDepartureTime != null)
				{
					adapterStopScheduleArrivalTime.setOnClickItem(onClickDepartureTime);
					adapterStopScheduleArrivalTime2.setOnClickItem(onClickDepartureTime);
					// The other column is hidden only when the chosen direction really has times.
					// Otherwise both stay visible, so the dialog is never left blank.
					if (mStopScheduleDialogDirection.equals("0") && bShow[0])
					{
						lvStopScheduleArrivalTimeList2.setVisibility(View.GONE);
						tvDepartureTimeDestination.setVisibility(View.GONE);
					}
					if (mStopScheduleDialogDirection.equals("1") && bShow[1])
					{
						lvStopScheduleArrivalTimeList.setVisibility(View.GONE);
						tvDepartureTimeDestination2.setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e)
			{
			}
			// The dialog is still shown after this toast, so the date button stays reachable for
			// choosing another day.
			if (!bShow[0] && !bShow[1])
			{
				ToastCompat.makeText(mContext,
						Translation.translation(mLanguage, "查無今日發車時刻表,請選擇其它日期試試看", "No schedule found for today. Please select another date."),
						Toast.LENGTH_LONG).show();
			}

			alert.setCustomTitle(customTitleView);
			dialogArrivalTimeList = alert.show();

			try
			{
				// This runs after show() so the size applies to the created window. For example, a
				// 1080x1920 screen gives a 1080x1536 dialog.
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				double widthPercent = 1.0;
				double heightPercent = 0.8;
				int width = (int) (metrics.widthPixels * widthPercent);
				int height = (int) (metrics.heightPixels * heightPercent);
				dialogArrivalTimeList.getWindow().setLayout(width, height);
			}
			catch (Exception e)
			{
			}

			// 點標題關閉對話框
			tvTitle.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					dialogArrivalTimeList.dismiss();
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	///// 日期按鈕click
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// DatePicker months are zero-based, hence the +1. Zero-padding turns month 0 and day 5
			// into "01" and "05", which keeps the 10-character form.
			String targetDateStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
			btnDate.setText(targetDateStr); // 顯示在按鈕上
			stopScheduleDate = targetDateStr;
			// 重作
			new DownloadAllScheduleTask().execute();
		}
	};
	OnClickListener clickPickDate = new OnClickListener()
	{

		@Override
		public void onClick(View arg0)
		{
			String currentDate = btnDate.getText().toString();
			setDatePicker(currentDate).show();
		}
	};

	OnClickListener onClickDepartureTime = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				dialogArrivalTimeList.dismiss();
				// Each row is expected to be a Button whose text is the departure time. The dialog
				// is dismissed before the listener is called.
				String tripStartDepartureTime = ((Button) v).getText().toString();
				clickDepartureTime.clickDepartureTime(tripStartDepartureTime);
			}
			catch (Exception e)
			{
			}
		}
	};

	public DatePickerDialog setDatePicker(String currentDate)
	{
		DatePickerDialog datePickerDialog;
		try
		{
			// Reads yyyy-MM-dd by fixed positions and subtracts 1 from the month for the
			// zero-based picker. Any parse failure falls back to today's date.
			datePickerDialog = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, //
					Integer.parseInt(currentDate.substring(0, 4)), // year
					Integer.parseInt(currentDate.substring(5, 7)) - 1, // month
					Integer.parseInt(currentDate.substring(8, 10))// day
			);
		}
		catch (Exception e)
		{
			Calendar cal = Calendar.getInstance();
			datePickerDialog = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		return datePickerDialog;
	}

	private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String>
	{
		protected void onPreExecute()
		{
			// 顯示轉圈圈的progressBar
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			// The transparent background plus the custom layout leave only the spinner visible.
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String responseBody = "";
			try
			{
				String httpGetURL;
				String weekday = ShowOneStopSchedule.getWeekday(stopScheduleDate);
				// Route ids starting with "wil" use a separate downloader. All other routes build
				// a query URL.
				if (mStopScheduleDialogRouteId.startsWith("wil"))
				{
					GetWillingtonBusData getWBD = new GetWillingtonBusData();
					responseBody = getWBD.downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
				}
				else
				{
					String testdb = RecentMode.isTestingMode() ? "&testdb=1" : "";
					String TK = PrepareDataHelper.getTK();
					String logToken = BusQueryFacade.getSvr() + PrepareDataHelper.getValue1(testdb)
							+ "zz*getBusFrequency2" + PrepareDataHelper.getValue2("o");
					// The date loses its hyphens, so yyyy-MM-dd is sent as yyyyMMdd. The weekday
					// is derived from the same date.
					httpGetURL = logToken + "?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId) + "&weekday=" + weekday + "&date="
							+ stopScheduleDate.replace("-", "") + "&version=2.0" + testdb + TK + "&specificversioninfo=1";
					responseBody = BusQueryFacade.downloadHostMonsterInfo(BusQueryFacade.dec(httpGetURL));
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			// Any exception leaves the initial value in place. That value cannot be parsed as a
			// JSON array, so onPostExecute shows the error toast.
			return responseBody;
		}

		protected void onPostExecute(String result)
		{
			try
			{
				// 收起轉圈圈的progressBar
				if (barProgressDialog != null && barProgressDialog.isShowing()) barProgressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			if (result != null)
			{
				try
				{
					// The maps are replaced rather than cleared, so a new date never keeps a
					// direction from the previous download.
					mAllVehicleInfo = new HashMap<String, ArrayList<String>>(); // 該次班表的車輛資訊
					mAllSchedule = new HashMap<String, ArrayList<String>>();
					mDirHasArrivalTime = new HashMap<String, String>(); // 記錄該班次的資料,哪一個方向的資料,有估計時間
					// [{"d":"0",//方向
					// "a":["00:00","00:05"], //時間列表
					// "v":[...], //車輛資料, 取 "_" 之後的部分
					// "h":2 //預估資料情況
					// },{"d":"1","a":[時間列表]}]
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObjectDirection = jsonArray.getJSONObject(i);
						String d = jsonObjectDirection.get("d").toString();
						// 顯示預訂時間
						if (jsonObjectDirection.has("a"))
						{
							JSONArray jsonArrayArrivalF = jsonObjectDirection.getJSONArray("a");
							ArrayList<String> listArrival = new ArrayList<String>();
							for (int j = 0; j < jsonArrayArrivalF.length(); j++)
							{
								String strVal = jsonArrayArrivalF.getString(j);
								listArrival.add(strVal);
							}
							mAllSchedule.put(d, listArrival);
						}
						// 車牌記錄
						if (jsonObjectDirection.has("v"))
						{
							JSONArray jsonArrV = jsonObjectDirection.getJSONArray("v");
							ArrayList<String> listArr = new ArrayList<String>();
							for (int j = 0; j < jsonArrV.length(); j++)
							{
								// Only the second "_" segment is kept, so "A_B_C" becomes "B". An
								// entry with no "_" is kept whole.
								String[] arrayArr = jsonArrV.getString(j).split("_");
								if (arrayArr.length >= 2)
								{
									listArr.add(arrayArr[1]);
								}
								else
								{
									listArr.add(jsonArrV.getString(j));
								}
							}
							mAllVehicleInfo.put(d, listArr);
						}
						if (jsonObjectDirection.has("h"))
						{
							int iVal = (Integer) jsonObjectDirection.getInt("h");
							// Zero or negative "h" values are not recorded. The value is stored as
							// a string, and the title logic compares it with "2".
							if (iVal > 0)
							{
								mDirHasArrivalTime.put(d, iVal + "");
							}
						}
					}
					try
					{
						// Closing the old dialog first stops repeated date changes from stacking
						// dialogs.
						if (dialogArrivalTimeList != null) dialogArrivalTimeList.dismiss();
					}
					catch (Exception e)
					{
					}
					prepareToShowArrivalTimeList(); // 去顯示
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						if (dialogArrivalTimeList != null) dialogArrivalTimeList.dismiss();
					}
					catch (Exception e2)
					{
					}
					ToastCompat.makeText(mContext,
							Translation.translation(mLanguage, "無法取得發車時刻表,請稍後再試", "Unable to load the schedule. Please try again later."),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
