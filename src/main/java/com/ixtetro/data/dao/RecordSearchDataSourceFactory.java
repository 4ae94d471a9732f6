package com.ixtetro.data.dao;

import androidx.paging.DataSource;
import androidx.room.RoomSQLiteQuery;

import com.ixtetro.core.ConnectionRecord;

/** The pages of a search query over the request log (the statement with its arguments bound). */
public class RecordSearchDataSourceFactory extends DataSource.Factory<Integer, ConnectionRecord> {
    private final RecordDao_Impl dao;
    private final RoomSQLiteQuery statement;

    public RecordSearchDataSourceFactory(RecordDao_Impl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public DataSource<Integer, ConnectionRecord> create() {
        return dao.search(statement).create();
    }
}
