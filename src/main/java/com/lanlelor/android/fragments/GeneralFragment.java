/*
 * Stores the context given to onAttach when it is an Activity and leaves the field null otherwise.
 * Nothing here clears it, so it stays set after detach.
 */
package com.lanlelor.android.fragments;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: keeps the host activity once attached, so the subclasses'
 * callbacks can reach it after the fragment left the screen.
 */
public class GeneralFragment extends Fragment {

    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            activity = (Activity) context;
    }
}
