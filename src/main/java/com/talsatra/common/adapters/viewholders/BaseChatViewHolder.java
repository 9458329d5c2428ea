/*
 * Looks up the views that chat message rows share, each found by id once from the given row view,
 * so binding code can reuse them without searching again.
 */
package com.talsatra.common.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

public class BaseChatViewHolder {
    public View itemView;
    public TextView sender;
    public View wrap;
    public View bubble;
    public View messageDetailsLayout;
    public TextView time;
    public View readIndication;

    public BaseChatViewHolder(View itemView) {
        this.itemView = itemView;
        // bubble comes from the id root inside the row, not from the row itself; an id missing
        // from the layout leaves its field null.
        bubble = itemView.findViewById(R.id.root);
        wrap = itemView.findViewById(R.id.wrap);
        sender = (TextView) itemView.findViewById(R.id.sender);
        messageDetailsLayout = itemView.findViewById(R.id.messageDetailsLayout);
        readIndication = itemView.findViewById(R.id.read_indication);
        time = (TextView) itemView.findViewById(R.id.time);
    }
}
