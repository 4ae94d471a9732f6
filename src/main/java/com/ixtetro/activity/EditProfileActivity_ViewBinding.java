/*
 * Fills EditProfileActivity's WebView and loading view fields by id from source, and fails with an
 * error naming the field if either one is missing.
 */
package com.ixtetro.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtetro.R;

public class EditProfileActivity_ViewBinding implements Unbinder {
  public EditProfileActivity_ViewBinding(EditProfileActivity target, View source) {
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
  }

  @Override
  public void unbind() {
  }
}
