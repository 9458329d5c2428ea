/*
 * Shared plain text taken from an intent's EXTRA_TEXT and kept as is; isEmpty is true when that
 * text is null or has no characters.
 */
package com.talsatra.baseclient.utils.sharing;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class SharedText extends SharedMedia {
    @SerializedName("text")
    private String mText;


    protected SharedText(String sharedText) {
        super(SharedMediaType.Text);
        mText = sharedText;
    }

    public String getText() {
        return mText;
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(mText);
    }
}
