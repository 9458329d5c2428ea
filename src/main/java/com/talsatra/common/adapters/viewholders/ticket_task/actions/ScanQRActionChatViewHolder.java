/*
 * A task action row that adds an icon view, found by the qr_icon id, to the base title and number.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.fieldbitcommon.R;

public class ScanQRActionChatViewHolder extends BaseTaskActionChatViewHolder {
    public ImageView mQRIcon;

    public ScanQRActionChatViewHolder(View view) {
        super(view);

        mQRIcon = (ImageView) view.findViewById(R.id.qr_icon);
    }
}
