/*
 * A field that shows the names of the selected options and, when tapped, opens either a
 * multi-select dialog or a single-choice popup menu. setData supplies the options, the selection,
 * the hint and the mode, and the chosen ids go to the OnOptionsSelectedListener. The view does not
 * store that choice itself, so its text changes only when setData is called again.
 * setFragmentManager must be called before a multi-select tap, because the dialog is shown through
 * it.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.dialogs.HLMultiSelectDialog;
import com.talsatra.baseclient.dialogs.models.MultipleSelectModel;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.utils.ResourcesManager;

import java.util.ArrayList;
import java.util.List;

public class SelectOptionView extends FrameLayout implements View.OnClickListener {

    public interface OnOptionsSelectedListener{
        void onOptionsSelected(ArrayList<Integer> selectedIds);
    }
    private OnOptionsSelectedListener mListener;
    private EditText mInputText;
    private List<ListOption> mOptions;
    private FragmentManager mFragmentManager;
    private List<Integer> mSelectedItems;
    private String mHint;
    private boolean mMultiSelect;

    public SelectOptionView(Context context) {
        super(context);
        init(context);
    }

    public SelectOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);


    }

    public SelectOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.view_select_option_with_dialog, this);
        mInputText = findViewById(R.id.input);
        mInputText.setOnClickListener(this);

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mInputText.setEnabled(enabled);
    }

    /**
     * Replaces this view's own listener on the input, so onClick below no longer opens any picker.
     */
    public void setClickInterceptor(OnClickListener clickListener){ mInputText.setOnClickListener(clickListener); }

    public void setData(List<ListOption> options, List<Integer> selectedItems, String hint, boolean multiSelect){
        mOptions = options;
        // Copies the selection so that later changes to the caller's list do not affect this view.
        mSelectedItems = selectedItems == null ? null : new ArrayList<>(selectedItems);
        mHint = hint;
        mMultiSelect = multiSelect;
        initView();
    }

    public void setFragmentManager(FragmentManager fm){
        mFragmentManager = fm;
    }

    private void initView() {
        mInputText.setText(getSelectedItemsString());
    }

    /**
     * Names follow the order of mOptions, not the order of the selection: options 1 "A", 2 "B" and
     * 3 "C" with selection [3, 1] give "A, C". Returns null when there is nothing to show, which
     * leaves the field empty.
     */
    private String getSelectedItemsString(){
        if (mSelectedItems == null || mSelectedItems.isEmpty() || mOptions == null){
            return null;
        }

        List<String> selectedItems = new ArrayList<>();
        for (ListOption option : mOptions){
            if (mSelectedItems.contains(option.getId())){
                selectedItems.add(option.getName());
            }
        }
        return TextUtils.join(", ", selectedItems);
    }

    @Override
    public void onClick(View v) {
        // With no options there is nothing to pick, so a tap does nothing.
        if (mOptions == null || mOptions.isEmpty()){
            return;
        }

        if (mMultiSelect){
            showMultiSelectDialog();
        } else {
            showSingleSelection();
        }

    }

    private void showMultiSelectDialog(){
        ArrayList<MultipleSelectModel> models = new ArrayList<>();
        for (ListOption option: mOptions){
            models.add(new MultipleSelectModel(option.getId(), option.getName()));
        }
        // The selection is copied again so the dialog works on its own list, not on
        // mSelectedItems.
        ArrayList<Integer> selectedIds = new ArrayList<>();
        if (mSelectedItems != null){
            selectedIds.addAll(mSelectedItems);
        }
        HLMultiSelectDialog dialog = HLMultiSelectDialog.newInstance(mHint, models, selectedIds);
        dialog.setListener(new HLMultiSelectDialog.SubmitCallbackListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSelected(ArrayList<Integer> selectedItemIds, ArrayList<String> selectedItemsStrings, String selectedOther) {
                if (mListener != null){
                    mListener.onOptionsSelected(selectedItemIds);
                }
            }
        });
        // The dialog cannot be dismissed with back or an outside touch. Cancelling reports nothing
        // to the listener.
        dialog.setCancelable(false);
        dialog.show(mFragmentManager, "multiSelectDialog");
    }

    private void showSingleSelection(){
        PopupMenu popupMenu = new PopupMenu(getContext(), mInputText);

        // "None" uses id -1 and order 0, so option ids must not be -1, or clicking one would look
        // like choosing None.
        MenuItem none = popupMenu.getMenu().add(1,
                -1, 0,
                ResourcesManager.getString(R.string.common_settings_none))
                .setCheckable(true);

        none.setChecked(mSelectedItems == null || mSelectedItems.isEmpty());

        // Options get orders 1 to n after None, so getItem(i + 1) below returns the item that was
        // just added.
        for (int i=0; i<mOptions.size();i++){
            ListOption option = mOptions.get(i);
            popupMenu.getMenu().add(1,
                    option.getId(), i+1,
                    option.getName());
            // In single mode only the first selected id counts.
            boolean isSelected  = mSelectedItems != null && !mSelectedItems.isEmpty() && mSelectedItems.get(0) == option.getId();
            MenuItem item = popupMenu.getMenu().getItem(i + 1);
            item.setCheckable(true);
            item.setChecked(isSelected);
        }
        // The group is exclusive and checkable, so at most one item shows as checked.
        popupMenu.getMenu().setGroupCheckable(1, true, true);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Choosing None reports null to the listener, and any other item reports a one-element
            // list with its id.
            if (item.getItemId() == -1){
                mListener.onOptionsSelected(null);
            } else {
                ArrayList<Integer> selectedItems = new ArrayList<>(1);
                selectedItems.add(item.getItemId());
                mListener.onOptionsSelected(selectedItems);
            }
            return true;
        });
        popupMenu.show();
    }

    public void setListener(OnOptionsSelectedListener listener){
        mListener = listener;
    }
}
