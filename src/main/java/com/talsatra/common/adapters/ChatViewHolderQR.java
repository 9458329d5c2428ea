/*
 * Chat row holder that adds a title text view, looked up by id, to the shared base views.
 */
package com.talsatra.common.adapters;

import android.view.View;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

public class ChatViewHolderQR extends ChatViewHolderBase
{
    public TextView mTitle;

    public ChatViewHolderQR(View itemView)
    {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.content_title);
    }

}
