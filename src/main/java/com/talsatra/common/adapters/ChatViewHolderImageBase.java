/*
 * Adds to the base chat row holder the views an image message row uses: annotation overlay,
 * watermark, placeholder and size label. The interface accessors return the base content image as
 * the marker view and the annotation overlay as the annotations view.
 */
package com.talsatra.common.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.common.adapters.viewholders.IChatViewHolderImageBase;
import com.talsatra.fieldbitcommon.R;

public class ChatViewHolderImageBase extends ChatViewHolderBase implements IChatViewHolderImageBase
{
    public ImageView mAnnotationsImage;
    public ImageView mWaterMarkImage;
    public ImageView mPlaceholderImage;
    public TextView mImageSizeText;

    public ChatViewHolderImageBase(View itemView)
    {
        super(itemView);
        mAnnotationsImage = (ImageView) itemView.findViewById(R.id.annotations_image);
        mWaterMarkImage = (ImageView) itemView.findViewById(R.id.watermark_image);
        mPlaceholderImage = (ImageView) itemView.findViewById(R.id.placeholder_image);
        mImageSizeText = (TextView) itemView.findViewById(R.id.image_size_text);
    }


    /**
     * The marker view and the content image are the same ImageView.
     */
    public ImageView getMarkerImageView()
    {
        return mContentImage;
    }

    public ImageView getAnnotationsImageView()
    {
        return mAnnotationsImage;
    }
}
