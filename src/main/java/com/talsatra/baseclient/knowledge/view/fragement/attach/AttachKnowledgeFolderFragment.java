/*
 * Runs one nested folder level of the knowledge picker. It lists a folder's entries as selectable
 * items and follows the current selection against the baseline selection the picking began with.
 * It hands the selection to its target fragment through onActivityResult under the
 * "selected_items" extra. newInstance packs the arguments and onAttach unpacks them before the
 * base class attaches. Opening a subfolder creates another instance that carries the current
 * selection and the same baseline, so changes pass from level to level. The done button shows only
 * while the selection differs from that baseline.
 */
package com.talsatra.baseclient.knowledge.view.fragement.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAttachAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.knowledgePicker.KnowledgeItemSelectListener;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeFolderFragment;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Toaster;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

public class AttachKnowledgeFolderFragment extends KnowledgeFolderFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB>,
        KnowledgeItemSelectListener {

    /**
     * Keys for the arguments this subclass adds on top of the base folder arguments.
     */
    private static final String ARG_ORIGINAL_SELECTED_ITEMS = "original_selected_items";
    private static final String ARG_ALLOW_OFFLINE = "allow_offline";
    private static final String ARG_BLOCKED_ENTITY_TYPES = "blocked_entity_types";

    private FloatingActionButton mFABAttach;
    /**
     * Baseline selection from when picking started; it is passed unchanged to deeper folder levels
     * so every level compares against the same starting point.
     */
    private ArrayList<KnowledgeBaseEntityDB> mOriginalSelectedItems;
    /**
     * When false, the done button refuses to return a selection while the network is unavailable.
     */
    private boolean mAllowOfflineLinking;
    /**
     * Entity types stripped from each loaded list before the base class sees it; null or empty
     * means nothing is filtered.
     */
    @Nullable
    private String[] mBlockedEntityTypes;

    public AttachKnowledgeFolderFragment() {
        mOriginalSelectedItems = new ArrayList<>(0);

    }

    /**
     * alreadySelected is wrapped in a new ArrayList because the bundle needs an ArrayList and the
     * caller may pass any List.
     */
    public static Fragment newInstance(KnowledgeFolderEntityDB folderEntityDB, List<KnowledgeBaseEntityDB> alreadySelected,
                                       ArrayList<KnowledgeBaseEntityDB> originallySelected, boolean withFolderPick,
                                       boolean allowOfflineLinking, int multiSelectType, @Nullable String[] blockedEntityTypes) {
        AttachKnowledgeFolderFragment knowledgeFolderFragment = new AttachKnowledgeFolderFragment();

        Bundle args = AttachKnowledgeFolderFragment.getArguments(folderEntityDB, null, null, null, true);
        args.putParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS, new ArrayList<>(alreadySelected));
        args.putParcelableArrayList(ARG_ORIGINAL_SELECTED_ITEMS, originallySelected);
        args.putBoolean(ARG_KNOWLEDGE_WITH_FOLDER, withFolderPick);
        args.putBoolean(ARG_ALLOW_OFFLINE, allowOfflineLinking);
        args.putInt(ARG_MULTISELECT_TYPE, multiSelectType);
        args.putStringArray(ARG_BLOCKED_ENTITY_TYPES, blockedEntityTypes);

        knowledgeFolderFragment.setArguments(args);

        return knowledgeFolderFragment;

    }

    @Override
    public void onAttach(Context context) {
        // The arguments are read before super.onAttach, so the selection and folder-pick flag are
        // already set when the base class attaches.
        if (getArguments() != null) {
            setSelectedKnowledgeItems(getArguments().getParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS));
            setWithFolderPick(getArguments().getBoolean(ARG_KNOWLEDGE_WITH_FOLDER, false));
            // Unlike the root picker, the baseline is taken directly from the arguments, not
            // derived from the current selection.
            mOriginalSelectedItems = getArguments().getParcelableArrayList(ARG_ORIGINAL_SELECTED_ITEMS);
            mAllowOfflineLinking = getArguments().getBoolean(ARG_ALLOW_OFFLINE, false);
            mBlockedEntityTypes = getArguments().getStringArray(ARG_BLOCKED_ENTITY_TYPES);
        }
        super.onAttach(context);
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        // This fragment is passed as the adapter's listeners, so item toggles come back through
        // onItemSelect and onItemDeselect.
        return new KnowledgeEntitiesAttachAdapter(this,this,this, isWithFolderPick(), getSelectedKnowledgeItems());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        restoreSearchBarIfNeeded(true);
    }

    /**
     * A subfolder opens as a new instance of this class with the current selection, the same
     * baseline and the same flags, so it behaves like this level.
     */
    protected void navigateToFolder(KnowledgeBaseEntityDB folder) {
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClickedPickerMode(this,
                AttachKnowledgeFolderFragment.newInstance((KnowledgeFolderEntityDB) folder,
                        getSelectedKnowledgeItems(), mOriginalSelectedItems,
                        isWithFolderPick(), mAllowOfflineLinking, mMultiSelectType, mBlockedEntityTypes), folder, getKnowledgeContainer(), forceBackNavigation());
    }

    protected boolean forceBackNavigation(){
        return true;
    }

    protected int getKnowledgeContainer() {
        return super.getKnowledgeContainer();
    }

    /**
     * Builds the done button. Its initial visibility is set at the end, so it starts hidden when
     * nothing has changed yet.
     */
    private void initUI(View view) {
        shouldDisplaySelectedCounter();
        mFABAttach = (FloatingActionButton) view.findViewById(R.id.pick_folder_btn);
        mFABAttach.setImageResource(R.drawable.ic_accept);
        BrandingManager.getInstance().setColorsToView(mFABAttach);
        mFABAttach.setOnClickListener(v -> {
            // The offline check comes first, so no result leaves the picker without a network
            // unless offline linking was allowed.
            if (!mAllowOfflineLinking && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                Toaster.show(getResources().getString(R.string.link_knowledge_items_no_internet_error));
                return;
            }
            // In forward mode the click goes through the same path as the action-mode forward menu
            // item; otherwise the selection goes straight to the target fragment.
            if (mMultiSelectType == R.id.forward) {
                this.onActionModeMenuItemClick(R.id.forward);
            } else {
                returnSelectedItemsToCaller();
            }
        });
        updateDoneButtonVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already applied the selection from the arguments, so a saved selection here
        // replaces it after recreation.
        if (savedInstanceState != null) {
            ArrayList<KnowledgeBaseEntityDB> selectedList = savedInstanceState.getParcelableArrayList("selected_items");
            setSelectedKnowledgeItems(selectedList);
        }
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_knowledge_favorites;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A deeper level reports its selection here; it replaces this level's selection, and null
        // data leaves the selection unchanged.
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
    protected void onNewData(List<KnowledgeBaseEntityDB> data) {
        // The list is filtered in place before super.onNewData, so blocked types never reach the
        // adapter.
        if(ArrayUtils.isNotEmpty(mBlockedEntityTypes)) {
            KnowledgeUtil.filterOutEntitiesByType(data, mBlockedEntityTypes);
        }
        super.onNewData(data);
    }

    /**
     * Uses RESULT_OK and ATTACH_ITEMS_TO_TICKET_REQUEST_CODE, which the picker fragments'
     * onActivityResult treat as a confirmation. Without a target fragment nothing is sent.
     */
    private void returnSelectedItemsToCaller() {
        if (getTargetFragment() != null) {
            Intent intent = prepareData();
            getTargetFragment().onActivityResult(ATTACH_ITEMS_TO_TICKET_REQUEST_CODE, Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        return false;
    }

    @Override
    protected void forwardSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> selectedKnowledgeItems) {
        returnSelectedItemsToCaller();
    }

    @Override
    public boolean onBackPressed() {
        //after this fragment is finished we call onActivityResult on the parent
        sendResult();
        if (!super.onBackPressed()) {
            mBaseFragmentNavigationManager.popBackStack(this);
        }
        return true;
    }

    private Intent prepareData() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selected_items", new ArrayList<>(getSelectedKnowledgeItems()));
        return intent;
    }

    private void sendResult() {
        Intent intent = prepareData();
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), 2222, intent);
    }


    /**
     * After each toggle the shared selection is updated first, then the done button is checked
     * again against the baseline.
     */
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
     * Shows the button only while the selection differs from the baseline. For example, with an
     * empty baseline, a selection holding one item shows it, and emptying the selection again
     * hides it.
     */
    private void updateDoneButtonVisibility() {
        if (isChangeDone()) {
            mFABAttach.show();
        } else {
            mFABAttach.hide();
        }
    }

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
}
