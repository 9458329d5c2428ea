/*
 * Lists the steps of one ticket task and lets the user filter them through search and pick one.
 * The task is passed in as a Parcelable argument. newInstance packs the task and onCreate reads it
 * back. onCreateView then builds the list from the sorted steps, and onViewCreated puts the
 * procedure name and step status in the host toolbar. A picked step reaches the host only when it
 * is an AnnotationsViewContentRouterActivity, and query text changes go straight to the adapter's
 * filter.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.steps_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.base.NotificationHandleBaseFragment;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils;
import com.talsatra.baseclient.utils.view.RecyclerViewUtils;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.utils.SoftKeyboardUtil;

public class TicketTaskStepsListFragment extends NotificationHandleBaseFragment  {
    public static final String TAG = "TicketTaskStepsListFragment";

    private static final String ARG_TICKET_TASK = "ARG_TICKET_TASK";

    private TicketTask mTicketTask;

    private TicketTaskStepsListAdapter mAdapter;

    /**
     * Stores the task in the arguments Bundle, which survives recreation of the fragment by the
     * system, unlike a constructor field.
     */
    public static Fragment newInstance(TicketTask ticketTask) {
        Fragment fragment = new TicketTaskStepsListFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TICKET_TASK, ticketTask);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseArgs();
    }

    /**
     * Without arguments mTicketTask stays null, and the call on it in onCreateView then throws, so
     * the fragment must come from newInstance.
     */
    protected void parseArgs() {
        if (getArguments() != null) {
            mTicketTask = getArguments().getParcelable(ARG_TICKET_TASK);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_task_steps_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The divider is added only when the utility returns one.
        DividerItemDecoration dividerItemDecoration = RecyclerViewUtils.getDefaultColorDivider(getContext());
        if (dividerItemDecoration != null) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        mAdapter = new TicketTaskStepsListAdapter(step -> {
            // getActivity() is null while detached, and instanceof is then false, so a click with
            // any other host or no host is ignored.
            if (getActivity() instanceof AnnotationsViewContentRouterActivity) {
                ((AnnotationsViewContentRouterActivity) getActivity()).deliverTicketTaskStepSelectedResult(step);
            }
        });

        // Steps are shown in the order sortStepsAndReturn yields, not the order they were stored
        // in.
        mAdapter.updateData(mTicketTask.sortStepsAndReturn());
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides any keyboard left open by the previous screen.
        SoftKeyboardUtil.hideKeyboard(this);

        ToolbarActivity toolbarActivity = getToolbarActivity();
        // The title and subtitle are set only when the host is a ToolbarActivity with a toolbar;
        // otherwise they are skipped.
        if (toolbarActivity != null) {
            Toolbar toolBar = toolbarActivity.getToolBar();
            if (toolBar != null) {
                toolBar.setTitle(mTicketTask.getProcedureName());
                toolBar.setSubtitle(TicketTaskUtils.getTicketTaskStepsTitleWithState(mTicketTask));
            }
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Ticket_task";
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_search_simple;
    }

    @Override
    protected String getActionBarTitle() {
        return "";
    }

    /**
     * Submitting adds nothing, since filtering already runs on every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returns true to report the change as handled; mAdapter exists only after onCreateView has
     * run.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mAdapter.filter(newText);
        return true;
    }

    @Override
    protected boolean hasSearchFunctionality() {
        return true;
    }
}
