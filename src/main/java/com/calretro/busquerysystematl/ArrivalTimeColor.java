package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrivalTimeColor 
{
	/**
	 * Bands: -98 has its own colour, other values from -1 to -9999 are grey, 0 to 29 orange, 30 to
	 * 119 darker, and 120 up reuse the -98 colour. Values below -9999 fall through to orange.
	 */
	public static int getArrivalTimeBackgroundColor(int estimateTimeCircle)
	{
		 // Must stay before the negative range, or -98 would turn grey.
		 if(estimateTimeCircle == -98)	
		{
			return Color.parseColor("#32001f");
		}
		else if( estimateTimeCircle < 0 && estimateTimeCircle >= -9999)
		{
			return Color.parseColor("#aaaaaa");
		}
		else if( estimateTimeCircle >= 30 && estimateTimeCircle >= -9999)
		{
			if( estimateTimeCircle < 120)
				return Color.parseColor("#62222f");
			else
				return Color.parseColor("#32001f");
		}
		else
		{
			return Color.parseColor("#f27d0c");
		}
	}
	
	/**
	 * Same bands but with no -9999 floor, so every negative other than -98 is grey.
	 */
	public static Drawable getArrivalTimeBackgroundDrawable2(Activity activity, int estimateTimeCircle)
	{
		 if(estimateTimeCircle == -98)	
		{
			return activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
		}
		else if(estimateTimeCircle < 0)
		{
			return activity.getResources().getDrawable(R.drawable.arrivaltimebggray);
		}
		else if(estimateTimeCircle < 30)
		{
			return activity.getResources().getDrawable(R.drawable.arrivaltimebgorange);
		}
		else if(estimateTimeCircle < 120)
		{
			return activity.getResources().getDrawable(R.drawable.arrivaltimebgdarker);
		}
		else
		{
			return activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
		}
	}
	
	/**
	 * Index use: [0] negatives, [1] 0 to 29 and below -9999, [2] 30 to 119, [3] -98 and 120 up.
	 * Null array, short array or failed lookup gives null.
	 */
	public static Drawable getArrivalTimeBackgroundDrawable(Activity activity, int estimateTimeCircle, Integer[] resources)
	{
		if(resources == null)
			return null;
		try
		{
			if(estimateTimeCircle == -98)	
			{
				return activity.getResources().getDrawable(resources[3]);
			}
			else if( estimateTimeCircle < 0 && estimateTimeCircle >= -9999)
			{
				return activity.getResources().getDrawable(resources[0]);
			}
			else if( estimateTimeCircle >= 30 && estimateTimeCircle >= -9999)
			{
				if( estimateTimeCircle < 120)
					return activity.getResources().getDrawable(resources[2]);
				else
					return activity.getResources().getDrawable(resources[3]);
			}
			else
			{
				return activity.getResources().getDrawable(resources[1]);
			}
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
	/**
	 * Null for any other direction or when the matching resource is null. Direction 0 gives null
	 * whenever res0 is null.
	 */
	public static Drawable getTriangleDrawable(Activity mActivity, int direction, Integer res0, Integer res1, Integer res2)
	{
		try
		{
			if(direction == 1 && res1 != null)
				return mActivity.getResources().getDrawable(res1);
			else if(direction == 2 && res2 != null)
				return mActivity.getResources().getDrawable(res2);
			else if(direction == 0 && res0 != null)
				return mActivity.getResources().getDrawable(res0);
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
	
	/**
	 * Here resources holds a direction code per band, not drawable ids. Code 1 picks the band's
	 * coloured triangle, 2 the plain one, and 0 gives null.
	 */
	public static Drawable getArrivalTimePointerBackgroundDrawable(Activity mActivity, int estimateTimeCircle, Integer[] resources)
	{
		try
		{
			if(estimateTimeCircle < 0)
			{
				return getTriangleDrawable(mActivity, resources[0], null, R.drawable.trianglegray, R.drawable.triangle);
			}
			else if(estimateTimeCircle < 30)
			{
				return getTriangleDrawable(mActivity, resources[1], null, R.drawable.triangleorange, R.drawable.triangle);
				
			}
			else if(estimateTimeCircle < 120)
			{
				return getTriangleDrawable(mActivity, resources[2], null, R.drawable.triangledarker, R.drawable.triangle);
			}
			else
			{
				return getTriangleDrawable(mActivity, resources[3], null, R.drawable.triangleblack, R.drawable.triangle);
			}
			
		}
		catch(Exception ex)
		{
			
		}
		return null;
	}
	
	public static void showArrivalTimeTextCircle(Context mContext, TextView tvText, TextView tvTextMs, int estimateTimeCircle, String comeString, float sizeFloat, String[] ms)
	{
		try {
			String estimateString = ShowDetailInfo.convertEstimateTimeCircle(estimateTimeCircle, comeString, ms);

			// Splits the estimate into number and unit, e.g. "12min" into "12" and "min". Without
			// a match the whole text goes to tvText, and the unit view keeps its last size,
			// visibility and text.
			Pattern pattern = Pattern.compile("(\\d+)(分|秒|min|sec)");
			Matcher matcher = pattern.matcher(estimateString);

			if (matcher.find()) {
				String time = matcher.group(1);
				String unit = matcher.group(2);

				tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFloat);
				tvTextMs.setVisibility(View.VISIBLE);

				tvText.setText(time);
				tvTextMs.setText(unit);
			} else {
				tvText.setText(estimateString);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Sets the size and hides the unit view before matching, so a string without a match shows no
	 * stale unit.
	 */
	public static void showArrivalTimeTextCircleFontSize(Context mContext, TextView tvText, TextView tvTextMs, int estimateTimeCircle, String comeString, float sizeFloat, String[] ms)
	{
		try {
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFloat);
			tvTextMs.setVisibility(View.GONE);
			String estimateString = ShowDetailInfo.convertEstimateTimeCircle(estimateTimeCircle, comeString, ms);

			Pattern pattern = Pattern.compile("(\\d+)(分|秒|min|sec)");
			Matcher matcher = pattern.matcher(estimateString);

			if (matcher.find()) {
				String time = matcher.group(1);
				String unit = matcher.group(2);

				tvTextMs.setVisibility(View.VISIBLE);

				tvText.setText(time);
				tvTextMs.setText(unit);
			} else {
				tvText.setText(estimateString);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
}
