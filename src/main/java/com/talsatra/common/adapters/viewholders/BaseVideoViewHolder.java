/*
 * Holds the views that show a video inside a message row, each found once by id from the given
 * view. Like the image holder, it can lay a size label over its container.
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

public class BaseVideoViewHolder {
    public ImageView image;
    public ImageView placeholder;
    public TextView videoDescription;
    public FrameLayout imageContainer;
    /**
     * Final, so this reference is fixed once the holder is built; it is looked up with no cast, so
     * any view type with this id is accepted.
     */
    public final View videoItemThumbnailOverlay;
    public TextView videoSizeDebugTv;

    public BaseVideoViewHolder(View view) {
        videoDescription = (TextView) view.findViewById(R.id.video_description);
        placeholder = (ImageView) view.findViewById(R.id.placeholder);
        image = (ImageView) view.findViewById(R.id.image);

        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
        videoItemThumbnailOverlay = view.findViewById(R.id.video_play_icon_iv);
    }

    /**
     * Adds a centred label sized to its content over imageContainer, which must not be null;
     * videoSizeDebugTv stays null until this runs, and each call adds another label.
     */
    private void putDebugVideoSizeView(View view) {
        videoSizeDebugTv = new TextView(view.getContext());
        videoSizeDebugTv.setTextColor(Color.MAGENTA);
        videoSizeDebugTv.setBackgroundColor(Color.parseColor("#9a445533"));
        videoSizeDebugTv.setPadding(5, 5, 5, 5);
        imageContainer.addView(videoSizeDebugTv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
