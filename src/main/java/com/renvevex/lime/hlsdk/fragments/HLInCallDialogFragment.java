/*
 * Builds one of several in-call dialogs. A static factory packs a "type" string and its data into
 * the fragment arguments, and onCreateDialog compares that type with each known value in turn.
 * Depending on the match, it builds a plain alert, a join request, a remove-participant
 * confirmation, a call-quality picker or an audio-plus notice, and when nothing matches it builds
 * a spinner that cannot be cancelled. Button and item clicks go to the host through
 * HLInCallDialogListener, which onAttach gets by casting the attaching context. The host reads the
 * outcome back through the getters, such as the chosen quality or the participant to remove, which
 * onCreateDialog and the click handlers store in fields.
 */
package com.renvevex.lime.hlsdk.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import timber.log.Timber;

/**
 * In-call dialog fragment whose content is chosen by the "type" argument.
 */
public class HLInCallDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Three of these strings double as "type" argument values (remove participant, call quality,
     * audio plus); onCancel reports a cancel as a negative click only when the fragment's tag
     * equals RECEPTION_REQUEST_TAG.
     */
    public static final String REMOVE_PARTICIPANT_TAG = "remove_participant_tag";
    public static final String REMOVE_ALL_PARTICIPANT_TAG = "remove_all_participant_tag";
    public static final String CALL_QUALITY_SELECTION_TAG = "call_quality_selection_tag";
    public static final String AUDIO_PLUS_MODE_TAG = "audio_plus_mode_tag";
    public static final String RECEPTION_REQUEST_TAG = "reception_request";
    public static final String STORAGE_PERMS_TAG = "storage_perms_alert";
    public static final String IMAGE_NOT_FOUND_TAG = "image_not_found";

    /**
     * Only the join-request branch assigns userId, from the "userId" argument; every other dialog
     * leaves it as the empty string, so getUserId returns "" for them.
     */
    private String userId = "";
    private String userDisplayName = "";
    /**
     * Set from the arguments when the dialog is built. Only the remove-participant branch reads it.
     */
    private StateParticipant stateParticipant;
    /**
     * Starts at R720P, is reset from the current quality when the picker is built, and is
     * overwritten on each item click before the listener is called; other dialog types keep this
     * default.
     */
    private HLCallQuality.Status callQualitySelection = HLCallQuality.Status.R720P;
    /**
     * Null when the host context does not implement the interface (see onAttach).
     */
    private HLInCallDialogListener hlInCallDialogListener;

    /**
     * Title and message are string resource ids; the "alert" branch shows them with one OK button
     * whose handler is this class's empty onClick, so OK only closes the dialog.
     */
    public static HLInCallDialogFragment newAlertInstance(int title, int message) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putString("type", "alert");
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * Same as the int variant but with literal strings, stored under the same keys with type
     * "alertString".
     */
    public static HLInCallDialogFragment newAlertInstance(String title, String message) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("type", "alertString");
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * The message is parsed as HTML when shown, so markup in it is rendered rather than printed.
     */
    public static HLInCallDialogFragment newAudioPlusInstance(String title, String message) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", AUDIO_PLUS_MODE_TAG);
        bundle.putString("title", title);
        bundle.putString("message", message);
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * An empty or null title is not stored, and the dialog branch checks containsKey, so the
     * dialog shows no title area at all rather than an empty one.
     */
    public static HLInCallDialogFragment newAlertWithCancelInstance(String title, String message) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        bundle.putString("message", message);
        bundle.putString("type", "alertStringWithCancel");
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    public static HLInCallDialogFragment newAlertReceptionVideoRequest(String userDisplayName, String avatarUrl, String userId) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("displayName", userDisplayName);
        bundle.putString("avatarUrl", avatarUrl);
        bundle.putString("userId", userId);
        bundle.putString("type", "alertReceptionVideoRequest");
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * Its type matches no branch of onCreateDialog, so it produces the fallback spinner; with no
     * "message" key, getInt yields 0 and the spinner shows no text.
     */
    public static HLInCallDialogFragment newAlertBackgroundBad() {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "alertBackgroundBad");
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * Creates the remove participant dialog fragment.
     *
     * @param stateParticipant the stateParticipant
     */
    public static HLInCallDialogFragment newAlertRemoveParticipant(StateParticipant stateParticipant) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        // Put in as a Serializable; the dialog reads it back into the stateParticipant field for
        // getStateParticipant.
        bundle.putSerializable("stateParticipant", stateParticipant);
        bundle.putString("type", REMOVE_PARTICIPANT_TAG);
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    /**
     * Creates the call quality selection dialog fragment.
     *
     * @param currentCallQuality int value of current call quality in order to set the single choice
     */
    public static HLInCallDialogFragment newCallQualitySelection(int currentCallQuality) {
        HLInCallDialogFragment hlInCallDialogFragment = new HLInCallDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", CALL_QUALITY_SELECTION_TAG);
        // The int is later used as an index into HLCallQuality.Status.values(), so it must be a
        // valid position in that enum or building the dialog throws.
        bundle.putInt("currentCallQuality", currentCallQuality);
        hlInCallDialogFragment.setArguments(bundle);
        return hlInCallDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Every branch reads getArguments() without a null check, so the fragment must come from
        // one of the factories; a missing or unknown type fails every comparison and falls through
        // to the spinner at the end.
        if (TextUtils.equals(getArguments().getString("type"), "alert")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertString")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertStringWithCancel")) {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());
            // The factory stores "title" only when it is non-empty, so this check decides whether
            // the dialog has a title.
            if (getArguments().containsKey("title")) {
                dialogBuilder.setTitle(getArguments().getString("title"));
            }
            return dialogBuilder
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hlInCallDialogListener != null) {
                                hlInCallDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hlInCallDialogListener != null) {
                                hlInCallDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
                            }
                        }
                    })
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertReceptionVideoRequest")) {
            // Kept in the field so the host can tell, through getUserId, which user accepted or
            // declined.
            userId = getArguments().getString("userId");
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
            // Inflate the custom view for the alert to join dialog view
            View receptionLayout = requireActivity().getLayoutInflater().inflate(R.layout.participant_request_layout, null);
            AppCompatImageView appCompatImageView = receptionLayout.findViewById(R.id.avatar);
            PictureManager.getInstance().loadImageIntoView(getArguments().getString("avatarUrl"), appCompatImageView);
            // Accept and decline are ordinary views in the custom layout, not dialog buttons, so
            // nothing in this class dismisses the dialog when they are clicked; they only forward
            // to the listener.
            receptionLayout.findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hlInCallDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
                }
            });

            receptionLayout.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hlInCallDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);

                }
            });

            TextView title = receptionLayout.findViewById(R.id.participant_wants_to_join_text);
            title.setText(getString(R.string.ALLOW_PARTICIPANT_TO_JOIN_MESSAGE, getArguments().getString("displayName")));
            alertDialogBuilder.setView(receptionLayout);
            // Back-key cancel and touches outside are both turned off on the dialog, so its own
            // controls are the only way through it.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        } else if (TextUtils.equals(getArguments().getString("type"), REMOVE_PARTICIPANT_TAG)) {
            stateParticipant = (StateParticipant) getArguments().getSerializable("stateParticipant");
            String warningTitle;
            String warningOkButtonText;

            RoleType roleType = RoleType.FACE_TO_FACE;

            // The role comes from matching the participant id against the video manager's helper
            // and receiver ids, and any other id keeps FACE_TO_FACE; for example, an id equal to
            // getHelperId() gives HELPER.
            if (stateParticipant.getParticipantId().equals(HLGssVideoManager.INSTANCE.getHelperId())) {
                roleType = RoleType.HELPER;
            } else if (stateParticipant.getParticipantId().equals(HLGssVideoManager.INSTANCE.getReceiverId())) {
                roleType = RoleType.RECEIVER;
            }

            // All three roles that can reach here build the same message naming the participant
            // and the same OK label.
            switch (roleType) {
                case HELPER:
                case RECEIVER:
                case FACE_TO_FACE:
                    warningTitle = getString(R.string.remove_participant_warning, stateParticipant.getName());
                    warningOkButtonText = getString(android.R.string.ok);
                    break;
                default:
                    warningTitle = "";
                    warningOkButtonText = "";
                    break;
            }
            return new MaterialAlertDialogBuilder(getActivity())
                    .setMessage(warningTitle)
                    .setPositiveButton(warningOkButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hlInCallDialogListener != null) {
                                hlInCallDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hlInCallDialogListener != null) {
                                hlInCallDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
                            }
                        }
                    })
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), CALL_QUALITY_SELECTION_TAG)) {
            int currentQuality = getArguments().getInt("currentCallQuality");
            // Seeds callQualitySelection so that getCallQualitySelection reports the current
            // quality even before any click; an int outside the enum's range throws here.
            callQualitySelection = HLCallQuality.Status.values()[currentQuality];
            int checkedItem = 0;
            // The stored int and the list row use different orders: value 1 checks row 2, value 2
            // checks row 1, and anything else checks row 0. Rows are HD, SD and audio plus, so
            // value 2 highlights SD, which the click handler maps to R480P.
            switch (currentQuality) {
                case 1:
                    checkedItem = 2;
                    break;
                case 2:
                    checkedItem = 1;
                    break;
                default:
                    checkedItem = 0;
                    break;
            }

            final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getActivity());
            dialogBuilder.setTitle(R.string.label_call_quality_main_option)
                    .setSingleChoiceItems(
                            new CallQualityArrayAdapter(getActivity(), new CharSequence[]{
                                    getString(R.string.call_quality_menu_hd_video),
                                    getString(R.string.call_quality_menu_sd_video),
                                    getString(R.string.call_quality_menu_audio_plus)
                            }, checkedItem),
                            checkedItem,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Picking a row reports at once as a positive click and there
                                    // is no OK button; the new quality is already stored when the
                                    // listener runs.
                                    switch (which) {
                                        case 2:
                                            callQualitySelection = HLCallQuality.Status.AUDIO_PLUS;
                                            break;
                                        case 1:
                                            callQualitySelection = HLCallQuality.Status.R480P;
                                            break;
                                        case 0:
                                        default:
                                            callQualitySelection = HLCallQuality.Status.R720P;
                                            break;
                                    }

                                    if (hlInCallDialogListener != null) {
                                        hlInCallDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
                                    }
                                }
                            }
                    );

            return dialogBuilder.create();
        } else if (TextUtils.equals(getArguments().getString("type"), AUDIO_PLUS_MODE_TAG)) {
            // OK maps to the positive callback and the retry-video button maps to the negative
            // one; the dialog can be left neither with back nor by touching outside it.
            AlertDialog alertDialog = new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(Html.fromHtml(getArguments().getString("message")))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hlInCallDialogListener.onDialogPositiveClick(HLInCallDialogFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.retry_video_connection, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hlInCallDialogListener.onDialogNegativeClick(HLInCallDialogFragment.this);
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        // Reached by newAlertBackgroundBad and by any type not matched above; getInt returns 0 for
        // a missing key, which is why 0 means the spinner has no message.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (getArguments().getInt("message") != 0) {
            progressDialog.setMessage(getString(getArguments().getInt("message")));
        }
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The attaching context is cast to the listener; if it does not implement
            // HLInCallDialogListener, the cast failure is only logged, the field stays null, and
            // the null-guarded handlers then report nothing.
            hlInCallDialogListener = (HLInCallDialogListener) context;
        } catch (ClassCastException exception) {
            Timber.e(exception, "%s must implement HLDialogListener", context.toString());
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel counts as a decline only for a fragment shown with RECEPTION_REQUEST_TAG;
        // cancels of every other dialog are not reported to the host.
        if (getTag() != null && getTag().equals(RECEPTION_REQUEST_TAG)) {
            if (hlInCallDialogListener != null) {
                hlInCallDialogListener.onDialogNegativeClick(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    /**
     * Non-null only after the remove-participant dialog has been built from its arguments.
     */
    public StateParticipant getStateParticipant() {
        return stateParticipant;
    }

    /**
     * Holds the quality chosen in the picker, or the current quality if no row was clicked, or
     * R720P for other dialog types.
     */
    public HLCallQuality.Status getCallQualitySelection() {
        return callQualitySelection;
    }

    /**
     * Allows for communication between the dialog and its host
     */
    public interface HLInCallDialogListener {

        /**
         * Call this method when the positive button is pressed
         *
         * @param dialogFragment the dialog that was clicked
         */
        void onDialogPositiveClick(HLInCallDialogFragment dialogFragment);

        /**
         * Call this method when the negative button is pressed
         *
         * @param dialogFragment the dialog that was clicked
         */
        void onDialogNegativeClick(HLInCallDialogFragment dialogFragment);

    }
}
