/*
 * Shows the steps of a ticket task in a list by extending the knowledge procedure adapter. It
 * supplies its own row layout and holder, and after the base binding of each step it adds a state
 * icon and, for finished steps, the update time. Row clicks arrive as base knowledge items, are
 * cast back to TicketTaskStep and passed to the OnStepClickListener given by the owner. Items and
 * holders are assumed to be the ticket-task subtypes, so the casts fail if other entities or
 * holders reach it.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.steps_list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.text.BidiFormatter;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.adapter.procedure.KnowledgeProcedureAdapter;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureStepViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.TicketTaskStepViewHolder;
import com.talsatra.baseclient.knowledge.interfaces.SimpleKnowledgeActionClickListener;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.utils.DateUtils;

public class TicketTaskStepsListAdapter extends KnowledgeProcedureAdapter {

    /**
     * Wraps the caller's listener in the SimpleKnowledgeActionClickListener type the base adapter
     * expects; the position argument is dropped.
     */
    TicketTaskStepsListAdapter(OnStepClickListener stepClickListener) {
        super(new SimpleKnowledgeActionClickListener() {
            @Override
            public void onItemClick(KnowledgeBaseEntityDB item_, Integer position) {
                // Throws ClassCastException if the clicked item is not a TicketTaskStep.
                TicketTaskStep step = (TicketTaskStep) item_;
                stepClickListener.onStepClick(step);
            }
        });
    }


    @Override
    @CallSuper
    protected void initStepLayout(@NonNull ProcedureStepViewHolder holder, KnowledgeProcedureStepEntityDB step, int position) {
        // The base row is bound first so that the extra views below are set on top of it; because
        // of CallSuper, any override of this method must also call it.
        super.initStepLayout(holder, step, position);

        // This cast holds as long as rows come from createStepViewHolder, which always builds a
        // TicketTaskStepViewHolder.
        TicketTaskStepViewHolder ticketTaskStepViewHolder = ((TicketTaskStepViewHolder) holder);
        updateStateIcon(((TicketTaskStep) step), ticketTaskStepViewHolder);

        updateTimeView(step, ticketTaskStepViewHolder);
    }

    /**
     * Both time views are set on every bind because a recycled holder keeps the text and
     * visibility from the step it showed before. The time goes into the RTL view when the step
     * name is non-empty and BidiFormatter judges it right-to-left, as with a Hebrew name; a Latin
     * or empty name uses the normal view.
     */
    private void updateTimeView(KnowledgeProcedureStepEntityDB db, TicketTaskStepViewHolder holder) {
        boolean forceRtl = !TextUtils.isEmpty(db.getName()) && BidiFormatter.getInstance().isRtl(db.getName());

        TicketTaskStep step = (TicketTaskStep) db;
        if (step.isFinished()) {
            if (forceRtl) {
                holder.mStepUpdateTimeRtl.setVisibility(View.VISIBLE);
                holder.mStepUpdateTimeRtl.setText(DateUtils.toDateTimeSortLocalized(step.getStepUpdatedTime()));
                holder.mStepUpdateTime.setVisibility(View.GONE);
            } else {
                holder.mStepUpdateTimeRtl.setText(null);
                holder.mStepUpdateTimeRtl.setVisibility(View.GONE);

                holder.mStepUpdateTime.setVisibility(View.VISIBLE);
                holder.mStepUpdateTime.setText(DateUtils.toDateTimeSortLocalized(step.getStepUpdatedTime()));
            }
        } else {
            // Unfinished steps show no time at all.
            holder.mStepUpdateTime.setVisibility(View.GONE);
            holder.mStepUpdateTimeRtl.setText(null);
            holder.mStepUpdateTimeRtl.setVisibility(View.GONE);
        }
    }

    /**
     * Only COMPLETED and SKIPPED get an icon. Any other state hides it with INVISIBLE rather than
     * GONE, so the icon keeps its space and rows stay aligned.
     */
    private void updateStateIcon(TicketTaskStep step, TicketTaskStepViewHolder holder) {
        switch (step.getState()) {
            case COMPLETED:
                holder.mStepStateIcon.setImageResource(R.drawable.ic_task_completed);
                holder.mStepStateIcon.setVisibility(View.VISIBLE);
                break;
            case SKIPPED:
                holder.mStepStateIcon.setImageResource(R.drawable.ic_task_skipped);
                holder.mStepStateIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.mStepStateIcon.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected ProcedureStepViewHolder createStepViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches row views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket_task_step, parent, false);

        return new TicketTaskStepViewHolder(view);
    }

    /**
     * Receives the clicked step already cast to TicketTaskStep.
     */
    public interface OnStepClickListener {
        void onStepClick(TicketTaskStep step);
    }
}
