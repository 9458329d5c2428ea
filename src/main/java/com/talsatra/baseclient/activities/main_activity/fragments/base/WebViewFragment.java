/*
 * Shows a URL in a `WebView`, with the title and analytics category taken from the fragment
 * arguments. `newInstance`/`setArgs` store three strings. `onCreateView` inflates the layout, and
 * `initUi` wires a client, enables JavaScript and loads the URL. Load and SSL errors hide the
 * progress view and show a dialog whose OK finishes the activity. Subclasses observe requests
 * through the two empty URI hooks, and `clearCacheAndDataFromWebView` wipes web storage, cookies
 * and this view's cached data.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.base;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseActionBarFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import javax.annotation.Nonnull;

public class WebViewFragment extends BaseActionBarFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_ANALYTICS_CATEGORY = "ANAL";
    private static final String ARG_URL = "ARG_URL";
    protected WebView mWebView;
    protected View mProgressBar;

    @Override
    protected String getActionBarTitle() {
        // Reads arguments stored by `setArgs`, so the fragment has to be built through
        // `newInstance` or `setArgs`.
        return getArguments().getString(ARG_TITLE);
    }

    @Override
    protected String getAnalyticsCategory() {
        return getArguments().getString(ARG_ANALYTICS_CATEGORY);
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        initUi(rootView);

        return rootView;
    }

    private void initUi(View rootView) {
        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        mProgressBar = rootView.findViewById(R.id.prog);

        // Each callback first checks `isAdded`, because page events can arrive after the fragment
        // has detached.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!isAdded())
                    return;
                mProgressBar.setVisibility(View.GONE);
                showErrorDialog(errorCode);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isAdded()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The code is fixed to the SSL-handshake constant, which `showErrorDialog` maps to
                // the general error message.
                super.onReceivedSslError(view, handler, error);
                if (!isAdded())
                    return;
                mProgressBar.setVisibility(View.GONE);
                showErrorDialog(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                onRequestIntercept(request.getUrl());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                onOverrideUrlLoading(request.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        // enable javascript
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Loads the URL stored under `ARG_URL`; this happens on every view creation.
        mWebView.loadUrl(getArguments().getString(ARG_URL));
    }

    private void showErrorDialog(int errorCode) {
        final Activity activity = getActivity();
        if (activity == null || !isAdded()) return;

        String message;

        // Connect failures and timeouts get the timeout text. Every other code, including the SSL
        // one, gets the general error text.
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
                message = getString(R.string.error_timeout);
                break;
            default:
                message = getString(R.string.error_general_error);
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setTitle(getString(R.string.info))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> activity.finish())
                .create()
                .show();
    }

    protected void onRequestIntercept(@Nonnull Uri url) {

    }

    protected void onOverrideUrlLoading(@Nonnull Uri url) {

    }

    public static WebViewFragment newInstance(String title, String analyticsCategory, String url) {
        WebViewFragment fragment = new WebViewFragment();
        setArgs(fragment, title, analyticsCategory, url);
        return fragment;
    }

    /**
     * Protected and static so subclasses can build instances with the same argument keys.
     */
    protected static void setArgs(WebViewFragment fragment, String title, String analyticsCategory, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_ANALYTICS_CATEGORY, analyticsCategory);
        bundle.putString(ARG_URL, url);
        fragment.setArguments(bundle);
    }

    /**
     * `WebStorage` and `CookieManager` are app-wide, so this clears data for every `WebView`, not
     * only `mWebView`. It needs `mWebView`, which exists only after `onCreateView`.
     */
    protected void clearCacheAndDataFromWebView() {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearSslPreferences();
    }
}
