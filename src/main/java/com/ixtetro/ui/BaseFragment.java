package com.ixtetro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's base fragment. The tab fragments call and override Fragment members under short
 * names; they are mapped here once (the lifecycle callbacks call the short-named ones, which do
 * nothing unless overridden).
 */
public class BaseFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(savedInstanceState);
    }

    /** onCreate */
    public void b(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    /** onViewCreated */
    public void a(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        D();
    }

    /** onResume */
    public void D() {
    }

    @Override
    public void onPause() {
        C();
        super.onPause();
    }

    /** onPause */
    public void C() {
    }

    @Override
    public void onDestroyView() {
        A();
        super.onDestroyView();
    }

    /** onDestroyView */
    public void A() {
    }

    @Override
    public void onDestroy() {
        z();
        super.onDestroy();
    }

    /** onDestroy */
    public void z() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        a(requestCode, permissions, grantResults);
    }

    /** onRequestPermissionsResult */
    public void a(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** getActivity() */
    public final FragmentActivity h() {
        return getActivity();
    }

    /** getContext() */
    public final Context k() {
        return getContext();
    }

    /** isAdded() */
    public final boolean x() {
        return isAdded();
    }

    /** isResumed() */
    public final boolean y() {
        return isResumed();
    }

    /** getString(int, Object...) */
    public final String a(int resId, Object[] formatArgs) {
        return getString(resId, formatArgs);
    }

    /** startActivity(Intent) */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** startActivityForResult(Intent, int) */
    public final void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
