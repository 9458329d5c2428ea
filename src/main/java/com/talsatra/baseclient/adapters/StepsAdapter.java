/*
 * Drives a RecyclerView of image steps in one of three modes: add mode, where steps are editable
 * and a title header row sits at position 0; delete mode, where checkboxes mark steps for removal;
 * and reorder mode, where a drag handle starts a drag. The step list comes from the host and is
 * changed in place, and each step carries a new index (its shown number) and an old index that
 * lets a reorder be undone. Every view holder owns its own listener objects, which each bind
 * points at the current position and views. Those listeners write edits back into the list,
 * maintain the set of steps marked for deletion, and report to the host through IStepsAdapter. The
 * nested ItemTouchHelper callback passes drag moves to onItemMove and rebinds every row when a
 * drag ends.
 */
package com.talsatra.baseclient.adapters;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.ImageStepsActivity;
import com.talsatra.baseclient.adapters.interfaces.ItemTouchHelperAdapter;
import com.talsatra.baseclient.adapters.interfaces.ItemTouchHelperViewHolder;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Adapter positions map to list indexes by subtracting getHeaderDeltaPosition(), which is 1 in add
 * mode and 0 otherwise, so position 3 in add mode is list index 2, while in the other modes it is
 * list index 3.
 */
public class StepsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private static final String TAG = "StepsAdapter";
    /**
     * The host's list, held by reference and changed in place by deletions, moves and text edits;
     * getItemCount treats null as an empty list.
     */
    private ArrayList<ImageStepsActivity.StepModel> mDataSet;
    private String mImageTitle;
    private final IStepsAdapter mCallBack;
    /**
     * One of the three mode constants below; setAdapterMode changes it and rebinds every row,
     * because the mode decides both the header row and how each row is bound.
     */
    private int mAdapterMode;
    /**
     * Holds step new indexes, not adapter positions or list indexes; the checkbox and select-all
     * paths fill it, and deleteSteps empties it.
     */
    private Set<Integer> mStepsToDelete;

    private static final int STEP_ITEM_TYPE = 0;
    private static final int HEADER_ITEM_TYPE = 1;
    private static final int MAX_LINES = 3;
    private int mMaxCharsPerLine = -1;

    // adapter modes
    private static final int ADD_STEP_MODE = 1;
    private static final int DELETE_STEP_MODE = 2;
    private static final int REORDER_STEP_MODE = 3;
    private static final int DEFAULT_MODE = ADD_STEP_MODE;

    private View getView(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        // The header exists only in add mode and only at position 0, and getItemCount adds one row
        // for it in that same case.
        if (mAdapterMode == ADD_STEP_MODE && position == 0)
            return HEADER_ITEM_TYPE;
        return STEP_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case STEP_ITEM_TYPE:
            default:
                // Each holder gets fresh listener instances, so the references that bind stores in
                // them belong to that row alone; true makes the text watcher write into step
                // models.
                viewHolder = new StepViewHolder(getView(parent, R.layout.step_item), new CustomTextListener(true),
                        new CustomClickListener(), new DrawableRightTouchListener(), mCallBack, new CustomCheckedChangeListener());
                break;
            case HEADER_ITEM_TYPE:
                // false makes this watcher store edits as the image title and report them to the
                // host instead of to a step.
                viewHolder = new HeaderViewHolder(getView(parent, R.layout.image_title_header), new CustomTextListener(false), new DrawableRightTouchListener());
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case STEP_ITEM_TYPE:
                // For example, position 1 in add mode reads list index 0, and position 1 in delete
                // mode reads list index 1.
                ImageStepsActivity.StepModel model = mDataSet.get(position - getHeaderDeltaPosition());
                bindStepViewHolder((StepViewHolder) holder, model, position);
                break;
            case HEADER_ITEM_TYPE:
                bindHeaderViewHolder((HeaderViewHolder) holder, position);
        }
    }

    /**
     * notifyDataSetChanged only schedules a rebind, so the checkboxes are set from mStepsToDelete
     * after the code below has filled or cleared it.
     */
    public void selectAllSteps(boolean check) {
        notifyDataSetChanged();

        if(check) {
            mCallBack.setDeleteButtonEnabled(true);
            for(int i = 0; i < mDataSet.size(); i++) {
                // Marks every step by its new index; the set ignores indexes that are already
                // marked.
                mStepsToDelete.add(mDataSet.get(i).getNewIndex());
            }
        } else {
            mStepsToDelete.clear();
            mCallBack.setDeleteButtonEnabled(false);
        }
    }

    /**
     * Returns the same list object in every case; when nothing is marked it returns at once,
     * without renumbering or rebinding.
     */
    public ArrayList<ImageStepsActivity.StepModel> deleteSteps() {
        if(mStepsToDelete.size() == 0)
            return mDataSet;

        // Removing through the iterator lets steps be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<ImageStepsActivity.StepModel> iterator = mDataSet.iterator();
        while (iterator.hasNext()) {
            ImageStepsActivity.StepModel step = iterator.next();
            if (mStepsToDelete.contains(step.getNewIndex())) {
                iterator.remove();
            }
        }

        mStepsToDelete.clear();
        // Renumbers the survivors from 1, so steps 1, 2, 3 with step 2 deleted become steps 1 and
        // 2, with old index equal to new index.
        updateDataSetIndexes();
        notifyDataSetChanged();
        return mDataSet;
    }

    /**
     * Either commits or undoes the drag order. With old indexes 1, 2, 3 and new indexes 2, 1, 3
     * after a drag, saving sets the old indexes to 2, 1, 3, while cancelling resets the new
     * indexes to 1, 2, 3 and the sort below restores the first order.
     */
    public void onReorderFinished(boolean saveChanges) {
        for (int i = 0; i < mDataSet.size(); i++) {
            if (saveChanges)
                mDataSet.get(i).setOldIndex(mDataSet.get(i).getNewIndex()); // order changes were not canceled - set old = new
            else
                mDataSet.get(i).setNewIndex(mDataSet.get(i).getOldIndex()); // order changes were canceled - new order == old order
        }

        // Indexes are small positive numbers, so subtracting them sorts the list in ascending
        // order of new index.
        Collections.sort(mDataSet, (model, t1) -> model.getNewIndex() - t1.getNewIndex());
    }

    /**
     * Numbers are 1-based, and setting old equal to new leaves no pending reorder.
     */
    private void updateDataSetIndexes() {
        for (int i = 0; i < mDataSet.size(); i++) {
            mDataSet.get(i).setNewIndex(i + 1);
            mDataSet.get(i).setOldIndex(i + 1);
        }
    }

    @Override
    public int getItemCount() {
        if (mDataSet == null)
            return 0;
        int headerDeltaCount = mAdapterMode == ADD_STEP_MODE ? 1 : 0; // delta count is 1 - one header

        return headerDeltaCount + mDataSet.size();
    }

    /**
     * A mode change adds or removes the header and so shifts every position, which is why a full
     * rebind is needed.
     */
    public void setAdapterMode(int adapterMode) {
        mAdapterMode = adapterMode;
        notifyDataSetChanged();
    }

    private void bindStepViewHolder(final StepViewHolder vh, ImageStepsActivity.StepModel model, int position) {
        // The number shown is the new index, so numbers changed by onItemMove appear once the row
        // is bound again.
        vh.stepNumberTV.setText(String.valueOf(model.getNewIndex()).trim());
        // Holders are recycled across positions, so every listener is pointed again at this row's
        // position and views before any setText below fires the watcher.
        vh.textWatcher.updateReferences(position, vh.stepDescriptionEditText);
        vh.customClickListener.updateReferences(position, mAdapterMode, vh.checkBox);
        // The checkbox listener is keyed by new index, the same key that mStepsToDelete uses.
        vh.customCheckedChangeListener.updateReferences(model.getNewIndex(), vh.checkBox);
        vh.drawableRightTouchListener.updateReferences(position, vh.stepDescriptionEditText);
        vh.drawableRightTouchListener.setViewHolder(vh);

        handleStepViewHolderAccordingToMode(vh, position, model);
    }

    private void handleStepViewHolderAccordingToMode(StepViewHolder vh, int position, ImageStepsActivity.StepModel model) {
        vh.stepDescriptionEditText.setText(model.getText());
        vh.adapterMode = mAdapterMode;
        switch (mAdapterMode) {
            case ADD_STEP_MODE:
                // The list index here is position - 1 because of the header. setText above fires
                // the attached text watcher, which writes the shown text back into the model. A
                // step whose stored text equals the placeholder is turned back into an empty field
                // for editing.
                if (JavaUtils.equals(mDataSet.get(position - 1).getText(), ResourcesManager.getString(R.string.no_description)))
                    vh.stepDescriptionEditText.setText("");
                break;
            case DELETE_STEP_MODE:
                vh.checkBox.setChecked(mStepsToDelete.contains(model.getNewIndex()));
                 // The placeholder is only shown: outside add mode the text watcher does not write
                 // to the model, so the stored text stays empty.
                 if (JavaUtils.equals(mDataSet.get(position).getText(), ""))
                    vh.stepDescriptionEditText.setText(ResourcesManager.getString(R.string.no_description));
                break;
            case REORDER_STEP_MODE:
                if (JavaUtils.equals(mDataSet.get(position).getText(), ""))
                    vh.stepDescriptionEditText.setText(ResourcesManager.getString(R.string.no_description));
                break;
        }
        // Only add mode lets the description take focus for editing, and the checkbox is shown
        // only in delete mode.
        vh.stepDescriptionEditText.setFocusableInTouchMode(mAdapterMode == ADD_STEP_MODE);
        vh.stepDescriptionEditText.setFocusable(mAdapterMode == ADD_STEP_MODE);
       vh.checkBox.setVisibility(mAdapterMode == DELETE_STEP_MODE ? View.VISIBLE : View.GONE);

        // In reorder mode the right-hand drawable is the drag handle, and
        // DrawableRightTouchListener uses its width to find the handle's touch area.
        Drawable dragHandleDrawable = ResourcesManager.getResources().getDrawable(R.drawable.ic_reorder);
        vh.stepDescriptionEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, mAdapterMode == REORDER_STEP_MODE ? dragHandleDrawable : null, null);
    }


    /**
     * Static because the static holder constructors call it. On focus, a non-empty field gets the
     * clear icon; on losing focus, or when empty, every compound drawable is removed.
     */
    private static void setEditTextFocusListener(final RecyclerView.ViewHolder vh) {
        final EditText editText;
        final CustomTextListener textWatcher;
        if (vh instanceof StepViewHolder) {
            StepViewHolder stepVh = (StepViewHolder) vh;
            editText = stepVh.stepDescriptionEditText;
            textWatcher = stepVh.textWatcher;
        } else {
            HeaderViewHolder headerVh = (HeaderViewHolder) vh;
            editText = headerVh.imageTitleEditText;
            textWatcher = headerVh.textWatcher;
        }
        // Returns without attaching a listener when either view or watcher is missing.
        if (editText == null || textWatcher == null)
            return;
        editText.setEnabled(true);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        editText.setClickable(false);

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !JavaUtils.equals(editText.getText().toString(), ""))
                textWatcher.addDeleteAllIcon(editText);
            else
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        });
    }

    /**
     * The watcher is pointed at this field before setText, so setting the title runs this row's
     * watcher, which stores it as mImageTitle and reports it to the host.
     */
    private void bindHeaderViewHolder(HeaderViewHolder vh, int position) {
        vh.textWatcher.updateReferences(vh.imageTitleEditText);
        vh.imageTitleEditText.setText(mImageTitle);
        // The header is always at position 0, which DrawableRightTouchListener uses to skip
        // writing the cleared text into a step.
        vh.drawableRightTouchListener.updateReferences(position, vh.imageTitleEditText);
    }

    private int getHeaderDeltaPosition() {
        return mAdapterMode == ADD_STEP_MODE ? 1 : 0;
    }

    /**
     * Moves a step by swapping neighbours one at a time and shifting their new indexes by one on
     * each swap. From 0 to 2 with A, B, C numbered 1, 2, 3: the first swap gives B 1, A 2, C 3,
     * and the second gives B 1, C 2, A 3. Positions are used directly as list indexes, which
     * matches reorder mode, where there is no header.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                ImageStepsActivity.StepModel fromItemDataSet = mDataSet.get(i);
                ImageStepsActivity.StepModel toItemDataSet = mDataSet.get(i + 1);
                fromItemDataSet.setNewIndex(fromItemDataSet.getNewIndex() + 1);
                toItemDataSet.setNewIndex(toItemDataSet.getNewIndex() - 1);
                Collections.swap(mDataSet, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                ImageStepsActivity.StepModel fromItemDataSet = mDataSet.get(i);
                ImageStepsActivity.StepModel toItemDataSet = mDataSet.get(i - 1);
                fromItemDataSet.setNewIndex(fromItemDataSet.getNewIndex() - 1);
                toItemDataSet.setNewIndex(toItemDataSet.getNewIndex() + 1);
                Collections.swap(mDataSet, i, i - 1);
            }
        }
        // Only moves the row views and does not rebind them; the numbers are refreshed when
        // clearView rebinds every row.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Swiping is turned off in SimpleItemTouchHelperCallback, so this only logs.
        Log.d(TAG, "can swipe to delete item at position = " + position);
    }

    /**
     * Starts in add mode with no steps marked for deletion.
     */
    public StepsAdapter(ArrayList<ImageStepsActivity.StepModel> stepModels, String imageTitle, IStepsAdapter callBack) {
        mDataSet = stepModels;
        mImageTitle = imageTitle;
        mAdapterMode = DEFAULT_MODE;
        mCallBack = callBack;
        mStepsToDelete = new HashSet<>();
    }

    /**
     * Host callbacks for the title text, the select-all checkbox, the delete button and starting a
     * drag of a given row.
     */
    public interface IStepsAdapter {

        void setImageTitle(String title);

        void setSelectAllCheckBoxChecked(boolean checked);

        void triggerDrag(StepViewHolder holder);

        void setDeleteButtonEnabled(boolean enabled);
    }

    /**
     * Keeps mStepsToDelete, the delete button and select-all in step. With 3 steps and 2 marked,
     * checking the third makes the size 3 and checks select-all; unchecking any step clears
     * select-all, and the delete button is disabled only when nothing is left marked.
     */
    private class CustomCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        private int stepIndex;
        private CheckBox checkBox;

        private void updateReferences(int index, CheckBox checkbox) {
            stepIndex = index;
            checkBox = checkbox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mCallBack.setDeleteButtonEnabled(true);
                mStepsToDelete.add(stepIndex);
                if(mStepsToDelete.size() == mDataSet.size()) {
                    mCallBack.setSelectAllCheckBoxChecked(true);
                }
            } else {
                mCallBack.setSelectAllCheckBoxChecked(false);
                mStepsToDelete.remove(stepIndex);
                if(mStepsToDelete.size() == 0) {
                    mCallBack.setDeleteButtonEnabled(false);
                }
            }

        }
    }

    /**
     * In delete mode a tap on the row or its text toggles the checkbox; performClick fires
     * CustomCheckedChangeListener, which updates the set. Taps in the other modes do nothing here.
     */
    private class CustomClickListener implements View.OnClickListener {
        private int adapterMode;
        private int position;
        private CheckBox checkBox;

        private void updateReferences(int pos, int i, CheckBox checkbox) {
            adapterMode = i;
            position = pos;
            checkBox = checkbox;
        }

        @Override
        public void onClick(View v) {
            switch(adapterMode) {
                case DELETE_STEP_MODE:
                    checkBox.performClick();
                    if(checkBox.isChecked()) {
                        mCallBack.setDeleteButtonEnabled(true);
                    } else if (mStepsToDelete.size() == 0){
                        mCallBack.setDeleteButtonEnabled(false);
                    }
            }

        }
    }

    /**
     * Holds one of two targets, a step description or the image title, chosen once by isStep. The
     * bind methods must set editText before any text change, because beforeTextChanged and
     * afterTextChanged read it.
     */
    private class CustomTextListener implements TextWatcher {
        private EditText editText;
        private int position;
        private int cursorPosition;
        private String lastText = "";
        private final boolean isStep;

        CustomTextListener(boolean stepMode) {
            isStep = stepMode;
        }

        void updateReferences(int pos, EditText et) {
            position = pos;
            editText = et;
        }

        void updateReferences(EditText et) {
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            cursorPosition = editText.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detaches itself for the length of the handler and reattaches at the end; the
            // reattach is needed, or later edits in this field would no longer reach the model.
            editText.removeTextChangedListener(this);
            lastText = editText.getText().toString();
            // The clear icon is added only while editing: add mode, focused and non-empty.
            if (mAdapterMode == ADD_STEP_MODE && editText.isFocused() && !JavaUtils.equals(editText.getText().toString(), ""))
                addDeleteAllIcon(editText);
            // A step row writes only in add mode, so placeholder text set in other modes never
            // reaches the model.
            if (isStep) {
                // Step text is stored at the list index, which is the position minus the header
                // offset. Only add mode edits text, so other modes leave the model untouched.
                if (mAdapterMode == ADD_STEP_MODE)
                    mDataSet.get(position - getHeaderDeltaPosition()).setText(s.toString());
            } else {
                // A header row stores the title and passes it to the host on every change.
                mImageTitle = lastText;
                mCallBack.setImageTitle(mImageTitle);
            }
            editText.addTextChangedListener(this);
        }

        /**
         * Outside add mode this removes the right drawable instead of adding the icon.
         */
        void addDeleteAllIcon(EditText editText) {
            Drawable clearDrawable = ResourcesManager.getResources().getDrawable(R.drawable.ic_close_black);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, mAdapterMode == ADD_STEP_MODE ? clearDrawable : null, null);
        }
    }

    /**
     * Listeners are attached once here and pointed at the current row on each bind; adapterMode
     * holds the mode copied in at the last bind.
     */
    public static class StepViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView stepNumberTV;
        EditText stepDescriptionEditText;
        CheckBox checkBox;
        CustomTextListener textWatcher;
        CustomClickListener customClickListener;
        CustomCheckedChangeListener customCheckedChangeListener;
        IStepsAdapter callBack;
        private int adapterMode;
        DrawableRightTouchListener drawableRightTouchListener;

        public StepViewHolder(View itemView, CustomTextListener customTextListener,
                              CustomClickListener customClickListener,
                              final DrawableRightTouchListener drawableRightTouchListener, IStepsAdapter callBack,
                              CustomCheckedChangeListener customCheckedChangeListener) {
            super(itemView);
            stepNumberTV = (TextView)itemView.findViewById(R.id.step_number_text_view);
            stepDescriptionEditText = (EditText) itemView.findViewById(R.id.text_edit_text);
            checkBox = itemView.findViewById(R.id.delete_step_checkbox);
            textWatcher = customTextListener;
            this.customClickListener = customClickListener;
            this.customCheckedChangeListener = customCheckedChangeListener;
            this.callBack = callBack;
            adapterMode = DEFAULT_MODE;
            // setEditTextFocusListener reads textWatcher, so it has to run after textWatcher is
            // assigned above.
            stepDescriptionEditText.addTextChangedListener(customTextListener);
            itemView.setOnClickListener(this.customClickListener);
            stepDescriptionEditText.setOnClickListener(this.customClickListener);
            checkBox.setOnCheckedChangeListener(this.customCheckedChangeListener);
            this.drawableRightTouchListener = drawableRightTouchListener;
            // One touch listener serves both the clear icon in add mode and the drag handle in
            // reorder mode.
            stepDescriptionEditText.setOnTouchListener(drawableRightTouchListener);
            setEditTextFocusListener(this);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
            Log.d(TAG, "item clear");
        }

        private void setTouchListeners(EditText stepDescriptionEditText) {
            stepDescriptionEditText.setOnTouchListener((v, event) -> {
                if(adapterMode == REORDER_STEP_MODE && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if(event.getRawX() >= (stepDescriptionEditText.getRight() - stepDescriptionEditText.getCompoundDrawables()[2].getBounds().width()*2)) {
                        callBack.triggerDrag(this);
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * The title row shown only in add mode, with the same text-watcher and clear-icon wiring as a
     * step row.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout textInputLayout;
        TextInputEditText imageTitleEditText;
        CustomTextListener textWatcher;
        DrawableRightTouchListener drawableRightTouchListener;

        HeaderViewHolder(View itemView, CustomTextListener customTextListener, final DrawableRightTouchListener drawableRightTouchListener) {
            super(itemView);
            textInputLayout = itemView.findViewById(R.id.input_layout_text);
            imageTitleEditText = itemView.findViewById(R.id.title_edit_text);
            textWatcher = customTextListener;
            imageTitleEditText.addTextChangedListener(customTextListener);
            this.drawableRightTouchListener = drawableRightTouchListener;
            imageTitleEditText.setOnTouchListener(drawableRightTouchListener);
            setEditTextFocusListener(this);
        }
    }

    /**
     * Handles touches on the right-hand drawable: in add mode it clears the field, and in reorder
     * mode it starts a drag.
     */
    private class DrawableRightTouchListener implements View.OnTouchListener {

        /**
         * getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
         * the right-hand drawable.
         */
        final int DRAWABLE_RIGHT = 2;
        private EditText editText;
        private int position;
        private StepViewHolder vh;


        public void setViewHolder(StepViewHolder vh) {
            this.vh = vh;
        }

        public void updateReferences(int pos, EditText et) {
            position = pos;
            editText = et;
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mAdapterMode == ADD_STEP_MODE && event.getAction() == MotionEvent.ACTION_UP) {
                // With no icon shown the touch is not consumed, so normal editing goes on.
                if (editText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                // Hit test on the icon's width from the right edge: with the right edge at 1000
                // and a 48 wide icon, touches at 952 or more clear the field.
                if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    // Position 0 is the header, whose title is cleared through its text watcher
                    // when setText runs below.
                    if (position != 0)
                        mDataSet.get(position - getHeaderDeltaPosition()).setText("");
                    editText.setText("");
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    return true;
                }
            }
            else if(mAdapterMode == REORDER_STEP_MODE && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Twice the handle width gives a wider grab area: a 48 wide handle accepts touches
                // within 96 of the right edge.
                if(event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()* 2)) {
                    // vh is set during step binding; this branch runs only in reorder mode, where
                    // there is no header row.
                    mCallBack.triggerDrag(vh);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Long-press drag is off, so drags start only when the host's triggerDrag acts on the handle
     * touch; swiping is off as well.
     */
    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final StepsAdapter mAdapter;
        private int newPosition;

        public SimpleItemTouchHelperCallback(StepsAdapter mAdapter) {
            this.mAdapter = mAdapter;
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows drag up and down; the swipe flags have no effect while isItemViewSwipeEnabled
            // returns false.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Passes adapter positions straight through, which match list indexes in reorder mode.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            newPosition = target.getAdapterPosition();
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // The cast assumes a step row, since drags start only from the reorder-mode handle
                // and the header exists only in add mode.
                StepViewHolder itemViewHolder = (StepViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            Log.d(TAG, "clear view called");
            // A full rebind after the drop shows the step numbers that onItemMove changed during
            // the drag.
            mAdapter.notifyDataSetChanged();

        }
    }
}
