/*
 * Caches the views of one video-recording task row, looked up once at construction; the parent
 * constructor runs first and finds the shared stub views, so these lookups add to them.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class RecordVideoTaskActionViewHolder  extends TaskActionContentStubViewHolder
{
    public ImageView mPreview;
    public TextView mActionTime;
    public View mDeleteButton;
    public View mResultLayout;
    public View mContentLayout;
    public ImageView mPlaceholder;

    public RecordVideoTaskActionViewHolder(View itemView)
    {
        super(itemView);
        mPreview = (ImageView)itemView.findViewById(R.id.preview);
        mActionTime = (TextView)itemView.findViewById(R.id.action_time);
        // Typed as plain View with no cast, so any widget under that id works; findViewById
        // returns null if the id is absent from the layout.
        mDeleteButton = itemView.findViewById(R.id.delete_value);
        mResultLayout = itemView.findViewById(R.id.result);
        mContentLayout = itemView.findViewById(R.id.content_layout);
        mPlaceholder = (ImageView)itemView.findViewById(R.id.placeholder);
    }
}
