/*
 * Room access to the connection log: adding a record, paging all records or a caller-built search,
 * and clearing the log.
 */
package com.ixtetro.data.dao;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.ixtetro.core.ConnectionRecord;

@Dao
public interface RecordDao {
    @Insert
    void insert(ConnectionRecord record);

    /**
     * Paged so the list loads rows as needed, the newest record first.
     */
    @Query("SELECT * FROM records ORDER BY time DESC")
    DataSource.Factory<Integer, ConnectionRecord> getAll();

    /** The rows a search statement over `records` selects (RecentRequestsActivity builds it). */
    @RawQuery(observedEntities = ConnectionRecord.class)
    DataSource.Factory<Integer, ConnectionRecord> search(SupportSQLiteQuery query);

    /**
     * Empties the whole log.
     */
    @Query("DELETE FROM records")
    void deleteAll();
}
