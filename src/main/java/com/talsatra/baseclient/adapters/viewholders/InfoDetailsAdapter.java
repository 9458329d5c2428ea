/*
 * Shows an editable form in a RecyclerView: one row per Field in mDataSet, then one blank footer
 * row. Each field's type string picks a view holder: a dropdown or multi-select list, a text
 * input, a checkbox, a switch or an asset picker. The bind methods fill titles, values, hints and
 * error markers from three pieces of shared state: mIsFieldEnabled, mIsMandatoryMissing and
 * mAdapterMode. User edits are written straight back into the Field objects, so getDataSet and
 * toLightFields return the edited values, while asset picking is handed to
 * InfoDetailsClickListener and its result comes back through updateAssetField.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.dialogs.HLMultiSelectDialog;
import com.talsatra.baseclient.dialogs.models.MultipleSelectModel;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.model.AssetField;
import com.talsatra.common.model.CheckField;
import com.talsatra.common.model.Field;
import com.talsatra.common.model.LightField;
import com.talsatra.common.model.ListField;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.model.TextField;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.views.customtypeface.TextViewCustomTypeFace;
import com.talsatra.translationrepository.TranslationManager;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class InfoDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "TicketDetailsAdapter";

    /**
     * View type ids returned by getItemViewType; VIEW_TYPE_FOOTER marks the extra row at position
     * mDataSet.size(), not a field type.
     */
    private static final int LIST_ITEM_TYPE = 0;
    private static final int TEXT_ITEM_TYPE = 1;
    private static final int BOOLEAN_ITEM_TYPE = 2;
    private static final int URGENT_ITEM_TYPE = 3;
    private static final int ASSET_ITEM_TYPE = 4;
    private static final int VIEW_TYPE_FOOTER = 5;

    /**
     * The constructor keeps the caller's list object, and updateDataSet clears and refills that
     * same instance, so field edits and replacements are visible through it.
     */
    private List<Field> mDataSet;
    /**
     * Starts false, so rows bind read-only until enableFields(true) is called; every bind method
     * reads it to show or hide editing controls.
     */
    private boolean mIsFieldEnabled;
    /**
     * Set through showMandatoryMissingError; when true, a mandatory field that is still empty or
     * unchecked shows its error marker on the next bind.
     */
    private boolean mIsMandatoryMissing;
    /**
     * Compared with 1, 2 and 3 in isFieldMandatory and getRelevantFieldTitle; the boolean "mode
     * equals 1" is also passed to each field's getFieldDisplayValue.
     */
    private int mAdapterMode;
    private final InfoDetailsClickListener mInfoDetailsClickListener;

    public interface InfoDetailsClickListener {
        void onAssetFieldClick(KnowledgeAsset selectedAsset);
    }

    /**
     * Names are translated here so the first bind already shows translated titles; a null list
     * passes the empty check in updateFieldsTranslation, and getItemCount then reports 0.
     */
    public InfoDetailsAdapter(List<Field> dataSet, int adapterMode, InfoDetailsClickListener infoDetailsClickListener) {
        mDataSet = dataSet;
        mAdapterMode = adapterMode;
        mInfoDetailsClickListener = infoDetailsClickListener;

        updateFieldsTranslation();
    }

    private View getView(ViewGroup parent, int resourceId) {
        return LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
    }

    public List<Field> getDataSet() {
        return mDataSet;
    }

    /**
     * The footer occupies the index just past the last field, because getItemCount adds one; with
     * 3 fields, positions 0 to 2 are fields and position 3 is the footer. For an unrecognised
     * type, RecyclerView.Adapter's default returns 0, the same value as LIST_ITEM_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == mDataSet.size()) {
            return VIEW_TYPE_FOOTER;
        }

        String type = mDataSet.get(position).getType();
        switch (type) {
            case "LIST":
                return LIST_ITEM_TYPE;
            case "TEXT":
                return TEXT_ITEM_TYPE;
            case "BOOLEAN":
                return BOOLEAN_ITEM_TYPE;
            case "URGENT":
                return URGENT_ITEM_TYPE;
            case "ASSET":
                return ASSET_ITEM_TYPE;
            default:
                return super.getItemViewType(position);
        }
    }

    /**
     * Each text holder gets its own TextDetailTextListener, because that watcher stores the
     * position of the one row it serves.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case LIST_ITEM_TYPE:
                return new ListDetailViewHolder(getView(parent, R.layout.details_list_item));
            case TEXT_ITEM_TYPE:
                return new TextDetailViewHolder(getView(parent, R.layout.details_text_item), new TextDetailTextListener());
            case BOOLEAN_ITEM_TYPE:
                return new BooleanDetailViewHolder(getView(parent, R.layout.details_boolean_item));
            case URGENT_ITEM_TYPE:
                return new ToggleDetailViewHolder(getView(parent, R.layout.details_toggle_item));
            case ASSET_ITEM_TYPE:
                return new AssetDetailsViewHolder(getView(parent, R.layout.details_asset_item));
            case VIEW_TYPE_FOOTER:
                // The footer is a plain view built in code that only adds 84dp of empty space
                // after the last field.
                View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConvertor.notBuggyDpToPx(84)));
                return new FooterViewHolder(view);
            default:
                return new TextDetailViewHolder(getView(parent, R.layout.details_text_item), new TextDetailTextListener());
        }
    }

    /**
     * Dispatches on the type string a second time; each cast depends on the type string matching
     * both the holder chosen by getItemViewType and the Field subclass stored in the list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position >= mDataSet.size()) { // footer case.
            return;
        }

        Field field = mDataSet.get(position);
        String type = field.getType();

        switch (type) {
            case "LIST":
                bindListDetailViewHolder((ListDetailViewHolder) holder, (ListField) field);
                break;
            case "TEXT":
                bindTextDetailViewHolder((TextDetailViewHolder) holder, (TextField) field, position);
                break;
            case "BOOLEAN":
                bindBooleanDetailViewHolder((BooleanDetailViewHolder) holder, (CheckField) field);
                break;
            case "URGENT":
                bindToggleDetailViewHolder((ToggleDetailViewHolder) holder, (CheckField) field);
                break;
            case "ASSET":
                bindAssetDetailsViewHolder((AssetDetailsViewHolder) holder, (AssetField) field);
                break;
            default:
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer; a null list gives no rows at all, not even the footer.
        return mDataSet == null ? 0 : mDataSet.size() + 1;
    }

    /**
     * Modes 1 and 2 treat only MANDATORY_ON_CREATION as mandatory, and mode 3 also accepts
     * MANDATORY_ON_CLOSE; for any other mode the result is false. Example: a MANDATORY_ON_CLOSE
     * field counts as mandatory in mode 3 but not in mode 1.
     */
    private boolean isFieldMandatory(Field field) {
        String mandatory = field.getMandatory();
        if ((JavaUtils.equals(mAdapterMode, 1) ||
                JavaUtils.equals(mAdapterMode, 2)) &&
                JavaUtils.equals(mandatory, "MANDATORY_ON_CREATION")) {
            return true;
        } else if (JavaUtils.equals(mAdapterMode, 3) &&
                (JavaUtils.equals(mandatory, "MANDATORY_ON_CREATION") ||
                        JavaUtils.equals(mandatory, "MANDATORY_ON_CLOSE"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebinds every row, because each bind method reads mIsFieldEnabled to choose between editable
     * and read-only views.
     */
    public void enableFields(boolean enabled) {
        mIsFieldEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the existing list object rather than the reference. The incoming
     * fields are translated before the rows are refreshed.
     */
    public void updateDataSet(List<Field> dataSet) {
        mDataSet.clear();
        mDataSet.addAll(dataSet);
        updateFieldsTranslation();
        notifyDataSetChanged();
    }

    /**
     * Replaces each name with getTranslation(translationKey, currentName) and writes it back into
     * the model. For a ListField this covers both the option list and the selected-value list,
     * because the dialogs can place separate ListOption objects in the value. A second run passes
     * the already translated name as the second argument.
     */
    public void updateFieldsTranslation() {
      if (CollectionUtils.isEmpty(mDataSet)) {
        return;
      }
      for (Field field : mDataSet) {
        String translatedFieldName = TranslationManager.INSTANCE.getTranslation(field.getTranslationKey(), field.getName());
        field.setName(translatedFieldName);

        if (field instanceof ListField) {
          ListField listField = (ListField) field;
          List<ListOption> optionsList = listField.getOptions();
          if (!CollectionUtils.isEmpty(optionsList)) {
            for (ListOption listFieldOption : optionsList) {
              String translatedOptionName = TranslationManager.INSTANCE.getTranslation(listFieldOption.getTranslationKey(), listFieldOption.getName());
              listFieldOption.setName(translatedOptionName);
            }
          }

          // The value of a ListField is treated as a List of ListOption here and in every list
          // binding method.
          List<ListOption> selectedValue = (List<ListOption>) listField.getValue();
          if (!CollectionUtils.isEmpty(selectedValue)) {
            for (ListOption listFieldOption : selectedValue) {
              String translatedOptionName = TranslationManager.INSTANCE.getTranslation(listFieldOption.getTranslationKey(), listFieldOption.getName());
              listFieldOption.setName(translatedOptionName);
            }
          }
        }
      }
    }

    /**
     * Puts the asset into the first ASSET field only and refreshes just that row; a null asset
     * makes bindAssetDetailsViewHolder show the placeholder.
     */
    public void updateAssetField(KnowledgeAsset knowledgeAsset) {
      if (CollectionUtils.isEmpty(mDataSet)) {
        return;
      }

      for (int i = 0; i < mDataSet.size(); i++) {
        Field field = mDataSet.get(i);
        if (field.getType().equals("ASSET")) {
          field.setValue(knowledgeAsset);
          notifyItemChanged(i);
          break;
        }
      }
    }

    /**
     * Error markers appear only while binding, so every row is rebound to show or hide them.
     */
    public void showMandatoryMissingError(boolean mandatoryMissing) {
        mIsMandatoryMissing = mandatoryMissing;
        notifyDataSetChanged();
    }

    /**
     * Converts the live field objects, so the result includes every edit the rows have written
     * back.
     */
    public List<LightField> toLightFields(){
        return TicketUtils.convertToLightFields(mDataSet);
    }

    /**
     * Created in onCreateViewHolder and then rebound on every bind. The bind calls to
     * updatePosition and updateOnClearListener make a recycled row write to the field it currently
     * shows.
     */
    private class TextDetailTextListener implements TextWatcher {

        private int position;
        private ErrorClearListener errorClearListener;

        void updatePosition(int position) {
            this.position = position;
        }

        void updateOnClearListener(ErrorClearListener errorClearListener) {
            this.errorClearListener = errorClearListener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text clears the row's error marker; emptying the field does not bring
            // it back until the next bind.
            if (!JavaUtils.equals(s.toString(), "") && errorClearListener != null) {
                errorClearListener.onClear();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Writes into the field at the position stored by the last bind; the cast assumes that
            // index still holds a TextField.
            TextField textField = (TextField) mDataSet.get(position);
            textField.setValue(s.toString());
        }
    }

    /**
     * Callback that the text watcher uses to hide a text row's error view once the user types.
     */
    public interface ErrorClearListener {
        void onClear();
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The row click is handled only while fields are enabled. It reads the field at the row's
     * current adapter position and passes its current asset, which may be null, to the listener.
     */
    private class AssetDetailsViewHolder extends RecyclerView.ViewHolder {

        TextView mPlaceHolder;
        TextView mName;
        TextView mValue;
        ImageView mNavigationIcon;
        TextView mHint;
        View mBottomDivider;

        public AssetDetailsViewHolder(View itemView) {
            super(itemView);
            mPlaceHolder = itemView.findViewById(R.id.details_asset_placeholder);
            mNavigationIcon = itemView.findViewById(R.id.details_asset_navigation_icon);
            mName = itemView.findViewById(R.id.details_asset_field_name);
            mValue = itemView.findViewById(R.id.details_asset_field_value);
            mHint = itemView.findViewById(R.id.details_asset_hint);
            mBottomDivider = itemView.findViewById(R.id.details_asset_bottom_divider);

            itemView.setOnClickListener(view -> {
              if (mIsFieldEnabled) {
                AssetField assetField = (AssetField) mDataSet.get(getAdapterPosition());
                mInfoDetailsClickListener.onAssetFieldClick(assetField.getValue());
              }
            });
        }
    }

    /**
     * Tapping anywhere on the row flips the checkbox; the field value is written both by the row
     * click and by the checkbox listener.
     */
    private class BooleanDetailViewHolder extends RecyclerView.ViewHolder {

        CheckBox detailsCheckbox;
        TextViewCustomTypeFace textView;
        TextView placeHolderTV;
        View bottomDivider;

        BooleanDetailViewHolder(View itemView) {
            super(itemView);

            detailsCheckbox = itemView.findViewById(R.id.details_checkbox);
            textView = itemView.findViewById(R.id.details_check_text);
            placeHolderTV = itemView.findViewById(R.id.placeholder_text);
            bottomDivider = itemView.findViewById(R.id.details_boolean_bottom_divider);

            itemView.setOnClickListener(view -> {
                detailsCheckbox.setChecked(!detailsCheckbox.isChecked());
                CheckField checkField = (CheckField) mDataSet.get(getAdapterPosition());
                checkField.setValue(detailsCheckbox.isChecked());
            });

            // Runs on every change of checked state, including the setChecked call during bind. It
            // copies the state into the field and resets the placeholder to the hint with
            // setBooleanError(false); bind then runs its own error check afterwards.
            detailsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                CheckField checkField = (CheckField) mDataSet.get(getAdapterPosition());
                checkField.setValue(isChecked);
                setBooleanError(BooleanDetailViewHolder.this, false, checkField);
            });
        }
    }

    /**
     * The second switch, switchCompatDisabledNotChecked, is shown in place of switchCompat when
     * the row is disabled and unchecked; see enableToggleCheckbox.
     */
    private class ToggleDetailViewHolder extends RecyclerView.ViewHolder {

        SwitchCompat switchCompat;
        TextViewCustomTypeFace textView;
        TextView placeHolderTV;
        SwitchCompat switchCompatDisabledNotChecked;
        View bottomDivider;

        ToggleDetailViewHolder(View itemView) {
            super(itemView);
            switchCompat = itemView.findViewById(R.id.details_checkbox);
            textView = itemView.findViewById(R.id.details_check_text);
            placeHolderTV = itemView.findViewById(R.id.placeholder_text);
            switchCompatDisabledNotChecked = itemView.findViewById(R.id.details_checkbox_disabled_not_checked);
            bottomDivider = itemView.findViewById(R.id.details_toggle_bottom_divider);

            itemView.setOnClickListener(view -> {
                switchCompat.setChecked(!switchCompat.isChecked());
                CheckField checkField = (CheckField) mDataSet.get(getAdapterPosition());
                checkField.setValue(switchCompat.isChecked());
            });

            // Like the checkbox listener, this fires on any state change, including bind's
            // setChecked. Bind redoes the error check after it.
            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                CheckField checkField = (CheckField) mDataSet.get(getAdapterPosition());
                checkField.setValue(isChecked);
                setToggleError(ToggleDetailViewHolder.this, false, checkField);
            });
        }
    }

    /**
     * Static, so it cannot see adapter state; the adapter's bind and click methods pass in
     * everything it needs. DEFAULT_SELECTED_ID (-1) serves both as the id of the "none" option and
     * as "no menu index stored".
     */
    private static class ListDetailViewHolder extends RecyclerView.ViewHolder {
        private static final int DEFAULT_SELECTED_ID = -1;
        private static final int DIALOG_TITLE_SIZE = 25;

        TextView mHint;
        TextView mHeader;
        TextView mMain;
        TextView mErrorView;
        View mHorizontalLine;
        HLMultiSelectDialog mMultiSelectDialog;

        /**
         * A popup menu index, not a ListOption id; bindListDetailViewHolder resets it to -1 each
         * time the holder is rebound.
         */
        int mPopupMenuSelectedItemID = DEFAULT_SELECTED_ID;
        /**
         * Ids chosen in the last multi-select submission, in the order the dialog returned them.
         */
        ArrayList<Integer> mSelectedIDs;

        public ListDetailViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
            mSelectedIDs = new ArrayList<>();
        }

        private void initViews(View itemView) {
            mHint = itemView.findViewById(R.id.hint_view);
            mMain = itemView.findViewById(R.id.main_view);
            mHeader = itemView.findViewById(R.id.header_view);
            mHorizontalLine = itemView.findViewById(R.id.horizontal_line);
            mErrorView = itemView.findViewById(R.id.error_view);
        }

        /**
         * Builds a single-choice popup anchored to the end of the main view. Menu item ids are
         * indices into optionsList, so when the field is not MANDATORY_ON_CREATION (mode is not
         * checked here), the prepended "none" entry shifts every real option by one. Example:
         * options A(id 7) and B(id 9), not mandatory, give items 0 None, 1 A, 2 B; a value of [B]
         * checks item 2.
         */
        private PopupMenu showPopUpMenu(final ListField field, final Spannable headerString) {
            final PopupMenu popupMenu = new PopupMenu(mMain.getContext(), mMain, Gravity.END);
            // Copies the options so that inserting "none" leaves the field's own option list
            // unchanged.
            final List<ListOption> optionsList = new ArrayList<>(field.getOptions());
            boolean mandatory = JavaUtils.equals(field.getMandatory(), "MANDATORY_ON_CREATION");

            if(!mandatory) {
                optionsList.add(0, new ListOption(DEFAULT_SELECTED_ID, ResourcesManager.getString(R.string.common_settings_none)));
            }
            for (int index = 0; index < optionsList.size(); index++) {
                popupMenu.getMenu().add(1, index, index, optionsList.get(index).getName());
                List<ListOption> list = (List<ListOption>) field.getValue();

                // Only the first selected option is compared, since this menu allows a single
                // choice.
                boolean checked = list != null && !list.isEmpty()
                    && JavaUtils.equals(list.get(0).getId(), optionsList.get(index).getId());

                // A non-mandatory field with a null value checks "none"; an empty list value
                // leaves every item unchecked.
                if(!mandatory && list == null && index == 0) {
                    checked = true;
                }

                MenuItem item = popupMenu.getMenu().getItem(index);
                item.setCheckable(true);
                item.setChecked(checked);
            }

            // Exclusive checking in group 1 makes the items behave like radio buttons.
            popupMenu.getMenu().setGroupCheckable(1, true, true);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                List<ListOption> selectedOptions = new ArrayList<>();
                mPopupMenuSelectedItemID = menuItem.getItemId();
                selectedOptions.add(optionsList.get(mPopupMenuSelectedItemID));
                // Choosing "none" clears the value, marks the field with setSkipDefault(true) and
                // empties the main text, so that invalidateValues shows the title as a
                // placeholder.
                if(selectedOptions.get(0).getId() == DEFAULT_SELECTED_ID) {
                    field.setValue(null);
                    field.setSkipDefault(true);
                    mMain.setText(null);
                } else {
                    field.setValue(selectedOptions);
                    mMain.setText(menuItem.getTitle());
                }

                invalidateValues(headerString);
                setError(false);
                return true;
            });

            return popupMenu;
        }

        /**
         * Builds the dialog from the field's options and preselects the ids already in its value.
         * onSelected pairs ids with names by index and stops at the shorter list. It then replaces
         * the value with new ListOption objects named by the dialog. An empty submission leaves
         * the error marker as it was.
         */
        public HLMultiSelectDialog showMultiSelectDialog(final ListField field, final Spannable headerString) {
            List<ListOption> options = field.getOptions();
            ArrayList<MultipleSelectModel> flavours = new ArrayList<>();

            for(ListOption listOption : options) { // populate dialog
                flavours.add(new MultipleSelectModel(listOption.getId(), listOption.getName()));
            }

            ArrayList<Integer> preselected = new ArrayList<>();
            if(field.getValue() != null && !field.getValue().isEmpty()) {
                for (ListOption op : (List<ListOption>) field.getValue()) {
                    preselected.add(op.getId());
                }
            }
            mMultiSelectDialog = HLMultiSelectDialog.newInstance(field.getName(), flavours, preselected);
            mMultiSelectDialog.setListener(new HLMultiSelectDialog.SubmitCallbackListener() {

                @Override
                public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {
                    List<ListOption> selectedOptions = new ArrayList<>();
                    mSelectedIDs = new ArrayList<>();
                    for(int j = 0; j < selectedIds.size() && j < selectedNames.size(); j++) {
                        selectedOptions.add(new ListOption(selectedIds.get(j), selectedNames.get(j)));
                        mSelectedIDs.add(selectedIds.get(j));
                    }
                    field.setValue(selectedOptions);

                    String optionsString = createOptionsString(selectedOptions);
                    mMain.setText(optionsString);
                    if(selectedIds.size() > 0) {
                        setError(false);
                    }
                    invalidateValues(headerString);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Dialog cancelled");
                }
            });
            return mMultiSelectDialog;
        }

        /**
         * Empty main text gets the title as an in-line placeholder with the header hidden;
         * otherwise the title moves to the header above. After this call the main text is never
         * empty, so any emptiness check must run before it.
         */
        public void invalidateValues(Spannable headerString) {
            if(mMain.getText().toString().isEmpty()) {
                mMain.setText(headerString);
                mHeader.setVisibility(View.GONE);
            } else {
                mHeader.setVisibility(View.VISIBLE);
                mHeader.setText(headerString);
            }
        }

        /**
         * Sorts the given list in place by ListOption's natural order, which also reorders a
         * field's value list when that list is passed in. It then joins the names with ", ": a
         * sorted list [X, Y, Z] gives "X, Y, Z". A null or empty list gives "".
         */
        private String createOptionsString(List<ListOption> options) {
            if(CollectionUtils.isEmpty(options)) {
                return "";
            }

            Collections.sort(options);
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < options.size(); i++) {
                if(i + 1 < options.size()) {
                    sb.append(options.get(i).getName()).append(", ");
                } else {
                    sb.append(options.get(i).getName());
                }
            }
            return sb.toString();
        }

        /**
         * INVISIBLE rather than GONE keeps the space of the hidden view, so switching between hint
         * and error does not move the row.
         */
        public void setError(boolean isError) {
            if(isError) {
                mHint.setVisibility(View.INVISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private static class TextDetailViewHolder extends RecyclerView.ViewHolder {

        EditText mEditText;
        TextView valueWhileReview;
        View horizontalLine;
        TextView viewTitle;
        TextView errorView;
        TextDetailTextListener textWatcher;

        /**
         * Input is capped at 250 characters, and the keyboard shows a Done action.
         */
        public TextDetailViewHolder(View itemView, TextDetailTextListener textWatcher) {
            super(itemView);
            mEditText = itemView.findViewById(R.id.edit_text);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(250)});

            this.textWatcher = textWatcher;
            mEditText.addTextChangedListener(textWatcher);

            valueWhileReview = itemView.findViewById(R.id.big_hint_while_review);
            horizontalLine = itemView.findViewById(R.id.horizontal_line);
            viewTitle = itemView.findViewById(R.id.main_hint);
            errorView = itemView.findViewById(R.id.error_view);
        }
    }

    /**
     * With no value set, the display value from getFieldDisplayValue is shown and, when non-empty,
     * stored in the field, so toLightFields later sees it. An existing value is shown as is, and
     * is sorted in place by createOptionsString.
     */
    private void setListValue(ListDetailViewHolder holder, ListField listField, TextView mainView) {
        if(listField.getValue() == null) {
            List<ListOption> value = listField.getFieldDisplayValue(mAdapterMode == 1);
            mainView.setText(holder.createOptionsString(value));
            if(!CollectionUtils.isEmpty(value)) {
                listField.setValue(value);
            }
        } else {
            List<ListOption> raw = (List<ListOption>) listField.getValue();
            mainView.setText(holder.createOptionsString(raw));
        }
    }

    private void bindListDetailViewHolder(ListDetailViewHolder holder, ListField listField) {
        // The stored menu index belongs to the field previously bound to this holder.
        holder.mPopupMenuSelectedItemID = ListDetailViewHolder.DEFAULT_SELECTED_ID;
        setListValue(holder, listField, holder.mMain);
        // Reads the main view's text after setListValue fills it and before invalidateValues
        // may put the placeholder in.
        boolean shouldShowError = mIsMandatoryMissing && holder.mMain.getText().toString().isEmpty() && isFieldMandatory(listField);

        Timber.d("list should have error %s", shouldShowError);
        holder.setError(shouldShowError);
        holder.invalidateValues(getRelevantFieldTitle(listField));
        // The dropdown arrow appears only while fields are enabled.
        holder.mMain.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, (mIsFieldEnabled) ? R.drawable.ic_dropdown_arrow_light : 0, 0);
        holder.mHint.setText(listField.getHint());
        // Overrides the hint visibility that setError just set: the hint is shown only with no
        // error, enabled fields and a non-null hint.
        holder.mHint.setVisibility(!shouldShowError && mIsFieldEnabled && listField.getHint() != null ? View.VISIBLE : View.GONE);
        holder.mHorizontalLine.setVisibility(mIsFieldEnabled ?  View.VISIBLE : View.GONE);
        // Re-set on every bind so that a recycled holder opens the field it now shows.
        holder.mMain.setOnClickListener(v -> onListClick(holder, listField));
        holder.mMain.setEnabled(mIsFieldEnabled);
    }

    /**
     * The multi-select branch casts the row's context to AppCompatActivity in order to reach its
     * fragment manager. The single-choice branch hides the soft keyboard before showing the popup.
     */
    private void onListClick(ListDetailViewHolder holder, ListField listField) {
        View clickedView = holder.mMain;
        Spannable headerString = getRelevantFieldTitle(listField);

        if (listField.isMultiSelect()) {
            HLMultiSelectDialog dialog = holder.showMultiSelectDialog(listField, headerString);
            dialog.show(((AppCompatActivity) holder.itemView.getContext()).getSupportFragmentManager(), "multiSelectDialog");
        } else {
            SoftKeyboardUtil.hideKeyboard(holder.itemView);
            PopupMenu popupMenu = holder.showPopUpMenu(listField, headerString);
            // Re-checks the menu index chosen earlier while this holder has been bound to the
            // current field; after a rebind the index is -1 and this step is skipped.
            if(holder.mPopupMenuSelectedItemID != -1)
                popupMenu.getMenu().getItem(holder.mPopupMenuSelectedItemID).setChecked(true);
            popupMenu.show();
        }
    }

    private void setTextError(TextDetailViewHolder holder, boolean shouldShowError) {
        if (shouldShowError) {
            holder.errorView.setVisibility(View.VISIBLE);
        } else {
            holder.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title, hint and watcher state, then the value, then picks editable or read-only
     * views, and finally decides on the error marker.
     */
    private void bindTextDetailViewHolder(TextDetailViewHolder holder, TextField textField, int position) {
        Spannable valueToDisplay = getRelevantFieldTitle(textField);

        holder.viewTitle.setText(valueToDisplay);
        holder.mEditText.setHint(textField.getHint() != null ? textField.getHint() : "");
        // Must come before setText below: setText fires the watcher, which writes the displayed
        // value into the field at this position rather than into the field the holder showed
        // before.
        holder.textWatcher.updatePosition(position);
        holder.textWatcher.updateOnClearListener(() -> setTextError(holder, false));

        String value = textField.getFieldDisplayValue(mAdapterMode == 1);
        holder.mEditText.setText(value);

        if (mIsFieldEnabled) {
            holder.valueWhileReview.setVisibility(View.GONE);
            holder.horizontalLine.setVisibility(View.VISIBLE);
            holder.mEditText.setVisibility(View.VISIBLE);
        } else {
            holder.valueWhileReview.setVisibility(View.VISIBLE);
            holder.horizontalLine.setVisibility(View.GONE);
            holder.mEditText.setVisibility(View.GONE);
            // In read-only mode an empty value shows the title, with its asterisk if mandatory, in
            // place of the text.
            if (value == null || value.isEmpty()) {
                holder.valueWhileReview.setText(valueToDisplay);
            } else {
                holder.valueWhileReview.setText(value);
            }
        }

        // Whitespace-only input counts as empty. The error is considered only for an enabled,
        // mandatory field; in every other case the error view is hidden.
        if (JavaUtils.equals(holder.mEditText.getText().toString().trim(), "") && isFieldMandatory(textField) && mIsFieldEnabled) {
            setTextError(holder, mIsMandatoryMissing);
        } else {
            holder.errorView.setVisibility(View.GONE);
        }
    }

    private void enableBooleanCheckbox(BooleanDetailViewHolder holder, boolean enabled) {
        holder.detailsCheckbox.setEnabled(enabled);
        holder.itemView.setEnabled(enabled);
    }

    /**
     * Reads the checked state, so it must run after setChecked in bind. Disabled and unchecked
     * swaps in the second switch; otherwise switchCompat is shown, at half opacity when disabled.
     */
    private void enableToggleCheckbox(ToggleDetailViewHolder holder, boolean enabled) {
        holder.switchCompat.setEnabled(enabled);
        holder.itemView.setEnabled(enabled);
        if (!enabled && !holder.switchCompat.isChecked()) {
            holder.switchCompat.setVisibility(View.GONE);
            holder.switchCompatDisabledNotChecked.setVisibility(View.VISIBLE);
        }
        else {
            holder.switchCompat.setVisibility(View.VISIBLE);
            holder.switchCompat.setAlpha(enabled ? 1.0F : 0.5F);
            holder.switchCompatDisabledNotChecked.setVisibility(View.GONE);
        }
    }

    /**
     * The error shows the "mandatory field missing" text in red. Without an error the hint is
     * shown in hint colour, or the placeholder is hidden when there is no hint.
     */
    private void setBooleanError(BooleanDetailViewHolder holder, boolean shouldShowError, CheckField checkField) {
        if (shouldShowError) {
            holder.placeHolderTV.setText(ResourcesManager.getString(R.string.mandatory_field_missing));
            holder.placeHolderTV.setTextColor(ResourcesManager.getColor(R.color.red));
            holder.placeHolderTV.setVisibility(View.VISIBLE);
        } else if(checkField.getHint() != null) {
            holder.placeHolderTV.setText(checkField.getHint());
            holder.placeHolderTV.setTextColor(ResourcesManager.getColor(R.color.hint_color));
            holder.placeHolderTV.setVisibility(View.VISIBLE);
        } else {
            holder.placeHolderTV.setVisibility(View.GONE);
        }
    }

    /**
     * The error check runs after setChecked, so it overrides the placeholder reset done by the
     * checkbox listener.
     */
    private void bindBooleanDetailViewHolder(BooleanDetailViewHolder holder, CheckField checkField) {
        holder.textView.setText(getRelevantFieldTitle(checkField));
        holder.detailsCheckbox.setChecked(checkField.getFieldDisplayValue(mAdapterMode == 1));

        enableBooleanCheckbox(holder, mIsFieldEnabled);

        if(checkField.getHint() != null) {
            holder.placeHolderTV.setText(checkField.getHint());
        }

        // The visibility set here is overridden below for a mandatory, unchecked field, where
        // setBooleanError decides it, even if fields are disabled.
        holder.placeHolderTV.setVisibility(mIsFieldEnabled && checkField.getHint() != null ? View.VISIBLE : View.GONE);

        if(isFieldMandatory(checkField) && !holder.detailsCheckbox.isChecked()) {
            setBooleanError(holder, mIsMandatoryMissing, checkField);
        }

        holder.bottomDivider.setVisibility(mIsFieldEnabled ?  View.VISIBLE : View.GONE);
    }

    /**
     * Same rules as setBooleanError, applied to the switch row's placeholder.
     */
    private void setToggleError(ToggleDetailViewHolder holder, boolean shouldShowError, CheckField URGENTField) {
        if (shouldShowError) {
            holder.placeHolderTV.setText(ResourcesManager.getString(R.string.mandatory_field_missing));
            holder.placeHolderTV.setTextColor(ResourcesManager.getColor(R.color.red));
            holder.placeHolderTV.setVisibility(View.VISIBLE);
        } else if(URGENTField.getHint() != null) {
            holder.placeHolderTV.setText(URGENTField.getHint());
            holder.placeHolderTV.setTextColor(ResourcesManager.getColor(R.color.hint_color));
            holder.placeHolderTV.setVisibility(View.VISIBLE);
        } else {
            holder.placeHolderTV.setVisibility(View.GONE);
        }
    }

    /**
     * Same order as the checkbox bind: set the state, apply enabled styling that depends on it,
     * then run the mandatory check, which overrides the placeholder reset done by the switch
     * listener.
     */
    private void bindToggleDetailViewHolder(ToggleDetailViewHolder holder, CheckField checkField) {
        holder.textView.setText(getRelevantFieldTitle(checkField));
        holder.switchCompat.setChecked(checkField.getFieldDisplayValue(mAdapterMode == 1));

        enableToggleCheckbox(holder, mIsFieldEnabled);

        if(checkField.getHint() != null) {
            holder.placeHolderTV.setText(checkField.getHint());
        }

        holder.placeHolderTV.setVisibility(mIsFieldEnabled && checkField.getHint() != null ? View.VISIBLE : View.GONE);

        if(isFieldMandatory(checkField) && !holder.switchCompat.isChecked()) {
            setToggleError(holder, mIsMandatoryMissing, checkField);
        }

        holder.bottomDivider.setVisibility(mIsFieldEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the same mode rules as isFieldMandatory but calls equals on getMandatory() directly.
     * Mandatory fields get a red asterisk; others get their plain name.
     */
    private Spannable getRelevantFieldTitle(Field field) {
        if(mAdapterMode == 1 || mAdapterMode == 2) {
            if(field.getMandatory().equals("MANDATORY_ON_CREATION")) {
                return createMandatoryTitle(field.getName());
            }
        }
        else if(mAdapterMode == 3 &&
                (field.getMandatory().equals("MANDATORY_ON_CREATION") ||
                        field.getMandatory().equals("MANDATORY_ON_CLOSE"))) {
            return createMandatoryTitle(field.getName());
        }
        return new SpannableString(field.getName());
    }

    /**
     * Colours only the appended character: for "Priority" (length 8) the text becomes "Priority*"
     * and the span covers indices 8 to 9, so only "*" turns red.
     */
    private Spannable createMandatoryTitle(String title) {
        String text = title + "*";
        Spannable wordToSpan = new SpannableString(text);
        wordToSpan.setSpan(new ForegroundColorSpan(Color.RED), title.length(), title.length()+1,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return wordToSpan;
    }

    /**
     * Shows the asset's name or, with no asset, the placeholder. The navigation icon, hint and
     * divider appear only while fields are enabled, and the hint also needs non-empty text.
     */
    private void bindAssetDetailsViewHolder(AssetDetailsViewHolder holder, AssetField assetField) {
        holder.mName.setText(getRelevantFieldTitle(assetField));
        if (assetField.getValue() != null) {
            holder.mValue.setText(assetField.getValue().getName());
            holder.mValue.setVisibility(View.VISIBLE);
            holder.mPlaceHolder.setVisibility(View.GONE);
        } else {
            holder.mValue.setVisibility(View.GONE);
            holder.mPlaceHolder.setVisibility(View.VISIBLE);
        }
        holder.mHint.setText(assetField.getHint());
        holder.mNavigationIcon.setVisibility(mIsFieldEnabled ? View.VISIBLE : View.GONE);
        holder.mHint.setVisibility(mIsFieldEnabled && !TextUtils.isEmpty(assetField.getHint()) ? View.VISIBLE : View.GONE);
        holder.mBottomDivider.setVisibility(mIsFieldEnabled ? View.VISIBLE : View.GONE);
    }
}
