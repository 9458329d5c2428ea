/*
 * Caches the option-selection view and action-time label of one task row, found once when the
 * holder is created.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureActionInactiveViewHolder;
import com.talsatra.baseclient.views.SelectOptionView;

public class SelectOptionTaskActionViewHolder extends ProcedureActionInactiveViewHolder
{
    public SelectOptionView mSelectOptionView;
    public TextView mActionTime;

    public SelectOptionTaskActionViewHolder(View itemView)
    {
        super(itemView);
        // No explicit cast here: the generic findViewById infers the field type, and a view of the
        // wrong type still fails with ClassCastException at this assignment.
        mSelectOptionView = itemView.findViewById(R.id.select_option_view);
        mActionTime = itemView.findViewById(R.id.action_time);
    }
}
