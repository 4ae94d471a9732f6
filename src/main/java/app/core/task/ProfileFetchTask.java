/*
 * Loads profile text from a URL or URI on a plain background thread and builds a `Profile` from
 * it. A cancelable progress dialog is shown meanwhile. The result is posted back to the main
 * looper, where `onFetched` gets the profile or null. Cancelling doesn't stop the load; it only
 * drops the result. `read` chooses between downloading over http(s) and opening the URI through
 * the content resolver, and `nameOf` derives the profile name.
 */
package app.core.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.ixtetro.R;
import com.ixtetro.core.profile.Profile;
import com.ixtetro.log.AppHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Fetches a profile from an http(s) URL or a content/file URI in the background, with a progress
 * dialog the user may cancel, and hands it to {@link #onFetched} on the main thread: null when it
 * can't be read or doesn't parse. Its name is the last path segment (or the file's display name)
 * without extension.
 */
public abstract class ProfileFetchTask {
    private static final String TAG = "ProfileFetchTask";

    private final Activity activity;
    private final String url;
    /**
     * Set by the dialog's cancel listener and checked once the result reaches the main thread.
     */
    private volatile boolean cancelled;

    public ProfileFetchTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public abstract void onFetched(Profile profile);

    /** The user cancelled the fetch; onFetched is not called. */
    public void onCancelled() {
    }

    public void fetch() {
        // The arguments are an indeterminate, cancelable dialog whose cancel marks the task
        // cancelled.
        ProgressDialog progress = ProgressDialog.show(activity, null, activity.getText(R.string.fetching), true, true,
                dialog -> {
                    cancelled = true;
                    onCancelled();
                });
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Profile profile = load();
            // Posting to the main looper makes `onFetched` and the dialog dismissal run on the UI
            // thread.
            main.post(() -> {
                if (cancelled) {
                    return;
                }
                // A finishing activity's dialog isn't dismissed, but `onFetched` still runs.
                if (!activity.isFinishing()) {
                    progress.dismiss();
                }
                onFetched(profile);
            });
        }, TAG).start();
    }

    private Profile load() {
        Uri uri = Uri.parse(url.trim());
        try {
            // Any read, parse or runtime failure (for example, a provider refusing access) is
            // logged and turns into null.
            return new Profile(nameOf(uri), read(uri));
        } catch (IOException | ParseException | RuntimeException e) {
            AppHolder.error(TAG, "fetch " + url + ": " + e);
            return null;
        }
    }

    private String read(Uri uri) throws IOException {
        // A URI without a scheme gives "null" here, so it goes to the content resolver, like
        // "content" and "file" URIs.
        String scheme = String.valueOf(uri.getScheme());
        if (scheme.equals("http") || scheme.equals("https")) {
            return download(uri.toString());
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return readAll(in);
    }

    /** The text at an http(s) URL: 15 s to connect and 15 s to read, any answer but 200 fails. */
    public static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails, so 404 throws "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // Closes the stream it was given and decodes all bytes as UTF-8 at once.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = stream.read(buffer); n >= 0; n = stream.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String nameOf(Uri uri) {
        String name = null;
        // Content URIs ask the provider for a display name; a failing query is logged and the code
        // falls back to the path.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                AppHolder.error(TAG, "name of " + uri + ": " + e);
            }
        }
        if (name == null) {
            // For a path ending in /dir/my.conf this takes "my.conf". Without a path segment it
            // takes the host, so "a.b" gives "a" after the next step.
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();
        }
        // Only the last extension is cut ("x.tar.gz" becomes "x.tar"), and a name that starts with
        // its only dot, like ".conf", stays whole.
        if (name != null && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }
}
