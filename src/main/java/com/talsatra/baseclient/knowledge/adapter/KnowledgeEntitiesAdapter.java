/*
 * Fills a list adapter with knowledge-base entries, picking a folder row or a file row from each
 * entry's type and adding one empty footer row after the last entry. Rows are built in
 * onCreateViewHolder and filled in onBindViewHolder, which sets up click and long-click handling,
 * upload progress, the highlight pulse and the selection background before passing to the folder
 * or file binder. The selection list, the upload progress map and the highlighted id are shared
 * state read on every bind. Methods that change that state either rebind everything with
 * notifyDataSetChanged or, for a single selection toggle, repaint the touched row directly. Button
 * clicks on rows are routed by view id to the item click listener held by the base adapter.
 */
package com.talsatra.baseclient.knowledge.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.IUpdateSelectionModeListener;
import com.talsatra.baseclient.knowledge.interfaces.IOnMultiSelectionListener;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeOfflineIndicatorHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TimeUtils;
import com.talsatra.common.utils.TintUtils;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the selection-mode listener: updateSelectionModeInactive drops all selections when
 * selection mode is ended elsewhere.
 */
public class KnowledgeEntitiesAdapter extends KnowledgeBaseAdapter<KnowledgeBaseEntityDB, KnowledgeEntitiesAdapter.KnowledgeEntityViewHolder> implements IUpdateSelectionModeListener {

    private static final String LOG_TAG = "KnowledgeEntitiesAdapter";

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * TYPE_FOOTER is used only for the extra last position.
     */
    protected static final int TYPE_ITEM = 1;
    protected static final int TYPE_FOLDER = 2;
    protected static final int TYPE_FOOTER = 3;

    /**
     * Visibility switches for the file-row action bar, read on every bind. All start true, so
     * callers only turn buttons off, and a change made after rows are shown takes effect on the
     * next bind.
     */
    private boolean mIsFavoritesCheckBox = true;
    private boolean mIsMenuButton = true;
    private boolean mIsLikeCheckBox = true;
    private boolean mIsForwardButton = true;
    private boolean mIsStartProcedureButton = true;

    /**
     * When true, file rows show the entry's parent folder name as their subtitle.
     */
    private boolean mIsShowFolderName;
    private final IOnMultiSelectionListener mMultiSelectionListener;
    /**
     * Entries currently selected; a non-empty list is what puts the adapter in selection mode.
     * Membership uses contains and remove, so it depends on the entity's equals.
     */
    private final List<KnowledgeBaseEntityDB> mSelectedItems = new ArrayList<>();
    /**
     * When false, folder rows ignore taps during selection mode and get no long-click selection.
     */
    private boolean mIsFolderSelectionEnabled;
    /**
     * Item id of the row to pulse; -1 means none. Only rows with non-negative ids reach the
     * highlight check, so -1 can never match.
     */
    private int highlightItemId = -1;

    /**
     * Upload progress keyed by the decimal string of the entry's negative item id, e.g. id -7 is
     * stored under "-7"; read when such a row binds.
     */
    private final HashMap<String, Integer> mKnowledgeEntityIDsToProgress;

    public KnowledgeEntitiesAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> clickListener, IOnMultiSelectionListener multiSelectionListener) {
        super(clickListener);
        mMultiSelectionListener = multiSelectionListener;
        mIsShowFolderName = false;
        mKnowledgeEntityIDsToProgress = new HashMap<>();
    }

    public void setShowFolderName(boolean isShow) {
        mIsShowFolderName = isShow;
    }

    public void setShowForwardButton(boolean isShow) {
        mIsForwardButton = isShow;
    }

    public void setShowMenuButton(boolean isShow) {
        mIsMenuButton = isShow;
    }

    public void setShowLikeButton(boolean isShow) {
        mIsLikeCheckBox = isShow;
    }

    public void setShowStartProcedureButton(boolean isShow) {
        mIsStartProcedureButton = isShow;
    }

    public void setShowFavoritesCheckBox(boolean isShow) {
        mIsFavoritesCheckBox = isShow;
    }

    public void setFolderSelectionEnabled(boolean isFolderSelectionEnabled) {
        mIsFolderSelectionEnabled = isFolderSelectionEnabled;
    }

    public boolean isFolderSelectionEnabled() {
        return mIsFolderSelectionEnabled;
    }

    /**
     * Takes effect on the next bind; onItemSelected resets it to -1 once the highlighted row is
     * selected.
     */
    public void setHighlightItemId(int highlightItemId) {
        this.highlightItemId = highlightItemId;
    }

    @Override
    protected void setTag(KnowledgeEntityViewHolder viewHolder, int position) {
        super.setTag(viewHolder, position);

        if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            itemViewHolder.likeCheckBox.setTag(position);
            itemViewHolder.forwardButton.setTag(position);
            itemViewHolder.menuButton.setTag(position);
            itemViewHolder.startProcedureButton.setTag(position);
        }
    }

    /**
     * Picks the fallback icon for a server-side entity; only documents carry a subtype, and every
     * other type passes null.
     */
    public static int getPlaceHolderItem(KnowledgeBaseEntity knowledgeEntity) {
        String subType = (knowledgeEntity instanceof KnowledgeDocument) ?
                ((KnowledgeDocument) knowledgeEntity).getSubType() : null;
        return getPlaceHolderItem(knowledgeEntity.getType(), subType);
    }

    /**
     * Same lookup for the database form of an entity, so both forms resolve to the same drawable.
     */
    public static int getPlaceHolderItem(KnowledgeBaseEntityDB knowledgeEntity) {
        String subType = (knowledgeEntity instanceof KnowledgeDocumentEntityDB) ?
                ((KnowledgeDocumentEntityDB) knowledgeEntity).getSubType() : null;
        return getPlaceHolderItem(knowledgeEntity.getType(), subType);
    }

    /**
     * The type must be non-null, since switching on a null String throws NullPointerException. Any
     * value not listed, including "FOLDER", falls through to the unknown icon.
     */
    private static int getPlaceHolderItem(String knowledgeBaseType, String subType) {
        switch (knowledgeBaseType) {
            case "VIDEO":
                return R.drawable.ic_video;
            case "IMAGE":
                return R.drawable.ic_image;
            case "AUDIO":
                return R.drawable.ic_audio;
            case "DOCUMENT":
                return getDocumentPlaceHolder(subType);
            case "SNIPPET":
                return R.drawable.ic_snippet2;
            case "PROCEDURE":
                return R.drawable.ic_knowledge_procedure;

        }
        return R.drawable.ic_unknown;
    }

    /**
     * A missing or empty subtype is logged and gets the unknown icon; a present but unrecognized
     * subtype gets the same icon without a log line.
     */
    private static int getDocumentPlaceHolder(String subType) {
        if (subType == null || TextUtils.isEmpty(subType)) {
            Log.e(LOG_TAG, "Unsupported document type - " + subType);
            return R.drawable.ic_unknown;
        }
        switch (subType) {
            case "TEXT":
                return R.drawable.ic_text;
            case "PDF":
                return R.drawable.ic_pdf;
            case "WORD":
                return R.drawable.ic_word;
            case "EXCEL":
                return R.drawable.ic_excel;
            case "POWER_POINT":
                return R.drawable.ic_powerpoint;

        }
        return R.drawable.ic_unknown;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last entry is the footer; e.g. with 3 entries, position 3 is
        // TYPE_FOOTER and positions 0 to 2 are typed by the base class.
        if (position == mItems.size()) {
            return TYPE_FOOTER;
        }
        return super.getItemViewType(position);

    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still reports a count of 1.
        return mItems.size() + 1;
    }


    @Override
    public KnowledgeEntityViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        int layoutId;
        switch (i) {
            case TYPE_FOLDER:
                layoutId = R.layout.knowledge_folder_item_view;
                View folderView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(layoutId, viewGroup, false);
                return new FolderViewHolder(folderView, this);
            case TYPE_ITEM:
                layoutId = R.layout.knowledge_file_item_view;
                View fileView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(layoutId, viewGroup, false);
                return new ItemViewHolder(fileView, this);
            case TYPE_FOOTER:
                View footer = new View(viewGroup.getContext());
                int height = ResourcesManager.getDimensionPixelSize(R.dimen.footer_viewholder_height);
                footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                return new FooterViewHolder(footer);
            default:
                Log.e(LOG_TAG, "onCreateViewHolder Unsupported type in adapter!");
                throw new IllegalArgumentException("View type not supported: " + i);

        }
    }

    @Override
    protected void onBindViewHolder(KnowledgeEntityViewHolder viewHolder, KnowledgeBaseEntityDB knowledgeBaseEntity, int itemViewType, final int position) {
        super.onBindViewHolder(viewHolder, knowledgeBaseEntity, itemViewType, position);

        if (itemViewType == TYPE_FOOTER) {
            return;
        }
        boolean isFolder = itemViewType == TYPE_FOLDER;

        if (viewHolder.mainViewContainer != null) {
            // Both are false only for a folder while folder selection is off; file rows always
            // allow tap selection and long press.
            boolean shouldEnableClickListener = !isFolder || isFolderSelectionEnabled();
            boolean shouldEnableLongClickListener = !isFolder || isFolderSelectionEnabled();
            viewHolder.mainViewContainer.setOnClickListener(
                    view -> {
                        // In selection mode a tap toggles the row's selection instead of opening
                        // it; outside it, the tap goes to the adapter's normal click handling.
                        if (isInSelectionMode()) {
                            if (!shouldEnableClickListener) return;
                            onItemSelection(viewHolder.itemView, knowledgeBaseEntity);

                        } else {
                            KnowledgeEntitiesAdapter.this.onClick(view);
                        }
                    }
            );
            // A negative item id marks an entry still uploading. The progress bar shows the last
            // value stored by notifyItemProgress, if any, and all click handlers are removed so
            // nothing can act on the incomplete item.
            if (knowledgeBaseEntity.getItemId() < 0) {
                Log.d(LOG_TAG, "onBindViewHolder: file is uploading, turning on progress bar & setting clicks off");
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                Integer progress = mKnowledgeEntityIDsToProgress.get(String.valueOf(knowledgeBaseEntity.getItemId()));
                if (progress != null) {
                    viewHolder.progressBar.setProgress(progress.intValue());
                }
                viewHolder.mainViewContainer.setOnClickListener(null);
                viewHolder.itemView.setOnLongClickListener(null);
                viewHolder.mainViewContainer.setOnLongClickListener(null);
            } else {
                // Only file rows hide the progress bar here; folder rows are left as they are.
                if (!isFolder) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
                if (shouldEnableLongClickListener) {
                    View.OnLongClickListener longClickListener = view -> {
                        //enter selection mode
                        onItemSelection(viewHolder.itemView, knowledgeBaseEntity);
                        return true;
                    };
                    viewHolder.itemView.setOnLongClickListener(longClickListener);
                    viewHolder.mainViewContainer.setOnLongClickListener(longClickListener);
                }

                // The highlighted row pulses alpha between 0.4 and 1.0, 600 ms each way, without
                // end. Transient state is set while it runs and cleared together with the
                // animation otherwise, so a reused holder bound to another entry stops pulsing.
                if (knowledgeBaseEntity.getItemId() == highlightItemId) {
                    Animation anim = new AlphaAnimation(0.4f, 1.0f);
                    anim.setDuration(600L);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    viewHolder.itemView.setHasTransientState(true);
                    viewHolder.itemView.startAnimation(anim);
                } else {
                    viewHolder.itemView.setHasTransientState(false);
                    viewHolder.itemView.clearAnimation();
                }
            }
        }

        // The background is reset on every bind because holders are reused; selected entries get
        // the highlight drawable.
        if (!mSelectedItems.contains(knowledgeBaseEntity)) {
            viewHolder.itemView.setBackgroundResource(R.drawable.folder_item_bg_selector);
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.color_control_highlight);
        }

        if (isFolder) {
            FolderViewHolder folderViewHolder = (FolderViewHolder) viewHolder;
            onBindFolderViewHolder(folderViewHolder, knowledgeBaseEntity, position);
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            // The action bar is set up before the rest of the file bind.
            initItemActionBar(itemViewHolder, knowledgeBaseEntity);
            onBindItemViewHolder(itemViewHolder, knowledgeBaseEntity, position);
        }
    }

    /**
     * The preview is cleared and hidden and the type placeholder shown before each load, so a
     * reused holder never shows the previous entry's thumbnail while the new one loads. Only a
     * completed load swaps the placeholder for the preview, adding the play overlay for videos.
     */
    protected void onBindItemViewHolder(ItemViewHolder holder, final KnowledgeBaseEntityDB knowledgeBaseEntity, int position) {
        holder.itemPreviewPlaceHolder.setImageResource(getPlaceHolderItem(knowledgeBaseEntity));
        String imageUrl = knowledgeBaseEntity.getThumbnail();
        final String itemType = knowledgeBaseEntity.getType();

        holder.itemPreview.setImageResource(android.R.color.transparent);
        holder.itemPreview.setVisibility(View.INVISIBLE);
        holder.videoItemThumbnailOverlay.setVisibility(View.GONE);
        holder.itemPreviewPlaceHolder.setVisibility(View.VISIBLE);
        ImageManager.displayImage(imageUrl, holder.itemPreview, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.itemPreviewPlaceHolder.setVisibility(View.GONE);
                holder.itemPreview.setVisibility(View.VISIBLE);
                if (TextUtils.equals(itemType, "VIDEO")) {
                    holder.videoItemThumbnailOverlay.setVisibility(View.VISIBLE);
                }
            }
        });
        // Counts are shortened by the base adapter's getShortCountString before display.
        String numberOfViews = getShortCountString(knowledgeBaseEntity.getViewsCount());
        String numberOfLikes = getShortCountString(knowledgeBaseEntity.getLikesCount());
        holder.numberOfViewsTv.setText(numberOfViews);
        holder.numberOfLikeTv.setText(numberOfLikes);
        // Visibility is set here and again in setFolderName, which also hides the subtitle when
        // the parent name is empty.
        holder.subtitle.setVisibility(mIsShowFolderName ? View.VISIBLE : View.INVISIBLE);
        setFolderName(holder.subtitle, knowledgeBaseEntity);

        // Length is treated as milliseconds: 3,600,000 or more is formatted with hours, e.g.
        // 5,400,000 goes through getHMSFromDuration, while 90,000 goes through getMSFromDuration.
        // The text is built even for zero length but shown only when the length is positive;
        // otherwise the strip background is removed too.
        double total = knowledgeBaseEntity.getLength();
        final String videoLengthText;
        if (total >= TimeUnit.HOURS.toMillis(1)) {
            String time = TimeUtils.getHMSFromDuration((long) total);
            videoLengthText = ResourcesManager.getString(R.string.knowledge_video_length, time);
        } else {
            String time = TimeUtils.getMSFromDuration((long) total);
            videoLengthText = ResourcesManager.getString(R.string.knowledge_video_length, time);
        }
        if (total > 0) {
            holder.itemLenTv.setText(videoLengthText);
            holder.itemLenTv.setVisibility(View.VISIBLE);
            holder.mediaLengthContainerView.setBackgroundColor(ResourcesManager.getColor(R.color.strip_bg_color));

        } else {
            holder.itemLenTv.setVisibility(View.INVISIBLE);
            holder.mediaLengthContainerView.setBackground(null);
        }

        KnowledgeOfflineIndicatorHelper.updateItemOfflineIndicator(holder.offlineIndicator, knowledgeBaseEntity, itemType);
        // The start button needs both the adapter flag and an entity type of "PROCEDURE";
        // getKnowledgeEntityType must return non-null, since equals is called on it.
        if (mIsStartProcedureButton && knowledgeBaseEntity.getKnowledgeEntityType().equals("PROCEDURE")) {
            holder.startProcedureButton.setVisibility(View.VISIBLE);
        } else {
            holder.startProcedureButton.setVisibility(View.GONE);
        }
    }

    /**
     * The like listener is detached before setChecked and reattached after, so restoring the saved
     * like state during bind does not fire the adapter's change handler as if the user had tapped.
     */
    private void initItemActionBar(ItemViewHolder holder, KnowledgeBaseEntityDB knowledgeBaseEntity) {
        holder.likeCheckBox.setVisibility(mIsLikeCheckBox ? View.VISIBLE : View.GONE);
        holder.likeCheckBox.setOnCheckedChangeListener(null);
        holder.likeCheckBox.setChecked(knowledgeBaseEntity.isSelfLiked());
        holder.likeCheckBox.setOnCheckedChangeListener(KnowledgeEntitiesAdapter.this);

        holder.forwardButton.setVisibility(mIsForwardButton ? View.VISIBLE : View.GONE);
        // Forward stays visible per the adapter flag but is disabled for entries whose
        // isCanBeForward is false.
        holder.forwardButton.setEnabled(knowledgeBaseEntity.isCanBeForward());

        holder.menuButton.setVisibility(mIsMenuButton ? View.VISIBLE : View.GONE);

        holder.favoritesCheckBox.setVisibility(mIsFavoritesCheckBox ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses the selected folder icon when isSelfSavedOffline is true; the favorites flag is
     * passed as initFolderActionBar's only switch.
     */
    protected void onBindFolderViewHolder(FolderViewHolder folderViewHolder, KnowledgeBaseEntityDB knowledgeBaseEntity, int position) {
        initFolderSubtitleText(folderViewHolder, knowledgeBaseEntity);
        folderViewHolder.folderIconIv.setImageResource(knowledgeBaseEntity.isSelfSavedOffline() ?
                R.drawable.ic_folder_selected : R.drawable.ic_folder_normal);
        initFolderActionBar(folderViewHolder, mIsFavoritesCheckBox);
    }

    /**
     * One flag drives both the favorites box and the more-info button; INVISIBLE rather than GONE
     * keeps their space, so folder rows keep the same layout either way.
     */
    protected void initFolderActionBar(FolderViewHolder folderHolder, boolean isOnVerticalMode) {
        folderHolder.favoritesCheckBox.setVisibility(isOnVerticalMode ? View.VISIBLE : View.INVISIBLE);
        folderHolder.moreInfoButton.setVisibility(isOnVerticalMode ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * A folder row's subtitle is its updated time rendered as a localized date string.
     */
    protected void initFolderSubtitleText(FolderViewHolder knowledgeEntityViewHolder, KnowledgeBaseEntityDB knowledgeBaseEntity) {
        long date = knowledgeBaseEntity.getUpdated();
        String dateText = DateUtils.toDateStringLocalized(date);
        knowledgeEntityViewHolder.subtitle.setText(dateText);
    }

    /**
     * Stores progress under the given id string, which must equal String.valueOf of the uploading
     * entry's item id to be found on bind; every call rebinds the whole list.
     */
    public void notifyItemProgress(String knowledgeEntityId, int progress) {
        mKnowledgeEntityIDsToProgress.put(knowledgeEntityId, Integer.valueOf(progress));
        notifyDataSetChanged();
    }


    @Override
    protected void onItemButtonClick(View v, Integer itemPosition, KnowledgeBaseEntityDB knowledgeBaseEntity) {
        if (knowledgeBaseEntity.getItemId() < 0) {
            //item is being created (uploaded) - dont enter!
            return;
        }

        int id = v.getId();
        if (id == R.id.knowledge_item_forward_btn) {
            mOnItemClickListener.onItemForwardClick(knowledgeBaseEntity);
        } else if (id == R.id.knowledge_item_menu) {
            mOnItemClickListener.onItemMenuClick(knowledgeBaseEntity, v, itemPosition);
        } else if (id == R.id.start_procedure) {
            mOnItemClickListener.onProcedureStartClick(knowledgeBaseEntity);
        } else {
            super.onItemButtonClick(v, itemPosition, knowledgeBaseEntity);
        }
    }

    @Override
    protected void onItemSelected(KnowledgeBaseEntityDB knowledgeBaseEntity, Integer itemPosition) {
        super.onItemSelected(knowledgeBaseEntity, itemPosition);
        if (knowledgeBaseEntity.getItemId() == highlightItemId) {
            highlightItemId = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Shown only when the adapter flag is on and the parent name is non-empty; INVISIBLE keeps the
     * row height fixed.
     */
    private void setFolderName(TextView folderNameTv, KnowledgeBaseEntityDB knowledgeBaseEntity) {
        String name = knowledgeBaseEntity.getParentName();
        if (mIsShowFolderName && !TextUtils.isEmpty(name)) {
            folderNameTv.setVisibility(View.VISIBLE);
            folderNameTv.setText(name);
        } else {
            folderNameTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getItemType(KnowledgeBaseEntityDB knowledgeBaseEntity) {
        String entityType = knowledgeBaseEntity.getType();
        int type = TYPE_ITEM;
        switch (entityType) {
            case "FOLDER":
                type = TYPE_FOLDER;
                break;
        }
        return type;
    }

    /**
     * There is no separate mode flag: selection mode lasts exactly while at least one entry is
     * selected, so deselecting the last one ends it.
     */
    private boolean isInSelectionMode() {
        return !mSelectedItems.isEmpty();
    }

    /**
     * Toggles one entry, repaints only the given row's background, and reports the change to the
     * multi-selection listener when one was supplied. The first long press on an empty selection
     * thus both selects the row and enters selection mode.
     */
    private void onItemSelection(View view, KnowledgeBaseEntityDB knowledgeBaseEntity) {
        boolean isSelect = !mSelectedItems.contains(knowledgeBaseEntity);
        if (isSelect) {
            mSelectedItems.add(knowledgeBaseEntity);
            view.setBackgroundResource(R.drawable.color_control_highlight);
        } else {
            mSelectedItems.remove(knowledgeBaseEntity);
            view.setBackgroundResource(R.drawable.folder_item_bg_selector);
        }
        if (mMultiSelectionListener != null) {
            if (isSelect) {
                mMultiSelectionListener.onAttachmentSelection(knowledgeBaseEntity);
            } else {
                mMultiSelectionListener.onAttachmentDeselection(knowledgeBaseEntity);
            }
        }
    }

    @Override
    public void updateSelectionModeInactive() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Common holder type for all three row kinds; the constructor without a click listener is the
     * one the footer uses.
     */
    public class KnowledgeEntityViewHolder extends KnowledgeBaseAdapter.ViewHolder {
        public KnowledgeEntityViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }


        public KnowledgeEntityViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Folder row views looked up by id once, when the folder layout is inflated.
     */
    public class FolderViewHolder extends KnowledgeEntityViewHolder {
        protected final ImageView folderIconIv;
        protected final CheckBox folderCheck;

        public FolderViewHolder(View folderView, View.OnClickListener clickListener) {
            super(folderView, clickListener);
            folderIconIv = (ImageView) folderView.findViewById(R.id.folder_view_item_icon);
            folderCheck = (CheckBox) folderView.findViewById(R.id.knowledge_item_select_cb);
        }
    }

    /**
     * Looks up every file-row view once. The forward, menu and start-procedure buttons get the
     * adapter as click listener here, while the like box's listener is set on each bind.
     */
    public class ItemViewHolder extends KnowledgeEntityViewHolder {
        private final ImageView itemPreview;
        private final ImageView videoItemThumbnailOverlay;
        private final ImageView itemPreviewPlaceHolder;
        protected final CheckBox likeCheckBox;
        private final TextView numberOfViewsTv;
        private final TextView numberOfLikeTv;
        private final View mediaLengthContainerView;
        private final TextView itemLenTv;
        protected final View forwardButton;
        protected final View viewLineSeparator;
        private final ImageView offlineIndicator;
        protected final CheckBox cbItemSelect;
        protected final View menuButton;
        private final View startProcedureButton;

        public ItemViewHolder(View fileView, View.OnClickListener clickListener) {
            super(fileView, clickListener);
            itemPreview = (ImageView) fileView.findViewById(R.id.knowledge_item_preview_iv);
            videoItemThumbnailOverlay = (ImageView) fileView.findViewById(R.id.knowledge_video_play_icon_iv);
            itemPreviewPlaceHolder = (ImageView) fileView.findViewById(R.id.knowledge_item_placeholder);
            likeCheckBox = (CheckBox) fileView.findViewById(R.id.knowledge_item_like_cb);
            likeCheckBox.setButtonDrawable(R.drawable.like_button_selector);
            numberOfViewsTv = (TextView) fileView.findViewById(R.id.knowledge_item_views_num);
            numberOfLikeTv = (TextView) fileView.findViewById(R.id.knowledge_item_likes_num);
            mediaLengthContainerView = fileView.findViewById(R.id.knowledge_media_length_container);
            itemLenTv = (TextView) fileView.findViewById(R.id.knowledge_view_item_len);
            forwardButton = fileView.findViewById(R.id.knowledge_item_forward_btn);
            viewLineSeparator = fileView.findViewById(R.id.v_separate_line);
            // The forward icon is tinted with a selector color once at creation rather than on
            // each bind.
            TintUtils.tintImageView((ImageView) fileView.findViewById(R.id.knowledge_item_forward_iv), R.color.folder_item_tint_selector);
            offlineIndicator = (ImageView) fileView.findViewById(R.id.knowledge_item_offline_indicator);
            forwardButton.setOnClickListener(clickListener);
            cbItemSelect = (CheckBox) fileView.findViewById(R.id.cb_item_select);
            menuButton = fileView.findViewById(R.id.knowledge_item_menu);
            menuButton.setOnClickListener(clickListener);
            startProcedureButton = fileView.findViewById(R.id.start_procedure);
            startProcedureButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Empty spacer row; it has no entity data and is bound by nothing beyond the base bind.
     */
    public class FooterViewHolder extends KnowledgeEntityViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

    }

}
