package com.ixtetro.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.database.AppDatabase;

/** The request log, newest first, in pages of 100 (the same paging as the log's search). */
public class RecentRequestsViewModel extends ViewModel {
    public final LiveData<PagedList<ConnectionRecord>> results = new LivePagedListBuilder<>(
            AppDatabase.getInstance().recordDao().getAll(),
            new PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(100).build()).build();
}
