/*
 * Binds the views of a row for a step event, each found by id, and keeps the system-message holder
 * passed in next to it. Unlike the finished-procedure row, it reports its root layout as the view
 * to use for selection.
 */
package com.talsatra.common.adapters.viewholders.ticket_task;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.common.adapters.ChatViewHolderBase;
import com.talsatra.fieldbitcommon.R;

public abstract class StepEventChatViewHolder extends ChatViewHolderBase {
    public TextView mStepName;
    public ImageView mStepIcon;
    public TextView mStepCaption;
    public TextView mUncompletedLabel;
    public TextView mCompletedLabel;
    public ProcedureStepSystemMessageChatViewHolder mSystemMessageHolder;
    public TextView mCommentsBody;
    public View mCommentsLayout;

    public StepEventChatViewHolder(View view, ProcedureStepSystemMessageChatViewHolder systemMessageHolder) {
        super(view);
        mStepIcon = (ImageView) view.findViewById(R.id.step_icon);
        mStepCaption = (TextView) view.findViewById(R.id.step_caption);
        mStepName = (TextView) view.findViewById(R.id.step_name);
        mCommentsBody = (TextView) view.findViewById(R.id.comments_body);
        mCommentsLayout = view.findViewById(R.id.comments_layout);
        mUncompletedLabel = (TextView) view.findViewById(R.id.uncompleted_label);
        mCompletedLabel = (TextView) view.findViewById(R.id.completed_label);

        // Stored as given, with no null check.
        mSystemMessageHolder = systemMessageHolder;
    }

    @Override
    public View getSelectionView() {
        // mRootLayout is inherited from ChatViewHolderBase.
        return mRootLayout;
    }
}
