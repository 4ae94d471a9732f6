/*
 * Connects ProfileFragment to its layout: the constructor looks up the root layout, loading bar,
 * list and floating action menu by id and stores them in the fragment's fields. It also attaches
 * click handlers to the QR scan, file, add and URL buttons, each of which calls the matching
 * fragment method.
 */
package com.ixtetro.fragment;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtetro.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class ProfileFragment_ViewBinding implements Unbinder {
    public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
        target.mLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'mLayout'", CoordinatorLayout.class);
        target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoading'", ContentLoadingProgressBar.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mMenu'", FloatingActionMenu.class);
        // The scan view is looked up once and then used twice: it is cast into the mScanButton
        // field and it receives the click handler; castView fails if the view is not a
        // FloatingActionButton.
        View view = Utils.findRequiredView(source, R.id.qrcode, "field 'mScanButton' and method 'onScanQRCodeClicked'");
        target.mScanButton = Utils.castView(view, R.id.qrcode, "field 'mScanButton'", FloatingActionButton.class);
        // A debouncing listener, so a rapid double tap calls onScanQRCodeClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onScanQRCodeClicked(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.file, "field 'mPickFile' and method 'onFileClicked'");
        target.mPickFile = Utils.castView(view, R.id.file, "field 'mPickFile'", FloatingActionButton.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFileClicked(view);
            }
        });
        // The add and URL buttons have no fields; they are looked up only to attach handlers, and
        // the view variable is reused for each lookup.
        view = Utils.findRequiredView(source, R.id.add, "method 'onAddClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onAddClicked(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.url, "method 'onUrlClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onUrlClicked(view);
            }
        });
    }

    @Override
    public void unbind() {
    }
}
