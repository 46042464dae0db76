// Stand-in for com.google.android.gms.maps.model.StyleSpan (Google Play services Maps): a styled stretch of a line.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    private final StrokeStyle mStyle;

    public StyleSpan(StrokeStyle style) {
        mStyle = style;
    }
}
