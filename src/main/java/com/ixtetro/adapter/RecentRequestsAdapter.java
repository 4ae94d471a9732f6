/*
 * Feeds paged ConnectionRecord rows into a RecyclerView. The adapter diffs pages with DiffUtil and
 * inflates item_recent_requests, and Holder.bindTo fills each row. Each row gets a host:port
 * title, a colored protocol label and a subtitle made of package name, rule, policy, transfer
 * result and time. In the subtitle, the first three segments carry lambdas that pass their value
 * to the adapter's listener through bindHost, bindUrl and bindPath. The app icon comes from
 * IconCache, or else from an IconLoadTask on the serial executor.
 */
package com.ixtetro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.main.util.IconCache;
import app.main.util.IconLoadTask;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtetro.R;
import com.ixtetro.activity.RecentRequestsActivity;
import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.log.AppHolder;

import d.a.a.d.b_2;
import d.a.a.d.c_2;
import d.a.a.d.d_2;
import d.a.a.d.e_2;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class RecentRequestsAdapter extends PagedListAdapter<ConnectionRecord, RecentRequestsAdapter.Holder> {

    /**
     * Read by the Holder methods each time a subtitle lambda runs, not copied at bind time, so
     * reassigning it also affects rows already bound.
     */
    public RecentRequestsActivity.OnTextClickListener listener;

    public RecentRequestsAdapter(RecentRequestsActivity.OnTextClickListener listener) {
        // Rows match only by object identity: two equal but distinct records count as different
        // items, so DiffUtil removes one row and inserts another. DiffUtil calls
        // areContentsTheSame only for pairs that already matched here.
        super(new DiffUtil.ItemCallback<ConnectionRecord>() {
            @Override
            public boolean areItemsTheSame(ConnectionRecord oldItem, ConnectionRecord newItem) {
                return oldItem == newItem;
            }

            @Override
            public boolean areContentsTheSame(ConnectionRecord oldItem, ConnectionRecord newItem) {
                return oldItem.equals(newItem);
            }
        });
        this.listener = listener;
    }

    @Override
    public RecentRequestsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the root's layout parameters apply.
        return new RecentRequestsAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_requests, parent, false));
    }

    @Override
    public void onBindViewHolder(RecentRequestsAdapter.Holder holder, int position) {
        ConnectionRecord recentRequest = getItem(position);
        holder.bindTo(recentRequest);
    }

    /**
     * Not static, so the callbacks can reach the adapter's listener. ButterKnife.bind fills the
     * four view fields through RecentRequestsAdapter$Holder_ViewBinding in the constructor, before
     * any bindTo.
     */
    public class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.icon)
        public ImageView icon;
        @BindView(R.id.title)
        public TextView title;
        @BindView(R.id.type)
        public TextView type;
        @BindView(R.id.sub_title)
        public TextView subTitle;

        public Holder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Sets all four views from one record, because rows are recycled and any view left unset
         * would keep the previous record's content.
         */
        public void bindTo(ConnectionRecord request) {
            Locale locale = Locale.getDefault();
            final Context ctx = AppHolder.getContext();

            // For host proxy and port 443 the title reads proxy:443.
            String titleString = String.format(locale, "%s:%d", request.host, request.port);
            title.setText(titleString);

            type.setText(request.type);
            // request.type must not be null, because switching on a null String throws. Unknown
            // types use 0 to clear the background, so a recycled row does not keep another
            // protocol's color.
            switch (request.type) {
                case "TCP":
                    type.setBackgroundResource(R.drawable.bg_recent_requests_type_tcp);
                    break;
                case "HTTP":
                    type.setBackgroundResource(R.drawable.bg_recent_requests_type_http);
                    break;
                case "HTTPS":
                    type.setBackgroundResource(R.drawable.bg_recent_requests_type_https);
                    break;
                default:
                    type.setBackgroundResource(0);
            }

            // Shows only the time of day, for example 14:05:09, with no date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String dateString = dateFormat.format(request.time);

            String upload = "";
            // A positive count is shown as a short size (1536 bytes gives about 1.5 kB), zero
            // shows Active, and any negative value shows Failed.
            if (request.totalBytes > 0) {
                upload = Formatter.formatShortFileSize(ctx, request.totalBytes);
            } else if (request.totalBytes == 0) {
                upload = "Active";
            } else {
                upload = "Failed";
            }

            // Both colors come from the row's own context and go to the b_2 of each of the three
            // segments.
            int highlightColor = ContextCompat.getColor(itemView.getContext(), R.color.white_pressed);
            int normalColor = ContextCompat.getColor(itemView.getContext(), R.color.white);
            // packageName, rule and policy each become a segment paired with a b_2 that holds
            // subTitle and a lambda. The lambdas send packageName through bindHost, rule through
            // bindUrl and policy through bindPath.
            d.a.a.d.f_2 t1 = new d.a.a.d.f_2(request.packageName);
            b_2 p1 = new b_2(subTitle, (view, span) -> bindHost(request, view, span));
            p1.i = highlightColor;
            p1.j = normalColor;
            t1.g = p1;
            d.a.a.d.f_2 t2 = new d.a.a.d.f_2(request.rule);
            b_2 p2 = new b_2(subTitle, (view, span) -> bindUrl(request, view, span));
            p2.i = highlightColor;
            p2.j = normalColor;
            t2.g = p2;
            d.a.a.d.f_2 t3 = new d.a.a.d.f_2(request.policy);
            b_2 p3 = new b_2(subTitle, (view, span) -> bindPath(request, view, span));
            p3.i = highlightColor;
            p3.j = normalColor;
            t3.g = p3;

            d.a.a.a_2 builder = new d.a.a.a_2();
            builder.a(t1);
            builder.a(" - ");
            builder.a(t2);
            builder.a(" - ");
            builder.a(t3);
            builder.a(" - ");
            builder.a(upload);
            builder.a(" - ");
            builder.a(dateString);

            // Prepend the pending prefix and shift every unit's start offsets by its length
            if (builder.d.length() > 0) {
                builder.c.insert(0, builder.d);
                if (!builder.a.isEmpty()) {
                    for (d.a.a.d.a_2 unit : builder.a) {
                        int[] starts = unit.b;
                        if (starts != null && starts.length != 0) {
                            for (int index = 0; index < starts.length; index++) {
                                int start = starts[index];
                                starts[index] = builder.d.length() + start;
                            }
                        }
                    }
                }
                // Offsets held in map f move by the same amount: with a two-character prefix, an
                // offset of 5 becomes 7.
                if (!builder.f.isEmpty()) {
                    for (Map.Entry<b_2, d.a.a.a_2.a_3> entry : builder.f.entrySet()) {
                        d.a.a.a_2.a_3 value = entry.getValue();
                        int offset = value.a;
                        value.a = builder.d.length() + offset;
                    }
                }
            }
            // These merges run after the shift, so entries from e and units from b keep their
            // offsets and are not moved by the prefix.
            if (!builder.e.isEmpty()) {
                builder.f.putAll(builder.e);
            }
            if (!builder.b.isEmpty()) {
                builder.a.addAll(builder.b);
            }

            // Apply the spans of every collected unit to the subtitle text
            SpannableStringBuilder spannable;
            // Empty text gives null, which TextView shows as empty. Text with no units is set
            // without any spans.
            if (builder.c.length() == 0) {
                spannable = null;
            } else if (builder.a.isEmpty()) {
                spannable = new SpannableStringBuilder(builder.c.toString());
            } else {
                // g is filled from c only while it is empty; fullText is what the c_2 and d_2
                // spans receive below.
                if (builder.g.length() == 0) {
                    builder.g.append(builder.c);
                }
                String fullText = builder.g.toString();
                spannable = new SpannableStringBuilder(builder.c);
                // Guards the movement method so that it is set only once per bind, from the first
                // unit that carries a b_2, however many such units there are.
                boolean movementMethodSet = false;
                for (d.a.a.d.a_2 unit : builder.a) {
                    String text = unit.a;
                    int[] starts = unit.b;
                    // Units with empty text or no offsets are skipped. A span covers length
                    // characters from each start, so a 3-character unit at start 4 covers 4 up to
                    // 7, with the end excluded.
                    if (!TextUtils.isEmpty(text) && starts != null && starts.length != 0) {
                        int length = text.length();
                        // Each unit is handled by the first type branch it matches; continue keeps
                        // it from reaching later branches.
                        if (unit instanceof d.a.a.d.f_2) {
                            d.a.a.d.f_2 textUnit = (d.a.a.d.f_2) unit;
                            b_2 clickable = textUnit.g;
                            if (clickable != null) {
                                if (clickable.j == 0) {
                                    clickable.j = 0;
                                }
                                if (clickable.h == 0) {
                                    clickable.h = 0;
                                }
                            }
                            for (int start : starts) {
                                if (textUnit.e != 0) {
                                    spannable.setSpan(new StyleSpan(textUnit.e), start, start + length, 33);
                                }
                                // A size above zero is rounded and applied in dp, so 13.6 becomes
                                // 14dp; zero or a negative size adds no size span.
                                if (textUnit.f > 0.0F) {
                                    spannable.setSpan(new AbsoluteSizeSpan(Math.round(textUnit.f), true), start, start + length, 33);
                                }
                                if (clickable != null) {
                                    if (!movementMethodSet) {
                                        TextView textView = clickable.g;
                                        if (textView != null) {
                                            // One instance is created on first need and kept in a
                                            // static field, so every row shares it.
                                            if (d.a.a.c.a_2.b == null) {
                                                d.a.a.c.a_2.b = new d.a.a.c.a_2();
                                            }
                                            textView.setMovementMethod(d.a.a.c.a_2.b);
                                        }
                                        movementMethodSet = true;
                                    }
                                    spannable.setSpan(new d.a.a.b.a_2(clickable), start, start + length, 33);
                                }
                            }
                            continue;
                        }
                        // c_2 and d_2 units get fullText along with the unit, with one span at
                        // every start offset, as f_2 units do.
                        if (unit instanceof c_2) {
                            c_2 imageUnit = (c_2) unit;
                            for (int start : starts) {
                                spannable.setSpan(new d.a.a.b.b_2(fullText, imageUnit), start, start + length, 33);
                            }
                            continue;
                        }
                        if (unit instanceof d_2) {
                            d_2 labelUnit = (d_2) unit;
                            for (int start : starts) {
                                spannable.setSpan(new d.a.a.b.c_2(fullText, labelUnit), start, start + length, 33);
                            }
                            continue;
                        }
                        // Unlike the f_2 case, a bare b_2 unit gets a span only at its first start
                        // offset.
                        if (unit instanceof b_2) {
                            b_2 clickableUnit = (b_2) unit;
                            if (!movementMethodSet) {
                                TextView textView = clickableUnit.g;
                                if (textView != null) {
                                    if (d.a.a.c.a_2.b == null) {
                                        d.a.a.c.a_2.b = new d.a.a.c.a_2();
                                    }
                                    textView.setMovementMethod(d.a.a.c.a_2.b);
                                }
                                movementMethodSet = true;
                            }
                            int start = starts[0];
                            spannable.setSpan(new d.a.a.b.a_2(clickableUnit), start, length + start, 33);
                            continue;
                        }
                        if (unit instanceof e_2) {
                            int start = starts[0];
                            spannable.setSpan(null, start, length + start, 0);
                        }
                    }
                }
            }
            subTitle.setText(spannable);

            // A cached drawable is shown at once. Otherwise the placeholder is shown and the view
            // loads the icon. Either way the view is first tagged with its package, so a load for a
            // package it showed before is dropped. Loads on SERIAL_EXECUTOR run one at a time,
            // in order.
            IconCache iconCache = IconCache.INSTANCE;
            ImageView imageView = icon;
            String host = request.packageName;
            Drawable drawable = iconCache.cache.get(host);
            imageView.setTag(R.id.icon_tag, host);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                // The placeholder replaces the recycled row's old icon while the load runs.
                imageView.setImageResource(R.mipmap.ic_app_placeholder);
                new IconLoadTask(iconCache, host, imageView).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }

        /**
         * bindHost, bindUrl and bindPath ignore the view and span they receive and pass one record
         * field to the listener as it is set when they run.
         */
        public void bindHost(ConnectionRecord request, TextView view, d.a.a.b.a_2 span) {
            listener.onTextClick(request.packageName);
        }

        public void bindUrl(ConnectionRecord request, TextView view, d.a.a.b.a_2 span) {
            listener.onTextClick(request.rule);
        }

        public void bindPath(ConnectionRecord request, TextView view, d.a.a.b.a_2 span) {
            listener.onTextClick(request.policy);
        }
    }
}
