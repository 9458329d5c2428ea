/*
 * A ConstraintLayout that lets the user switch between one image description and a numbered list
 * of steps, shown as a horizontal strip of bubbles. The step count and selected index live only in
 * the inner StepsAdapter. The outer view reads them to keep the count between one and fifteen and
 * to enable or dim the remove button. The switch controls whether the add, remove and list buttons
 * are visible, sets the description hint and reports the mode. Description edits go through a
 * dialog and are sent as a step or image description, depending on the switch state when the user
 * saves. Every callback is skipped while no IStepActions listener is set, so set one before the
 * user interacts.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.common.analytics.AnalyticsTracker;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.Toaster;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AnnotationsStepsView extends ConstraintLayout {

    private static final String TAG = "AnnotationsStepsView";
    private static final int MAX_STEP_DESCRIPTION_CHARACTER_COUNT = 150;
    private static final int MAX_STEPS_ALLOWED = 15;
    private SwitchCompat mStepSwitch;
    private TextView mDescriptionTextView;
    private ImageButton mAdd;
    private ImageButton mRemove;
    private ImageButton mList;
    private RecyclerView mRecycler;
    /**
     * Field initializers run before the constructor body, so the adapter already exists when
     * bind() attaches it to the recycler.
     */
    private StepsAdapter mAdapter = new StepsAdapter();
    private IStepActions mActionsListener;

    public AnnotationsStepsView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // every later findViewById relies on.
        bind();
    }

    private void bind() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_annotations_steps, this, true);
        initView();
    }

    public void setActionsListener(IStepActions listener) {
        mActionsListener = listener;
    }

    private void initView() {
        // initStepsRecycler assigns mRecycler, which the add handler uses, and initActions assigns
        // mStepSwitch, which the description click handler reads when it runs.
        initStepsRecycler();
        initActions();
        initDescriptionEdit();
    }

    /**
     * Resets the strip to nr steps with the first one selected and forces steps mode on. The
     * switch listener fires only if the switch was off; if nr is 0, that listener then adds one
     * step. The listener is told step 0 was selected with selectedByUser false. For example,
     * updateWith(3) leaves three bubbles, bubble 1 highlighted and the remove button enabled.
     */
    public void updateWith(int nr) {
        mAdapter.update(nr);
        switchOn();
        validateRemoveButton();
        if (mActionsListener != null) {
            mActionsListener.onStepSelected(0, false);
        }
    }

    /**
     * Removing is allowed only while more than one step exists. Otherwise the button stops taking
     * clicks and is dimmed to 0.54 alpha. The remove handler checks the size again as well.
     */
    private void validateRemoveButton() {
        if (mAdapter.getSize() > 1) {
            mRemove.setClickable(true);
            mRemove.setAlpha(1f);
        } else {
            mRemove.setClickable(false);
            mRemove.setAlpha(0.54f);
        }
    }

    private void initDescriptionEdit() {
        mDescriptionTextView = findViewById(R.id.description_edit);
        mDescriptionTextView.setHint(R.string.image_title);
        // The dialog hint is chosen from the switch state at click time, and the current text is
        // trimmed before it is prefilled.
        mDescriptionTextView.setOnClickListener(toucher -> {
            if (mStepSwitch.isChecked()) {
                showEditDescriptionAlertView(R.string.add_step_description, mDescriptionTextView.getText().toString().trim());
            } else {
                showEditDescriptionAlertView(R.string.image_description, mDescriptionTextView.getText().toString().trim());
            }
        });
    }

    public void updateDescriptionText(final String text) {
        mDescriptionTextView.setText(text);
    }

    /**
     * Builds a one-field dialog whose hint is the given string resource. Any existing text is
     * prefilled with the cursor at its end. The length filter limits typing to 150 characters.
     */
    private void showEditDescriptionAlertView(final int title, final String currentDescription) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(null)
                .setTitle(null);
        final View editView = LayoutInflater.from(getContext()).inflate(R.layout.view_alert_with_single_edit, null);
        final EditText editText = editView.findViewById(R.id.edit);
        editText.setHint(title);
        if (!TextUtils.isEmpty(currentDescription)) {
            editText.setText(currentDescription);
            editText.setSelection(editText.getText().length());
        }
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_STEP_DESCRIPTION_CHARACTER_COUNT)});
        // Saving trims the text, records an analytics event and passes the result on. An empty
        // result is accepted and clears the description.
        builder.setPositiveButton(R.string.common_button_save, (v, i) -> {
            final String newDescription = editText.getText().toString().trim();
            AnalyticsTracker.sendEvent("EditPicture", GoogleAnalyticsConstants.AnnotationsScreenEvents.editDescriptionSaveButton);
            onDescriptionUpdated(newDescription);

        });
        builder.setNegativeButton(R.string.cancel, (v, i) -> v.dismiss());
        builder.setView(editView);
        final AlertDialog dialog = builder.create();
        // Button colors are set in the show listener because AlertDialog creates its buttons only
        // as it is shown, and getButton returns null before that.
        dialog.setOnShowListener(vi -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); //Show keyboard by default
        }
        dialog.show();
    }

    /**
     * The text view is updated even without a listener. The step or image callback is chosen by
     * the switch state at save time.
     */
    private void onDescriptionUpdated(final String newDescription) {
        mDescriptionTextView.setText(newDescription);
        if (mActionsListener != null) {
            if (mStepSwitch.isChecked()) {
                mActionsListener.onUpdateStepDescription(newDescription);
            } else {
                mActionsListener.onUpdateImageDescription(newDescription);
            }
        }
    }

    public void invalidateDescriptionEditHint(final boolean inStepsMode) {
        if (!inStepsMode) {
            mDescriptionTextView.setHint(R.string.image_title);
        } else {
            mDescriptionTextView.setHint(R.string.add_step_description);
        }
    }

    /**
     * The null guard covers calls made before initDescriptionEdit has run.
     */
    public void invalidateDescriptionEditWithCurrentDescription(final String currentDescription) {
        if (mDescriptionTextView != null) {
            mDescriptionTextView.setText(currentDescription);
        }
    }

    /**
     * CompoundButton calls its change listener only when the state actually changes, so calling
     * this while already on does nothing further.
     */
    public void switchOn() {
        mStepSwitch.setChecked(true);
    }

    public boolean inSteps() {
        return mStepSwitch.isChecked();
    }

    private void initActions() {
        mStepSwitch = findViewById(R.id.steps_switch);
        // This runs for both user toggles and programmatic changes, for example from switchOn().
        mStepSwitch.setOnCheckedChangeListener((switcher, on) -> {
            invalidateViews(on);
            invalidateDescriptionEditHint(on);
            Log.d(TAG, "On step switch changed to " + on);
            if (mActionsListener != null) mActionsListener.onStepsModeChanged(on);
            // This runs after onStepsModeChanged, so the listener learns of the mode before the
            // first step exists. update(1) also selects index 0.
            if (on && mAdapter.getSize() == 0) { // first call, add a step
                mAdapter.update(1);
            }
        });
        mList = findViewById(R.id.action_detail);
        mList.setOnClickListener(goToList -> {
            // The list action is ignored outside steps mode, where the button is also hidden.
            if (mStepSwitch.isChecked()) {
                Log.d(TAG, "On show steps detail list");
                if (mActionsListener != null) mActionsListener.onActionList();
            }
        });
        mAdd = findViewById(R.id.action_add);
        mAdd.setOnClickListener(add -> {
            Log.d(TAG, "On add step selected");
            // The analytics event is sent on every click, including those that end in the toast.
            AnalyticsTracker.sendEvent("EditPicture", GoogleAnalyticsConstants.AnnotationsScreenEvents.addSteps);
            // With 14 steps a 15th is appended and selected. With 15, nothing is added.
            if (mAdapter.getSize() < MAX_STEPS_ALLOWED && mStepSwitch.isChecked()) {
                mAdapter.add();
                validateRemoveButton();
                // The newly selected step starts with an empty description. The recycler scrolls
                // to the last position, which add() just selected.
                invalidateDescriptionEditWithCurrentDescription("");
                mRecycler.scrollToPosition(mAdapter.getItemCount() - 1);
                if (mActionsListener != null) mActionsListener.onActionAdded();
            } else {
                Toaster.show(R.string.max_steps_reached);
            }
        });
        mRemove = findViewById(R.id.action_remove);
        mRemove.setOnClickListener(remove -> {
            if (mStepSwitch.isChecked()) {
                // The index is captured before the dialog opens. After the step is removed, the
                // listener receives this 0-based index of the step that was selected.
                final int currentSelected = mAdapter.getSelected();
                Log.d(TAG, "On remove step selected = " + currentSelected);
                if (mAdapter.getSize() > 1) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setMessage(R.string.delete_step_message);
                    builder.setTitle(null);
                    // Because the dialog is not cancelable, it closes only through OK or Cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, (v, i) -> {
                        mAdapter.remove();
                        validateRemoveButton();
                        if (mActionsListener != null) mActionsListener.onActionRemoved(currentSelected);
                    });
                    builder.setNegativeButton(R.string.cancel, (v, i) -> v.dismiss());
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(vi -> {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    });
                    dialog.show();
                }
            }
        });
    }

    private void invalidateViews(boolean inSteps) {
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift when
        // the mode changes.
        mAdd.setVisibility(inSteps ? VISIBLE : INVISIBLE);
        mRemove.setVisibility(inSteps ? VISIBLE : INVISIBLE);
        mList.setVisibility(inSteps ? VISIBLE : INVISIBLE);
    }

    private void initStepsRecycler() {
        LinearLayoutManager ll = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecycler = findViewById(R.id.steps_recycler);
        mRecycler.setLayoutManager(ll);
        mRecycler.setAdapter(mAdapter);
        // Positions are 0-based adapter positions, and reaching the listener this way always marks
        // the selection as made by the user.
        mAdapter.setSelectionListener(position -> {
            Log.d(TAG, "On step selected -> " + position);
            if (mActionsListener != null) {
                mActionsListener.onStepSelected(position, true);
            }
        });
    }

    /**
     * Only the count drops to zero; the selection index and the switch are left as they are. The
     * switch listener adds a step only when steps mode turns on with an empty strip.
     */
    public void onClearSteps() {
        mAdapter.clear();
    }

    /**
     * Holds no item data: items are just positions 0 to size-1, labelled 1 to size. selected is
     * the highlighted position, and it is -1 until update or add sets it.
     */
    private static class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.ViewHolder> {

        private int size = 0;
        private int selected = -1;

        public int getSize() {
            return size;
        }

        public int getSelected() {
            return selected;
        }

        public interface ISelectionListener {
            void onSelected(int position);
        }

        private ISelectionListener selectionListener;

        void setSelectionListener(ISelectionListener listener) {
            this.selectionListener = listener;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView step;
            ImageView oval;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                step = itemView.findViewById(R.id.step_counter);
                oval = itemView.findViewById(R.id.step_oval);
                // A tap changes the selection only when a listener is set. The whole list is then
                // rebound so the old and new highlights are both redrawn.
                itemView.setOnClickListener(onclick -> {
                    if (selectionListener != null) {
                        selected = getAdapterPosition();
                        selectionListener.onSelected(getAdapterPosition());
                        StepsAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_steps, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Labels are 1-based. The selected bubble gets black text on the blue oval, and all
            // others get white text on the gray oval.
            holder.step.setText(String.valueOf(position + 1));
            holder.step.setTextColor(ResourcesManager.getColor(selected == position ? R.color.black : R.color.white));
            holder.oval.setImageResource(selected == position ? R.drawable.ic_color_oval_torvator_blue : R.drawable.ic_color_oval_gray);
        }

        @Override
        public int getItemCount() {
            return size;
        }

        public void clear() {
            size = 0;
            notifyDataSetChanged();
        }

        /**
         * Replaces the count and always selects the first step.
         */
        public void update(int items) {
            size = items;
            selected = 0;
            notifyDataSetChanged();
        }

        /**
         * Appends one position and selects it. For example, size 3 becomes size 4 with selected 3.
         */
        public void add() {
            selected = size;
            size += 1;
            notifyDataSetChanged();
        }

        /**
         * Only the count shrinks, so later bubbles renumber. A first selection stays at 0, and a
         * last selection moves to the new last. A middle selection keeps its index and so now
         * points at the step that followed. For example, size 5 with selected 4 gives size 4 and
         * selected 3, while selected 2 stays 2.
         */
        public void remove() {
            if (selected == 0) {
                selected = 0; // leave current
            } else if (selected == size - 1) {
                selected = size - 2;
            }
            size -= 1;
            notifyDataSetChanged();
        }
    }

    /**
     * Step numbers passed through this interface are 0-based adapter positions.
     */
    public interface IStepActions {
        void onStepSelected(int actualStepNumber, boolean selectedByUser);

        void onStepsModeChanged(boolean inSteps);

        void onActionAdded();

        void onActionRemoved(final int stepRemoved);

        void onActionList();

        void onUpdateStepDescription(final String newDescription);

        void onUpdateImageDescription(final String newDescription);
    }
}
