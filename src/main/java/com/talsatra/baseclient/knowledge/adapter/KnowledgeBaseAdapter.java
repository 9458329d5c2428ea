/*
 * Adapter base for lists of knowledge-base entities: it binds each row's title and favorites
 * checkbox and sends checkbox toggles and clicks to a KnowledgeActionClickListener. Each handler
 * finds its item by reading back the Integer position tag that setTag put on the row's views.
 * setData fills both the displayed list and mItemsCopy, the full unfiltered copy. filter rebuilds
 * the displayed list from that copy, so it only sees data that arrived through setData. Subclasses
 * supply the concrete ViewHolder and layout.
 */
package com.talsatra.baseclient.knowledge.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.views.ChatItemProgressView;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TintUtils;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.views.SimpleRecyclerViewListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class KnowledgeBaseAdapter<T extends KnowledgeBaseEntityDB, ViewHolderType extends KnowledgeBaseAdapter.ViewHolder> extends SimpleRecyclerViewListAdapter<T, ViewHolderType>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ILoaderAdapter<T> {

    private static final String TAG = "KnowledgeBaseAdapter";
    /**
     * May be null: onCheckedChanged and onClick test it before use, and onItemButtonClick and
     * onItemSelected are reached from onClick only after that test.
     */
    protected final KnowledgeActionClickListener<T> mOnItemClickListener;

    private static final int THOUSAND = 1000;
    private static final int MILLION = THOUSAND * THOUSAND;

    /**
     * Full item list as last given to setData; filter reads from here and writes the visible
     * subset into the superclass's mItems.
     */
    private final List<T> mItemsCopy = new ArrayList<>();

    public KnowledgeBaseAdapter(KnowledgeActionClickListener<T> onItemClickListener) {
        super();
        mOnItemClickListener = onItemClickListener;
        // Stable ids come from getItemId below, which is each item's own id.
        setHasStableIds(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Integer idx = getItemIdxFromView(compoundButton);
        T item = getItemAt(idx);

        if (null != mOnItemClickListener && null != item) {
            Integer itemId = item.getItemId();

            if (itemId < 0) {
                // Items with a negative id take no action; undo the toggle
                ViewUtils.setCheckedSilently(compoundButton, this, !isChecked);
                return;
            }

            // Only the like and favorites checkbox ids are dispatched; any other checkbox that
            // shares this listener is ignored.
            int id = compoundButton.getId();
            if (id == R.id.knowledge_item_like_cb) {
                mOnItemClickListener.onItemLikeClick(item, isChecked, itemId);
            } else if (id == R.id.knowledge_item_favorites_cb) {
                mOnItemClickListener.onItemFavoritesClick(item, isChecked, itemId);
            }

        }
    }

    /**
     * Any clicked view other than the more-info button, such as the main container, counts as
     * selecting the whole item.
     */
    protected void onItemButtonClick(final View v, final Integer idx, T item) {

        Integer itemId = item.getItemId();

        if (v.getId() == R.id.knowledge_item_more_info) {
            mOnItemClickListener.onItemMoreInfoClick(item, itemId, idx);
        } else {
            onItemSelected(item, itemId);
        }
    }

    /**
     * Override point, so a subclass can change what a plain selection does without touching the
     * click routing.
     */
    protected void onItemSelected(T item, Integer itemId) {
        mOnItemClickListener.onItemClick(item, itemId);
    }


    @Override
    protected void onBindViewHolder(ViewHolderType holder, T item, int position, int globalId) {
        holder.titleTv.setText(item.getName());
        // globalId becomes the tag that getItemIdxFromView reads back and passes to getItemAt, so
        // it must be an index valid for getItemAt.
        setTag(holder, globalId);
        // Detach the listener before setChecked; otherwise binding a recycled holder would fire
        // onCheckedChanged and report a favorites toggle the user never made.
        holder.favoritesCheckBox.setOnCheckedChangeListener(null);
        holder.favoritesCheckBox.setChecked(item.isMyFavorite());
        holder.favoritesCheckBox.setOnCheckedChangeListener(this);

    }

    /**
     * The row, the checkbox and the more-info button all get the same tag, so any of them resolves
     * to the same item; more-info is optional in the layout.
     */
    protected void setTag(ViewHolderType holder, int idx) {
        holder.itemView.setTag(idx);
        holder.favoritesCheckBox.setTag(idx);
        if (null != holder.moreInfoButton) {
            holder.moreInfoButton.setTag(idx);
        }
    }

    /**
     * Integer division truncates rather than rounds: 999 gives "999", 1500 gives "1K", 999999
     * gives "999K", and 2500000 gives "2M".
     */
    public static String getShortCountString(int c) {
        String cs;
        if (c < THOUSAND) {
            cs = String.valueOf(c);
        } else if (c < MILLION) {
            cs = c / THOUSAND + "K";
        } else {
            cs = c / MILLION + "M";
        }
        return cs;
    }


    @Override
    protected int getItemType(T item) {
        // Every row uses the same view type.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        T item = getItemAt(position);
        // -1 stands in for a position with no item.
        return item != null ? item.getItemId() : -1;
    }

    /**
     * The one-argument constructor leaves every field null, so a subclass using it must assign at
     * least favoritesCheckBox and titleTv itself, because onBindViewHolder and setTag use them
     * without null checks.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox favoritesCheckBox;
        protected View moreInfoButton;
        protected TextView titleTv, subtitle;
        protected ChatItemProgressView progressBar;
        protected View mainViewContainer;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public ViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            favoritesCheckBox = itemView.findViewById(R.id.knowledge_item_favorites_cb);
            favoritesCheckBox.setButtonDrawable(R.drawable.favorite_button_selector);
            moreInfoButton = itemView.findViewById(R.id.knowledge_item_more_info);
            titleTv = itemView.findViewById(R.id.knowledge_item_title_tv);
            subtitle = itemView.findViewById(R.id.knowledge_view_item_subtitle);
            progressBar = itemView.findViewById(R.id.upload_progress_bar);
            mainViewContainer = itemView.findViewById(R.id.knowledge_view_item_main_lyt);

            // The main container and the more-info button are both optional and share one
            // listener; onItemButtonClick tells them apart by view id.
            if (null != mainViewContainer) {
                mainViewContainer.setOnClickListener(clickListener);
            }

            if (null != moreInfoButton) {
                ImageView iv = itemView.findViewById(R.id.knowledge_item_more_info_iv);
                TintUtils.tintImageView(iv, R.color.folder_item_tint_selector);
                moreInfoButton.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public void setData(List<T> list) {
        // A null list empties both the displayed list and the copy; otherwise both end up holding
        // the same items.
        clear();
        if (list != null) {
            addItems(list);
            mItemsCopy.clear();
            mItemsCopy.addAll(list);
        } else {
            mItemsCopy.clear();
        }
    }

    /**
     * Looks at the view's own tag first, then at its parent's, for child views inside a tagged
     * container. Returns null when neither tag is an Integer; the parent is assumed to be a View.
     */
    public Integer getItemIdxFromView(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            // fall back to the parent's tag
            tag = ((View) v.getParent()).getTag();
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        Integer idx = getItemIdxFromView(view);
        if (idx != null && mOnItemClickListener != null) {
            // look the item up again by its current index
            T newItem = getItemAt(idx);
            if (newItem != null) {
                onItemButtonClick(view, idx, newItem);
            } else {
                // The index can point past the current data, for instance after the list changed;
                // such clicks are logged and dropped.
                Log.e(TAG, "onClick(" + view + "), idx = " + idx + ", item = null, ignoring click!");
            }
        }
    }

    @Override
    public void filter(String filterText) {
        // Queries shorter than three characters, empty ones included, restore the full copy: "ab"
        // shows everything. Longer queries match case-insensitively against the name, then the
        // description, then custom fields, then isFilteredAsChildParent. The else-if chain adds
        // each item at most once.
        mItems.clear();
        if (!TextUtils.isEmpty(filterText) && filterText.length() >= 3) {
            filterText = filterText.toLowerCase();
            for (T item : mItemsCopy) {
                String description = item.getDescription();
                String name = item.getName();
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(filterText)) {
                    mItems.add(item);
                } else if (!TextUtils.isEmpty(description) && description.toLowerCase().contains(filterText)) {
                    mItems.add(item);
                } else if (item instanceof CustomFieldsHolder && itemContainsValueInCustomFields((CustomFieldsHolder) item, filterText)) {
                    mItems.add(item);
                } else if (item.isFilteredAsChildParent()) {
                    mItems.add(item);
                }
            }

        } else {
            mItems.addAll(mItemsCopy);
        }
        // The whole visible list is replaced, so a full refresh is issued instead of per-item
        // notifications.
        notifyDataSetChanged();
    }

    /**
     * Checks only ASSET fields, comparing the filter against each asset's name and address; true
     * on the first match.
     */
    private boolean itemContainsAssetInCustomFields(CustomFieldsHolder item, String filterText) {
        if (null != item.getFields()) {
            for (BaseField f : item.getFields()) {
                if (f.getType().equals("ASSET")) {
                    if (isKnowledgeAssetContainsValue((KnowledgeAsset) f.getValue(), filterText)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * TEXT and LIST fields match when any non-null value contains the filter case-insensitively.
     * ASSET fields match through the asset's name or address. Other field types are skipped, and
     * the first match returns true.
     */
    private boolean itemContainsValueInCustomFields(CustomFieldsHolder item, String filterText) {
        if (null != item.getFields()) {
            for (BaseField f : item.getFields()) {
                if (f.getType().equals("TEXT") || f.getType().equals("LIST")) {
                    String[] value = f.getFieldValues();
                    if (value != null) {
                        for (String valueStr : value) {
                            if (valueStr != null) {
                                if (valueStr.toLowerCase().contains(filterText.toLowerCase())) {
                                    return true;
                                }
                            }
                        }
                    }
                } else if (f.getType().equals("ASSET")) {
                    if (isKnowledgeAssetContainsValue((KnowledgeAsset) f.getValue(), filterText)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null asset never matches; otherwise a match needs either the name or the address to
     * contain the filter, both lowercased.
     */
    private boolean isKnowledgeAssetContainsValue(KnowledgeAsset knowledgeAsset, String filterText) {
        boolean result = false;
        if (knowledgeAsset != null && ((knowledgeAsset.getName() != null && knowledgeAsset.getName().toLowerCase().contains(filterText.toLowerCase())) ||
                (knowledgeAsset.getAddress() != null && knowledgeAsset.getAddress().toLowerCase().contains(filterText.toLowerCase())))) {
            result = true;
        }
        return result;
    }

}
