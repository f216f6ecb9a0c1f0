/*
 * Runs every query and write on the note table, joining repeat_day for date ranges. Range reads
 * share one SELECT text and one WHERE text, bound by rangeQuery. Rows come back through
 * __entityCursorConverter_Event, which lets an occurrence row override the note's date and done
 * state. One-shot queries go through queryList, queryStrings or queryLong, which release their
 * statement when done. observeEvents and the paged factories keep theirs for reruns. Simple
 * updates share execute, which binds longs in order and commits in its own transaction.
 */
package com.zallera.dreamie_planner.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the `note` table. Column to field: description=notes, date_time=dateTimeText,
 * end_time=endTimeText, noti_time=dueDateText, is_done=done, is_deleted=deleted,
 * is_external=external, is_repeat=repeating, repeat_no=repeatCount, repeat_unit=frequency; the
 * others by their own names. Range queries give a repeating note once per repeat_day row in range,
 * with that row's date-time as view date and its is_done as done state; notes deleted here are
 * left out.
 */
@SuppressWarnings("unchecked")
public final class EventDao_Impl implements EventDao {
  /**
   * The LEFT JOIN keeps every note. A plain note, or a repeating one with no repeat_day rows,
   * yields one row with null day columns. A repeating note yields one row per repeat_day row. The
   * day columns are aliased so they do not clash with note.date_time and note.is_done.
   */
  private static final String RANGE_SELECT = "SELECT note.*, repeat_day.date_time AS day_date_time, repeat_day.is_done AS day_is_done FROM note LEFT JOIN repeat_day ON note.is_repeat = 1 AND repeat_day.note_id = note.note_id WHERE ";

  /**
   * Three slots: origin pattern, range start and range end. The range tests the occurrence's
   * date-time if there is one, else the note's own, comparing text; this matches time order only
   * because the stored forms are fixed width from the year down. BETWEEN includes both ends.
   * Example: a repeating note with occurrence rows on three days, two inside the range, gives two
   * rows, while a plain note in range gives one. Equal times fall back to note_id for a stable
   * order. A pattern of "%" matches every origin.
   */
  private static final String RANGE_WHERE = "note.is_deleted = 0 AND note.origin LIKE ? AND IFNULL(repeat_day.date_time, note.date_time) BETWEEN ? AND ? ORDER BY IFNULL(repeat_day.date_time, note.date_time), note.note_id";

  /**
   * The SET list follows bindEvent's slot order 1 to 19, so updates bind with bindEvent and put
   * the WHERE id in slot 20; reordering it means changing bindEvent and the insert as well.
   */
  private static final String COLUMNS = "`note_id` = ?,`event_id` = ?,`title` = ?,`color` = ?,`icon` = ?,`place` = ?,`description` = ?,`date_time` = ?,`end_time` = ?,`noti_time` = ?,`is_done` = ?,`has_time` = ?,`is_deleted` = ?,`is_external` = ?,`is_repeat` = ?,`origin` = ?,`repeat_no` = ?,`repeat_unit` = ?,`updated_at` = ?";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter<Event> __deletionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter<Event> __updateAdapterOfEvent;

  /**
   * Each is compiled once and reused; SharedSQLiteStatement hands its compiled statement to one
   * caller at a time.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDone;

  private final SharedSQLiteStatement __preparedStmtOfStampEvent;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEventId;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEvents;

  public EventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Inserts take the note's own noteId; 0 lets SQLite pick the next id, and any other value must
    // be free or ABORT fails the insert.
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // A noteId of 0 binds NULL, so SQLite assigns the next note_id.
        return "INSERT OR ABORT INTO `note`(`note_id`,`event_id`,`title`,`color`,`icon`,`place`,`description`,`date_time`,`end_time`,`noti_time`,`is_done`,`has_time`,`is_deleted`,`is_external`,`is_repeat`,`origin`,`repeat_no`,`repeat_unit`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Event value) {
        bindEvent(stmt, value);
      }
    };
    this.__deletionAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `note` WHERE `note_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Event value) {
        // Only the key is bound; the rest of the Event plays no part in a delete.
        stmt.bindLong(1, value.noteId);
      }
    };
    this.__updateAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `note` SET " + COLUMNS + " WHERE `note_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Event value) {
        bindEvent(stmt, value);
        // Slot 20 is the WHERE note_id; slot 1 sets note_id to the same value, so the key never
        // changes through an update.
        stmt.bindLong(20, value.noteId);
      }
    };
    this.__preparedStmtOfUpdateDone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders in order: updated_at, is_done, note_id; updateDone passes its arguments in
        // that order.
        return "UPDATE note SET updated_at = ?, is_done = ? WHERE note_id = ?";
      }
    };
    this.__preparedStmtOfStampEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE note SET updated_at = ? WHERE note_id = ?";
      }
    };
    this.__preparedStmtOfUpdateEventId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE note SET event_id = ? WHERE note_id = ?";
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A soft delete: the row stays but is hidden from range and list queries, and
        // getDeletedEvents finds it.
        return "UPDATE note SET is_deleted = 1, updated_at = ? WHERE note_id = ?";
      }
    };
    this.__preparedStmtOfDeleteAllEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every note; with foreign keys on, the repeat and repeat_day rows go with them by
        // cascade.
        return "DELETE FROM note";
      }
    };
  }

  private static void bindString(final SupportSQLiteProgram stmt, final int index, final String value) {
    // Null fields are stored as SQL NULL rather than as text.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /** Binds the columns after note_id to slots 2 to 19; slot 1 is the note_id. */
  private static void bindEvent(final SupportSQLiteStatement stmt, final Event value) {
    stmt.bindLong(1, value.noteId);
    stmt.bindLong(2, value.getEventId());
    bindString(stmt, 3, value.getTitle());
    bindString(stmt, 4, value.getColor());
    bindString(stmt, 5, value.getIcon());
    bindString(stmt, 6, value.getPlace());
    bindString(stmt, 7, value.getNotes());
    bindString(stmt, 8, value.getDateTimeText());
    bindString(stmt, 9, value.getEndTimeText());
    bindString(stmt, 10, value.getDueDateText());
    // Booleans are written as 1 and 0, matching the != 0 reads in the converter.
    stmt.bindLong(11, value.getDone() ? 1 : 0);
    stmt.bindLong(12, value.getHasTime() ? 1 : 0);
    stmt.bindLong(13, value.getDeleted() ? 1 : 0);
    stmt.bindLong(14, value.getExternal() ? 1 : 0);
    stmt.bindLong(15, value.getRepeating() ? 1 : 0);
    stmt.bindLong(16, value.getOrigin());
    stmt.bindLong(17, value.getRepeatCount());
    stmt.bindLong(18, value.getFrequency());
    stmt.bindLong(19, value.getUpdatedAt());
  }

  /**
   * Looks each column up by name, so it reads both SELECT * results and joined range rows and
   * ignores any extra columns.
   */
  private static Event __entityCursorConverter_Event(final Cursor cursor) {
    final Event _entity = new Event();
    _entity.noteId = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "note_id"));
    _entity.setEventId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "event_id")));
    _entity.setTitle(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "title")));
    _entity.setColor(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "color")));
    _entity.setIcon(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "icon")));
    _entity.setPlace(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "place")));
    _entity.setNotes(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "description")));
    _entity.setDateTimeText(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "date_time")));
    _entity.setEndTimeText(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "end_time")));
    _entity.setDueDateText(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "noti_time")));
    _entity.setDone(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "is_done")) != 0);
    _entity.setHasTime(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "has_time")) != 0);
    _entity.setDeleted(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted")) != 0);
    _entity.setExternal(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "is_external")) != 0);
    _entity.setRepeating(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "is_repeat")) != 0);
    // Read as shorts and narrowed to byte to fit Event's fields.
    _entity.setOrigin((byte) cursor.getShort(CursorUtil.getColumnIndexOrThrow(cursor, "origin")));
    _entity.setRepeatCount(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "repeat_no")));
    _entity.setFrequency((byte) cursor.getShort(CursorUtil.getColumnIndexOrThrow(cursor, "repeat_unit")));
    _entity.setUpdatedAt(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "updated_at")));
    // An occurrence row of a repeating note carries its own date-time and done state.
    final int _cursorIndexOfDayDateTime = CursorUtil.getColumnIndex(cursor, "day_date_time");
    // -1 means the query has no day columns, as in the SELECT * forms, and NULL means the row is
    // not an occurrence. In either case the note keeps its own done flag and no view date is set
    // here.
    if (_cursorIndexOfDayDateTime != -1 && !cursor.isNull(_cursorIndexOfDayDateTime)) {
      _entity.setViewDate(DateFormats.getInstance().parseDbDateTime(cursor.getString(_cursorIndexOfDayDateTime)));
      // Replaces the note-level done flag with the occurrence's own, so each day of a repeating
      // note is ticked separately.
      _entity.setDone(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "day_is_done")) != 0);
    }
    return _entity;
  }

  private static List<Event> readList(final Cursor cursor) {
    // getCount sizes the list up front; a fresh cursor sits before the first row, so moveToNext
    // visits every row.
    final List<Event> _result = new ArrayList<Event>(cursor.getCount());
    while (cursor.moveToNext()) {
      _result.add(__entityCursorConverter_Event(cursor));
    }
    return _result;
  }

  private static RoomSQLiteQuery rangeQuery(final String type, final String from, final String to) {
    // The plain range query: no filter beyond RANGE_WHERE.
    return rangeQuery(RANGE_SELECT + RANGE_WHERE, type, from, to);
  }

  /**
   * Any extra SQL must leave these three slots in this order; getEventsBetween adds its filter
   * without placeholders for that reason.
   */
  private static RoomSQLiteQuery rangeQuery(final String sql, final String type, final String from, final String to) {
    // Takes a pooled query with room for three bindings; it must be released once it has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 3);
    bindString(_statement, 1, type);
    bindString(_statement, 2, from);
    bindString(_statement, 3, to);
    return _statement;
  }

  private static RoomSQLiteQuery longQuery(final String sql, final long arg) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
    _statement.bindLong(1, arg);
    return _statement;
  }

  /** Runs a query, reads its rows as notes and releases it. */
  private List<Event> queryList(final RoomSQLiteQuery _statement) {
    // Room throws here if the call comes from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      return readList(_cursor);
    } finally {
      _cursor.close();
      // Returns the statement to Room's pool, so it must not be used after this.
      _statement.release();
    }
  }

  private Event queryFirst(final RoomSQLiteQuery _statement) {
    final List<Event> _list = queryList(_statement);
    // null when nothing matched.
    return _list.isEmpty() ? null : _list.get(0);
  }

  /** Runs a query whose rows hold one text column. */
  private String[] queryStrings(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Sized by getCount and filled in row order, so every slot is set.
      final String[] _result = new String[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        // Only column 0 is read, whatever else the query selects.
        _result[_index++] = _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private long queryLong(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // 0 when the query returns no row.
      return _cursor.moveToFirst() ? _cursor.getLong(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /** Binds args in order to a shared statement, runs it and returns the changed row count. */
  private int execute(final SharedSQLiteStatement _shared, final long... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _shared.acquire();
    // Slot i+1 gets args[i]; for example, stampEvent passes updatedAt then noteId for "updated_at
    // = ? WHERE note_id = ?".
    for (int _i = 0; _i < args.length; _i++) {
      _stmt.bindLong(_i + 1, args[_i]);
    }
    // The statement is bound before the transaction and released in finally, so a failed update
    // still frees it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      _shared.release(_stmt);
    }
  }

  private DataSource.Factory<Integer, Event> pagedQuery(final RoomSQLiteQuery _statement) {
    return new DataSource.Factory<Integer, Event>() {
      @Override
      public LimitOffsetDataSource<Event> create() {
        // The two table names tell the data source which writes invalidate it, so a change to note
        // or repeat_day loads a new page list.
        return new LimitOffsetDataSource<Event>(__db, _statement, false, "note", "repeat_day") {
          @Override
          protected List<Event> convertRows(Cursor cursor) {
            // Uses readList, so paged rows get the same occurrence handling as one-shot reads.
            return readList(cursor);
          }
        };
      }
    };
  }

  @Override
  public Event[] getEventArrayBetween(final String startDate, final String endDate) {
    // "%" matches every origin, so this covers notes from every source in the range.
    return queryList(rangeQuery("%", startDate, endDate)).toArray(new Event[0]);
  }

  /**
   * A NULL noti_time also fails != '', so only notes with non-empty notification text remain.
   */
  @Override
  public List<Event> getEventsBetween(final String startDate, final String endDate) {
    // Only notes with a notification time.
    return queryList(rangeQuery(RANGE_SELECT + "note.noti_time != '' AND " + RANGE_WHERE, "%", startDate, endDate));
  }

  @Override
  public Event getEventById(final long noteId) {
    // Also returns soft-deleted notes; callers that must hide them check getDeleted.
    return queryFirst(longQuery("SELECT * FROM note WHERE note_id = ?", noteId));
  }

  @Override
  public Event[] getDeletedEvents() {
    // Full rows of soft-deleted notes, with no ORDER BY.
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM note WHERE is_deleted = 1", 0)).toArray(new Event[0]);
  }

  @Override
  public String[] getMostUsedIcons(final int limit) {
    // Equal counts are ordered by icon name. For example, with icons a, b, b and a limit of 1, the
    // result is just b. Empty icons are skipped, and NULL icons fail != '' too.
    return queryStrings(longQuery("SELECT icon FROM note WHERE is_deleted = 0 AND icon != '' GROUP BY icon ORDER BY COUNT(*) DESC, icon LIMIT ?", limit));
  }

  @Override
  public String[] getDistinctTitles() {
    // Sorted with SQLite's default binary collation, so uppercase titles come before lowercase
    // ones.
    return queryStrings(RoomSQLiteQuery.acquire("SELECT DISTINCT title FROM note WHERE is_deleted = 0 AND title != '' ORDER BY title", 0));
  }

  @Override
  public long insertEvent(final Event event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row id is the note_id, since an INTEGER PRIMARY KEY column holds the rowid.
      final long _result = __insertionAdapterOfEvent.insertAndReturnId(event);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateEvent(final Event event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of rows changed; 0 when no note has this noteId.
      final int _total = __updateAdapterOfEvent.handle(event);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteEvent(final Event event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A hard delete; the cascade also removes the note's repeat and repeat_day rows.
      final int _total = __deletionAdapterOfEvent.handle(event);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateDone(final long noteId, final long updatedAt, final byte done) {
    // done is a byte widened to long; the converter reads any non-zero value back as done.
    return execute(__preparedStmtOfUpdateDone, updatedAt, done, noteId);
  }

  @Override
  public LiveData<List<Event>> observeEvents(final String origin, final String startDate, final String endDate) {
    // Acquired once and kept for the LiveData's lifetime, since the tracker reruns this same query
    // after each change.
    final RoomSQLiteQuery _statement = rangeQuery(origin, startDate, endDate);
    // Recomputes after writes to note or repeat_day, and only while the LiveData has active
    // observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"note", "repeat_day"}, false, new Callable<List<Event>>() {
      @Override
      public List<Event> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return readList(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when the callable is collected, not after each run.
        _statement.release();
      }
    });
  }

  @Override
  public DataSource.Factory<Integer, Event> getPagedEvents() {
    // Live notes ordered by their stored date-time text, without occurrence rows; SQLite sorts
    // NULL date_time first.
    return pagedQuery(RoomSQLiteQuery.acquire("SELECT * FROM note WHERE is_deleted = 0 ORDER BY date_time, note_id", 0));
  }

  @Override
  public DataSource.Factory<Integer, Event> getPagedEventsBy(final String origin, final String startDate, final String endDate) {
    // Pages over the same joined range rows as observeEvents, so occurrences appear as separate
    // items.
    return pagedQuery(rangeQuery(origin, startDate, endDate));
  }

  @Override
  public List<Event> getEventsList(final String origin, final String startDate, final String endDate) {
    return queryList(rangeQuery(origin, startDate, endDate));
  }

  @Override
  public Event[] getEventsArray() {
    // Same rows and order as getPagedEvents, read all at once.
    return queryList(RoomSQLiteQuery.acquire("SELECT * FROM note WHERE is_deleted = 0 ORDER BY date_time, note_id", 0)).toArray(new Event[0]);
  }

  @Override
  public Event[] getEventsChangedSince(final long updatedAt) {
    // Strictly after updatedAt, so a note stamped at exactly that time is left out; soft-deleted
    // notes are left out as well.
    return queryList(longQuery("SELECT * FROM note WHERE is_deleted = 0 AND updated_at > ?", updatedAt)).toArray(new Event[0]);
  }

  @Override
  public long getMaxEventId() {
    // Counts soft-deleted rows as well.
    return queryLong(RoomSQLiteQuery.acquire("SELECT MAX(note_id) FROM note", 0));
  }

  @Override
  public Event findEvent(final long eventId) {
    // event_id has no unique constraint, so with duplicates whichever row SQLite returns first is
    // used.
    return queryFirst(longQuery("SELECT * FROM note WHERE event_id = ?", eventId));
  }

  @Override
  public int deleteEvents(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM note WHERE note_id IN (");
    // One placeholder per id, so the SQL text changes with the list size and is compiled on every
    // call.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null id binds NULL, which matches no row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countEvents() {
    // Live notes only, each counted once even if it repeats.
    return (int) queryLong(RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM note WHERE is_deleted = 0", 0));
  }

  @Override
  public int deleteAllEvents() {
    // No arguments; removes every note row, soft-deleted ones included.
    return execute(__preparedStmtOfDeleteAllEvents);
  }

  @Override
  public int stampEvent(final long noteId, final long updatedAt) {
    // Changes only updated_at, which is enough for getEventsChangedSince to pick the note up.
    return execute(__preparedStmtOfStampEvent, updatedAt, noteId);
  }

  @Override
  public int updateEventId(final long noteId, final long eventId) {
    // Arguments follow the placeholders: eventId first, then noteId.
    return execute(__preparedStmtOfUpdateEventId, eventId, noteId);
  }

  @Override
  public int markDeleted(final long noteId) {
    // Stamped with the current wall-clock time in milliseconds, so the deletion carries its own
    // updated_at.
    return execute(__preparedStmtOfMarkDeleted, System.currentTimeMillis(), noteId);
  }
}
