/*
 * Lists the user's incoming contact requests and keeps the list and its empty-state message in
 * step with event-bus events. onCreate builds the adapter, shows or hides the no-requests text,
 * attaches the list, clears the contact-request notification and applies system-bar insets.
 * Subscribed handlers reload the adapter when an incoming request is added, when an incoming
 * update arrives while the list is empty, and on removal. Removal also dismisses the progress
 * dialog opened by showProgressDialog and closes the screen once the current user has no incoming
 * requests left. The inherited user-refresh handler is overridden to do nothing.
 */
package com.renvevex.lime.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renvevex.lime.Constants;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.ContactRequestAdapter;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;
import com.renvevex.lime.hlsdk.models.Direction;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class ContactRequestActivity extends ClientActivity {

    private ContactRequestAdapter mDataAdapter;

    private TextView mNoContactRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_request_activity);

        this.setupBasicActionBar(R.string.CONTACT_REQUEST_STRING);

        this.mDataAdapter = new ContactRequestAdapter(this);

        this.mNoContactRequest = findViewById(R.id.txt_no_contact_request);
        // Runs right after the adapter is built, so the message reflects whatever count the new
        // adapter reports before the list is attached.
        this.refreshContactRequestMsg();

        ListView contactList = findViewById(R.id.contactRequestList);

        contactList.setAdapter(this.mDataAdapter);
        // Tells the ListView its data is invalid so it redraws from the adapter.
        mDataAdapter.notifyDataSetInvalidated();

        NotificationManager notificationManager
                = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Opening this screen removes the pending contact-request notification, since the requests
        // are now on screen.
        notificationManager.cancel(Constants.CONTACT_REQUEST_NOTIFICATION_ID);

        ViewExtensionsKt.setupSystemBarsInsets(
                findViewById(R.id.toolbar_actionbar_contact_request),
                findViewById(R.id.contactRequestList)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showProgressDialog(int resId) {
        // The "progressDialog" tag must match the tag onContactRequestRemoved looks up, or the
        // dialog stays open after a removal.
        progressDialog(resId, "progressDialog");
    }

    @Subscribe
    public void onIncomingContactRequestsUpdated(ContactRequestsUpdatedEvent event) {
        Timber.d("onIncomingContactRequestsUpdated %s", event.getDirection());
        // Refills only while the list is empty, so rows already shown are not reloaded. The empty
        // message is refreshed after the refill.
        if (event.getDirection() == Direction.INCOMING && mDataAdapter.getCount() == 0) {
            mDataAdapter.updateData();
            refreshContactRequestMsg();
        }
    }

    private void refreshContactRequestMsg() {
        // A count of zero or less shows the no-requests text, and any positive count hides it.
        if(this.mDataAdapter.getCount() <= 0)
            mNoContactRequest.setVisibility(View.VISIBLE);
        else
            mNoContactRequest.setVisibility(View.GONE);
    }

    @Subscribe
    public void onContactRequestAdded(ContactRequestAddedEvent event) {
        // Only INCOMING additions reload the list. OUTGOING ones are just logged, and any other
        // direction falls through with no action.
        switch(event.getDirection()) {
            case OUTGOING:
                Timber.v("onOutgoingContactRequestAdded");
                break;
            case INCOMING:
                reload();
                break;
        }
    }

    @Subscribe
    public void onContactRequestRemoved(ContactRequestRemovedEvent event) {
        Timber.v("ContactRequest Removed %s", event.getContactRequest().getId());
        // findFragmentByTag returns null when no progress dialog is showing, so the dismiss is
        // skipped in that case.
        DialogFragment dialogFragment = ((DialogFragment)getSupportFragmentManager().findFragmentByTag("progressDialog"));
        if(dialogFragment != null){
            dialogFragment.dismiss();
        }
        reload();
        // Checked after the reload. When the current user's incoming list is empty, for example
        // after the last request was handled, the screen closes.
        if(HLClient.INSTANCE.getCurrentUser().getIncomingContactRequests().size() == 0)
            finish();
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
        // Intentionally ignored on this screen
    }

    /**
     * Unlike the incoming-update handler, this refill runs regardless of the current count, and
     * the empty message follows the new count.
     */
    private void reload() {
        this.mDataAdapter.updateData();
        refreshContactRequestMsg();
    }
}
