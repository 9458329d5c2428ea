/*
 * Extends the procedure step holder with a step-state icon and two update-time labels, one under
 * the id date and one under date_rtl, all looked up once.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureStepViewHolder;

public class TicketTaskStepViewHolder extends ProcedureStepViewHolder
{

    /**
     * Final fields, assigned once in the constructor and never replaced for the holder's lifetime.
     */
    public final ImageView mStepStateIcon;
    public final TextView mStepUpdateTime;
    public final TextView mStepUpdateTimeRtl;

    public TicketTaskStepViewHolder(View itemView)
    {
        super(itemView);
        mStepStateIcon = (ImageView) itemView.findViewById(R.id.step_state_icon);
        mStepUpdateTime = (TextView) itemView.findViewById(R.id.date);
        mStepUpdateTimeRtl = (TextView) itemView.findViewById(R.id.date_rtl);
    }
}
