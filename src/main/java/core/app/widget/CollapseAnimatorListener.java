package core.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.ixtetro.R;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.widget.ProxyGroupView;

/** Ends a proxy group's collapse: the proxies hidden, the expand arrow shown, the state stored. */
public class CollapseAnimatorListener extends AnimatorListenerAdapter {
    private final ProxyGroupView view;

    public CollapseAnimatorListener(ProxyGroupView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.mRadioGroup.setVisibility(View.GONE);
        view.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand, 0, 0, 0);
        AppPrefs.setGroupExpanded(view.group.name, false);
    }
}
