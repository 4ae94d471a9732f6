/*
 * Checks the recent-requests screen over records in the app database. Rows are newest first and
 * update as records are inserted. A tapped part of a subtitle becomes the search text and filters
 * the rows. A recycled row ends with the icon of the app it was last bound to, even when an
 * earlier icon load finishes later.
 */
package com.ixtetro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.*;
import android.os.*;
import android.text.*;
import android.text.style.*;
import android.view.*;
import app.main.util.IconCache;
import com.ixtetro.adapter.*;
import com.ixtetro.core.*;
import com.ixtetro.data.dao.*;
import com.ixtetro.database.*;
import org.junit.*;
import java.util.concurrent.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RecentRequestsActivityTest {
    /**
     * Sets port 443 and type HTTPS, so titles read host:443.
     */
    private static ConnectionRecord record(long time, String pkg, String host, String rule, String policy) {
        ConnectionRecord record = new ConnectionRecord(time, pkg, host, rule, null, policy);
        record.port = 443;
        record.type = "HTTPS";
        return record;
    }

    private static RecentRequestsAdapter.Holder row(RecentRequestsActivity screen, int position) {
        return Screens.row(screen.mRecyclerView, position);
    }

    @Test
    public void logIsListedLiveAndATappedPartIsSearchedFor() {
        RecordDao dao = AppDatabase.getInstance().recordDao();
        dao.insert(record(1000, "org.example.chat", "chat.example.org", "DOMAIN-SUFFIX", "Proxy"));
        dao.insert(record(2000, "org.example.browser", "news.example.com", "FINAL", "DIRECT"));
        RecentRequestsActivity screen = Screens.launched(RecentRequestsActivity.class, RecentRequestsActivity::start).get();
        Screens.waitFor(() -> screen.adapter.getItemCount() == 2);
        assertEquals("news.example.com:443", row(screen, 0).title.getText().toString());
        // The subtitle joins package, rule, policy and state with dashes; the text after them is
        // not checked.
        assertTrue(row(screen, 0).subTitle.getText().toString().startsWith("org.example.browser - FINAL - DIRECT - Active - "));

        // Inserted while the screen is open; the list updates itself and puts the newest record on
        // top.
        dao.insert(record(3000, "org.example.chat", "cdn.example.org", "DOMAIN-SUFFIX", "Proxy"));
        Screens.waitFor(() -> screen.adapter.getItemCount() == 3);
        assertEquals("cdn.example.org:443", row(screen, 0).title.getText().toString());

        Spanned subtitle = (Spanned) row(screen, 0).subTitle.getText();
        ClickableSpan[] parts = subtitle.getSpans(0, subtitle.length(), ClickableSpan.class);
        // The subtitle has three clickable parts, and the first is the package. Tapping it shows
        // the search box filled with that package, which leaves the two chat records, the older
        // one second.
        assertEquals(3, parts.length);
        parts[0].onClick(row(screen, 0).subTitle);
        assertEquals(View.VISIBLE, screen.mSearchEdit.getVisibility());
        assertEquals("org.example.chat", screen.mSearchEdit.getText().toString());
        Screens.waitFor(() -> screen.adapter.getItemCount() == 2);
        assertEquals("chat.example.org:443", row(screen, 1).title.getText().toString());

        // Back closes the search and brings back all three records.
        screen.onBackPressed();
        Screens.waitFor(() -> screen.adapter.getItemCount() == 3);
    }

    @Test
    public void aRecycledRowShowsTheIconOfItsNewApp() throws Exception {
        // Two distinct drawables, so assertSame can tell which icon ended up in the row.
        Drawable chat = new ColorDrawable(0xff00ff00);
        Drawable browser = new ColorDrawable(0xff0000ff);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("org.example.chat", chat);
        RecordDao dao = AppDatabase.getInstance().recordDao();
        dao.insert(record(1000, "org.example.chat", "chat.example.org", "DOMAIN-SUFFIX", "Proxy"));
        dao.insert(record(2000, "org.example.browser", "news.example.com", "FINAL", "DIRECT"));
        RecentRequestsActivity screen = Screens.launched(RecentRequestsActivity.class, RecentRequestsActivity::start).get();
        Screens.waitFor(() -> screen.adapter.getItemCount() == 2);
        RecentRequestsAdapter.Holder holder = row(screen, 0);
        // The chat icon is removed so that binding must load it, while the browser icon is already
        // cached.
        IconCache.INSTANCE.cache.remove("org.example.chat");
        IconCache.INSTANCE.cache.put("org.example.browser", browser);

        // the row starts loading the chat app's icon, then is rebound to the browser, whose icon is cached
        screen.adapter.onBindViewHolder(holder, 1);
        screen.adapter.onBindViewHolder(holder, 0);
        // Queues a task behind the icon load on AsyncTask's serial executor and waits for it, so
        // the chat load has run when the latch opens.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Idling delivers the load's result; the chat icon is now cached, yet the row keeps the
        // browser icon because it was rebound.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(chat, IconCache.INSTANCE.cache.get("org.example.chat"));
        assertSame(browser, holder.icon.getDrawable());
    }
}
