/*
 * Base RecyclerView holder for a system message text whose background each subclass chooses; the
 * horizontal padding is set in code.
 */
package com.talsatra.common.adapters.viewholders.ticket_task;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;

public abstract class ProcedureStateChatViewHolder extends RecyclerView.ViewHolder {

    public TextView mMessageTextView;

    public ProcedureStateChatViewHolder(View itemView) {
        super(itemView);
        mMessageTextView = (TextView) itemView.findViewById(R.id.message);
        // The background is set before the padding because setting a background resource can
        // replace padding with the drawable's own; getBackgroundResource runs before any subclass
        // fields exist.
        mMessageTextView.setBackgroundResource(getBackgroundResource());
        // Left and right padding come from the same dimension resource, and top and bottom are set
        // to zero.
        mMessageTextView.setPadding(ResourcesManager.getDimensionPixelSize(R.dimen.dimen_chat_system_message_inner_horizontal_padding),
                0,
                ResourcesManager.getDimensionPixelSize(R.dimen.dimen_chat_system_message_inner_horizontal_padding),
                0);
    }

    @DrawableRes
    protected abstract int getBackgroundResource();
}
