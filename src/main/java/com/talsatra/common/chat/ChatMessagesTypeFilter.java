/*
 * Two message filter choices whose toString returns a localized label.
 */
package com.talsatra.common.chat;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.fieldbitcommon.R;

public enum ChatMessagesTypeFilter {
    LOGIC(R.string.chat_message_filter_logic), REGULAR(R.string.chat_message_filter_regular);

    private final String mDisplayName;

    private ChatMessagesTypeFilter(int displayNameResId) {
        // The label is resolved once, when the enum is initialized. The application context must
        // already exist at that point, and later locale changes are not reflected.
        this.mDisplayName = BaseTalsaTraApplication.getContext().getString(displayNameResId);
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
