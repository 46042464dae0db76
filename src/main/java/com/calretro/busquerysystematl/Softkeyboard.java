package com.calretro.busquerysystematl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects whether the soft keyboard is shown from how much this layout's height shrinks.
 */
public class Softkeyboard extends LinearLayout {
  public static interface SoftKeyboardLsner{
    void onSoftKeyboardShow();
    void onSoftKeyboardHide();
  }
 
  /**
   * Listeners are called in the order they were added. Duplicates are allowed, and remove drops
   * one occurrence.
   */
  private List<SoftKeyboardLsner> lsners = new ArrayList<Softkeyboard.SoftKeyboardLsner>();
  private boolean isKeyboardShown = false;
 
  private final static float DETECT_ON_SIZE_PERCENT = 0.8f;
  private float layoutMaxH = 0.f;
 
  public Softkeyboard(Context context) {
    super(context);
  }
  public Softkeyboard(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public Softkeyboard(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
 
  /**
   * 这里是检测键盘显隐状态的。
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
 
    // The largest height ever measured is the baseline and never decreases.
    if (measuredHeight > layoutMaxH) {
      layoutMaxH = measuredHeight;
    }
    // Avoids dividing by zero before any nonzero height has been measured.
    if (layoutMaxH != 0) {
      float curLayoutSizePercent = measuredHeight / layoutMaxH;
      // Listeners fire only on a change of state. E.g. with a max of 1000, 700 gives 0.7 and
      // reports shown, while 850 reports hidden.
      if (!isKeyboardShown && curLayoutSizePercent <= DETECT_ON_SIZE_PERCENT) {
        isKeyboardShown = true;
        for (SoftKeyboardLsner l : lsners) {
          l.onSoftKeyboardShow();
        }
      } else if (

      isKeyboardShown && curLayoutSizePercent > DETECT_ON_SIZE_PERCENT ) {
        isKeyboardShown = false;
        for (SoftKeyboardLsner l : lsners) {
          l.onSoftKeyboardHide();
        }
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
 
  public void addSoftKeyboardLsner(SoftKeyboardLsner lsner) {
    lsners.add(lsner);
  }
  public void removeSoftKeyboardLsner(SoftKeyboardLsner lsner){
    lsners.remove(lsner);
  }
}
