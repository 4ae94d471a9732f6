package com.ixtetro.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's base fragment. The tab fragments call getActivity() and getContext() under short
 * names; they are mapped here once.
 */
public class BaseFragment extends Fragment {
    /** getActivity() */
    public final FragmentActivity h() {
        return getActivity();
    }

    /** getContext() */
    public final Context k() {
        return getContext();
    }
}
