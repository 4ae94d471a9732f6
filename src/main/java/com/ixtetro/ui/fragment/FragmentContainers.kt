package com.ixtetro.ui.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager

/**
 * The fragment this container holds: FragmentContainerView.getFragment of fragment 1.4, which the
 * fragment 1.3 of this build lacks. The container is in the view of the fragment that holds it.
 */
@Suppress("UNCHECKED_CAST")
internal fun <F : Fragment> FragmentContainerView.getFragment(): F =
    FragmentManager.findFragment<Fragment>(this).childFragmentManager.findFragmentById(id) as F
