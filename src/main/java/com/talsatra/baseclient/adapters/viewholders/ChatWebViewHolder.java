/*
 * Holds the views of a web-content chat row by adding a BaseWebViewHolder over the same row view;
 * it extends ChatViewHolder directly, so it has no attachment progress bar.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;

import com.talsatra.common.adapters.viewholders.BaseWebViewHolder;

public class ChatWebViewHolder extends ChatViewHolder {

    public BaseWebViewHolder baseTextViewHolder;

    public ChatWebViewHolder(View itemView) {
        super(itemView);
        baseTextViewHolder = new BaseWebViewHolder(itemView);
    }
}
