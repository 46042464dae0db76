// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (Google Play services Maps): a map style in JSON.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.util.Scanner;

public final class MapStyleOptions {
    private final String mJson;

    public MapStyleOptions(String json) {
        mJson = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions(new Scanner(context.getResources().openRawResource(resourceId), "UTF-8").useDelimiter("\\A").next());
    }
}
