/*
 * Schedules are read, written and removed through these calls, each tied to a single note id.
 */
package com.zallera.dreamie_planner.data;

/**
 * Access to `repeat` rows (one Schedule per note_id), implemented by RepeatDaoImpl.
 */
public interface ItemKeys {
    int delete(Schedule schedule);

    long insert(Schedule schedule);

    Schedule findByNoteId(long noteId);

    int update(Schedule schedule);

    long findNoteId(long noteId);
}
