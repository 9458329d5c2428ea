package com.renvevex.lime.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * This will be used to open links in a WebView when no Custom Tabs compatible browser has been found
 * on the device.
 */
public class WebViewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        // The URL travels as a string under "extra.url", and the receiving activity must read that
        // same key.
        Intent i = new Intent(activity, BasicWebViewActivity.class);
        i.putExtra("extra.url", uri.toString());
        activity.startActivity(i);
    }

}
