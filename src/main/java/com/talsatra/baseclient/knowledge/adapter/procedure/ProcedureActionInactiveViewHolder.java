/*
 * Holds the views of an inactive procedure action row: number, title and incomplete-action label.
 * They are looked up by id once so binding code can set them directly.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure;

import android.view.View;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.adapters.viewholders.ChatViewHolder;

public class ProcedureActionInactiveViewHolder extends ChatViewHolder {
    public TextView mNumber;
    public TextView mTitle;
    public TextView mIncompleteActionLabel;

    public ProcedureActionInactiveViewHolder(View itemView) {
        super(itemView);
        mNumber = itemView.findViewById(R.id.action_number);
        mTitle = itemView.findViewById(R.id.action_title);
        mIncompleteActionLabel = itemView.findViewById(R.id.incomplete_action_label);
    }
}
