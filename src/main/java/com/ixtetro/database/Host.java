package com.ixtetro.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A local host entry: a host name and its addresses, comma-separated.
 */
@Entity(tableName = "hosts")
public class Host {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String hostname = "";
    @NonNull
    public String addresses = "";

    public Host() {
    }

    @Ignore
    public Host(@NonNull String hostname, @NonNull String addresses) {
        this.hostname = hostname;
        this.addresses = addresses;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Host)) {
            return false;
        }
        Host other = (Host) o;
        return id == other.id && hostname.equals(other.hostname) && addresses.equals(other.addresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, hostname, addresses);
    }
}
