/*
 * Keeps a WebView that renders a message and a separate placeholder view, both found by id in the
 * row view.
 */
package com.talsatra.common.adapters.viewholders;

import android.view.View;
import android.webkit.WebView;

import com.talsatra.fieldbitcommon.R;

public class BaseWebViewHolder {
    public WebView message;
    public View placeHolderView;
    public BaseWebViewHolder(View view) {
        message = (WebView) view.findViewById(R.id.message);
        placeHolderView = view.findViewById(R.id.message_placeholder);
    }
}
