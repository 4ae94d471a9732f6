package com.ixtetro.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ixtetro.log.AppHolder;

import unnamed.Host;

/** The app's Room database. The hosts screen reads it on the main thread, so it allows that. */
@Database(entities = {Host.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract HostDao hostDao();

    public static AppDatabase getInstance() {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(AppHolder.getContext(), AppDatabase.class, "surfboard.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
