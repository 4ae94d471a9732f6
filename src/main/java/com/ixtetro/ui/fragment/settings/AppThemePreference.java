/*
 * After the superclass binding, this sets the transition name "shared_element_end_root" on
 * the holder's item view, so that row can be matched as a shared element in a transition.
 */
package com.ixtetro.ui.fragment.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DropDownPreference;
import androidx.preference.PreferenceViewHolder;

public final class AppThemePreference extends DropDownPreference {
   public AppThemePreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public final void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      holder.itemView.setTransitionName("shared_element_end_root");
   }
}
