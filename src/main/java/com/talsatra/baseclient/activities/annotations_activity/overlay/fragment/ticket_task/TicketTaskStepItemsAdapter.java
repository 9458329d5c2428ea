/*
 * Shows the actions of one ticket-task step as a list, choosing a row layout for each action type
 * and recording what the user does in each row. getItemType maps an action's type string to a
 * private view-type code, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * sends each holder to an init method for its kind. The init methods share two checks, isEditable
 * and checkActionClick, which decide whether a click changes the action or only shows a toast
 * explaining why it cannot. Every change to an action's value is written onto the action object,
 * the row is rebound, and the change is reported through OnActionTakenListener. Capturing an
 * image, recording a video and scanning a barcode are passed to ActionsDelegate, while signatures,
 * text input and option selection are handled in place.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.dialog.MakeSignatureDialogFragment;
import com.talsatra.baseclient.adapters.viewholders.ChatViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureActionInactiveViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureStepItemsAdapter;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.CheckBoxTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.RecordVideoTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.ScanQrTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.SelectOptionTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.SignatureTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.TakeImageTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.TaskActionContentStubViewHolder;
import com.talsatra.baseclient.knowledge.adapter.procedure.task_actions.TextInputTaskActionViewHolder;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.CheckBoxTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.ScanBarcodeTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SelectOptionTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SignatureTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TextInputTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.talsatra.common.utils.preview.PreviewHelper;

public class TicketTaskStepItemsAdapter extends ProcedureStepItemsAdapter {

    private static final String LOG_TAG = TicketTaskStepItemsAdapter.class.getSimpleName();

    /**
     * View-type codes returned by getItemType and matched again in onCreateViewHolder and
     * onBindViewHolder. They must stay distinct from one another so the two switches stay
     * consistent. Any type not listed here falls through to the superclass.
     */
    private static final int TYPE_ACTION_CHECKBOX = 901;
    private static final int TYPE_ACTION_RECORD_VIDEO = 903;
    private static final int TYPE_ACTION_TAKE_IMAGE = 904;
    private static final int TYPE_ACTION_SCAN_BARCODE = 905;
    private static final int TYPE_ACTION_TEXT_INPUT = 906;
    private static final int TYPE_ACTION_SIGNATURE = 907;
    private static final int TYPE_ACTION_SELECT_OPTION = 908;
    private static final int TYPE_ACTION_RECORD_AUDIO = 909;

    /**
     * The step whose actions are listed. It supplies the numbering and the pending, skipped and
     * completed checks, and it is passed back with every listener callback.
     */
    private final TicketTaskStep mStep;
    private final OnActionTakenListener mActionListener;
    private final FragmentManager mDialogFragmentManager;
    private final ActionsDelegate mActionsDelegate;
    /**
     * Both fields are final and set only in the constructor. A change in the task's state is
     * therefore not seen until a new adapter is built.
     */
    private final ProcedureState mTaskState;
    private final boolean mTaskActive;
    /**
     * Identifies the task when building the file location for a signature image.
     */
    private final String mTaskUUid;

    /**
     * When true, every row whose action is not taken shows the incomplete label, even if the step
     * is not skipped.
     */
    private boolean mForceUncompletedLabel;
    /**
     * Defaults to false, so no row is editable until setStepEditable(true) is called, even while
     * the task is active.
     */
    private boolean mStepEditable;

    TicketTaskStepItemsAdapter(final OnActionTakenListener listener,
                               final ActionsDelegate actionsDelegate,
                               final KnowledgeActionClickListener<KnowledgeBaseEntityDB> clickListener,
                               final TicketTaskStep
                                       step,
                               final FragmentManager
                                       dialogFragmentManager,
                               final ProcedureState
                                       taskState,
                               final String taskUuid) {
        super(clickListener, step);
        mStep = step;
        mActionListener = listener;
        mActionsDelegate = actionsDelegate;
        mDialogFragmentManager = dialogFragmentManager;
        mTaskState = taskState;
        // The active flag is worked out once from the initial state and is reused by isEditable
        // and checkActionClick on every bind and click.
        mTaskActive = TicketTaskUtils.isTaskActive(mTaskState);
        mTaskUUid = taskUuid;
    }

    @Override
    protected boolean isHeaderEnabled() {
        // Turns off the superclass header row, so the list holds only the step's items.
        return false;
    }

    @Override
    protected int getItemType(KnowledgeBaseEntityDB item) {
        // Only items typed "PROCEDURE_ACTION" are cast to TicketTaskAction. Any other item keeps
        // the superclass's type.
        if (item.getType().equals("PROCEDURE_ACTION")) {
            TicketTaskAction action = (TicketTaskAction) item;
            switch (action.getActionType()) {
                case "CHECKBOX":
                    return TYPE_ACTION_CHECKBOX;
                case "TEXT_INPUT":
                    return TYPE_ACTION_TEXT_INPUT;
                case "SCAN_BARCODE":
                    return TYPE_ACTION_SCAN_BARCODE;
                case "TAKE_IMAGE":
                    return TYPE_ACTION_TAKE_IMAGE;
                case "RECORD_VIDEO":
                    return TYPE_ACTION_RECORD_VIDEO;
                case "SIGNATURE":
                    return TYPE_ACTION_SIGNATURE;
                case "SELECT_OPTION":
                // Branching actions reuse the select-option layout and binding, so both cast to
                // SelectOptionTaskAction in onBindViewHolder.
                case "BRANCHING":
                    return TYPE_ACTION_SELECT_OPTION;
                case "RECORD_AUDIO":
                    return TYPE_ACTION_RECORD_AUDIO;
                default:
                    // An unknown action type is only logged and falls through to the superclass
                    // mapping below, so it still gets a row.
                    Log.d(LOG_TAG, "Unknown action type: " + action.getActionType());
            }
        }
        return super.getItemType(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stores the parent in the superclass field before any branch runs, so it is set for the
        // adapter's own types and for the superclass's types alike.
        mParent = parent;
        switch (viewType) {
            case TYPE_ACTION_CHECKBOX:
                return createCheckBoxActionViewHolder(parent);
            case TYPE_ACTION_TEXT_INPUT:
                return createTextInputActionViewHolder(parent);
            case TYPE_ACTION_RECORD_VIDEO:
                return createRecordVideoActionViewHolder(parent);
            case TYPE_ACTION_SCAN_BARCODE:
                return createScanQrActionViewHolder(parent);
            case TYPE_ACTION_TAKE_IMAGE:
                return createTakeImageActionViewHolder(parent);
            case TYPE_ACTION_SELECT_OPTION:
                return createSelectOptionActionViewHolder(parent);
            case TYPE_ACTION_SIGNATURE:
                return createSignatureActionViewHolder(parent);
            case TYPE_ACTION_RECORD_AUDIO:
                // Audio recording has no interactive row here. It gets the plain inactive layout,
                // which shows only the number, the title and the incomplete label.
                return createProcedureActionViewHolder(parent);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Each create method inflates its own layout without attaching it to the parent, as
     * RecyclerView requires, and wraps it in the matching holder. The casts in onBindViewHolder
     * depend on each view type always getting the holder class built here.
     */
    private ChatViewHolder createProcedureActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_procedure_action_inactive, parent, false);
        return new ProcedureActionInactiveViewHolder(view);
    }

    private ChatViewHolder createTakeImageActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_take_image, parent, false);
        return new TakeImageTaskActionViewHolder(view);
    }

    private ChatViewHolder createRecordVideoActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_record_video, parent, false);
        return new RecordVideoTaskActionViewHolder(view);
    }

    private ChatViewHolder createCheckBoxActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_check_box, parent, false);
        return new CheckBoxTaskActionViewHolder(view);
    }

    private ChatViewHolder createScanQrActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_scan_qr, parent, false);
        return new ScanQrTaskActionViewHolder(view);
    }

    private ChatViewHolder createSelectOptionActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_select_option, parent, false);
        return new SelectOptionTaskActionViewHolder(view);
    }

    private ChatViewHolder createSignatureActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_signature, parent, false);
        return new SignatureTaskActionViewHolder(view);
    }

    private ChatViewHolder createTextInputActionViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_task_action_input_text, parent, false);
        return new TextInputTaskActionViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB item, int viewType, int position) {
        // Each case casts both the holder and the item to the classes paired with that view type
        // in onCreateViewHolder and getItemType. It then returns, so the superclass binding runs
        // only for types not handled here.
        switch (viewType) {
            case TYPE_ACTION_CHECKBOX:
                initCheckBoxLayout((CheckBoxTaskActionViewHolder) holder, (CheckBoxTaskAction) item, position);
                return;
            case TYPE_ACTION_RECORD_VIDEO:
                initRecordVideoLayout((RecordVideoTaskActionViewHolder) holder, (RecordVideoTaskAction) item, position);
                return;
            case TYPE_ACTION_SCAN_BARCODE:
                initScanQrLayout((ScanQrTaskActionViewHolder) holder, (ScanBarcodeTaskAction) item, position);
                return;
            case TYPE_ACTION_TAKE_IMAGE:
                initTakeImageLayout((TakeImageTaskActionViewHolder) holder, (TakeImageTaskAction) item, position);
                return;
            case TYPE_ACTION_SELECT_OPTION:
                initSelectOptionLayout((SelectOptionTaskActionViewHolder) holder, (SelectOptionTaskAction) item, position);
                return;
            case TYPE_ACTION_SIGNATURE:
                initSignatureLayout((SignatureTaskActionViewHolder) holder, (SignatureTaskAction) item, position);
                return;
            case TYPE_ACTION_TEXT_INPUT:
                initTextInputLayout((TextInputTaskActionViewHolder) holder, (TextInputTaskAction) item, position);
                return;
            case TYPE_ACTION_RECORD_AUDIO:
                initBaseActionLayout((ProcedureActionInactiveViewHolder) holder, (TicketTaskAction) item, position);
                return;
        }
        super.onBindViewHolder(holder, item, viewType, position);
    }

    /**
     * Shared first step of every action row: the number, the title and the incomplete label. The
     * number passes the step's display index and the action's zero-based index plus one; for
     * example, the first action of a step displayed as 3 passes 3 and 1 to the string resource.
     */
    private void initBaseActionLayout(final ProcedureActionInactiveViewHolder holder,
                                      final TicketTaskAction action,
                                      final int position) {
        holder.mNumber.setText(holder.itemView.getContext().getString(R.string.procedure_action_list_number,
                mStep.getOrderIndexForDisplay(),
                (mStep.getActionIndex(action) + 1)));
        holder.mTitle.setText(action.getName());
        // Some layouts may have no incomplete label, so it is null-checked. When present, it shows
        // only if the step is skipped or the label is forced, and the action has not been taken
        // yet.
        if (holder.mIncompleteActionLabel != null) {
            holder.mIncompleteActionLabel.setVisibility(shouldDisplayUncompletedActionLabel() &&
                    !action.isActionTaken() ? View.VISIBLE : View.GONE);
        }
        setTag(holder, null, position);
    }

    /**
     * The stub is the placeholder a user taps to perform a not-yet-taken action. Its caption and
     * icon come from the action. It is disabled when the task state makes step actions
     * unclickable, so then a tap does nothing at all.
     */
    private void initContentStubLayout(final TaskActionContentStubViewHolder holder, final TicketTaskAction action) {
        if (action.isActionTaken()) {
            holder.mStubLayout.setVisibility(View.GONE);
        } else {
            holder.mStubLayout.setVisibility(View.VISIBLE);
            holder.mStubCaption.setText(action.getActionStubCaption());
            holder.mStubIcon.setImageResource(action.getActionStubIcon());
            holder.mStubLayout.setEnabled(isStepActionClickable());
        }
    }

    private void initTakeImageLayout(final TakeImageTaskActionViewHolder holder,
                                     final TakeImageTaskAction action,
                                     final int position) {
        initBaseActionLayout(holder, action, position);
        initContentStubLayout(holder, action);
        if (action.isActionTaken()) {
            holder.mResultLayout.setVisibility(View.VISIBLE);

            // Prefers the locally captured image and falls back to the action's stored value when
            // there is no local copy. The same rule is used for video and for signatures.
            PreviewHelper.displayImageAndAnnotations(action,
                    action.getLocalImage() == null ?
                    action.getValue() : action.getLocalImage(),
                    holder.mImageView, holder.mAnnotationsView,
                false, holder.mPlaceholder);

            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));

            if (isEditable()) {
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                // Deleting clears the action's value, rebinds the row so it returns to the stub
                // layout, and reports the change with a previous action time of 0. The same three
                // steps appear in every delete button in this class.
                holder.mDeleteButton.setOnClickListener(view -> {
                    action.resetValue();
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, 0);
                });
            } else {
                holder.mDeleteButton.setVisibility(View.GONE);
            }

            // Tapping the result opens the item through the superclass click listener, using the
            // image's own item id rather than the action's item id.
            holder.mContentLayout.setOnClickListener(view -> mOnItemClickListener.onItemClick(action,
                    action.getImageItemId()));
        } else {
            holder.mResultLayout.setVisibility(View.GONE);
            // The capture request goes through the wrapper, so it reaches the delegate only when
            // isEditable holds. Otherwise the user gets a toast explaining why the action is
            // blocked.
            holder.mStubLayout.setOnClickListener(getActionClickListenerWrapper(view ->
                mActionsDelegate.onCaptureImageActionRequested(mStep, action)
            ));
        }
    }

    private void initRecordVideoLayout(final RecordVideoTaskActionViewHolder holder,
                                       final RecordVideoTaskAction action,
                                       final int position) {
        initBaseActionLayout(holder, action, position);
        initContentStubLayout(holder, action);
        if (action.isActionTaken()) {
            holder.mResultLayout.setVisibility(View.VISIBLE);
            // The same local-first choice as for images, applied to the video preview. The first
            // and last arguments are passed as null.
            PreviewHelper.displayVideoPreview(null,
                    action.getLocalVideo() == null ?
                            action.getValue() :
                            action.getLocalVideo(),
                    holder.mPreview,
                    holder.mPlaceholder,
                    null);
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));
            if (isEditable()) {
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mDeleteButton.setOnClickListener(view -> {
                    action.resetValue();
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, 0);
                });
            } else {
                holder.mDeleteButton.setVisibility(View.GONE);
            }
            holder.mContentLayout.setOnClickListener(view ->
                    mOnItemClickListener.onItemClick(action, action.getItemId())
            );
        } else {
            holder.mResultLayout.setVisibility(View.GONE);
            holder.mStubLayout.setOnClickListener(getActionClickListenerWrapper(view ->
                mActionsDelegate.onRecordVideoActionRequested(mStep, action)
            ));
        }
    }

    private void initSignatureLayout(final SignatureTaskActionViewHolder holder,
                                     final SignatureTaskAction action,
                                     final int position) {
        initBaseActionLayout(holder, action, position);
        initContentStubLayout(holder, action);
        if (action.isActionTaken()) {
            holder.mResultView.setVisibility(View.VISIBLE);
            if (isEditable()) {
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mDeleteButton.setOnClickListener(view -> {
                    action.resetValue();
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, 0);
                });
            } else {
                holder.mDeleteButton.setVisibility(View.GONE);
            }
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));

            // Shows the signature from its local file if one was just drawn, and otherwise from
            // the stored value.
            ImageManager.displayImage(action.getLocalSignatureUri() == null ?
                            action.getValue() :
                            action.getLocalSignatureUri(),
                    holder.mSignatureImage);
        } else {
            holder.mResultView.setVisibility(View.GONE);
            holder.mStubLayout.setOnClickListener(getActionClickListenerWrapper(view -> {

                // The dialog is given a file location built for this action and task, presumably
                // where the drawn signature will be saved. Once the signature is taken, the local
                // location is stored on the action, the row is rebound to show the result, and the
                // change is reported.
                MakeSignatureDialogFragment dialogFragment = MakeSignatureDialogFragment.newInstance(
                        TicketTaskFileUtils.getFileUriForActionTaken(action, mTaskUUid, true)
                );
                dialogFragment.setSignatureTakenListener(signatureUri -> {
                    action.setLocalSignatureUri(signatureUri.toString());
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, 0);
                });
                // Uses the fragment manager passed to the constructor. That manager must still be
                // valid when the stub is tapped.
                dialogFragment.show(mDialogFragmentManager, "signatureDialog");
            }));
        }
    }

    private void initSelectOptionLayout(final SelectOptionTaskActionViewHolder holder,
                                        final SelectOptionTaskAction action,
                                        final int position) {
        initBaseActionLayout(holder, action, position);
        // Only the visible options are offered, with the current value as the starting selection.
        // The view is enabled or disabled by task state. Its clicks are intercepted by the same
        // editability check that other actions use.
        holder.mSelectOptionView.setData(action.getVisibleListOptions(),
                action.getValue(),
                action.getName(),
                action.isMultiSelect());
        holder.mSelectOptionView.setFragmentManager(mDialogFragmentManager);
        holder.mSelectOptionView.setEnabled(isStepActionClickable());
        holder.mSelectOptionView.setClickInterceptor(getActionClickListenerWrapper(holder.mSelectOptionView));
        holder.mSelectOptionView.setListener(selectedIds -> {
            // Only report when the selection actually changed
            if (action.getValue() == null ||
                    selectedIds == null ||
                    action.getValue().size() != selectedIds.size() ||
                    !action.getValue().containsAll(selectedIds)) {
                // Captured before setValue so the listener receives the action time from before
                // this change.
                long previousActionTime = action.getActionTime();
                action.setValue(selectedIds);
                notifyItemChanged(position);
                mActionListener.onActionTaken(mStep, action, previousActionTime);
            }
        });
        if (action.isActionTaken()) {
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));
            holder.mActionTime.setVisibility(View.VISIBLE);
        } else {
            holder.mActionTime.setVisibility(View.GONE);
        }
    }

    private void initScanQrLayout(final ScanQrTaskActionViewHolder holder,
                                  final ScanBarcodeTaskAction action,
                                  final int position) {
        initBaseActionLayout(holder, action, position);
        initContentStubLayout(holder, action);
        if (action.isActionTaken()) {
            holder.mResultsView.setVisibility(View.VISIBLE);
            // The scanned text is the action's stored value. The delete button's listener is
            // always set, but the button is shown only when the row is editable.
            holder.mScanResult.setText(action.getValue());
            holder.mDeleteActionValueButton.setOnClickListener(view -> {
                action.resetValue();
                notifyItemChanged(position);
                mActionListener.onActionTaken(mStep, action, 0);
            });
            holder.mDeleteActionValueButton.setVisibility(isEditable() ?
                    View.VISIBLE : View.GONE);
            holder.mContentLayout.setOnClickListener(v -> mOnItemClickListener.onItemClick(action,
                    action.getItemId()));
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));
        } else {
            holder.mResultsView.setVisibility(View.GONE);
            holder.mStubLayout.setOnClickListener(getActionClickListenerWrapper(view ->
                mActionsDelegate.onScanBarcodeActionRequested(mStep, action)
            ));
        }
    }

    private void initCheckBoxLayout(final CheckBoxTaskActionViewHolder holder, final CheckBoxTaskAction action, final int position) {
        initBaseActionLayout(holder, action, position);
        // Clears the old listener before calling setChecked. Otherwise a recycled holder would
        // fire its previous action's listener while it is being rebound to this action.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        if (action.isActionTaken()) {
            holder.mCheckBox.setChecked(action.getValue());
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));
            holder.mActionTime.setVisibility(View.VISIBLE);
        } else {
            holder.mActionTime.setVisibility(View.GONE);
            // An action that has not been taken always shows unchecked, whatever its stored value
            // is.
            holder.mCheckBox.setChecked(false);
        }
        holder.mCheckBox.setEnabled(isEditable());
        holder.mCheckBox.setClickable(isEditable());
        if (isEditable()) {
            // A toggle stores the new value, rebinds the row and reports the change. It also
            // updates the label directly so it responds at once: checking always hides the label,
            // and unchecking shows it only if labels are due.
            holder.mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                action.setValue(isChecked);
                // Uses the guarded notify because a toggle can happen while RecyclerView is
                // computing a layout or scrolling. A notify call at that moment throws
                // IllegalStateException.
                notifyItemChangedSafe(position);
                mActionListener.onActionTaken(mStep, action, 0);
                if (isChecked) {
                    holder.mIncompleteActionLabel.setVisibility(View.GONE);
                } else {
                    if (shouldDisplayUncompletedActionLabel()) {
                        holder.mIncompleteActionLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // A read-only checkbox row still takes clicks when the task state allows step actions.
            // The wrapper around a null listener runs only checkActionClick, so the tap just shows
            // the toast explaining why the box cannot change.
            holder.itemView.setOnClickListener(isStepActionClickable() ? getActionClickListenerWrapper(null) : null);
        }
    }

    /**
     * Logs and swallows the IllegalStateException that RecyclerView throws for change
     * notifications sent during layout or scroll. The row then simply is not rebound for that
     * call.
     */
    private void notifyItemChangedSafe(int position) {
        try {
            notifyItemChanged(position);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "issue when redo", e);
        }
    }

    private void initTextInputLayout(final TextInputTaskActionViewHolder holder,
                                     final TextInputTaskAction action,
                                     final int position) {
        initBaseActionLayout(holder, action, position);
        initContentStubLayout(holder, action);

        // One listener opens the text dialog pre-filled with the current value. It serves both the
        // stub, wrapped by the editability check, and the result area, set only when editable. On
        // confirm the new text is stored and reported together with the previous action time.
        View.OnClickListener listener = view -> DialogHelper.showTextInputDialog(holder.itemView.getContext(),
                ResourcesManager.getString(R.string.text_input_dialog_title),
                null,
                action.getValue(),
                userText -> {
                    long previousActionTime = action.getActionTime();
                    action.setValue(userText);
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, previousActionTime);
                }, action.getTextInputType(), action.getInputTypeHintIfNeeded(), false);

        if (action.isActionTaken()) {
            holder.mResultLayout.setVisibility(View.VISIBLE);
            holder.mActionTime.setText(DateUtils.toDateTimeSortLocalized(action.getActionTime()));
            if (isEditable()) {
                holder.mDeleteButton.setVisibility(View.VISIBLE);
                holder.mDeleteButton.setOnClickListener(view -> {
                    action.resetValue();
                    notifyItemChanged(position);
                    mActionListener.onActionTaken(mStep, action, 0);
                });
            } else {
                holder.mDeleteButton.setVisibility(View.GONE);
            }
            holder.mResult.setText(action.getValue());
            // The result area opens the dialog for editing only when the row is editable.
            // Otherwise it has no click listener.
            holder.mContentLayout.setOnClickListener(!isEditable() ? null : listener);
        } else {
            holder.mResultLayout.setVisibility(View.GONE);
            holder.mStubLayout.setOnClickListener(getActionClickListenerWrapper(listener));
        }
    }

    /**
     * Rows accept changes only when the task is active and the step has been marked editable. Both
     * conditions are needed; either one alone is not enough.
     */
    private boolean isEditable() {
        return mTaskActive && mStepEditable;
    }

    /**
     * Decides whether step action controls take clicks at all, based only on the task state. The
     * listed states, including canceled and ended, return true. Any other state returns false.
     */
    private boolean isStepActionClickable() {
        switch (mTaskState) {
            case STARTED:
            case RESUMED:
            case PAUSED:
            case CANCELED:
            case ENDED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Wraps a listener so it runs only after checkActionClick passes. A null listener is allowed,
     * in which case the wrapper only performs the check and its toast.
     */
    private View.OnClickListener getActionClickListenerWrapper(final View.OnClickListener listener) {
        return v -> {
            if (checkActionClick()) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
    }

    /**
     * The checks run in a fixed order, and only the first matching reason is shown: an inactive
     * task, then a pending step, then a skipped step, then a completed step. If the task is active
     * but the step is none of these and still not editable, the click is refused with no toast.
     */
    private boolean checkActionClick() {
        if (isEditable()) {
            return true;
        } else if (!mTaskActive) {
            Toaster.show(TicketTaskUtils
                    .getTicketTaskNotActiveToastMessage(mTaskState));
        } else if (mStep.isPending()) {
            Toaster.show(R.string.complete_previous_steps_first);
        } else if (mStep.isSkipped()) {
            Toaster.show(R.string.cannot_perform_action_on_skipped_step);
        } else if (mStep.isCompleted()) {
            Toaster.show(R.string.cannot_perform_action_on_completed_step);
        }
        return false;
    }

    private boolean shouldDisplayUncompletedActionLabel() {
        // Labels show on every step that is skipped, or on any step once
        // setForceUncompletedLabel(true) is called.
        return mStep.isSkipped() || mForceUncompletedLabel;
    }

    void setForceUncompletedLabel(boolean forceUncompletedLabel) {
        mForceUncompletedLabel = forceUncompletedLabel;
        // Rebinds every row, even if the value did not change, so all incomplete labels pick up
        // the new setting.
        notifyDataSetChanged();
    }

    void setStepEditable(boolean stepEditable) {
        // Returns early when nothing changed, which avoids a full rebind of all rows.
        if (mStepEditable == stepEditable) {
            return;
        }
        mStepEditable = stepEditable;
        notifyDataSetChanged();
    }

    /**
     * Carries out the actions that need work outside the adapter. Each method is called only from
     * a not-taken row's stub, after checkActionClick has passed.
     */
    public interface ActionsDelegate {
        void onCaptureImageActionRequested(TicketTaskStep step, TakeImageTaskAction action);

        void onRecordVideoActionRequested(TicketTaskStep step, RecordVideoTaskAction action);

        void onScanBarcodeActionRequested(TicketTaskStep step, ScanBarcodeTaskAction action);
    }

    /**
     * Receives every change made to an action in this adapter.
     */
    public interface OnActionTakenListener {

        void onStepFinished(TicketTaskStep step, boolean nextActionIsAvailable);
        /**
         * The previous action time is 0 for deletions, checkbox toggles and new signatures. For
         * select-option and text input changes, it is the action's time read before the new value
         * was set.
         */
        void onActionTaken(TicketTaskStep step, TicketTaskAction action, long previousActionTime);
    }
}
