package com.talsatra.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Shows and hides the soft keyboard.
 */
public class SoftKeyboardUtil {

    private SoftKeyboardUtil() {
    }

    /**
     * Hides the keyboard opened for the window that holds view. A null view does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard of the activity's focused view, or of its window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Fragment fragment) {
        if (fragment.getActivity() != null) {
            hideKeyboard(fragment.getActivity());
        } else {
            hideKeyboard(fragment.getView());
        }
    }

    /**
     * Opens the keyboard for whichever view has focus.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Focuses view and opens the keyboard for it.
     */
    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
