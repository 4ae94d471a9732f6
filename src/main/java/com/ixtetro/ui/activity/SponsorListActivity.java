/*
 * Builds a screen that lists sponsors. It inflates the layout, checks that each required child
 * view is present, wraps those views in a binding, and then wires the toolbar listeners, a list
 * divider, the adapter, an insets listener and an observer on the repository's sponsors. The
 * binding is set only once all three views are found. If a view is missing, the method throws and
 * names that view's resource.
 */
package com.ixtetro.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import c1.InsetsListener;

import c4.SponsorListBinding;

import com.ixtetro.R;
import com.google.android.material.appbar.AppBarLayout;

import theme.ThemeManager;

import k4.MenuItemClickListener;
import k4.NavigationClickListener;
import k4.SponsorListObserver;

import l4.SponsorListAdapter;

import b4.AppContainer;

import androidx.core.view.WindowCompat;

public final class SponsorListActivity extends AppCompatActivity {

    /**
     * Created along with the activity, so it already exists when it is attached to the list and
     * the observer is registered.
     */
    public final SponsorListAdapter adapter = new SponsorListAdapter();
    public SponsorListBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before inflation, so the inflated views use the chosen
        // theme.
        ThemeManager.appTheme(this);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets content draw behind the system bars; the insets listener registered below then
        // deals with the insets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        View root = getLayoutInflater().inflate(R.layout.activity_sponsor_list, null, false);
        // Each required child view must be present; otherwise report the missing id.
        int id = R.id.appbar;
        AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(root, R.id.appbar);
        if (appBar != null) {
            // The id is moved forward before each lookup, so on failure it names the first missing
            // view; if only the toolbar is absent, it holds R.id.toolbar at the throw.
            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(root, R.id.recycler_view);
            if (recyclerView != null) {
                id = R.id.toolbar;
                Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(root, R.id.toolbar);
                if (toolbar != null) {
                    // Assumes the layout's root is a CoordinatorLayout.
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) root;
                    binding = new SponsorListBinding(coordinatorLayout, appBar, recyclerView, toolbar);
                    setContentView(coordinatorLayout);
                    ((Toolbar) binding.toolbar).setOnMenuItemClickListener(new MenuItemClickListener(this));
                    ((Toolbar) binding.toolbar).setNavigationOnClickListener(new NavigationClickListener(this, 0));
                    ((RecyclerView) binding.recyclerView).addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
                    ((RecyclerView) binding.recyclerView).setAdapter(adapter);
                    ViewCompat.setOnApplyWindowInsetsListener((CoordinatorLayout) binding.root, new InsetsListener(this, 2));
                    // Registered with this activity as its owner; the return then skips the
                    // missing-view throw.
                    AppContainer.INSTANCE.getRepository().getSponsors().observe(this, new SponsorListObserver(this, 0));
                    return;
                }
            }
        }
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static final int DEFAULT_STATE = 0;
}
