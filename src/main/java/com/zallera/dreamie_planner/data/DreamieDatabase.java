/*
 * Declares the notes database and its three DAO accessors. It hands out one process-wide instance,
 * built on the first getInstance call.
 */
package com.zallera.dreamie_planner.data;

import android.app.Application;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's notes database: tables note, repeat and repeat_day. Room builds DreamieDatabase_Impl.
 */
public abstract class DreamieDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "dreamie_planner.db";

    static DreamieDatabase INSTANCE;

    public abstract EventDao eventDao();

    public abstract ItemKeys itemKeysDao();

    public abstract RepeatDayDao repeatDayDao();

    public static DreamieDatabase getInstance(Application application) {
        // The lock covers both the null check and the build, so concurrent first calls create only
        // one database.
        synchronized (DreamieDatabase.class) {
            if (INSTANCE == null)
                INSTANCE = Room.databaseBuilder(application, DreamieDatabase.class, DATABASE_NAME).build();
            return INSTANCE;
        }
    }
}
