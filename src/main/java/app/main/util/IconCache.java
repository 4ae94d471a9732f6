package app.main.util;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/** App icons by package name, kept for the life of the process (the most recently used ones). */
public final class IconCache {
    public static final IconCache INSTANCE = new IconCache();

    public final LruCache<String, Drawable> cache = new LruCache<>(200);

    private IconCache() {
    }
}
