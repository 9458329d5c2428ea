/*
 * Middle layer for chat rows that carry attachments, adding the progress bar that the image and
 * video holders inherit.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;
import android.widget.ProgressBar;

import com.talsatra.baseclient.R;

public class ChatWithAttachmentViewHolder extends ChatViewHolder {

    public ProgressBar indeterminateProgressBar;

    public ChatWithAttachmentViewHolder(View itemView) {
        super(itemView);
        // This is null if the layout has no prog id.
        indeterminateProgressBar = itemView.findViewById(R.id.prog);
    }
}
