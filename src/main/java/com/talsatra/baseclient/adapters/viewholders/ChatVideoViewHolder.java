/*
 * Holds the views of a video chat row by wrapping a BaseVideoViewHolder built over the same row
 * view as the inherited progress bar and retry button.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;

import com.talsatra.common.adapters.viewholders.BaseVideoViewHolder;

public class ChatVideoViewHolder extends ChatWithAttachmentViewHolder {

    public final BaseVideoViewHolder baseVideoViewHolder;

    public ChatVideoViewHolder(View itemView) {
        super(itemView);
        baseVideoViewHolder= new BaseVideoViewHolder(itemView);
    }
}
