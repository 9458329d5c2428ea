/*
 * A custom-font text view that turns web URLs in its text into clickable links in the app's link
 * colour. Each constructor makes the same three setup calls after the parent constructor, so the
 * parent's font handling runs first.
 */
package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;

public class AutoLinkTextView extends TextViewCustomTypeFace {

    public AutoLinkTextView(Context context) {
        super(context);
        setAutoLinkMask(Linkify.WEB_URLS);
        // The movement method makes the detected links respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setLinkTextColor(ResourcesManager.getColor(R.color.link_color));
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS);
        setMovementMethod(LinkMovementMethod.getInstance());
        setLinkTextColor(ResourcesManager.getColor(R.color.link_color));
    }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAutoLinkMask(Linkify.WEB_URLS);
        setMovementMethod(LinkMovementMethod.getInstance());
        setLinkTextColor(ResourcesManager.getColor(R.color.link_color));
    }
}
