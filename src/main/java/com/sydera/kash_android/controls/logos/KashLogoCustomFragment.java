package com.sydera.kash_android.controls.logos;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydera.kash_android.R;

/**
 * A fragment of large Kash logo with custom size.
 */
public class KashLogoCustomFragment extends Fragment {
    private static final int CAPITAL_LETTER_INITIAL_SIZE = 45; // 'K' letter initial size
    private static final int WORD_INITIAL_SIZE = 37; // 'ash' word initial size

    private double mRatio = 1.0; // ratio between the needed size and the original size
    private TextView mCaptialLetterTextView; // 'K' letter view
    private TextView mWordTextView; // 'ash' word view

    /**
     * Inflates the logo and applies the current scale ratio.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kash_logo_large, container, false);

        mCaptialLetterTextView = (TextView) rootView.findViewById(R.id.kTextView);
        mWordTextView = (TextView) rootView.findViewById(R.id.ashTextView);

        // Sizes are only overridden when a ratio was set before the view was made; otherwise the
        // layout sizes are kept.
        if (mRatio != 1) {
            // The cast truncates; for example a ratio of 0.5 gives 22 for the letter (45 * 0.5 =
            // 22.5) and 18 for the word (37 * 0.5 = 18.5).
            int capitalLetterSize = (int)(CAPITAL_LETTER_INITIAL_SIZE * mRatio);
            int wordSize = (int)(WORD_INITIAL_SIZE * mRatio);
            mCaptialLetterTextView.setTextSize(capitalLetterSize);
            mWordTextView.setTextSize(wordSize);
        }

        return rootView;
    }

    /**
     * Scale the size of the logo.
     *
     * @param ratio - the ratio between the needed size and the original size (of card).
     */
    public void scaleSize(double ratio) {
        // The ratio is stored even before the views exist, so onCreateView applies it later.
        mRatio = ratio;
        // The views only exist after onCreateView, so before that this call just records the
        // ratio.
        if (mCaptialLetterTextView != null && mWordTextView != null) {
            int capitalLetterSize = (int)(CAPITAL_LETTER_INITIAL_SIZE * ratio);
            int wordSize = (int)(WORD_INITIAL_SIZE * ratio);
            mCaptialLetterTextView.setTextSize(capitalLetterSize);
            mWordTextView.setTextSize(wordSize);
        }
    }
}
