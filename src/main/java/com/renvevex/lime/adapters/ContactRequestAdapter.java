/*
 * Lists the current user's incoming contact requests, one freshly inflated row per request showing
 * name, email, avatar, and accept and decline buttons. updateData copies the values of HLClient's
 * incoming request map into the adapter's list and refreshes the view; the constructor runs it
 * once. A button tap shows a progress dialog on the hosting activity and sends the accept or
 * reject action through HLClient. The list is not changed by a tap, so rows update only when
 * updateData runs again. The context must be a ContactRequestActivity, since both click handlers
 * cast it.
 */
package com.renvevex.lime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.ContactRequestActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.misc.PictureManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Contact Request adapter
 */
public class ContactRequestAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Row order is whatever order the request map's values() iteration gives.
     */
    private ArrayList<ContactRequest> mContactRequestArray = new ArrayList<>();

    public ContactRequestAdapter(Context context) {
        this.mContext = context;
        updateData();
    }

    /**
     * The list is kept by reference and no refresh is sent. A later updateData will clear and
     * refill the caller's list object.
     */
    public void setContactRequestArray(ArrayList<ContactRequest> contactRequestArray) {
        mContactRequestArray = contactRequestArray;
    }

    public void updateData() {
        // With no current user, the existing rows stay and no refresh is sent.
        if (HLClient.INSTANCE.getCurrentUser() != null) {
            mContactRequestArray.clear();
            Map<String, ContactRequest> contactRequestMap = HLClient.INSTANCE.getCurrentUser().getIncomingContactRequests();
            mContactRequestArray.addAll(contactRequestMap.values());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mContactRequestArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactRequestArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a given request's id changes when the list is refilled
        // in a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactRequest contactRequest = mContactRequestArray.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row.
        View contactRequestRowView = inflater.inflate(R.layout.contact_request_row, parent, false);
        TextView contactReqName = (TextView) contactRequestRowView.findViewById(R.id.contactReqName);
        TextView contactReqEmail = (TextView) contactRequestRowView.findViewById(R.id.contactReqEmail);
        FrameLayout contactReqAcceptBtn = (FrameLayout) contactRequestRowView.findViewById(R.id.contactReqAcceptImg);
        FrameLayout contactReqDeclineBtn = (FrameLayout) contactRequestRowView.findViewById(R.id.contactReqDeclineImg);
        contactReqName.setText(contactRequest.getName());
        contactReqEmail.setText(contactRequest.getEmail());
        AppCompatImageView contactAvatarView = (AppCompatImageView) contactRequestRowView.findViewById(R.id.contactReq_avatarImage);
        final PictureManager pictureManager = PictureManager.getInstance();
        // The PictureManager singleton loads the avatar from its URL into the row's image view.
        pictureManager.loadImageIntoView(contactRequest.getAvatarUrl(), contactAvatarView);
        contactReqAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                ((ContactRequestActivity)mContext).showProgressDialog(R.string.ACCEPTING_REQUEST);
                // Only the request id and the action are sent; the row stays until the data is
                // reloaded.
                HLClient.INSTANCE.updateContactRequest(contactRequest.getId(), ContactRequestAction.ACCEPT);
            }
        });

        contactReqDeclineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContactRequestActivity)mContext).showProgressDialog(R.string.DECLINE_REQUEST);
                HLClient.INSTANCE.updateContactRequest(contactRequest.getId(), ContactRequestAction.REJECT);
            }
        });
        return contactRequestRowView;
    }
}
