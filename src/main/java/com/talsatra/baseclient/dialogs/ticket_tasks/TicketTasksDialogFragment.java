/*
 * Bottom sheet dialog that lists ticket tasks. newInstance stores the list in the fragment
 * arguments as a parcelable array list. onViewInflated reads that list back into a
 * TicketTasksAdapter and sets up a vertical list with an optional divider. The adapter gets the
 * listener field's value when it is built, so setTaskActionsListener must be called before the
 * view is inflated for row and menu actions to reach it.
 */
package com.talsatra.baseclient.dialogs.ticket_tasks;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.view.fragement.dialog.BaseBottomSheetDialogFragment;
import com.talsatra.baseclient.utils.view.RecyclerViewUtils;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;

import java.util.ArrayList;

public class TicketTasksDialogFragment extends BaseBottomSheetDialogFragment {
    /**
     * Bundle key that newInstance writes and onViewInflated reads; both must use the same value.
     */
    private static final String TICKET_TASKS_LIST = "ticket_tasks";

    private TicketTasksAdapter.OnTicketTaskActionListener mTaskActionListener;

    public static TicketTasksDialogFragment newInstance(ArrayList<TicketTask> ticketTasks) {
        TicketTasksDialogFragment fragment = new TicketTasksDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(TICKET_TASKS_LIST, ticketTasks);
        // The list goes into the arguments rather than a field so that it survives when Android
        // recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_ticket_tasks;
    }

    @Override
    protected void onViewInflated(View v) {
        TicketTasksAdapter adapter = new TicketTasksAdapter(mTaskActionListener);
        // With no arguments the adapter keeps no data and the list shows empty.
        if (getArguments() != null) {
            adapter.updateData(getArguments().getParcelableArrayList(TICKET_TASKS_LIST));
        }
        RecyclerView toolsList = v.findViewById(R.id.tasks_list);
        DividerItemDecoration dividerItemDecoration = RecyclerViewUtils.getDefaultColorDivider(getContext());
        // The divider is added only when the helper returns one; otherwise the rows have no
        // separator.
        if(dividerItemDecoration != null) {
            toolsList.addItemDecoration(dividerItemDecoration);
        }
        toolsList.setLayoutManager(new LinearLayoutManager(getContext()));
        toolsList.setAdapter(adapter);
    }

    /**
     * Setting Task action listener interface.
     */
    public void setTaskActionsListener(TicketTasksAdapter.OnTicketTaskActionListener taskActionsListener){
        // Only stores the listener; an adapter that was already created keeps the earlier value.
        mTaskActionListener = taskActionsListener;
    }
}
