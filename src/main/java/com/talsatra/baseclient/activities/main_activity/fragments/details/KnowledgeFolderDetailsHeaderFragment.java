/*
 * Shows a folder's name and description as read-only text, or as length-limited edit fields in
 * edit mode, next to a favorites checkbox. The owning details screen drives it. Views are looked
 * up once in onViewInflated, then filled from the inherited mKnowledgeItem in onBindData.
 * enableEditItemControls switches between the two views. On save, the owner calls validateItem,
 * the was…Updated checks and populateKnowledgeItem, or calls resetItemToOld to discard edits.
 * Favorite toggles go to a click listener, which falls back to the parent fragment when none was
 * given.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.text.DefaultTextWatcher;

public class KnowledgeFolderDetailsHeaderFragment
        extends BaseKnowledgeDetailsHeaderFragment<KnowledgeFolderEntityDB> implements CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "KnowledgeFolderDetailsHeaderFragment";

    private TextView titleTv;
    private TextView descTv;

    private CheckBox favoritesCheckBox;

    private EditText mDescriptionEditText;
    private EditText mNameEditText;

    private View mNameInputLayout;
    private View mDescriptionInputLayout;

    private View mDescriptionPlaceholder;

    private KnowledgeActionClickListener mOnItemClickListener;

    private DefaultTextWatcher mNameTextWatcher;

    public static KnowledgeFolderDetailsHeaderFragment newInstance(KnowledgeFolderEntityDB topicEntity, KnowledgeActionClickListener onItemClickListener) {

        Bundle args = new Bundle();
        args.putParcelable("ARG_KNOWLEDGE_ENTITY", topicEntity);

        KnowledgeFolderDetailsHeaderFragment fragment = new KnowledgeFolderDetailsHeaderFragment();
        fragment.setArguments(args);
        // The listener is kept in a field, not in the arguments bundle, so only an instance built
        // by newInstance has it. An instance recreated by the system uses its parent fragment.
        fragment.mOnItemClickListener = onItemClickListener;
        return fragment;
    }

    @Override
    protected void onViewInflated(View view) {
        // These lookups must run before onBindData and the edit-mode methods, which dereference
        // these fields without null checks.
        titleTv = view.findViewById(R.id.folder_more_info_title_tv);
        descTv = view.findViewById(R.id.folder_more_info_close_folder_desc_tv);

        mNameInputLayout = view.findViewById(R.id.edit_name_layout);
        mDescriptionInputLayout = view.findViewById(R.id.edit_description_layout);

        mDescriptionPlaceholder = view.findViewById(R.id.layout_description_placehoder);

        mDescriptionEditText = (EditText) view.findViewById(R.id.description_edit);
        mNameEditText = (EditText) view.findViewById(R.id.name_edit);

        favoritesCheckBox = view.findViewById(R.id.knowledge_item_favorites_cb);
        favoritesCheckBox.setButtonDrawable(R.drawable.favorite_button_selector);
    }

    @Override
    protected void onBindData() {
        titleTv.setText(mKnowledgeItem.getName());
        descTv.setText(mKnowledgeItem.getDescription());

        mNameEditText.setText(mKnowledgeItem.getName());
        // setFilters replaces any filters from the layout; the limits are inherited constants, so
        // longer pasted text is cut to them.
        mNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(KNOWLEDGE_ITEM_NAME_LENGTH_LIMIT)});
        mDescriptionEditText.setText(mKnowledgeItem.getDescription());
        mDescriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(KNOWLEDGE_ITEM_DESCRIPTION_LENGTH_LIMIT)});

        // The listener is detached while the saved state is applied, so restoring the checkbox
        // does not report a favorite change back to the listener.
        favoritesCheckBox.setOnCheckedChangeListener(null);
        favoritesCheckBox.setChecked(mKnowledgeItem.isMyFavorite());
        favoritesCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.folder_more_info_item;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.knowledge_item_favorites_cb) {
            // A fragment recreated by the system has no listener, so the parent fragment is used
            // and cached; the cast throws ClassCastException if the parent does not implement
            // KnowledgeActionClickListener.
            if (mOnItemClickListener == null) {
                mOnItemClickListener = (KnowledgeActionClickListener) getParentFragment();
            }
            mOnItemClickListener.onItemFavoritesClick(mKnowledgeItem, isChecked, mItemId);
        }
    }

    @Override
    public void enableEditItemControls(boolean isEnabled) {
        Log.d(LOG_TAG, "enableEditItemControls: " + isEnabled);

        mDescriptionPlaceholder.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        titleTv.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        mNameInputLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        mDescriptionInputLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        // Entering or leaving edit mode reloads both fields from the saved item, dropping any
        // unsaved typing.
        mNameEditText.setText(mKnowledgeItem.getName());
        mDescriptionEditText.setText(mKnowledgeItem.getDescription());


        // The old watcher is removed first so repeated calls do not stack watchers; the new one
        // clears the error set by validateItem as soon as the name changes.
        if (mNameTextWatcher != null) {
            mNameEditText.removeTextChangedListener(mNameTextWatcher);
        }
        mNameTextWatcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                mNameEditText.setError(null);
            }
        };
        mNameEditText.addTextChangedListener(mNameTextWatcher);
    }

    @Override
    public void resetItemToOld() {
        titleTv.setText(mKnowledgeItem.getName());
        descTv.setText(mKnowledgeItem.getDescription());

        mNameEditText.setText(mKnowledgeItem.getName());
        mDescriptionEditText.setText(mKnowledgeItem.getDescription());
    }

    @Override
    public void populateKnowledgeItem(KnowledgeBaseEntityDB itemWithViewValues) {
        // Edited values go into the passed object, not into mKnowledgeItem, so the saved item
        // stays intact until the caller applies them.
        itemWithViewValues.setName(mNameEditText.getText().toString());
        itemWithViewValues.setDescription(mDescriptionEditText.getText().toString());
    }

    @Override
    public boolean wasItemNameUpdated() {
        // A null saved name against an empty field counts as changed, because TextUtils.equals
        // treats null and "" as different.
        return !TextUtils.equals(mKnowledgeItem.getName(), mNameEditText.getText());
    }

    @Override
    public boolean wasItemDescriptionUpdated() {
        // Description uses the project's own comparison helper, unlike the name check.
        return !com.talsatra.common.utils.TextUtils.equalsEmptyIfNull(mKnowledgeItem.getDescription(), mDescriptionEditText.getText());
    }

    @Override
    public boolean validateItem() {
        // isEmpty accepts null or zero length only, so a name made only of spaces passes
        // validation.
        if (TextUtils.isEmpty(mNameEditText.getText())) {
            mNameEditText.setError(getText(R.string.details_info_empty_name_mesasge));
            return false;
        }
        return true;
    }
}
