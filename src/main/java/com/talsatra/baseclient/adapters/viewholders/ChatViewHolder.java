/*
 * Root holder for chat rows. It keeps the row view, a BaseChatViewHolder built over it for the
 * shared message views, and the retry button. Subclasses add views for attachments or web content.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.common.adapters.viewholders.BaseChatViewHolder;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;
    public final BaseChatViewHolder baseChatViewHolder;
    public View retryBtn;

    public ChatViewHolder(View itemView) {
        super(itemView);
        // This field hides the inherited itemView with the same view object.
        this.itemView = itemView;
        baseChatViewHolder = new BaseChatViewHolder(itemView);
        retryBtn = itemView.findViewById(R.id.retry_btn);
    }
}
