/*
 * Lets a holder expose its marker image view and, only when it has one, an annotations image view.
 */
package com.talsatra.common.adapters.viewholders;

import android.widget.ImageView;

import javax.annotation.Nullable;

public interface IChatViewHolderImageBase {
    ImageView getMarkerImageView();

    /**
     * Returns null when the holder has no annotations layer.
     */
    @Nullable
    ImageView getAnnotationsImageView();
}
