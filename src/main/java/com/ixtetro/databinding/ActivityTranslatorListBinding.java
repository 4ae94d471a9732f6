/*
 * Inflates activity_translator_list and looks up its toolbar, loading view and word cloud once, so
 * callers use these fields instead of repeated findViewById calls.
 */
package com.ixtetro.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ixtetro.R;
import com.ixtetro.ui.widget.WordCloudView;

/** View binding of activity_translator_list. */
public final class ActivityTranslatorListBinding {
    public final View root;
    public final Toolbar toolbar;
    public final View loading;
    public final WordCloudView wordCloud;

    private ActivityTranslatorListBinding(View root) {
        this.root = root;
        // A view missing from the layout leaves its field null.
        this.toolbar = root.findViewById(R.id.toolbar);
        this.loading = root.findViewById(R.id.loading);
        this.wordCloud = root.findViewById(R.id.word_cloud);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityTranslatorListBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root is not attached and the layout params of the XML root
        // are not applied.
        return new ActivityTranslatorListBinding(inflater.inflate(R.layout.activity_translator_list, null, false));
    }
}
