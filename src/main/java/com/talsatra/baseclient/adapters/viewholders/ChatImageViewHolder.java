/*
 * Holds the views of an image chat row, adding the attachment progress bar from its parent, a
 * BaseImageViewHolder built over the same row view, and watermark and layer icon views.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.baseclient.R;
import com.talsatra.common.adapters.viewholders.BaseImageViewHolder;

public class ChatImageViewHolder extends ChatWithAttachmentViewHolder {

    public final BaseImageViewHolder baseImageViewHolder;
    public ImageView waterMarkImage;
    public ImageView layerIcon;

    public ChatImageViewHolder(View itemView) {
        super(itemView);
        baseImageViewHolder = new BaseImageViewHolder(itemView);
        // findViewById returns null when the inflated layout has no such id, so binding code
        // should check these two before use.
        waterMarkImage = itemView.findViewById(R.id.watermark_image);
        layerIcon = itemView.findViewById(R.id.layer_icon);
    }
}
