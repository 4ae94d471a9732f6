/*
 * Fills ProxyGroupView's three view fields by finding title, group and benchmark in the source
 * view. Each view is required and must have the given type. unbind is empty, so the fields stay
 * set.
 */
package com.ixtetro.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.ixtetro.R;

public class ProxyGroupView_ViewBinding implements Unbinder {
  public ProxyGroupView_ViewBinding(ProxyGroupView target, View source) {
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.group, "field 'mRadioGroup'", RadioGridGroup.class);
    target.mBenchmark = Utils.findRequiredViewAsType(source, R.id.benchmark, "field 'mBenchmark'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
