/*
 * Sort choices for knowledge lists, each pairing a KnowledgeSortType request string with a label
 * resolved from resources when the enum loads. toString returns that label for display.
 */
package com.talsatra.baseclient.knowledge.model.enums.sort;

import androidx.annotation.StringRes;

import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;

public enum EKnowledgeSortType {

    /**
     * Only three of KnowledgeSortType's six values have a constant here, and VIEW maps to "VIEWS".
     */
    VIEW(KnowledgeSortType.VIEWS, R.string.knowledge_sort_by_views),
    NAME(KnowledgeSortType.NAME, R.string.knowledge_sort_by_name),
    UPDATED(KnowledgeSortType.UPDATED, R.string.knowledge_sort_by_updated);

    private final String mType;

    private final String mDisplayName;

    EKnowledgeSortType(String type, @StringRes int displayNameResId) {
        mType = type;
        mDisplayName = BaseTalsaTraApplication.getContext().getString(displayNameResId);
    }

    @Override
    public String toString() {
        return mDisplayName;
    }

    public String getType() {
        return mType;
    }
}
