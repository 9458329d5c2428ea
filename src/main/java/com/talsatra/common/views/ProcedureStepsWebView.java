/*
 * WebView whose every constructor applies the same settings after the superclass constructor:
 * JavaScript and DOM storage are enabled, a plain WebChromeClient is attached, and the vertical
 * scrollbar is hidden.
 */
package com.talsatra.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ProcedureStepsWebView extends WebView {

    public ProcedureStepsWebView(Context context) {
        super(context);
        this.initDefaultSetting();
    }

    public ProcedureStepsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDefaultSetting();
    }

    public ProcedureStepsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initDefaultSetting();
    }

    public ProcedureStepsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initDefaultSetting();
    }


    private void initDefaultSetting() {
        WebSettings webSettings = this.getSettings();
        // JavaScript and DOM storage are off by default in WebView, so pages that script or use
        // localStorage need both switched on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.setWebChromeClient(new WebChromeClient());
        this.setVerticalScrollBarEnabled(false);
    }

}
