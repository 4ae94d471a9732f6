/*
 * Shows sponsors in a RecyclerView with one TextView row each. Each submitted list is diffed
 * through DIFF, so only rows that changed are rebound.
 */
package l4;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtetro.R;

import b4.Sponsor;

/** One row (item_sponsor) per sponsor, showing its name. */
public final class SponsorListAdapter extends ListAdapter<Sponsor, SponsorListAdapter.Holder> {
    /**
     * Rows are keyed by name and rebound only when equals fails, so renaming a sponsor counts as
     * removing one row and inserting another, not as an update.
     */
    private static final DiffUtil.ItemCallback<Sponsor> DIFF = new DiffUtil.ItemCallback<Sponsor>() {
        @Override
        public boolean areItemsTheSame(@NonNull Sponsor a, @NonNull Sponsor b) {
            return a.getName().equals(b.getName());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Sponsor a, @NonNull Sponsor b) {
            return a.equals(b);
        }
    };

    public SponsorListAdapter() {
        super(DIFF);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item_sponsor layout's root must be a TextView, because it is cast here and bound
        // directly; attachToRoot false leaves adding the row to the RecyclerView.
        return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsor, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ((TextView) holder.itemView).setText(getItem(position).getName());
    }

    /**
     * Keeps no view fields of its own, because binding writes straight to itemView.
     */
    public static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
