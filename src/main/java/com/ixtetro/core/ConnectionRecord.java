package com.ixtetro.core;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One connection of the recent-requests log (table "records"). totalBytes: above 0 the bytes
 * carried, 0 while active, below 0 failed.
 */
@Entity(tableName = "records")
public class ConnectionRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long time;
    public String packageName;
    public String host;
    public int port;
    /** "TCP" or "UDP". */
    public String type;
    @ColumnInfo(name = "ruleType")
    public String rule;
    /** The policy (proxy) that carried the connection. */
    public String policy;
    public long totalBytes;

    public ConnectionRecord() {
    }

    @Ignore
    public ConnectionRecord(long time, String packageName, String host, String rule, String proxyGroup,
            String proxyName) {
        this.time = time;
        this.packageName = packageName;
        this.host = host;
        this.type = "";
        this.rule = rule;
        this.policy = proxyName != null ? proxyName : proxyGroup;
    }
}
