/*
 * Shows a list of string maps as text rows, each row reading the "Email" entry of its map into
 * popup_email_txt. getItem returns null and getItemId returns 0 for every position, so row content
 * is reachable only through the views. The list is held by reference, so edits made by the caller
 * show after the adapter is refreshed.
 */
package com.renvevex.lime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvevex.lime.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailListAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> mEmailList;
    private Context mContext;

    public EmailListAdapter(Context context, ArrayList<HashMap<String, String>> emailList) {
        mContext = context;
        mEmailList = emailList;
    }

    @Override
    public int getCount() {
        return mEmailList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and does not reuse convertView.
        View popupTextRowView = inflater.inflate(R.layout.popup_text_layout, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.emailText = (TextView) popupTextRowView.findViewById(R.id.popup_email_txt);
        viewHolder.emailText.setText(mEmailList.get(position).get("Email"));
        return popupTextRowView;
    }

    private static class ViewHolder {
        TextView emailText;
    }
}
