// Stand-in for com.flask.colorpicker.ColorPickerView (QuadFlask colorpicker): a wheel of colour dots, hue round the
// circle and saturation outwards in `density` rings, at the lightness of the colour; a touch picks the nearest dot.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ColorPickerView extends View {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final ArrayList<OnColorSelectedListener> mListeners = new ArrayList<OnColorSelectedListener>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WHEEL_TYPE mWheelType = WHEEL_TYPE.FLOWER;
    private int mDensity = 10;
    private int mAlpha = 255;
    private float mHue;
    private float mSaturation;
    private float mLightness = 1;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setInitialColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mAlpha = Color.alpha(color);
        mHue = hsv[0];
        mSaturation = hsv[1];
        mLightness = hsv[2];
        invalidate();
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        mWheelType = wheelType;
        invalidate();
    }

    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        invalidate();
    }

    public void setLightness(float lightness) {
        mLightness = lightness;
        invalidate();
    }

    public float getLightness() {
        return mLightness;
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mListeners.add(listener);
    }

    public int getSelectedColor() {
        return Color.HSVToColor(mAlpha, new float[] {mHue, mSaturation, mLightness});
    }

    // dots on ring i (of mDensity rings, the first being the centre dot)
    private static int dotCount(int ring) {
        return ring == 0 ? 1 : (int) (2 * Math.PI * ring);
    }

    // the outer ring's centre line, leaving room for half a ring step outside it
    private float wheelRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * (mDensity - 1) / (mDensity - 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = wheelRadius();
        float step = radius / (mDensity - 1);
        float[] hsv = new float[] {0, 0, mLightness};
        for (int ring = 0; ring < mDensity; ring++) {
            float p = ring / (float) (mDensity - 1);
            float dotRadius = step * 0.4f;
            if (mWheelType == WHEEL_TYPE.FLOWER)
                dotRadius = step * (0.2f + 0.3f * p);
            int count = dotCount(ring);
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                float x = cx + (float) (Math.cos(angle) * radius * p);
                float y = cy - (float) (Math.sin(angle) * radius * p);
                hsv[0] = 360f * i / count;
                hsv[1] = p;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.HSVToColor(mAlpha, hsv));
                canvas.drawCircle(x, y, dotRadius, mPaint);
            }
        }
        // the selected colour: a ring where it sits on the wheel
        double angle = Math.toRadians(mHue);
        float x = cx + (float) (Math.cos(angle) * radius * mSaturation);
        float y = cy - (float) (Math.sin(angle) * radius * mSaturation);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(step * 0.15f);
        mPaint.setColor(mLightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, step * 0.5f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        int ring = Math.round((float) Math.hypot(dx, dy) / wheelRadius() * (mDensity - 1));
        ring = Math.max(0, Math.min(mDensity - 1, ring));
        int count = dotCount(ring);
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0)
            angle += 360;
        mHue = 360f * (Math.round(angle / 360 * count) % count) / count;
        mSaturation = ring / (float) (mDensity - 1);
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (OnColorSelectedListener listener : mListeners)
                listener.onColorSelected(getSelectedColor());
        }
        return true;
    }
}
