/*
 * Runs the top level of the knowledge picker. It lists root entries as selectable items and keeps
 * a fixed copy of the starting selection as its baseline. Subfolders open as
 * AttachKnowledgeFolderFragment instances. Their results come back through onActivityResult, which
 * replaces the selection here, and a confirmation from below finishes the picking. Finishing
 * notifies the fragment event listener, and when this is the root fragment of an
 * AnnotationsViewContentRouterActivity it also sets that activity's result and closes it. Pressing
 * back after changes asks whether to discard them.
 */
package com.talsatra.baseclient.knowledge.view.fragement.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAttachAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.knowledgePicker.KnowledgeItemSelectListener;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeRootFragment;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Toaster;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AttachKnowledgeRootFragment extends KnowledgeRootFragment implements
        KnowledgeActionClickListener<KnowledgeBaseEntityDB>, KnowledgeItemSelectListener {

    public static final int SELECTED_ITEM_REQUEST_CODE = 5555;
    private static final String ARG_ALLOW_OFFLINE = "allow_offline";
    private static final String ARG_ROOT_FOLDER_TITLE = "folder_title";
    private static final String ARG_BLOCKED_ENTITY_TYPES = "blocked_entity_types";

    private FloatingActionButton mFABAttach;
    /**
     * Copied from the initial selection in onAttach, so it stays fixed while the selection is
     * edited.
     */
    private ArrayList<KnowledgeBaseEntityDB> mOriginalSelectedItems;
    private boolean mAllowOfflineLinking;

    public AttachKnowledgeRootFragment() {
        super();
        mOriginalSelectedItems = new ArrayList<>(0);
    }

    /**
     * Shortcut factory: offline linking is off, multiSelectType is -1 and no entity types are
     * blocked.
     */
    public static AttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selected, boolean withFolderPick, String folderTitle) {
        return newInstance(selected, withFolderPick, folderTitle, false, -1);
    }

    public static AttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selected, boolean withFolderPick,
                                                          String folderTitle, boolean allowOfflineLinking, int multiSelectType) {
        return newInstance(selected, withFolderPick, folderTitle, allowOfflineLinking, multiSelectType, null);
    }

    public static AttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selected, boolean withFolderPick,
                                                          String folderTitle, boolean allowOfflineLinking, int multiSelectType,
                                                          @Nullable String[] blockedEntityTypes) {
        AttachKnowledgeRootFragment knowledgeRootFragment = new AttachKnowledgeRootFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS, new ArrayList<>(selected));
        args.putBoolean(ARG_KNOWLEDGE_WITH_FOLDER, withFolderPick);
        args.putBoolean(ARG_ALLOW_OFFLINE, allowOfflineLinking);
        args.putString(ARG_ROOT_FOLDER_TITLE, folderTitle);
        args.putInt(ARG_MULTISELECT_TYPE, multiSelectType);
        args.putStringArray(ARG_BLOCKED_ENTITY_TYPES, blockedEntityTypes);

        knowledgeRootFragment.setArguments(args);

        return knowledgeRootFragment;
    }

    @Override
    public void onAttach(Context context) {
        if (getArguments() != null) {
            ArrayList<KnowledgeBaseEntityDB> arrayList = getArguments().getParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS);
            // The baseline is set only when the selected-items argument exists; otherwise it stays
            // the empty list made by the constructor.
            if (arrayList != null) {
                setSelectedKnowledgeItems(arrayList);
                mOriginalSelectedItems = new ArrayList<>(arrayList);
            }

            setWithFolderPick(getArguments().getBoolean(ARG_KNOWLEDGE_WITH_FOLDER, false));
            mAllowOfflineLinking = getArguments().getBoolean(ARG_ALLOW_OFFLINE, false);
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach ran before this, so a saved selection overrides the one from the arguments
        // after recreation.
        if (savedInstanceState != null) {
            ArrayList<KnowledgeBaseEntityDB> selectedList = savedInstanceState.getParcelableArrayList("selected_items");
            setSelectedKnowledgeItems(selectedList);
        }
    }

    @Override
    protected boolean drawerAvailable() {
        return false;
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        return new KnowledgeEntitiesAttachAdapter(this, this,this, isWithFolderPick(), getSelectedKnowledgeItems());
    }

    @Override
    protected void navigateToFolder(KnowledgeBaseEntityDB folder) {
        // Blocked types are read from the arguments on each call because this class keeps no field
        // for them; they pass down so nested levels filter the same types.
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClickedPickerMode(this,
                AttachKnowledgeFolderFragment.newInstance((KnowledgeFolderEntityDB) folder,
                        getSelectedKnowledgeItems(), mOriginalSelectedItems, isWithFolderPick(),
                        mAllowOfflineLinking, mMultiSelectType,
                        getArguments() == null ? null : getArguments().getStringArray(ARG_BLOCKED_ENTITY_TYPES)), folder, getKnowledgeContainer(),
                forceBackNavigation());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the folder_title argument when one was given.
        setActionBarTitle(getActionBarTitle());
        initUI(view);
        restoreSearchBarIfNeeded(true);
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_knowledge_favorites;
    }

    protected int getKnowledgeContainer() {
        return 0;
    }

    @Override
    public boolean isWithBackNavigation() {
        return true;
    }

    /**
     * An AnnotationsViewContentRouterActivity host is finished outright; any other host gets the
     * listener's action-bar back handling.
     */
    private void finishIfNeeded(Activity activity) {
        if(activity instanceof AnnotationsViewContentRouterActivity) {
            activity.finish();
        } else {
            mFragmentEventListener.onActionBarBackPressed();
        }
    }

    @Override
    public boolean onBackPressed() {
        // This runs only when the base class did not handle the back press. With no changes the
        // picker closes at once; otherwise the user is asked before changes are thrown away.
        if (!super.onBackPressed()) {
            // If the list didn't change at all, close
            if(!isChangeDone()) {
                finishIfNeeded(getActivity());
            } else {
                displaySelectedItemsFinishDialog();
            }
        }

        // The back press is always consumed here
        return true;
    }

    /**
     * Choosing discard leaves through finishIfNeeded without returning the selection; the null
     * passed for the other button attaches no action to it.
     */
    private void displaySelectedItemsFinishDialog() {
        DialogHelper.showBasicConfirmDialog(
                getActivity(),
                getResources().getString(R.string.exit_select_mode_title),
                getResources().getString(R.string.exit_select_mode_message),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.discard_changes),
                () ->
                    // If the user wants to discard the current changes
                    finishIfNeeded(getActivity()),
                null
        ).show();
    }

    /**
     * Offline is checked before anything is returned. Forward mode reuses the action-mode forward
     * item, and the initial visibility call hides the button until the selection changes.
     */
    protected void initUI(View view) {
        shouldDisplaySelectedCounter();
        mFABAttach = (FloatingActionButton) view.findViewById(R.id.pick_folder_btn);
        mFABAttach.setImageResource(R.drawable.ic_accept);
        BrandingManager.getInstance().setColorsToView(mFABAttach);
        mFABAttach.setOnClickListener(v -> {
            if (!mAllowOfflineLinking && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                Toaster.show(getResources().getString(R.string.link_knowledge_items_no_internet_error));
                return;
            }
            if (mMultiSelectType == R.id.forward) {
                this.onActionModeMenuItemClick(R.id.forward);
            } else {
                returnSelectedItemsToCaller();
            }
        });
        updateDoneButtonVisibility();
    }

    private void returnSelectedItemsToCaller() {
        // The listener is always told first. The activity result and finish happen only for the
        // root fragment of an AnnotationsViewContentRouterActivity; in any other host only the
        // listener call happens.
        mFragmentEventListener.onAttachedKnowledgeItemsFinished(this);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selected_items", new ArrayList<>(getSelectedKnowledgeItems()));

        // If the activity the fragment is added to has call for results, set its results
        // If the fragment is a root fragment
        if(getActivity() instanceof AnnotationsViewContentRouterActivity && mFragmentEventListener.isRootFragment()) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    protected void forwardSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> selectedKnowledgeItems) {
        returnSelectedItemsToCaller();
    }

    @Override
    protected String getActionBarTitle() {
        // getString with a default falls back to the base title both when there are no arguments
        // and when the title key has no value.
        return getArguments() == null ? super.getActionBarTitle() : getArguments().getString(ARG_ROOT_FOLDER_TITLE, super.getActionBarTitle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A nested folder level sends its selection here, and it replaces the current one; null
        // data keeps the current selection.
        if (data != null) {
            ArrayList<KnowledgeBaseEntityDB> selectedList = data.getParcelableArrayListExtra("selected_items");
            setSelectedKnowledgeItems(selectedList);
        }
        // In case we are at the root of this activity
        if(requestCode == ATTACH_ITEMS_TO_TICKET_REQUEST_CODE) {
            returnSelectedItemsToCaller();
        }
    }

    @Override
    public void onItemSelect(KnowledgeBaseEntityDB item) {
        onItemPicked(item);
        updateDoneButtonVisibility();
    }

    @Override
    public void onItemDeselect(KnowledgeBaseEntityDB item) {
        onRemoveItem(item);
        updateDoneButtonVisibility();
    }

    /**
     * Visible only while the selection differs from the baseline. For example, a selection of one
     * item against an empty baseline shows the button, and emptying the selection hides it again.
     */
    private void updateDoneButtonVisibility() {
        if(isChangeDone()) {
            mFABAttach.show();
        } else {
            mFABAttach.hide();
        }
    }

    /**
     * Compares against the copy taken in onAttach, so undoing every change counts as no change and
     * back closes without the dialog.
     */
    private boolean isChangeDone() {
        return !JavaUtils.equalLists(getSelectedKnowledgeItems(), mOriginalSelectedItems);
    }

	@Override
	protected boolean shouldShowBackButton() {
		return true;
	}

    @Override
    protected boolean hasSearchFunctionality() {
        return true;
    }

    @Override
    protected boolean forceBackNavigation() {
        return true;
    }

    @Override
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return false;
    }
}
