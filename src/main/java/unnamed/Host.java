package unnamed;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/** A user's hosts entry: a host name and the addresses it resolves to (comma-separated), in list order. */
@Entity(tableName = "hosts")
public final class Host {
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    public String hostname = "";
    @NonNull
    public String addresses = "";
    /** Position in the user's list. */
    public int position;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Host)) return false;
        Host host = (Host) o;
        return id == host.id && position == host.position && hostname.equals(host.hostname)
                && addresses.equals(host.addresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, hostname, addresses, position);
    }
}
