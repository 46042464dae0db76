package com.calretro.busquerysystematl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Resizes viewToResize vertically by dragging. Height follows the finger's vertical travel since
 * touch-down, and width stays at its touch-down value.
 */
public class AnchorTouchListener implements View.OnTouchListener {

	    private int _xDelta;
	    private int _yDelta;
	    
	    Context mContext;
	    View viewToResize;
	    ShowOneStopActivity mShowOneStopActivity;
	    
	    private int initialX;
	    private int initialY;
	    private int initialHeight;
	    private int initialWidth;
	    
	    public AnchorTouchListener(Context context, View viewBeResize, ShowOneStopActivity activity){
	         this.viewToResize = viewBeResize;
	         mContext = context;
	         mShowOneStopActivity= activity;
	    }
	    
	    @Override
	    public boolean onTouch(View view, MotionEvent event) {

	        // Raw screen coordinates keep the delta stable while the view under the finger changes
	        // size.
	        final int x = (int) event.getRawX();
	        final int y = (int) event.getRawY();

	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	try
	        	{
	        		// The size at touch-down is the base for every move, so deltas are never
	        		// summed: start 300px, finger down 50px gives 350px.
	        		initialHeight = viewToResize.getHeight();
	        		initialWidth = viewToResize.getWidth();
	        	}catch(Exception ex)
           		{
           			
           		}
	        	initialX = x;
	             initialY = y;
	             if(mShowOneStopActivity != null)
	            	 mShowOneStopActivity.showOnTouchHint();
	             break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	             break;
	        case MotionEvent.ACTION_POINTER_UP:
	             break;
	        case MotionEvent.ACTION_UP:
	             break;
	        case MotionEvent.ACTION_MOVE:
	        	try
	        	{
	        		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewToResize.getLayoutParams();
	        		
	        		_xDelta = (x - initialX);
	        		_yDelta = (y - initialY);
	        		 layoutParams.width = initialWidth;
	        		layoutParams.height = initialHeight + _yDelta;
	        		// With density 2.0, any height under 80px is under 40dp and is not applied, so
	        		// the last accepted height stays.
	        		final float scale = mContext.getResources().getDisplayMetrics().density;
	        		// keep a minimum height of 40dp
	        		if(layoutParams.height / scale < 40.0f)
	        		{
	        			
	        		}
	        		else
	        			viewToResize.setLayoutParams(layoutParams);
	        	}catch(Exception ex)
            		{
            			
            		}
	             break;
	         }
	        // Always consumes the touch, so MOVE events keep arriving after DOWN.
	        return true;
	    }
}
