/*
 * Routes navigation requests from knowledge-base, procedure and annotation screens. Many handlers
 * build a destination fragment through its newInstance factory and pass it, with the calling
 * fragment and a back-stack tag or menu resource, to the inherited
 * replaceFragmentAndAddToBackStack overloads. Others start DetailsActivity, launch a share Intent
 * or pop the back stack of mFragmentManager. Before opening a folder, folder picker or procedure,
 * handlers call captureSearchQueryIfRelevant and then dismissSearchAndRestoreTabsIfRelevant. That
 * order matters because capturing reads whether search is still open, and dismissing closes it.
 * Tags stored on back-stack entries tie a push to the later pop that targets it.
 */
package com.talsatra.baseclient.activities.main_activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.BaseFragmentNavigationManager;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.base.fragments.BaseLoaderListFragment;
import com.talsatra.baseclient.activities.base.fragments.ToolbarBaseLoaderListFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.AnnotationEditorFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.details.DetailsActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeBaseEntityDBFragment;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeFolderFragment;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeFolderPickerFragment;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeRootFragment;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeStaticFragment;
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeBaseListFragment;
import com.talsatra.baseclient.knowledge.view.fragement.attach.ToolbarAttachKnowledgeRootFragment;
import com.talsatra.baseclient.knowledge.view.fragement.media.KnowledgeImageListObserveFragment;
import com.talsatra.baseclient.knowledge.view.fragement.procedure.KnowledgeProcedureFragment;
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ProcedureStepsContainerFragment;
import com.talsatra.baseclient.search.ISearchableComponent;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentNavigationManager extends BaseFragmentNavigationManager implements
        AnnotationEditorFragment.IFragmentEventListener,
        KnowledgeBaseEntityDBFragment.IFragmentEventListener {

    /**
     * Given to procedure entries opened with isBackward true; any other procedure entry is tagged
     * with KnowledgeProcedureFragment.TAG. It is protected, so subclasses can use the same tag.
     */
    protected static final String KNOWLEDGE_FORWARD_BACKWARD_NAVIGATION_TAG = "knowledge_backward_navigation";
    /**
     * Picker screens are pushed under this tag, and onAttachedKnowledgeItemsFinished pops by the
     * same tag. Changing it on only one side breaks that pairing.
     */
    private static final String KNOWLEDGE_SELECT_ITEMS_TAG = "knowledge_select_items";

    public FragmentNavigationManager(FragmentManager fragmentManager, int containerResourceId) {
        super(fragmentManager, containerResourceId);
    }

    /**
     * Returns FragmentManager's result, which is false when there was nothing to pop.
     */
    public boolean popBackStackImmediate() {
        return mFragmentManager.popBackStackImmediate();
    }

    /**
     * Pops the knowledge item selection screens off the back stack once the user finished attaching knowledge items.
     */
    public void onAttachedKnowledgeItemsFinished(Fragment f) {
        // Uses the same tag that onKnowledgeFolderItemClickedPickerMode puts on picker entries, so
        // the pop targets the selection flow that the picker started.
        popBackStackInclusiveImmediately(f, false, KNOWLEDGE_SELECT_ITEMS_TAG);
    }

    public void onAttachKnowledgeItemsClicked(Fragment f) {
        // Starts the attach flow with an empty list of items.
        ToolbarAttachKnowledgeRootFragment fragment = ToolbarAttachKnowledgeRootFragment.newInstance(Collections.emptyList(), false,
                null, true, R.id.forward);
        // Making f the target fragment, with ATTACH_ITEMS_TO_TICKET_REQUEST_CODE, lets the attach
        // screen hand its result back to the fragment that asked for it.
        fragment.setTargetFragment(f, ToolbarKnowledgeBaseListFragment.ATTACH_ITEMS_TO_TICKET_REQUEST_CODE);
        replaceFragmentAndAddToBackStack(f, true, fragment, "");
    }

    @Override
    public void onKnowledgeItemDetailsDisplayRequest(Fragment searchFragment, KnowledgeCustomFieldsEntityDB item,
                                                     boolean isSelectMode) {
        // Convenience overload that always opens the details as editable, by passing isReadOnly
        // false.
        onKnowledgeItemDetailsDisplayRequest(searchFragment, item, false, isSelectMode);
    }

    @Override
    public void onKnowledgeItemDetailsDisplayRequest(Fragment searchFragment, KnowledgeCustomFieldsEntityDB item,
                                                     boolean isReadOnly, boolean isSelectMode) {
        DetailsActivity.Companion.startKnowledgeItemDetails(searchFragment, item, isReadOnly, isSelectMode);
    }

    /**
     * Share a set of procedures with other apps/personal.
     *
     * @param searchFragment The search fragment that requested the share request
     * @param procedures     The set of procedures to share.
     */

    @Override
    public void onShareProceduresRequest(Fragment searchFragment, ArrayList<KnowledgeProcedureEntityDB> procedures, boolean preferCached) {
        // getActivity() returns null once the fragment is detached, and in that case no share
        // Intent is built or started.
        Context searchActivity = searchFragment.getActivity();
        if (searchActivity != null) {
            BaseTalsaTraApplication app = BaseTalsaTraApplication.getInstance();
            Intent sendFlowIntent = app.getHLWorkboxManager().getIntentForProceduresShare(searchActivity, procedures);
            searchActivity.startActivity(sendFlowIntent);
        }
    }

    @Override
    public void onKnowledgeMediaDisplayRequest(Fragment searchFragment, List<KnowledgeBaseEntityDB> models, int index) {
        // The index is passed through to the image list fragment together with the models. This
        // push uses a null tag, while onAttachKnowledgeItemsClicked uses an empty string.
        replaceFragmentAndAddToBackStack(searchFragment, true,
                KnowledgeImageListObserveFragment.Companion.newInstance(models, index),
                null);
    }

    @Override
    public void onKnowledgeFolderDetailsDisplayRequest(Fragment searchFragment, KnowledgeFolderEntityDB item) {
        DetailsActivity.Companion.startKnowledgeFolderDetails(searchFragment.getActivity(), item);
    }

    public void onNewMemoCreationRequest(Fragment callerFragment, KnowledgeAsset serverKnowledgeAsset) {
    }

    @Override
    public void onAnnotationsEditingDoneAndSendClicked(Fragment f) {
        // Pops through the base-class helper with the calling fragment.
        popBackStackImmediately(f);
    }

    public void onKnowledgeFolderItemClicked(Fragment f, KnowledgeBaseEntityDB item, int menuResourceId, boolean isSelectMode) {
        // Capture must come before dismissal, because both helpers test isSearchOpen() and
        // dismissal closes the search.
        captureSearchQueryIfRelevant(f);
        dismissSearchAndRestoreTabsIfRelevant(f);
        // A menuResourceId of 0, or select mode, uses the overload with no menu. For example, a
        // menu id of R.menu.menu_tools with isSelectMode false takes the else branch and passes
        // that menu. The cast requires item to be a KnowledgeFolderEntityDB; any other subtype
        // throws ClassCastException.
        if (menuResourceId == 0 || isSelectMode) {
            replaceFragmentAndAddToBackStack(f.getFragmentManager(), f,
                    KnowledgeFolderFragment.newInstance((KnowledgeFolderEntityDB) item, isSelectMode));
        } else {
            replaceFragmentAndAddToBackStack(f.getFragmentManager(), f,
                    KnowledgeFolderFragment.newInstance((KnowledgeFolderEntityDB) item, isSelectMode),
                    menuResourceId);
        }
    }

    public void onKnowledgeFolderItemClickedPickerMode(Fragment f, Fragment folderPickerFragment, KnowledgeBaseEntityDB item, int menuResourceId, boolean isSelectMode) {
        captureSearchQueryIfRelevant(f);
        dismissSearchAndRestoreTabsIfRelevant(f);
        // Making f the target lets the picker report its result back to the fragment that opened
        // it.
        folderPickerFragment.setTargetFragment(f, 5555);
        if (menuResourceId == 0 || isSelectMode) {
            // Both branches tag the entry with KNOWLEDGE_SELECT_ITEMS_TAG, which is what
            // onAttachedKnowledgeItemsFinished later pops by.
            replaceFragmentAndAddToBackStack(f, false, folderPickerFragment, KNOWLEDGE_SELECT_ITEMS_TAG);
        } else {
            replaceFragmentAndAddToBackStack(f, false, folderPickerFragment, KNOWLEDGE_SELECT_ITEMS_TAG, menuResourceId);
        }
    }

    /**
     * Same branching as onKnowledgeFolderItemClicked, but it pushes a
     * KnowledgeFolderPickerFragment, and the caller must be a ToolbarBaseLoaderListFragment.
     */
    public void onKnowledgeFolderPickerItemClicked(ToolbarBaseLoaderListFragment f, KnowledgeBaseEntityDB item, int menuResourceId, boolean isSelectMode) {
        captureSearchQueryIfRelevant(f);
        dismissSearchAndRestoreTabsIfRelevant(f);
        if (menuResourceId == 0 || isSelectMode) {
            replaceFragmentAndAddToBackStack(f.getFragmentManager(), f,
                    KnowledgeFolderPickerFragment.newInstance((KnowledgeFolderEntityDB) item, isSelectMode));
        } else {
            replaceFragmentAndAddToBackStack(f.getFragmentManager(), f,
                    KnowledgeFolderPickerFragment.newInstance((KnowledgeFolderEntityDB) item, isSelectMode),
                    menuResourceId);
        }
    }

    public void onKnowledgeSnippetItemClicked(Fragment f, KnowledgeBaseEntityDB item, boolean isSelectMode) {
        // The search handling is limited to BaseLoaderListFragment callers.
        if (f instanceof BaseLoaderListFragment) {
            captureSearchQueryIfRelevant(f);
            dismissSearchAndRestoreTabsIfRelevant(f);
        }
    }

    public void onKnowledgeProcedureItemClicked(Fragment f, KnowledgeBaseEntityDB item, boolean isSelectMode) {
        openKnowledgeProcedureFragment(f, item, false, isSelectMode);
    }

    protected void openKnowledgeProcedureFragment(Fragment f, KnowledgeBaseEntityDB item, boolean isBackward, boolean isSelectMode) {
        // The search helpers cast the fragment to ISearchableComponent, so only these list
        // fragment types go through them. Any other caller skips the search handling.
        if (f instanceof BaseLoaderListFragment || f instanceof ToolbarBaseLoaderListFragment) {
            captureSearchQueryIfRelevant(f);
            dismissSearchAndRestoreTabsIfRelevant(f);
        }
        // The tag decides which pop later finds this entry:
        // KNOWLEDGE_FORWARD_BACKWARD_NAVIGATION_TAG when isBackward is true, otherwise
        // KnowledgeProcedureFragment.TAG.
        replaceFragmentAndAddToBackStack(f, true,
                KnowledgeProcedureFragment.newInstance((KnowledgeProcedureEntityDB) item, isBackward, isSelectMode),
                isBackward ? KNOWLEDGE_FORWARD_BACKWARD_NAVIGATION_TAG : KnowledgeProcedureFragment.TAG);
    }

    /**
     * Clears the back stack and reloads the knowledge root if it is currently shown.
     */
    public void onFolderPermissionDenied() {
        // The back stack is cleared before the current fragment is inspected.
        clearBackStack();
        Fragment current = getCurrentFragment();
        if (current instanceof KnowledgeStaticFragment) {
            FragmentManager fragmentManager = current.getFragmentManager();
            if (fragmentManager != null) {
                // The root is looked up in the current fragment's own manager, under
                // knowledge_container. syncData is called only when the fragment found there is a
                // KnowledgeRootFragment.
                Fragment fragment = fragmentManager.findFragmentById(R.id.knowledge_container);
                if (fragment instanceof KnowledgeRootFragment) {
                    ((KnowledgeRootFragment) fragment).syncData();
                }
            }
        }
    }

    public void onProcedureStepsClicked(Fragment current, KnowledgeProcedureEntityDB procedure, KnowledgeProcedureStepEntityDB selectedStep) {
        // The selected step is passed along so the steps container knows which step was chosen.
        final Fragment procedureStepsFragment = ProcedureStepsContainerFragment.newInstance(procedure, selectedStep);
        replaceFragmentAndAddToBackStack(current, true, procedureStepsFragment, ProcedureStepsContainerFragment.TAG);
    }

    /**
     * Asks from passed {@link Fragment} to capture the current query.
     * Captures it if the activity's search is open, otherwise if the parent
     * {@link MainKnowledgeFragment} has its search open; else the captured query is dismissed.
     *
     * @param current current fragment that retrieves a search query.
     */
    protected void captureSearchQueryIfRelevant(Fragment current) {
        // The activity's search takes priority over the parent's. If the activity is a
        // ToolbarActivity with its search open, the parent MainKnowledgeFragment is never checked.
        // If neither search is open, the stored query is cleared through onDismissCapturedQuery,
        // so a stale query is not restored later.
        final FragmentActivity activity = current.getActivity();
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).isSearchOpen()) {
            ((ISearchableComponent) current).onCaptureQuery();
        } else {
            final Fragment parent = current.getParentFragment();
            if (parent instanceof MainKnowledgeFragment && ((MainKnowledgeFragment) parent).isSearchOpen()) {
                ((ISearchableComponent) current).onCaptureQuery();
            } else {
                ((ISearchableComponent) current).onDismissCapturedQuery();
            }
        }
    }

    protected void dismissSearchAndRestoreTabsIfRelevant(Fragment current) {
        final FragmentActivity activity = current.getActivity();
        // Mirrors the checks in captureSearchQueryIfRelevant, which must run first, because this
        // branch closes the activity search.
        if (activity instanceof ToolbarActivity && ((ToolbarActivity) activity).isSearchOpen()) {
            final ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            toolbarActivity.dismissSearch(true);
            // Restore relevant view
            toolbarActivity.onCollapseSearch(() -> null);
        } else {
            final Fragment parent = current.getParentFragment();
            // Reached only when the activity search is not open. The parent's search is dismissed
            // without first checking parent.isSearchOpen().
            if (parent instanceof MainKnowledgeFragment) {
                final MainKnowledgeFragment knowledgeFragment = (MainKnowledgeFragment) parent;
                knowledgeFragment.dismissSearch();
            }
        }
    }

    /**
     * A back stack count of 0 means that no pushed entries remain.
     */
    public boolean isRootFragment() {
        return mFragmentManager.getBackStackEntryCount() == 0;
    }
}
