/*
 * Builds the collapsible view for one proxy group: a title showing the group name and its current
 * choice, a grid with one radio button per proxy name labelled with its latest test result, and a
 * benchmark button. The constructor inflates and binds the layout, fills the grid, checks the
 * group's selected index while the grid's listener is detached, and restores the expanded state
 * saved under the group name. Checking a button calls group.select and redraws the title. refresh
 * reloads the group and relabels the buttons by their name tags. Tapping the title animates the
 * grid height down to zero or back up to its saved height.
 */
package com.ixtetro.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtetro.R;
import com.ixtetro.TestResult;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.core.profile.group.ProxyGroup;

import core.app.benchmark.BenchmarkListener;
import core.app.widget.CollapseAnimatorListener;
import core.app.widget.ExpandAnimatorListener;

@SuppressLint("ViewConstructor")
public class ProxyGroupView extends RelativeLayout {

    public ProxyGroup group;
    /**
     * Key passed to group.select and group.refresh.
     */
    public String groupKey;
    @BindView(R.id.title)
    public TextView mTitle;
    @BindView(R.id.group)
    public RadioGridGroup mRadioGroup;
    @BindView(R.id.benchmark)
    public TextView mBenchmark;
    /**
     * retest is called on each click of the benchmark text.
     */
    public ProxyGroupView(Context context, String groupKey, final ProxyGroup group, final BenchmarkListener retest) {
        super(context);
        // The layout must be inflated into this view before binding, because bind looks up title,
        // group and benchmark among its children and fails if any one of them is missing.
        inflate(context , R.layout.layout_proxy_group, this);
        ButterKnife.bind(this, this);
        this.groupKey = groupKey;
        this.group = group;
        // Button ids are proxy indices, so checkId is the index into group.proxyNames passed to
        // select. The title is refreshed after it so it shows the new choice.
        checkListener=(group1, checkId) -> {
            group.select(this.groupKey,checkId, true, true);
            updateTitle();
        };

        updateTitle();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for(int i =0;i< group.proxyNames.length;i++){
            RadioButton button =(RadioButton)inflater.inflate(R.layout.item_proxy_group,mRadioGroup,false);
            String text = group.proxyNames[i];
            TestResult testResult = TestResult.lookup(text);
            setLatencyText(button, text, testResult);
            // The id is the proxy's index. That lets check(group.selectedIndex) and the listener's
            // checkId map straight to group.proxyNames. Because the id is set before addView, the
            // group keeps it instead of generating one.
            button.setId(i);
            button.setTag(group.proxyNames[i]);
            // When group.isAutoTest() is true, every button is disabled, so the user cannot pick a
            // proxy by hand.
            button.setEnabled(!group.isAutoTest());
            mRadioGroup.addView(button);
        }

        // Set the checked button without notifying the listener
        mRadioGroup.setOnCheckedChangeListener(null);
        mRadioGroup.check(group.selectedIndex);
        mRadioGroup.setOnCheckedChangeListener(checkListener);

        if(group.isAutoTest()){
            mBenchmark.setText(R.string.retest_now);
        }else{
            mBenchmark.setText(R.string.test_latency);
        }
        mBenchmark.setOnClickListener(v->retest.onBenchmark());
        mTitle.setOnClickListener(v -> {
            // A tap while an animation is still running is ignored, so the height never restarts
            // from a value part-way through the animation.
            if (expandAnimator != null && expandAnimator.isRunning()) {
                return;
            }

            if (mRadioGroup.getVisibility() == VISIBLE) {
                final ViewGroup.LayoutParams layoutParams = mRadioGroup.getLayoutParams();
                // The full height is stored in the origin_height tag, and the expand branch casts
                // that tag to Integer. Expanding therefore needs an earlier collapse, here or in
                // setExpanded, to have stored it.
                mRadioGroup.setTag(R.id.origin_height, mRadioGroup.getHeight());
                expandAnimator = ValueAnimator.ofInt(mRadioGroup.getHeight(), 0);
                expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame writes the animated height into the same LayoutParams object
                        // and assigns it again, which asks for a new layout pass.
                        layoutParams.height = (int) animation.getAnimatedValue();
                        mRadioGroup.setLayoutParams(layoutParams);
                    }
                });
                expandAnimator.addListener(new CollapseAnimatorListener(this));
                expandAnimator.setDuration(400);
                expandAnimator.start();

            } else {
                final ViewGroup.LayoutParams layoutParams = mRadioGroup.getLayoutParams();
                // Animates from 0 back up to the height that the last collapse saved.
                expandAnimator = ValueAnimator.ofInt(0, (Integer) mRadioGroup.getTag(R.id.origin_height));
                expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.height = (int) animation.getAnimatedValue();
                        mRadioGroup.setLayoutParams(layoutParams);
                    }
                });
                expandAnimator.addListener(new ExpandAnimatorListener(this, layoutParams));
                expandAnimator.setDuration(400);
                expandAnimator.start();

            }
        });


        String name = group.name;
        // The saved state is read from the key "proxygroup_expand_" followed by the group name,
        // and it defaults to expanded when nothing is stored.
        setExpanded(AppPrefs.getPreferences().getBoolean("proxygroup_expand_" + name, true));
    }

    /**
     * Applies a state at once, with no animation. Expanded makes the grid visible at wrap_content
     * height and shows the collapse icon. Collapsed first stores the current height for a later
     * expand animation, then sets the height to 0, hides the grid and shows the expand icon. Each
     * call saves the state through AppPrefs.setGroupExpanded.
     */
    private void setExpanded(boolean expand) {
        if (expand) {
            final ViewGroup.LayoutParams layoutParams = mRadioGroup.getLayoutParams();
            mRadioGroup.setVisibility(VISIBLE);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mRadioGroup.setLayoutParams(layoutParams);
            mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_collapse,0,0,0);
        } else {
            final ViewGroup.LayoutParams layoutParams = mRadioGroup.getLayoutParams();
            mRadioGroup.setTag(R.id.origin_height, mRadioGroup.getHeight());
            layoutParams.height = 0;
            mRadioGroup.setLayoutParams(layoutParams);
            mRadioGroup.setVisibility(GONE);

            mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand,0,0,0);
        }
        AppPrefs.setGroupExpanded(group.name,expand);
    }

    /**
     * Holds the latest collapse or expand animator. The title click checks it so that two
     * animations never overlap.
     */
    public ValueAnimator expandAnimator;

    /**
     * Kept as a field so it can be detached and reattached around the calls to check made from
     * code in the constructor and in refresh.
     */
    public RadioGridGroup.OnCheckedIdChangeListener checkListener;

    public ProxyGroup getGroup() {
        return group;
    }

    /**
     * For example, a group named Auto with HK selected gets the title Auto(HK).
     */
    public final void updateTitle(){
        String name = group.getSelected();
        mTitle.setText(String.format("%s(%s)",group.name,name));
    }

    public void refresh(){
        // The group is refreshed first, so the result lookups and selectedIndex read below see
        // current data.
        group.refresh(groupKey);
        int childsCount = mRadioGroup.getChildCount();
        for(int i = 0 ; i < childsCount ; i++){
            View child = mRadioGroup.getChildAt(i);
            // Only RadioButton children tagged with a String, the proxy name set in the
            // constructor, are relabelled.
            if(child instanceof RadioButton && child.getTag()!=null && child.getTag() instanceof String) {
                String name = (String) child.getTag();
                TestResult result = TestResult.lookup(name);
                setLatencyText((RadioButton)child, name, result);

            }
        }

        // Set the checked button without notifying the listener
        mRadioGroup.setOnCheckedChangeListener(null);
        mRadioGroup.check(group.selectedIndex);
        mRadioGroup.setOnCheckedChangeListener(checkListener);

        updateTitle();
    }

    /**
     * With a null result the button shows just the name. Otherwise the text is the name, a newline
     * and the result in parentheses, and the part after the newline is styled according to the
     * test_method preference.
     */
    public static void setLatencyText(RadioButton button, String name, TestResult testResult) {
        if (testResult == null) {
            button.setText(name);
            return;
        }
        String text = String.format("%s\n(%s)", name, testResult);
        SpannableString styledString = new SpannableString(text);
        // Skips the name and the newline. For the name "hk", the text is "hk\n(...)" and start is
        // 3, which is the opening parenthesis.
        int start = name.length() + 1;
        int end = styledString.length();
        // Holds a style resource id for TextAppearanceSpan, not a color value.
        int color;
        String test_method = AppPrefs.getPreferences().getString("test_method", "0");
        switch (test_method) {
            case "0": {
                // Latency mode: -1 is Bad, above 1000 is SoSo, 300 to 1000 is Normal, and below
                // 300 is Good. For example, 450 ms gives Normal.
                if (testResult.latencyMs == -1) {
                    color = R.style.TextAppearance_ProxyGroup_Bad;
                } else if (testResult.latencyMs > 1000) {
                    color = R.style.TextAppearance_ProxyGroup_SoSo;
                } else if (testResult.latencyMs >= 300) {
                    color = R.style.TextAppearance_ProxyGroup_Normal;
                } else {
                    color = R.style.TextAppearance_ProxyGroup_Good;
                }
                break;
            }
            case "1": {
                // Loss mode: 100 percent loss is Bad, no loss is Good under 300 ms and Normal
                // otherwise, and any partial loss is SoSo.
                switch (testResult.lossPercent) {
                    case 100:
                        color = R.style.TextAppearance_ProxyGroup_Bad;
                        break;
                    case 0:
                        if (testResult.latencyMs < 300)
                            color = R.style.TextAppearance_ProxyGroup_Good;
                        else
                            color = R.style.TextAppearance_ProxyGroup_Normal;
                        break;
                    default:
                        color = R.style.TextAppearance_ProxyGroup_SoSo;
                        break;
                }
                break;
            }
            default:
                // Any other test_method value falls back to Normal.
                color = R.style.TextAppearance_ProxyGroup_Normal;
                break;

        }
        Context c = button.getContext();
        styledString.setSpan(new TextAppearanceSpan(c, color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(styledString);
    }
}
