/* Stand-in for com.miguelcatalan:materialsearchview, which no registry here serves: a search bar
 * (text field and close button) that shows and hides over the toolbar and reports its query. */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText mSearchText;
    private final ImageButton mCloseButton;
    private OnQueryTextListener mOnQueryTextListener;
    private SearchViewListener mSearchViewListener;
    private int mAnimationDuration = 400;
    private boolean mSearchOpen;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSearchText = new EditText(context);
        mSearchText.setSingleLine(true);
        mSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(mSearchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        mCloseButton = new ImageButton(context);
        mCloseButton.setBackground(null);
        mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // One button here clears the text and closes the view on a second tap. The
        // materialsearchview library's view splits this between a clear button and a back button.
        mCloseButton.setOnClickListener(v -> {
            if (mSearchText.length() > 0) {
                mSearchText.setText(null);
            } else {
                closeSearch();
            }
        });
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchText.setOnEditorActionListener((v, actionId, event) -> {
            submitQuery();
            return true;
        });
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    /**
     * A null icon hides the close button.
     */
    public void setCloseIcon(Drawable drawable) {
        mCloseButton.setImageDrawable(drawable);
        mCloseButton.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    public void setHint(CharSequence hint) {
        mSearchText.setHint(hint);
    }

    public void setQuery(CharSequence query, boolean submit) {
        mSearchText.setText(query);
        if (query != null) {
            mSearchText.setSelection(mSearchText.length());
        }
        if (submit) {
            submitQuery();
        }
    }

    public boolean isSearchOpen() {
        return mSearchOpen;
    }

    public void showSearch(boolean animate) {
        if (mSearchOpen) {
            return;
        }
        mSearchOpen = true;
        mSearchText.setText(null);
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(mAnimationDuration).start();
        }
        mSearchText.requestFocus();
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!mSearchOpen) {
            return;
        }
        mSearchOpen = false;
        mSearchText.setText(null);
        clearFocus();
        setVisibility(GONE);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return mSearchText.requestFocus(direction, previouslyFocusedRect);
    }

    private void submitQuery() {
        CharSequence query = mSearchText.getText();
        // A query of only spaces is still submitted here, and with no listener the view stays
        // open. The library's view skips queries that are empty once trimmed, and closes when no
        // listener handles the submit.
        if (query != null && query.length() > 0 && mOnQueryTextListener != null
                && !mOnQueryTextListener.onQueryTextSubmit(query.toString())) {
            closeSearch();
        }
    }
}
