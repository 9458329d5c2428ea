package com.talsatra.common.views;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds text search to the list: searchAndMarkMessagesWithText marks the positions of the items
 * that contain a text, and the find methods step through them in position order. The search runs
 * again when the data changes. Subclasses show the marks through the init...SearchHighlight
 * methods.
 */
public abstract class SearchableSimpleRecyclerViewListAdapter<ItemType, ViewHolderType extends RecyclerView.ViewHolder>
        extends SimpleRecyclerViewListAdapter<ItemType, ViewHolderType> {

    private static final int SEARCH_HIGHLIGHT_COLOR = Color.YELLOW;

    private final List<Integer> mSearchResultPositions = new ArrayList<>();

    private String mSearchText;

    /**
     * Marks every item containing searchText, case-insensitive. An empty text clears the marks.
     *
     * @return the number of marked items
     */
    public int searchAndMarkMessagesWithText(String searchText) {
        mSearchText = TextUtils.isEmpty(searchText) ? null : searchText.toLowerCase();
        markSearchResults();
        notifyDataSetChanged();
        return mSearchResultPositions.size();
    }

    public void clearSearchMarkedMessages() {
        mSearchText = null;
        mSearchResultPositions.clear();
        notifyDataSetChanged();
    }

    private void markSearchResults() {
        mSearchResultPositions.clear();
        if (mSearchText == null) {
            return;
        }
        for (int position = 0; position < mItems.size(); position++) {
            if (isItemContainsSearchedText(mItems.get(position), mSearchText)) {
                addFoundItemPositionToSearchedPositions(position);
            }
        }
    }

    @Override
    protected void onMainDataSetWasChanged() {
        super.onMainDataSetWasChanged();
        markSearchResults();
    }

    /**
     * Whether item contains lowerCaseText. Chat messages and knowledge items search their own
     * texts; other items never match.
     */
    protected boolean isItemContainsSearchedText(ItemType item, String lowerCaseText) {
        if (item instanceof AbsChatMessage) {
            return ((AbsChatMessage) item).searchText(lowerCaseText);
        }
        if (item instanceof KnowledgeBaseEntityDB) {
            return ((KnowledgeBaseEntityDB) item).searchText(lowerCaseText);
        }
        return false;
    }

    /**
     * Marks a found item; subclasses whose positions differ from the item indexes shift it.
     */
    protected void addFoundItemPositionToSearchedPositions(int position) {
        mSearchResultPositions.add(position);
    }

    public boolean isSearchResult(int position) {
        return mSearchResultPositions.contains(position);
    }

    /**
     * The first marked position after position, or null.
     */
    public Integer findNextSearchResultPosition(int position) {
        for (Integer resultPosition : mSearchResultPositions) {
            if (resultPosition > position) {
                return resultPosition;
            }
        }
        return null;
    }

    /**
     * The last marked position before position, or null.
     */
    public Integer findPrevSearchResultPosition(int position) {
        for (int i = mSearchResultPositions.size() - 1; i >= 0; i--) {
            if (mSearchResultPositions.get(i) < position) {
                return mSearchResultPositions.get(i);
            }
        }
        return null;
    }

    public Integer findFirstSearchResult() {
        return mSearchResultPositions.isEmpty() ? null : mSearchResultPositions.get(0);
    }

    public Integer findLastSearchResult() {
        return mSearchResultPositions.isEmpty() ? null : mSearchResultPositions.get(mSearchResultPositions.size() - 1);
    }

    /**
     * The index of a marked position among the marks (0 for the first), or -1.
     */
    public int getSearchResultIndex(int position) {
        return mSearchResultPositions.indexOf(position);
    }

    public boolean hasNextSearchResult(int fromPosition) {
        return findNextSearchResultPosition(fromPosition) != null;
    }

    public boolean hasPrevSearchResult(int fromPosition) {
        return findPrevSearchResultPosition(fromPosition) != null;
    }

    /**
     * Shows text; when highlight is set and position is marked, the occurrences of the search text
     * get a background colour.
     */
    protected void initTextViewAndApplySearchHighlight(TextView textView, int position, String text, boolean highlight) {
        if (text == null || !highlight || !isSearchResult(position)) {
            textView.setText(text);
            return;
        }
        Spannable spannable = new SpannableString(text);
        Matcher matcher = getSearchPattern().matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new BackgroundColorSpan(SEARCH_HIGHLIGHT_COLOR), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }

    protected void initTextAndApplySearchHighlight(TextView textView, int position, String text, boolean highlight) {
        initTextViewAndApplySearchHighlight(textView, position, text, highlight);
    }

    /**
     * Shows html; when highlight is set and position is marked, the occurrences of the search text
     * outside tags are marked.
     */
    protected void initTextAndApplySearchHighlight(WebView webView, int position, String html, boolean highlight) {
        String shown = html == null ? "" : html;
        if (highlight && isSearchResult(position)) {
            StringBuffer marked = new StringBuffer();
            // Text between tags only: a match must not be followed by '>' before the next '<'.
            Matcher matcher = Pattern.compile(getSearchPattern().pattern() + "(?![^<]*>)",
                    Pattern.CASE_INSENSITIVE).matcher(shown);
            while (matcher.find()) {
                matcher.appendReplacement(marked, "<mark>" + Matcher.quoteReplacement(matcher.group()) + "</mark>");
            }
            matcher.appendTail(marked);
            shown = marked.toString();
        }
        webView.loadDataWithBaseURL(null, shown, "text/html", "UTF-8", null);
    }

    private Pattern getSearchPattern() {
        return Pattern.compile(Pattern.quote(mSearchText), Pattern.CASE_INSENSITIVE);
    }
}
