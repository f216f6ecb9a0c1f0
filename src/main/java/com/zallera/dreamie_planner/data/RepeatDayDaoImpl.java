/*
 * Reads and writes the repeat_day table and summarises its done flags against the note table.
 * Single rows are inserted through an adapter, while the done update and the per-note delete reuse
 * shared statements that are acquired, bound and released around each call. Writes run in their
 * own transaction; reads bind their arguments, walk the cursor and release the query in finally.
 */
package com.zallera.dreamie_planner.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * DAO for repeat_day, one row per note_id and date_stamp. Account carries the columns:
 * noteId=note_id, dateStamp=date_stamp, dateTime=date_time, done=is_done.
 */
@SuppressWarnings("unchecked")
public final class RepeatDayDaoImpl implements RepeatDayDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDone;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByNoteId;

  public RepeatDayDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `repeat_day`(`note_id`,`date_stamp`,`date_time`,`is_done`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Account value) {
        stmt.bindLong(1, value.noteId);
        if (value.getDateStamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDateStamp());
        }
        if (value.getDateTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDateTime());
        }
        final Integer _tmp;
        if (value.getDone() == null) {
          _tmp = null;
        } else {
          // The Boolean done flag is stored as an integer: true as 1, false as 0 and null as SQL
          // NULL, so the column keeps three states.
          _tmp = value.getDone() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfUpdateDone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE repeat_day SET is_done = ? WHERE note_id = ? AND date_stamp = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByNoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM repeat_day WHERE note_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Account findByNoteIdAndDate(final long id, final String on_date) {
    final String _sql = "SELECT * FROM repeat_day WHERE note_id = ? AND date_stamp = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // A null date binds NULL, and since date_stamp = NULL is never true in SQL, the query then
    // finds no row and the method returns null.
    if (on_date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, on_date);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
      final int _cursorIndexOfDateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "date_stamp");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
      final int _cursorIndexOfIsDone = CursorUtil.getColumnIndexOrThrow(_cursor, "is_done");
      final Account _result;
      if(_cursor.moveToFirst()) {
        _result = new Account();
        _result.noteId = _cursor.getLong(_cursorIndexOfNoteId);
        _result.setDateStamp(_cursor.getString(_cursorIndexOfDateStamp));
        _result.setDateTime(_cursor.getString(_cursorIndexOfDateTime));
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsDone)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsDone);
        }
        // A NULL is_done stays null in the Account rather than becoming false; 0 reads as false
        // and any other integer as true.
        _result.setDone(_tmp == null ? null : _tmp != 0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Tag[] findDoneByNoteId(final long id) {
    // Only rows with is_done exactly 1 are returned, highest date_stamp first compared as text;
    // rows with 0 or NULL are left out.
    final String _sql = "SELECT note_id, date_stamp, date_time, is_done FROM repeat_day WHERE note_id = ? AND is_done = 1 ORDER BY date_stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
      final int _cursorIndexOfDateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "date_stamp");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
      final int _cursorIndexOfIsDone = CursorUtil.getColumnIndexOrThrow(_cursor, "is_done");
      // The array is sized from the row count before the loop, so every slot is filled; each Tag
      // receives the row's date_stamp.
      final Tag[] _result = new Tag[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Tag _item;
        _item = new Tag();
        final long _tmpAccountId;
        _tmpAccountId = _cursor.getLong(_cursorIndexOfNoteId);
        _item.dateStamp = _cursor.getString(_cursorIndexOfDateStamp);
        final String _tmpRrule;
        _tmpRrule = _cursor.getString(_cursorIndexOfDateTime);
        final int _tmpKey;
        _tmpKey = _cursor.getInt(_cursorIndexOfIsDone);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final Account repeatDay) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the new row's SQLite row ID; a row breaking a constraint makes OR ABORT throw
      // SQLiteConstraintException and the transaction rolls back.
      final long _result = __insertionAdapterOfAccount.insertAndReturnId(repeatDay);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed; a note and date with no row yields 0, and no row is
   * created.
   */
  @Override
  public int updateDone(final long id, final String date, final boolean isDone) {
    this.__db.assertNotSuspendingTransaction();
    // acquire hands back the shared statement, or a fresh one while another call holds it; the
    // finally block releases it after endTransaction so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDone.acquire();
    int _argIndex = 1;
    // Booleans are bound as 1 or 0, as insert stores them, so the is_done = 1 filter in
    // findDoneByNoteId sees rows marked done here.
    final int _tmp = isDone ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    this.__db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfUpdateDone.release(_stmt);
    }
  }

  /**
   * Removes every date row of the note and returns how many were deleted, 0 when there were none.
   */
  @Override
  public int deleteByNoteId(final long id) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNoteId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    this.__db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfDeleteByNoteId.release(_stmt);
    }
  }

  @Override
  public Tag[] findAllByNoteId(final long id) {
    // Same as findDoneByNoteId without the is_done filter, so rows with a done flag of 0 or NULL
    // are included too.
    final String _sql = "SELECT note_id, date_stamp, date_time, is_done FROM repeat_day WHERE note_id = ? ORDER BY date_stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "note_id");
      final int _cursorIndexOfDateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "date_stamp");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
      final int _cursorIndexOfIsDone = CursorUtil.getColumnIndexOrThrow(_cursor, "is_done");
      final Tag[] _result = new Tag[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Tag _item;
        _item = new Tag();
        final long _tmpAccountId;
        _tmpAccountId = _cursor.getLong(_cursorIndexOfNoteId);
        _item.dateStamp = _cursor.getString(_cursorIndexOfDateStamp);
        final String _tmpRrule;
        _tmpRrule = _cursor.getString(_cursorIndexOfDateTime);
        final int _tmpKey;
        _tmpKey = _cursor.getInt(_cursorIndexOfIsDone);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getDoneSummary(final long id) {
    // LEFT JOIN keeps the note row even when it has no date rows. group_concat joins the is_done
    // values of its date rows with no separator, skipping NULL flags, so flags 1, 0, 1 give "101"
    // in an order SQLite does not fix. With no date rows the concat is NULL and IFNULL falls back
    // to the note's own is_done.
    final String _sql = "SELECT IFNULL(group_concat(repeat_day.is_done,''), note.is_done) FROM note LEFT JOIN (repeat_day) USING (note_id) WHERE note.note_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final String _result;
      // An aggregate query without GROUP BY always yields one row, so for an unknown note ID that
      // row holds NULL and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
