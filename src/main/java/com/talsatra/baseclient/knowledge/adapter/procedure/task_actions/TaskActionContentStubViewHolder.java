/*
 * Base holder for the content-type task rows: it caches the stub container, icon and caption once
 * at construction, and the video, QR, signature, image and text holders inherit these references
 * by calling this constructor first.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureActionInactiveViewHolder;

public class TaskActionContentStubViewHolder extends ProcedureActionInactiveViewHolder
{
    public LinearLayout mStubLayout;
    public ImageView mStubIcon;
    public TextView mStubCaption;

    public TaskActionContentStubViewHolder(View itemView)
    {
        super(itemView);

        mStubLayout = itemView.findViewById(R.id.stub_layout);
        mStubIcon = itemView.findViewById(R.id.stub_icon);
        mStubCaption = itemView.findViewById(R.id.stub_caption);
    }
}
