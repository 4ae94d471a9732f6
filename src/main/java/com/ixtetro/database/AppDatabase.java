package com.ixtetro.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixtetro.core.ConnectionRecord;
import com.ixtetro.data.dao.RecordDao;
import com.ixtetro.log.AppHolder;

import unnamed.Host;

/**
 * The app's Room database: the recent-requests log, managed domains and hosts. Screens query it on
 * the main thread, so main-thread queries are allowed.
 */
@Database(entities = {ConnectionRecord.class, ManagedDomain.class, Host.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;
    private static Context instanceContext;

    public static synchronized AppDatabase getInstance() {
        Context context = AppHolder.getContext();
        if (instance == null || instanceContext != context) {
            instance = Room.databaseBuilder(context, AppDatabase.class, "surfboard.db")
                    .allowMainThreadQueries()
                    .build();
            instanceContext = context;
        }
        return instance;
    }

    public abstract RecordDao recordDao();

    public abstract ManagedDomainDao managedDomainDao();

    public abstract HostDao hostDao();
}
