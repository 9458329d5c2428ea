/*
 * Shows the header of a knowledge item's details screen: title, like and view counts, media
 * length, thumbnail, like and favorite checkboxes, share, forward and the offline toggle.
 * onViewInflated finds the views once, and onBindData fills them from mKnowledgeItem; it runs
 * again whenever a local update broadcast makes onContentChanged reload the item from the
 * database. User actions go to the parent fragment, cast to KnowledgeActionClickListener. Saving a
 * snippet or procedure offline shows a progress dialog tagged with purpose 2 and schedules a job.
 * When that job's end broadcast arrives while the dialog is still up, the item is reloaded,
 * checked for download and the dialog dismissed; both receivers live from onAttach to onDetach.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeBaseAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfSnippetJob;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeOfflineIndicatorHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.entities.configuration.KnowledgeConfiguration;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TimeUtils;
import com.talsatra.common.utils.Toaster;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class KnowledgeItemDetailsHeaderFragment extends BaseKnowledgeDetailsHeaderFragment<KnowledgeBaseEntityDB> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = KnowledgeItemDetailsHeaderFragment.class.getSimpleName();
    protected static final String ARG_KNOWLEDGE_FOLDER_NAME = KnowledgeItemDetailsHeaderFragment.class.getSimpleName() + ".ARG_KNOWLEDGE_FOLDER_NAME";
    /**
     * Fallback id used when a snippet job's extras carry no "snippet_id".
     */
    private static final int INVALID_ITEM_ID = -1;
    private TextView mTitleTv;
    private TextView mNumberOfLViewsTv;
    private ImageView mEditIconView;
    private ImageView mOfflineButtonIv;
    /**
     * Filled with the entity-update action in onAttach and used to register mUpdateReceiver.
     */
    protected IntentFilter mIntentFilter = new IntentFilter();
    private TextView mNumberOfLikeTv;
    private CheckBox mFavoritesCheckBox;
    private CheckBox mLikeCheckBox;
    private View mMediaLengthContainerView;
    private TextView mItemLenTv;
    private View mForwardButton;
    private View mShareButton;
    private TextView mFolderMoreInfoOfflineTv;
    private FrameLayout mFolderMoreInfoOfflineBtn;
    private String mFolderName;
    private ImageView mItemPreview;
    private ImageView mVideoItemThumbnailOverlay;
    private ImageView mOfflineIndicatorIv;
    private ImageView mItemPreviewPlaceHolder;


    /**
     * Any entity-update broadcast reloads the item from the database and rebinds the views.
     */
    protected BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    };

    /**
     * Registered through KnowledgeGetEntitiesProgressHelper; every job broadcast is handed to the
     * Intent overload of downloadOfflineContainerItem, which filters out the irrelevant ones.
     */
    private BroadcastReceiver mKLJobBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }

        private void handleBroadcast(Intent intent) {
            downloadOfflineContainerItem(intent);
        }
    };

    /**
     * Packs the entity under the plain key "ARG_KNOWLEDGE_ENTITY" and the folder name under
     * ARG_KNOWLEDGE_FOLDER_NAME; onCreate reads the folder name back.
     */
    public static KnowledgeItemDetailsHeaderFragment newInstance(KnowledgeBaseEntityDB knowledgeEntity, String entityFolder, KnowledgeActionClickListener<KnowledgeBaseEntityDB> knowledgeActionClickListener) {
        KnowledgeItemDetailsHeaderFragment fragment = new KnowledgeItemDetailsHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable("ARG_KNOWLEDGE_ENTITY", knowledgeEntity);
        args.putString(ARG_KNOWLEDGE_FOLDER_NAME, entityFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFolderName = getArguments().getString(ARG_KNOWLEDGE_FOLDER_NAME);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Receivers are registered on attach so updates and job endings reach this header only
        // while it is attached.
        mIntentFilter.addAction("com.talsatra.common.ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE");
        KnowledgeGetEntitiesProgressHelper.registerForJobBroadcasts(mKLJobBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mUpdateReceiver, mIntentFilter);
    }

    @Override
    public void onDetach() {
        // Unregisters the same two receivers registered in onAttach, keeping the pair balanced.
        KnowledgeGetEntitiesProgressHelper.unregisterFromJobBroadcasts(mKLJobBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateReceiver);
        super.onDetach();
    }

    @Override
    protected void onViewInflated(View rootView) {
        mTitleTv = (TextView) rootView.findViewById(R.id.folder_more_info_title_tv);
        mNumberOfLikeTv = (TextView) rootView.findViewById(R.id.folder_more_info_likes_num);
        mEditIconView = (ImageView) rootView.findViewById(R.id.folder_more_info_edit_icon);
        mNumberOfLViewsTv = (TextView) rootView.findViewById(R.id.folder_more_info_views_num);
        mFolderMoreInfoOfflineTv = (TextView) rootView.findViewById(R.id.folder_more_info_offline_tv);
        mFolderMoreInfoOfflineBtn = (FrameLayout) rootView.findViewById(R.id.folder_more_info_offline_btn);
        mOfflineButtonIv = (ImageView) rootView.findViewById(R.id.folder_more_info_offline_iv);
        // Must follow the two findViewById calls above, since it sets the visibility of the
        // offline button and text.
        hideOfflineButtonIfNeeded();
        mFavoritesCheckBox = (CheckBox) rootView.findViewById(R.id.knowledge_item_favorites_cb);
        mFavoritesCheckBox.setButtonDrawable(R.drawable.favorite_button_selector);
        mLikeCheckBox = (CheckBox) rootView.findViewById(R.id.knowledge_item_like_cb);
        mLikeCheckBox.setButtonDrawable(R.drawable.like_button_selector);
        // The offline text and button share one action; the title and edit icon get their
        // listeners later, in onBindData.
        rootView.findViewById(R.id.folder_more_info_offline_btn).setOnClickListener(this);
        rootView.findViewById(R.id.folder_more_info_offline_tv).setOnClickListener(this);
        rootView.findViewById(R.id.knowledge_item_more_info_layout).setOnClickListener(this);
        mForwardButton = rootView.findViewById(R.id.knowledge_item_forward_btn);
        mForwardButton.setOnClickListener(this);
        mShareButton = rootView.findViewById(R.id.knowledge_item_share_btn);
        mShareButton.setOnClickListener(this);
        mItemPreview = (ImageView) rootView.findViewById(R.id.knowledge_item_preview_iv);
        mVideoItemThumbnailOverlay = (ImageView) rootView.findViewById(R.id.knowledge_video_play_icon_iv);
        mItemPreviewPlaceHolder = (ImageView) rootView.findViewById(R.id.knowledge_item_placeholder);
        mMediaLengthContainerView = rootView.findViewById(R.id.knowledge_media_length_container);
        mItemLenTv = (TextView) rootView.findViewById(R.id.knowledge_view_item_len);
        mOfflineIndicatorIv = (ImageView) rootView.findViewById(R.id.knowledge_item_offline_indicator);
        // Only items whose entity type string is "PROCEDURE" get a visible start button, which
        // hands the item to the parent's onProcedureStartClick.
        if (mKnowledgeItem.getKnowledgeEntityType().equals("PROCEDURE")) {
            View startProcedureView = rootView.findViewById(R.id.start_procedure);
            startProcedureView.setVisibility(View.VISIBLE);
            startProcedureView.setOnClickListener(v -> {
                Log.d(LOG_TAG, "Start procedure: " + mKnowledgeItem.getName());
                getKnowledgeActionClickListener().onProcedureStartClick(mKnowledgeItem);
            });
        }
    }

    @Override
    protected void onBindData() {
        // Returns when the fragment is not added, so nothing binds without a context. This matters
        // because binding also runs from an async database callback.
        if (!isAdded()) {
            return;
        }

        mTitleTv.setText(mKnowledgeItem.getName());
        mTitleTv.setOnClickListener(this);
        mEditIconView.setOnClickListener(this);
        // Counts pass through getShortCountString before display; the like count is updated the
        // same way in onCheckedChanged.
        mNumberOfLikeTv.setText(KnowledgeBaseAdapter.getShortCountString(mKnowledgeItem.getLikesCount()));
        mNumberOfLViewsTv.setText(KnowledgeBaseAdapter.getShortCountString(mKnowledgeItem.getViewsCount()));
        mForwardButton.setEnabled(mKnowledgeItem.isCanBeForward());
        // Share is hidden for a URI item with an empty remote URI, or for any item that cannot be
        // shared; nothing here makes it visible again, so a later rebind keeps it hidden.
        if ((mKnowledgeItem instanceof KnowledgeBaseUriEntityDB &&
                TextUtils.isEmpty(((KnowledgeBaseUriEntityDB) mKnowledgeItem).getRemoteUri())) ||
                !mKnowledgeItem.isCanBeShared()) {
            mShareButton.setVisibility(View.GONE);
        }

        // Length is treated as milliseconds: one hour is 3,600,000, so 3,725,000 uses the
        // hours-minutes-seconds format and 90,000 uses minutes-seconds.
        final double length = mKnowledgeItem.getLength();
        String timer = length >= TimeUnit.HOURS.toMillis(1) ?
                TimeUtils.getHMSFromDuration((long) length) :
                TimeUtils.getMSFromDuration((long) length);
        // set hour for visual at view
        final String lengthText = getString(R.string.knowledge_video_length, timer);
        // A zero or negative length hides the label with INVISIBLE, which keeps its layout space,
        // and clears the strip background.
        if (length > 0) {
            mItemLenTv.setText(lengthText);
            mItemLenTv.setVisibility(View.VISIBLE);
            mMediaLengthContainerView.setBackgroundColor(getResources().getColor(R.color.strip_bg_color));
        } else {
            mItemLenTv.setVisibility(View.INVISIBLE);
            mMediaLengthContainerView.setBackground(null);
        }

        final String itemType = mKnowledgeItem.getType();
        boolean isItemOffline = mKnowledgeItem.isSelfSavedOffline();
        // The offline icon follows the item's self-saved flag, and the offline controls are
        // checked again against the organization configuration.
        mOfflineButtonIv.setImageResource(isItemOffline ? R.drawable.ic_offline_on : R.drawable.ic_offline);
        KnowledgeOfflineIndicatorHelper.updateItemOfflineIndicator(mOfflineIndicatorIv, mKnowledgeItem, itemType);
        hideOfflineButtonIfNeeded();

        //CheckBoxes
        mLikeCheckBox.setOnCheckedChangeListener(null);
        mFavoritesCheckBox.setOnCheckedChangeListener(null);
        mFavoritesCheckBox.setChecked(mKnowledgeItem.isMyFavorite());
        mLikeCheckBox.setChecked(mKnowledgeItem.isSelfLiked());
        mLikeCheckBox.setOnCheckedChangeListener(this);
        mFavoritesCheckBox.setOnCheckedChangeListener(this);
        // Resets the preview before loading: placeholder visible, preview invisible and
        // transparent, video overlay hidden.
        mItemPreviewPlaceHolder.setImageResource(KnowledgeEntitiesAdapter.getPlaceHolderItem(mKnowledgeItem));
        String thumbnailPath = mKnowledgeItem.getThumbnail();
        mItemPreview.setImageResource(android.R.color.transparent);
        mItemPreview.setVisibility(View.INVISIBLE);
        mVideoItemThumbnailOverlay.setVisibility(View.GONE);
        mItemPreviewPlaceHolder.setVisibility(View.VISIBLE);
        // On success the placeholder gives way to the preview, and the play overlay appears only
        // for type "VIDEO"; if loading fails, the placeholder stays.
        ImageManager.displayImage(thumbnailPath, mItemPreview, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mItemPreviewPlaceHolder.setVisibility(View.GONE);
                mItemPreview.setVisibility(View.VISIBLE);
                if (TextUtils.equals(itemType, "VIDEO")) {
                    mVideoItemThumbnailOverlay.setVisibility(View.VISIBLE);
                }

            }
        });
        // Loads the same thumbnail a second time and sets the resulting bitmap straight onto the
        // preview view.
        ImageManager.loadImage(mKnowledgeItem.getThumbnail(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mItemPreview.setImageBitmap(loadedImage);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        int viewId = v.getId();
        if (viewId == R.id.folder_more_info_offline_tv || viewId == R.id.folder_more_info_offline_btn) {
            onOfflineClick();
        } else if (viewId == R.id.knowledge_item_share_btn) {
            KnowledgeUtil.shareKnowledgeItem(getActivity(), mKnowledgeItem);
        } else if (viewId == R.id.knowledge_item_forward_btn) {
            getKnowledgeActionClickListener().onItemForwardClick(mKnowledgeItem);
        } else if (viewId == R.id.knowledge_item_more_info_layout) {
            // The view count is raised locally only the first time the user opens the item, so the
            // shown count matches what the open counts as.
            if (!mKnowledgeItem.isSelfViewed()) {
                mKnowledgeItem.setViewsCount(mKnowledgeItem.getViewsCount() + 1);
            }
            getKnowledgeActionClickListener().onItemClick(mKnowledgeItem, mItemId);
        } else if (viewId == R.id.folder_more_info_edit_icon || viewId == R.id.folder_more_info_title_tv) {
            showEditNameDialog();
        }
    }

    /**
     * Offline controls appear only when a knowledge configuration exists and supports offline; a
     * null configuration hides them.
     */
    private void hideOfflineButtonIfNeeded() {
        KnowledgeConfiguration knowledgeConfiguration = PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration();
        if (knowledgeConfiguration != null && knowledgeConfiguration.getSupportOffline()) {
            mFolderMoreInfoOfflineBtn.setVisibility(View.VISIBLE);
            mFolderMoreInfoOfflineTv.setVisibility(View.VISIBLE);
        } else {
            mFolderMoreInfoOfflineBtn.setVisibility(View.GONE);
            mFolderMoreInfoOfflineTv.setVisibility(View.GONE);
        }
    }

    private void onOfflineClick() {
        onDownloadOfflineItem(mKnowledgeItem);
    }

    /**
     * An item already saved offline gets a warning dialog whose second argument is 1 when the item
     * is saved offline by default, else 0. Confirming clears the flag, resets the icon and
     * notifies the parent; cancelling restores the flag and icon. Items not yet saved branch by
     * type; a type that matches no branch does nothing.
     */
    private void onDownloadOfflineItem(KnowledgeBaseEntityDB item) {
        if (item.isSelfSavedOffline()) {
            DialogFactory.createNonOfflineWarning(
                    getContext(),
                    item.isSaveEntityByDefaultOffline() ? 1 : 0,
                    () -> {
                        item.setSelfSavedOffline(false);
                        mOfflineButtonIv.setImageResource(R.drawable.ic_offline);
                        getKnowledgeActionClickListener().onItemOfflineClick(item, item.getItemId());
                    },
                    () -> {
                        item.setSelfSavedOffline(true);
                        mOfflineButtonIv.setImageResource(R.drawable.ic_offline_on);
                    }).show();
        } else {
            if (item instanceof KnowledgeSnippetEntityDB) {
                // Snippets are flagged and shown as offline at once, before their job finishes.
                item.setSelfSavedOffline(true);
                mOfflineButtonIv.setImageResource(R.drawable.ic_offline_on);
                onSnippetDownloadOfflineItem((KnowledgeSnippetEntityDB) item);
            } else if (item instanceof KnowledgeProcedureEntityDB) {
                // Procedures are not flagged here; the flag is read back from the database when
                // the job ends.
                onProcedureDownloadOfflineItem((KnowledgeProcedureEntityDB) item);
            } else if (item instanceof KnowledgeBaseUriEntityDB &&
                    KnowledgeUtil.canDownloadOfflineItem((KnowledgeBaseUriEntityDB) item, !item.isSelfSavedOffline(), getContext())) {
                item.setSelfSavedOffline(true);
                mOfflineButtonIv.setImageResource(R.drawable.ic_offline_on);
                getKnowledgeActionClickListener().onItemOfflineClick(item, item.getItemId());
            }
        }
    }

    /**
     * Purpose 2 in the dialog arguments marks this dialog as an offline download, which the
     * job-broadcast filter requires. The database action is written asynchronously before the job
     * that fetches the snippet's entities is scheduled.
     */
    private void onSnippetDownloadOfflineItem(KnowledgeSnippetEntityDB snippet) {
        Bundle args = new Bundle();
        args.putInt("sync_request_purpose", 2);
        ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity(), args);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionASync(snippet.getItemId(), "SAVE_OFFLINE", true);
        GetAllEntitiesOfSnippetJob.scheduleJob(snippet.getItemId());
    }

    /**
     * Same sequence as for snippets, but the scheduled job fetches the procedure.
     */
    private void onProcedureDownloadOfflineItem(KnowledgeProcedureEntityDB procedure) {
        Bundle args = new Bundle();
        args.putInt("sync_request_purpose", 2);
        ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity(), args);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionASync(procedure.getItemId(), "SAVE_OFFLINE", true);
        GetProcedureJob.scheduleJob(procedure.getItemId());
    }


    /**
     * Asks KnowledgeUtil whether this single item may be downloaded, passing its saved flag. The
     * callback always dismisses the progress dialog and notifies the parent only when downloading
     * is allowed.
     */
    private void downloadOfflineContainerItem(KnowledgeBaseEntityDB it) {
        KnowledgeUtil.canDownloadOfflineItems(
                Collections.singletonList(it),
                it.isSelfSavedOffline(),
                (canDownload) -> {
                    ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                    if (canDownload) {
                        getKnowledgeActionClickListener().onItemOfflineClick(it, it.getItemId());
                    }
                },
                getContext()
        );
    }

    /**
     * Acts only on a non-null "action.job.ended" action while a progress dialog with purpose 2 is
     * showing, so other job endings and unrelated dialogs are ignored.
     */
    private void downloadOfflineContainerItem(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (!ProgressDialogManagerFactory.getProgressDialogManager().isShowing() ||
                !TextUtils.equals(action, "action.job.ended") ||
                ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs() == null ||
                ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs().getInt("sync_request_purpose") != 2) {
            return;
        }

        // The job tag decides how the item id is read from the XML-serialized job extras.
        String jobTag = intent.getStringExtra("extra.job.tag");
        if (TextUtils.equals(jobTag, "get_all_entities_of_snippet")) {
            PersistableBundleCompat jobArgs = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
            // A missing key yields INVALID_ITEM_ID, which is still looked up.
            int snippedId = jobArgs.getInt("snippet_id", INVALID_ITEM_ID);
            checkOfflineDownloadItemBroadcast(snippedId);
        } else if (TextUtils.equals(jobTag, "get_procedure")) {
            PersistableBundleCompat jobArgs = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
            // Only the first procedure id is used; a null or empty array does nothing and leaves
            // the dialog open.
            int[] procedureIds = jobArgs.getIntArray("procedure_ids");
            if (procedureIds != null && procedureIds.length > 0) {
                checkOfflineDownloadItemBroadcast(procedureIds[0]);
            }
        }
    }

    /**
     * Reloads the full item by id asynchronously and continues only if the database still marks it
     * saved offline; otherwise the progress dialog is not dismissed here.
     */
    private void checkOfflineDownloadItemBroadcast(int itemId) {
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullDetailedItemById(null, itemId, it -> {
            if (it.isSelfSavedOffline()) {
                downloadOfflineContainerItem(it);
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.item_more_info_item;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int cbId = buttonView.getId();
        if (cbId == R.id.knowledge_item_like_cb) {
            int likePlus = isChecked ? 1 : -1;
            int likesCount = mKnowledgeItem.getLikesCount() + likePlus;
            likesCount = likesCount < 0 ? 0 : likesCount;
            mKnowledgeItem.setLikesCount(likesCount);
            mNumberOfLikeTv.setText(KnowledgeBaseAdapter.getShortCountString(mKnowledgeItem.getLikesCount()));
            getKnowledgeActionClickListener().onItemLikeClick(mKnowledgeItem, isChecked, mItemId);
        } else if (cbId == R.id.knowledge_item_favorites_cb) {
            getKnowledgeActionClickListener().onItemFavoritesClick(mKnowledgeItem, isChecked, mItemId);
        }
    }

    /**
     * Replaces mKnowledgeItem with the database copy before rebinding; the isAdded guard in
     * onBindData covers a callback after detach.
     */
    private void onContentChanged() {
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullDetailedItemById(null, mKnowledgeItem.getItemId(), itemFromDb -> {
            mKnowledgeItem = itemFromDb;
            onBindData();
        });
    }

    @Override
    public void enableEditItemControls(boolean enabled) {
        Log.d(LOG_TAG, "enableEditItemControls, enabled = [" + enabled + "]");
        mTitleTv.setEnabled(enabled);
        mEditIconView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mTitleTv.setPadding(0, 0, enabled ? (int) getResources().getDimension(R.dimen.default_icon_size) : 0, 0);
    }

    @Override
    public void resetItemToOld() {
        mTitleTv.setText(mKnowledgeItem.getName());
    }

    @Override
    public void populateKnowledgeItem(KnowledgeBaseEntityDB entity) {
        entity.setName(mTitleTv.getText().toString());
    }

    @Override
    public boolean wasItemNameUpdated() {
        return !mKnowledgeItem.getName().equals(mTitleTv.getText().toString());
    }

    @Override
    public boolean wasItemDescriptionUpdated() {
        return false;
    }

    @Override
    public boolean validateItem() {
        return true;
    }

    private void showEditNameDialog() {
        // The dialog is prefilled with the current title and limited to
        // KNOWLEDGE_ITEM_NAME_LENGTH_LIMIT. A null or empty result shows a toast and keeps the
        // title. Otherwise line breaks are stripped, so "My\r\nItem" becomes "MyItem".
        DialogFactory.getEditDialog(getActivity(),
                getString(R.string.details_info_name_dialog_title),
                getString(R.string.details_info_name_dialog_hint),
                mTitleTv.getText().toString(), KNOWLEDGE_ITEM_NAME_LENGTH_LIMIT,
                name -> {
                    if (name == null || name.isEmpty()) {
                        Toaster.showShort(R.string.details_info_empty_name_mesasge);
                    } else {
                        String newName = name.replace("\n", "").replace("\r", "");
                        mTitleTv.setText(newName);
                    }

                },
                (dialog, which) -> dialog.dismiss()).show();
    }

    private KnowledgeActionClickListener<KnowledgeBaseEntityDB> getKnowledgeActionClickListener() {
        // Unchecked cast of the parent fragment; a parent that does not implement the interface
        // throws ClassCastException when cast here.
        return (KnowledgeActionClickListener<KnowledgeBaseEntityDB>) getParentFragment();
    }

    /**
     * Callback carrying whether an offline download is allowed.
     */
    public interface IDownloadOffline {
        void canDownloadOffline(boolean isAllowed);
    }
}
