package com.ixtetro.fragment;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;

import c.b.c_2;

import com.ixtetro.R;

/**
 * Binds the three row views by id. Each id has to exist in the item_profile layout that Holder is
 * built from.
 */
public class ProfileFragment$Holder_ViewBinding implements Unbinder {
    public ProfileFragment$Holder_ViewBinding(ProfileFragment.Holder target, View source) {
        target.name = c_2.b(source, R.id.name, "field 'name'", TextView.class);
        target.desc = c_2.b(source, R.id.desc, "field 'desc'", TextView.class);
        target.check = c_2.b(source, R.id.check, "field 'check'", RadioButton.class);
    }
}
