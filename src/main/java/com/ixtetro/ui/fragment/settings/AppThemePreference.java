/*
 * After the superclass handling in m, this sets the transition name "shared_element_end_root" on
 * the holder's item view, so that row can be matched as a shared element in a transition.
 */
package com.ixtetro.ui.fragment.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import unnamed.PreferenceItemHolder;

public final class AppThemePreference extends Preference {
   public AppThemePreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public final void m(PreferenceItemHolder holder) {
      super.m(holder);
      holder.itemView.setTransitionName("shared_element_end_root");
   }
}
