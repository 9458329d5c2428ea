/*
 * Handles server push messages about tickets for a fragment that may be bound to one ticket
 * (mTicket) or to none. handlePushNotification filters each push against mTicket, cancels its
 * system notification and opens a dialog that is tracked in mDisplayingDialog. When some of those
 * dialogs are dismissed, the hosting activity may be finished with a result intent. A closed
 * ticket that has a feedback URL is rebroadcast app-wide when this instance is detached, and
 * instances between onResume and onPause receive it. Later resumes recheck the ticket through
 * DataBaseManager, and a closed or reassigned ticket is fed back through handlePushNotification as
 * a built push.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.activities.main_activity.MainActivity;
import com.talsatra.baseclient.dialogs.PushDialogFactory;
import com.talsatra.baseclient.utils.fcm.NotificationsHelper;
import com.talsatra.baseclient.utils.fcm.PushedClosedTicket;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.baseclient.utils.fcm.TicketListUpdatedPush;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

/**
 * Subclasses react through the empty protected hooks (onTicketReassigned, onTicketListUpdated,
 * onTicketReloaded and others) and can turn push handling off with shouldHandlePushMessages.
 */
public abstract class NotificationHandleBaseFragment extends ConnectivityListenerFragment
{
    private static final String LOG_TAG = NotificationHandleBaseFragment.class.getSimpleName();


    /**
     * TICKET_KEY and the broadcast extra hold the same string but go into different containers, a
     * saved-state Bundle and a broadcast Intent, so they never collide.
     */
    private static final String TICKET_KEY = "TICKET";
    private static final String CLOSED_TICKET_BROADCAST_ACTION = "CLOSE_TICKET";
    private static final String CLOSED_TICKET_BROADCAST_EXTRA_TICKET = "TICKET";

    /**
     * This filter is used for the receiver registered in onResume; it must match the action that
     * showTicketClosedDialog broadcasts.
     */
    public static IntentFilter getTicketCloseIntentFilter()
    {
        return new IntentFilter(CLOSED_TICKET_BROADCAST_ACTION);
    }

    /**
     * When true, onResume skips the ticket status check; no code in this class assigns it.
     */
    protected boolean mIsClosing;
    /**
     * Null means the fragment shows no single ticket, and many push branches act differently in
     * that case. It survives recreation through onSaveInstanceState and onCreate.
     */
    protected Ticket mTicket;

    @Override
    protected void initFragmentEventListener(@NonNull Activity activity)
    {
        super.initFragmentEventListener(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A Bundle exists only when the fragment is recreated, so a fresh fragment keeps whatever
        // mTicket was set before onCreate.
        if(savedInstanceState != null)
        {
            mTicket = (Ticket) savedInstanceState.getSerializable(TICKET_KEY);
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A plain dismiss, not dismissDisplayingDialogQuietly, so any dismiss listener still runs
        // here and may finish the activity.
        if (mDisplayingDialog != null && mDisplayingDialog.isShowing())
        {
            mDisplayingDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TICKET_KEY, mTicket);
    }

    /**
     * Handles a message pushed from the server.
     * @param ticket pushed object containing pushed updates
     * @return true if push should not be handled by anyone else (stopping execution) ,
     *          false if push is being held and execution should keep  going.
     */
    public boolean handlePushNotification(PushedTicket ticket)
    {
        Log.d(LOG_TAG, "handlePushNotification: " + ticket);
        // The result stays false on every early return, so the push passes on to other handlers;
        // only a branch that reaches the end of the switch returns true.
        boolean result = false;

        if(!shouldHandlePushMessages())
        {

            return false;
        }


        int ticketId = ticket.getTicketId();

        // Example with mTicket id 7: TICKET_CLOSED for id 9 returns false, while for id 7, or when
        // mTicket is null, it is consumed. BRAINSTORM_ENDED is the reverse and is handled only
        // when mTicket is null.
        switch (ticket.getPushType())
        {
            case OTHER_ACQUIRED_TICKET:

                if(mTicket != null && ticketId == mTicket.getTicketId())
                {
                    showTicketAcquiredByOtherDialog(ticket);
                }
                else
                {
                    return result;
                }

                break;
            case ACQUIRED_MY_TICKET:
            // These three types only clear the notification for the current ticket and show no
            // dialog.
            case TICKET_REASSINGED:
            case TICKET_CHANGE_OWNER:
                if(mTicket != null && ticketId == mTicket.getTicketId())
                {
                    NotificationsHelper.cancelNotification(ticketId);
                }
                else
                {
                    return result;
                }

                break;
            case BRAINSTORM_ENDED:

                if(mTicket == null)
                {
                    NotificationsHelper.cancelNotification(ticketId);
                    showBrainstormEndedDialog(ticket);
                }
                else
                {
                    return result;
                }

                break;
            case TICKET_CLOSED:

                if(mTicket != null && ticketId != mTicket.getTicketId())
                {
                    return result;
                }

                NotificationsHelper.cancelNotification(ticketId);
                // The cast requires every TICKET_CLOSED push to be a PushedClosedTicket; any other
                // PushedTicket here throws ClassCastException.
                showTicketClosedDialog((PushedClosedTicket) ticket, false);

                break;
            case TICKET_REOPENED:

                if(mTicket != null && ticketId != mTicket.getTicketId())
                {
                    return result;
                }

                NotificationsHelper.cancelNotification(ticketId);
                showTicketReopenedDialog(ticket);

                break;
            case TICKET_REMOVED:

                if(mTicket != null && ticketId != mTicket.getTicketId())
                {
                    return result;
                }

                NotificationsHelper.cancelNotification(ticketId);
                // No dialog is opened here; the reaction is left to the onTicketReassigned hook.
                onTicketReassigned(ticket);

                break;
            case TICKET_LIST_UPDATED:

                // With no current ticket every list update is passed on; otherwise it is passed on
                // only if the updated list contains mTicket's id.
                if(mTicket == null || ((TicketListUpdatedPush)ticket).isTicketInUpdatedList(mTicket.getTicketId()))
                {
                    onTicketListUpdated((TicketListUpdatedPush) ticket);
                }
                else
                {
                    return result;
                }

                break;
            case TICKET_ABANDONED:

                if(mTicket != null && ticketId != mTicket.getTicketId())
                {
                    return result;
                }

                NotificationsHelper.cancelNotification(ticketId);
                showTicketWasDeniedByAllDialog(ticket);

                break;
            default:
                return result;
        }

        result = true;
        return result;
    }

    protected void onTicketReassigned(PushedTicket ticket)
    {

    }

    protected void onTicketListUpdated(TicketListUpdatedPush push)
    {

    }

    /**
     * Returning false makes handlePushNotification pass every push on untouched.
     */
    protected boolean shouldHandlePushMessages()
    {
        return true;
    }

    /**
     * The first onResume after creation skips checkTicketStatus; each later resume runs it.
     */
    private boolean mIsFirstResume = true;
    protected Dialog mDisplayingDialog;
    /**
     * Set together with mDisplayingDialog in displayDialog, so isDialogOfTypeCurrentlyDisplaying
     * can tell which push opened the dialog on screen.
     */
    private PushObject.PushTypes mDisplayingDialogType;

    /**
     * Receives the broadcast that a detached instance sends from showTicketClosedDialog and shows
     * the feedback dialog in this instance.
     */
    private BroadcastReceiver mTicketCloseBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showTicketClosedWithFeedbackDialog((PushedClosedTicket) intent.getSerializableExtra(CLOSED_TICKET_BROADCAST_EXTRA_TICKET));
        }
    };

    protected void onTicketDeactivatedNotificationReceived()
    {

    }

    protected boolean isDialogCurrentlyDisplaying()
    {
        return mDisplayingDialog != null && mDisplayingDialog.isShowing();
    }

    protected boolean isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes type)
    {
        return isDialogCurrentlyDisplaying() && mDisplayingDialogType == type;
    }

    /**
     * Requires mDisplayingDialog to be non-null. The listener is removed before dismissing, so
     * close or reopen logic attached through getDialogDismissListener does not run.
     */
    protected void dismissDisplayingDialogQuietly()
    {
        mDisplayingDialog.setOnDismissListener(null);
        mDisplayingDialog.dismiss();
    }

    /**
     * Entry point outside the push flow; isOtherFragment is true, so a ticket without a feedback
     * URL shows nothing.
     */
    protected void showTicketClosedDialog(Ticket ticket, String ticketFeedbackUrl)
    {
        PushedClosedTicket pushedTicket = new PushedClosedTicket(ticket, ticketFeedbackUrl);
        showTicketClosedDialog(pushedTicket, true);
    }

    /**
     * When added: no feedback URL shows the simple closed dialog only for a push to this fragment,
     * closing it if a ticket is bound; a feedback URL shows the feedback dialog. When detached,
     * only a feedback URL together with isOtherFragment leads to a broadcast; every other case
     * does nothing.
     */
    protected void showTicketClosedDialog(PushedClosedTicket ticket, boolean isOtherFragment)
    {
        if(isAdded())
        {
            // The hook runs before any dialog is replaced or shown.
            onTicketDeactivatedNotificationReceived();

            dismissDialogForDisplayingTicketClosedDialog();

            if (!ticket.hasFeedbackUrl())
            {
                if(!isOtherFragment)
                {
                    showDialog(PushObject.PushTypes.TICKET_CLOSED, ticket, mTicket != null);
                }
            }
            else
            {
                showTicketClosedWithFeedbackDialog(ticket);
            }
        }
        else if(ticket.hasFeedbackUrl())
        {
            if (isOtherFragment)
            {
                Intent intent = new Intent(CLOSED_TICKET_BROADCAST_ACTION);
                intent.putExtra(CLOSED_TICKET_BROADCAST_EXTRA_TICKET, ticket);
                // The application context is used because this fragment is not added and may have
                // no activity.
                BaseTalsaTraApplication.getContext().sendBroadcast(intent);
            }
        }
    }

    private void showBrainstormEndedDialog(PushedTicket pushedTicket)
    {
        if(pushedTicket == null)
        {
            return;
        }

        // Without an attached activity, getActivity() would give the factory no activity to build
        // the dialog.
        if(!isAdded())
        {
            return;
        }

        // This dialog is shown through displayDialog. It is tracked in mDisplayingDialog, so
        // onStop and onDestroyView dismiss it.
        displayDialog(PushObject.PushTypes.BRAINSTORM_ENDED, PushDialogFactory.createBrainstormEndedPushMessageDialog(getActivity(),
                PushedTicket.getTicketTypeNameFromPushed(pushedTicket), pushedTicket.getTicketId(),
                dialogInterface -> {}));
    }

    private void dismissDialogForDisplayingTicketClosedDialog()
    {
        // Replaces the current dialog when this fragment is bound to a ticket or is showing a
        // reopened notice, so the closed dialog takes its place without running the old dismiss
        // listener.
        if(mDisplayingDialog != null && (mTicket != null || isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes.TICKET_REOPENED)))
        {
            dismissDisplayingDialogQuietly();
        }
    }

    private void displayTicketClosedForm(PushedClosedTicket pushedTicket)
    {

    }

    private void showTicketClosedWithFeedbackDialog(PushedClosedTicket pushedTicket)
    {
        if(pushedTicket == null)
        {
            return;
        }

        dismissDialogForDisplayingTicketClosedDialog();

        Dialog dialog;

        // The mandatory variant gives its listener straight to the factory; the optional variant
        // adds a dismiss listener that notifies the fragment only when the closed ticket is the
        // one it shows.
        if(pushedTicket.isFeedbackMandatory())
        {
            dialog = PushDialogFactory.createTicketClosedPushMessageDialogAndForceFeedback(getActivity(),
                    PushedTicket.getTicketTypeNameFromPushed(pushedTicket), pushedTicket.getTicketId(),
                    dialogInterface -> {
                        displayTicketClosedForm(pushedTicket);
                    });
        }
        else
        {
            dialog = PushDialogFactory.createTicketClosedPushMessageWithFeedback(getActivity(),
                    PushedTicket.getTicketTypeNameFromPushed(pushedTicket), pushedTicket.getTicketId(),
                    () -> displayTicketClosedForm(pushedTicket));

            dialog.setOnDismissListener(dialogInterface -> {
                if(shouldCloseOnTicketClosedFormDisplay(pushedTicket.getTicketId()))
                {
                    onTicketClosedNonMandatoryDialogDismissed();
                }
            });
        }

        displayDialog(PushObject.PushTypes.TICKET_CLOSED, dialog);
    }

    /**
     * shouldPushBeHandledByMainActivity finishes a BasePushActivity host with the closed-ticket
     * result; under MainActivity it returns true and does nothing more.
     */
    protected void onTicketClosedNonMandatoryDialogDismissed()
    {
        if(shouldPushBeHandledByMainActivity(BasePushActivity.createTicketClosedResultIntent(mTicket, null)))
        {
            if(isAdded())
            {

            }
        }
    }

    /**
     * True only while added and bound to the ticket with the given id.
     */
    protected boolean shouldCloseOnTicketClosedFormDisplay(int ticketId)
    {
        return isAdded() && mTicket != null && mTicket.getTicketId() == ticketId;
    }

    protected void showTicketReopenedDialog(PushedTicket pushedTicket)
    {
        if(!isAdded())
        {
            return;
        }

        // A reopen notice replaces a closed notice, without running the closed dialog's close
        // logic.
        if(isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes.TICKET_CLOSED))
        {
            dismissDisplayingDialogQuietly();
        }

        // Both flags follow mTicket, so with a bound ticket the fragment is closed and, on
        // dismissal, takes the reopen path instead of the closing path.
        showDialog(PushObject.PushTypes.TICKET_REOPENED, pushedTicket, mTicket != null, mTicket != null);
    }

    protected void showTicketWasDeniedByAllDialog(PushedTicket pushedTicket)
    {
        if(!isAdded())
        {
            return;
        }

        showDialog(PushObject.PushTypes.TICKET_ABANDONED, pushedTicket, false);
    }

    protected void showTicketAcquiredByOtherDialog(PushedTicket pushedTicket)
    {
        if(!isAdded())
        {
            return;
        }

        // Any dialog on screen, whatever its type, gives way to this one.
        if(isDialogCurrentlyDisplaying())
        {
            dismissDisplayingDialogQuietly();
        }

        showDialog(PushObject.PushTypes.OTHER_ACQUIRED_TICKET, pushedTicket, mTicket != null);
    }

    /**
     * Shorthand for the non-reopen case; dismissal then goes through onTicketClosingByPush.
     */
    private Dialog showDialog(@NonNull PushObject.PushTypes pushType, @NonNull PushedTicket pushedTicket, boolean shouldCloseFragmentAfterDialog)
    {
        return showDialog(pushType, pushedTicket, shouldCloseFragmentAfterDialog, false);
    }

    /**
     * The close hook runs when the dialog is shown, not when it is dismissed. A type without a
     * case here, such as ACQUIRED_MY_TICKET, leaves the dialog null, shows nothing and returns
     * null.
     */
    protected Dialog showDialog(@NonNull PushObject.PushTypes pushType, @NonNull PushedTicket pushedTicket, boolean shouldCloseFragmentAfterDialog, boolean reopened)
    {
        int ticketId = pushedTicket.getTicketId();

        Dialog dialog = null;
        DialogInterface.OnDismissListener dismissListener = getDialogDismissListener(pushType, pushedTicket, shouldCloseFragmentAfterDialog, reopened);

        switch (pushType)
        {
            case OTHER_ACQUIRED_TICKET:
                dialog = PushDialogFactory.createTicketAcquiredByOtherPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            case TICKET_REOPENED:
                dialog = PushDialogFactory.createTicketReopenedPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            case TICKET_CLOSED:
                dialog = PushDialogFactory.createSimpleTicketClosedPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            case BRAINSTORM_ENDED:
                dialog = PushDialogFactory.createBrainstormEndedPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            case TICKET_REMOVED:
                dialog = PushDialogFactory.createTicketReassignedToOtherPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            case TICKET_ABANDONED:
                dialog = PushDialogFactory.createTicketWasDeniedByAllPushMessageDialog(getActivity(), PushedTicket.getTicketTypeNameFromPushed(pushedTicket), ticketId, dismissListener);
                break;
            default:
                break;
        }

        if(dialog != null)
        {
            if(shouldCloseFragmentAfterDialog)
            {
                onFragmentCloseCommandReceivedByPush();
            }
            displayDialog(pushType, dialog);
        }

        return dialog;
    }

    /**
     * Example: TICKET_CLOSED with shouldCloseFragmentAfterDialog true and reopened false calls
     * onTicketClosingByPush when the dialog is dismissed. If the activity has already gone,
     * nothing happens.
     */
    protected DialogInterface.OnDismissListener getDialogDismissListener(PushObject.PushTypes pushType, @NonNull PushedTicket pushedTicket, boolean shouldCloseFragmentAfterDialog, boolean reopened)
    {
        return dialogInterface ->
        {
            if(shouldCloseFragmentAfterDialog && getActivity() != null)
            {
                if (!reopened)
                {
                    onTicketClosingByPush(pushType, pushedTicket.getTicketId());
                }
                else
                {
                    if(mTicket != null)
                    {
                        onTicketReopenByPush();
                    }
                }
            }
        };
    }

    /**
     * The previous dialog is only replaced, not dismissed, so callers dismiss it first when it
     * must go.
     */
    private void displayDialog(PushObject.PushTypes pushType, Dialog dialog)
    {
        mDisplayingDialogType = pushType;
        mDisplayingDialog = dialog;
        mDisplayingDialog.show();
    }

    /**
     * TICKET_CLOSED sends a closed-ticket result and deletes the ticket's unsent messages; any
     * other type asks the bottom activity to close.
     */
    private void onTicketClosingByPush(PushObject.PushTypes pushType, int ticketId)
    {
        Intent data;

        if(pushType == PushObject.PushTypes.TICKET_CLOSED)
        {
            data = BasePushActivity.createTicketClosedResultIntent(mTicket, null);
        }
        else
        {
            data = BasePushActivity.createBottomActivityShouldBeClosedIntent();
        }

        // The return value is ignored; the call matters because it finishes a BasePushActivity
        // host.
        shouldPushBeHandledByMainActivity(data);

        if(pushType == PushObject.PushTypes.TICKET_CLOSED)
        {
            DataBaseManager.getInstance().removeAllTicketUnsentMessages(ticketId);
        }
    }

    /**
     * Under MainActivity it returns true and leaves handling to it. Under BasePushActivity it sets
     * the result, finishes and returns false. Any other host, or none, only returns false.
     */
    protected boolean shouldPushBeHandledByMainActivity(Intent data)
    {
        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity)
        {
            return true;
        }
        else if(activity instanceof BasePushActivity)
        {
            BasePushActivity pushActivity = (BasePushActivity) activity;
            pushActivity.setResultAndFinish(data);
        }

        return false;
    }

    protected void onFragmentCloseCommandReceivedByPush()
    {

    }

    protected void onTicketReopenByPush()
    {
        // Requires a non-null mTicket; the dismiss listener checks this. The ticket is reloaded
        // from the database before the result intent is built.
        mTicket = DataBaseManager.getInstance().getTicketByTicketId(mTicket.getTicketId());
        Intent result = BasePushActivity.createTicketClosedResultIntent(mTicket, null);

        shouldPushBeHandledByMainActivity(result);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The not-exported flag limits this receiver to broadcasts from inside the app; ContextCompat
        // applies it on every API level.
        ContextCompat.registerReceiver(BaseTalsaTraApplication.getContext(), mTicketCloseBroadcastReceiver, getTicketCloseIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Runs only when the fragment is bound to a ticket that is not already closing.
        if(mTicket != null && !mIsClosing)
        {
            if(mIsFirstResume)
            {
                mIsFirstResume = false;
            }
            else
            {
                checkTicketStatus();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reach this receiver only while
        // the fragment is resumed.
        BaseTalsaTraApplication.getContext().unregisterReceiver(mTicketCloseBroadcastReceiver);
    }

    private void checkTicketStatus()
    {
        Log.d(LOG_TAG, "checkTicketStatus() ");
        // The callbacks feed back into this class. A live ticket replaces mTicket and hands both
        // versions to onTicketReloaded. A closed ticket becomes a TICKET_CLOSED push, and a
        // reassigned ticket a TICKET_REMOVED push; each push carries mTicket's own id, so
        // handlePushNotification accepts it.
        DataBaseManager.getInstance().getUpdatedTicketStatus(mTicket, new DataBaseManager.TicketStatusCallback() {
            @Override
            public void onTicketAlive(Ticket ticket) {
                Log.d(LOG_TAG, "checkTicketStatus().onTicketAlive() ");
                Ticket previousTicket = mTicket;
                mTicket = ticket;

                onTicketReloaded(previousTicket, mTicket);
            }

            @Override
            public void onTicketClosed() {
                Log.d(LOG_TAG, "checkTicketStatus().showTicketClosedDialog() ");

                PushedClosedTicket pushedTicket = new PushedClosedTicket(PushObject.PushTypes.TICKET_CLOSED, mTicket.getTicketId());
                handlePushNotification(pushedTicket);
            }

            @Override
            public void onTicketReassigned() {
                if(mTicket != null)
                {
                    Log.d(LOG_TAG, "checkTicketStatus().onTicketReassigned() ");
                    PushedTicket pushedTicket = new PushedTicket(PushObject.PushTypes.TICKET_REMOVED, mTicket.getTicketId());
                    handlePushNotification(pushedTicket);
                }
            }
        });
    }

    protected void onTicketReloaded(Ticket previousTicket, Ticket currentTicket)
    {

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dismissed quietly so that tearing down the view does not run close or reopen listeners.
        if(mDisplayingDialog != null && mDisplayingDialog.isShowing())
        {
            dismissDisplayingDialogQuietly();
        }
    }

    protected boolean verifyTicketIsStillActive()
    {
        // Without a bound ticket there is nothing to invalidate, so the result is true.
        return mTicket == null || DataBaseManager.getInstance().isTicketActive(mTicket.getTicketId());
    }

    /**
     * Returns null when the host is not a MainActivity or the fragment is detached.
     */
    protected MainActivity getMainActivity()
    {
        FragmentActivity activity = getActivity();
        MainActivity mainActivity = null;

        if(activity instanceof MainActivity)
        {
            mainActivity = (MainActivity) activity;
        }

        return mainActivity;
    }
}
