/*
 * Supplies the concrete database. It creates the three tables on first open and turns on foreign
 * keys on every open. It names the tables the invalidation tracker watches and makes each DAO
 * lazily. The open helper built in createOpenHelper calls createAllTables or onOpen as SQLite
 * reports. Because the tracker watches note, repeat and repeat_day, LiveData and paged queries
 * rerun after writes. clearAllTables empties all three tables in one transaction.
 */
package com.zallera.dreamie_planner.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Room implementation of DreamieDatabase, written in the form Room 2.2 generates. Deleting a note
 * deletes its repeat and repeat_day rows (foreign keys, cascade).
 */
@SuppressWarnings("unchecked")
public final class DreamieDatabase_Impl extends DreamieDatabase {
  /**
   * volatile lets the unlocked first read in eventDao see a DAO that another thread finished
   * building.
   */
  private volatile EventDao _eventDao;

  private volatile ItemKeys _itemKeys;

  private volatile RepeatDayDao _repeatDayDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; RoomOpenHelper stores the two strings after the delegate as identity
    // hashes and compares them on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // note_id is AUTOINCREMENT, so the ids of deleted notes are never handed out again;
        // booleans are stored as INTEGER 0 or 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `note` (`note_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` INTEGER NOT NULL, `title` TEXT, `color` TEXT, `icon` TEXT, `place` TEXT, `description` TEXT, `date_time` TEXT, `end_time` TEXT, `noti_time` TEXT, `is_done` INTEGER NOT NULL, `has_time` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `is_external` INTEGER NOT NULL, `is_repeat` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `repeat_no` INTEGER NOT NULL, `repeat_unit` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        // At most one repeat row per note, keyed by note_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `repeat` (`note_id` INTEGER NOT NULL, `date_time_start` TEXT, `date_time_end` TEXT, `repeat_no` INTEGER NOT NULL, `repeat_unit` INTEGER NOT NULL, `counting_type` INTEGER NOT NULL, `by_day` TEXT, PRIMARY KEY(`note_id`), FOREIGN KEY(`note_id`) REFERENCES `note`(`note_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // One repeat_day row per note and date_stamp; is_done is nullable here, unlike
        // note.is_done.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `repeat_day` (`note_id` INTEGER NOT NULL, `date_stamp` TEXT NOT NULL, `date_time` TEXT, `is_done` INTEGER, PRIMARY KEY(`note_id`, `date_stamp`), FOREIGN KEY(`note_id`) REFERENCES `note`(`note_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `note`");
        _db.execSQL("DROP TABLE IF EXISTS `repeat`");
        _db.execSQL("DROP TABLE IF EXISTS `repeat_day`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite leaves foreign keys off on each connection unless asked, so without this the
        // cascades on repeat and repeat_day would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker on this connection before any callback can query.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5d1f0c2b8e7a4f3c9b6d2e1a0f9c8b7d", "0a9b8c7d6e5f4a3b2c1d0e9f8a7b6c5d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No views and no shadow tables; writes to these three tables notify observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "note", "repeat", "repeat_day");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Constraint checks wait until commit, so the order of the deletes below does not matter.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `note`");
      _db.execSQL("DELETE FROM `repeat`");
      _db.execSQL("DELETE FROM `repeat_day`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends; a full WAL checkpoint copies the log back into the
      // database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it runs only when none is open; it rebuilds the
      // file to drop freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EventDao eventDao() {
    // Double-checked: the unlocked read serves the common case, and the second check under the
    // lock makes sure only one DAO is built.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public ItemKeys itemKeysDao() {
    // Same double-checked pattern; the ItemKeys accessor is backed by a RepeatDaoImpl.
    if (_itemKeys != null) {
      return _itemKeys;
    } else {
      synchronized(this) {
        if(_itemKeys == null) {
          _itemKeys = new RepeatDaoImpl(this);
        }
        return _itemKeys;
      }
    }
  }

  @Override
  public RepeatDayDao repeatDayDao() {
    // Same double-checked pattern as eventDao, for the repeat_day DAO.
    if (_repeatDayDao != null) {
      return _repeatDayDao;
    } else {
      synchronized(this) {
        if(_repeatDayDao == null) {
          _repeatDayDao = new RepeatDayDaoImpl(this);
        }
        return _repeatDayDao;
      }
    }
  }
}
