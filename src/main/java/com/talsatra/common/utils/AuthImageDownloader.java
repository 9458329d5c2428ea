/*
 * Extends the image loader's downloader so HTTPS image requests can carry a cookie, and so
 * absolute paths under /storage load as local files. For network URIs it opens an
 * HttpURLConnection with the loader's timeouts. For HTTPS only, it attaches the cookie passed in
 * the per-request extra object before connecting.
 */
package com.talsatra.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;


public class AuthImageDownloader extends BaseImageDownloader {

    public static final String LOG_TAG = "AuthImageDownloader";


    public AuthImageDownloader(Context context) {
        super(context);
    }

    /**
     * A malformed URI returns null instead of throwing, so the loader gets no stream rather than
     * an IOException.
     */
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        URL url;
        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "failed constructing new URL object, " + e.getMessage(), e);
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Plain HTTP requests never get the cookie; getInputStream below opens their connection
        // implicitly.
        if (ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.HTTPS) {
            addAuthCookie(conn, extra);
            conn.connect();
        }
        return new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));
    }

    /**
     * Sets the Cookie header only when the extra is the expected holder type, its flag says a
     * cookie is required, and the string is non-empty. Any other extra, including null, leaves the
     * request unchanged.
     */
    private void addAuthCookie(HttpURLConnection conn, Object extra) {
        if (!(extra instanceof ImageManager.FBExtrasForDownloader)) {
            return;
        }

        String authCookieStr;
        ImageManager.FBExtrasForDownloader fbExtras = (ImageManager.FBExtrasForDownloader) extra;
        authCookieStr = fbExtras.getAuthCookieStr();
        if (fbExtras.isAuthCookieRequired() && !TextUtils.isEmpty(authCookieStr)) {
            conn.setRequestProperty("Cookie", authCookieStr);
        }
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // Scheme-less paths starting with /storage are adjusted and read as files; anything else
        // gets the default handling.
        if (imageUri.startsWith("/storage")) {
            return getStreamFromFile(ImageManager.adjustLocalFileUriIfNeeded(imageUri), extra);
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }

}
