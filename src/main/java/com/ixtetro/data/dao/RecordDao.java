package com.ixtetro.data.dao;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ixtetro.core.ConnectionRecord;

@Dao
public interface RecordDao {
    @Insert
    void insert(ConnectionRecord record);

    @Query("SELECT * FROM records ORDER BY time DESC")
    DataSource.Factory<Integer, ConnectionRecord> getAll();

    @Query("DELETE FROM records")
    void deleteAll();
}
