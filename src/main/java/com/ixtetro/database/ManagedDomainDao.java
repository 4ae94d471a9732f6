/*
 * Reads all managed-domain entries, ordered by their generated id.
 */
package com.ixtetro.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ManagedDomainDao {
    @Query("SELECT * FROM managed_domains ORDER BY id")
    List<ManagedDomain> getAll();
}
