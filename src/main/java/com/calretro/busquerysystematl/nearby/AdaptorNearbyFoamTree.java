package com.calretro.busquerysystematl.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * One list item: a WebView that draws the popular nearby categories from the FoamTree HTML template.
 * The page calls Android.showNearbyName(label) when the user taps a category.
 */
public class AdaptorNearbyFoamTree extends BaseAdapter {
    Context mContext;
    Activity activity;
    NearbyActivity mNearbyActivity;
    String mTemplate;
    String mLanguage;
    double lat;
    double lng;
    /**
     * The WebView is built once and returned for every getView call, so the page loads once and
     * later changes to mTemplate are not reloaded.
     */
    WebView mWebView;

    public AdaptorNearbyFoamTree(Context context, Activity a, NearbyActivity nearbyActivity, String template, String lang, double lat, double lng) {
        mContext = context;
        activity = a;
        mNearbyActivity = nearbyActivity;
        mTemplate = template;
        mLanguage = lang;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * There is exactly one row: the tree page.
     */
    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return mTemplate;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (mWebView == null) {
            mWebView = new WebView(activity);
            mWebView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mWebView.getSettings().setJavaScriptEnabled(true);
            // "Android" is the name the page's script calls; renaming it here breaks the taps.
            mWebView.addJavascriptInterface(new FoamTreeInterface(), "Android");
            // With no base URL, relative links in the template do not resolve.
            mWebView.loadDataWithBaseURL(null, mTemplate, "text/html", "utf-8", null);
        }
        return mWebView;
    }

    public class FoamTreeInterface {
        @JavascriptInterface
        public void showNearbyName(final String label) {
            // JavascriptInterface methods run on a WebView background thread, hence the hop to the
            // UI thread before touching the activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNearbyActivity.showNearbyName(label);
                }
            });
        }
    }
}
