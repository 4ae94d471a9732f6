package com.ixtetro.ui;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's base fragment. The tab fragments call Fragment members under short names; they are
 * mapped here once.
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

    /** isAdded() */
    public final boolean x() {
        return isAdded();
    }

    /** isResumed() */
    public final boolean y() {
        return isResumed();
    }

    /** getString(int, Object...) */
    public final String a(int resId, Object[] formatArgs) {
        return getString(resId, formatArgs);
    }

    /** startActivity(Intent) */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** startActivityForResult(Intent, int) */
    public final void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
