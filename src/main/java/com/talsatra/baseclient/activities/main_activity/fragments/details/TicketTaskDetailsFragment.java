/*
 * Shows the custom-field details of one ticket task on top of InfoDetailsFragment. newInstance
 * packs the task into the arguments, and parseArguments reads it back and builds a Ticket that
 * carries only the task's ticket id. getInfoHolder returns that task, and initDetailsInfo turns
 * its fields into rows for the first list of the details view. The remaining overrides return
 * fixed values for the title, menu, subtitle, analytics category and field options.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.views.details_info.DetailsInfoField;
import com.talsatra.baseclient.views.details_info.DetailsInfoFiledUtils;
import com.talsatra.baseclient.views.details_info.DetailsInfoRecycleViewAdapter;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.UnitConvertor;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class TicketTaskDetailsFragment extends InfoDetailsFragment {

    private static final String LOG_TAG = TicketTaskDetailsFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the task and parseArguments reads it back.
     */
    private static final String TICKET_TASK = "ticket_task";

    private TicketTask mTicketTask;

    @Override
    protected void parseArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Stays null when the arguments carry no task, and mTicket is then left as it was.
            mTicketTask = (TicketTask) args.getParcelable(TICKET_TASK);
            // The Ticket built here holds only the id, not the rest of the ticket's data.
            if (mTicketTask != null) {
                // create mTicket with the id taken from the task's ticketId
                mTicket = new Ticket(mTicketTask.getTicketId());
            }
        }
    }

    @Override
    protected CustomFieldsHolder getInfoHolder() {
        return mTicketTask;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.ticket_task_item_details_info_title);
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    protected CharSequence getActionBarSubtitle() {
        return null;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "TicketDetails";
    }

    @Override
    protected void onEditModeEnd(boolean isUpToDate) {
        SoftKeyboardUtil.hideKeyboard(getView());
    }

    @Override
    protected void initDetailsInfo() {
        List<DetailsInfoField> detailsInfoFields = DetailsInfoFiledUtils.createDetailsInfoFields(getContext(), mTicketTask);
        // A null or empty field list returns here, so the details view keeps the visibility it
        // already had.
        if (CollectionUtils.isEmpty(detailsInfoFields)) {
            return;
        }
        mDetailsInfoView.setVisibility(View.VISIBLE);
        // Only the second list and the subtitle are hidden, so the fields show as one list.
        removeTopMarginForDetailsView();
        mDetailsInfoView.hideSubtitleAndListTwo();
        mDetailsInfoView.setAdapterForListOne(new DetailsInfoRecycleViewAdapter(detailsInfoFields));
    }

    /**
     * Sets every margin to 0 except the bottom, which is 8dp. The cast needs the view's layout
     * params to be MarginLayoutParams. requestLayout makes the new margins take effect.
     */
    private void removeTopMarginForDetailsView() {
        ((ViewGroup.MarginLayoutParams) mDetailsInfoView.getLayoutParams()).setMargins(0, 0, 0, UnitConvertor.dpToPx(8));
        mDetailsInfoView.requestLayout();
    }

    @Override
    protected boolean shouldRemoveUrgentField() {
        return true;
    }

    @Override
    protected boolean useKnowledgeCustomFields() {
        return true;
    }

    public static TicketTaskDetailsFragment newInstance(TicketTask ticketTask) {
        Bundle args = new Bundle();
        args.putParcelable(TICKET_TASK, ticketTask);
        // This fragment puts 2 under DETAILS_MODE, while the upload fragment puts 1.
        args.putInt("DETAILS_MODE", 2);
        TicketTaskDetailsFragment fragment = new TicketTaskDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
