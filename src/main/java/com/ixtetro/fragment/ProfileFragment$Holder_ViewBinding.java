/*
 * Fills the three view fields of one profile list row, ProfileFragment.Holder, by looking up the
 * name, description and radio button views by id inside the row. The descriptive strings only
 * label the failure if a view is missing; unbind() does nothing.
 */
package com.ixtetro.fragment;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.ixtetro.R;

public class ProfileFragment$Holder_ViewBinding implements Unbinder {
    public ProfileFragment$Holder_ViewBinding(ProfileFragment.Holder target, View source) {
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
        target.check = Utils.findRequiredViewAsType(source, R.id.check, "field 'check'", RadioButton.class);
    }

    @Override
    public void unbind() {
    }
}
