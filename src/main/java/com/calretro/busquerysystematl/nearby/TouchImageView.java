package com.calretro.busquerysystematl.nearby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that the user can zoom with two fingers and drag with one (after Mike Ortiz's TouchImageView).
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 5f;

	/**
	 * One matrix holds the fit scale, the zoom and the pan. mValues is scratch space for reading
	 * it.
	 */
	private Matrix mMatrix = new Matrix();
	private float[] mValues = new float[9];
	// scale relative to the image fitted in the view
	private float mScale = 1f;
	private PointF mLast = new PointF();
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the scale detector first, so it can track pointers while
				// this listener pans.
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mLast.set(curr);
						break;
					case MotionEvent.ACTION_MOVE:
						// Panning happens only with one finger and no pinch in progress. mLast is
						// still updated, so the next pan step starts from here.
						if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
							mMatrix.postTranslate(curr.x - mLast.x, curr.y - mLast.y);
							fixTranslation();
						}
						mLast.set(curr);
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// This re-anchors the drag when a finger lifts, so the remaining finger
						// does not make the image jump.
						mLast.set(curr);
						break;
				}
				setImageMatrix(mMatrix);
				invalidate();
				return true;
			}
		});
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is clamped so mScale stays within [MIN_SCALE, MAX_SCALE]. At mScale 4, a
			// factor of 1.5 would give 6, so it becomes 5/4 = 1.25. MIN_SCALE 1 means the image
			// never gets smaller than fitted.
			float factor = detector.getScaleFactor();
			float origScale = mScale;
			mScale *= factor;
			if (mScale > MAX_SCALE) {
				mScale = MAX_SCALE;
				factor = MAX_SCALE / origScale;
			} else if (mScale < MIN_SCALE) {
				mScale = MIN_SCALE;
				factor = MIN_SCALE / origScale;
			}
			mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			return true;
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImageToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImageToView();
	}

	// shows the whole image centred in the view
	private void fitImageToView() {
		Drawable drawable = getDrawable();
		// setImageDrawable can run from the ImageView constructor before this class's fields are
		// set, so mMatrix may still be null. A zero size means layout has not happened yet.
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		if (drawableWidth <= 0 || drawableHeight <= 0)
			return;
		// For example, a 400x200 image in a 200x200 view gets scale 0.5, shows as 200x100 and is
		// offset by 0,50.
		float scale = Math.min((float) getWidth() / drawableWidth, (float) getHeight() / drawableHeight);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - scale * drawableWidth) / 2, (getHeight() - scale * drawableHeight) / 2);
		// Any zoom is dropped, so a new drawable or a new view size starts fitted.
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	// keeps the image over the view: no empty border while it is larger than the view, centred while smaller
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		mMatrix.getValues(mValues);
		float transX = mValues[Matrix.MTRANS_X];
		float transY = mValues[Matrix.MTRANS_Y];
		float imageWidth = drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
		float imageHeight = drawable.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];
		float fixX = getFixTrans(transX, getWidth(), imageWidth);
		float fixY = getFixTrans(transY, getHeight(), imageHeight);
		if (fixX != 0 || fixY != 0)
			mMatrix.postTranslate(fixX, fixY);
	}

	/**
	 * Returns the shift to add. Content of 60 in a view of 100 is centred at 20. For content of
	 * 200, trans 30 gives -30 to close the left border, and trans -150 gives 50, which brings the
	 * right edge to the view's edge at -100.
	 */
	private float getFixTrans(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2 - trans;
		if (trans > 0)
			return -trans;
		if (trans < viewSize - contentSize)
			return viewSize - contentSize - trans;
		return 0;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return false;
		mMatrix.getValues(mValues);
		float transX = mValues[Matrix.MTRANS_X];
		float imageWidth = drawable.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
		if (imageWidth <= getWidth())
			return false;
		// Scrolling left is possible while the image's left edge is off-screen. Scrolling right is
		// possible while its right edge is past the view.
		if (direction < 0)
			return transX < 0;
		return transX > getWidth() - imageWidth;
	}
}
