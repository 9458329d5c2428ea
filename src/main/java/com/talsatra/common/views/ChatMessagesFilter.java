/*
 * Splits a chat message list by message type. With no type filter set, every message passes. LOGIC
 * keeps user messages flagged as logic non-system messages plus procedure-state messages, and
 * REGULAR keeps all the rest. performFiltering wraps the current data set unchanged, so the type
 * split happens only in doFiltering, which the base class and adapters call directly. The two
 * private helpers apply the same test with opposite outcomes, so for either type the input is
 * partitioned between them.
 */
package com.talsatra.common.views;

import android.widget.Filter;

import com.talsatra.common.chat.ChatMessagesTypeFilter;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureStateChatMessage;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class ChatMessagesFilter extends CustomFilter<AbsChatMessage> {

    /**
     * Null means filtering is off; it is set by setFilter and read by doFiltering and
     * isFilteringEnabled.
     */
    private ChatMessagesTypeFilter mItemTypeFilter;

    public ChatMessagesFilter(List<AbsChatMessage> originalList, ICustomFilterCallback<AbsChatMessage> callback) {
        super(originalList, callback);
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        // The constraint is ignored and values is mDataSet itself; the base publishResults copies
        // it before handing it to the callback.
        FilterResults filterResults = new Filter.FilterResults();
        filterResults.values = mDataSet;
        return filterResults;
    }

    @Override
    protected List<AbsChatMessage> doFiltering(List<AbsChatMessage> dataSet, boolean notify) {

        List<AbsChatMessage> filteredList = null;

        if (mItemTypeFilter == null) {
            // A copy, so callers can change the result without touching dataSet.
            filteredList = new ArrayList<>(dataSet);
        }
        else {
            switch (mItemTypeFilter) {
                case LOGIC:
                    filteredList = filterOnlyLogicMessages(dataSet);
                    break;

                case REGULAR:
                    filteredList = filterOnlyRegularMessages(dataSet);
                    break;

                // Any other enum constant leaves filteredList null, which is both published and
                // returned; the adapter callback turns a null list into an empty one.
                default:
                    break;
            }
        }

        // With notify false, as in itemPassFilter, the result is only returned.
        if (notify && mCallback != null) {
            mCallback.onPublishResults(filteredList);
        }

        return filteredList;
    }

    private List<AbsChatMessage> filterOnlyLogicMessages(List<AbsChatMessage> originalList) {
        List<AbsChatMessage> resultList = new ArrayList<>();

        if(CollectionUtils.isEmpty(originalList)) {
            return resultList;
        }

        for (AbsChatMessage item : originalList) {
            // && binds tighter than ||, so a ProcedureStateChatMessage is kept whatever its logic
            // flag.
            if(item instanceof AbsUserChatMessage && ((AbsUserChatMessage) item).isLogicNonSystemMessage()
                    || (item instanceof ProcedureStateChatMessage)) {
                resultList.add(item);
            }
        }

        return resultList;
    }

    private List<AbsChatMessage> filterOnlyRegularMessages(List<AbsChatMessage> originalList) {
        List<AbsChatMessage> resultList = new ArrayList<>();

        if(CollectionUtils.isEmpty(originalList)) {
            return resultList;
        }

        for (AbsChatMessage item : originalList) {
            if(item instanceof AbsUserChatMessage && ((AbsUserChatMessage) item).isLogicNonSystemMessage()
                    || (item instanceof ProcedureStateChatMessage)) {
                // Same test as the LOGIC branch, inverted, so each message lands in exactly one of
                // the two results.
                continue;
            }
            resultList.add(item);
        }

        return resultList;
    }

    public void setFilter(ChatMessagesTypeFilter itemTypeFilter) {
        mItemTypeFilter = itemTypeFilter;
    }

    @Override
    public boolean isFilteringEnabled() {
        return mItemTypeFilter != null;
    }
}
