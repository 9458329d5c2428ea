/*
 * Caches the views of one text-input task row once at construction, after the parent constructor
 * has found the shared stub views.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class TextInputTaskActionViewHolder extends TaskActionContentStubViewHolder
{
    public TextView mResult;
    public View mResultLayout;
    public View mDeleteButton;
    public TextView mActionTime;
    public View mContentLayout;

    public TextInputTaskActionViewHolder(View itemView)
    {
        super(itemView);
        // The entered text sits in result_text_view, a different id from its surrounding container
        // result_layout, which is fetched next.
        mResult = (TextView)itemView.findViewById(R.id.result_text_view);
        mResultLayout = itemView.findViewById(R.id.result_layout);
        mDeleteButton = itemView.findViewById(R.id.delete_value);
        mActionTime = (TextView)itemView.findViewById(R.id.action_time);
        mContentLayout = itemView.findViewById(R.id.content_layout);
    }
}
