/*
 * Applies a font loaded from the app's assets to a TextView when the view is constructed. Each
 * constructor calls initialize, which reads an optional typeface attribute from XML and falls back
 * to the default font path, then loads and sets the typeface.
 */
package com.sydera.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sydera.api.crashlytics.CrashlyticsWrapper;
import com.sydera.kash_android.R;

public class CustomTypefaceTextView extends TextView {

    private static final String DEFAULT_FONT = "fonts/Righteous-Regular.ttf";
    /**
     * Set once per instance in initialize. If the asset fails to load it stays null, and that null
     * is what gets passed to setTypeface.
     */
    private Typeface mTypeface;

    public CustomTypefaceTextView(Context context) {
        super(context);
        initialize(null);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // In edit mode (the layout preview) no asset is loaded, so the preview shows the stock
        // font.
        if (!isInEditMode()) {
            String font = DEFAULT_FONT;
            if (attrs != null) {
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTypefaceTextView);

                final int count = typedArray.getIndexCount();

                for (int i = 0; i < count; i++) {
                    int attr = typedArray.getIndex(i);
                    switch (attr) {
                        case R.styleable.CustomTypefaceTextView_typeface:
                            // The attribute holds a file name relative to the fonts folder, so a
                            // value of a.ttf becomes fonts/a.ttf.
                            font = "fonts/" + typedArray.getString(attr);
                            break;
                    }
                }

                typedArray.recycle();
            }

            try {
                mTypeface = Typeface.createFromAsset(getContext().getAssets(), font);
            } catch (Exception e) {
                CrashlyticsWrapper.logException("Failed to load typeface", e);
            }

            setTypeface(mTypeface);
        }
    }
}
