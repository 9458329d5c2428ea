/*
 * Holds the views of one procedure-step summary row: a title, item and action counts, and
 * mandatory and conditional badges. Each view is looked up once by id when the holder is created,
 * so binding code can set it without further searches.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;

public class ProcedureStepViewHolder extends RecyclerView.ViewHolder {

    public final View mItemView;
    public final TextView mTitle;
    public final TextView mItemsCount;
    public final TextView mActionsCount;
    public final View mBadgeMandatory;
    public final View mBandgeConditional;

    public ProcedureStepViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        mTitle = itemView.findViewById(R.id.title);
        mItemsCount = itemView.findViewById(R.id.items_count);
        mActionsCount = itemView.findViewById(R.id.actions_count);
        mBadgeMandatory = itemView.findViewById(R.id.badge_mandatory);
        mBandgeConditional = itemView.findViewById(R.id.badge_conditional);
    }
}
