/*
 * Holds the views that show an image inside a message row, each found once by id from the given
 * view. A text label can also be laid over the image container for showing image sizes.
 */
package com.talsatra.common.adapters.viewholders;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

public class BaseImageViewHolder {
    public ImageView image;
    public ImageView imageTypeIcon;
    public ImageView placeholder;
    public TextView imageDescription;
    public FrameLayout imageContainer;
    public ImageView annotationsImage;
    /**
     * Stays null until putDebugImageSizeView runs, because the constructor never creates it.
     */
    public TextView imageSizeDebugTv;

    public BaseImageViewHolder(View view) {
        imageDescription = (TextView) view.findViewById(R.id.image_description);
        placeholder = (ImageView) view.findViewById(R.id.placeholder);
        imageTypeIcon = (ImageView) view.findViewById(R.id.image_type_icon);
        image = (ImageView) view.findViewById(R.id.image);
        annotationsImage = (ImageView) view.findViewById(R.id.annotations_image);
        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
    }

    /**
     * Builds a label in the context of view and adds it over imageContainer, centred and sized to
     * its content; imageContainer must already be set by the constructor, and each call adds
     * another label.
     */
    private void putDebugImageSizeView(View view) {
        imageSizeDebugTv = new TextView(view.getContext());
        imageSizeDebugTv.setTextColor(Color.MAGENTA);
        imageSizeDebugTv.setBackgroundColor(Color.parseColor("#9a445533"));
        imageSizeDebugTv.setPadding(5, 5, 5, 5);
        imageContainer.addView(imageSizeDebugTv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
