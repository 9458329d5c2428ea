/*
 * Wraps a MaterialSearchView with up and down arrow buttons and an "n/m" counter for stepping
 * through search matches. The view forwards shown and closed events to its registered listeners,
 * and arrow presses to a single ISearchManager that decides what to do with them. The static
 * helpers in ISearchManager hold the shared navigation logic. searchText marks matches and sets
 * the count, the press helpers find the next or previous match from a start position, and
 * goToSearchResultPosition records that match, updates the counter and scrolls to it. The counter
 * state (current index and count) decides which arrows are visible.
 */
package com.talsatra.baseclient.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.chat.interfaces.IChatSearchContainer;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.views.SearchableAdapterContainerHelper.ISearchableAdapterContainerHelperProvider;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.HashSet;
import java.util.Set;

public class CustomMaterialSearchView extends FrameLayout implements MaterialSearchView.SearchViewListener,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Parent of both arrows and the counter. It is hidden with GONE while the search is closed and
     * shown again by showSearch.
     */
    private final View mButtonsContainer;
    private final View mSearchDownButton;
    private final View mSearchUpButton;
    private final TextView mSearchIndexText;
    private final MaterialSearchView mSearchView;
    /**
     * Extra listeners notified after this view handles shown and closed events. Because it is a
     * HashSet, a listener added twice is notified once, and the notification order is not fixed.
     */
    private final Set<MaterialSearchView.SearchViewListener> mSearchViewListeners = new HashSet<>();

    /**
     * Receives arrow presses. While it is null, clicks are ignored and long clicks are not
     * consumed.
     */
    private CustomMaterialSearchView.ISearchManager mSearchManager;

    /**
     * Number of matches from the latest search. Together with the 0-based mCurrentSearchResult, it
     * sets the counter text and the arrow visibility.
     */
    private int mMaxSearchResult;
    private int mCurrentSearchResult;

    public CustomMaterialSearchView(Context context) {
        this(context, null);
    }

    public CustomMaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as the parent attaches the layout's children, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.custom_material_search_view, this);
        mSearchView = findViewById(R.id.search_view_layout);
        mButtonsContainer = findViewById(R.id.buttons_container);
        mSearchDownButton = findViewById(R.id.search_down);
        mSearchUpButton = findViewById(R.id.search_up);
        mSearchIndexText = findViewById(R.id.search_index);

        // The inner search view reports open and close to this class, which then passes them on to
        // mSearchViewListeners.
        mSearchView.setOnSearchViewListener(this);
        mSearchDownButton.setOnClickListener(this);
        mSearchUpButton.setOnClickListener(this);
        mSearchDownButton.setOnLongClickListener(this);
        mSearchUpButton.setOnLongClickListener(this);

        // Navigation starts hidden and stays that way until a search is shown and its results are
        // known.
        setButtonsVisible(false);
        setSearchDownButtonEnabled(false);
        setSearchUpButtonEnabled(false);

        mSearchView.setCloseIcon(null);
    }

    @Override
    public void onClick(View view) {
        if (mSearchManager == null) {
            return;
        }

        int id = view.getId();
        // Both arrows share this listener, so the view id picks the manager callback; any other id
        // is ignored.
        if (id == R.id.search_down) {
            mSearchManager.onSearchDownButtonPressed();
        } else if (id == R.id.search_up) {
            mSearchManager.onSearchUpButtonPressed();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (mSearchManager == null) {
            return false;
        }

        int id = view.getId();
        if (id == R.id.search_down) {
            mSearchManager.onSearchDownButtonLongPressed();
        } else if (id == R.id.search_up) {
            mSearchManager.onSearchUpButtonLongPressed();
        }

        // Returning true consumes the long press, so a regular click does not also fire after it.
        return true;
    }

    public void setOnQueryTextListener(MaterialSearchView.OnQueryTextListener onQueryTextListener) {
        mSearchView.setOnQueryTextListener(onQueryTextListener);
    }

    public void setSearchManager(CustomMaterialSearchView.ISearchManager searchManager) {
        this.mSearchManager = searchManager;
    }

    @Override
    public void onSearchViewShown() {
        // Focus moves to the search field before the listeners hear that the search was shown.
        mSearchView.requestFocus();
        for (MaterialSearchView.SearchViewListener listener : mSearchViewListeners) {
            listener.onSearchViewShown();
        }
    }

    @Override
    public void onSearchViewClosed() {
        // Hides the arrows and the counter on close; showSearch makes them visible again.
        setButtonsVisible(false);
        for (MaterialSearchView.SearchViewListener listener : mSearchViewListeners) {
            listener.onSearchViewClosed();
        }
    }

    private void setButtonsVisible(boolean visible) {
        mButtonsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void addOnSearchViewListener(MaterialSearchView.SearchViewListener listener) {
        this.mSearchViewListeners.add(listener);
    }

    public void removeOnSearchViewListener(MaterialSearchView.SearchViewListener listener) {
        this.mSearchViewListeners.remove(listener);
    }

    public void clearOnSearchViewListener() {
        this.mSearchViewListeners.clear();
    }

    public void setAnimationDuration(int duration) {
        mSearchView.setAnimationDuration(duration);
    }

    public boolean isSearchOpen() {
        return mSearchView.isSearchOpen();
    }

    public void showSearch(boolean animate) {
        mSearchView.showSearch(animate);
        setButtonsVisible(true);
    }

    public void closeSearch() {
        mSearchView.closeSearch();
    }

    /**
     * A new count resets the position to the first match, so 5 matches give current 0 and the
     * counter "1/5". With 0 matches the text becomes "1/0", which searchText then hides through
     * setSearchIndexTextAvailable(false).
     */
    public void setMaxSearchResult(int maxSearchResult) {
        this.mCurrentSearchResult = 0;
        this.mMaxSearchResult = maxSearchResult;

        invalidateButtons();
        invalidateSearchIndexText();
    }

    public void setCurrentSearchResult(int currentSearchResult) {
        this.mCurrentSearchResult = currentSearchResult;
        invalidateButtons();
        invalidateSearchIndexText();
    }

    /**
     * Up shows unless the current match is the first, and down shows unless it is the last. For
     * example, count 5 and current 4 shows only up, and count 0 hides both because 0 < -1 is
     * false.
     */
    private void invalidateButtons() {
        setSearchUpButtonEnabled(mCurrentSearchResult > 0);
        setSearchDownButtonEnabled(mCurrentSearchResult < mMaxSearchResult - 1);
    }

    public void setSearchIndexTextAvailable(boolean available) {
        // INVISIBLE rather than GONE keeps the counter's space, so the layout does not shift.
        mSearchIndexText.setVisibility(available ? VISIBLE : INVISIBLE);
    }

    private void invalidateSearchIndexText() {
        // Turns the 0-based index into a 1-based one for display, so index 2 of 7 reads "3/7".
        mSearchIndexText.setText(String.format("%d/%d", this.mCurrentSearchResult + 1, this.mMaxSearchResult));
    }

    /**
     * Detaches the listeners, the query listener and the manager, and hides the counter, so a
     * reused view drops the callbacks of its previous owner. The arrow visibility and the counts
     * are left as they were.
     */
    public void clear() {
        setSearchIndexTextAvailable(false);
        mSearchIndexText.setText("");

        clearOnSearchViewListener();
        setOnQueryTextListener(null);
        setSearchManager(null);
    }

    public void setSearchDownButtonEnabled(boolean enabled) {
        // An "enabled" arrow is shown through visibility: a disabled one is INVISIBLE and still
        // takes its place, rather than being greyed out.
        mSearchDownButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void setSearchUpButtonEnabled(boolean enabled) {
        mSearchUpButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void setHint(String hint) {
        mSearchView.setHint(hint);
    }

    public void setQuery(String query) {
        // Passing false sets the text without submitting it.
        mSearchView.setQuery(query, false);
    }

    /**
     * Callbacks for the four arrow gestures. The static methods below are shared implementations
     * that a manager can call with its own activity, container and adapter helper.
     */
    public interface ISearchManager {

        void onSearchDownButtonPressed();

        void onSearchUpButtonPressed();

        void onSearchDownButtonLongPressed();

        void onSearchUpButtonLongPressed();

        /**
         * Moves to the next match after startPosition. A startPosition of -1 means "start from the
         * last fully visible item", so the first press after a search continues from what is on
         * screen. If the helper finds no further match, only the down arrow is hidden and nothing
         * scrolls.
         */
        static void onSearchDownButtonPressed(Activity activity,
                                              int startPosition,
                                              IChatSearchContainer searchContainer,
                                              ISearchableAdapterContainerHelperProvider adapterProvider,
                                              CustomMaterialSearchView customMaterialSearchView) {

            SoftKeyboardUtil.hideKeyboard(activity);

            if (startPosition == -1) {
                startPosition = adapterProvider.getHelper().findLastCompletelyVisibleItemPosition();
            }

            Integer nextSearchResultPosition = adapterProvider.getHelper().findNextSearchResultPosition(startPosition);
            if (nextSearchResultPosition == null) {
                //it means the search has ended
                customMaterialSearchView.setSearchDownButtonEnabled(false);
                return;
            }

            goToSearchResultPosition(searchContainer, nextSearchResultPosition, adapterProvider, customMaterialSearchView);
        }

        /**
         * Mirrors the down helper. A startPosition of -1 starts from the first fully visible item,
         * and a missing previous match hides only the up arrow.
         */
        static void onSearchUpButtonPressed(Activity activity,
                                            int startPosition,
                                            IChatSearchContainer searchContainer,
                                            ISearchableAdapterContainerHelperProvider adapterProvider,
                                            CustomMaterialSearchView customMaterialSearchView) {

            SoftKeyboardUtil.hideKeyboard(activity);
            if (startPosition == -1) {
                startPosition = adapterProvider.getHelper().findFirstCompletelyVisibleItemPosition();
            }

            Integer prevSearchResultPosition = adapterProvider.getHelper().findPrevSearchResultPosition(startPosition);
            if (prevSearchResultPosition == null) {
                //it means the search has ended
                customMaterialSearchView.setSearchUpButtonEnabled(false);
                return;
            }

            goToSearchResultPosition(searchContainer, prevSearchResultPosition, adapterProvider, customMaterialSearchView);
        }

        /**
         * A long press jumps straight to the last match. With no matches it does nothing and
         * leaves the arrows unchanged.
         */
        static void onSearchDownButtonLongPressed(Activity activity,
                                                  IChatSearchContainer searchContainer,
                                                  ISearchableAdapterContainerHelperProvider adapterProvider,
                                                  CustomMaterialSearchView customMaterialSearchView) {

            SoftKeyboardUtil.hideKeyboard(activity);
            Integer lastSearchResult = adapterProvider.getHelper().findLastSearchResult();
            if (lastSearchResult == null) {
                return;
            }

            goToSearchResultPosition(searchContainer, lastSearchResult, adapterProvider, customMaterialSearchView);
        }

        /**
         * A long press jumps to the first match. With no matches nothing changes.
         */
        static void onSearchUpButtonLongPressed(Activity activity,
                                                IChatSearchContainer searchContainer,
                                                ISearchableAdapterContainerHelperProvider adapterProvider,
                                                CustomMaterialSearchView customMaterialSearchView) {

            SoftKeyboardUtil.hideKeyboard(activity);
            Integer firstSearchResult = adapterProvider.getHelper().findFirstSearchResult();
            if (firstSearchResult == null) {
                return;
            }

            goToSearchResultPosition(searchContainer, firstSearchResult, adapterProvider, customMaterialSearchView);
        }

        /**
         * Saves the chosen adapter position in the container when one is given, converts it
         * through the helper into its 0-based rank among the matches, shows the counter and
         * scrolls the list to that position. Updating the counter also recomputes both arrows from
         * that rank.
         */
        static void goToSearchResultPosition(IChatSearchContainer searchContainer,
                                             int searchResultPosition,
                                             ISearchableAdapterContainerHelperProvider helperAdapterProvider,
                                             CustomMaterialSearchView customMaterialSearchView) {

            if (searchContainer != null) {
                searchContainer.setLastSearchIndex(searchResultPosition);
            }

            int searchResultIndex = helperAdapterProvider.getHelper().getSearchResultIndex(searchResultPosition);
            customMaterialSearchView.setCurrentSearchResult(searchResultIndex);
            customMaterialSearchView.setSearchIndexTextAvailable(true);
            helperAdapterProvider.getHelper().scrollToPosition(searchResultPosition);
        }

        /**
         * Runs a new search: it stores the text and resets the saved index to -1, which the press
         * helpers read as "start from the visible items". The helper marks the matches and returns
         * their count, which resets the counter. The arrows are then recomputed from the visible
         * range, replacing the state that setMaxSearchResult has just set.
         */
        static void searchText(IChatSearchContainer searchContainer,
                               ISearchableAdapterContainerHelperProvider adapterProvider,
                               CustomMaterialSearchView customMaterialSearchView,
                               String textToSearch) {

            // Without a helper there is nothing to search, so the container and the view keep
            // their previous state.
            if (adapterProvider == null || adapterProvider.getHelper() == null) {
                return;
            }

            if (searchContainer != null) {
                searchContainer.setLastSearchText(textToSearch);
                searchContainer.setLastSearchIndex(-1);
            }

            int countOfSearchResults = adapterProvider.getHelper().searchAndMarkMessagesWithText(textToSearch);
            customMaterialSearchView.setMaxSearchResult(countOfSearchResults);
            customMaterialSearchView.setSearchIndexTextAvailable(countOfSearchResults > 0);
            invalidateSearchButtons(adapterProvider, customMaterialSearchView);
        }

        static void invalidateSearchButtons(ISearchableAdapterContainerHelperProvider adapterProvider,
                                            CustomMaterialSearchView customMaterialSearchView) {

            // The arrow states are set inside a lambda passed to AndroidUtils.runOnUiThread. Down
            // depends on whether a match exists after the last fully visible item, and up on
            // whether one exists before the first fully visible item.
            AndroidUtils.runOnUiThread(() -> {
                customMaterialSearchView.setSearchDownButtonEnabled(
                        adapterProvider.getHelper().hasNextSearchResult(adapterProvider.getHelper().findLastCompletelyVisibleItemPosition()));
                customMaterialSearchView.setSearchUpButtonEnabled(
                        adapterProvider.getHelper().hasPrevSearchResult(adapterProvider.getHelper().findFirstCompletelyVisibleItemPosition()));
            });
        }
    }
}
