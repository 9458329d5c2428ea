/*
 * A task action row that acts as an image holder: its marker is the inherited content image, and
 * it has no annotations view, so getAnnotationsImageView always returns null.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.common.adapters.viewholders.IChatViewHolderImageBase;

import javax.annotation.Nullable;

public class SignatureActionChatViewHolder extends BaseTaskActionChatViewHolder implements IChatViewHolderImageBase {
    public SignatureActionChatViewHolder(View view) {
        super(view);
    }

    @Override
    public ImageView getMarkerImageView() {
        return mContentImage;
    }

    @Nullable
    @Override
    public ImageView getAnnotationsImageView() {
        return null;
    }
}
