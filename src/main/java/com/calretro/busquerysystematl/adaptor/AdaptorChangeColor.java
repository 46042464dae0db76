package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMode;

public class AdaptorChangeColor extends BaseAdapter {
	Context mContext;
	String mLanguage;
	String mRouteId;
	Activity activity;
	ViewHolder mClickedHolder;
	int mPosition;
	int mType;
	// 9999 = stop name sample, 9998 = plate number sample, others are arrival times
	Integer[] arrivalTime = new Integer[] {-1, 5, 35, 500, 9999, 9998};
	/**
	 * These arrays take their size from the initial six-entry arrivalTime and are never resized.
	 * Reassigning arrivalTime later leaves them longer than the list.
	 */
	String[] arrivalTimeText = new String[arrivalTime.length];
	Integer[] textColor = new Integer[arrivalTime.length];
	Integer[] arrivalTimeBackgroundColor = new Integer[arrivalTime.length];
	Integer[] backgroundDrawable;

	boolean bIsTestingMode = false;
	
	OnClickListener clickText = new OnClickListener(){

		@Override
		public void onClick(View view) {
			try {
				ViewHolder holder = (ViewHolder)view.getTag();
				// The row, position and color kind are stored in fields because the picker's OK
				// handler reads them later. Only the most recent click is remembered.
				mClickedHolder = holder;
				mPosition = holder.position;
				mType = 0; // text
				
				int color = textColor[mPosition];
				setTextViewColor(mContext, mLanguage, color);
			} catch(Exception e){


			}
		}
		
	};
	
	
	OnClickListener clickBackground = new OnClickListener(){

		@Override
		public void onClick(View view) {
			try {
				ViewHolder holder = (ViewHolder)view.getTag();
				mClickedHolder = holder;
				mPosition = holder.position;
				mType = 1; // background
				
				int color = arrivalTimeBackgroundColor[mPosition];
				setTextViewColor(mContext, mLanguage, color);
			} catch(Exception e){


			}
		}
		
	};
	
	private class ViewHolder {
		TextView mStopName;
		TextView mArrivalTime;
		Button mButtonText, mButtonBackground;
		int position;
	}
	
	
	public AdaptorChangeColor(Context context, Activity activity, String language, String routeId) {
		this.activity = activity;
		mContext = context;
		mLanguage = language;
		mRouteId = routeId;
		
		// Testing mode is read once, so a change only takes effect when a new adapter is built.
		bIsTestingMode = RecentMode.isTestingMode();
		setupData();
	}
	
	public void setupData() {
		try {
			RecentCustomRouteColor.readRouteColor();
			RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);
				
			if(mRouteId != null) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
				Integer[] routeColor = ShowDetailInfo.getRouteColor(mRouteId);
				// The list shrinks to one row before the null check, so a route with no database
				// entry still shows one row, with empty text and colors. The other arrays keep
				// their six slots, and only index 0 is used.
				arrivalTime = new Integer[] {-1};

				if(routeInfo == null)
					return;

				// Entry 0 of the route color is the text color and entry 1 is the background
				// color.
				textColor[0] = routeColor[0];
				arrivalTimeBackgroundColor[0] = routeColor[1];
				arrivalTimeText[0] = routeInfo.name;
			} else {
				for(int i=0;i<arrivalTime.length;i++) {
					if(arrivalTime[i] == 9999) {
						Integer stopNameTextColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
						if(stopNameTextColor == null)
							textColor[i] = Color.BLACK;
						else
							textColor[i] = stopNameTextColor;

						Integer stopNameBGColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
						if(stopNameBGColor == null)
							arrivalTimeBackgroundColor[i] = Color.WHITE;
						else
							arrivalTimeBackgroundColor[i] = stopNameBGColor;
					} else if(arrivalTime[i] == 9998){
						Integer plateNumColor = RecentFontSize.getPlateNumTextColor(RecentFontSize.customIndex);
						if(plateNumColor == null)
							textColor[i] = Color.WHITE;
						else
							textColor[i] = plateNumColor;

						Integer plateNumBGColor = RecentFontSize.getPlateNumBackgroundColor(RecentFontSize.customIndex);
						if(plateNumBGColor == null)
							arrivalTimeBackgroundColor[i] = Color.RED;
						else
							arrivalTimeBackgroundColor[i] = plateNumBGColor;
					} else {
						textColor[i] = RecentFontSize.getArrivalTimeColorBusStop(RecentFontSize.customIndex, arrivalTime[i]);	
						// The background color is looked up by row index, while the text color
						// above is looked up by the arrival-time value.
						arrivalTimeBackgroundColor[i] = RecentFontSize.getArrivalTimeBackgroundColor(RecentFontSize.customIndex, i);
					}
				}

				// Indexed by row position, so it needs an entry for every arrival-time row.
				backgroundDrawable = RecentFontSize.getBackgroundDrawableBusStop(RecentFontSize.customIndex/3);

				String[] busHelpString = RecentFontSize.getArrivalTimeText(mLanguage, RecentFontSize.customIndex);
				for(int i=0;i<arrivalTime.length;i++) {
					if(arrivalTime[i] == 9999)
						arrivalTimeText[i] = "站牌名稱";
					else if(arrivalTime[i] == 9998)
						arrivalTimeText[i] = "90A-BUD";
					else
						arrivalTimeText[i] = ShowDetailInfo.convertEstimateTimeCircle(arrivalTime[i], "", busHelpString);
				}
			}
		} catch(Exception e) {

		}
	}

	@Override
	public int getCount() {
		return arrivalTime.length;
	}

	@Override
	public Object getItem(int position) {
		return arrivalTime[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_changecolor, null);
			
			holder = new ViewHolder();
			holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvChangeColorArrivalTime);
			holder.mStopName = (TextView) convertView.findViewById(R.id.tvChangeColorStopName);
			holder.mButtonText = (Button)convertView.findViewById(R.id.btnChangeTextColor);
			holder.mButtonBackground = (Button)convertView.findViewById(R.id.btnChangeBackgroundColor);
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// Testing mode shows the raw signed int color values on the buttons instead of labels.
		if(bIsTestingMode == false) {
			holder.mButtonText.setText(Translation.translation(mLanguage, "文字\n顏色", "Text\nColor"));
			holder.mButtonBackground.setText(Translation.translation(mLanguage, "背景\n顏色", "Background\nColor"));
		} else {
			holder.mButtonText.setText(""+textColor[position]);
			holder.mButtonBackground.setText(""+arrivalTimeBackgroundColor[position]);
		}
		// Every row shares these two listeners; the holder set as the tag is how they find the
		// clicked row.
		holder.mButtonText.setOnClickListener(clickText);
		holder.mButtonText.setTag(holder);

		holder.mButtonBackground.setOnClickListener(clickBackground);
		holder.mButtonBackground.setTag(holder);
		
		if(mRouteId != null) {
			try {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
				holder.mArrivalTime.setText(routeInfo.name);
				ShowDetailInfo.formatRouteColor(holder.mArrivalTime, mRouteId);
			} catch(Exception e) {

			}
			return convertView;
		}
		
		holder.mArrivalTime.setText(arrivalTimeText[position]);
		// Any language string containing "en" counts as English here.
		if(mLanguage.toLowerCase().contains("en")) {
			if(arrivalTime[position] == 9999)
				holder.mArrivalTime.setText("Stop Name");
		}

		holder.mArrivalTime.setTextColor(textColor[position]);
		// The click listeners read this position through the tag. In route mode the early return
		// skips this line, so the position stays at its default 0, which matches the single row.
		holder.position = position;
		// Recycled views may still carry the bus icon set for the plate-number row, so it is
		// cleared before each row is styled.
		holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		if(arrivalTime[position] == 9999) {
			holder.mArrivalTime.setBackgroundDrawable(null);
			holder.mArrivalTime.setBackgroundColor(arrivalTimeBackgroundColor[position]);
		} else if(arrivalTime[position] == 9998) {
			// A null entry for the group means the plate row gets no background.
			if(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3] != null) {
				Drawable platenumBackground = activity.getResources().getDrawable(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3]);
				RecentFontSize.setSelectorPlatenumBackground(activity, platenumBackground, arrivalTimeBackgroundColor[position]);
	
				holder.mArrivalTime.setBackground(platenumBackground);
			} else
				holder.mArrivalTime.setBackground(null);
			holder.mArrivalTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
		} else {
			Drawable drawable = activity.getResources().getDrawable(backgroundDrawable[position]);
			((GradientDrawable)drawable).setColor(arrivalTimeBackgroundColor[position]);
			// a white background gets a stroke in the text color so it stays visible
			if(arrivalTimeBackgroundColor[position] == Color.WHITE)
				((GradientDrawable)drawable).setStroke(1, textColor[position]);
			else
				((GradientDrawable)drawable).setStroke(1, arrivalTimeBackgroundColor[position]);
			holder.mArrivalTime.setBackgroundDrawable(drawable);
		}

		holder.mStopName.setText(Translation.translation(mLanguage, "站牌名稱", "Stop Name"));

		return convertView;
	}
	
	/**
	 * Opens a picker that starts at inputColor. Only OK applies and saves the chosen color, to the
	 * row saved by the last click; Cancel changes nothing, and any failure is swallowed.
	 */
	public void setTextViewColor(final Context context, final String language, final int inputColor) {
		try {
			final ColorPickerDialogBuilder colorPickerDialog = ColorPickerDialogBuilder
					.with(context)
					.setTitle(Translation.translation(language, "請選擇顏色", "Choose color"))
					.initialColor(inputColor)
					.wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
					.density(12)
					.setOnColorSelectedListener(new OnColorSelectedListener() {
						@Override
						public void onColorSelected(int selectedColor) {
						}
					});

			colorPickerDialog.setPositiveButton(Translation.translation(language, "確認", "ok"), new ColorPickerClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
					// customIndex/3 selects a group of four arrival-time slots. For example,
					// customIndex 7 gives group 2 and startIndex 8, so row 1 saves to slot 9. Only
					// rows 0 to 3 reach this index; the 9999 and 9998 rows use their own setters.
					int startIndex = (RecentFontSize.customIndex/3)*4;
					try {
						if(mType == 0) { // text
							mClickedHolder.mArrivalTime.setTextColor(selectedColor);
							textColor[mPosition] = selectedColor;

							if(mRouteId != null) {
								// Text and background are always saved together as one pair for
								// the route.
								RecentCustomRouteColor.addRouteColor(mRouteId, textColor[mPosition], arrivalTimeBackgroundColor[mPosition]);
							}	else if(arrivalTime[mPosition] == 9999) {
								RecentFontSize.setStopNameColor(RecentFontSize.customIndex/3, selectedColor, arrivalTimeBackgroundColor[mPosition]);
							} else if(arrivalTime[mPosition] == 9998) {
								RecentFontSize.setPlateNumColor(RecentFontSize.customIndex/3, selectedColor, arrivalTimeBackgroundColor[mPosition]);
							} else {
								RecentFontSize.setCustomTextColor(startIndex + mPosition, selectedColor, arrivalTimeBackgroundColor[mPosition]);
	
								// Changing the text color also redraws the outline, because a
								// white background is outlined in the text color.
								Drawable drawable = activity.getResources().getDrawable(backgroundDrawable[mPosition]);
								if(arrivalTimeBackgroundColor[mPosition] == Color.WHITE)
									((GradientDrawable)drawable).setStroke(1, selectedColor);
								else
									((GradientDrawable)drawable).setStroke(1, arrivalTimeBackgroundColor[mPosition]);
								mClickedHolder.mArrivalTime.setBackground(drawable);
							}
						} else { // background
							arrivalTimeBackgroundColor[mPosition] = selectedColor;

							if(mRouteId != null) {
								RecentCustomRouteColor.addRouteColor(mRouteId, textColor[mPosition], arrivalTimeBackgroundColor[mPosition]);
								mClickedHolder.mArrivalTime.setBackgroundColor(selectedColor);
							} else if(arrivalTime[mPosition] == 9999) {
								// Stop Name Text and Background Color
								RecentFontSize.setStopNameColor(RecentFontSize.customIndex/3, textColor[mPosition], selectedColor);
								mClickedHolder.mArrivalTime.setBackgroundColor(selectedColor);
							} else if(arrivalTime[mPosition] == 9998) {
								// Platenum Text And Background Color
								if(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3] != null) {
									Drawable platenumBackground = activity.getResources().getDrawable(RecentFontSize.plateNumBackground[RecentFontSize.customIndex/3]);
									RecentFontSize.setSelectorPlatenumBackground(activity, platenumBackground, selectedColor);
									mClickedHolder.mArrivalTime.setBackground(platenumBackground);
								}
								// The plate colors are saved even when the group has no plate
								// background drawable.
								RecentFontSize.setPlateNumColor(RecentFontSize.customIndex/3, textColor[mPosition], selectedColor);
							} else {
								Drawable drawable = activity.getResources().getDrawable(backgroundDrawable[mPosition]);
								((GradientDrawable)drawable).setColor(selectedColor);
								mClickedHolder.mArrivalTime.setBackground(drawable);

								// This follows the same outline rule as getView: a white
								// background takes a text-colored stroke, and any other color is
								// stroked in itself.
								if(selectedColor != Color.WHITE)
									((GradientDrawable)drawable).setStroke(1, selectedColor);
								else
									((GradientDrawable)drawable).setStroke(1, textColor[mPosition]);

								RecentFontSize.setCustomTextColor(startIndex + mPosition, textColor[mPosition], selectedColor);
							}
						}
					} catch (Exception e) {
	
					}
				}
			});
	
			colorPickerDialog.setNegativeButton(Translation.translation(language, "取消", "cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	
			Dialog dialog = colorPickerDialog.build();
			dialog.show();
	
		} catch(Exception e){

		}
	}
}
