/*
 * Wires ConfigFragment to its layout: finds the container and info views, failing when either is
 * absent or of the wrong type, and sends clicks on the info view to onInfoClicked.
 */
package com.ixtetro.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtetro.R;

public class ConfigFragment_ViewBinding implements Unbinder {
  public ConfigFragment_ViewBinding(final ConfigFragment target, View source) {
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.info, "field 'mInfo' and method 'onInfoClicked'");
    target.mInfo = Utils.castView(view, R.id.info, "field 'mInfo'", TextView.class);
    // The debouncing listener drops clicks that come in rapid succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoClicked();
      }
    });
  }

  /**
   * Leaves the bound fields and the click listener in place.
   */
  @Override
  public void unbind() {
  }
}
