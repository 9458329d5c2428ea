/*
 * A task action row that adds a placeholder image view, found by the placeholder_image id that the
 * image action row also uses.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.ImageView;

import com.talsatra.fieldbitcommon.R;

public class RecordVideoActionChatViewHolder extends BaseTaskActionChatViewHolder {
    public ImageView mPlaceholderImage;

    public RecordVideoActionChatViewHolder(View view) {
        super(view);
        mPlaceholderImage = (ImageView) view.findViewById(R.id.placeholder_image);
    }

}
