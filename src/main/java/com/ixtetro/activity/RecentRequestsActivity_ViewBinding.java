/*
 * Finds the toolbar, search field and list in the given root view and assigns them to the
 * activity's fields. ButterKnife's required lookup throws if a view is missing or has the wrong
 * type, and the field name string is used in that error message.
 */
package com.ixtetro.activity;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtetro.R;

public class RecentRequestsActivity_ViewBinding implements Unbinder {
    public RecentRequestsActivity_ViewBinding(RecentRequestsActivity target, View source) {
        // Each view ID must exist in the layout the activity set.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mSearchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'mSearchEdit'", EditText.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    }

    // Bound views are kept for the lifetime of the activity.
    @Override
    public void unbind() {}
}
