package com.sydera.kash_android.controls;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public class KeyboardWrapper {

    /**
     * Hides the soft keyboard shown for the window that holds the given view. Does nothing when the
     * context or the view is missing.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the window will do: the token identifies the window, not the focused
            // field.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
