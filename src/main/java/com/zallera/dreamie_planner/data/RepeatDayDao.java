/*
 * Data access for per-date entries of a note: lookup, insert, done updates, deletion and
 * summaries.
 */
package com.zallera.dreamie_planner.data;

public interface RepeatDayDao {
    Account findByNoteIdAndDate(long id, String on_date);

    Tag[] findDoneByNoteId(long id);

    long insert(Account repeatDay);

    int updateDone(long id, String date, boolean isDone);

    int deleteByNoteId(long id);

    Tag[] findAllByNoteId(long id);

    String getDoneSummary(long id);
}
