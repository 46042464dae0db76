package com.calretro.busquerysystematl;

import android.content.Context;
import android.widget.Toast;

/**
 * Passes its arguments straight to Toast.makeText. Callers still have to call show().
 */
public class ToastCompat {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
