/*
 * A picker screen showing the root of a knowledge tree, where the user selects entities and hands
 * the selection back to whoever opened it. The newInstance overloads pack the options into
 * arguments, and onAttach unpacks them and keeps the initial selection as a baseline. Selecting or
 * deselecting shows the accept button only while the selection differs from that baseline.
 * Accepting returns the list either as the activity result or through the target fragment's
 * onActivityResult. Opening a folder pushes a folder fragment that carries the same options plus
 * both selections. In single-select mode, tapping a file passes its local URI to the in-call
 * handler and finishes the activity.
 */
package com.talsatra.baseclient.knowledge.view.fragement.attach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAttachAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.knowledgePicker.KnowledgeItemSelectListener;
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeRootFragment;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Toaster;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallListener;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallMiniView;
import com.renvevex.lime.hlsdk.core.ui.session_banner.ActiveSessionBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;

public class ToolbarAttachKnowledgeRootFragment extends ToolbarKnowledgeRootFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB>, KnowledgeItemSelectListener {
    public static final int SELECTED_ITEM_REQUEST_CODE = 5555;

    /**
     * Bundle keys for this fragment's own options; the selected items, folder-pick and
     * multi-select-type keys come from the superclass. The file extensions key is never read into
     * a field and is only forwarded to the folder fragment.
     */
    private static final String ARG_ROOT_FOLDER_TITLE = "folder_title";
    private static final String ARG_ALLOW_OFFLINE = "allow_offline";
    private static final String ARG_ALLOWED_ENTITY_TYPES = "allowed_entity_types";
    private static final String ARG_IS_MULTISELECT = "arg_is_multi_select";
    private static final String ARG_SELECTION_MODE = "arg_selection_mode";
    private static final String ARG_ALLOWED_FILE_EXTENSIONS = "arg_allowed_file_extensions";

    private FloatingActionButton mFABAttach;
    /**
     * Snapshot of the selection at open time, which isChangeDone compares against; it stays empty
     * when no selected items were passed in, so any pick counts as a change.
     */
    private ArrayList<KnowledgeBaseEntityDB> mOriginalSelectedItems = new ArrayList<>(0);

    /**
     * A non-null array hides the filter menu, and a non-empty one also filters each loaded result
     * down to these subtypes.
     */
    @Nullable
    private String[] mAllowedEntityTypes;

    /**
     * When true, the accept button works without a network connection.
     */
    private boolean mAllowOfflineLinking;

    /**
     * False switches onItemClick to open-and-finish behaviour and dismisses the action mode in
     * initUI.
     */
    private boolean mIsMultiSelect = true;

    /**
     * Passed unchanged to the in-call handler and to each nested folder fragment.
     */
    @Nullable
    private String selectionMode;

    private ActiveSessionBanner activeSessionBanner;

    private OngoingCallMiniView minimizedCallView;

    /**
     * Shortest overload: no type restriction, multi-select on, and null for both file extensions
     * and selection mode.
     */
    public static ToolbarAttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selectedItems, boolean isWithFolderPick, String rootFolderTitle, boolean allowOfflineLinking, int multiSelectType) {
        return newInstance(selectedItems, isWithFolderPick, rootFolderTitle, allowOfflineLinking, multiSelectType, null, true, null);

    }

    public static ToolbarAttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selectedItems, boolean isWithFolderPick, String rootFolderTitle,
                                                                 boolean allowOfflineLinking, int multiSelectType,
                                                                 @Nullable String[] allowedEntityTypes,
                                                                 boolean isMultiSelect,
                                                                 String selectionMode) {
        // Delegates with null allowed file extensions.
        return newInstance(selectedItems, isWithFolderPick, rootFolderTitle, allowOfflineLinking, multiSelectType, allowedEntityTypes, isMultiSelect, null, selectionMode);

    }

    public static ToolbarAttachKnowledgeRootFragment newInstance(List<KnowledgeBaseEntityDB> selectedItems, boolean isWithFolderPick, String rootFolderTitle,
                                                                 boolean allowOfflineLinking, int multiSelectType,
                                                                 @Nullable String[] allowedEntityTypes,
                                                                 boolean isMultiSelect,
                                                                 @Nullable String[] allowedFileExtensions,
                                                                 String selectionMode) {
        ToolbarAttachKnowledgeRootFragment fragment = new ToolbarAttachKnowledgeRootFragment();
        Bundle bundle = new Bundle();
        // The list is copied into an ArrayList because the bundle needs one; selectedItems must
        // not be null, as the ArrayList copy constructor rejects null.
        bundle.putParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS, new ArrayList<>(selectedItems));
        bundle.putBoolean(ARG_KNOWLEDGE_WITH_FOLDER, isWithFolderPick);
        bundle.putBoolean(ARG_ALLOW_OFFLINE, allowOfflineLinking);
        bundle.putString(ARG_ROOT_FOLDER_TITLE, rootFolderTitle);
        bundle.putInt(ARG_MULTISELECT_TYPE, multiSelectType);
        bundle.putStringArray(ARG_ALLOWED_ENTITY_TYPES, allowedEntityTypes);
        bundle.putBoolean(ARG_IS_MULTISELECT, isMultiSelect);
        bundle.putString(ARG_SELECTION_MODE, selectionMode);
        bundle.putStringArray(ARG_ALLOWED_FILE_EXTENSIONS, allowedFileExtensions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        if (getArguments() != null) {
            ArrayList<KnowledgeBaseEntityDB> selectedItems = getArguments().getParcelableArrayList(ARG_KNOWLEDGE_SELECTED_ITEMS);
            if (selectedItems != null) {
                setSelectedKnowledgeItems(selectedItems);
                // The baseline is its own ArrayList, so adding or removing entries in the list
                // handed to setSelectedKnowledgeItems does not move it.
                mOriginalSelectedItems = new ArrayList<>(selectedItems);
            }
            setWithFolderPick(getArguments().getBoolean(ARG_KNOWLEDGE_WITH_FOLDER, false));
            mAllowOfflineLinking = getArguments().getBoolean(ARG_ALLOW_OFFLINE, false);
            mIsMultiSelect = getArguments().getBoolean(ARG_IS_MULTISELECT, true);
            mAllowedEntityTypes = getArguments().getStringArray(ARG_ALLOWED_ENTITY_TYPES);
            selectionMode = getArguments().getString(ARG_SELECTION_MODE);
        }

        // Arguments are read first, so these fields and the selection already hold their values
        // when the superclass's onAttach runs.
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the selection is restored from state, while the baseline is rebuilt
        // from the arguments in onAttach, so pending changes still count as changes.
        if (savedInstanceState != null) {
            setSelectedKnowledgeItems(savedInstanceState.getParcelableArrayList("selected_items"));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem filterBy = menu.findItem(R.id.menu_filter_by);
        if (filterBy != null) {
            // The user filter would overlap a fixed type restriction, so it is offered only when
            // none was given; an empty array still hides it.
            filterBy.setVisible(mAllowedEntityTypes == null);
        }
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        // This fragment serves as all three listener roles of the adapter, so item selection and
        // clicks come back to onItemSelect, onItemDeselect and onItemClick.
        return new KnowledgeEntitiesAttachAdapter(this, this, this, isWithFolderPick(), getSelectedKnowledgeItems(), mIsMultiSelect);
    }

    @Override
    protected void onNewData(List<KnowledgeBaseEntityDB> result) {
        // isNotEmpty is false for both null and an empty array, so neither filters; the list is
        // narrowed before the superclass receives it.
        if(ArrayUtils.isNotEmpty(mAllowedEntityTypes)) {
            KnowledgeUtil.filterOutEntitiesByAllowedSubType(result, mAllowedEntityTypes);
        }
        super.onNewData(result);
    }

    @Override
    protected void navigateToFolder(KnowledgeBaseEntityDB folderEntity) {
        // Passing both the current selection and the baseline lets the folder fragment keep
        // detecting changes against the same starting point; types and extensions are read from
        // the arguments, since the extensions have no field here.
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClickedPickerMode(this, ToolbarAttachKnowledgeFolderFragment.newInstance((KnowledgeFolderEntityDB) folderEntity, getSelectedKnowledgeItems(),
                mOriginalSelectedItems, isWithFolderPick(), mAllowOfflineLinking, mMultiSelectType,
                (getArguments() == null) ? null : getArguments().getStringArray(ARG_ALLOWED_ENTITY_TYPES),
                mIsMultiSelect,
                (getArguments() != null) ? getArguments().getStringArray(ARG_ALLOWED_FILE_EXTENSIONS) : null,
                selectionMode),
                folderEntity, getKnowledgeContainer(), forceBackNavigation());

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the root folder title from the arguments when present.
        setActionBarTitle(getActionBarTitle());
        initUI(view);
        restoreSearchBarIfNeeded(true);
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_knowledge_favorites;
    }

    /**
     * The annotations router activity is closed outright; inside any other host the event listener
     * decides how back is handled.
     */
    private void finishIfNeeded(Activity activity) {
        if (activity instanceof AnnotationsViewContentRouterActivity) {
            activity.finish();
        } else {
            mFragmentEventListener.onActionBarBackPressed();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The superclass gets the first chance to consume back; this method always returns true,
        // so the host's default back handling never runs.
        boolean handled = super.onBackPressed();
        if (!handled) {
            if (!isChangeDone()) {
                finishIfNeeded(getActivity());
            } else {
                // With unsaved changes, the user must confirm before leaving; only the discard
                // button runs finishIfNeeded, and cancel has no action.
                displaySelectedItemsFinishDialog();
            }
        }

        return true;
    }

    private void displaySelectedItemsFinishDialog() {
        DialogHelper.showBasicConfirmDialog(
                getActivity(),
                getResources().getString(R.string.exit_select_mode_title),
                getResources().getString(R.string.exit_select_mode_message),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.discard_changes),
                () -> finishIfNeeded(getActivity()),
                null).show();
    }

    protected void initUI(View v) {
        shouldDisplaySelectedCounter();
        // updateDoneButtonVisibility uses this view, so the lookup must come before it.
        mFABAttach = v.findViewById(R.id.pick_folder_btn);
        mFABAttach.setImageResource(R.drawable.ic_accept);
        BrandingManager.getInstance().setColorsToView(mFABAttach);
        mFABAttach.setOnClickListener(v1 -> {
            // Offline linking, when allowed, skips the network check; for example with
            // mAllowOfflineLinking false and no network, only the toast appears and nothing is
            // returned.
            if (mAllowOfflineLinking || NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                // The forward multi-select type goes through the action-mode handler, which ends
                // in forwardSelectedKnowledgeItems and so in returnSelectedItemsToCaller as well.
                if(mMultiSelectType == R.id.forward) {
                    onActionModeMenuItemClick(R.id.forward);
                } else {
                    returnSelectedItemsToCaller();
                }
            } else {
                Toaster.show(getResources().getString(R.string.link_knowledge_items_no_internet_error));
            }
        });

        updateDoneButtonVisibility();

        // Single-select mode has no action mode to show, so any started one is dismissed.
        if(!mIsMultiSelect) {
            forceDismissActionMode();
        }

        activeSessionBanner = v.findViewById(R.id.active_session_banner);
        minimizedCallView = v.findViewById(R.id.minimized_call_view);
        // Joining a session from the banner requires a network; otherwise only a toast is shown.
        activeSessionBanner.setSessionRequestedListener(session -> {
            if(NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                BaseTalsaTraApplication.getInstance().getHLActiveSessionHandler().onSessionJoin(requireContext(), session);
            } else {
                Toaster.show(R.string.network_unavailable_action);
            }
        });

        minimizedCallView.setOngoingCallListener(new OngoingCallListener() {
            @Override
            public void onMaximizeCall() {
                BaseTalsaTraApplication.getInstance().getCallViewHolder().returnToActiveCall();
            }

            @Override
            public void onEndCall() {
                BaseTalsaTraApplication.getInstance().getCallViewHolder().endActiveCall(requireActivity());
            }
        });

        // Observers are bound to the view lifecycle owner, so this must run once the view exists
        // and they are removed when it is destroyed.
        observeState();
    }

    private void observeState() {
        BaseTalsaTraApplication.getInstance().getHLActiveSessionHandler().getSessionsData().observe(getViewLifecycleOwner(), sessions -> activeSessionBanner.setSessions(sessions));
        BaseTalsaTraApplication.getInstance().getCallViewHolder().getMinimizedCall().observe(getViewLifecycleOwner(), callInfo -> {
            // A null call info clears the mini view rather than leaving an old call on screen.
            if (callInfo == null) {
                minimizedCallView.setCallInfo(null, null);
            } else {
                minimizedCallView.setCallInfo(callInfo.getMiniView(), callInfo.getCallTitle());
            }
        });
    }

    private void returnSelectedItemsToCaller() {
        // The listener is told first, before either return path runs.
        mFragmentEventListener.onAttachedKnowledgeItemsFinished(this);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selected_items", new ArrayList<>(getSelectedKnowledgeItems()));
        // The result goes to the activity only when this is its root fragment; otherwise to a
        // target fragment. With neither, the intent is dropped and only the listener was notified.
        if (getActivity() instanceof AnnotationsViewContentRouterActivity && mFragmentEventListener.isRootFragment()) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else if (getTargetFragment() != null) {
            if (getToolbarActivity() != null) {
                getToolbarActivity().dismissSearch();
            }
            // Delivering under ATTACH_ITEMS_TO_TICKET_REQUEST_CODE makes a parent picker of this
            // class pass the result up again in its own onActivityResult, then this fragment is
            // popped.
            getTargetFragment().onActivityResult(ATTACH_ITEMS_TO_TICKET_REQUEST_CODE, Activity.RESULT_OK, intent);
            mFragmentEventListener.popBackStackImmediate();
        }
    }

    @Override
    protected void forwardSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> selectedItems) {
        // The given list is ignored; the current selection is returned instead.
        returnSelectedItemsToCaller();
    }

    @Override
    protected String getActionBarTitle() {
        // Falls back to the superclass title when there are no arguments or no title key.
        return (getArguments() == null) ? super.getActionBarTitle() : getArguments().getString(ARG_ROOT_FOLDER_TITLE, super.getActionBarTitle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A nested folder fragment returns its selection under "selected_items", which replaces
        // the selection here; for example picking two files in a subfolder and accepting makes
        // those two the selection of this root too.
        if (data != null) {
            //noinspection unchecked
            setSelectedKnowledgeItems(data.getParcelableArrayListExtra("selected_items"));
        }
        // A result under this request code means the user accepted in a nested fragment, so the
        // selection is passed straight on to this fragment's own caller.
        if (requestCode == ATTACH_ITEMS_TO_TICKET_REQUEST_CODE) {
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

    private void updateDoneButtonVisibility() {
        // A change is any difference from the baseline as reported by JavaUtils.equalLists.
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
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return false;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected int getKnowledgeContainer() {
        // Zero is the container id passed to the navigation manager when opening a folder.
        return 0;
    }

    @Override
    protected boolean drawerAvailable() {
        return false;
    }

    @Override
    protected boolean forceBackNavigation() {
        return true;
    }

    @Override
    protected boolean hasSearchFunctionality() {
        return true;
    }

    @Override
    public boolean isWithBackNavigation() {
        return true;
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        // Multi-select taps keep the superclass behaviour; the rest handles single-select.
        if (mIsMultiSelect) {
            super.onItemClick(item, position);
            return;
        }

        // The full item is loaded asynchronously, and the decision is made in the callback on the
        // loaded copy.
        mDbManager.getFullDetailedItemById(item, position, fullyInitializedItem -> {

            // Non-folder items are opened as files; folders are entered through navigateToFolder
            // with the same picker options.
            if (!fullyInitializedItem.getType().equals("FOLDER")) {

                // The callback receives the local file path of the item, which is turned into a
                // file URI.
                mClickProcessHelper.handleOpenKnowledgeItemError("DOWNLOAD_BEFORE_OPEN_ERROR", fullyInitializedItem,
                        knowledgeLocalPath -> {
                            // The entity type comes from the tapped item, not from the fully
                            // loaded one.
                            BaseTalsaTraApplication.getInstance().getHLInCallHandler().onKnowledgeSelected(
                                    Uri.fromFile(new File(knowledgeLocalPath)),
                                    item.getKnowledgeEntityType(),
                                    selectionMode);
                            final Activity activity = getActivity();
                            // The fragment may be detached by the time this callback runs, so the
                            // activity is checked before finishing.
                            if (activity != null) {
                                activity.finish();
                            }
                        });
            } else {
                navigateToFolder(fullyInitializedItem);
            }
        });
    }

}
