/*
 * Shows a paged list of connection records and lets the user filter it through a search field in
 * the toolbar. One observer, resultsObserver, feeds the adapter and is moved between two sources:
 * the view model's default results, or a paged LIKE query built for the current search text.
 * Opening search shows the field and keyboard. Each text change either restores the default source
 * (empty text) or replaces the search source. Back closes search before it leaves the activity.
 * The observer and view model must exist before the first clearSearchResults call, which is why
 * onCreate assigns them first.
 */
package com.ixtetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomSQLiteQuery;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtetro.R;
import com.ixtetro.adapter.RecentRequestsAdapter;
import com.ixtetro.base.BaseActivity;
import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.data.dao.RecordDao;
import com.ixtetro.data.dao.RecordDao_Impl;
import com.ixtetro.data.dao.RecordSearchDataSourceFactory;
import com.ixtetro.database.AppDatabase;
import com.ixtetro.viewmodel.RecentRequestsViewModel;

public class RecentRequestsActivity extends BaseActivity implements TextWatcher {
    @BindView(R.id.toolbar) public Toolbar mToolbar;
    @BindView(R.id.recycler_view) public RecyclerView mRecyclerView;
    @BindView(R.id.search_edit) public EditText mSearchEdit;

    public RecentRequestsViewModel viewModel;
    /**
     * Tapping a query text in a row opens search and fills the field, and the text change then
     * runs afterTextChanged, which starts a search for that text.
     */
    public RecentRequestsAdapter adapter = new RecentRequestsAdapter(query -> {
        showSearch();
        mSearchEdit.setText(query);
    });

    /**
     * The same observer instance is attached to only one source at a time, so the default list and
     * search results never both write into the adapter.
     */
    public Observer<PagedList<ConnectionRecord>> resultsObserver;
    /**
     * Null whenever no search query is active.
     */
    public LiveData<PagedList<ConnectionRecord>> searchResults;
    /**
     * Read by onPrepareOptionsMenu to hide the search action and by onBackPressed to decide
     * whether back closes search or the activity.
     */
    public boolean searchActive = false;

    public interface OnTextClickListener {
        void onTextClick(String query);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, RecentRequestsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_requests);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        viewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
                .get(RecentRequestsViewModel.class);
        resultsObserver = records -> {
            // The offset is captured before the new list is submitted. If the user was at the very
            // top (offset 0), the list is scrolled back to position 0 after the diff commits, so
            // rows inserted above stay visible. A user scrolled further down keeps their place.
            final int oldOffset = mRecyclerView.computeVerticalScrollOffset();
            Runnable commitCallback = () -> {
                if (oldOffset == 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(0);
                    }
                }
            };
            adapter.submitList(records, commitCallback);
        };

        mSearchEdit.addTextChangedListener(this);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(adapter);
        // Attaches the default source, which needs viewModel and resultsObserver to be assigned
        // already.
        clearSearchResults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recent_requests, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // showSearch and onBackPressed call supportInvalidateOptionsMenu, which re-runs this so
        // the search action hides while the field is open.
        if (searchActive) {
            MenuItem searchItem = menu.findItem(R.id.search);
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            showSearch();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (searchActive) {
            searchActive = false;

            // Emptying the text fires afterTextChanged with an empty query, which already switches
            // back to the default list before the field is hidden.
            mSearchEdit.setText("");
            mSearchEdit.clearFocus();
            mSearchEdit.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
            }
            supportInvalidateOptionsMenu();

            clearSearchResults();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Detaches any search source and reattaches the default one, so the adapter shows the
     * unfiltered records again.
     */
    public final void clearSearchResults() {
        if (searchResults != null) {
            searchResults.removeObserver(resultsObserver);
            searchResults = null;
        }
        viewModel.results.observe(this, resultsObserver);
    }

    public final void showSearch() {
        searchActive = true;

        mSearchEdit.setVisibility(View.VISIBLE);
        mSearchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearchEdit, 0);
        }
        supportInvalidateOptionsMenu();
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();
        // Covers the field being cleared, for example by onBackPressed, and falls back to the
        // default list.
        if (TextUtils.isEmpty(query)) {
            clearSearchResults();
        } else {
            if (searchResults != null) {
                searchResults.removeObserver(resultsObserver);
                searchResults = null;
            }
            // The default source is detached so that its updates cannot overwrite the search
            // results in the adapter.
            viewModel.results.removeObserver(resultsObserver);

            RecordDao dao = AppDatabase.getInstance().recordDao();
            // For example "443" becomes "%443%", which matches any value containing 443 anywhere.
            // A % or _ typed by the user keeps its LIKE wildcard meaning.
            String pattern = "%" + query + "%";
            RecordDao_Impl daoImpl = (RecordDao_Impl) dao;
            // The same pattern is matched against each of the six searchable columns.
            RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM records WHERE host LIKE ? OR port LIKE ? OR policy LIKE ? OR packageName LIKE ? OR type LIKE ? OR ruleType LIKE ? ORDER BY time DESC",
                    6);
            // SQLite bind indexes start at 1, so 1 through 6 fill the six placeholders.
            for (int i = 1; i <= 6; i++) {
                statement.bindString(i, pattern);
            }
            RecordSearchDataSourceFactory factory = new RecordSearchDataSourceFactory(daoImpl, statement);
            // With placeholders disabled, the list holds only rows that are already loaded, in
            // pages of 100.
            PagedList.Config config = new PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(100)
                    .build();

            // A new LiveData is built on every non-empty edit, and the previous one was detached
            // above.
            searchResults = new LivePagedListBuilder<>(factory, config).build();
            searchResults.observe(this, resultsObserver);
        }
    }
}
