package com.calretro.busquerysystematl;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost keeps the tab specs in a list and never adds their indicators to the TabWidget, so
 * MainActivity.showTab found no tab views. These empty shadows take the place of it and of its ShadowTabSpec
 * (robolectric.properties), so the framework's TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * It has no methods, so TabSpec's framework code runs and its indicator is added to the
	 * TabWidget.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
