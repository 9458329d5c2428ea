/*
 * Caches the check box and action-time label of one inflated task row, looked up once when the
 * holder is created.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureActionInactiveViewHolder;

public class CheckBoxTaskActionViewHolder extends ProcedureActionInactiveViewHolder
{
    public CheckBox mCheckBox;
    public TextView mActionTime;

    public CheckBoxTaskActionViewHolder(View itemView)
    {
        super(itemView);
        // Each explicit cast throws ClassCastException if the layout gives that id a view of
        // another type.
        mCheckBox = (CheckBox) itemView.findViewById(R.id.action_check_box);
        mActionTime = (TextView) itemView.findViewById(R.id.action_time);
    }
}
