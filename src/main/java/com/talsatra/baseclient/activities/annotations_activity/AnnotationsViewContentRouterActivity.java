/*
 * Host screen that reads a route code from the launch intent and shows one matching content
 * fragment in a single container through a navigation manager. onCreate finishes at once when
 * there are no extras or no route; otherwise loadContentFragment picks a helper that pulls the
 * extras it needs and calls the manager. While the screen is started, a broadcast receiver takes
 * ticket pushes and passes them to the current fragment if that fragment handles notifications.
 * Permission results, back presses and activity results are routed to the permissions dispatcher
 * or the current fragment, and static helpers build the launch intents.
 */
package com.talsatra.baseclient.activities.annotations_activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.activities.main_activity.fragments.base.NotificationHandleBaseFragment;
import com.talsatra.baseclient.managers.pushes.PushHandler;
import com.talsatra.baseclient.receivers.PushedTicketBroadcastReceiver;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.quickBlox.messages.BaseChatMessageSendRequest;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.velrora.permissions.IPermissionProxy;

import java.util.ArrayList;

public class AnnotationsViewContentRouterActivity extends ToolbarActivity implements IFragmentActivity {

    private static final String LOG_TAG = "AnnotationsViewContentRouterActivity";

    public static final String EXTRA_ROUTE = "extra_route";
    public static final String EXTRA_TICKET = "extra_ticket";
    public static final String EXTRA_TICKET_DETAIL_MODE = "extra_ticket_detail_mode";
    public static final String EXTRA_PDF_URL = "extra_pdf_url";
    public static final String EXTRA_PDF_TITLE = "extra_pdf_title";
    public static final String EXTRA_FEEDBACK_URL = "extra_feedback_url";
    public static final String EXTRA_SELECTED_MEDIA = "extra_selected_media";
    public static final String EXTRA_SELECTED_PROCEDURES = "extra_selected_procedures";
    public static final String EXTRA_REQUEST_BATCH = "extra_request_batch";
    public static final String EXTRA_TICKET_ID = "extra_ticket_id";
    public static final String EXTRA_TICKET_TASK = "extra_ticket_task";
    public static final String EXTRA_TICKET_ASSET = "extra_ticket_asset";
    public static final String EXTRA_IS_FROM_TICKET = "extra_is_from_ticket";
    public static final String EXTRA_IS_REPLACE_YOURSELF = "extra_is_replace_yourself";


    // add expert to memo
    public static final String RESULT_CHOSEN_MEMO_EXPERT_TO_INVITE = "RESULT_SELECTED_MEMO_EXPERT";

    public static final String RESULT_SELECTED_TICKET_TASK_STEP = "RESULT_SELECTED_TICKET_TASK_STEP";

    public static final String RESULT_IS_URGENT_REQUEST = "RESULT_URGENT_REQUEST";

    private RouterFragmentNavigationManager mFragmentNavigationManager;

    /**
     * Values for EXTRA_ROUTE. Only codes with a case in loadContentFragment open a fragment; any
     * other value leaves the container empty.
     */
    public static final int ROUTE_TICKET_DETAILS = 1;
    public static final int ROUTE_CLOSE_TICKET = 2;
    public static final int ROUTE_CLOSE_TICKET_FORM = 3;
    public static final int ROUTE_OPEN_PDF = 4;
    public static final int ROUTE_SHARE_MEDIA = 5;
    public static final int ROUTE_REASSIGN_TICKET = 6;
    public static final int ROUTE_ADD_EXPERT_TO_MEMO = 7;
    public static final int ROUTE_SELECT_EXPERT_TO_SHARE_MEMO = 8;
    public static final int ROUTE_TICKET_TASK_STEPS_LIST = 9;
    public static final int ROUTE_TICKET_TASK_DETAILS = 10;
    public static final int ROUTE_ATTACH_KNOWLEDGE = 11;
    public static final int ROUTE_ASSET_KNOWLEDGE = 12;
    public static final int ROUTE_SHARE_PROCEDURE_EXISTING_TICKET = 13;
    public static final int ROUTE_SHARE_MEDIA_EXISTING_TICKET = 14;

    public static final String RESULT_SELECTED_EXPERT_TO_SHARE_MEMO = "RESULT_SELECTED_EXPERT_TO_SHARE_MEMO";

    /**
     * -1 means no route, and it is also the default read in onCreate, so a missing EXTRA_ROUTE key
     * finishes the screen.
     */
    private int mRoute = -1;

    /**
     * Tracks registration so the receiver is registered once per start and unregistered only when
     * it is registered; unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean mRegisteredTicketPushBroadcastReceiver;

    private TicketsBroadcastReceiver mTicketPushBroadcastReceiver = new TicketsBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        // Created before the extras checks because every route helper works through this manager.
        mFragmentNavigationManager =
                new RouterFragmentNavigationManager(getSupportFragmentManager(), R.id.fragments_container, this);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        mRoute = extras.getInt(EXTRA_ROUTE, -1);

        if (mRoute == -1) {
            finish();
            return;
        }
        loadContentFragment();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the shown fragment gets the same
        // chance to intercept it as the system back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadContentFragment() {
        switch (mRoute) {
            case ROUTE_TICKET_TASK_STEPS_LIST:
                openTicketTaskStepsList();
                break;
            case ROUTE_TICKET_TASK_DETAILS:
                openTicketTaskDetails();
                break;
            case ROUTE_ATTACH_KNOWLEDGE:
                openAttachKnowledgeToTicket();
                break;
            case ROUTE_OPEN_PDF:
                openPdf();
                break;
            case ROUTE_SHARE_MEDIA:
                openSharedMedia();
                break;
            case ROUTE_SHARE_PROCEDURE_EXISTING_TICKET:
                openExistingTicketListToShareProcedure();
                break;
            case ROUTE_SHARE_MEDIA_EXISTING_TICKET:
                openExistingTicketListToShareMedia();
                break;

        }
    }

    private void openExistingTicketListToShareMedia() {
        // Proceeds only when the media key exists. A missing EXTRA_TICKET_ID makes the ticket to
        // exclude 0.
        if (okayToExtractFromIntent(EXTRA_SELECTED_MEDIA)) {
            BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch requestBatch =
                    (BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch) getIntent().getSerializableExtra(EXTRA_SELECTED_MEDIA);
            int excludeTicketId = getIntent().getIntExtra(EXTRA_TICKET_ID, 0);
            mFragmentNavigationManager.onSendMessageToForward(excludeTicketId, requestBatch);
        }
    }

    private void openExistingTicketListToShareProcedure() {
        if (okayToExtractFromIntent(EXTRA_SELECTED_PROCEDURES)) {
            // Raw list: the element type is not checked here and is passed on unchanged.
            ArrayList procedures =
                    getIntent().getParcelableArrayListExtra(EXTRA_SELECTED_PROCEDURES);

            mFragmentNavigationManager.onSelectTicketToShareProcedure(procedures);
        }
    }

    /**
     * Returns true only when the intent, its extras and every given key exist. A key holding null
     * still counts as present, so callers check the values themselves. With no keys given, the
     * result is true whenever extras exist.
     */
    private boolean okayToExtractFromIntent(String... extrasKeys) {
        if (getIntent() == null) {
            return false;
        }

        if (getIntent().getExtras() == null) {
            return false;
        }
        for (String extraKey : extrasKeys) {
            if (!getIntent().getExtras().containsKey(extraKey)) {
                return false;
            }
        }
        return true;
    }

    private void openTicketTaskStepsList() {
        // getParcelableExtra gives null when the key is missing, and that null goes straight to
        // the manager.
        TicketTask ticketTask = getIntent().getParcelableExtra(EXTRA_TICKET_TASK);
        mFragmentNavigationManager.openTicketTaskStepsList(ticketTask);
    }

    private void openTicketTaskDetails() {
        TicketTask ticketTask = getIntent().getParcelableExtra(EXTRA_TICKET_TASK);
        mFragmentNavigationManager.openTicketTaskDetails(ticketTask);
    }

    private void openAttachKnowledgeToTicket() {
        mFragmentNavigationManager.onAttachKnowledgeItemsClicked(null);
    }

    private void openSharedMedia() {
        // The ticket id stays 0 when the key is absent. When the key is present but holds 0, the
        // method returns without opening anything.
        boolean isFromExistingTicket = okayToExtractFromIntent(EXTRA_TICKET_ID);
        int ticketId = 0;
        if (isFromExistingTicket) {
            ticketId = getIntent().getIntExtra(EXTRA_TICKET_ID, 0);
            if (ticketId == 0) return;
        }

        BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch requestBatch = null;
        // The batch stays null when its key is absent. A key that is present with a null value
        // stops the method before any fragment opens.
        boolean hasRequestBatch = okayToExtractFromIntent(EXTRA_REQUEST_BATCH);
        if (hasRequestBatch) {
            requestBatch = (BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch) getIntent().getSerializableExtra(EXTRA_REQUEST_BATCH);
            if (requestBatch == null) return;
        }

        mFragmentNavigationManager.onSendMessageToForward(ticketId, requestBatch);
    }

    private void openPdf() {
        // Both keys are required; for example, a URL without a title opens no PDF.
        boolean hasPdfInfo = okayToExtractFromIntent(EXTRA_PDF_URL, EXTRA_PDF_TITLE);
        if (hasPdfInfo) {
            String url = getIntent().getStringExtra(EXTRA_PDF_URL);
            String title = getIntent().getStringExtra(EXTRA_PDF_TITLE);
            mFragmentNavigationManager.openPdf(title, url);
        }

    }

    @Override
    public void clearService() {

    }

    @Override
    public AbsFragmentNavigationManager getFragmentNavigationManager() {
        return mFragmentNavigationManager;
    }


    /**
     * Reached through the dispatcher's permission check in onPermissionRequested, and reports the
     * grant back through onPermissionGranted.
     */
    public void askForLocationPermission() {
        onPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    void onLocationPermissionDenied() {
        // The toast is shown only when onPermissionDenied returns false.
        if (!onPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Toaster.showShort(R.string.permission_denied_error);
        }
    }

    public void askForCameraPermission() {
        onPermissionGranted(Manifest.permission.CAMERA);
    }

    void onCapturePermissionDenied() {
        // Same pattern as the location case, but with a camera-specific message.
        if (!onPermissionDenied(Manifest.permission.CAMERA)) {
            Toaster.showShort(R.string.camera_permission_denied);
        }
    }

    public void askForExternalStoragePermission() {
        onPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void onExternalStoragePermissionDenied() {
        if (!onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toaster.showShort(R.string.permission_denied_error);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the grant results back onto the ask and denied methods of this
        // screen.
        AnnotationsViewContentRouterActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPermissionRequested(String permissionKey, IPermissionProxy.ICallback callback) {
        super.onPermissionRequested(permissionKey, callback);
        // The callback is recorded before the dispatcher runs its permission check for the
        // requested key.
        monitorRequestedPermission(permissionKey, callback);
        switch (permissionKey) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                AnnotationsViewContentRouterActivityPermissionsDispatcher.askForLocationPermissionWithPermissionCheck(this);
                break;
            case Manifest.permission.CAMERA:
                AnnotationsViewContentRouterActivityPermissionsDispatcher.askForCameraPermissionWithPermissionCheck(this);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                break;
        }
    }

    public void deliverTicketTaskStepSelectedResult(TicketTaskStep ticketTaskStep) {
        // Returns the chosen step under RESULT_SELECTED_TICKET_TASK_STEP and closes this screen,
        // so the caller reads it in its own onActivityResult.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_SELECTED_TICKET_TASK_STEP, ticketTaskStep));
        finish();
    }

    @Override
    public void onFinishByDialog() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is also passed to the shown fragment; nothing is forwarded when the container
        // is empty.
        Fragment currentFragment = getFragmentNavigationManager().getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the first chance. When it returns true it has handled
        // the press, and the default back behaviour is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragments_container);

        if (fragment instanceof IOnBackPressedListener) {
            if (!((IOnBackPressedListener) fragment).onBackPressed()) {
                handleBackPress();
            }
        } else {
            handleBackPress();
        }
    }

    private void handleBackPress() {
        // Runs the platform back behaviour, which pops the fragment back stack or finishes the
        // screen.
        super.onBackPressed();
    }

    //region BROADCAST RECEIVER
    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, matching the unregister in onStop.
        if (!mRegisteredTicketPushBroadcastReceiver) {
            // On Android 13 and later the export flag is passed; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps away from this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mTicketPushBroadcastReceiver, PushHandler.getIntentFilter(), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mTicketPushBroadcastReceiver, PushHandler.getIntentFilter());
            }
            mRegisteredTicketPushBroadcastReceiver = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRegisteredTicketPushBroadcastReceiver) {
            unregisterReceiver(mTicketPushBroadcastReceiver);
            mRegisteredTicketPushBroadcastReceiver = false;
        }
    }

    private class TicketsBroadcastReceiver extends PushedTicketBroadcastReceiver {

        @Override
        protected boolean handlePush(PushedTicket pushedTicket) {
            Log.d(LOG_TAG, "handlePush(), ticketId: " + pushedTicket.getTicketId() + " pushType: " + pushedTicket.getPushType().toString());

            // Returns the fragment's answer, or false when the current fragment is not a
            // NotificationHandleBaseFragment.
            Fragment currentFragment = mFragmentNavigationManager.getCurrentFragment();
            if (currentFragment instanceof NotificationHandleBaseFragment) {
                return ((NotificationHandleBaseFragment) currentFragment).handlePushNotification(pushedTicket);
            }
            return false;
        }
    }
    //endregion

    public static void startForAssetKnowledge(Context context, KnowledgeAssetEntityDB asset) {
        // Starts the screen with the asset under EXTRA_TICKET_ASSET and route
        // ROUTE_ASSET_KNOWLEDGE.
        context.startActivity(new Intent(context, AnnotationsViewContentRouterActivity.class)
                .putExtra(EXTRA_ROUTE, ROUTE_ASSET_KNOWLEDGE)
                .putExtra(EXTRA_TICKET_ASSET, asset));
    }

    public static Intent createIntentForKnowledgeSelect(Context context) {
        Intent intent = new Intent(context, AnnotationsViewContentRouterActivity.class);
        intent.putExtra(EXTRA_ROUTE, ROUTE_ATTACH_KNOWLEDGE);
        // Sets the ticket id to -1, although the attach route reads no extras itself and passes
        // null to the manager.
        intent.putExtra(EXTRA_TICKET_ID, -1);
        return intent;
    }
}
