/*
 * Looks up the four row views of a RecentRequestsAdapter.Holder by id and stores them in its
 * fields. findRequiredViewAsType throws, naming the field, if a view is missing or of the wrong
 * type.
 */
package com.ixtetro.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtetro.R;

public class RecentRequestsAdapter$Holder_ViewBinding implements Unbinder {
    public RecentRequestsAdapter$Holder_ViewBinding(RecentRequestsAdapter.Holder holder, View view) {
        holder.icon = Utils.findRequiredViewAsType(view, R.id.icon, "field 'icon'", ImageView.class);
        holder.title = Utils.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
        holder.type = Utils.findRequiredViewAsType(view, R.id.type, "field 'type'", TextView.class);
        holder.subTitle = Utils.findRequiredViewAsType(view, R.id.sub_title, "field 'subTitle'", TextView.class);
    }

    /**
     * The body is empty, so the holder keeps its view references after unbind.
     */
    @Override
    public void unbind() {
    }
}
