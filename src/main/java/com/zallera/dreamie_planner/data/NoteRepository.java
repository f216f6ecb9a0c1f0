/*
 * Reads and writes events, their repeat schedules and their per-date repeat rows through three
 * DAOs from the shared DreamieDatabase, plus one DateFormats instance. Dates are stored as
 * formatted text. Writers format Date fields into text before calling a DAO, and readers parse
 * that text back into Date fields after loading. Queries run on the calling thread, while
 * clearing, deleting, loading for edit, saving and marking done run in static AsyncTask subclasses
 * that receive only the DAOs they need. The load, delete and save tasks report back through
 * NoteCallback. Saving a new note inserts the event first, then reads back its id, then writes the
 * schedule and repeat rows under that id.
 */
package com.zallera.dreamie_planner.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The unchecked suppression covers calls such as execute(eventIds), which build a generic varargs
 * array of List<Long>.
 */
@SuppressWarnings("unchecked")
public class NoteRepository {
    /**
     * The field names don't follow the types: noteDao reads and writes Event rows, eventDao
     * handles Schedule rows, and reminderDao handles the per-date repeat rows.
     */
    private final EventDao noteDao;
    private final ItemKeys eventDao;
    private final RepeatDayDao reminderDao;
    private final DateFormats settings;

    public NoteRepository(Application application) {
        DreamieDatabase db = DreamieDatabase.getInstance(application);
        noteDao = db.eventDao();
        eventDao = db.itemKeysDao();
        reminderDao = db.repeatDayDao();
        settings = DateFormats.getInstance();
    }

    /**
     * Moves date to the last millisecond of its own day by setting each time field to its actual
     * maximum, for example 23:59:59.999. The day-range queries below use it as their inclusive
     * upper bound.
     */
    private Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * Writes one repeat row per date: the date stamp holds the date and the date-time holds
     * the date and time. Character i of status sets that row's done flag: true for '1', false
     * otherwise. A null or shorter status leaves the remaining rows at their default. Example:
     * "10" with three dates gives true, false, default.
     */
    private void insertReminders(long eventId, Date[] dates, String status) {
        Date date;
        Account tag;

        for (int i = 0; i < dates.length; i++) {
            date = dates[i];
            tag = new Account();
            tag.noteId = eventId;
            tag.setDateStamp(settings.formatDbDate(date));
            tag.setDateTime(settings.formatDbDateTime(date));
            if (status != null && status.length() > i)
                tag.setDone(String.valueOf(status.charAt(i)).equals("1"));
            reminderDao.insert(tag);
        }
    }

    /**
     * dates must be non-empty, since dates[0] becomes the schedule start. End type 0 keeps the
     * end time text empty.
     */
    public void insertNote(Event note) {
        // The schedule row reuses noteId as its id, so the note must already carry its id when
        // this is called.
        Schedule schedule = new Schedule();
        schedule.scheduleId = note.noteId;
        schedule.setRepeatCount(note.getRepeatCount());
        schedule.setFrequency(note.getFrequency());
        schedule.startTime = note.dates[0];
        schedule.setEndType((byte) 0);
        schedule.setStartTimeText(settings.formatDbDateTime(schedule.startTime));
        schedule.setEndTimeText("");
        eventDao.insert(schedule);

        // The flag is one character long, so only the row for dates[0] takes its done value
        // from it.
        note.setDayFlag(note.getDone() ? "1" : "0");
        insertReminders(note.noteId, note.dates, note.getDayFlag());
    }

    /**
     * Runs deleteAllEvents on a background thread with no callback, so callers can't tell when it
     * has finished.
     */
    public void clearNotes() {
        ClearAllTask task = new ClearAllTask(noteDao);
        task.execute();
    }

    /**
     * After the background delete, callback, if not null, hears onDeleted or onNotDeleted on the
     * main thread.
     */
    public void deleteNote(Event note, final NoteCallback callback) {
        DeleteNoteTask task = new DeleteNoteTask(noteDao, callback);
        task.execute(note);
    }

    /**
     * Like the other plain getters here, this query runs on the calling thread, unlike the
     * AsyncTask-based writes.
     */
    Event[] getDeletedNotes() {
        return noteDao.getDeletedEvents();
    }

    public Event[] getNotes() {
        return noteDao.getEventsArray();
    }

    public String[] getMostUsedIcons(int count) {
        return noteDao.getMostUsedIcons(count);
    }

    /**
     * The range runs from date's own time, not midnight, to the end of that day. An eventTypeId of
     * -1 is sent as "%" in place of a number. Otherwise the id is sent as decimal text, so 3
     * becomes "3".
     */
    LiveData<List<Event>> getNotesLiveData(byte eventTypeId, Date date) {
        String fromDate = settings.formatDbDateTime(date);
        String toDate = settings.formatDbDateTime(endOfDay(date));
        String eventType = eventTypeId == -1 ? "%" : String.valueOf(eventTypeId);
        return noteDao.observeEvents(eventType, fromDate, toDate);
    }

    /**
     * A keyCode of "event_id" looks up keyId with findEvent, and any other value uses
     * getEventById. A null keyCode throws at equals. The method returns null when no row is found.
     */
    public Event loadNote(String keyCode, long keyId, String dueDate) {
        Event note;

        if (keyCode.equals("event_id"))
            note = noteDao.findEvent(keyId);
        else
            note = noteDao.getEventById(keyId);

        if (note == null)
            return null;

        // The schedule start and end are stored as date-time text, matching
        // what saveSchedule writes.
        if (note.getRepeating()) {
            // A repeating note needs a schedule row under its noteId, because the schedule's
            // fields are read straight away.
            note.schedule = eventDao.findByNoteId(note.noteId);
            note.schedule.startTime = settings.parseDbDateTime(note.schedule.getStartTimeText());
            note.schedule.endTime = settings.parseDbDateTime(note.schedule.getEndTimeText());
        }

        // Only a non-empty dueDate triggers the lookup of a repeat row for that date text.
        if (dueDate != null && !dueDate.isEmpty())
            note.repeatDay = reminderDao.findByNoteIdAndDate(note.noteId, dueDate);

        // The view date comes from the repeat row for dueDate when one was found, and from the
        // event's date-time text otherwise.
        note.setDueDate(settings.parseNotiDateTime(note.getDueDateText()));
        note.setDateTime(settings.parseDbDateTime(note.getDateTimeText()));
        note.setViewDate(note.repeatDay != null ?
                settings.parseDbDateTime(note.repeatDay.getDateTime()) : settings.parseDbDateTime(note.getDateTimeText()));

        return note;
    }

    /**
     * keyCode is handed to LoadNoteTask in its dateText slot, where it selects the repeat row. The
     * event itself is always fetched with getEventById.
     */
    public void loadNoteForEdit(long eventId, String keyCode, NoteCallback callback) {
        new LoadNoteTask(noteDao, eventDao, reminderDao, eventId, keyCode, callback).execute();
    }

    /**
     * Never returns null: a missing event gives a new blank Event.
     */
    Event getEventOrEmpty(long eventId) {
        Event event = loadNote("event_id", eventId, null);
        return event == null ? new Event() : event;
    }

    /**
     * Looks the note up through the getEventById path. For a repeating note, the day flag is
     * replaced by the done summary of its repeat rows, so the sync sees every occurrence's state.
     */
    Event getNoteForSync(long noteId) {
        Event event = loadNote("note_id", noteId, null);
        if (event != null) {
            Utils.logDebug("getNoteForSync " + noteId + " " + event.getTitle());
            if (event.getRepeating()) {
                event.setDayFlag(reminderDao.getDoneSummary(noteId));
            }
        }
        return event;
    }

    /**
     * Both bounds are formatted as date-time text, the same form the rows store, before the range
     * query.
     */
    public Event[] getNotesBetween(Date fromDate, Date toDate) {
        String fromDbDate = settings.formatDbDateTime(fromDate);
        String toDbDate = settings.formatDbDateTime(toDate);
        return noteDao.getEventArrayBetween(fromDbDate, toDbDate);
    }

    /**
     * Queries events from fromDate to one week after it, shifts each repeating event's due date
     * onto its occurrence, then keeps only due dates strictly inside fromDate and toDate.
     */
    public Event[] getNotificationNotes(Date fromDate, Date toDate) {
        long endTime, reminderTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);
        // The query window always ends one week after fromDate. toDate is applied only in the
        // filter below.
        calendar.add(Calendar.WEEK_OF_YEAR, 1);

        String fromDateText = settings.formatDbDateTime(fromDate);
        String toDateText = settings.formatDbDateTime(calendar.getTime());
        List<Event> notes = new ArrayList<>();
        List<Event> rawNotes = noteDao.getEventsBetween(fromDateText, toDateText);
        Utils.logDebug("getNotificationNotes " + (rawNotes == null ? "null" : String.valueOf(rawNotes.size())));

        if (rawNotes != null) {
            for (Event rawNote : rawNotes) {
                if (rawNote.getRepeating()) {
                    // Keep the original offset between due date and date-time for this occurrence
                    calendar.setTime(noteDao.getEventById(rawNote.noteId).getDateTime());
                    endTime = calendar.getTimeInMillis();
                    calendar.setTime(rawNote.getViewDate());
                    reminderTime = calendar.getTimeInMillis();

                    calendar.setTime(rawNote.getDueDate());
                    // The due date becomes reminderTime - (endTime - due). With the stored
                    // date-time at 10:00, the due time at 09:45 and this occurrence viewed at
                    // 10:00 three days later, the new due date is 09:45 on that later day.
                    calendar.setTimeInMillis(reminderTime - (endTime - calendar.getTimeInMillis()));
                    rawNote.setDueDate(calendar.getTime());
                }

                // Both bounds are exclusive, so a due date exactly equal to fromDate or toDate is
                // dropped.
                if (rawNote.getDueDate().after(fromDate) && rawNote.getDueDate().before(toDate))
                    notes.add(rawNote);
            }
        }
        return notes.toArray(new Event[0]);
    }

    androidx.paging.DataSource.Factory<Integer, Event> getAllNotesLive() {
        return noteDao.getPagedEvents();
    }

    /**
     * Uses the same day range and type rule as getNotesLiveData, but returns a paged source.
     */
    androidx.paging.DataSource.Factory<Integer, Event> getNotesLiveMapped(byte eventTypeId, Date date) {
        String fromDate = settings.formatDbDateTime(date);
        String toDate = settings.formatDbDateTime(endOfDay(date));
        String eventType = eventTypeId == -1 ? "%" : String.valueOf(eventTypeId);
        return noteDao.getPagedEventsBy(eventType, fromDate, toDate);
    }

    /**
     * Always passes "%" as the type, so no type number is sent.
     */
    androidx.paging.DataSource.Factory<Integer, Event> getNotesBetweenLive(Date fromDate, Date toDate) {
        String fromDbDate = settings.formatDbDateTime(fromDate);
        String toDbDate = settings.formatDbDateTime(toDate);
        return noteDao.getPagedEventsBy("%", fromDbDate, toDbDate);
    }

    /**
     * Uses the same day range and type rule as getNotesLiveData, returned as a plain list on the
     * calling thread.
     */
    public List<Event> getNotesForDay(byte eventTypeId, Date date) {
        String fromDate = settings.formatDbDateTime(date);
        String toDate = settings.formatDbDateTime(endOfDay(date));
        String eventType = eventTypeId == -1 ? "%" : String.valueOf(eventTypeId);
        return noteDao.getEventsList(eventType, fromDate, toDate);
    }

    public String[] getTitles() {
        return noteDao.getDistinctTitles();
    }

    int countNotes() {
        return noteDao.countEvents();
    }

    /**
     * events must not be null. Repeating events get their schedule and done summary; every event
     * gets its due date and date-time parsed from text.
     */
    Event[] getNotesChangedSince(long updatedAt) {
        Event[] events = noteDao.getEventsChangedSince(updatedAt);
        if (events.length > 0) {
            for (Event event : events) {
                if (event.getRepeating()) {
                    // Unlike loadNote, this sets neither a repeat row nor the view date. It does
                    // fill the day flag from the repeat rows' done summary.
                    event.schedule = eventDao.findByNoteId(event.noteId);
                    event.schedule.startTime = settings.parseDbDateTime(event.schedule.getStartTimeText());
                    event.schedule.endTime = settings.parseDbDateTime(event.schedule.getEndTimeText());
                    event.setDayFlag(reminderDao.getDoneSummary(event.noteId));
                }
                event.setDueDate(settings.parseNotiDateTime(event.getDueDateText()));
                event.setDateTime(settings.parseDbDateTime(event.getDateTimeText()));
            }
        }
        return events;
    }

    /**
     * Passes "%" as the type, like getNotesBetweenLive, but returns a list.
     */
    public List<Event> getNotesListBetween(Date fromDate, Date toDate) {
        String fromDbDate = settings.formatDbDateTime(fromDate);
        String toDbDate = settings.formatDbDateTime(toDate);
        return noteDao.getEventsList("%", fromDbDate, toDbDate);
    }

    /**
     * DeleteNoteTask checks getEventId() > 0 to choose between markDeleted and deleteEvent.
     */
    void setEventId(long noteId, long eventId) {
        noteDao.updateEventId(noteId, eventId);
    }

    /**
     * callback receives onSaved with the note id, or onError when the task returns -1.
     */
    public void saveNoteAsync(Event note, final NoteCallback callback) {
        SaveNoteTask task = new SaveNoteTask(noteDao, eventDao, reminderDao, callback);
        task.execute(note);
    }

    /**
     * An empty list is skipped inside the task, so no DAO call is made for it.
     */
    void deleteNotes(List<Long> eventIds) {
        DeleteNotesTask task = new DeleteNotesTask(noteDao);
        task.execute(eventIds);
    }

    /**
     * Has no callback. It follows the same done logic as SaveNoteTask.updateDoneStatus.
     */
    void markAsDone(Event note) {
        new MarkDoneTask(noteDao, reminderDao).execute(note);
    }

    /**
     * Static and holding only the DAO, so the task keeps no reference to the repository.
     */
    private static class ClearAllTask extends AsyncTask<Void, Void, Void> {
        private final EventDao noteDao;

        ClearAllTask(EventDao noteDao) {
            this.noteDao = noteDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            noteDao.deleteAllEvents();
            return null;
        }
    }

    /**
     * Repeats loadNote's getEventById path on a background thread and passes the result to
     * callback.onLoaded unless cancelled.
     */
    private static class LoadNoteTask extends AsyncTask<Void, Void, Event> {
        private final EventDao noteDao;
        private final ItemKeys eventDao;
        private final RepeatDayDao reminderDao;
        private final DateFormats settings;

        private final NoteCallback callback;
        private final long id;
        private final String dateText;

        LoadNoteTask(EventDao noteDao, ItemKeys eventDao, RepeatDayDao reminderDao, long id,
                     String dateText, NoteCallback callback) {
            this.noteDao = noteDao;
            this.eventDao = eventDao;
            this.reminderDao = reminderDao;
            this.settings = DateFormats.getInstance();
            this.id = id;
            this.dateText = dateText;
            this.callback = callback;
        }

        @Override
        protected Event doInBackground(Void... voids) {
            Event note = noteDao.getEventById(id);
            if (note == null)
                return null;

            if (note.getRepeating()) {
                note.schedule = eventDao.findByNoteId(note.noteId);
                note.schedule.startTime = settings.parseDbDateTime(note.schedule.getStartTimeText());
                note.schedule.endTime = settings.parseDbDateTime(note.schedule.getEndTimeText());
            }

            if (dateText != null && !dateText.isEmpty())
                note.repeatDay = reminderDao.findByNoteIdAndDate(note.noteId, dateText);

            note.setDueDate(settings.parseNotiDateTime(note.getDueDateText()));
            note.setDateTime(settings.parseDbDateTime(note.getDateTimeText()));
            note.setViewDate(note.repeatDay != null ?
                    settings.parseDbDateTime(note.repeatDay.getDateTime()) : settings.parseDbDateTime(note.getDateTimeText()));

            return note;
        }

        @Override
        protected void onPostExecute(Event note) {
            super.onPostExecute(note);
            // A missing row still reaches onLoaded, as null.
            if (!isCancelled() && callback != null)
                callback.onLoaded(note);
        }
    }

    /**
     * Deletes one event off the main thread and turns the DAO's row count into a callback.
     */
    private static class DeleteNoteTask extends AsyncTask<Event, Void, Integer> {
        private final EventDao noteDao;
        private final NoteCallback callback;

        DeleteNoteTask(EventDao noteDao, NoteCallback callback) {
            this.noteDao = noteDao;
            this.callback = callback;
        }

        /**
         * Notes with a positive group id take the group path, keyed by noteId. A positive result
         * reports onDeleted; zero or less reports onNotDeleted.
         */
        @Override
        protected Integer doInBackground(Event... params) {
            Event note = params[0];
            return note.getEventId() > 0
                    ? noteDao.markDeleted(note.noteId)
                    : noteDao.deleteEvent(note);
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (!isCancelled() && callback != null) {
                if (count > 0)
                    callback.onDeleted();
                else
                    callback.onNotDeleted();
            }
        }
    }

    /**
     * Only the first list passed to execute is used.
     */
    private static class DeleteNotesTask extends AsyncTask<List<Long>, Void, Void> {
        private final EventDao noteDao;

        DeleteNotesTask(EventDao noteDao) {
            this.noteDao = noteDao;
        }

        @Override
        protected Void doInBackground(List<Long>[] values) {
            List<Long> eventIds = values[0];
            if (eventIds.size() > 0)
                noteDao.deleteEvents(eventIds);
            return null;
        }
    }

    /**
     * Formats the note's dates into text, inserts or updates the event row, then writes its
     * schedule and repeat rows. It returns the note id, or -1 when any step throws.
     */
    private static class SaveNoteTask extends AsyncTask<Event, Void, Long> {
        private final EventDao noteDao;
        private final ItemKeys eventDao;
        private final RepeatDayDao reminderDao;
        private final DateFormats settings;

        private final NoteCallback callback;

        SaveNoteTask(EventDao noteDao, ItemKeys eventDao, RepeatDayDao reminderDao, NoteCallback callback) {
            this.noteDao = noteDao;
            this.eventDao = eventDao;
            this.reminderDao = reminderDao;
            this.settings = DateFormats.getInstance();
            this.callback = callback;
        }

        /**
         * Each earlier done row is marked again, keyed by eventId and its date stamp.
         */
        private void markRepeatsDone(long eventId, Tag[] doneRepeats) {
            for (Tag repeat : doneRepeats)
                reminderDao.updateDone(eventId, repeat.dateStamp, true);
        }

        /**
         * Builds rows the same way as NoteRepository.insertReminders, but adds up the returned row
         * ids and reports whether the sum is positive. For example, ids 5 and 6 give 11 and true,
         * while an empty dates array gives 0 and false.
         */
        private boolean insertRepeatDays(long eventId, Date[] dates, String status) {
            long rowId, count = 0;
            Date dateTime;
            Account repeatDay;

            for (int i = 0; i < dates.length; i++) {
                dateTime = dates[i];
                repeatDay = new Account();
                repeatDay.noteId = eventId;
                repeatDay.setDateStamp(settings.formatDbDate(dateTime));
                repeatDay.setDateTime(settings.formatDbDateTime(dateTime));
                if (status != null && status.length() > i)
                    repeatDay.setDone(String.valueOf(status.charAt(i)).equals("1"));
                rowId = reminderDao.insert(repeatDay);
                count = count + rowId;
            }
            return count > 0;
        }

        /**
         * event.noteId must already be set, because it becomes the schedule id and the owner of
         * the repeat rows. An existing schedule is updated and its repeat rows synced; a new one
         * is inserted along with fresh repeat rows.
         */
        private void saveSchedule(Event event) {
            event.schedule.scheduleId = event.noteId;
            event.schedule.setStartTimeText(settings.formatDbDateTime(event.schedule.startTime));

            // End type 1 stores the formatted end time. Any other end type stores empty text.
            event.schedule.setEndTimeText(event.schedule.getEndType() == 1
                    ? settings.formatDbDateTime(event.schedule.endTime)
                    : "");

            // A positive findNoteId result means a schedule row already exists for this note. The
            // result of syncRepeats is not checked here.
            if (eventDao.findNoteId(event.noteId) > 0) {
                eventDao.update(event.schedule);
                // A flag derived from done is the opened occurrence's, which updateDoneStatus sets.
                syncRepeats(event.noteId, event.dates, event.hasNoDayFlag() ? null : event.getDayFlag());
            } else {
                eventDao.insert(event.schedule);
                insertRepeatDays(event.noteId, event.dates, event.getDayFlag());
            }
        }

        /**
         * A repeating event marks only the repeat row for the view date's day, and only when
         * stampEvent finds a match. A single event updates its own status with the
         * current time.
         */
        private void updateDoneStatus(Event event) {
            // The same millisecond timestamp goes to stampEvent or to updateDone.
            long dateInMillis = new Date().getTime();
            if (event.getRepeating()) {
                int countNotified = noteDao.stampEvent(event.noteId, dateInMillis);
                if (countNotified > 0)
                    reminderDao.updateDone(event.noteId, settings.formatDbDate(event.getViewDate()), event.getDone());
            } else
                noteDao.updateDone(event.noteId, dateInMillis, (byte) (event.getDone() ? 1 : 0));
        }

        // Returns 1 on success, -1 on failure, 0 when there was nothing to do
        private byte syncRepeats(long eventId, Date[] dates, String status) {
            // Read before any change, so the branches below know whether repeat rows already
            // exist. Example: with 3 dates and 2 existing rows, one of them done, the done row is
            // read, both rows are deleted, 3 new rows are inserted with status, the done date is
            // marked again, and the result is 1.
            Tag[] allRepeats = reminderDao.findAllByNoteId(eventId);
            byte res = -1;
            if (dates != null && dates.length != 0) {
                if (allRepeats.length != 0) {
                    // Done rows are read before the delete so their done state can be reapplied by
                    // date stamp once the new rows are in.
                    Tag[] doneRepeats = reminderDao.findDoneByNoteId(eventId);
                    // If the delete reports zero rows, nothing is inserted and res stays -1.
                    int count = reminderDao.deleteByNoteId(eventId);
                    if (count > 0) {
                        res = insertRepeatDays(eventId, dates, status) ? (byte) 1 : -1;
                        if (res == 1 && doneRepeats.length > 0)
                            markRepeatsDone(eventId, doneRepeats);
                    }
                } else if (!insertRepeatDays(eventId, dates, status))
                    res = -1;
                else
                    res = 1;
            } else if (allRepeats.length > 0) {
                // There are no dates but rows exist, so every row for the note is removed.
                int count = reminderDao.deleteByNoteId(eventId);
                res = count > 0 ? (byte) 1 : -1;
            } else {
                res = 0;
            }
            return res;
        }

        @Override
        protected Long doInBackground(Event... params) {
            long id;
            Event note = params[0];
            try {
                // A missing date-time falls back to the view date, and a missing end time is
                // stored as empty text.
                note.setDateTimeText(note.getDateTime() == null
                        ? settings.formatDbDateTime(note.getViewDate())
                        : settings.formatDbDateTime(note.getDateTime()));

                note.setEndTimeText(note.getEndTime() == null ? "" : settings.formatDbDateTime(note.getEndTime()));
                note.setDueDateText(settings.formatNotiDateTime(note.getDueDate()));

                // A noteId of 0 marks a new note. Its id is read back as the highest note id
                // before saveSchedule, which needs it.
                if (note.noteId == 0) {
                    // id keeps insertEvent's result, and only its sign matters at the end.
                    id = noteDao.insertEvent(note);
                    note.noteId = noteDao.getMaxEventId();
                    if (note.getRepeating())
                        saveSchedule(note);
                } else {
                    id = noteDao.updateEvent(note);
                    // A note that is no longer repeating drops its schedule row, using the
                    // schedule object it carries.
                    if (!note.getRepeating())
                        eventDao.delete(note.schedule);
                    else
                        saveSchedule(note);
                    // With a day flag, done states went through the status string in saveSchedule.
                    // Without one, this writes done for the opened occurrence or for the single
                    // note.
                    if (note.hasNoDayFlag())
                        updateDoneStatus(note);
                }
            } catch (Exception exc) {
                Utils.logError(exc.getMessage());
                id = -1;
            }
            // A positive DAO result returns note.noteId instead of the DAO value, so an update
            // reporting 1 row for note 42 returns 42. A result of 0 passes through as 0, and the
            // -1 from a caught exception passes through as -1.
            return id > 0 ? note.noteId : id;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (!isCancelled() && callback != null) {
                // Only exactly -1 counts as an error, so a result of 0 is still reported through
                // onSaved.
                if (result == -1)
                    callback.onError();
                else
                    callback.onSaved(result);
            }
        }
    }

    /**
     * Runs the same logic as updateDoneStatus in the background, adds a debug log, and reports
     * nothing back.
     */
    private static class MarkDoneTask extends AsyncTask<Event, Void, Void> {
        private final EventDao noteDao;
        private final RepeatDayDao reminderDao;
        private final DateFormats settings;

        MarkDoneTask(EventDao noteDao, RepeatDayDao reminderDao) {
            this.noteDao = noteDao;
            this.reminderDao = reminderDao;
            this.settings = DateFormats.getInstance();
        }

        @Override
        protected Void doInBackground(Event... params) {
            Event note = params[0];
            long dateInMillis = new Date().getTime();
            Utils.logDebug("markAsDoneAsyncTask " + note.getRepeating() + " " + note.getTitle());
            if (note.getRepeating()) {
                int countNotified = noteDao.stampEvent(note.noteId, dateInMillis);
                if (countNotified > 0)
                    reminderDao.updateDone(note.noteId, settings.formatDbDate(note.getViewDate()), note.getDone());
            } else
                noteDao.updateDone(note.noteId, dateInMillis, (byte) (note.getDone() ? 1 : 0));
            return null;
        }
    }

    /**
     * AsyncTask calls these from onPostExecute on the main thread. onSaved and onError come from
     * SaveNoteTask, onDeleted and onNotDeleted from DeleteNoteTask, and onLoaded from
     * LoadNoteTask.
     */
    public interface NoteCallback {
        void onSaved(long noteId);

        void onError();

        void onDeleted();

        void onNotDeleted();

        void onLoaded(Event note);
    }
}
