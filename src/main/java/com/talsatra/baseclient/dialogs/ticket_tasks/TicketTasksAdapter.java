/*
 * Shows ticket tasks as rows in a RecyclerView and sends user actions on them to a listener
 * supplied by the caller. Each row shows the procedure name, a state label whose colour and text
 * come from TicketTaskUtils, and a step-progress line. Tapping a row calls onTaskSelected
 * directly. The options icon opens a TicketTaskPopupMenu that gets the same listener, so the other
 * interface callbacks are reached through that menu. The holder looks up its views once, and each
 * bind sets the text and click handlers again for the current task.
 */
package com.talsatra.baseclient.dialogs.ticket_tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskPopupMenu;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.views.SimpleRecyclerViewListAdapter;

import java.util.List;

public class TicketTasksAdapter extends SimpleRecyclerViewListAdapter<TicketTask, RecyclerView.ViewHolder> {
    /**
     * Set once in the constructor and shared by every row's click handler and popup menu, so the
     * value passed in is the one used for the adapter's whole life.
     */
    private OnTicketTaskActionListener mOnTicketTaskActionListener;

    public TicketTasksAdapter(OnTicketTaskActionListener onTicketTaskActionListener) {
        mOnTicketTaskActionListener = onTicketTaskActionListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        return new TicketTaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_ticket_task, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored, so every change rebinds the full row; the cast holds because
        // onCreateViewHolder only creates TicketTaskHolder.
        onBindTaskView((TicketTaskHolder) holder, mItems.get(position));
    }

    /**
     * Adapter irrelevant, there's only one type
     */
    @Override
    protected int getItemType(TicketTask item) {
        // Every item gets the same type, which matches the single holder class.
        return 0;
    }

    /**
     * Bind views with the ticket_tasks.
     */
    private void onBindTaskView(final TicketTaskHolder holder, final TicketTask task) {
        // Listeners are set again on each bind so that a recycled row reports its current task,
        // not the one it showed before.
        holder.itemView.setOnClickListener(v -> mOnTicketTaskActionListener.onTaskSelected(task));

        holder.mTaskTitle.setText(task.getProcedureName());
        holder.mTaskStateLabel.setBackgroundColor(TicketTaskUtils.getTicketTaskStateLabelColor(task));
        holder.mTaskStateLabel.setText(TicketTaskUtils.getTicketTaskStateLabelText(task));
        // NEW tasks show only the total; other states pass "completed of total" through
        // steps_progress_holder. For 2 of 5, the plural form is still chosen by 5.
        if (task.getProcedureState() == ProcedureState.NEW) {
            holder.mTaskStepsProgress.setText(ResourcesManager.getQuantityString(R.plurals.steps_count, task.getTotalStepsCount(), String.valueOf(task.getTotalStepsCount())));
        } else {
            holder.mTaskStepsProgress.setText(ResourcesManager.getQuantityString(R.plurals.steps_count, task.getTotalStepsCount(),
                    ResourcesManager.getString(R.string.steps_progress_holder,
                            task.getCompletedStepsCount(), task.getTotalStepsCount())));
        }
        holder.mOptionsIcon.setOnClickListener(v -> {
            // A fresh menu is built per click and anchored to the tapped icon; the final argument
            // is passed as null.
            TicketTaskPopupMenu ticketTaskPopupMenu = new TicketTaskPopupMenu(v.getContext(), v, mOnTicketTaskActionListener, task, null);
            ticketTaskPopupMenu.show();
        });
    }

    /**
     * Ticket ticket_tasks action listener
     */
    public interface OnTicketTaskActionListener  {
        void onTaskSelected(TicketTask ticketTask);

        void onViewTaskDetails(TicketTask ticketTask);

        void onViewTaskSteps(TicketTask ticketTask);

        void onStartTask(TicketTask ticketTask);

        void onResumeTask(TicketTask ticketTask);

        void onPauseTask(TicketTask ticketTask);

        void onRedoCurrentStep(TicketTask ticketTask);

        void onCancelTask(TicketTask ticketTask);

        void onDeleteTask(TicketTask ticketTask);

    }

    /**
     * Ticket ticket_tasks view holder
     */
    static class TicketTaskHolder extends RecyclerView.ViewHolder {
        TextView mTaskTitle;
        TextView mTaskStateLabel;
        TextView mTaskStepsProgress;
        ImageView mOptionsIcon;

        TicketTaskHolder(View view) {
            super(view);
            mTaskTitle = view.findViewById(R.id.task_title);
            mTaskStateLabel = view.findViewById(R.id.task_state_label);
            mTaskStepsProgress = view.findViewById(R.id.steps_progress);
            mOptionsIcon = view.findViewById(R.id.options);
        }
    }
}
