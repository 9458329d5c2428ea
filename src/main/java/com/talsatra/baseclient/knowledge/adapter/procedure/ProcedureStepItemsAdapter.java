/*
 * Adapts one procedure step's items into a RecyclerView list, placing a header row built from the
 * step itself before the base adapter's items and an empty footer row after them. Position
 * translation is the key rule: getItemCount, getItemId, getItemViewType and onBindViewHolder
 * account for the one-row header shift, and getItemAt subtracts it before reaching the base list.
 * Search hits are shifted forward by the same amount. Procedure actions get their own inactive row
 * type. Text items render in a WebView whose content height is measured by injected JavaScript
 * calling resize, cached per position in mWebViewHeights and applied on later binds. Links tapped
 * inside those WebViews open through an ACTION_VIEW intent instead of loading in place.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.adapters.viewholders.ChatImageViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ChatVideoViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ChatViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ChatWebViewHolder;
import com.talsatra.baseclient.adapters.viewholders.ProcedureStepHeaderViewHolder;
import com.talsatra.baseclient.knowledge.adapter.AbsKnowledgeDetailedAdapter;
import com.talsatra.baseclient.knowledge.adapter.view_holders.KnowledgeDetailsAudioViewHolder;
import com.talsatra.baseclient.knowledge.adapter.view_holders.KnowledgeDetailsDocumentViewHolder;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProcedureStepItemsAdapter extends AbsKnowledgeDetailedAdapter {

    private static final String LOG_TAG = "ProcedureStepItemsAdapter";

    /**
     * Pixels added to every measured WebView height in resize, after the CSS height has been
     * scaled by display density.
     */
    private static final int VIEW_HEIGHT_FIX = 20;

    /**
     * Extra row types handled before the base adapter's types; getItemId also returns the header
     * and footer values as those rows' stable ids.
     */
    private static final int TYPE_FOOTER = 1001;
    private static final int TYPE_PROCEDURE_ACTION = 888;
    private static final int TYPE_HEADER = 1002;

    /**
     * The step whose name, title and description fill the header, and whose display index numbers
     * every action row.
     */
    private KnowledgeProcedureStepEntityDB mStep;

    public ProcedureStepItemsAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> onClickListener, KnowledgeProcedureStepEntityDB step) {
        super(onClickListener);
        mStep = step;
    }

    /**
     * Measured WebView heights in pixels, keyed by adapter position including the header shift.
     * Access is synchronized because resize is invoked from WebView's JavaScript bridge thread,
     * not the UI thread.
     */
    protected final HashMap<Integer, Integer> mWebViewHeights = new HashMap<>();

    @Override
    public int getItemCount() {
        // An empty base list yields no rows at all, so no header or footer. Otherwise header and
        // footer are added: 3 items give 5 rows with the header, or 4 without it.
        return super.getItemCount() == 0 ? 0 : super.getItemCount() + (isHeaderEnabled() ? 2 : 1);
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderEnabled() && position == 0) {
            return TYPE_HEADER;
        }
        // The footer sits right after the last item; with a header and 3 items, that is position
        // 4.
        if (position == super.getItemCount() + getItemPositionShiftDueToHeader()) {
            return TYPE_FOOTER;
        }
        KnowledgeBaseEntityDB item = getItemAt(position);
        // Real rows reuse the entity's id; -1 covers a null item from the base adapter.
        return item == null ? -1 : item.getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderEnabled() && position == 0) {
            return TYPE_HEADER;
        }
        if (position == super.getItemCount() + getItemPositionShiftDueToHeader()) {
            return TYPE_FOOTER;
        }
        // getItemAt removes the header shift before the type is looked up.
        return getItemType(getItemAt(position));
    }

    private int getItemPositionShiftDueToHeader() {
        return isHeaderEnabled() ? 1 : 0;
    }

    @Override
    protected int getItemType(KnowledgeBaseEntityDB item) {
        // Only the "PROCEDURE_ACTION" type string is intercepted here; every other item type is
        // resolved by the base adapter.
        if (item.getType().equals("PROCEDURE_ACTION")) {
            return TYPE_PROCEDURE_ACTION;
        }
        return super.getItemType(item);
    }

    @Override
    public KnowledgeBaseEntityDB getItemAt(int position) {
        // With the header enabled, adapter position 1 maps to base index 0.
        return super.getItemAt(position - getItemPositionShiftDueToHeader());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return createProcedureStepHeaderViewHolder(parent);
        }
        if (viewType == TYPE_FOOTER) {
            return createEmptyFooterHolder(parent);
        }
        if (viewType == TYPE_PROCEDURE_ACTION) {
            mParent = parent;
            return createProcedureActionViewHolder(parent);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    private ProcedureStepHeaderViewHolder createProcedureStepHeaderViewHolder(ViewGroup parent) {
        View headerContainer = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_header, parent, false);
        ProcedureStepHeaderViewHolder holder = new ProcedureStepHeaderViewHolder(headerContainer);
        // Visibility is decided once, at creation: the separator is hidden when the first real
        // item is an action.
        holder.mSeparator.setVisibility(isFirstItemAction() ? View.INVISIBLE : View.VISIBLE);
        return holder;
    }

    private ChatViewHolder createProcedureActionViewHolder(ViewGroup parent) {
        View headerContainer = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_action_inactive, parent, false);
        return new ProcedureActionInactiveViewHolder(headerContainer);
    }

    @Override
    protected ChatViewHolder createDocumentViewHolder(ViewGroup parent) {
        View photoAttachView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_media, parent, false);
        KnowledgeDetailsDocumentViewHolder holder = new KnowledgeDetailsDocumentViewHolder(photoAttachView);
        // Documents and audio share the media layout and differ only in holder class and default
        // placeholder icon.
        holder.mPlaceholder.setImageResource(R.drawable.ic_unknown_invert);
        return holder;
    }

    @Override
    protected ChatViewHolder createAudioViewHolder(ViewGroup parent) {
        View photoAttachView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_media, parent, false);
        KnowledgeDetailsAudioViewHolder holder = new KnowledgeDetailsAudioViewHolder(photoAttachView);
        holder.mPlaceholder.setImageResource(R.drawable.ic_audio_invert);
        return holder;
    }

    @Override
    protected ChatViewHolder createTextViewHolder(ViewGroup parent) {
        View stepText = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_text, parent, false);
        // Text items use a WebView holder so their descriptions render as HTML.
        return new ChatWebViewHolder(stepText);
    }

    @Override
    protected ChatViewHolder createVideoViewHolder(ViewGroup parent) {
        View audioAttachView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_video, parent, false);
        return new ChatVideoViewHolder(audioAttachView);
    }

    @Override
    protected ChatViewHolder createImageViewHolder(ViewGroup parent) {
        View imageAttachView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step_image, parent, false);
        return new ChatImageViewHolder(imageAttachView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderEnabled() && position == 0) {
            // The header binds with a null item. Footer positions match neither branch and bind
            // nothing.
            onBindViewHolder(holder, null, getItemViewType(position), position);
        } else if (position < super.getItemCount() + getItemPositionShiftDueToHeader()) {
            // Reads mItems directly, so the header shift has to be removed by hand here.
            KnowledgeBaseEntityDB nextItem = mItems.get(position - getItemPositionShiftDueToHeader());
            onBindViewHolder(holder, nextItem, getItemViewType(position), position);
        }
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB item, int itemViewType, int position) {
        if (itemViewType == TYPE_HEADER) {
            initProcedureStepHeaderLayout((ProcedureStepHeaderViewHolder) holder);
        } else if (itemViewType == TYPE_PROCEDURE_ACTION) {
            initProcedureActionLayout((ProcedureActionInactiveViewHolder) holder, (KnowledgeProcedureStepActionEntityDB) item, position);
        } else if (itemViewType != TYPE_FOOTER) {
            super.onBindViewHolder(holder, item, itemViewType, position);
        }
    }

    @Override
    protected void initTextLayout(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB item, int position) {
        // Items whose body is a URL show a placeholder rather than a WebView.
        if (item.isBodyUrl()) {
            initWebViewPlaceholderLayout((ChatWebViewHolder) holder);
        } else {
            initWebViewLayout((ChatWebViewHolder) holder, item, position);
        }
    }

    private void initWebViewPlaceholderLayout(ChatWebViewHolder holder) {
        holder.baseTextViewHolder.message.setVisibility(View.GONE);
        holder.baseTextViewHolder.placeHolderView.setVisibility(View.VISIBLE);
    }

    private void initWebViewLayout(ChatWebViewHolder holder, KnowledgeBaseEntityDB item, int position) {
        String description = item.getDescription();
        holder.baseTextViewHolder.message.setVisibility(View.VISIBLE);
        holder.baseTextViewHolder.placeHolderView.setVisibility(View.GONE);
        WebView webView = holder.baseTextViewHolder.message;
        Integer cachedHeight;
        synchronized (mWebViewHeights) {
            cachedHeight = mWebViewHeights.get(position);
        }
        // A height is already known, so it is fixed directly. No JavaScript bridge is added and no
        // new measurement is made.
        if (cachedHeight != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.height = cachedHeight;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(layoutParams);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openUrl(view, request);
                    // Returning true stops the WebView from navigating itself.
                    return true;
                }
            });
        } else {
            // First bind for this position: wrap content and expose the adapter to page scripts as
            // "Adapter" so the page can report its height through resize.
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            webView.setLayoutParams(layoutParams);
            webView.addJavascriptInterface(ProcedureStepItemsAdapter.this, "Adapter");

            WebViewClient webViewClient = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Once loaded, the page reports its body height in CSS pixels together with
                    // the position captured at bind time.
                    view.loadUrl("javascript:Adapter.resize(" + position + ", document.body.getBoundingClientRect().height)");
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openUrl(view, request);
                    return true;
                }
            };
            webView.setWebViewClient(webViewClient);
        }
        // Empty or null descriptions skip loading text altogether.
        if (!TextUtils.isEmpty(description)) {
            setTextToTextViewLayout(holder.baseTextViewHolder.message, position, description);
        }
        holder.itemView.setOnClickListener((v) -> {
            // isInSelectionMode is always false in this adapter, so a tap always reaches onClick.
            if (!isInSelectionMode()) {
                onClick(v);
            } else {
                onItemSelection(holder, holder.itemView, AbsChatMessage.MessageType.Text);
            }
        });
        setTag(holder, null, position);
    }

    private void openUrl(WebView view, WebResourceRequest request) {
        // NEW_TASK lets the activity start from whatever context the WebView holds.
        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No activity found to open url " + request.getUrl());
        }
    }

    // Called from the page's JavaScript to cache the measured content height for the position
    @JavascriptInterface
    public void resize(int position, float height) {
        synchronized (mWebViewHeights) {
            // The first report for a position wins and later ones are ignored. Example: height 150
            // at density 2.0 gives (int) 300 + 20 = 320 px.
            if (!mWebViewHeights.containsKey(position)) {
                mWebViewHeights.put(position, (int) (height * ResourcesManager.getDisplayMetricsDensity()) + VIEW_HEIGHT_FIX);
            }
        }
    }

    private void initProcedureStepHeaderLayout(ProcedureStepHeaderViewHolder holder) {
        if (TextUtils.isEmpty(mStep.getName())) {
            holder.mName.setVisibility(View.GONE);
        } else {
            holder.mName.setVisibility(View.VISIBLE);
            holder.mName.setText(mStep.getName());
        }
        // The title combines the step's display index with its mandatory flag.
        holder.mTitle.setText(KnowledgeUtil.getStepTitle(holder.mTitle.getContext(), ResourcesManager.getString(R.string.procedure_step_holder, mStep.getOrderIndexForDisplay()), mStep.isMandatory()));
        if (TextUtils.isEmpty(mStep.getDescription())) {
            holder.mDescription.setVisibility(View.GONE);
        } else {
            holder.mDescription.setVisibility(View.VISIBLE);
            holder.mDescription.setText(mStep.getDescription());
        }
    }

    private void initProcedureActionLayout(ProcedureActionInactiveViewHolder holder, KnowledgeProcedureStepActionEntityDB step, int position) {
        Context context = holder.itemView.getContext();
        // The number pairs the step's display index with the action's 1-based index; step 3,
        // action index 0 passes 3 and 1.
        holder.mNumber.setText(context.getString(R.string.procedure_action_list_number, mStep.getOrderIndexForDisplay(), mStep.getActionIndex(step) + 1));
        initTextAndApplySearchHighlight(holder.mTitle, position, step.getName(), true);
        // The adapter itself handles action-row clicks.
        holder.itemView.setOnClickListener(this);
        setTag(holder, null, position);
    }

    protected void setTextToTextViewLayout(WebView textView, int position, String text) {
        initTextAndApplySearchHighlight(textView, position, text, true);
    }

    @Override
    protected int getDocumentPlaceHolderIcon(KnowledgeDocumentEntityDB item) {
        String type = item.getSubType();
        // A null subtype is logged and falls back to the unknown icon.
        if (type == null) {
            Log.e(LOG_TAG, "KnowledgeDocumentEntityDB with id " + item.getItemId() + " has no subtype value");
            return R.drawable.ic_unknown_invert;
        }
        switch (type) {
            case "POWER_POINT":
                return R.drawable.ic_powerpoint_invert;
            case "PDF":
                return R.drawable.ic_pdf_invert;
            case "TEXT":
                return R.drawable.ic_text_invert;
            case "WORD":
                return R.drawable.ic_word_invert;
            case "EXCEL":
                return R.drawable.ic_excel_invert;
            default:
                return R.drawable.ic_unknown_invert;
        }
    }

    public boolean isFirstItemAction() {
        // Calls the base getItemAt with index 0, without the shift, so it checks the first real
        // item; a null result counts as not an action.
        KnowledgeBaseEntityDB firstItem = super.getItemAt(0);
        return firstItem != null && firstItem.getType().equals("PROCEDURE_ACTION");
    }

    /**
     * Selection is disabled here: item selection does nothing, selection mode is always off and no
     * positions are selected.
     */
    @Override
    protected void onItemSelection(ChatViewHolder chatViewHolder, View itemView, AbsChatMessage.MessageType type) {

    }

    @Override
    protected boolean isInSelectionMode() {
        return false;
    }

    @Override
    protected List<Integer> getSelectedItemPositions() {
        return Collections.emptyList();
    }

    @Override
    protected boolean isItemContainsSearchedText(KnowledgeBaseEntityDB item, String searchString) {
        return item.searchText(searchString);
    }

    @Override
    protected void addFoundItemPositionToSearchedPositions(int position) {
        // Adds the header shift so stored search hits match adapter rows rather than base-list
        // indexes.
        super.addFoundItemPositionToSearchedPositions(position + getItemPositionShiftDueToHeader());
    }

    /**
     * Subclasses can return false to drop the header row; every position shift in this adapter
     * follows this value.
     */
    protected boolean isHeaderEnabled() {
        return true;
    }
}
