package com.ixtetro.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class HostDao {
    @Query("SELECT * FROM hosts ORDER BY id")
    public abstract List<Host> getAll();

    @Query("DELETE FROM hosts WHERE id = :id AND hostname = :hostname AND addresses = :addresses")
    abstract int deleteIfUnchanged(long id, String hostname, String addresses);

    /**
     * Deletes the entry only while it is stored exactly so; false when it changed or is gone.
     */
    public boolean delete(Host host) {
        return deleteIfUnchanged(host.id, host.hostname, host.addresses) > 0;
    }

    /** Puts a deleted entry back under its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void restore(Host host);
}
