package com.calretro.busquerysystematl.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that writes its content description under its image, so that a button whose image is a plain
 * stand-in shape still says in a word what it does. It shows and hides with the button.
 */
public class WordImageButton extends ImageButton {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Only the inflation constructor exists, so the button can only be made from a layout.
	 */
	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.DKGRAY);
		// the word takes a line of its own under the image
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(mPaint.getFontSpacing()));
	}

	/**
	 * The baseline is the bottom of the content area plus one font spacing, less the descent, so
	 * descenders end at the bottom of the added line. A later setPadding that drops the added
	 * bottom padding leaves the word no room.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getContentDescription() != null)
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f, getHeight() - getPaddingBottom() + mPaint.getFontSpacing() - mPaint.descent(), mPaint);
	}
}
