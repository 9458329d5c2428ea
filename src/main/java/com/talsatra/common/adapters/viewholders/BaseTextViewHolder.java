/*
 * Finds the one text view that shows a text message, by its id in the row view.
 */
package com.talsatra.common.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.talsatra.fieldbitcommon.R;

public class BaseTextViewHolder {
    public TextView message;

    public BaseTextViewHolder(View view) {
        message = (TextView) view.findViewById(R.id.message);
    }
}
