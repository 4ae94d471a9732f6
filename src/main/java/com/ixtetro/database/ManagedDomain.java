package com.ixtetro.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A managed-domain entry: its name and value, as the managed-domain parser reads them.
 */
@Entity(tableName = "managed_domains")
public class ManagedDomain {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String name = "";
    @NonNull
    public String value = "";
}
