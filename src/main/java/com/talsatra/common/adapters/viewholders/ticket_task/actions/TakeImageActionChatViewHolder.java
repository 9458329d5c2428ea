/*
 * A task action row for an image that adds annotations, watermark and placeholder views. Through
 * the image holder interface it exposes the inherited content image as the marker and its own
 * annotations view, where the signature row returns null.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.common.adapters.viewholders.IChatViewHolderImageBase;
import com.talsatra.fieldbitcommon.R;

import javax.annotation.Nullable;

public class TakeImageActionChatViewHolder extends BaseTaskActionChatViewHolder implements IChatViewHolderImageBase {
    public ImageView mAnnotationsImage;
    public ImageView mWaterMarkImage;
    public ImageView mPlaceholderImage;

    public TakeImageActionChatViewHolder(View view) {
        super(view);
        mAnnotationsImage = (ImageView) view.findViewById(R.id.annotations_image);
        mWaterMarkImage = (ImageView) view.findViewById(R.id.watermark_image);
        mPlaceholderImage = (ImageView) view.findViewById(R.id.placeholder_image);
    }

    @Override
    public ImageView getMarkerImageView() {
        return mContentImage;
    }

    @Nullable
    @Override
    public ImageView getAnnotationsImageView() {
        // Can still be null if the layout has no annotations_image view, as the Nullable contract
        // allows.
        return mAnnotationsImage;
    }
}
