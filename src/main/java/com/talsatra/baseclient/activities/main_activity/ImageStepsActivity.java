/*
 * Holds the step list, the image title and the cleared flag. It restores them from the saved state
 * when there is one, else from the launching intent's extras, and writes them back under the same
 * ARG_ keys both when saving and when returning. The list itself is handed to StepsAdapter. The
 * activity switches the adapter between modes, and the adapter reports back through the
 * IStepsAdapter callbacks: title edits, select-all state, delete-button state and drag start. An
 * ItemTouchHelper on the recycler carries out the drags.
 */
package com.talsatra.baseclient.activities.main_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.adapters.StepsAdapter;
import com.talsatra.baseclient.enums.StepOrganizerMode;

import java.util.ArrayList;

/**
 * The steps organizer of an annotated image: edit the image title and the step descriptions, delete
 * steps, or drag them into another order. "Done" returns the steps under ARG_DATA (each with its
 * initial and new 1-based index), the title under ARG_IMAGE_TITLE and, once every step was deleted,
 * ARG_MANUALLY_CLEARED.
 */
public class ImageStepsActivity extends ToolbarActivity implements StepsAdapter.IStepsAdapter {

    public static final String ARG_DATA = "ARG_DATA";
    public static final String ARG_IMAGE_TITLE = "ARG_IMAGE_TITLE";
    public static final String ARG_MANUALLY_CLEARED = "ARG_MANUALLY_CLEARED";

    private ArrayList<StepModel> mSteps;
    private String mImageTitle;
    private boolean mManuallyCleared;
    private int mMode = StepOrganizerMode.EDIT;

    private StepsAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private View mDeleteBar;
    private CheckBox mSelectAllCheckBox;
    private Button mDeleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_steps);

        // Saved state wins over the extras, so edits made before a rotation or process death
        // survive; the extras only seed the first creation.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mSteps = source != null ? source.getParcelableArrayList(ARG_DATA) : null;
        // getParcelableArrayList gives null when the key is missing, and an empty list keeps the
        // adapter and finishWithResult from ever facing null.
        if (mSteps == null) {
            mSteps = new ArrayList<>();
        }
        mImageTitle = source != null ? source.getString(ARG_IMAGE_TITLE) : null;
        // A missing bundle or key counts as not cleared.
        mManuallyCleared = source != null && source.getBoolean(ARG_MANUALLY_CLEARED);

        // mSteps itself is passed. deleteSelectedSteps reads mSteps right after the adapter
        // deletes, and saving and finishing write mSteps out, so this code relies on the adapter
        // working on this same list.
        mAdapter = new StepsAdapter(mSteps, mImageTitle, this);
        RecyclerView recyclerView = findViewById(R.id.image_steps_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        // The ItemTouchHelper takes drags through a callback wrapping the adapter; triggerDrag
        // below starts a drag for the row the adapter names.
        mItemTouchHelper = new ItemTouchHelper(new StepsAdapter.SimpleItemTouchHelperCallback(mAdapter));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        mDeleteBar = findViewById(R.id.image_steps_delete_bar);
        mSelectAllCheckBox = findViewById(R.id.image_steps_select_all);
        mDeleteButton = findViewById(R.id.image_steps_delete);
        // A click listener reads isChecked after the box has toggled itself, so the adapter gets
        // the new state. Calls to setChecked from code (setMode, setSelectAllCheckBoxChecked) do
        // not fire it, so they never select or clear steps.
        mSelectAllCheckBox.setOnClickListener(v -> mAdapter.selectAllSteps(mSelectAllCheckBox.isChecked()));
        mDeleteButton.setOnClickListener(v -> deleteSelectedSteps());

        findViewById(R.id.image_steps_edit).setOnClickListener(v -> setMode(StepOrganizerMode.EDIT));
        findViewById(R.id.image_steps_delete_mode).setOnClickListener(v -> setMode(StepOrganizerMode.DELETE));
        findViewById(R.id.image_steps_reorder).setOnClickListener(v -> setMode(StepOrganizerMode.REORDER));
        findViewById(R.id.image_steps_done).setOnClickListener(v -> finishWithResult());
        // This runs after the views are found, because setMode touches the checkbox, button and
        // bar. mMode is not saved, so a recreated screen always starts in EDIT, with no reorder to
        // commit.
        setMode(StepOrganizerMode.EDIT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ARG_DATA, mSteps);
        outState.putString(ARG_IMAGE_TITLE, mImageTitle);
        outState.putBoolean(ARG_MANUALLY_CLEARED, mManuallyCleared);
    }

    /**
     * Leaving reorder mode keeps the new order.
     */
    private void setMode(@StepOrganizerMode int mode) {
        // The order is committed only when leaving REORDER. For example, REORDER to DELETE calls
        // onReorderFinished(true), but EDIT to DELETE does not.
        if (mMode == StepOrganizerMode.REORDER && mode != StepOrganizerMode.REORDER) {
            mAdapter.onReorderFinished(true);
        }
        mMode = mode;
        // Every mode change clears the selection controls; the delete button stays off until the
        // adapter reports a selection through setDeleteButtonEnabled.
        mSelectAllCheckBox.setChecked(false);
        mDeleteButton.setEnabled(false);
        mDeleteBar.setVisibility(mode == StepOrganizerMode.DELETE ? View.VISIBLE : View.GONE);
        mAdapter.setAdapterMode(mode);
    }

    private void deleteSelectedSteps() {
        mAdapter.deleteSteps();
        // The flag tells apart a list the user emptied by deleting from one that arrived empty
        // (flag false). Nothing here sets it back to false once it is true.
        if (mSteps.isEmpty()) {
            mManuallyCleared = true;
        }
        mSelectAllCheckBox.setChecked(false);
        mDeleteButton.setEnabled(false);
    }

    private void finishWithResult() {
        // Pressing Done while still reordering commits the order, just as leaving the mode would.
        if (mMode == StepOrganizerMode.REORDER) {
            mAdapter.onReorderFinished(true);
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(ARG_DATA, mSteps);
        data.putExtra(ARG_IMAGE_TITLE, mImageTitle);
        data.putExtra(ARG_MANUALLY_CLEARED, mManuallyCleared);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void setImageTitle(String title) {
        // The adapter received only the starting title, so mImageTitle is the copy that gets saved
        // and returned.
        mImageTitle = title;
    }

    @Override
    public void setSelectAllCheckBoxChecked(boolean checked) {
        mSelectAllCheckBox.setChecked(checked);
    }

    @Override
    public void triggerDrag(StepsAdapter.StepViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void setDeleteButtonEnabled(boolean enabled) {
        mDeleteButton.setEnabled(enabled);
    }

    /**
     * One step of the image: its description, the 1-based index it came in with, and its index now
     * ({@code newIndex}) and at the last saved order ({@code oldIndex}).
     */
    public static class StepModel implements Parcelable {
        /**
         * Fixed at creation, so the caller can match each returned step to the step it sent.
         */
        private final int mInitialIndex;
        private int mNewIndex;
        private int mOldIndex;
        private String mText;

        /**
         * All three indexes start equal; for example, StepModel(3, "x") has initial, new and old
         * index 3.
         */
        public StepModel(int initialIndex, String text) {
            mInitialIndex = initialIndex;
            mNewIndex = initialIndex;
            mOldIndex = initialIndex;
            mText = text;
        }

        /**
         * Fields are read in the order writeToParcel writes them: initial, new, old, then text.
         * Changing one method without the other swaps values between fields.
         */
        protected StepModel(Parcel in) {
            mInitialIndex = in.readInt();
            mNewIndex = in.readInt();
            mOldIndex = in.readInt();
            mText = in.readString();
        }

        public int getInitialIndex() {
            return mInitialIndex;
        }

        public int getNewIndex() {
            return mNewIndex;
        }

        public void setNewIndex(int newIndex) {
            mNewIndex = newIndex;
        }

        public int getOldIndex() {
            return mOldIndex;
        }

        public void setOldIndex(int oldIndex) {
            mOldIndex = oldIndex;
        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mInitialIndex);
            dest.writeInt(mNewIndex);
            dest.writeInt(mOldIndex);
            dest.writeString(mText);
        }

        public static final Creator<StepModel> CREATOR = new Creator<StepModel>() {
            @Override
            public StepModel createFromParcel(Parcel in) {
                return new StepModel(in);
            }

            @Override
            public StepModel[] newArray(int size) {
                return new StepModel[size];
            }
        };
    }
}
