/*
 * Reads and writes rows of the repeat table, one per note, keyed by note_id, which maps to
 * Schedule.scheduleId. Three adapters built in the constructor hold the insert, delete and update
 * statements and bind a Schedule's fields to them. insert, delete and update each run their
 * adapter inside its own transaction, while findByNoteId and findNoteId run a one-parameter query
 * and read at most the first row. Every method works on the database on the calling thread.
 */
package com.zallera.dreamie_planner.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class RepeatDaoImpl implements ItemKeys {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Schedule> __insertionAdapterOfSchedule;

  private final EntityDeletionOrUpdateAdapter<Schedule> __deletionAdapterOfSchedule;

  private final EntityDeletionOrUpdateAdapter<Schedule> __updateAdapterOfSchedule;

  public RepeatDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSchedule = new EntityInsertionAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a row that breaks a table constraint aborts the statement and the insert
        // throws SQLiteConstraintException, writing nothing.
        return "INSERT OR ABORT INTO `repeat`(`note_id`,`date_time_start`,`date_time_end`,`repeat_no`,`repeat_unit`,`counting_type`,`by_day`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Schedule value) {
        // Placeholder order must match the column list in createQuery: position 1 is note_id, and
        // 2 to 7 follow date_time_start through by_day.
        stmt.bindLong(1, value.scheduleId);
        // Nullable strings need bindNull. Repeat count, frequency and end type always go through
        // bindLong.
        if (value.getStartTimeText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStartTimeText());
        }
        if (value.getEndTimeText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEndTimeText());
        }
        stmt.bindLong(4, value.getRepeatCount());
        stmt.bindLong(5, value.getFrequency());
        stmt.bindLong(6, value.getEndType());
        if (value.getByDay() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getByDay());
        }
      }
    };
    this.__deletionAdapterOfSchedule = new EntityDeletionOrUpdateAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so any Schedule whose scheduleId matches removes that note's row,
        // whatever its other fields hold.
        return "DELETE FROM `repeat` WHERE `note_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Schedule value) {
        stmt.bindLong(1, value.scheduleId);
      }
    };
    this.__updateAdapterOfSchedule = new EntityDeletionOrUpdateAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // note_id is both set and used as the WHERE key, bound from the same scheduleId, so an
        // update can change every other column but never moves a row to another note.
        return "UPDATE OR ABORT `repeat` SET `note_id` = ?,`date_time_start` = ?,`date_time_end` = ?,`repeat_no` = ?,`repeat_unit` = ?,`counting_type` = ?,`by_day` = ? WHERE `note_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Schedule value) {
        stmt.bindLong(1, value.scheduleId);
        if (value.getStartTimeText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStartTimeText());
        }
        if (value.getEndTimeText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEndTimeText());
        }
        stmt.bindLong(4, value.getRepeatCount());
        stmt.bindLong(5, value.getFrequency());
        stmt.bindLong(6, value.getEndType());
        if (value.getByDay() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getByDay());
        }
        // Position 8 feeds the WHERE clause; binding it to the same value as position 1 is what
        // keeps the key unchanged.
        stmt.bindLong(8, value.scheduleId);
      }
    };
  }

  @Override
  public int delete(final Schedule schedule) {
    // Returns the number of rows removed, 0 when the note had no repeat row.
    int _total = 0;
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      _total +=__deletionAdapterOfSchedule.handle(schedule);
      // Marking success before endTransaction commits the change; if handle throws, this line is
      // skipped and endTransaction rolls the delete back.
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public long insert(final Schedule schedule) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the SQLite row ID of the new row.
      final long _result = __insertionAdapterOfSchedule.insertAndReturnId(schedule);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public Schedule findByNoteId(final long noteId) {
    final String _sql = "SELECT * FROM repeat WHERE note_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, noteId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
      final int _cursorIndexOfDateTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time_start");
      final int _cursorIndexOfDateTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time_end");
      final int _cursorIndexOfRepeatNo = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_no");
      final int _cursorIndexOfRepeatUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_unit");
      final int _cursorIndexOfCountingType = CursorUtil.getColumnIndexOrThrow(_cursor, "counting_type");
      final int _cursorIndexOfByDay = CursorUtil.getColumnIndexOrThrow(_cursor, "by_day");
      final Schedule _result;
      // Reads only the first row; with no row for the note the method returns null, so callers
      // must check.
      if(_cursor.moveToFirst()) {
        _result = new Schedule();
        _result.scheduleId = _cursor.getLong(_cursorIndexOfNoteId);
        // Columns map to fields: date_time_start to startTimeText, date_time_end to endTimeText,
        // repeat_no to repeatCount, by_day to byDay. Keep this in step with the insert
        // binding.
        _result.setStartTimeText(_cursor.getString(_cursorIndexOfDateTimeStart));
        _result.setEndTimeText(_cursor.getString(_cursorIndexOfDateTimeEnd));
        _result.setRepeatCount(_cursor.getInt(_cursorIndexOfRepeatNo));
        // repeat_unit and counting_type are read as short and narrowed to byte, so stored values
        // outside -128 to 127 wrap.
        _result.setFrequency((byte)(_cursor.getShort(_cursorIndexOfRepeatUnit)));
        _result.setEndType((byte)(_cursor.getShort(_cursorIndexOfCountingType)));
        _result.setByDay(_cursor.getString(_cursorIndexOfByDay));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally frees both even when a column
      // lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int update(final Schedule schedule) {
    int _total = 0;
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      _total +=__updateAdapterOfSchedule.handle(schedule);
      this.__db.setTransactionSuccessful();
      // Returns the count of rows changed, 0 when no row has this note_id; update never inserts.
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public long findNoteId(final long noteId) {
    final String _sql = "SELECT note_id FROM repeat WHERE note_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, noteId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final long _result;
      // Returns the matching note_id, which equals the argument, or 0 when no row exists, so a
      // stored note_id of 0 cannot be told apart from a missing row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
