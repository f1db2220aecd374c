package com.sydera.kash_android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The front of the card: the green card face with the Kash logo.
 */
public class GreenCardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to the container itself, and
        // attaching twice would fail.
        return inflater.inflate(R.layout.fragment_green_card, container, false);
    }
}
