/*
 * Shows one of three fragments picked by an integer mode: the camera scanner (1), a result display
 * for the scanned text (2), or a display of a chat message's title and body (3). The launch
 * settings come from intent extras on a fresh start or from the saved bundle after recreation, and
 * onSaveInstanceState writes back the same keys. In scan mode, lifecycle, permission and key
 * events are passed on to the scanner fragment's capture manager and view. A finished scan is
 * optionally rewritten by a parser and handed to the scanner fragment. Approval then either
 * returns the text to the caller or switches to mode 2.
 */
package com.talsatra.baseclient.activities.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.QRReaderDisplayFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.QRScannerFragment;
import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.talsatra.baseclient.utils.qr.FBCaptureManager;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.QRChatMessage;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;

import java.io.Serializable;

/**
 * Implementing IQRScanCallback lets the scanner side report a finished scan (onQRScanFinished) and
 * its approval (onQRScanApproved) back to this activity.
 */
public class QRActivity extends BasePushActivity implements FBCaptureManager.IQRScanCallback {

    private static final String TAG = QRActivity.class.getSimpleName();

    /**
     * These keys are used both for the launch intent extras and for the saved-instance bundle, so
     * both restore paths read the same names.
     */
    private static final String ACTIVITY_MODE = "ACTIVITY_MODE";
    private static final String TICKET_OBJECT = "TICKET_OBJECT";
    private static final String CHAT_MESSAGE = "CHAT_MESSAGE";
    private static final String RETURN_VALUE_MODE = "RETURN_VALUE_MODE";
    /**
     * Used by start whenever returnValue is true; callers match it in their onActivityResult.
     */
    public static final int REQUEST_CODE = 1024;
    private static final String DATA_CONTENT = "DATA_CONTENT";
    private static final String SCAN_PARSER = "SCAN_PARSER";
    private static final String NO_EDIT = "NO_EDIT";
    /**
     * Public key under which finishWithResult places mDataContent in the result intent.
     */
    public static final String SCAN_RESULT = "scan_result";

    /**
     * Set when the scan fragment is created or found again after recreation; stays null in modes 2
     * and 3.
     */
    private QRScannerFragment mQRScannerFragment;
    /**
     * 1 = scan, 2 = result, 3 = observe; onQRScanApproved moves it from 1 to 2.
     */
    private int mActivityMode;
    private QRChatMessage mChatMessage;
    /**
     * Scanned text after the optional parser; shown by the result fragment and returned to the
     * caller.
     */
    private String mDataContent;
    private boolean mReturnValue;
    private Ticket mTicket;
    /**
     * Optional; when null the raw scanned contents are kept unchanged.
     */
    private QRScanResultParser mResultParser;
    private boolean mNoEditMode;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);

        // After recreation the fragment manager restores the existing fragment itself, so no
        // transaction is run here; only the field references are rebuilt.
        if(savedInstanceState != null){
            mActivityMode = savedInstanceState.getInt(ACTIVITY_MODE);
            mTicket = (Ticket)savedInstanceState.getSerializable(TICKET_OBJECT);
            mChatMessage = (QRChatMessage)savedInstanceState.getSerializable(CHAT_MESSAGE);
            mDataContent = savedInstanceState.getString(DATA_CONTENT, "");
            mReturnValue = savedInstanceState.getBoolean(RETURN_VALUE_MODE);
            mNoEditMode = savedInstanceState.getBoolean(NO_EDIT);
            mResultParser = (QRScanResultParser) savedInstanceState.getSerializable(SCAN_PARSER);

            // Re-binding the restored scanner fragment keeps the lifecycle forwarding below
            // working after a rotation.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof QRScannerFragment) {
                mQRScannerFragment = (QRScannerFragment) fragment;
            }
        }
        else {
            setContentView(R.layout.activity_qr);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mActivityMode = extras.getInt(ACTIVITY_MODE);
                mTicket = (Ticket) extras.getSerializable(TICKET_OBJECT);
                mChatMessage = (QRChatMessage) extras.getSerializable(CHAT_MESSAGE);
                // Missing booleans default to false, meaning no result is returned and editing is
                // allowed.
                mReturnValue = extras.getBoolean(RETURN_VALUE_MODE, false);
                mNoEditMode = extras.getBoolean(NO_EDIT, false);
                mResultParser = (QRScanResultParser) extras.getSerializable(SCAN_PARSER);
            }

            // Runs only on a fresh start, so recreation never stacks a second fragment in the
            // container.
            setFragmentAccordingToMode();
        }
        // Runs after mActivityMode is known, because the toolbar layout depends on the mode.
        initToolbar();

        ViewExtensionsKt.setupSystemBarsInsets(findViewById(R.id.app_bar_layout), findViewById(R.id.fragment_container));
    }

    private void setFragmentAccordingToMode() {
        // Modes: 1 = scan, 2 = result, 3 = observe
        switch (mActivityMode) {
            // Mode 1 adds into the empty container; modes 2 and 3 replace, which also removes the
            // scanner when approval switches to mode 2.
            case 1:
                // Create a new Fragment
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, createScanFragment())
                        .commitAllowingStateLoss();
                break;
            case 2:
                // Result mode places the container below an opaque toolbar before the result
                // fragment is shown.
                adjustToolbar();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, createResultFragment())
                        .commitAllowingStateLoss();
                break;
            case 3:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, createObserveFragment())
                        .commitAllowingStateLoss();

        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.barcode_toolbar);

        // Only landscape scanning overlays the preview under a transparent toolbar; other cases
        // keep the layout's own constraints.
        int orientation = getResources().getConfiguration().orientation;
        if (mActivityMode == 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustToolbar();
        }
        setSupportActionBar(mToolbar);
    }

    private void adjustToolbar() {
        // Copies the current constraints, clears only the container's top anchor, reconnects it by
        // mode and applies the set back, so all other constraints stay unchanged.
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.main_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.clear(R.id.fragment_container, ConstraintSet.TOP);
        if (mActivityMode == 1) {
            // In scan mode the container starts at the parent's top, so the transparent toolbar
            // floats over the camera preview.
            constraintSet.connect(R.id.fragment_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.transparent)));
        } else if (mActivityMode == 2) {
            // In result mode the container starts under the toolbar, which gets a solid black
            // background.
            constraintSet.connect(R.id.fragment_container, ConstraintSet.TOP, R.id.barcode_toolbar, ConstraintSet.BOTTOM);
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.black)));

        }
        constraintSet.applyTo(layout);
    }

    private Fragment createResultFragment() {
        // Passes a null title, the scanned text and the launch-time return-value flag.
        return QRReaderDisplayFragment.newInstance(mTicket, null, mDataContent, true, mReturnValue);
    }

    private Fragment createScanFragment() {
        // The scanner gets the ticket id and the launch intent, and the reference is kept for
        // event forwarding.
        mQRScannerFragment = (QRScannerFragment) QRScannerFragment.newInstance(TicketUtils.getTicketId(mTicket), getIntent());
        return mQRScannerFragment;
    }

    private Fragment createObserveFragment() {
        // Mode 3 requires the CHAT_MESSAGE extra to be a QRChatMessage, since its title and
        // message fill the display.
        return QRReaderDisplayFragment.newInstance(mTicket, mChatMessage.getTitle(), mChatMessage.getMessage(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The capture manager's resume, pause, destroy, state and permission hooks are called only
        // in scan mode with a scanner fragment present.
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            mQRScannerFragment.getCapture().onResume();
        }
        // Applied on every resume, so the status bar is black again after returning to this
        // screen.
        ClientAndroidUtils.setStatusBarColorResId(this, R.color.black);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            mQRScannerFragment.getCapture().onPause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            mQRScannerFragment.getCapture().onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ACTIVITY_MODE, mActivityMode);
        outState.putSerializable(TICKET_OBJECT, mTicket);
        outState.putSerializable(CHAT_MESSAGE, mChatMessage);
        outState.putString(DATA_CONTENT, mDataContent);
        outState.putSerializable(SCAN_PARSER, mResultParser);
        outState.putBoolean(RETURN_VALUE_MODE, mReturnValue);
        outState.putBoolean(NO_EDIT, mNoEditMode);

        // The capture manager writes its own state into the same bundle, after the activity's
        // keys.
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            mQRScannerFragment.getCapture().onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            mQRScannerFragment.getCapture().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mActivityMode == 1 && mQRScannerFragment!=null) {
            // The scanner view handles the key first; if it does not consume it, the default
            // activity handling runs.
            return mQRScannerFragment.getBarcodeScannerView().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onQRScanFinished(Intent data) {
        IntentResult result = null;
        // With null data nothing is parsed and the method ends without changing any state.
        if (data != null) {
            result = IntentIntegrator.parseActivityResult(Activity.RESULT_OK, data);
        }
        if (result != null) {
            // Null contents mean nothing was read; this is only logged, and the scanner keeps its
            // current state.
            if (result.getContents() == null) {
                Log.d(TAG, "onActivityResult: REQUEST_QR_SCAN - result.getContents() == null");
            } else {
                Log.d(TAG, "onQRScanFinished = result.getContents() = " + result.getContents());

                mDataContent = result.getContents();
                if(mResultParser != null) {
                    // On InvalidCodeException the message is toasted, the text is cleared and the
                    // method returns, so the fragment never receives a result.
                    try {
                        mDataContent = mResultParser.parse(mDataContent);
                    } catch (QRScanResultParser.InvalidCodeException e) {
                        Toaster.show(e.getMessage());
                        mDataContent = null;
                        return;
                    }
                }
                // The fragment shows the text; approval then arrives through onQRScanApproved.
                mQRScannerFragment.setReadResult(mDataContent);
            }
        }
    }

    @Override
    public void onQRScanApproved() {
        // In no-edit mode the parsed text goes straight back to the caller, with no result screen.
        if(mNoEditMode){
            finishWithResult();
            return;
        }

        // Otherwise mode 2 replaces the scanner with the result view; the mode is saved, so a
        // rotation keeps that view.
        mActivityMode = 2;
        setFragmentAccordingToMode();
    }

    private void finishWithResult() {
        // The caller reads the text under SCAN_RESULT in onActivityResult with REQUEST_CODE.
        setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, mDataContent));
        finish();
    }

    /**
     * Each shorter overload fills the missing arguments with null or false and calls the
     * eight-argument start.
     */
    public static void start(Context context, Ticket ticket, int activityMode) {
        start(context, ticket, activityMode, null);
    }

    public static void start(Context context, Ticket ticket, int activityMode, Serializable message) {
        start(context, null, ticket, activityMode, message, false, false, null);
    }

    public static void start(Context context, Fragment fragment, Ticket ticket, int activityMode, boolean returnValue) {
        start(context, fragment, ticket, activityMode, null, returnValue, false, null);
    }

    public static void start(Context context, Fragment fragment, int activityMode, boolean returnValue, boolean noEdit, QRScanResultParser scanParser) {
        start(context, fragment, null, activityMode, null, returnValue, noEdit, scanParser);
    }

    public static void start(Context context, Fragment fragment, Ticket ticket, int activityMode, Serializable message, boolean returnValue,
                             boolean noEdit, QRScanResultParser scanParser) {
        Intent intent = createIntent(context, ticket, activityMode, message, returnValue, noEdit, scanParser);
        // For a result, a given fragment is preferred so its own onActivityResult gets it;
        // otherwise the context must be an Activity or IllegalArgumentException is thrown.
        if (returnValue) {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE);
            } else {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
                } else
                    throw new IllegalArgumentException("When starting for result context must be Activity");
            }

        } else
            context.startActivity(intent);
    }

    public static Intent createIntent(Context context, Ticket ticket, int activityMode, Serializable message, boolean returnValue,
                                      boolean noEdit, QRScanResultParser scanParser) {
        // Every extra is always written, even when null, so onCreate reads null or false for
        // unused ones.
        Intent intent = new Intent(context, QRActivity.class);
        intent.putExtra(TICKET_OBJECT, ticket);
        intent.putExtra(ACTIVITY_MODE, activityMode);
        intent.putExtra(CHAT_MESSAGE, message);
        intent.putExtra(RETURN_VALUE_MODE, returnValue);
        intent.putExtra(NO_EDIT, noEdit);
        intent.putExtra(SCAN_PARSER, scanParser);
        return intent;
    }
}
