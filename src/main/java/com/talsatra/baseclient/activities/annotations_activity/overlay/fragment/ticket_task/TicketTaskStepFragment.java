/*
 * Shows one step of a ticket task, with its items in a list, a finish button, status badges and a
 * summary of the finished step. The caller passes the step, task state, last-step flag, task UUID
 * and a step id-to-name map through arguments, and onCreate reads them. onCreate builds the
 * adapter before onCreateView binds it, and onCreateView assigns the view fields that
 * updateStepState writes to. Finishing or skipping a step is reported to a listener found on the
 * parent fragment or the activity. Media captured elsewhere is handed back through
 * onReceiveMediaActionResultIntent, copied into the pending action and reported to the same
 * listener.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.fragments.details.ItemClickProcessHelper;
import com.talsatra.baseclient.activities.qr.QRActivity;
import com.talsatra.baseclient.knowledge.interfaces.SimpleKnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.baseclient.observemedia.ObserveMediaActivity;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.baseclient.utils.FileAttachmentUtilsClient;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.ScanBarcodeTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.FileAttachmentUtil;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.HashMap;

public class TicketTaskStepFragment extends BaseOverlayFragment {
    private static final String TAG = "TicketTaskStepFragment";

    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides use these constants, so
     * changing a value here keeps them matched.
     */
    private static final String ARG_TASK_STEP = "ARG_TASK_STEP_STEP";
    private static final String ARG_TASK_STATE = "ARG_TASK_STATE";
    private static final String IS_LAST_STEP = "ARG_IS_LAST_STEP";
    private static final String ARG_ALL_STEPS_CONTAINER = "ARG_ALL_STEPS_CONTAINER";
    private static final String ARG_TICKET_TASK_UUID = "ARG_TICKET_TASK_UUID";

    /**
     * Step id to step name, used by TicketTaskUtils.getNextBranchStepOrNull for the branch hint;
     * stays null when the arguments hold no StepsContainer.
     */
    private HashMap<Integer, String> mTaskStepsIdNameMap = null;

    private TicketTaskStepItemsAdapter mAdapter;
    private TicketTaskStep mTicketTaskStep;
    /**
     * False until setStepEditable or redoStep sets it; it gates the finish button, the branch hint
     * and the adapter's editability.
     */
    private boolean mStepEditable;
    /**
     * Chooses the check icon instead of the arrow on the finish button and the last-step wording
     * in the incomplete-actions dialog.
     */
    private boolean mLastStep;

    private TextView mStepActionDate;
    /**
     * Used in place of mStepActionDate when the step name reads right to left.
     */
    private TextView mStepActionDateRtl;
    private TextView mCommentTextView;
    private View mCommentsLayout;
    private FloatingActionButton mFinishStepButton;
    private View mBadgeIncomplete;
    private View mBadgeCompleted;
    /**
     * Created in onActivityCreated and used only by the default branch of the item click listener.
     */
    private ItemClickProcessHelper mClickProcessHelper;
    private TextView mUncompletedActionsCountTv;
    private View mSelectedBranchLayout;
    private TextView mSelectedBranchView;

    private String mTaskUUid;
    private ProcedureState mTaskState;

    public static Fragment newInstance(TicketTaskStep step, ProcedureState taskState, boolean isLastStep,
                                       String ticketTaskUuid, HashMap<Integer, String> taskStepsIdNameMap) {
        TicketTaskStepFragment fragment = new TicketTaskStepFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TASK_STEP, step);
        args.putSerializable(ARG_TASK_STATE, taskState);
        args.putBoolean(IS_LAST_STEP, isLastStep);
        // The map is stored inside a StepsContainer and unwrapped in onCreate; a null map gives a
        // container that holds null.
        args.putSerializable(ARG_ALL_STEPS_CONTAINER, new StepsContainer(taskStepsIdNameMap));
        args.putString(ARG_TICKET_TASK_UUID, ticketTaskUuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * May be called before the view exists: updateEditableState null-checks the button, branch
     * views and adapter, so only the flag is kept until updateStepState runs from onCreateView.
     */
    void setStepEditable(boolean stepEditable) {
        mStepEditable = stepEditable;
        updateEditableState();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A step stored as a Parcelable comes back as a new object, so changes made to it here
            // do not reach the caller's instance.
            mTicketTaskStep = getArguments().getParcelable(ARG_TASK_STEP);
            mTaskState = (ProcedureState) getArguments().getSerializable(ARG_TASK_STATE);
            mLastStep = getArguments().getBoolean(IS_LAST_STEP);
            mTaskUUid = getArguments().getString(ARG_TICKET_TASK_UUID);
            StepsContainer stepsContainer = (StepsContainer) getArguments().getSerializable(ARG_ALL_STEPS_CONTAINER);
            if(stepsContainer != null) mTaskStepsIdNameMap = stepsContainer.getStepsIdName();
        }

        // Both listener lookups run here and throw a RuntimeException unless the parent fragment
        // or the activity implements the interface, so the host must be set up before this
        // fragment is created.
        mAdapter = new TicketTaskStepItemsAdapter(getOnActionTakenListener(), getActionDelegate(),
                getItemsClickListener(), mTicketTaskStep, getChildFragmentManager(), mTaskState, mTaskUUid);
        // Rows follow the step's order index, not the order in which items were stored.
        mAdapter.updateData(mTicketTaskStep.getStepItemsSortedByOrderIndex());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once the activity exists, because the helper receives this fragment and the
        // knowledge entities database manager.
        mClickProcessHelper = new ItemClickProcessHelper(this, null,
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_task_step, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.tools_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        // Hides any soft keyboard left open, for example by a previous step's input, when this
        // step's view is built.
        SoftKeyboardUtil.hideKeyboard(this);
        // Nested scrolling is turned off, so the list scrolls with the layout that contains it
        // rather than on its own.
        recyclerView.setNestedScrollingEnabled(false);

        mFinishStepButton = view.findViewById(R.id.finish_step_button);
        BrandingManager.getInstance().setColorsToView(mFinishStepButton);
        mBadgeIncomplete = view.findViewById(R.id.badge_incomplete);
        mBadgeCompleted = view.findViewById(R.id.badge_completed);

        setupStepName(view);

        //hide if empty
        TextView stepDescriptionTV = view.findViewById(R.id.step_description);
        // An empty or null description removes the view with GONE, so it takes no space.
        if (TextUtils.isEmpty(mTicketTaskStep.getDescription())) {
            stepDescriptionTV.setVisibility(View.GONE);
        } else {
            stepDescriptionTV.setText(mTicketTaskStep.getDescription());
        }

        View separator = view.findViewById(R.id.step_separator);
        // INVISIBLE keeps the separator's space while hiding it when the first row is an action.
        separator.setVisibility(mAdapter.isFirstItemAction() ? View.INVISIBLE : View.VISIBLE);

        mStepActionDate = view.findViewById(R.id.step_action_date);
        mStepActionDateRtl = view.findViewById(R.id.step_action_date_rtl);
        mCommentsLayout = view.findViewById(R.id.comments_layout);
        mCommentTextView = view.findViewById(R.id.comment);
        mUncompletedActionsCountTv = view.findViewById(R.id.step_uncompleted_actions);
        mSelectedBranchLayout = view.findViewById(R.id.selected_branch_hint_layout);
        mSelectedBranchView = view.findViewById(R.id.selected_branch_name);

        BrandingManager.getInstance().setColorsToView(mSelectedBranchView);
        BrandingManager.getInstance().setColorsToView(mSelectedBranchLayout);

        // Runs last because it writes to the date, comment, count and badge views assigned above.
        updateStepState();
        return view;
    }

    /**
     * Builds the title from the display index alone when the name is empty, otherwise from index
     * and name; for example, a step with index 3 and no name gets the procedure_step_holder text
     * with 3. KnowledgeUtil.getStepTitle then marks it using the mandatory flag.
     */
    private void setupStepName(View rootView) {
        TextView stepNameTV = rootView.findViewById(R.id.step_name);
        String stepTitle = TextUtils.isEmpty(mTicketTaskStep.getName())
                ? getString(R.string.procedure_step_holder, mTicketTaskStep.getOrderIndexForDisplay())
                : getString(R.string.procedure_step_holder_title,
                mTicketTaskStep.getOrderIndexForDisplay(), mTicketTaskStep.getName());
        stepNameTV.setText(KnowledgeUtil.getStepTitle(getContext(), stepTitle, mTicketTaskStep.isMandatory()));
    }

    /**
     * Returns early when no step is loaded. For a finished step it shows the update time, the
     * comment only when present, and a plural count of uncompleted actions only when above zero;
     * for example, 2 gives the plural string filled with "2". An unfinished step hides all three.
     */
    void updateStepState() {
        if (mTicketTaskStep == null) {
            return;
        }
        updateEditableState();
        updateBadgesState();

        if (mTicketTaskStep.isFinished()) {
            // An empty name takes the left-to-right branch; a name such as Hebrew or Arabic text,
            // which BidiFormatter reports as RTL, puts the date in the RTL view.
            if (!TextUtils.isEmpty(mTicketTaskStep.getName())
                    && BidiFormatter.getInstance().isRtl(mTicketTaskStep.getName())) {
                mStepActionDateRtl.setText(DateUtils.toDateTimeSortLocalized(mTicketTaskStep.getStepUpdatedTime()));
                mStepActionDate.setVisibility(View.GONE);
                mStepActionDateRtl.setVisibility(View.VISIBLE);
            } else {
                mStepActionDate.setText(DateUtils.toDateTimeSortLocalized(mTicketTaskStep.getStepUpdatedTime()));
                mStepActionDate.setVisibility(View.VISIBLE);
                mStepActionDateRtl.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(mTicketTaskStep.getStepComment())) {
                mCommentsLayout.setVisibility(View.GONE);
            } else {
                mCommentsLayout.setVisibility(View.VISIBLE);
                mCommentTextView.setText(mTicketTaskStep.getStepComment());
            }
            int uncompletedActionsCount = mTicketTaskStep.getUncompletedActionsCount();
            if (uncompletedActionsCount > 0) {
                mUncompletedActionsCountTv.setVisibility(View.VISIBLE);
                mUncompletedActionsCountTv.setText(ResourcesManager.getQuantityString(R.plurals.uncompleted_actions_count,
                        uncompletedActionsCount, String.valueOf(uncompletedActionsCount)));
            } else {
                mUncompletedActionsCountTv.setVisibility(View.GONE);
            }
        } else {
            mUncompletedActionsCountTv.setVisibility(View.GONE);
            mUncompletedActionsCountTv.setText(null);
            mStepActionDate.setVisibility(View.GONE);
            mStepActionDateRtl.setVisibility(View.GONE);
            mCommentsLayout.setVisibility(View.GONE);
        }
        // Clears the forced uncompleted label that the cancel path of finishStep turns on.
        mAdapter.setForceUncompletedLabel(false);
    }

    /**
     * COMPLETED shows only the completed badge, SKIPPED with uncompleted actions shows only the
     * incomplete badge, and every other case hides both.
     */
    private void updateBadgesState() {
        switch (mTicketTaskStep.getState()) {
            case COMPLETED:
                mBadgeCompleted.setVisibility(View.VISIBLE);
                mBadgeIncomplete.setVisibility(View.GONE);
                break;
            case SKIPPED:
                // A skipped step with no uncompleted actions falls through into default on
                // purpose, so both badges are hidden.
                if (mTicketTaskStep.hasUncompletedActions()) {
                    mBadgeCompleted.setVisibility(View.GONE);
                    mBadgeIncomplete.setVisibility(View.VISIBLE);
                    break;
                }
            default:
                mBadgeCompleted.setVisibility(View.GONE);
                mBadgeIncomplete.setVisibility(View.GONE);
                break;
        }
    }

    public TicketTaskStep.TicketTaskState getStepState() {
        return mTicketTaskStep.getState();
    }

    /**
     * Resets the step model, makes it editable, refreshes the header and every row, and returns
     * the same step instance so the caller can keep using it.
     */
    public TicketTaskStep redoStep() {
        mTicketTaskStep.redoStep();
        setStepEditable(true);
        updateStepState();
        mAdapter.notifyDataSetChanged();
        return mTicketTaskStep;
    }

    /**
     * Each part null-checks its own views or adapter, so this is safe to call at any point in the
     * lifecycle.
     */
    private void updateEditableState() {
        updateFinishStepButton();
        updateBranchHint();
        if (mAdapter != null) {
            mAdapter.setStepEditable(mStepEditable);
        }
    }

    /**
     * The button shows only when the task is active and the step is editable; the click listener
     * is set again on each refresh, so it always calls this fragment's finishStep.
     */
    private void updateFinishStepButton() {
        if (mFinishStepButton != null) {
            if (TicketTaskUtils.isTaskActive(mTaskState) && mStepEditable) {
                mFinishStepButton.show();
                mFinishStepButton.setImageResource(mLastStep ? R.drawable.ic_check_black : R.drawable.ic_arrow_right);
                mFinishStepButton.setOnClickListener(view -> finishStep());
            } else {
                mFinishStepButton.hide();
            }
        }
    }

    /**
     * The hint is visible only for an active, editable task when TicketTaskUtils returns a next
     * branch step name; a null result hides it.
     */
    private void updateBranchHint() {
        if (mSelectedBranchLayout != null && mSelectedBranchView != null) {
            if (TicketTaskUtils.isTaskActive(mTaskState) && mStepEditable) {
                String nextBranchTicketTaskStepOrNull = TicketTaskUtils.getNextBranchStepOrNull(mTaskStepsIdNameMap, mTicketTaskStep);
                if (null == nextBranchTicketTaskStepOrNull) {
                    mSelectedBranchLayout.setVisibility(View.GONE);
                } else {
                    mSelectedBranchLayout.setVisibility(View.VISIBLE);
                    mSelectedBranchView.setText(nextBranchTicketTaskStepOrNull);
                }
            } else {
                mSelectedBranchLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the step's own finishStep returns true, the listener is told at once. Otherwise a confirm
     * dialog warns about incomplete actions. OK skips the step, asking for a comment first when
     * the step is mandatory, and Cancel forces the uncompleted label in the list until the next
     * updateStepState.
     */
    private void finishStep() {
        if (mTicketTaskStep.finishStep()) {
            notifyListenerStepWasFinished();
        } else {
            DialogHelper.showBasicConfirmDialog(getContext(), getString(
                    mLastStep ? R.string.not_all_actions_completed_last_step : R.string.not_all_actions_completed),
                    getString(R.string.cancel),
                    getString(android.R.string.ok),
                    () -> {
                        if (mTicketTaskStep.isMandatory()) {
                            showAddStepSkipCommentDialog();
                        } else {
                            // An optional step is skipped with no comment and reported at once.
                            mTicketTaskStep.skipStep(null);
                            notifyListenerStepWasFinished();
                        }
                    },
                    () -> mAdapter.setForceUncompletedLabel(true)
            ).show();
        }
    }

    /**
     * Only a mandatory step comes here; the entered text becomes the skip comment before the
     * listener is told.
     */
    private void showAddStepSkipCommentDialog() {
        DialogHelper.showTextInputDialog(getContext(),
                getString(R.string.add_your_comments),
                null,
                null,
                comment -> {
                    mTicketTaskStep.skipStep(comment);
                    notifyListenerStepWasFinished();
                },
                false);
    }

    private void notifyListenerStepWasFinished() {
        // mLastStep goes along, so the listener can tell whether this step ends the task.
        getOnActionTakenListener().onStepFinished(mTicketTaskStep, mLastStep);
    }

    /**
     * The parent fragment is checked before the activity, and the lookup is made again on each
     * call rather than cached.
     */
    private TicketTaskStepItemsAdapter.OnActionTakenListener getOnActionTakenListener() {
        if (getParentFragment() instanceof TicketTaskStepItemsAdapter.OnActionTakenListener) {
            return (TicketTaskStepItemsAdapter.OnActionTakenListener) getParentFragment();
        } else if ((getActivity() instanceof TicketTaskStepItemsAdapter.OnActionTakenListener)) {
            return (TicketTaskStepItemsAdapter.OnActionTakenListener) getActivity();
        } else {
            throw new RuntimeException("Either parent fragment or Activity should implement OnActionTakenListener");
        }
    }

    private TicketTaskStepItemsAdapter.ActionsDelegate getActionDelegate() {
        if (getParentFragment() instanceof TicketTaskStepItemsAdapter.ActionsDelegate) {
            return (TicketTaskStepItemsAdapter.ActionsDelegate) getParentFragment();
        } else if ((getActivity() instanceof TicketTaskStepItemsAdapter.ActionsDelegate)) {
            return (TicketTaskStepItemsAdapter.ActionsDelegate) getActivity();
        } else {
            throw new RuntimeException("Either parent fragment or Activity should implement ActionsDelegate");
        }
    }

    /**
     * Sends clicks by entity type: actions go to handleTicketTaskActionClick, images open the
     * media viewer over all of the step's images starting at the clicked one, text does nothing,
     * and every other type goes to KnowledgeUtil.openKnowledgeItem.
     */
    private SimpleKnowledgeActionClickListener getItemsClickListener() {
        return new SimpleKnowledgeActionClickListener() {
            @Override
            public void onItemClick(KnowledgeBaseEntityDB entity, Integer step) {
                switch (entity.getType()) {
                    case "PROCEDURE_ACTION":
                        handleTicketTaskActionClick((TicketTaskAction) entity);
                        break;
                    case "IMAGE":
                        KnowledgeImageEntityDB knowImage = (KnowledgeImageEntityDB) entity;
                        // The viewer opens only when the common KnowledgeUtil check accepts the
                        // image; otherwise the click is ignored.
                        if (com.talsatra.common.utils.KnowledgeUtil.checkKnowledgeImageCanBeOpened(knowImage)) {
                            ObserveMediaActivity.start(getContext(),
                                    mTicketTaskStep.getKnowledgeImages(),
                                    knowImage.getItemId());
                        }
                        break;
                    case "TEXT":
                        break;
                    default:
                        String opened = KnowledgeUtil.openKnowledgeItem(getActivity(), null, entity);
                        // The result string from openKnowledgeItem goes to the helper, which
                        // handles a failed open for this entity.
                        mClickProcessHelper.handleOpenKnowledgeItemError(opened, entity);
                        break;
                }
            }

            // Each supported action type is converted to a chat message item and opened in its
            // viewer; any other action type is ignored.
            private void handleTicketTaskActionClick(TicketTaskAction ticketTaskAction) {
                switch (ticketTaskAction.getActionType()) {
                    case "SCAN_BARCODE":
                        QRActivity.start(getContext(), null,
                                3,
                                ((ScanBarcodeTaskAction) ticketTaskAction).convertToObservableMessageItem());
                        break;
                    case "TAKE_IMAGE":
                        ObserveMediaActivity.start(getContext(),
                                ((TakeImageTaskAction) ticketTaskAction).convertToObservableMessageItem());
                        break;
                    case "RECORD_VIDEO":
                        VideoChatMessage videoChatMessage =
                            ((RecordVideoTaskAction) ticketTaskAction).convertToObservableMessageItem();
                        // The lambda is the client-side way of opening the video, passed along
                        // with the message to the common attachment opener.
                        FileAttachmentUtil.openAttachmentChatMessage(getActivity(),
                                videoChatMessage,
                                () -> FileAttachmentUtilsClient.openAttachmentChatMessageInternal(
                                        videoChatMessage, getActivity(), null),
                                true);
                        break;
                }
            }
        };
    }

    /**
     * Reads the MEDIA_DATA and TYPE extras and copies the captured media into mDelegatedAction,
     * whose class must match TYPE: TakeImageTaskAction for IMAGE, RecordVideoTaskAction for VIDEO,
     * or the cast throws ClassCastException. A TYPE extra that is absent gives a null string, and
     * switching on it throws NullPointerException.
     */
    private void handleMediaActionResultIntent(@NonNull Intent data) {
        Serializable messageObj = data.getSerializableExtra("MEDIA_DATA");
        String type = data.getStringExtra("TYPE");
        // Any other TYPE value matches no case, so nothing is changed or reported.
        switch (type) {
            case "IMAGE":
                // Local URI, original size, annotations, description and message type all come
                // from the returned image message; the annotation image path is set to null so a
                // stale preview is not reused.
                ImageChatMessage imMessage = (ImageChatMessage) messageObj;
                ((TakeImageTaskAction) mDelegatedAction).setLocalImage(
                        ImageManager.adjustLocalFileUriIfNeeded(imMessage.getLocalUri()));
                ((TakeImageTaskAction) mDelegatedAction).setOriginalImageSize(
                        imMessage.getOriginalImageWidth(), imMessage.getOriginalImageHeight());
                ((TakeImageTaskAction) mDelegatedAction).setAnnotationData(imMessage.getAnnotationsInfo());
                ((TakeImageTaskAction) mDelegatedAction).setAnnotationsLayersDescriptions(
                        imMessage.getAnnotationsLayersDescriptions());
                // reset preview
                ((TakeImageTaskAction) mDelegatedAction).setAnnotationImagePath(null);
                ((TakeImageTaskAction) mDelegatedAction).setImageDescription(imMessage.getImageDescription());
                ((TakeImageTaskAction) mDelegatedAction).setImageMessageType(imMessage.getMessageType());
                // The position of the delegated action is not known here, so every row is
                // refreshed.
                mAdapter.notifyDataSetChanged();
                // 0L is passed as the last argument for both image and video results.
                getOnActionTakenListener().onActionTaken(mTicketTaskStep, mDelegatedAction, 0L);
                break;
            case "VIDEO":
                VideoChatMessage videoChatMessage = (VideoChatMessage) messageObj;
                ((RecordVideoTaskAction) mDelegatedAction).setLocalVideo(
                        ImageManager.adjustLocalFileUriIfNeeded(videoChatMessage.getLocalUri()),
                        videoChatMessage.getVideoResolution());
                mAdapter.notifyDataSetChanged();
                getOnActionTakenListener().onActionTaken(mTicketTaskStep, mDelegatedAction, 0L);
                break;
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Procedures";
    }

    /**
     * A negative position, for example -1, refreshes every row, while a position such as 2
     * refreshes only that row. The header state is refreshed only when the action left the step
     * finished. Any exception is caught and printed, so the caller never sees a failed refresh.
     */
    public void onActionTaken(int taskActionPosition) {
        // check if step and actions are updated
        Log.d(TAG, "updateAdapter");
        try {
            if (taskActionPosition < 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyItemChanged(taskActionPosition);
            }

            if (mTicketTaskStep.isFinished()) {
                updateStepState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region external intents processing
    private TicketTaskAction mDelegatedAction;


    /**
     * Keeps the action in mDelegatedAction, which holds the last one received, then applies the
     * intent to it. A null action is logged with a RuntimeException attached for its stack trace,
     * and the intent is not read.
     */
    public void onReceiveMediaActionResultIntent(TicketTaskAction delegatedAction, Intent data) {
        Log.d(TAG, "onReceiveMediaActionResultIntent");
        mDelegatedAction = delegatedAction;
        if (mDelegatedAction == null) {
            Log.e(TAG, "Delegated action not found in adapter", new RuntimeException("mDelegatedAction == null"));
            return;
        }
        handleMediaActionResultIntent(data);
    }

    //endregion

    static class StepsContainer implements Serializable {
        /**
         * Holds the map that newInstance passes in, so it travels in the Bundle as one
         * Serializable value.
         */
        private final HashMap<Integer, String> stepsIdName;

        /**
         * Private, so within this code only the outer class creates it, in newInstance.
         */
        private StepsContainer(HashMap<Integer, String> stepsIdName) {
            this.stepsIdName = stepsIdName;
        }

        public HashMap<Integer, String> getStepsIdName() {
            return stepsIdName;
        }
    }
}
