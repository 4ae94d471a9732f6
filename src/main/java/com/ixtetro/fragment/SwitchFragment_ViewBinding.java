package com.ixtetro.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

import c.b.b_2;
import c.b.c_2;

import com.ixtetro.R;
import com.ixtetro.activity.MainActivity;
import com.ixtetro.widget.RippleView;
import com.github.clans.fab.FloatingActionButton;

/**
 * Binds the SwitchFragment fields to views in the inflated layout and wires the create-profile
 * hint click.
 */
public class SwitchFragment_ViewBinding implements Unbinder {
    public SwitchFragment_ViewBinding(final SwitchFragment target, View source) {
        target.mLayout = c_2.b(source, R.id.root, "field 'mLayout'", CoordinatorLayout.class);
        target.mRippleView = c_2.b(source, R.id.ripple_view, "field 'mRippleView'", RippleView.class);
        target.mSwitch = c_2.b(source, R.id.switch_widget, "field 'mSwitch'", FloatingActionButton.class);
        target.mContainer = c_2.a(source, R.id.container, "field 'mContainer'");
        target.mSpeed = c_2.b(source, R.id.speed, "field 'mSpeed'", TextView.class);
        target.mInfo = c_2.b(source, R.id.info, "field 'mInfo'", TextView.class);
        target.mTime = c_2.b(source, R.id.time, "field 'mTime'", TextView.class);
        target.mOutboundModeGroup = c_2.b(source, R.id.group, "field 'mOutboundModeGroup'", RadioGroup.class);
        View view;
        // The hint view is looked up once and used both for the field and the click listener.
        view = c_2.a(source, R.id.create_profile_hint, "field 'mCreateProfileHint' and method 'onCreateProfileClicked'");
        target.mCreateProfileHint = c_2.a(view, R.id.create_profile_hint, "field 'mCreateProfileHint'", Button.class);
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View source) {
                // Switch the main screen to the profile tab
                Fragment fragment = target;
                // The tab switch happens only when the host is a MainActivity; any other host
                // ignores the click.
                if (fragment.h() != null && fragment.h() instanceof MainActivity) {
                    ((MainActivity) fragment.h()).mBottomNavigationView.setSelectedItemId(R.id.tab_profile);
                }
            }
        });
    }

    /**
     * Bound fields are left in place; nothing is released here.
     */
    @Override
    public void unbind() {
    }
}
