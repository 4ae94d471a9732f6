package com.ixtetro.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import unnamed.Host;

@Dao
public abstract class HostDao {
    @Query("SELECT * FROM hosts ORDER BY position, id")
    public abstract List<Host> getAll();

    @Query("SELECT * FROM hosts ORDER BY position, id")
    public abstract LiveData<List<Host>> observeAll();

    @Insert
    public abstract long insert(Host host);

    @Update
    public abstract int update(Host host);

    /** Puts a deleted entry back as it was (same id and position). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long restore(Host host);

    @Query("DELETE FROM hosts WHERE id = :id AND hostname = :hostname AND addresses = :addresses AND position = :position")
    abstract int deleteExact(long id, String hostname, String addresses, int position);

    @Query("UPDATE hosts SET position = :position WHERE id = :id")
    abstract void setPosition(long id, int position);

    /** Deletes the entry only if it is stored exactly as given; false when it changed or is gone. */
    public boolean delete(Host host) {
        return deleteExact(host.id, host.hostname, host.addresses, host.position) > 0;
    }

    /**
     * Stores {@code newOrder} as the list's order, only if the stored list still is {@code expected};
     * false when it changed meanwhile. Run it in a transaction.
     */
    public boolean saveOrder(List<Host> expected, List<Host> newOrder) {
        if (!getAll().equals(expected)) return false;
        for (int i = 0; i < newOrder.size(); i++) {
            setPosition(newOrder.get(i).id, i);
        }
        return true;
    }
}
