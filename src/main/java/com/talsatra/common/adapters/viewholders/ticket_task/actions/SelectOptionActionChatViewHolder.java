/*
 * A task action row whose inherited content text may span up to 100 lines.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;

public class SelectOptionActionChatViewHolder extends BaseTaskActionChatViewHolder {
    private static final int MAX_LINES_COUNT = 100;

    public SelectOptionActionChatViewHolder(View view) {
        super(view);
        // mContentText must already be set by the base constructor.
        mContentText.setMaxLines(MAX_LINES_COUNT);
    }

}
