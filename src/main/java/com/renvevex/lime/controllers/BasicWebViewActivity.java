/*
 * Shows the page named by the EXTRA_URL intent extra in a WebView with JavaScript enabled, titling
 * the screen with that URL and adding a back-arrow toolbar. Without the extra the activity
 * finishes at once. A custom WebViewClient intercepts navigations whose scheme is
 * "net.torvator.aristocrat" and whose host equals the oauth_sign_in string. It stops the page and
 * hands that URI to another activity through ACTION_VIEW, while other navigations get the default
 * WebViewClient behaviour.
 */
package com.renvevex.lime.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvevex.lime.R;

public class BasicWebViewActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "extra.url";

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_web_view);

        mWebView = findViewById(R.id.web_view);

        // A missing extra means there is nothing to show, so the else branch closes the screen
        // instead of loading a null URL.
        if (getIntent().getStringExtra(EXTRA_URL) != null) {

            final String url = getIntent().getStringExtra(EXTRA_URL);
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if(shouldHandleUrl(request)) {
                        handleUrl(request.getUrl());
                        // Returning true tells the WebView it must not load the intercepted URL
                        // itself.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            mWebView.getSettings().setJavaScriptEnabled(true);
            setTitle(url);
            setupBasicActionBar();
            mWebView.loadUrl(url);
        } else {
            finish();
        }
    }

    private boolean shouldHandleUrl(WebResourceRequest request){
        Uri url = request.getUrl();
        // TextUtils.equals accepts nulls, so a URI with no scheme or host yields false here
        // instead of throwing.
        return TextUtils.equals(url.getScheme(), "net.torvator.aristocrat") &&
                TextUtils.equals(url.getHost(), getString(R.string.oauth_sign_in));
    }

    private void handleUrl(Uri url){
        // Loading is stopped before the hand-off so the WebView does not keep working on a page
        // the user is leaving.
        mWebView.stopLoading();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(url);
        startActivity(intent);
    }

    private void setupBasicActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home (back arrow) button closes the activity.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
