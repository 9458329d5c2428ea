/*
 * Routes ticket push notifications to dialogs, for a fragment that may be showing one ticket
 * (`mTicket`). `handlePushNotification` checks each push type against `mTicket`, cancels the
 * system notification and calls a `show...Dialog` method. Those methods build dialogs through
 * `PushDialogFactory` and hand them to `displayDialog`, which records the single current dialog
 * and its type so later pushes can replace or dismiss it. Dismiss listeners then either leave the
 * work to `MainActivity` or finish a `BasePushActivity` with a result intent. A receiver
 * registered in `onResume` and removed in `onPause` lets a closed-with-feedback event reach a
 * fragment that is attached when the sender was not. Every resume after the first also rechecks
 * `mTicket` in the database.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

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
import com.velrora.permissions.fragments.BaseFragment;

public abstract class NotificationHandleBaseFragmentAdapted extends BaseFragment {

    private static final String LOG_TAG = NotificationHandleBaseFragmentAdapted.class.getSimpleName();
    private static final String TICKET_KEY = "TICKET";
    /**
     * Receives the closed-ticket broadcast sent by `showTicketClosedDialog` when that fragment was
     * detached, and shows the feedback dialog here. It only fires between `onResume` and
     * `onPause`, while it is registered.
     */
    private BroadcastReceiver mTicketCloseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushedClosedTicket ticket = (PushedClosedTicket) intent.getSerializableExtra(CLOSED_TICKET_BROADCAST_EXTRA_TICKET);
            showTicketClosedWithFeedbackDialog(ticket);
        }
    };
    /**
     * Makes the first resume after creation skip `checkTicketStatus`; only later resumes query the
     * database.
     */
    private boolean mIsFirstResume = true;
    private static final String CLOSED_TICKET_BROADCAST_ACTION = "CLOSE_TICKET";
    private static final String CLOSED_TICKET_BROADCAST_EXTRA_TICKET = "TICKET";
    /**
     * Null means no ticket is open. Most push branches then accept a push for any ticket id.
     */
    protected Ticket mTicket;
    /**
     * Set together with `mDisplayingDialogType` only in `displayDialog`. Dialogs shown in other
     * ways, such as the brainstorm one, are not tracked here.
     */
    protected Dialog mDisplayingDialog;
    private PushObject.PushTypes mDisplayingDialogType;
    /**
     * Only read in `onResume`: while true, the status recheck is skipped.
     */
    protected boolean mIsClosing;

    /**
     * The same filter `onResume` registers with, so any other receiver of this action matches it.
     */
    public static IntentFilter getTicketCloseIntentFilter() {
        return new IntentFilter(CLOSED_TICKET_BROADCAST_ACTION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the ticket stored under `TICKET_KEY` by `onSaveInstanceState`.
        if (savedInstanceState != null) {
            mTicket = (Ticket) savedInstanceState.getSerializable(TICKET_KEY);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses with its listener still attached, so close or reload callbacks may run.
        // `onDestroyView` dismisses quietly instead.
        if ((mDisplayingDialog != null) && mDisplayingDialog.isShowing())
            mDisplayingDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TICKET_KEY, mTicket);
    }

    /**
     * Returns true when the push was consumed here and false to let the caller handle it. Example:
     * with `mTicket` id 7, a `TICKET_CLOSED` push for 9 returns false. The same push for 7, or
     * with no open ticket, cancels notification 7, shows the closed dialog and returns true.
     */
    public boolean handlePushNotification(PushedTicket pushedTicket) {
        Log.d(LOG_TAG, "handlePushNotification: " + pushedTicket);
        if (!shouldHandlePushMessages()) return false;

        boolean handled = true;

        int pushedTicketId = pushedTicket.getTicketId();
        PushObject.PushTypes type = pushedTicket.getPushType();
        switch (type) {
            // Brainstorm endings are handled only when no ticket is open.
            case BRAINSTORM_ENDED:
                if (mTicket == null) {
                    NotificationsHelper.cancelNotification(pushedTicketId);
                    showBrainstormEndedDialog(pushedTicket);
                } else handled = false;
                break;

            // Ownership changes to the open ticket only clear the notification; no dialog is
            // shown.
            case ACQUIRED_MY_TICKET:
            case TICKET_CHANGE_OWNER:
            case TICKET_REASSINGED:
                if ((mTicket != null) && (pushedTicketId == mTicket.getTicketId())) {

                    NotificationsHelper.cancelNotification(pushedTicketId);
                } else handled = false;

                break;

            // This case and the next three share one rule: handled when no ticket is open or the
            // ids match.
            case TICKET_CLOSED:

                if ((mTicket != null) && (pushedTicketId != mTicket.getTicketId())) {
                    handled = false;
                    break;
                }
                NotificationsHelper.cancelNotification(pushedTicketId);
                showTicketClosedDialog((PushedClosedTicket) pushedTicket, false);
                break;


            // Unlike the cases around it, this one needs an open matching ticket and leaves the
            // notification in place.
            case OTHER_ACQUIRED_TICKET:
                if ((mTicket != null) && (pushedTicketId == mTicket.getTicketId()))
                    showTicketAcquiredByOtherDialog(pushedTicket);
                else handled = false;
                break;
            case TICKET_ABANDONED:
                if ((mTicket != null) && (pushedTicketId != mTicket.getTicketId())) {
                    handled = false;
                    break;
                }
                NotificationsHelper.cancelNotification(pushedTicketId);
                showTicketWasDeniedByAllDialog(pushedTicket);
                break;
            case TICKET_REOPENED:
                if ((mTicket != null) && (pushedTicketId != mTicket.getTicketId())) {
                    handled = false;
                    break;
                }
                NotificationsHelper.cancelNotification(pushedTicketId);
                showTicketReopenedDialog(pushedTicket);
                break;

            case TICKET_REMOVED:
                if ((mTicket != null) && (pushedTicketId != mTicket.getTicketId())) {
                    handled = false;
                    break;
                }
                NotificationsHelper.cancelNotification(pushedTicketId);
                onTicketReassigned(pushedTicket);
                break;

            case TICKET_LIST_UPDATED:
                // Handled when no ticket is open or the open ticket's id is in the pushed list.
                if ((mTicket == null) || ((TicketListUpdatedPush) pushedTicket).isTicketInUpdatedList(mTicket.getTicketId())) {
                    onTicketListUpdated((TicketListUpdatedPush) pushedTicket);
                } else handled = false;
                break;

            default:
                handled = false;
        }
        return handled;
    }

    protected void onTicketListUpdated(TicketListUpdatedPush pushedTicket) {

    }

    protected boolean isDialogCurrentlyDisplaying() {
        return (mDisplayingDialog != null) && mDisplayingDialog.isShowing();
    }

    protected boolean isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes pushType) {
        return isDialogCurrentlyDisplaying() && (mDisplayingDialogType == pushType);
    }

    /**
     * Removes the listener before dismissing, so no close or reopen flow runs. It dereferences
     * `mDisplayingDialog`, so callers check it for null first.
     */
    protected void dismissDisplayingDialogQuietly() {
        mDisplayingDialog.setOnDismissListener(null);
        mDisplayingDialog.dismiss();
    }

    protected void showTicketClosedDialog(Ticket ticket, String userName) {
        // Passes `shouldBroadCastOnly` true. If the ticket has a feedback URL, the feedback dialog
        // is shown or broadcast. Otherwise no dialog appears, although the deactivation hook and
        // the dismissal still run when attached.
        showTicketClosedDialog(new PushedClosedTicket(ticket, userName), true);
    }

    protected void showTicketClosedDialog(PushedClosedTicket ticket, boolean shouldBroadCastOnly) {

        // When detached, it can only broadcast, and only for a feedback-URL ticket in
        // broadcast-only mode. An attached fragment's receiver then shows the dialog.
        if (!isAdded()) {
            if (ticket.hasFeedbackUrl() && shouldBroadCastOnly) {
                Intent intent = new Intent(CLOSED_TICKET_BROADCAST_ACTION);
                intent.putExtra(CLOSED_TICKET_BROADCAST_EXTRA_TICKET, ticket);
                BaseTalsaTraApplication.getContext().sendBroadcast(intent);
            }
            return;
        }


        onTicketDeactivatedNotificationReceived();

        dismissDialogForDisplayingTicketClosedDialog();

        // Without a feedback URL, the simple closed dialog appears only for real pushes. It closes
        // the screen on dismissal when a ticket is open.
        if (!ticket.hasFeedbackUrl()) {
            if (!shouldBroadCastOnly)
                showDialog(PushObject.PushTypes.TICKET_CLOSED, ticket, mTicket != null);
        } else showTicketClosedWithFeedbackDialog(ticket);
    }

    protected void onTicketDeactivatedNotificationReceived() {

    }

    /**
     * Shown directly rather than through `displayDialog`, so it is not tracked and its dismiss
     * listener does nothing.
     */
    private void showBrainstormEndedDialog(PushedTicket ticket) {
        if (ticket == null) return;

        if (!isAdded()) return;

        Dialog dialog = PushDialogFactory.createBrainstormEndedPushMessageDialog(getActivity(),
                PushedTicket.getTicketTypeNameFromPushed(ticket), ticket.getTicketId(), dialog1 -> {
        });
        dialog.show();
    }

    private void dismissDialogForDisplayingTicketClosedDialog() {
        // Replaces the current dialog only while a ticket is open or a reopened dialog is showing.
        if ((mDisplayingDialog != null) && ((mTicket != null) || isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes.TICKET_REOPENED)))
            dismissDisplayingDialogQuietly();
    }

    private void showTicketClosedWithFeedbackDialog(final PushedClosedTicket ticket) {
        if (ticket == null) return;

        dismissDialogForDisplayingTicketClosedDialog();

        Dialog dialog;
        // Mandatory feedback passes `displayTicketClosedForm` as the callback. The optional
        // variant gets it as an action, plus a dismiss listener that closes the screen only when
        // the closed ticket is the open one.
        if (ticket.isFeedbackMandatory()) {
            dialog = PushDialogFactory.createTicketClosedPushMessageDialogAndForceFeedback(getActivity(),
                    PushedTicket.getTicketTypeNameFromPushed(ticket), ticket.getTicketId(), dialogInterface -> displayTicketClosedForm(ticket));
        } else {
            dialog = PushDialogFactory.createTicketClosedPushMessageWithFeedback(getActivity(),
                    PushedTicket.getTicketTypeNameFromPushed(ticket), ticket.getTicketId(), () -> displayTicketClosedForm(ticket));
            dialog.setOnDismissListener(dialogInterface -> {
//                On click and on back button pressed
                if (shouldCloseOnTicketClosedFormDisplay(ticket.getTicketId()))
                    onTicketClosedNonMandatoryDialogDismissed();
            });
        }
        displayDialog(PushObject.PushTypes.TICKET_CLOSED, dialog);
    }

    protected void onTicketClosedNonMandatoryDialogDismissed() {

        // Finishes a hosting `BasePushActivity` with a ticket-closed result that carries no
        // closed-ticket details. Under `MainActivity` no action follows here.
        if (shouldPushBeHandledByMainActivity(BasePushActivity.createTicketClosedResultIntent(mTicket, null)))
            isAdded();
    }

    private void displayTicketClosedForm(PushedClosedTicket ticket) {
        // Unlike the plain dismissal, the result intent also carries the pushed closed ticket.
        shouldPushBeHandledByMainActivity(BasePushActivity.createTicketClosedResultIntent(mTicket, ticket));
    }

    protected boolean shouldCloseOnTicketClosedFormDisplay(int ticketId) {
        // True only when attached and the given id matches the open ticket.
        return isAdded() && (mTicket != null) && (mTicket.getTicketId() == ticketId);
    }

    protected void showTicketReopenedDialog(PushedTicket ticket) {
        if (!isAdded()) return;

        // A reopen replaces a showing closed dialog quietly, so that dialog's close flow does not
        // run.
        if (isDialogOfTypeCurrentlyDisplaying(PushObject.PushTypes.TICKET_CLOSED))
            dismissDisplayingDialogQuietly();

        // `shouldClose` and `shouldReload` are both true when a ticket is open, so dismissal
        // reloads it through `onTicketReopenByPush`.
        showDialog(PushObject.PushTypes.TICKET_REOPENED, ticket, mTicket != null, mTicket != null);
    }

    protected void showTicketWasDeniedByAllDialog(PushedTicket ticket) {
        if (!isAdded()) return;

        // `shouldClose` is false, so an abandoned ticket never closes the screen.
        showDialog(PushObject.PushTypes.TICKET_ABANDONED, ticket, false);
    }

    protected void showTicketAcquiredByOtherDialog(PushedTicket ticket) {
        if (!isAdded()) return;

        // Replaces whatever dialog is showing, of any type, without its listener.
        if (isDialogCurrentlyDisplaying())
            dismissDisplayingDialogQuietly();

        showDialog(PushObject.PushTypes.OTHER_ACQUIRED_TICKET, ticket, mTicket != null);
    }

    protected void onTicketReassigned(PushedTicket ticket) {

    }

    protected void onTicketReloaded(Ticket oldTicket, Ticket newTicket) {

    }

    protected boolean verifyTicketIsStillActive() {
        // No open ticket counts as active.
        if (mTicket == null) return true;

        return DataBaseManager.getInstance().isTicketActive(mTicket.getTicketId());
    }

    private Dialog showDialog(PushObject.PushTypes pushType, PushedTicket ticket, boolean shouldClose) {
        return showDialog(pushType, ticket, shouldClose, false);
    }

    /**
     * Builds the factory dialog for the push type. A type with no case here leaves the result
     * null: nothing is shown and no close hook runs.
     */
    protected Dialog showDialog(PushObject.PushTypes pushType, PushedTicket ticket, boolean shouldClose, boolean shouldReload) {
        Dialog displayingDialog = null;
        int ticketId = ticket.getTicketId();

        DialogInterface.OnDismissListener listener = getDialogDismissListener(pushType, ticket, shouldClose, shouldReload);

        switch (pushType) {
            case TICKET_CLOSED:
                displayingDialog = PushDialogFactory.createSimpleTicketClosedPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket),
                        ticketId, listener);
                break;
            case OTHER_ACQUIRED_TICKET:
                displayingDialog = PushDialogFactory.createTicketAcquiredByOtherPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket), ticketId, listener);
                break;
            case TICKET_REMOVED:
                displayingDialog = PushDialogFactory.createTicketReassignedToOtherPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket), ticketId, listener);
                break;
            case TICKET_REOPENED:
                displayingDialog = PushDialogFactory.createTicketReopenedPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket), ticketId, listener);
                break;
            case BRAINSTORM_ENDED:
                displayingDialog = PushDialogFactory.createBrainstormEndedPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket), ticketId, listener);
                break;
            case TICKET_ABANDONED:
                displayingDialog = PushDialogFactory.createTicketWasDeniedByAllPushMessageDialog(getActivity(),
                        PushedTicket.getTicketTypeNameFromPushed(ticket), ticketId, listener);
                break;
        }

        if (displayingDialog != null) {
            // The close hook runs before the dialog shows. The actual result or finish happens
            // later, in the dismiss listener.
            if (shouldClose)
                onFragmentCloseCommandReceivedByPush();

            displayDialog(pushType, displayingDialog);
        }
        return displayingDialog;
    }

    protected void onFragmentCloseCommandReceivedByPush() {

    }

    protected DialogInterface.OnDismissListener getDialogDismissListener(PushObject.PushTypes pushType, PushedTicket ticket, boolean shouldClose, boolean shouldReload) {
        return dialogInterface -> {
            // Runs only when `shouldClose` is set and an activity is still attached. Without
            // reload it closes through `onTicketClosingByPush`; with reload it needs an open
            // ticket.
            if ((shouldClose && (getActivity() != null)))
                if (!shouldReload)
                    onTicketClosingByPush(pushType, ticket.getTicketId());
                else if (mTicket != null)
                    onTicketReopenByPush();
        };
    }

    private void displayDialog(PushObject.PushTypes pushType, Dialog displayingDialog) {
        // Records the type and dialog before showing, so checks made while it shows see this
        // dialog.
        mDisplayingDialogType = pushType;
        mDisplayingDialog = displayingDialog;
        displayingDialog.show();
    }

    private void onTicketClosingByPush(PushObject.PushTypes pushType, int ticketId) {
        Intent intent;

        // A closed ticket reports a closed result; any other type asks the bottom activity to
        // close.
        if (pushType == PushObject.PushTypes.TICKET_CLOSED)
            intent = BasePushActivity.createTicketClosedResultIntent(mTicket, null);
        else intent = BasePushActivity.createBottomActivityShouldBeClosedIntent();

        shouldPushBeHandledByMainActivity(intent);
        // Unsent messages are removed only for closed tickets, after the intent has been
        // dispatched.
        if (pushType == PushObject.PushTypes.TICKET_CLOSED)
            DataBaseManager.getInstance().removeAllTicketUnsentMessages(ticketId);
    }

    /**
     * Returns true under `MainActivity` without doing anything, leaving the handling to the
     * caller. Under a `BasePushActivity` it sets the result, finishes and returns false. Any other
     * or null activity gets false and no action.
     */
    protected boolean shouldPushBeHandledByMainActivity(Intent intent) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) return true;

        if (activity instanceof BasePushActivity)
            ((BasePushActivity) activity).setResultAndFinish(intent);
        return false;
    }

    /**
     * Subclasses return false to make `handlePushNotification` ignore all pushes.
     */
    protected boolean shouldHandlePushMessages() {
        return true;
    }

    protected void onTicketReopenByPush() {
        // Requires a non-null `mTicket`. It reloads the ticket by id, then reports it back as a
        // closed result.
        mTicket = DataBaseManager.getInstance().getTicketByTicketId(mTicket.getTicketId());
        shouldPushBeHandledByMainActivity(BasePushActivity.createTicketClosedResultIntent(mTicket, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 33 the export flag can be passed. `RECEIVER_NOT_EXPORTED` keeps the receiver to
        // this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BaseTalsaTraApplication.getContext().registerReceiver(mTicketCloseBroadcastReceiver, getTicketCloseIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            BaseTalsaTraApplication.getContext().registerReceiver(mTicketCloseBroadcastReceiver, getTicketCloseIntentFilter());
        }
        // Skipped when no ticket is open or the screen is closing. The first pass only clears
        // `mIsFirstResume`.
        if ((mTicket != null) && !mIsClosing) {
            if (mIsFirstResume) mIsFirstResume = false;
            else checkTicketStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in `onResume`, so the receiver is never left registered
        // while paused.
        BaseTalsaTraApplication.getContext().unregisterReceiver(mTicketCloseBroadcastReceiver);
    }

    private void checkTicketStatus() {

        Log.d(LOG_TAG, "checkTicketStatus() ");
        // Three outcomes. Alive swaps in the fresh ticket and calls `onTicketReloaded`. Reassigned
        // and closed build synthetic pushes for `mTicket`'s id and send them through
        // `handlePushNotification`, so they follow the same matching rules as real pushes.
        DataBaseManager.getInstance().getUpdatedTicketStatus(mTicket, new DataBaseManager.TicketStatusCallback() {
            @Override
            public void onTicketAlive(Ticket ticket) {
                Log.d(LOG_TAG, "checkTicketStatus().onTicketAlive() ");
                Ticket oldTicket = mTicket;
                mTicket = ticket;
                onTicketReloaded(oldTicket, mTicket);
            }

            @Override
            public void onTicketReassigned() {
                if (mTicket != null) {
                    Log.d(LOG_TAG, "checkTicketStatus().onTicketReassigned() ");
                    handlePushNotification(new PushedTicket(PushObject.PushTypes.TICKET_REMOVED, mTicket.getTicketId()));
                }
            }

            @Override
            public void onTicketClosed() {
                Log.d(LOG_TAG, "checkTicketStatus().showTicketClosedDialog() ");
                // The synthetic push arrives with `shouldBroadCastOnly` false, so a ticket without
                // a feedback URL still gets the simple closed dialog.
                handlePushNotification(new PushedClosedTicket(PushObject.PushTypes.TICKET_CLOSED, mTicket.getTicketId()));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed quietly so no close or reload flow runs while the view is being destroyed.
        if ((mDisplayingDialog != null) && mDisplayingDialog.isShowing())
            dismissDisplayingDialogQuietly();
    }
}
