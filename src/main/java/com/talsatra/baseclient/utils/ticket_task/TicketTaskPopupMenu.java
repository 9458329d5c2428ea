/*
 * Popup menu for one ticket task: the constructor picks a menu resource through TicketTaskUtils
 * from the task's procedure state and current step state, inflates it, and routes each recognized
 * item click to the matching callback on the supplied listener, passing the same task.
 */
package com.talsatra.baseclient.utils.ticket_task;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.dialogs.ticket_tasks.TicketTasksAdapter;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;

public class TicketTaskPopupMenu extends PopupMenu {

    public TicketTaskPopupMenu(Context context, View anchor,
                               final TicketTasksAdapter.OnTicketTaskActionListener listener,
                               final TicketTask ticketTask, final TicketTaskStep.TicketTaskState currentStepState) {
        super(context, anchor);

        inflateMenuAndSetClickListener(listener, ticketTask, currentStepState);
    }

    private void inflateMenuAndSetClickListener(final TicketTasksAdapter.OnTicketTaskActionListener listener,
                                                final TicketTask ticketTask,
                                                final TicketTaskStep.TicketTaskState currentStepState) {

        // Inflation must happen before the menu is shown, so it runs in the constructor; which
        // item ids exist depends on the chosen resource, so not every branch below can fire for a
        // given menu.
        this.inflate(TicketTaskUtils.getTicketTaskOptionsMenu(ticketTask, currentStepState));

        // The lambda captures listener and ticketTask, so later clicks act on the task given at
        // construction.
        this.setOnMenuItemClickListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.start_task) {
                listener.onStartTask(ticketTask);
                return true;
            } else if (itemId == R.id.pause_task) {
                listener.onPauseTask(ticketTask);
                return true;
            } else if (itemId == R.id.resume_task) {
                listener.onResumeTask(ticketTask);
                return true;
            } else if (itemId == R.id.abort_task) {
                // The abort item maps to onCancelTask.
                listener.onCancelTask(ticketTask);
                return true;
            } else if (itemId == R.id.task_details) {
                listener.onViewTaskDetails(ticketTask);
                return true;
            } else if (itemId == R.id.view_steps) {
                listener.onViewTaskSteps(ticketTask);
                return true;
            } else if (itemId == R.id.delete_task) {
                listener.onDeleteTask(ticketTask);
                return true;
            } else if (itemId == R.id.redo_step) {
                listener.onRedoCurrentStep(ticketTask);
                return true;
            } else {
                // Returning false leaves unknown item clicks unconsumed so other handlers may
                // process them.
                return false;
            }
        });
    }
}
