package com.calretro.busquerysystematl;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import java.lang.reflect.Method;

public class MIUIUtils {

	// AppOpsManager.OP_SYSTEM_ALERT_WINDOW: MIUI's "display pop-up window" permission
	private static final int OP_SYSTEM_ALERT_WINDOW = 24;

	/**
	 * Any failure of the reflective call counts as not allowed, including a missing checkOp or a
	 * non-Integer result.
	 */
	public static boolean isFloatWindowOptionAllowed(Context context) {
		AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		try {
			Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
			int result = (Integer) method.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
			// Only MODE_ALLOWED returns true; every other mode the op reports is treated as
			// denied.
			return result == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
		}
		return false;
	}
}
