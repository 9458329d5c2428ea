/*
 * Binds the views of a row that reports a finished procedure, each found by id in the row. It is
 * built together with a separate system-message holder, and that holder's item view, not this
 * row's, is what the row reports as its bottom content view. Both holders must therefore exist
 * before this one is constructed.
 */
package com.talsatra.common.adapters.viewholders.ticket_task;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.common.adapters.ChatViewHolderBase;
import com.talsatra.fieldbitcommon.R;

public abstract class ProcedureFinishedEventChatViewHolder extends ChatViewHolderBase {
    public TextView mProcedureName;
    public TextView mCommentsBody;
    public View mCommentsLayout;
    public ImageView mIcon;
    public TextView mCaption;
    public ProcedureStateChatViewHolder mSystemChatMessageHolder;
    public TextView mCompletedLabel;
    public TextView mIncompleteLabel;

    public ProcedureFinishedEventChatViewHolder(View view, ProcedureStateChatViewHolder systemChatMessageHolder) {
        super(view);
        mProcedureName = (TextView) view.findViewById(R.id.procedure_name);
        mCommentsBody = (TextView) view.findViewById(R.id.comments_body);
        mCommentsLayout = view.findViewById(R.id.comments_layout);
        mIcon = (ImageView) view.findViewById(R.id.icon);
        mCaption = (TextView) view.findViewById(R.id.caption);
        mCompletedLabel = (TextView) view.findViewById(R.id.completed_label);
        // The id is uncompleted_label, although the field is named mIncompleteLabel.
        mIncompleteLabel = (TextView) view.findViewById(R.id.uncompleted_label);

        mSystemChatMessageHolder = systemChatMessageHolder;
    }

    @Override
    public View getContentLayoutBottomedView() {
        // Dereferences the holder on every call, so a null holder given to the constructor throws
        // NullPointerException here.
        return mSystemChatMessageHolder.itemView;
    }
}
