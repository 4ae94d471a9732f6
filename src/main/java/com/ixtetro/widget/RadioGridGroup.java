/*
 * A GridLayout that gives its RadioButton children single-choice behaviour across a grid. The
 * checked button's id is kept in checkedId. Every button added as a direct child gets the shared
 * CheckedChangeListener through HierarchyDispatcher, and that listener unchecks the previous
 * button and records and reports the new id. ignoringChanges is set around setChecked calls made
 * from inside the group, so those calls return early in the listener. check, addView and
 * onFinishInflate change the selection from code and also notify checkedListener. The column count
 * is fitted to the screen width when the group is built.
 */
package com.ixtetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;

import com.ixtetro.R;

public class RadioGridGroup extends GridLayout {
    public RadioGridGroup.OnCheckedIdChangeListener checkedListener;
    public HierarchyDispatcher hierarchyDispatcher;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * NO_ID means no button is checked.
     */
    public int checkedId = View.NO_ID;
    /**
     * While true, CheckedChangeListener returns at once. It is set around the group's own
     * setChecked calls.
     */
    public boolean ignoringChanges = false;

    public RadioGridGroup(Context context) {
        this(context, null);
    }

    public RadioGridGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioGridGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 0 is GridLayout.HORIZONTAL, so children fill each row from left to right.
        this.setOrientation(0);
        this.checkedChangeListener = new RadioGridGroup.CheckedChangeListener();
        HierarchyDispatcher hierarchyDispatcher = new RadioGridGroup.HierarchyDispatcher();
        this.hierarchyDispatcher = hierarchyDispatcher;
        // Calls the superclass directly because this class's own override only sets the
        // dispatcher's delegate.
        super.setOnHierarchyChangeListener(hierarchyDispatcher);
        // Fit as many item columns as the screen width allows
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display d = windowManager.getDefaultDisplay();
            d.getMetrics(metrics);
            // Integer division drops the remainder. For example, a 1080 px screen with a 120 px
            // item size gives 9 columns.
            this.setColumnCount(metrics.widthPixels / this.getResources().getDimensionPixelOffset(R.dimen.proxy_group_item_size));
        }
    }


    public static void checkById(RadioGridGroup radioGridGroup, int id) {
        radioGridGroup.setCheckedId(id);
    }

    /**
     * Notifies the listener on every call, even when the id is unchanged.
     */
    private void setCheckedId(int id) {
        this.checkedId = id;
        if (this.checkedListener != null) {
            this.checkedListener.onCheckedIdChanged(this, id);
        }

    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A button that is already checked when added takes over the selection. The old button is
        // unchecked while changes are ignored, and the new id is recorded and reported before the
        // child is attached.
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton)child;
            if (button.isChecked()) {
                this.ignoringChanges = true;
                if (this.checkedId != View.NO_ID) {
                    this.setButtonChecked(this.checkedId, false);
                }

                this.ignoringChanges = false;
                this.setCheckedId(button.getId());
            }
        }

        super.addView(child, index, params);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return RadioGridGroup.class.getName();
    }

    public int getCheckedRadioButtonId() {
        return this.checkedId;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Applies a checked id that was set before inflation finished.
        if (this.checkedId != View.NO_ID) {
            this.ignoringChanges = true;
            this.setButtonChecked(this.checkedId, true);
            this.ignoringChanges = false;
            this.setCheckedId(this.checkedId);
        }
    }

    public void setOnCheckedChangeListener(RadioGridGroup.OnCheckedIdChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        this.hierarchyDispatcher.delegate = listener;
    }

    public void check(int id) {
        // NO_ID clears the selection, and the id that is already checked is a no-op. Callers that
        // want no callback detach checkedListener first, as ProxyGroupView does.
        if (id == View.NO_ID || id != this.checkedId) {
            if (this.checkedId != View.NO_ID) {
                this.setButtonChecked(this.checkedId, false);
            }

            if (id != View.NO_ID) {
                this.setButtonChecked(id, true);
            }

            this.setCheckedId(id);
        }

    }

    public final void setButtonChecked(int id, boolean checked) {
        // findViewById also searches deeper descendants. An id that does not match a RadioButton
        // is ignored.
        View radioButton = this.findViewById(id);
        if (radioButton instanceof RadioButton) {
            ((RadioButton)radioButton).setChecked(checked);
        }

    }

    /**
     * Wires each added button to the group and then forwards the event to any listener set from
     * outside.
     */
    public class HierarchyDispatcher implements ViewGroup.OnHierarchyChangeListener {

        public ViewGroup.OnHierarchyChangeListener delegate;

        public HierarchyDispatcher() {
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == RadioGridGroup.this && child instanceof RadioButton) {
                if (child.getId() == View.NO_ID) {
                    // Gives every button an id so that check and setButtonChecked can find it.
                    child.setId(View.generateViewId());
                }

                ((RadioButton)child).setOnCheckedChangeListener(RadioGridGroup.this.checkedChangeListener);
            }

            if (this.delegate != null) {
                this.delegate.onChildViewAdded(parent, child);
            }

        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            if (parent == RadioGridGroup.this && child instanceof RadioButton) {
                ((RadioButton)child).setOnCheckedChangeListener(null);
            }

            if (this.delegate != null) {
                this.delegate.onChildViewRemoved(parent, child);
            }

        }
    }

    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public CheckedChangeListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Returns early for state changes the group makes itself, which stops recursion.
            if (RadioGridGroup.this.ignoringChanges) {
                return;
            }

            // Uncheck the previous button without re-entering this listener
            RadioGridGroup.this.ignoringChanges = true;
            if (RadioGridGroup.this.checkedId != View.NO_ID) {
                RadioGridGroup.this.setButtonChecked(RadioGridGroup.this.checkedId, false);
            }

            RadioGridGroup.this.ignoringChanges = false;
            int id = buttonView.getId();
            // The changed button's id becomes checkedId, and checkedListener is told about it.
            RadioGridGroup.checkById(RadioGridGroup.this, id);
        }
    }

    public interface OnCheckedIdChangeListener {
        /**
         * Receives the new checked id, or NO_ID once the selection is cleared.
         */
        void onCheckedIdChanged(RadioGridGroup group, int checkedId);
    }
}
