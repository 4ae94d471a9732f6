package com.ixtetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixtetro.adapter.RecentRequestsAdapter;
import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.data.dao.RecordDao;
import com.ixtetro.database.AppDatabase;
import com.ixtetro.log.AppHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentRequestsActivityTest {
    private static ConnectionRecord record(long time, String pkg, String host, String rule, String policy) {
        ConnectionRecord record = new ConnectionRecord(time, pkg, host, rule, null, policy);
        record.port = 443;
        record.type = "HTTPS";
        return record;
    }

    private static RecentRequestsAdapter.Holder row(RecentRequestsActivity screen, int position) {
        View list = screen.mRecyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (RecentRequestsAdapter.Holder) screen.mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void logIsListedLiveAndATappedPartIsSearchedFor() {
        AppHolder.init(RuntimeEnvironment.getApplication());
        RecordDao dao = AppDatabase.getInstance().recordDao();
        dao.insert(record(1000, "org.example.chat", "chat.example.org", "DOMAIN-SUFFIX", "Proxy"));
        dao.insert(record(2000, "org.example.browser", "news.example.com", "FINAL", "DIRECT"));
        RecentRequestsActivity screen = Screens.launched(RecentRequestsActivity.class, RecentRequestsActivity::start).get();
        Screens.waitFor(() -> screen.adapter.getItemCount() == 2);
        RecentRequestsAdapter.Holder top = row(screen, 0);
        assertEquals("news.example.com:443", top.title.getText().toString());
        assertTrue(top.subTitle.getText().toString().startsWith("org.example.browser - FINAL - DIRECT - Active - "));

        dao.insert(record(3000, "org.example.chat", "cdn.example.org", "DOMAIN-SUFFIX", "Proxy"));
        Screens.waitFor(() -> screen.adapter.getItemCount() == 3);
        assertEquals("cdn.example.org:443", row(screen, 0).title.getText().toString());

        Spanned subtitle = (Spanned) row(screen, 0).subTitle.getText();
        ClickableSpan[] parts = subtitle.getSpans(0, subtitle.length(), ClickableSpan.class);
        assertEquals(3, parts.length);
        parts[0].onClick(row(screen, 0).subTitle);
        assertEquals(View.VISIBLE, screen.mSearchEdit.getVisibility());
        assertEquals("org.example.chat", screen.mSearchEdit.getText().toString());
        Screens.waitFor(() -> screen.adapter.getItemCount() == 2);
        assertEquals("chat.example.org:443", row(screen, 1).title.getText().toString());

        screen.onBackPressed();
        Screens.waitFor(() -> screen.adapter.getItemCount() == 3);
    }
}
