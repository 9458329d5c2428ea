package com.talsatra.common.utils;

import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Tints images with colour resources.
 */
public class TintUtils {

    private TintUtils() {
    }

    /**
     * Tints the image with a colour or colour state list resource, so a selector follows the
     * view's state.
     */
    public static void tintImageView(ImageView imageView, @ColorRes int colorRes) {
        ImageViewCompat.setImageTintList(imageView, ContextCompat.getColorStateList(imageView.getContext(), colorRes));
    }
}
