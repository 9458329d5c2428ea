/*
 * Caches the views of one image-capture task row once at construction, after the parent
 * constructor has found the shared stub views.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class TakeImageTaskActionViewHolder extends TaskActionContentStubViewHolder
{
    public ImageView mImageView;
    public ImageView mAnnotationsView;
    public ImageView mPlaceholder;
    public TextView mActionTime;
    public View mDeleteButton;
    public View mResultLayout;
    public View mContentLayout;

    public TakeImageTaskActionViewHolder(View itemView)
    {
        super(itemView);
        mImageView = (ImageView)itemView.findViewById(R.id.image);
        // The annotations view is a separate ImageView from the main image, so the two can hold
        // different bitmaps and be changed independently.
        mAnnotationsView = (ImageView)itemView.findViewById(R.id.annotations);
        mPlaceholder = (ImageView)itemView.findViewById(R.id.placeholder);
        mActionTime = (TextView)itemView.findViewById(R.id.action_time);
        // Held as plain View with no cast, so any clickable widget may carry the delete_value id;
        // a missing id leaves the field null.
        mDeleteButton = itemView.findViewById(R.id.delete_value);
        mResultLayout = itemView.findViewById(R.id.result);
        mContentLayout = itemView.findViewById(R.id.content_layout);
    }
}
