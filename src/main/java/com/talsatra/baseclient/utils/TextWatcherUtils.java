/*
 * Caps an EditText at a maximum number of displayed lines: before each edit it snapshots the text
 * and cursor, and after the edit it restores that snapshot if the line count exceeds the limit.
 */
package com.talsatra.baseclient.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextWatcherUtils implements TextWatcher {

    private EditText mEditText;
    private String mLastText = "";
    private int mMaxLines;
    private int mCursorPosition;

    public TextWatcherUtils(EditText editText, int maxLines) {
        mEditText = editText;
        mMaxLines = maxLines;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mCursorPosition = mEditText.getSelectionStart();
        mLastText = mEditText.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detached while editing so the setText below does not re-enter this watcher; it is
        // reattached on both branches.
        mEditText.removeTextChangedListener(this);

        if (mEditText.getLineCount() > mMaxLines) {
            mEditText.setText(mLastText);
            mEditText.setSelection(mCursorPosition);
            mEditText.addTextChangedListener(this);
        } else {
            mLastText = s.toString();
            mEditText.addTextChangedListener(this);
        }
    }
}
