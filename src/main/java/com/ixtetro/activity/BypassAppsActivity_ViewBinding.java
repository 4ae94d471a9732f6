/*
 * Fills BypassAppsActivity's view fields: the constructor looks up the toolbar, search box, list,
 * select-all switch and loading view by id inside source and assigns each one to the target.
 */
package com.ixtetro.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtetro.R;

public class BypassAppsActivity_ViewBinding implements Unbinder {
  public BypassAppsActivity_ViewBinding(BypassAppsActivity target, View source) {
    // Each lookup fails with an error that names the field if the id is missing or the view has
    // the wrong type; mLoading is looked up as a plain View.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSearchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'mSearchEdit'", EditText.class);
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", ListView.class);
    target.mSelectAll = Utils.findRequiredViewAsType(source, R.id.select_all, "field 'mSelectAll'", SwitchCompat.class);
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
  }

  @Override
  public void unbind() {
  }
}
