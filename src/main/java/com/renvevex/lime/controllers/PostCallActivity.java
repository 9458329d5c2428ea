package com.renvevex.lime.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvevex.lime.R;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.fragments.PostCallFragment;
import com.renvevex.lime.fragments.StandardPostCallFragment;
import com.renvevex.lime.fragments.TagsAndCommentsPostCallFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.misc.Util;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Post call screen. Shows either the standard or the tags and comments post call fragment, and the call quality
 * survey once.
 */

public class PostCallActivity extends ClientActivity
        implements HLDialogFragment.HLDialogListener {

    /**
     * Fragment tag used for {@link com.renvevex.lime.fragments.StandardPostCallFragment}.
     */
    private static final String STANDARD_TAG = "standard";

    /**
     * Fragment tag used for {@link com.renvevex.lime.fragments.TagsAndCommentsPostCallFragment}.
     */
    private static final String TAGS_AND_COMMENTS_TAG = "tags_and_comments";

    /**
     * The post call screen can be on 2 type either standard or with tags and comments.
     */
    PostCallFragment postCallFragment;

    /**
     * Argument to pass the call ID param if we have one.
     */
    private static final String ARG_CALL_ID = "call_id";

    /**
     * Bundle key that keeps the survey-shown flag across activity recreation.
     */
    private final String HAS_SHOWN_DIALOG_KEY = "has_shown_dialog_key";

    /**
     * When returning to this activity (the same post call screen is opened) we don't show the call quality survey again
     */
    private boolean hasShownCallRatingDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the screen closes before any layout or fragment is set up.
        if (!Util.isNetworkAvailable(this)) {
            finish();
            return;
        }

        setContentView(R.layout.post_call_activity);

        // get the startup params
        String callId = getIntent().getStringExtra(ARG_CALL_ID);
        if (TextUtils.isEmpty(callId)) {
            // Falls back to the client's current call id when the extra is missing or empty.
            callId = hlClient.getHLCallId();
        }

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and the postCallFragment field stays null.
        if (savedInstanceState == null) {
            // if there is a CallID and the user has permissions, we will open the tags and comments post call fragment
            // in all the other cases we will open the standard
            String fragmentTag;
            // The tags and comments screen needs both a call id and the "add_tag_and_note"
            // permission.
            if (!TextUtils.isEmpty(callId) && (HLPermissions.check("add_tag_and_note"))) {
                postCallFragment = new TagsAndCommentsPostCallFragment();
                fragmentTag = TAGS_AND_COMMENTS_TAG;
            } else {
                postCallFragment = new StandardPostCallFragment();
                fragmentTag = STANDARD_TAG;
            }
            // commitNow adds the fragment synchronously, before the survey lookup below runs.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, postCallFragment, fragmentTag)
                    .commitNow();

        } else {
            // get saved data
            hasShownCallRatingDialog = savedInstanceState.getBoolean(HAS_SHOWN_DIALOG_KEY);
        }

        // show call quality survey once
        if (getSupportFragmentManager().findFragmentByTag("call_quality_survey") == null) {
            // The survey is skipped when one is already attached, when the restored flag is set,
            // or when the screen was opened from recents.
            if (!hasShownCallRatingDialog && !getIntent().getBooleanExtra("is_from_recents", false)) {
                // rate the call quality if it has not been shown yet and the screen was not opened from recents
                HLDialogFragment.newCallQualitySurveyInstance().show(getSupportFragmentManager(), "call_quality_survey");
                // Saved in onSaveInstanceState so that recreation does not show the survey a
                // second time.
                hasShownCallRatingDialog = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the call is still running, the screen asks to return to it. When nothing consumes the
        // event, onEventNotConsumed opens InCallActivity directly.
        if (!HLGssVideoManager.INSTANCE.isCallFinished()) {
            Timber.d("Post call screen opened while call is active -> return to call");
            EventBus.getDefault().post(new ReturnToCallEvent());
        }
    }

    @Override
    protected void onEventNotConsumed(Object event) {
        super.onEventNotConsumed(event);

        if (event instanceof ReturnToCallEvent) {
            Timber.d("Return to call event not handled -> return to call manually");
            Intent intent = new Intent(this, InCallActivity.class);
            // REORDER_TO_FRONT brings an existing InCallActivity forward instead of stacking a new
            // one.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(HAS_SHOWN_DIALOG_KEY, hasShownCallRatingDialog);

        super.onSaveInstanceState(outState);
    }

    public void onDialogPositiveClick(HLDialogFragment dialog) {
        // its a rating dialog fragment
        Timber.d("andr-2212 rating = %s", dialog.getRating());
        // The rating is sent for HLClient's current call id, not the call id from the intent.
        HLClient.INSTANCE.setCallRating(HLClient.INSTANCE.getCallId(), dialog.getRating());
    }

    public void onDialogNegativeClick(HLDialogFragment dialog) {
    }

    @Override
    public boolean supportsAnonymousLogin() {
        return true;
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
        if (connectionStatus == HLConnectionStatus.CONNECTING) {
            finish();
        }
    }

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the tags and comments fragment is visible with unsaved edits,
        // and a warning is shown instead.
        TagsAndCommentsPostCallFragment fragment = (TagsAndCommentsPostCallFragment) getSupportFragmentManager().findFragmentByTag(TAGS_AND_COMMENTS_TAG);
        if (fragment != null && fragment.isVisible()) {
            if (fragment.isDirty()) {
                fragment.showWarning();
                return;
            }
        }

        super.onBackPressed();
    }

    public static Intent createIntent(final Context context, String callId) {
        return new Intent(context, PostCallActivity.class).putExtra(ARG_CALL_ID, callId);
    }

    /**
     * "is_from_recents" set to true suppresses the call quality survey in onCreate.
     */
    public static Intent createIntentFromRecents(final Context context, String callId) {
        return new Intent(context, PostCallActivity.class)
                .putExtra(ARG_CALL_ID, callId)
                .putExtra("is_from_recents", true) // This intent is from recent call screen
                .putExtra(ARG_CALL_ID, callId)
                .putExtra("show_survey", false); // In recent call screen, we don't show call survey
    }
}
