/*
 * Shows knowledge items (images, diagrams, videos, text, audio and documents) in a RecyclerView
 * and routes each tap either to a selection handler or to an item-click listener. getItemType
 * turns each entity's type string, and for images its subtype, into a view-type number.
 * onCreateViewHolder asks a subclass factory for a holder of that kind, and onBindViewHolder casts
 * the holder and entity to the same kind, fills the views and paints the selection background.
 * Each media bind stores the adapter position as a tag on the row and on its container, and
 * onClick reads that tag back to find the item to forward. Subclasses supply the holders, the text
 * layout, the selection-mode flag, the selected positions and the selection handling.
 */
package com.talsatra.baseclient.knowledge.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.adapters.viewholders.ChatImageViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ChatVideoViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ChatViewHolder;
import com.talsatra.baseclient.knowledge.adapter.view_holders.KnowledgeDetailsAudioViewHolder;
import com.talsatra.baseclient.knowledge.adapter.view_holders.KnowledgeDetailsDocumentViewHolder;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.utils.IntentUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.preview.PreviewHelper;
import com.talsatra.common.views.SearchableSimpleRecyclerViewListAdapter;

import java.util.List;

/**
 * The adapter registers itself as the fallback click handler: every media row's lambda calls
 * onClick(View) when the list is not in selection mode.
 */
public abstract class AbsKnowledgeDetailedAdapter extends SearchableSimpleRecyclerViewListAdapter<KnowledgeBaseEntityDB, RecyclerView.ViewHolder> implements View.OnClickListener, ILoaderAdapter<KnowledgeBaseEntityDB> {

    /**
     * Only used when a document has no subtype and an error is logged.
     */
    private static final String LOG_TAG = "AbsKnowledgeDetailedAdapter";

    // view types used by this adapter
    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_VIDEO = 1;
    private static final int VIEW_TYPE_TEXT = 2;
    /**
     * The numbers skip some values, and only their distinctness matters, because each one only
     * travels from getItemType into the switches of onCreateViewHolder and onBindViewHolder.
     */
    private static final int VIEW_TYPE_AUDIO = 4;
    private static final int VIEW_TYPE_DOCUMENT = 5;
    /**
     * Diagrams and HQ images keep their own view types but share the image holder factory and the
     * same bind path.
     */
    private static final int VIEW_TYPE_DIAGRAM = 10;
    private static final int VIEW_TYPE_HQ_IMAGE = 12;

    /**
     * onClick checks this for null before anything is forwarded, so a null callback just makes
     * taps do nothing outside selection mode.
     */
    protected KnowledgeActionClickListener<KnowledgeBaseEntityDB> mOnItemClickListener;
    /**
     * Overwritten on every onCreateViewHolder call, so it holds the parent passed in the most
     * recent call.
     */
    protected ViewGroup mParent;

    public AbsKnowledgeDetailedAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> callback) {
        super();
        mOnItemClickListener = callback;
        // Stable ids depend on getItemId, which returns each entity's own item id rather than its
        // position.
        setHasStableIds(true);
    }

    /**
     * Read on every bind to choose the row background. It must not return null, because contains
     * is called on it directly.
     */
    protected abstract List<Integer> getSelectedItemPositions();

    @Override
    protected int getItemType(KnowledgeBaseEntityDB data) {
        int dataType;
        switch (data.getType()) {
            case "DOCUMENT":
                dataType = VIEW_TYPE_DOCUMENT;
                break;
            case "AUDIO":
                dataType = VIEW_TYPE_AUDIO;
                break;
            case "TEXT":
                dataType = VIEW_TYPE_TEXT;
                break;
            case "VIDEO":
                dataType = VIEW_TYPE_VIDEO;
                break;
            case "IMAGE":
                KnowledgeImageEntityDB imageEntity = (KnowledgeImageEntityDB) data;
                if (imageEntity.getSubType() == null) {
                    dataType = VIEW_TYPE_HQ_IMAGE;
                } else {
                    switch (imageEntity.getSubType()) {
                        case "HQIMAGE":
                            dataType = VIEW_TYPE_HQ_IMAGE;
                            break;
                        case "DIAGRAM":
                            dataType = VIEW_TYPE_DIAGRAM;
                            break;
                        default:
                            dataType = VIEW_TYPE_IMAGE;
                    }
                }
                break;
            default:
                dataType = VIEW_TYPE_IMAGE;
        }
        return dataType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        mParent = parent;

        switch (viewType) {
            case VIEW_TYPE_VIDEO:
                holder = createVideoViewHolder(parent);
                break;
            case VIEW_TYPE_IMAGE:
            case VIEW_TYPE_HQ_IMAGE:
                holder = createImageViewHolder(parent);
                break;
            case VIEW_TYPE_DIAGRAM:
                holder = createImageViewHolder(parent);
                break;
            case VIEW_TYPE_TEXT:
                holder = createTextViewHolder(parent);
                break;
            case VIEW_TYPE_AUDIO:
                holder = createAudioViewHolder(parent);
                break;
            case VIEW_TYPE_DOCUMENT:
                holder = createDocumentViewHolder(parent);
                break;
            default: break;

        }
        // Reached for a view type outside the switch or when a factory returns null; failing here
        // stops a null holder from reaching RecyclerView.
        if (holder == null) {
            throw new IllegalArgumentException("onCreateViewHolder Unsupported type in adapter! Type: " + viewType);
        }
        return holder;
    }

    /**
     * Default does nothing; subclasses may override it.
     */
    protected void showOrHideLayersIcon(View layerView, boolean isVisibility) {
           /* optional */
    }

    /**
     * Declared as ChatViewHolder, but onBindViewHolder casts the video, image, audio and document
     * holders to ChatVideoViewHolder, ChatImageViewHolder, KnowledgeDetailsAudioViewHolder and
     * KnowledgeDetailsDocumentViewHolder. Implementations must return those classes or binding
     * throws ClassCastException.
     */
    protected abstract ChatViewHolder createTextViewHolder(ViewGroup parent);

    protected abstract ChatViewHolder createImageViewHolder(ViewGroup parent);

    protected abstract ChatViewHolder createVideoViewHolder(ViewGroup parent);

    protected abstract ChatViewHolder createAudioViewHolder(ViewGroup parent);

    protected abstract ChatViewHolder createDocumentViewHolder(ViewGroup parent);

    @Override
    public long getItemId(int position) {
        // Returns -1 when no item exists at the position; otherwise it returns the entity's item
        // id.
        return getItemAt(position) == null ? -1 : getItemAt(position).getItemId();
    }

    /**
     * Looks at the view and, only if that has no tag, at its direct parent. A tap on the tagged
     * image container therefore returns the bound position, and a non-Integer tag gives null.
     */
    public Integer getItemIdxFromView(View v) {
        Object tag = v.getTag();

        // a view inside an item may have no tag of its own, so fall back to its parent's tag
        if (tag == null) {
            View parent = (View) v.getParent();
            tag = parent.getTag();
        }
        // only Integer tags hold item positions
        return tag instanceof Integer ? (Integer) tag : null;
    }

    // forward the clicked item to the listener
    protected void onItemButtonClick(View v, KnowledgeBaseEntityDB item) {
        // A null item is ignored, so the listener never receives null.
        if (item == null) return;

        Integer id = item.getItemId();
        // The switch has only a default branch, so every view id is forwarded the same way, with
        // the item and its id. Subclasses can override this to branch on the button id.
        switch (v.getId()) {
            default:
                mOnItemClickListener.onItemClick(item, id);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The index is the position stored at bind time. getItemAt looks up whatever item is at
        // that position now.
        Integer idx = getItemIdxFromView(v);
        if (idx != null && mOnItemClickListener != null) {

            KnowledgeBaseEntityDB item = getItemAt(idx);
            onItemButtonClick(v, item);
        }
    }

    // set the tag of each item and each button
    protected void setTag(RecyclerView.ViewHolder holder, View view, int position) {
        // The row always gets the tag. The extra view is tagged only when non-null, so
        // getItemIdxFromView finds the position from either one.
        holder.itemView.setTag(position);
        if (view != null)
            view.setTag(position);
    }

    @Override
    public void setData(List<KnowledgeBaseEntityDB> data) {
        // Replaces the whole list: the old items are cleared first, and null data leaves the
        // adapter empty.
        clear();
        if (data != null) {
            addItems(data);
        }
    }

    @Override
    public void filter(String query) {

    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB data, int type, int position) {
        switch (type) {
            case VIEW_TYPE_VIDEO:
                initVideoViewLayout((ChatVideoViewHolder) holder, (KnowledgeVideoEntityDB) data, position);
                break;
            case VIEW_TYPE_IMAGE:
            case VIEW_TYPE_HQ_IMAGE:
            case VIEW_TYPE_DIAGRAM:
                initImageViewLayout((ChatImageViewHolder) holder, (KnowledgeImageEntityDB) data, position);
                break;
            case VIEW_TYPE_TEXT:
                initTextLayout(holder, data, position);
                break;
            case VIEW_TYPE_AUDIO:
                initAudioViewLayout((KnowledgeDetailsAudioViewHolder) holder, (KnowledgeAudioEntityDB) data, position);
                break;
            case VIEW_TYPE_DOCUMENT:
                initDocumentViewLayout((KnowledgeDetailsDocumentViewHolder) holder, (KnowledgeDocumentEntityDB) data, position);
                break;
            default:
                break;
        }

        // Selected positions get the blue-grey colour. The else branch resets to transparent
        // because recycled holders would otherwise keep a previous row's selection colour.
        if (getSelectedItemPositions().contains(position)) { //check item backgroundColor based on select(true/false) Item
            holder.itemView.setBackgroundColor(ResourcesManager.getColor(R.color.material_blue_grey_800));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Queried when a row is tapped, not when it is bound, so a mode change takes effect on the
     * next tap without rebinding.
     */
    protected abstract boolean isInSelectionMode();

    /* fills the layout of the itemView with the required values (text item) */
    protected abstract void initTextLayout(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB data, int position);

    private void initImageViewLayout(final ChatImageViewHolder viewHolder, final KnowledgeImageEntityDB data, int position) {
        // In selection mode the subtype is mapped to a message type and passed to onItemSelection.
        // Otherwise the tap goes through onClick and its position tag.
        final View.OnClickListener chatImageViewClicked = view -> {
            if (isInSelectionMode()) {
                String subType = data.getSubType();
                // a missing subtype is treated as an HQ image
                if (TextUtils.isEmpty(subType)) {
                    subType = "HQIMAGE";
                }

                AbsChatMessage.MessageType messageType;
                // "IMAGE" maps to Image and "DIAGRAM" to Diagram. "HQIMAGE" and any other subtype
                // map to HQImage; for example "MAP" gives HQImage.
                switch (subType) {
                    case "DIAGRAM":
                        messageType = AbsChatMessage.MessageType.Diagram;
                        break;
                    case "IMAGE":
                        messageType = AbsChatMessage.MessageType.Image;
                        break;
                    case "HQIMAGE":
                        messageType = AbsChatMessage.MessageType.HQImage;
                        break;
                    default:
                        messageType = AbsChatMessage.MessageType.HQImage;
                        break;
                }
                onItemSelection(viewHolder, viewHolder.itemView, messageType);
            } else {
                onClick(view);
            }
        };

        // The same listener goes on the row and the image container, so a tap on either acts the
        // same way.
        viewHolder.itemView.setOnClickListener(chatImageViewClicked);
        viewHolder.baseImageViewHolder.imageContainer.setOnClickListener(chatImageViewClicked);

        // always save the tag - it is read back in onClick
        setTag(viewHolder, viewHolder.baseImageViewHolder.imageContainer, position);

        // The URI is built from the entity's view URI and its offline flag. The container is made
        // visible before the empty-URI check, so that check skips only the content below it.
        String uri = IntentUtil.prepareUri(data.getUriForView(), data.isAvailableOffline()).toString();
        viewHolder.baseImageViewHolder.imageContainer.setVisibility(View.VISIBLE);

        // With an empty URI, binding stops after the listeners, tags and container visibility are
        // set.
        if (TextUtils.isEmpty(uri)) return;

        String description = data.getDescription();
        if (!TextUtils.isEmpty(description)) {
            viewHolder.baseImageViewHolder.imageDescription.setVisibility(View.VISIBLE);
            // Unlike the video and audio text, the image description goes through the
            // search-highlight path, which also receives the position.
            initTextViewAndApplySearchHighlight(viewHolder.baseImageViewHolder.imageDescription, position, description, true);
        } else {
            viewHolder.baseImageViewHolder.imageDescription.setVisibility(View.GONE);
        }

        // A result of 0 means no watermark drawable, so the watermark view is hidden. Null checks
        // allow layouts that lack the watermark or layers view.
        int imageTypeWatermarkImage = KnowledgeUtil.getImageTypeWatermarkImage(data);
        if (viewHolder.waterMarkImage != null) {
            if (imageTypeWatermarkImage != 0) {
                viewHolder.waterMarkImage.setVisibility(View.VISIBLE);
                viewHolder.waterMarkImage.setImageResource(imageTypeWatermarkImage);
            } else {
                viewHolder.waterMarkImage.setVisibility(View.GONE);
            }
        }
        if (viewHolder.layerIcon != null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout when there are no
            // layers.
            viewHolder.layerIcon.setVisibility(KnowledgeUtil.isKnowledgeImageEntityDBHasLayers(data) ? View.VISIBLE : View.INVISIBLE);
        }

        // Passes false for callerIsReport; the helper loads both the image and its annotations
        // overlay.
        displayImageAndAnnotations(data, uri, viewHolder.baseImageViewHolder.image, viewHolder.baseImageViewHolder.annotationsImage, false, viewHolder.baseImageViewHolder.placeholder);
    }

    private void displayImageAndAnnotations(KnowledgeImageEntityDB imageEntityDB, String uri, ImageView imageTargetView, ImageView annotationsImageTargetView, boolean callerIsReport, View placeholder) {
        // Thin wrapper that forwards all arguments unchanged to PreviewHelper.
        PreviewHelper.displayImageAndAnnotations(imageEntityDB, uri, imageTargetView, annotationsImageTargetView, callerIsReport, placeholder);
    }

    /**
     * Uses the same tap routing as images but always reports MessageType.Video to onItemSelection.
     */
    private void initVideoViewLayout(ChatVideoViewHolder viewHolder, KnowledgeVideoEntityDB data, int position) {
        final View.OnClickListener chatVideoViewClick = view -> {
            if (isInSelectionMode()) {
                onItemSelection(viewHolder, viewHolder.itemView, AbsChatMessage.MessageType.Video);
            } else {
                onClick(view);
            }
        };

        viewHolder.itemView.setOnClickListener(chatVideoViewClick);
        viewHolder.baseVideoViewHolder.imageContainer.setOnClickListener(chatVideoViewClick);

        setTag(viewHolder, viewHolder.baseVideoViewHolder.imageContainer, position);

        String thumbnail = data.getThumbnail();

        viewHolder.baseVideoViewHolder.imageContainer.setVisibility(View.VISIBLE);
        // The image is cleared and hidden and the placeholder shown before the preview loads, so a
        // recycled holder does not show the previous item's frame.
        viewHolder.baseVideoViewHolder.image.setImageResource(android.R.color.transparent);
        viewHolder.baseVideoViewHolder.placeholder.setVisibility(View.VISIBLE);

        String description = data.getDescription();
        if (!TextUtils.isEmpty(description)) {
            viewHolder.baseVideoViewHolder.videoDescription.setVisibility(View.VISIBLE);
            // The description is wrapped in a SpannableString and passed to the shared marking
            // helper, not the search highlight used for images.
            SpannableString formattedText = new SpannableString(description);
            com.talsatra.common.utils.TextUtils.initTextAndApplyMarking(viewHolder.baseVideoViewHolder.videoDescription, formattedText);
        } else {
            viewHolder.baseVideoViewHolder.videoDescription.setVisibility(View.GONE);
        }

        viewHolder.baseVideoViewHolder.image.setVisibility(View.INVISIBLE);

        // Receives both the thumbnail and the view URI, along with the image, placeholder and
        // debug size view.
        PreviewHelper.displayVideoPreview(thumbnail, data.getUriForView(), viewHolder.baseVideoViewHolder.image, viewHolder.baseVideoViewHolder.placeholder, viewHolder.baseVideoViewHolder.videoSizeDebugTv);
    }

    /**
     * Same routing as the video case with MessageType.AUDIO. The container gets the position tag,
     * then the texts are filled.
     */
    private void initAudioViewLayout(KnowledgeDetailsAudioViewHolder viewHolder, KnowledgeAudioEntityDB data, int position) {
        final View.OnClickListener chatAudioViewClick = view -> {
            if (isInSelectionMode()) {
                onItemSelection(viewHolder, viewHolder.itemView, AbsChatMessage.MessageType.AUDIO);
            } else {
                onClick(view);
            }
        };

        viewHolder.itemView.setOnClickListener(chatAudioViewClick);
        viewHolder.mImageContainer.setOnClickListener(chatAudioViewClick);

        setTag(viewHolder, viewHolder.mImageContainer, position);
        initAudioChatMessageLayout(data, viewHolder);
    }

    /**
     * The name goes through the marking helper and the description is set as plain text. A blank
     * value hides its view, and mDescription may be missing from the layout.
     */
    protected void initAudioChatMessageLayout(KnowledgeAudioEntityDB messageViewObject, KnowledgeDetailsAudioViewHolder audioViewHolder) {
        audioViewHolder.mImageContainer.setVisibility(View.VISIBLE);
        audioViewHolder.mPlaceholder.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(messageViewObject.getName())) {
            audioViewHolder.mAudioName.setVisibility(View.VISIBLE);
            SpannableString formattedText = new SpannableString(messageViewObject.getName());
            com.talsatra.common.utils.TextUtils.initTextAndApplyMarking(audioViewHolder.mAudioName, formattedText);
        } else {
            audioViewHolder.mAudioName.setVisibility(View.GONE);
        }
        if (audioViewHolder.mDescription != null) {
            if (!TextUtils.isEmpty(messageViewObject.getDescription())) {
                audioViewHolder.mDescription.setVisibility(View.VISIBLE);
                audioViewHolder.mDescription.setText(messageViewObject.getDescription());
            } else {
                audioViewHolder.mDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The icon is set after the texts and depends only on the document's subtype.
     */
    private void initDocumentViewLayout(KnowledgeDetailsDocumentViewHolder viewHolder, KnowledgeDocumentEntityDB data, int position) {
        final View.OnClickListener chatDocumentViewClick = view -> {
            if (isInSelectionMode()) {
                onItemSelection(viewHolder, viewHolder.itemView, AbsChatMessage.MessageType.DOCUMENT);
            } else {
                onClick(view);
            }
        };

        viewHolder.itemView.setOnClickListener(chatDocumentViewClick);
        viewHolder.mImageContainer.setOnClickListener(chatDocumentViewClick);

        setTag(viewHolder, viewHolder.mImageContainer, position);
        initDocumentChatMessageLayout(data, viewHolder);
        viewHolder.mPlaceholder.setImageResource(getDocumentPlaceHolderIcon(data));
    }

    /**
     * Unlike the audio name, the document name is set as plain text without marking. Blank names
     * and descriptions hide their views.
     */
    protected void initDocumentChatMessageLayout(KnowledgeDocumentEntityDB messageViewObject, KnowledgeDetailsDocumentViewHolder documentViewHolder) {
        documentViewHolder.mImageContainer.setVisibility(View.VISIBLE);
        documentViewHolder.mPlaceholder.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(messageViewObject.getName())) {
            documentViewHolder.mDocumentName.setVisibility(View.VISIBLE);
            documentViewHolder.mDocumentName.setText(messageViewObject.getName());
        } else {
            documentViewHolder.mDocumentName.setVisibility(View.GONE);
        }
        if (documentViewHolder.mDescription != null) {
            if (!TextUtils.isEmpty(messageViewObject.getDescription())) {
                documentViewHolder.mDescription.setVisibility(View.VISIBLE);
                documentViewHolder.mDescription.setText(messageViewObject.getDescription());
            } else {
                documentViewHolder.mDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null subtype logs an error naming the item id and returns the unknown icon. For example
     * "PDF" gives ic_pdf, while an unlisted value such as "ZIP" gives ic_unknown without logging.
     */
    protected int getDocumentPlaceHolderIcon(KnowledgeDocumentEntityDB docEntity) {

        String value = docEntity.getSubType();
        if (value == null) {
            Log.e(LOG_TAG, "KnowledgeDocumentEntityDB with id " + docEntity.getItemId() + " has no subtype value");
            return R.drawable.ic_unknown;
        }

        switch (value) {
            case "POWER_POINT":
                return R.drawable.ic_powerpoint;
            case "EXCEL":
                return R.drawable.ic_excel;
            case "PDF":
                return R.drawable.ic_pdf;
            case "WORD":
                return R.drawable.ic_word;
            case "TEXT":
                return R.drawable.ic_text;
            default:
                return R.drawable.ic_unknown;
        }
    }

    /* Handles selecting an item while in selection mode */
    protected abstract void onItemSelection(ChatViewHolder viewHolder, View itemView, AbsChatMessage.MessageType mediaType);

}
