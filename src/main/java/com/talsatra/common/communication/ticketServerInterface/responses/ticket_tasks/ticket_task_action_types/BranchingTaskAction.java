/*
 * Narrows the option list of a selection action to the options whose branch value yields a clear
 * name, showing each under that name. Selection values, parcelling and chat messages come
 * unchanged from SelectOptionTaskAction, whose message builder reads this filtered list.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.BranchActionUtils;
import com.talsatra.common.model.ListOption;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class BranchingTaskAction extends SelectOptionTaskAction {

    public BranchingTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    protected BranchingTaskAction(Parcel in) {
        super(in);
    }

    /**
     * A null or empty list is returned as is. Otherwise options with no clear name are dropped,
     * and the rest are copied with their original id so that ids stored in the value still match.
     */
    @Override
    public List<ListOption> getVisibleListOptions () {
        List<ListOption> visibleListOptions;
        List<ListOption> fullListOptions = getListOptions();
        if (CollectionUtils.isEmpty(fullListOptions)) {
            return fullListOptions;
        }
        visibleListOptions = new ArrayList<>();
        for (ListOption listOption : fullListOptions) {
            String listOptionClearName = BranchActionUtils.INSTANCE.getClearNameFromBranchValue(listOption);
            if (listOptionClearName != null) {
                ListOption newListOption = new ListOption(listOption.getId(), listOptionClearName);
                visibleListOptions.add(newListOption);
            }
        }
        return visibleListOptions;
    }

}
