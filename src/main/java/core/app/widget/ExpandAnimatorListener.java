/*
 * Animator listener for a proxy group's expand. On start it makes the proxies' radio group visible
 * so the growth can be seen. On end it sets the group's height back to WRAP_CONTENT, shows the
 * collapse arrow and stores the group as expanded in AppPrefs under its name.
 */
package core.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtetro.R;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.widget.ProxyGroupView;

/**
 * Runs a proxy group's expand: the proxies shown while they grow, then their natural height, the
 * collapse arrow and the stored state.
 */
public class ExpandAnimatorListener extends AnimatorListenerAdapter {
    private final ProxyGroupView view;
    private final ViewGroup.LayoutParams layoutParams;

    public ExpandAnimatorListener(ProxyGroupView view, ViewGroup.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.mRadioGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // WRAP_CONTENT lets the group follow its content after the animation. setLayoutParams is
        // needed for the changed height to take effect.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.mRadioGroup.setLayoutParams(layoutParams);
        view.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_collapse, 0, 0, 0);
        AppPrefs.setGroupExpanded(view.group.name, true);
    }
}
