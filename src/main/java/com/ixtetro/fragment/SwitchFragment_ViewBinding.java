/*
 * Connects SwitchFragment's fields to views in the inflated layout. The constructor looks up each
 * id under the source view, checks its type and assigns it to the target. It also attaches a
 * debounced click listener to the create-profile hint. Every lookup is required, so a missing or
 * wrongly typed view fails with a message naming the field.
 */
package com.ixtetro.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtetro.R;
import com.ixtetro.widget.RippleView;
import com.github.clans.fab.FloatingActionButton;

public class SwitchFragment_ViewBinding implements Unbinder {
    public SwitchFragment_ViewBinding(final SwitchFragment target, View source) {
        target.mLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'mLayout'", CoordinatorLayout.class);
        target.mRippleView = Utils.findRequiredViewAsType(source, R.id.ripple_view, "field 'mRippleView'", RippleView.class);
        target.mSwitch = Utils.findRequiredViewAsType(source, R.id.switch_widget, "field 'mSwitch'", FloatingActionButton.class);
        target.mContainer = Utils.findRequiredView(source, R.id.container, "field 'mContainer'");
        target.mSpeed = Utils.findRequiredViewAsType(source, R.id.speed, "field 'mSpeed'", TextView.class);
        target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
        target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
        target.mOutboundModeGroup = Utils.findRequiredViewAsType(source, R.id.group, "field 'mOutboundModeGroup'", RadioGroup.class);
        View view;
        // The hint view is looked up once, then both cast into the field and given the click
        // listener; the description string names both uses so an error message covers either.
        view = Utils.findRequiredView(source, R.id.create_profile_hint, "field 'mCreateProfileHint' and method 'onCreateProfileClicked'");
        target.mCreateProfileHint = Utils.castView(view, R.id.create_profile_hint, "field 'mCreateProfileHint'", Button.class);
        // DebouncingOnClickListener collapses rapid repeated clicks into one call to doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                // Switch the main screen to the profile tab: this version's MainActivity has no
                // bottom navigation (no profile tab), so the click does nothing.
            }
        });
    }

    /**
     * Clears nothing, so the target keeps its view references after unbind is called.
     */
    @Override
    public void unbind() {
    }
}
