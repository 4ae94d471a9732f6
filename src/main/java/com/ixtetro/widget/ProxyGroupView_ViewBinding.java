package com.ixtetro.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.util.ViewFinder;

import com.ixtetro.R;

public class ProxyGroupView_ViewBinding implements Unbinder {
  public ProxyGroupView_ViewBinding(ProxyGroupView target, View source) {
    target.mTitle = ViewFinder.findViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mRadioGroup = ViewFinder.findViewAsType(source, R.id.group, "field 'mRadioGroup'", RadioGridGroup.class);
    target.mBenchmark = ViewFinder.findViewAsType(source, R.id.benchmark, "field 'mBenchmark'", TextView.class);
  }
}
