/*
 * Fetches an icon on a background thread and stores it in the shared cache. It sets the icon on
 * the UI thread only if the view's tag still names this package. Callers must set that tag before
 * running the task.
 */
package app.main.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixtetro.R;

/**
 * Loads an app's icon, caches it, and shows it in the ImageView unless the view has been rebound
 * to another package meanwhile (its R.id.icon_tag tag).
 */
public class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
    private final IconCache iconCache;
    private final String packageName;
    private final ImageView imageView;

    public IconLoadTask(IconCache iconCache, String packageName, ImageView imageView) {
        this.iconCache = iconCache;
        this.packageName = packageName;
        this.imageView = imageView;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        // A null package loads nothing, and the view is left as it is.
        if (packageName == null) {
            return null;
        }
        try {
            Drawable icon = imageView.getContext().getPackageManager().getApplicationIcon(packageName);
            // Cached even when the view has been rebound, so a later bind of this package finds
            // it.
            iconCache.cache.put(packageName, icon);
            return icon;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package gives no icon.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable icon) {
        // A recycled view now tagged with another package keeps its current image.
        if (icon != null && packageName.equals(imageView.getTag(R.id.icon_tag))) {
            imageView.setImageDrawable(icon);
        }
    }
}
