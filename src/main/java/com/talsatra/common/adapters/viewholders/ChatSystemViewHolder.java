/*
 * Base RecyclerView holder for a system message row, in which each subclass names the id of its
 * custom-typeface text view.
 */
package com.talsatra.common.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.common.views.customtypeface.TextViewCustomTypeFace;

public abstract class ChatSystemViewHolder extends RecyclerView.ViewHolder {
    public TextViewCustomTypeFace message;

    public ChatSystemViewHolder(View itemView) {
        super(itemView);
        // getMessageTextViewId runs inside the constructor, before any subclass fields are set, so
        // implementations must return a fixed id.
        message = (TextViewCustomTypeFace) itemView.findViewById(getMessageTextViewId());
    }

    protected abstract int getMessageTextViewId();
}
