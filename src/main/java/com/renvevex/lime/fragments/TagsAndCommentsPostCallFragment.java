/*
 * Shows a post-call screen where the user edits the tags on one call as chips, reads the call's
 * comments and posts new ones. onCreateView takes the call id from the intent or falls back to
 * HLClient, then wires the tag field so that picked, typed, delimited or unfocused text turns into
 * chips. It also loads the call's tags, its comments and the enterprise suggestion list
 * asynchronously, and may show a survey button. Tags that came from the server are kept in
 * existingCallTags, and saving compares the chips against them to choose between replacing all
 * tags and adding new ones. Both the save action and the home button finish the activity, and the
 * home button first shows a warning when isDirty reports unsaved edits.
 */
package com.renvevex.lime.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.PostCallActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;
import com.renvevex.lime.hlsdk.core.ui.util.DateExtensionsKt;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.misc.AnimUtils;
import com.renvevex.lime.misc.PictureManager;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public class TagsAndCommentsPostCallFragment extends PostCallFragment {

    /**
     * Starts empty and is replaced when the enterprise tag request finishes; until then the
     * dropdown has no suggestions and findMatchingTag never changes the case of input.
     */
    String[] predefinedTags = {};
    /**
     * Tags the call already had on the server, used as the baseline by getNewTags and
     * shouldSetTags; it stays empty until setupCallTags returns, so until then every chip counts
     * as new.
     */
    String[] existingCallTags = {};

    ChipGroup chipGroup;
    AutoCompleteTextView tagInputField;
    LinearLayout comments;
    View sendCommentButton;
    AppCompatEditText newComment;
    ImageView sendCommentButtonIcon;

    /**
     * Read from the "show_survey" intent extra, which defaults to true when absent.
     */
    private boolean shouldShowSurvey;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tags_and_comments_post_call_fragment, container, false);

        // A NullPointerException here, for example from a missing intent, is only logged; the
        // empty check below then supplies the id.
        try {
            this.callId = requireActivity().getIntent().getStringExtra("call_id");
        } catch (NullPointerException e) {
            Timber.e(e);
        }
        // A missing or empty "call_id" extra falls back to the call id HLClient currently holds.
        if (TextUtils.isEmpty(this.callId)) {
            this.callId = HLClient.INSTANCE.getHLCallId();
        }

        shouldShowSurvey = requireActivity().getIntent().getBooleanExtra("show_survey", true);
        // The survey is fetched only when allowed and the custom tab has not been opened. The
        // callback checks that the activity is still alive because the request can finish after
        // the screen has closed.
        if (shouldShowSurvey && !hasStartedChromeCustomTab) {
            surveyButton = view.findViewById(R.id.survey_button);
            HLClient.INSTANCE.getCallSurvey(callId).done((surveyURL) -> {
                if (getActivity() != null && (!getActivity().isDestroyed() && !getActivity().isFinishing())) {
                    if (!TextUtils.isEmpty(surveyURL)) {
                        this.addSurvey(surveyURL);
                    }
                }
            });
        }

        // Built on the current, possibly still empty, predefinedTags array; the enterprise tag
        // callback below swaps in a new adapter once the list arrives.
        tagInputField = view.findViewById(R.id.auto_complete_text);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(requireActivity(),
                        android.R.layout.simple_dropdown_item_1line,
                        predefinedTags);

        tagInputField.setAdapter(adapter);
        tagInputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing the field before addTag keeps the picked suggestion from remaining as
                // typed text.
                tagInputField.getText().clear();
                String text = (String) adapterView.getItemAtPosition(i);
                addTag(text, true);
            }
        });
        tagInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // IME_NULL is what a hardware Enter key reports, so both it and the Done action
                // commit the typed text as a tag.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_NULL) {
                    String tag = textView.getText().toString();
                    textView.setText("");
                    addTag(tag, true);
                    return true;
                }
                return false;
            }
        });
        tagInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text ending in a delimiter (comma, semicolon, either quote, newline or carriage
                // return) commits everything before that last character, so typing "sales," adds
                // "sales". A delimiter anywhere else, such as in pasted "a;b", clears the field
                // and shows a toast. Clearing fires this watcher again with empty text, which
                // matches neither pattern.
                if (charSequence.toString().matches(".*[,;'\"\\n\\r]")) {
                    addTag(charSequence.subSequence(0, charSequence.length() - 1).toString(), true);
                    tagInputField.getText().clear();
                } else if (charSequence.toString().matches(".*[,;'\"\\n\\r]+.*")) {
                    tagInputField.getText().clear();
                    ((PostCallActivity) requireActivity()).showToast(R.string.text_contained_invalid_characters);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        tagInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus commits whatever is typed; empty text is then rejected by
                // isTagValid, so nothing is added.
                if (!b) {
                    TextView textView = (TextView) view;
                    String tag = textView.getText().toString();
                    textView.setText("");
                    addTag(tag, true);
                }
            }
        });

        chipGroup = view.findViewById(R.id.chip_group);
        // Tapping the empty area of the chip group moves focus to the tag field.
        chipGroup.setOnClickListener((v) -> {
            tagInputField.requestFocus();
        });

        AppCompatImageView newCommenterAvatar = view.findViewById(R.id.new_commenter_avatar_image);
        PictureManager.getInstance().loadImageIntoView(
                HLClient.INSTANCE.getCurrentUser().getAvatar().getUrl(),
                newCommenterAvatar,
                false);

        TextView newCommenterName = view.findViewById(R.id.new_commenter_name);
        newCommenterName.setText(HLClient.INSTANCE.getCurrentUser().getName());

        sendCommentButton = view.findViewById(R.id.comment_send_button);
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("send comment button was clicked");
                // saveComment returns null when there is nothing to send; otherwise the comment
                // list is reloaded once the post succeeds, so the new comment appears.
                Promise commentPromise = saveComment();
                if(commentPromise != null) {
                    commentPromise.then(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            setupCallComments();
                        }
                    });
                }

            }
        });
        sendCommentButtonIcon = view.findViewById(R.id.comment_send_button_icon);

        newComment = view.findViewById(R.id.new_comment_text);
        newComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so the send button stays disabled for a
                // comment like "   ".
                if (s.toString().trim().length() > 0) {
                    enableSendComment();
                } else {
                    disableSendComment();
                }
            }
        });

        // The watcher fires only on changes, so the button's starting state is set here from
        // whatever text the field already holds.
        if (newComment.getText() != null && newComment.getText().length() > 0) {
            enableSendComment();
        } else {
            disableSendComment();
        }

        comments = view.findViewById(R.id.comment_list);

        // Starts the tag and comment requests for this.callId; they finish independently and in
        // any order.
        setupCallInfo(this.callId);

        // The suggestions arrive later than the first adapter, so the adapter is rebuilt; the
        // destroyed check avoids touching a dead activity.
        HLClient.INSTANCE.getEnterpriseCallTags().done(new DoneCallback<String[]>() {
            @Override
            public void onDone(String[] strings) {
                if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
                predefinedTags = strings;
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(requireActivity(),
                                android.R.layout.simple_dropdown_item_1line,
                                predefinedTags);

                tagInputField.setAdapter(adapter);
            }
        });

        setupBasicActionBar(view);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewExtensionsKt.setupSystemBarsInsets(view.findViewById(R.id.toolbar), view.findViewById(R.id.scroll_view_main));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void addSurvey(String surveyUrl) {
        if (!hasStartedChromeCustomTab) {
            AnimUtils.fadeIn(surveyButton, 450, 400, null);
            setupSurveyButton(surveyUrl);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only user-added tags are saved, because setupCallTags reloads the server tags on
        // recreation.
        outState.putStringArray("new_tags_array", getNewTags());

        outState.putBoolean("has_started_chrome_custom_tab", hasStartedChromeCustomTab);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored tags are re-added with an outline so they still appear as unsaved
            // additions. addTag drops any that duplicate a chip already present.
            String[] newTags = savedInstanceState.getStringArray("new_tags_array");
            if (newTags != null) {
                for (String tag: newTags) {
                    addTag(tag, true);
                }
            }

            hasStartedChromeCustomTab = savedInstanceState.getBoolean("has_started_chrome_custom_tab", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasStartedChromeCustomTab) {
            surveyButton.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onRecentCallsRefreshedEvent(RecentCallsRefreshedEvent event) {

    }

    private void setupCallInfo(String callID) {

        setupCallTags();

        setupCallComments();

    }

    /**
     * Every chip-free comment row is rebuilt from the server: removeAllViews runs first so a
     * reload after posting does not duplicate rows. Each row is inflated without a parent and
     * filled with the text, author, formatted time and avatar.
     */
    private void setupCallComments() {
        HLClient.INSTANCE.getCallComments(this.callId).then(new DoneCallback<CallComment[]>() {
            @Override
            public void onDone(CallComment[] callComments) {
                if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
                comments.removeAllViews();
                for (CallComment callComment: callComments) {
                    View commentView = getLayoutInflater().inflate(R.layout.comment_item, null);

                    TextView comment = commentView.findViewById(R.id.comment_text);
                    comment.setText(callComment.getComment());

                    TextView commenterName = commentView.findViewById(R.id.commenter_name);
                    commenterName.setText(callComment.getAuthorName());

                    TextView time = commentView.findViewById(R.id.comment_time);
                    time.setText(DateExtensionsKt.toFormattedString(callComment.getTime()));

                    AppCompatImageView commenterAvatar = commentView.findViewById(R.id.commenter_avatar_image);

                    PictureManager.getInstance().loadImageIntoView(
                            callComment.getAuthorAvatarUrl(),
                            commenterAvatar);

                    comments.addView(commentView);
                }
            }
        });
    }

    /**
     * existingCallTags is assigned before the chips are added. Server tags get no outline, which
     * sets them apart from tags the user adds in this session.
     */
    private void setupCallTags() {
        HLClient.INSTANCE.getCallTags(this.callId).then(
                new DoneCallback<String[]>() {
                    @Override
                    public void onDone(String[] tags) {
                        if (getActivity() == null || getActivity().isDestroyed()) {
                            return;
                        }
                        Timber.d("got it");
                        existingCallTags = tags;
                        for (String tag : tags) {
                            addTag(tag, false);
                        }
                    }
                }
        );
    }

    /**
     * Trims the input, adopts a predefined tag's casing and adds a chip only if it is non-empty
     * and not already shown. For example, with "VIP" predefined, input " vip " becomes "VIP" and
     * is skipped if a "VIP" chip exists. The close icon removes the chip, which changes getTags
     * and so can make shouldSetTags true.
     */
    private void addTag(String tag, boolean shouldShowOutline) {

        //If the user types a predefined tag but with different case, we change the case of the tag
        tag = findMatchingTag(tag.trim());

        if (isTagValid(tag)) {
            Chip newTag = new Chip(requireActivity());
            if (shouldShowOutline) {
                // The accent stroke color needs a context, but the stroke width is applied either
                // way.
                if (getContext() != null) {
                    int accentColor = Util.getAccentColor(getContext());
                    newTag.setChipStrokeColor(ColorStateList.valueOf(accentColor));
                }
                newTag.setChipStrokeWidth(getResources().getDimension(R.dimen.chip_stroke_width));
            }
            newTag.setText(tag);
            newTag.setClickable(true);
            newTag.setCheckable(false);
            newTag.setCloseIconVisible(true);
            newTag.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chipGroup.removeView(newTag);
                }
            });

            chipGroup.addView(newTag);
        }
    }

    /**
     * Comparison is exact and case-sensitive, so predefined tags are de-duplicated regardless of
     * case through findMatchingTag, but free-form "foo" and "Foo" can both be added.
     */
    private boolean isTagValid(String tag) {
        String[] allTags = getTags();
        for (String otherTag : allTags) {
            if (TextUtils.equals(tag, otherTag)) {
                return false;
            }
        }

        return !TextUtils.isEmpty(tag);

    }

    /**
     * Returns the first predefined tag that equals the input ignoring case, or the input unchanged
     * when none matches.
     */
    private String findMatchingTag(String userInput) {
        String userInputLowercase = userInput.toLowerCase();
        for (String existingTag : predefinedTags) {
            if (TextUtils.equals(userInputLowercase, existingTag.toLowerCase())) {
                return existingTag;
            }
        }

        return userInput;
    }

    /**
     * Installs this fragment's toolbar as the activity's action bar with a close icon; the home
     * button is handled in onOptionsItemSelected.
     */
    protected void setupBasicActionBar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar_actionbar);
        ((PostCallActivity) requireActivity()).setSupportActionBar(toolbar);
        if (((PostCallActivity) requireActivity()).getSupportActionBar() != null) {
            ((PostCallActivity) requireActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((PostCallActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.call_details));
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_info, menu);
        MenuItem saveItem = menu.findItem(R.id.save_call_info);
        if (saveItem != null) {
            // The save item is handled through its action view's click listener, not through
            // onOptionsItemSelected.
            saveItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveTags();
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void saveTags() {

        // Pending text in the tag field is committed first so it is included in the save.
        String tag = this.tagInputField.getText().toString();
        this.tagInputField.setText("");
        addTag(tag, true);

        //"Set" means set them as the only tags on the call
        if (shouldSetTags()) {
            VIPAnalytics.getInstance()
                    .sendGAEvent(requireActivity(), "TagCommentsPageTags", "set");
            HLClient.INSTANCE.setCallTags(this.callId, getTags());
        }

        //If there are new tags, we add tags without removing the old ones
        else if (getNewTags().length > 0) {
            VIPAnalytics.getInstance()
                    .sendGAEvent(requireActivity(), "TagCommentsPageTags", "added");
            HLClient.INSTANCE.addCallTags(this.callId, getTags());
        }

        // Finishes without waiting for either tag request to complete, and also when nothing
        // changed.
        requireActivity().finish();
    }

    /**
     * Returns the request promise, or null when the field is null or empty. The empty check does
     * not trim, though the send button is only enabled for non-blank text. The field is cleared
     * right after the request starts, which also disables the button through its watcher.
     */
    private Promise saveComment() {
        if (this.newComment.getText() != null) {
            String comment = this.newComment.getText().toString();

            if (!TextUtils.isEmpty(comment)) {
                VIPAnalytics.getInstance()
                        .sendGAEvent(requireActivity(), "TagCommentsPageComments", "added");
                Promise promise = HLClient.INSTANCE.addCallComment(this.callId, comment);
                this.newComment.getText().clear();
                return promise;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unsaved edits get a save-or-discard dialog; otherwise the screen simply closes.
            if(isDirty()) {
                showWarning();
            } else {
                requireActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when a server tag was removed, a tag was added, the tag field holds text or the comment
     * field holds non-blank text.
     */
    public boolean isDirty() {
        return shouldSetTags() ||
                getNewTags().length > 0 ||
                !TextUtils.isEmpty(tagInputField.getText()) ||
                !TextUtils.isEmpty(newComment.getText().toString().trim()); //The user has some text in the comment field
    }

    /**
     * On Save, saveTags calls finish before saveComment runs. finish does not destroy the activity
     * at once, so the comment request is still sent, though nothing refreshes the list afterwards.
     */
    public void showWarning() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setMessage(getString(R.string.unsaved_changes_warning));

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveTags();
                saveComment();
            }
        });
        builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requireActivity().finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the chip labels in display order, and expects every child of the group to be a Chip
     * added by addTag.
     */
    private String[] getTags() {
        String[] tags = new String[chipGroup.getChildCount()];
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            tags[i] = (String) ((Chip) chipGroup.getChildAt(i)).getText();
        }

        return tags;
    }

    /**
     * Removes every occurrence of each server tag from the chip labels. Example: server {a, b} and
     * chips {b, c, d} give {c, d}.
     */
    private String[] getNewTags() {
        List<String> oldTags = Arrays.asList(existingCallTags);
        ArrayList<String> newTags = new ArrayList<>(Arrays.asList(getTags()));
        newTags.removeAll(oldTags);

        return newTags.toArray(new String[0]);
    }

    /**
     * True when at least one server tag no longer has a chip. Example: server {a, b} and chips {a}
     * give true, while chips {a, b, c} give false.
     */
    private boolean shouldSetTags() {
        List<String> currentListOfTags = Arrays.asList(getTags());
        return !currentListOfTags.containsAll(Arrays.asList(existingCallTags));
    }

    /**
     * Enabled, clickable and focusable are set together with the solid icon; disableSendComment
     * reverses all four.
     */
    private void enableSendComment() {
        sendCommentButton.setEnabled(true);
        sendCommentButton.setClickable(true);
        sendCommentButton.setFocusable(true);
        sendCommentButtonIcon.setImageResource(R.drawable.ic_paper_plane_solid);
    }

    private void disableSendComment() {
        sendCommentButton.setEnabled(false);
        sendCommentButton.setClickable(false);
        sendCommentButton.setFocusable(false);
        sendCommentButtonIcon.setImageResource(R.drawable.ic_paper_plane_light);
    }
}
