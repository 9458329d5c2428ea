/*
 * Shows a summary of a ticket task: its procedure name, completed and total step counts, and start
 * and end times. Because it extends the configuration-aware base dialog, initUI runs again on each
 * re-inflated layout using the task read from the arguments. The close-workbox button is offered
 * when no ProceduresHandler is found or when the found handler allows closing. The handler is
 * looked up first on the activity, then on the parent fragment. Both buttons dismiss the dialog,
 * and close also notifies the handler when there is one.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.ProceduresHandler;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.utils.DateUtils;

public class TicketTaskResultsDialogFragment extends ConfigurationChangedHandleDialogFragment {

    public static final String TAG = "TicketTaskResultsDialogFragment";

    private static final String TICKET_TASK = "TICKET_TASK";

    private TicketTask mTicketTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // initUI reads the task without a null check, so the fragment must be created through
            // newInstance with a non-null task.
            mTicketTask = getArguments().getParcelable(TICKET_TASK);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_ticket_task_results;
    }

    protected void initUI(View view) {
        TextView title = view.findViewById(R.id.task_title);
        TextView stepsValue = view.findViewById(R.id.steps_value);
        TextView startTimeValue = view.findViewById(R.id.start_time_value);
        TextView endTimeValue = view.findViewById(R.id.end_time_value);

        title.setText(mTicketTask.getProcedureName());
        // For example, with 3 of 5 steps done, the placeholder string is filled with 3 and 5.
        stepsValue.setText(getString(R.string.steps_progress_holder, mTicketTask.getCompletedStepsCount(), mTicketTask.getTotalStepsCount()));
        startTimeValue.setText(DateUtils.toDateTimeWithYearLocalized(mTicketTask.getTaskStartedTime()));
        endTimeValue.setText(DateUtils.toDateTimeWithYearLocalized(mTicketTask.getTaskFinishedTime()));

        view.findViewById(R.id.procedure_return_to_workbox_button).setOnClickListener(v -> { // return to workbox
            dismiss();
        });

        // The handler is looked up again on every initUI call, including after a configuration
        // change.
        ProceduresHandler proceduresHandler = getProceduresHandler();

        View closeWorkboxBtn = view.findViewById(R.id.procedure_close_workbox_button);

        // With no handler, the button is still shown and only dismisses. With a handler that
        // disallows closing, the button and both hint views are hidden.
        if (proceduresHandler == null || proceduresHandler.getCanCloseWorkbox()) {
            closeWorkboxBtn.setOnClickListener(v -> { // close workbox button
                if (proceduresHandler != null) {
                    proceduresHandler.onWorkboxCloseRequest();
                }

                dismiss();
            });
        } else {
            closeWorkboxBtn.setVisibility(View.GONE);

            view.findViewById(R.id.close_workbox_hint_title).setVisibility(View.GONE);
            view.findViewById(R.id.close_workbox_hint).setVisibility(View.GONE);
        }
    }

    // receive ProceduresHandler from the activity or the parent fragment
    private ProceduresHandler getProceduresHandler() {
        // If both the activity and the parent fragment implement the interface, the activity wins.
        FragmentActivity activity = getActivity();

        if (activity instanceof ProceduresHandler) {
            return (ProceduresHandler) activity;
        }

        Fragment parentFragment = getParentFragment();

        if (parentFragment instanceof ProceduresHandler) {
            return (ProceduresHandler) parentFragment;
        }

        // Neither host implements the interface. initUI handles this null case explicitly.
        return null;
    }

    /**
     * The task travels as a Parcelable argument, so the fragment rebuilds it from the arguments
     * when it is recreated.
     */
    public static TicketTaskResultsDialogFragment newInstance(TicketTask ticketTask) {
        Bundle bundle = new Bundle();

        TicketTaskResultsDialogFragment fragment = new TicketTaskResultsDialogFragment();

        bundle.putParcelable(TICKET_TASK, ticketTask);

        fragment.setArguments(bundle);

        return fragment;
    }
}
