package com.calretro.busquerysystematl.nearby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that leaves a drag to a zoomed TouchImageView while the image can still move that way.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * dx is the drag distance. A positive dx (finger moving right) asks whether the image can show
	 * more of its left side, hence the sign flip. For a TouchImageView, its answer replaces the
	 * default child search.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) {
			return v.canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
