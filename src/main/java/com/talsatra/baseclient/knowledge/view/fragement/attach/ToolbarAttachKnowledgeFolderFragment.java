/*
 * A knowledge-base picker screen that browses one folder and lets the user choose items, then
 * hands the choice back to a target fragment. newInstance packs every option into the arguments,
 * and onAttach reads them into fields before the base fragment attaches. Opening a subfolder
 * builds a new instance with the same options and the current selection, so choices carry from
 * level to level. Select and deselect callbacks keep the accept button visible only while the
 * selection differs from the original set. In single-select mode, tapping a non-folder item goes
 * to an activity-scoped view model, and its observer finishes the activity.
 */
package com.talsatra.baseclient.knowledge.view.fragement.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAttachAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.knowledgePicker.KnowledgeItemSelectListener;
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeFolderFragment;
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

public class ToolbarAttachKnowledgeFolderFragment extends ToolbarKnowledgeFolderFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB>, KnowledgeItemSelectListener
{
    private static final String LOG_TAG = ToolbarAttachKnowledgeFolderFragment.class.getSimpleName();
    private static final String ARG_ORIGINAL_SELECTED_ITEMS = "original_selected_items";
    private static final String ARG_ALLOW_OFFLINE = "allow_offline";
    private static final String ARG_ALLOWED_ENTITY_TYPES = "allowed_entity_types";
    private static final String ARG_SELECTION_MODE = "arg_selection_mode";
    private static final String ARG_ALLOWED_FILE_EXTENSIONS = "arg_allowed_file_extensions";
    private static final String ARG_IS_MULTISELECT = "arg_is_multi_select";
    private FloatingActionButton mFABAttach;
    /**
     * Baseline the live selection is compared with to decide whether the accept button shows. It
     * starts empty and is replaced in onAttach with the list passed to newInstance.
     */
    private ArrayList<KnowledgeBaseEntityDB> mOriginalSelectedItems = new ArrayList<>(0);
    private boolean mAllowOfflineLinking;
    /**
     * When null, the filter menu stays visible and onNewData skips type filtering. An empty array
     * also skips filtering but still hides the menu, because the menu check tests only for null.
     */
    private @Nullable String[] mAllowedEntityTypes;
    /**
     * Defaults to true, matching the default used when onAttach reads the argument.
     */
    private boolean mIsMultiSelect = true;
    private @Nullable String[] mAllowedFileExtensions;
    private @Nullable String selectionMode;
    private AttachKnowledgeFolderViewModel viewModel;

    /**
     * Stores a copy of selectedItems in the bundle but stores originalSelectedItems as given. Each
     * folder level therefore keeps the same baseline list while getting its own snapshot of the
     * selection.
     */
    public static Fragment newInstance(KnowledgeFolderEntityDB folderEntityDB, List<KnowledgeBaseEntityDB> selectedItems, ArrayList<KnowledgeBaseEntityDB> originalSelectedItems, boolean isWithFolderPick, boolean allowOfflineLinking, @IdRes int multiSelectType, @Nullable String[] allowedEntityTypes, boolean isMultiSelect, @Nullable String[] allowedFileExtensions, @Nullable String selectionMode)
    {
        Fragment fragment = new ToolbarAttachKnowledgeFolderFragment();
        Bundle args = getArguments(folderEntityDB, null, null, null, true);
        args.putParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS, new ArrayList<>(selectedItems));
        args.putParcelableArrayList(ARG_ORIGINAL_SELECTED_ITEMS, originalSelectedItems);
        args.putBoolean(ARG_KNOWLEDGE_WITH_FOLDER, isWithFolderPick);
        args.putBoolean(ARG_ALLOW_OFFLINE, allowOfflineLinking);
        args.putInt(ARG_MULTISELECT_TYPE, multiSelectType);
        args.putStringArray(ARG_ALLOWED_ENTITY_TYPES, allowedEntityTypes);
        args.putBoolean(ARG_IS_MULTISELECT, isMultiSelect);
        args.putString(ARG_SELECTION_MODE, selectionMode);
        args.putStringArray(ARG_ALLOWED_FILE_EXTENSIONS, allowedFileExtensions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean forceBackNavigation()
    {
        // Passed to the navigation manager in navigateToFolder when a subfolder is opened.
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        // Arguments are read before super.onAttach runs, so the selection and folder-pick flag are
        // set by the time the base class attaches.
        if (getArguments() != null)
        {
            setSelectedKnowledgeItems(getArguments().getParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS));
            setWithFolderPick(getArguments().getBoolean(ARG_KNOWLEDGE_WITH_FOLDER, false));
            mOriginalSelectedItems = getArguments().getParcelableArrayList(ARG_ORIGINAL_SELECTED_ITEMS);
            mAllowOfflineLinking = getArguments().getBoolean(ARG_ALLOW_OFFLINE, false);
            mAllowedEntityTypes = getArguments().getStringArray(ARG_ALLOWED_ENTITY_TYPES);
            selectionMode = getArguments().getString(ARG_SELECTION_MODE);
            mAllowedFileExtensions = getArguments().getStringArray(ARG_ALLOWED_FILE_EXTENSIONS);
            mIsMultiSelect = getArguments().getBoolean(ARG_IS_MULTISELECT, true);
        }
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every folder level in the same activity gets the same view
        // model instance. The observer is bound to the view lifecycle, and only a true value
        // finishes the activity.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        viewModel = viewModelProvider.get(AttachKnowledgeFolderViewModel.class);
        viewModel.getOnItemSelected().observe(getViewLifecycleOwner(), finish ->
        {
            if (finish)
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.finish();
                }
            }
        });
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter()
    {
        // The fragment is passed in three listener roles, along with the current selection and the
        // multi-select flag.
        return new KnowledgeEntitiesAttachAdapter(this, this, this, isWithFolderPick(), getSelectedKnowledgeItems(), mIsMultiSelect);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_filter_by);
        if (menuItem != null) {
            // Filtering by type is offered only when the caller did not restrict the allowed
            // entity types.
            menuItem.setVisible(mAllowedEntityTypes == null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        restoreSearchBarIfNeeded(true);
    }

    @Override
    protected void navigateToFolder(KnowledgeBaseEntityDB folder)
    {
        Fragment fragment;

        // The child gets the selection as it is now, so items picked at this level stay picked
        // inside the subfolder. The cast assumes the clicked entity is a folder entity.
        fragment = ToolbarAttachKnowledgeFolderFragment.newInstance(
                (KnowledgeFolderEntityDB) folder,
                getSelectedKnowledgeItems(),
                mOriginalSelectedItems,
                isWithFolderPick(),
                mAllowOfflineLinking,
                mMultiSelectType,
                mAllowedEntityTypes,
                mIsMultiSelect,
                mAllowedFileExtensions,
                selectionMode);
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClickedPickerMode(this, fragment, folder, getKnowledgeContainer(), forceBackNavigation());
    }

    @Override
    protected int getKnowledgeContainer()
    {
        return super.getKnowledgeContainer();
    }

    private void initUI(View view)
    {
        shouldDisplaySelectedCounter();

        mFABAttach = view.findViewById(R.id.pick_folder_btn);
        mFABAttach.setImageResource(R.drawable.ic_accept);
        BrandingManager.getInstance().setColorsToView(mFABAttach);
        // The network check comes first: without offline linking and without a network, only a
        // toast is shown. Otherwise the forward multi-select type goes through the action-mode
        // path, and every other type returns the selection directly.
        mFABAttach.setOnClickListener(v ->
        {
            if (!mAllowOfflineLinking && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable())
            {
                Toaster.show(getResources().getString(R.string.link_knowledge_items_no_internet_error));
            }
            else if (mMultiSelectType == R.id.forward)
            {
                onActionModeMenuItemClick(R.id.forward);
            }
            else
            {
                returnSelectedItemsToCaller();
            }
        });
        // Sets the starting state, so a screen opened with a selection equal to the original shows
        // no button until something changes.
        updateDoneButtonVisibility();
        if (!mIsMultiSelect)
        {
            // Single-select mode works by plain taps (see onItemClick), so no action mode is kept.
            forceDismissActionMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so a selection saved under "selected_items" overrides the
        // one taken from the arguments.
        if (savedInstanceState != null)
        {
            setSelectedKnowledgeItems(savedInstanceState.<KnowledgeBaseEntityDB>getParcelableArrayList("selected_items"));
        }
    }

    @Override
    protected boolean shouldShowBackButton()
    {
        return true;
    }

    @Override
    protected int getActionBarMenuID()
    {
        return R.menu.menu_knowledge_favorites;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent replaces the current selection with its "selected_items" list. A
        // result with the attach request code is then relayed to this fragment's own target.
        if (data != null)
        {
            setSelectedKnowledgeItems(data.<KnowledgeBaseEntityDB>getParcelableArrayListExtra("selected_items"));
        }
        if (requestCode == ATTACH_ITEMS_TO_TICKET_REQUEST_CODE)
        {
            returnSelectedItemsToCaller();
        }
    }

    @Override
    protected void onNewData(List<KnowledgeBaseEntityDB> knowledgeBaseEntities)
    {
        // Both filters change the list in place before the base class sees it, so an entity must
        // pass the type filter and the extension filter when both are set.
        if (ArrayUtils.isNotEmpty(mAllowedEntityTypes))
        {
            KnowledgeUtil.filterOutEntitiesByAllowedSubType(knowledgeBaseEntities, mAllowedEntityTypes);
        }
        if (ArrayUtils.isNotEmpty(mAllowedFileExtensions))
        {
            KnowledgeUtil.filterOutEntitiesByAllowedFileExtensions(knowledgeBaseEntities, mAllowedFileExtensions);
        }
        super.onNewData(knowledgeBaseEntities);
    }

    private void returnSelectedItemsToCaller()
    {
        // Without a target fragment, nothing is sent and the tap has no visible effect.
        if (getTargetFragment() != null)
        {
            Intent intent = prepareData();
            getTargetFragment().onActivityResult(ATTACH_ITEMS_TO_TICKET_REQUEST_CODE, Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void forwardSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> selectedKnowledgeItems)
    {
        // The argument is ignored; the stored selection is what gets returned.
        returnSelectedItemsToCaller();
    }

    private Intent prepareData()
    {
        Intent intent = new Intent();
        // Copies the selection into a new list so the intent's list is separate from the
        // fragment's own.
        intent.putParcelableArrayListExtra("selected_items", new ArrayList<>(getSelectedKnowledgeItems()));
        return intent;
    }

    private void sendResult()
    {
        Intent intent = prepareData();

        if (getTargetFragment() != null)
        {
            // Result code 2222, together with the target's own request code, separates leaving by
            // back navigation from an accept, which uses RESULT_OK and the attach request code.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 2222, intent);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // The selection is sent before leaving, so the caller receives it even when the user never
        // accepted. Returning true always consumes the back press.
        sendResult();
        if (!super.onBackPressed())
        {
            mBaseFragmentNavigationManager.popBackStack(this);
        }
        return true;
    }

    @Override
    public void onItemSelect(KnowledgeBaseEntityDB entity)
    {
        onItemPicked(entity);
        updateDoneButtonVisibility();
    }

    @Override
    public void onItemDeselect(KnowledgeBaseEntityDB entity)
    {
        onRemoveItem(entity);
        updateDoneButtonVisibility();
    }

    private void updateDoneButtonVisibility()
    {
        // For example, with an original selection of one item, deselecting that item shows the
        // button, as long as equalLists reports the lists as different.
        if (isChangeDone())
        {
            mFABAttach.show();
        }
        else
        {
            mFABAttach.hide();
        }
    }

    private boolean isChangeDone()
    {
        return !JavaUtils.equalLists(getSelectedKnowledgeItems(), mOriginalSelectedItems);
    }

    @Override
    protected boolean hasSearchFunctionality()
    {
        return true;
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer sharedElementIndicator)
    {
        // Multi-select keeps the base click behaviour. Single-select must first load the full
        // item, because its type decides between opening a folder and finishing the pick.
        if (mIsMultiSelect)
        {
            super.onItemClick(item, sharedElementIndicator);
        }
        else
        {
            mDbManager.getFullDetailedItemById(item, sharedElementIndicator, result ->
            {
                String type = result.getType();
                switch (type)
                {
                    case "FOLDER":
                        navigateToFolder(result);
                        break;
                    default:
                        // Passes the tapped item, not the fully loaded result, along with the
                        // selection mode given at creation.
                        viewModel.onItemSelected(mClickProcessHelper, item, selectionMode);
                        break;
                }
            });
        }
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle()
    {
        return false;
    }
}
