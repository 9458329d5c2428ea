package com.talsatra.baseclient.managers.pushes;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.bus.events.user.PushEvent;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.utils.Log;

/**
 * Reacts to a push that arrives while the app is in the foreground by acting on ticket dialog
 * fragments in the activity given as context. The Builder collects the context and the PushEvent,
 * create copies the push type and ticket out of the event, and handlePushEvent then dispatches on
 * the type. Dialogs are looked up by a tag built from the pushed ticket id, so a removal only hits
 * a fragment added under that same tag.
 */
public class ForegroundPushHandlerManager {

    private static final String TAG = "ForegroundPushHandlerManager";
    private static final String NEW_TICKET_DIALOG_TAG = "newTicketDialog";

    private Context mContext;
    private final Ticket mTicket;
    private PushEvent mPushEvent;
    private PushObject.PushTypes mPushType;

    /**
     * setPush must be called before create, since a missing event makes getPushType throw here. A
     * null context is only logged, and the handlers that cast it to AppCompatActivity would then
     * throw.
     */
    private ForegroundPushHandlerManager(Builder builder) {
        mPushEvent = builder.mPushEvent;
        mPushType = builder.mPushEvent.getPushType();
        mTicket = builder.mPushEvent.getTicket();
        mContext = builder.mContext;
        if (mContext == null){
            Log.e(TAG,"ForegroundPushHandlerManager activity illegal argument (null)");
        }
    }

    public void handlePushEvent(){
        // Push types without a case are ignored; closing, removal and end of brainstorm all
        // dismiss the dialog for the ticket.
        switch (mPushType){

            case TICKET_OPENED:
                handleNewTicketEvent(false);
                break;
            case OTHER_ACQUIRED_TICKET:
                handleOtherAcquiredTicketEvent();
                break;
            case VIEWER_INVITED:
                handleNewTicketEvent(true);
                break;
            case TICKET_CLOSED:
            case TICKET_REMOVED:
            case BRAINSTORM_ENDED:
                dismissOpenedDialogForTicket();
                break;
        }
    }

    private void handleNewTicketEvent(boolean isView) {
        // With no ticket in the event nothing is done beyond logging.
        if (mTicket == null) {
            Log.e(TAG, "handleNewTicketEvent(), mTicket = null");
        }else {

            FragmentManager fragmentManager = (((AppCompatActivity)mContext)).getSupportFragmentManager();
            fragmentManager.beginTransaction().addToBackStack(null);
        }
    }

    private void handleOtherAcquiredTicketEvent() {
        Log.d(TAG,"handleOtherAcquiredTicketEvent()");

        // The context is cast without a check, so this path requires an AppCompatActivity; when no
        // fragment has the tag there is nothing to remove.
        FragmentManager fragmentManager = (((AppCompatActivity)mContext)).getSupportFragmentManager();
        Fragment incomingTicketFragment = fragmentManager.findFragmentByTag(getIncomingDialogTag());
        if(incomingTicketFragment != null) {
            fragmentManager.beginTransaction().remove(incomingTicketFragment).commit();
            Log.d(TAG, "dismissed IncomingDialogFragment");
        }
    }



    private String getIncomingDialogTag() {
        // For a ticket id of 42 this yields "newTicketDialog#42"; the push object must be a
        // PushedTicket, otherwise the cast throws.
        return NEW_TICKET_DIALOG_TAG + "#" + ((PushedTicket) mPushEvent.getPushObject()).getTicketId();
    }


    private void dismissOpenedDialogForTicket() {
        // Unlike the acquired-ticket path, a context that is not an AppCompatActivity is skipped
        // here instead of causing a failure.
        if (mContext instanceof AppCompatActivity){
            FragmentManager fragmentManager = (((AppCompatActivity)mContext)).getSupportFragmentManager();
            Fragment incomingTicketFragment = fragmentManager.findFragmentByTag(getIncomingDialogTag());
            if (incomingTicketFragment != null) {
                fragmentManager.beginTransaction().remove(incomingTicketFragment).commit();
            }
        }
    }


    public static class Builder {
        private PushEvent mPushEvent;
        private Context mContext;

        /**
         * setContext can replace this context later; create passes on whichever value was set
         * last.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder setPush(PushEvent pushEvent) {
            mPushEvent = pushEvent;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public ForegroundPushHandlerManager create() {
            return new ForegroundPushHandlerManager(this);
        }
    }
}
