/*
 * A task action row that adds a check box and its label to the title and number that the base
 * class finds.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

public class CheckboxActionChatViewHolder extends BaseTaskActionChatViewHolder {
    public CheckBox mCheckBox;
    public TextView mCheckLabel;

    public CheckboxActionChatViewHolder(View view) {
        super(view);
        // Any view with this id that is not a CheckBox makes the cast throw ClassCastException.
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        mCheckLabel = (TextView) view.findViewById(R.id.check_label);
    }
}
