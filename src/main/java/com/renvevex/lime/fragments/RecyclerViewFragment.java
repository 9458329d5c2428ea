/*
 * Shared base for list fragments that start calls from a RecyclerView. callCallable routes a tap:
 * during an ongoing call it offers to invite the callable instead. Otherwise a contact gets an
 * outgoing-call screen plus a started call, and an on-call group opens the rollover activity with
 * its ids as query parameters. The enabled flag drives the list's background tint, and
 * registeredToEventBus keeps EventBus registration paired.
 */
package com.renvevex.lime.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.SendInviteToCallActivity;
import com.renvevex.lime.controllers.session.ConnectingToCallRolloverActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.misc.CallableUtils;
import com.renvevex.lime.misc.IntentUtils;
import com.renvevex.lime.services.HLInCallService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import timber.log.Timber;

public abstract class RecyclerViewFragment extends Fragment {
    protected RecyclerView mRecyclerView;
    /**
     * Starts true; setEnabled does not repaint the list, so updateBackgroundColor must be called
     * afterwards for the tint to follow.
     */
    boolean mEnabled = true;
    /**
     * Tracks current EventBus subscription so repeated register or unregister calls act only once.
     */
    boolean registeredToEventBus;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void callCallable(Callable callable, boolean callTypeVideo) {
        callCallable(callable, callTypeVideo, null);
    }

    /**
     * The in-call check comes first, so during a call nothing is dialled regardless of type.
     * Outside a call, a null callable does nothing, and types other than CONTACT and ON_CALL_GROUP
     * fall through the switch. startCall receives the inverse of callTypeVideo.
     */
    public void callCallable(Callable callable, boolean callTypeVideo, String callTypeString) {
        if (HLGssVideoManager.INSTANCE.isInCall()) {
            showSendInviteDialog(callable);
        } else {
            if (callable != null) {
                switch (callable.getType()) {
                    case CONTACT:
                        Context context = getContext();
                        // Dials when the contact is reachable, or whenever the current user has no
                        // default enterprise. An unreachable contact, or a missing context, shows
                        // the unreachable dialog instead.
                        if (context != null && (callable.isReachable()
                                || HLClient.INSTANCE.getCurrentUser().getDefaultEnterprise() == null)) {
                            startActivity(
                                    IntentUtils.INSTANCE.getOutgoingCallContactIntent(context,
                                            callable.getId().toString(), callable.getName(),
                                            callable.getAvatarUrl()));
                            HLSimpleCall type = new HLSimpleCall((BriefContact) callable, callTypeString, true);
                            HLClient.INSTANCE.startCall(type, HLInCallService.class, !callTypeVideo);
                        } else {
                            HLDialogFragment fragment = HLDialogFragment.newContactUnreachableInstance(
                                    callable.getName(), (Integer) callable.getId());
                            fragment.show(getParentFragmentManager(), "user_unreachable");
                        }
                        break;
                    case ON_CALL_GROUP:
                        // The Uri has no scheme or path, only encoded query parameters; for
                        // example, group 7 in enterprise 3 yields
                        // "?enterprise_id=3&group_id=7&group_name=…&enterprise_name=…".
                        Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder
                                .appendQueryParameter("enterprise_id",
                                        ((Group) callable).getEnterpriseId().toString())
                                .appendQueryParameter("group_id", callable.getId().toString())
                                .appendQueryParameter("group_name", callable.getName())
                                .appendQueryParameter("enterprise_name",
                                        HLClient.INSTANCE.getEnterpriseName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build(), getContext(),
                                ConnectingToCallRolloverActivity.class);
                        intent.putExtra("from_contact_list", true);
                        startActivity(intent);
                        break;
                }
            }
        }
    }

    /**
     * Requires mRecyclerView to be set. A disabled list gets the translucent overlay and an
     * enabled one is transparent. requireContext throws IllegalStateException when detached, and
     * that exception is caught and logged.
     */
    void updateBackgroundColor() {
        if (mEnabled) {
            mRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            try {
                mRecyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.avatarTranslucentOverlay));
            } catch (IllegalStateException e) {
                Timber.e(e, "Error setting background color");
            }
        }
    }

    /**
     * requireActivity throws if the fragment is detached. Sending finishes the host only when it
     * is a SendInviteToCallActivity; cancel just dismisses.
     */
    public void showSendInviteDialog(final Callable contact) {
        final Activity activity = requireActivity();
        new MaterialAlertDialogBuilder(activity)
                .setTitle(getString(R.string.send_invitation))
                .setMessage(getString(R.string.invite_user_to_join_call, contact.getName()))
                .setPositiveButton(getString(R.string.send),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallableUtils.INSTANCE.sendInvite(contact);
                                if (activity instanceof SendInviteToCallActivity) {
                                    activity.finish();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    public void registerToEventBus() {
        if (!registeredToEventBus) {
            try {
                EventBus.getDefault().register(this);
                registeredToEventBus = true;
            } catch (EventBusException e) {
                Timber.e(e, "probably no subscribe annotation");
            }
        }
    }

    /**
     * A no-op unless an earlier registration succeeded, so calling it twice is harmless.
     */
    public void unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }
}
