package com.calretro.busquerysystematl.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Makes map-marker bitmaps: a text bubble (with an optional head text, e.g. a platform letter), and optionally an
 * image drawn under the text. Styles as in maps-utils' IconGenerator.
 */
public class IconGenerator {
	public static final int STYLE_DEFAULT = 1;
	public static final int STYLE_WHITE = 2;
	public static final int STYLE_RED = 3;
	public static final int STYLE_BLUE = 4;
	public static final int STYLE_GREEN = 5;
	public static final int STYLE_PURPLE = 6;
	public static final int STYLE_ORANGE = 7;

	/**
	 * The views are never attached to a window, so makeIcon measures, lays out and draws them by
	 * hand on each call.
	 */
	private LinearLayout mContainer;
	private LinearLayout mTextLayout;
	private TextView mHeadView;
	private TextView mTextView;
	private ImageView mImageView;
	private GradientDrawable mBubble;

	public IconGenerator(Context context) {
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setGravity(Gravity.CENTER_HORIZONTAL);

		mTextLayout = new LinearLayout(context);
		mTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		mTextLayout.setGravity(Gravity.CENTER_VERTICAL);
		// This is 3 dp on every side, e.g. 6 px at density 2.
		int padding = (int) (3 * context.getResources().getDisplayMetrics().density);
		mTextLayout.setPadding(padding, padding, padding, padding);

		mHeadView = new TextView(context);
		mHeadView.setGravity(Gravity.CENTER);
		// The head view stays hidden until makeIcon(head, text) shows it.
		mHeadView.setVisibility(View.GONE);
		mTextView = new TextView(context);
		mTextLayout.addView(mHeadView);
		mTextLayout.addView(mTextView);

		mImageView = new ImageView(context);
		mImageView.setVisibility(View.GONE);

		mContainer.addView(mTextLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContainer.addView(mImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mBubble = new GradientDrawable();
		mBubble.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		// The stroke width is 1 raw pixel, not scaled by density.
		mBubble.setStroke(1, Color.parseColor("#888888"));
		setStyle(STYLE_DEFAULT);
	}

	/**
	 * The generator keeps its state between calls, so a style, text size or image set once appears
	 * in every later icon.
	 */
	public Bitmap makeIcon(String text) {
		mHeadView.setVisibility(View.GONE);
		mTextView.setText(text);
		return makeIcon();
	}

	public Bitmap makeIcon(String head, String text) {
		mHeadView.setVisibility(View.VISIBLE);
		mHeadView.setText(head);
		mTextView.setText(text);
		return makeIcon();
	}

	private Bitmap makeIcon() {
		// UNSPECIFIED lets the container take its natural size. layout must follow measure, or
		// draw paints the children at the wrong places.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mContainer.measure(measureSpec, measureSpec);
		int measuredWidth = mContainer.getMeasuredWidth();
		int measuredHeight = mContainer.getMeasuredHeight();
		mContainer.layout(0, 0, measuredWidth, measuredHeight);

		// createBitmap throws on a zero width or height, so an empty layout still gets a 1x1
		// bitmap.
		Bitmap r = Bitmap.createBitmap(Math.max(measuredWidth, 1), Math.max(measuredHeight, 1), Bitmap.Config.ARGB_8888);
		r.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(r);
		mContainer.draw(canvas);
		return r;
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		mTextView.setPadding(left, top, right, bottom);
	}

	public void setBackground(Drawable background) {
		mTextLayout.setBackground(background);
	}

	/**
	 * TextView.setTextSize(float) takes the value in sp.
	 */
	public void setTextSize(int size) {
		mTextView.setTextSize(size);
		mHeadView.setTextSize(size);
	}

	public void setTextColor(int color) {
		mTextView.setTextColor(color);
		mHeadView.setTextColor(color);
	}

	public void setTextBackgroundColor(int color) {
		mTextView.setBackgroundColor(color);
	}

	public void setTextHeadBackground(Drawable background) {
		mHeadView.setBackground(background);
	}

	// an image (e.g. a marker pin) drawn under the text
	public void setImageType(int drawableResId) {
		mImageView.setImageResource(drawableResId);
		mImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * This replaces the text-layout background and both text colours, so call it before
	 * setBackground or setTextColor if those are to hold.
	 */
	public void setStyle(int style) {
		mBubble.setColor(getStyleColor(style));
		mTextLayout.setBackground(mBubble);
		int textColor = (style == STYLE_DEFAULT || style == STYLE_WHITE) ? Color.BLACK : Color.WHITE;
		mTextView.setTextColor(textColor);
		mHeadView.setTextColor(textColor);
	}

	/**
	 * Any style without a case, STYLE_DEFAULT and STYLE_WHITE included, gives a white bubble.
	 */
	private static int getStyleColor(int style) {
		switch (style) {
			case STYLE_RED:
				return 0xffcc0000;
			case STYLE_BLUE:
				return 0xff0099cc;
			case STYLE_GREEN:
				return 0xff669900;
			case STYLE_PURPLE:
				return 0xff9933cc;
			case STYLE_ORANGE:
				return 0xffff8800;
			default:
				return 0xffffffff;
		}
	}

	// the style named in the city config ("red", "green", ... or its number)
	public static int getStyleFromString(String style) {
		if (style == null)
			return STYLE_DEFAULT;
		String name = style.trim().toLowerCase();
		if (name.equals("white")) return STYLE_WHITE;
		if (name.equals("red")) return STYLE_RED;
		if (name.equals("blue")) return STYLE_BLUE;
		if (name.equals("green")) return STYLE_GREEN;
		if (name.equals("purple")) return STYLE_PURPLE;
		if (name.equals("orange")) return STYLE_ORANGE;
		// Any other text is read as a style number and returned without a range check. Text that
		// is not a number falls back to STYLE_DEFAULT.
		try {
			return Integer.parseInt(name);
		} catch (Exception e) {
		}
		return STYLE_DEFAULT;
	}
}
