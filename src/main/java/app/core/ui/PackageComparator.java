/*
 * Sorts packages alphabetically by app label, using a locale-aware Collator and a label cache.
 */
package app.core.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** Orders packages by their app label, as the user reads it (the package name breaks ties). */
public class PackageComparator implements Comparator<PackageInfo> {
    private final PackageManager pm;
    private final Collator collator;
    /**
     * A sort calls `compare` many times, so each package's label is asked of the PackageManager
     * only once per comparator.
     */
    private final Map<String, String> labels = new HashMap<>();

    public PackageComparator(Context context, PackageManager pm) {
        this.pm = pm;
        // Uses the first configured locale.
        this.collator = Collator.getInstance(context.getResources().getConfiguration().getLocales().get(0));
    }

    @Override
    public int compare(PackageInfo a, PackageInfo b) {
        int byLabel = collator.compare(label(a), label(b));
        // Two packages with the same label are ordered by package name, so they never compare
        // equal.
        return byLabel != 0 ? byLabel : a.packageName.compareTo(b.packageName);
    }

    private String label(PackageInfo info) {
        String label = labels.get(info.packageName);
        if (label == null) {
            label = String.valueOf(pm.getApplicationLabel(info.applicationInfo));
            labels.put(info.packageName, label);
        }
        return label;
    }
}
