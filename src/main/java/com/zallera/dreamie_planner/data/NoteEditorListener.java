package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * Callbacks from note editing: add, save and mark done.
 */
public interface NoteEditorListener {
    void addNote(Event event);

    void onSave();

    /**
     * On OneOff item is marked done.
     *
     * @param accountId - NoteId
     * @param isDone    - whether it is done
     * @param date      - View date
     */
    void setDone(long accountId, boolean isDone, Date date);
}
