/*
 * Drives NoteRepository against the app database under Robolectric. Writes go through the
 * repository's asynchronous calls, whose results land in the shared Recorder. Reads go through its
 * direct calls, which bg runs on one worker thread. Each asynchronous call must be followed by
 * flush() before the recorder or the stored rows are checked. In at(), makeDate(2024, 2, day)
 * gives a day of March 2024, as the "2024-03-06" stamp at the end of
 * listsByDayOriginRangeChangeAndUse shows.
 */
package com.zallera.dreamie_planner.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.zallera.dreamie_planner.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Notes saved, listed, marked done and deleted through NoteRepository on the app's database. */
public class NotesDatabaseTest extends AppTest {
    private Application app;
    private NoteRepository repository;
    private final DateFormats formats = DateFormats.getInstance();
    /**
     * JUnit builds a new test object for every test, so the recorder's counters start at zero in
     * each test.
     */
    private final Recorder recorder = new Recorder();
    private final ExecutorService direct = Executors.newSingleThreadExecutor();

    private static class Recorder implements NoteRepository.NoteCallback {
        /**
         * -2 means no onSaved has arrived yet; save resets it before each save, and a stored
         * note's id is above zero.
         */
        long savedId = -2;
        int errors, deleted, notDeleted;
        Event loaded;
        /**
         * Tells a load that delivered null, as for an unknown id, apart from one whose callback
         * never ran.
         */
        boolean loadCalled;

        @Override public void onSaved(long noteId) { savedId = noteId; }
        @Override public void onError() { errors++; }
        @Override public void onDeleted() { deleted++; }
        @Override public void onNotDeleted() { notDeleted++; }
        @Override public void onLoaded(Event note) { loaded = note; loadCalled = true; }
    }

    @Before
    public void openRepository() {
        app = RuntimeEnvironment.getApplication();
        repository = new NoteRepository(app);
    }

    /** Runs a direct repository call off the main thread, as the app does. */
    private <T> T bg(Callable<T> call) {
        try {
            // get() blocks until the call ends. An exception or failed assertion inside it comes
            // back as an ExecutionException, which is rewrapped here so lambdas need no throws
            // clause.
            return direct.submit(call).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Date at(int day, int hour, int minute) {
        Date date = formats.makeDate(2024, 2, day);
        // Adds the clock time in milliseconds: at(5, 10, 0) is 5 March plus (10 * 60 + 0) * 60000
        // = 36,000,000 ms.
        return new Date(date.getTime() + (hour * 60L + minute) * 60000L);
    }

    private Event note(String text, String icon, int origin, Date date) {
        Event note = new Event();
        note.setTitle(text);
        note.setIcon(icon);
        note.setColor("palette_red");
        // getNotesForDay filters on origin: most notes use 3, Beta uses 1, and -1 selects every
        // origin.
        note.setOrigin((byte) origin);
        note.setDateTime(date);
        note.setHasTime(true);
        return note;
    }

    private Event repeating(String text, Date start, int count) {
        Event note = note(text, "ic_sun", 3, start);
        note.setRepeating(true);
        note.schedule = new Schedule();
        note.schedule.setRepeatCount(count);
        note.schedule.startTime = start;
        // The tests rely on these being consecutive days at the start time: count 3 from 4 March
        // 18:00 gives 4, 5 and 6 March at 18:00.
        note.dates = RecurrenceHelper.getInstance(app).generateRecurrentDates(start, (byte) 0, count, 0, null);
        return note;
    }

    private long save(Event note) {
        recorder.savedId = -2;
        // The id is read only after flush(); saving an edit with noteId set returns that same id.
        repository.saveNoteAsync(note, recorder);
        flush();
        assertEquals(0, recorder.errors);
        return recorder.savedId;
    }

    private List<String> texts(List<Event> notes) {
        List<String> result = new ArrayList<>();
        for (Event note : notes)
            result.add(note.getTitle());
        return result;
    }

    @Test
    public void newSingleNoteIsStoredAndLoadsBack() {
        long id = save(note("Dentist", "ic_star", 3, at(5, 10, 0)));
        assertTrue(id > 0);

        repository.loadNoteForEdit(id, null, recorder);
        flush();
        Event loaded = recorder.loaded;
        assertEquals(id, loaded.noteId);
        assertEquals("Dentist", loaded.getTitle());
        assertEquals("ic_star", loaded.getIcon());
        assertEquals("palette_red", loaded.getColor());
        assertEquals(3, (int) loaded.getOrigin());
        assertEquals(at(5, 10, 0), loaded.getViewDate());
        assertTrue(loaded.getHasTime());
        // loadNote takes a column name and its value, so the same note can be found by note_id or
        // by event_id.
        assertEquals("Dentist", bg(() -> repository.loadNote("note_id", id, null)).getTitle());
    }

    @Test
    public void repeatingNoteListsEachOccurrenceAndKeepsDoneDaysOnEdit() {
        Event note = repeating("Gym", at(4, 18, 0), 3);
        long id = save(note);

        // Each occurrence comes back as its own Event whose view date is that day's time, here 5
        // March 18:00 for the second.
        List<Event> occurrences = bg(() -> repository.getNotesListBetween(at(1, 0, 0), at(30, 0, 0)));
        assertEquals(Arrays.asList("Gym", "Gym", "Gym"), texts(occurrences));
        assertEquals(at(5, 18, 0), occurrences.get(1).getViewDate());
        assertEquals(3, bg(() -> repository.loadNote("note_id", id, null)).schedule.getRepeatCount());

        Event second = occurrences.get(1);
        second.setDone(true);
        repository.markAsDone(second);
        flush();

        // Edit: one more day; the second day stays done.
        Event edited = repeating("Gym", at(4, 18, 0), 4);
        edited.noteId = id;
        // Saving with noteId set updates the same note: repeat count 3 becomes 4 and the list
        // grows to four occurrences.
        assertEquals(id, save(edited));
        occurrences = bg(() -> repository.getNotesListBetween(at(1, 0, 0), at(30, 0, 0)));
        assertEquals(4, occurrences.size());
        assertEquals(4, bg(() -> repository.loadNote("note_id", id, null)).schedule.getRepeatCount());
        for (int i = 0; i < 4; i++)
            assertEquals("day " + i, i == 1, occurrences.get(i).getDone());
    }

    @Test
    public void markDoneSetsSingleNoteOrOnlyThatOccurrence() {
        long single = save(note("Call", "ic_star", 3, at(5, 9, 0)));
        Event call = bg(() -> repository.loadNote("note_id", single, null));
        call.setDone(true);
        repository.markAsDone(call);
        flush();
        Event done = bg(() -> repository.loadNote("note_id", single, null));
        assertTrue(done.getDone());
        // markAsDone also sets the update time above zero.
        assertTrue(done.getUpdatedAt() > 0);

        long id = save(repeating("Walk", at(4, 7, 0), 3));
        // Call is on 5 March, so for origin 3 on 6 March only the third Walk occurrence is
        // returned.
        Event third = bg(() -> repository.getNotesForDay((byte) 3, at(6, 0, 0))).get(0);
        assertEquals(id, third.noteId);
        third.setDone(true);
        repository.markAsDone(third);
        flush();
        List<Event> all = bg(() -> repository.getNotesListBetween(at(4, 0, 0), at(7, 0, 0)));
        // The list is sorted by occurrence time across notes: Walk 7:00 on the 4th, Walk 7:00 and
        // Call 9:00 on the 5th, then Walk 7:00 on the 6th. Only the 6th is done.
        assertEquals(Arrays.asList("Walk", "Walk", "Call", "Walk"), texts(all));
        assertFalse(all.get(0).getDone());
        assertFalse(all.get(1).getDone());
        assertTrue(all.get(3).getDone());
    }

    @Test
    public void deleteRemovesNotesOrMarksCalendarNotesDeletedHere() {
        long plain = save(note("Plain", "ic_star", 3, at(5, 9, 0)));
        Event bound = note("Bound", "ic_star", 3, at(5, 10, 0));
        bound.setEventId(77);
        long boundId = save(bound);
        long repeat = save(repeating("Daily", at(5, 11, 0), 2));

        repository.deleteNote(bg(() -> repository.loadNote("note_id", plain, null)), recorder);
        repository.deleteNote(bg(() -> repository.loadNote("note_id", boundId, null)), recorder);
        flush();
        // Plain loses its row. Bound, tied to calendar event 77, stays stored with its deleted
        // flag set and drops out of the note lists. Both report onDeleted.
        assertEquals(2, recorder.deleted);
        assertNull(bg(() -> repository.loadNote("note_id", plain, null)));
        Event deleted = bg(() -> repository.loadNote("event_id", 77, null));
        assertTrue(deleted.getDeleted());
        assertEquals(1, bg(() -> repository.getDeletedNotes()).length);
        assertEquals(Arrays.asList("Daily", "Daily"), texts(bg(() -> repository.getNotesListBetween(at(1, 0, 0), at(30, 0, 0)))));

        // An Event that was never saved deletes nothing and gets onNotDeleted instead.
        repository.deleteNote(new Event(), recorder);
        flush();
        assertEquals(1, recorder.notDeleted);

        // deleteNotes takes note ids, reports through no callback and removes every occurrence of
        // the repeating note.
        repository.deleteNotes(Arrays.asList(repeat));
        flush();
        assertNull(bg(() -> repository.loadNote("note_id", repeat, null)));
        assertEquals(0, bg(() -> repository.getNotesListBetween(at(1, 0, 0), at(30, 0, 0))).size());

        // clearNotes removes even a note kept only for its deleted flag.
        repository.clearNotes();
        flush();
        assertNull(bg(() -> repository.loadNote("note_id", boundId, null)));
    }

    @Test
    public void listsByDayOriginRangeChangeAndUse() {
        Event first = note("Alpha", "ic_star", 3, at(5, 9, 0));
        first.setUpdatedAt(1000);
        first.setDueDate(at(5, 8, 30));
        save(first);
        Event year = note("Beta", "ic_star", 1, at(5, 12, 0));
        year.setUpdatedAt(5000);
        save(year);
        save(note("Gamma", "ic_moon", 3, at(6, 9, 0)));
        Event daily = repeating("Run", at(5, 18, 0), 2);
        daily.setDueDate(at(5, 17, 45));
        save(daily);

        // For origin 3 on 5 March this gives Alpha and the first Run occurrence. Beta has origin
        // 1, so it appears only with -1.
        assertEquals(Arrays.asList("Alpha", "Run"), texts(bg(() -> repository.getNotesForDay((byte) 3, at(5, 0, 0)))));
        assertEquals(Arrays.asList("Alpha", "Beta", "Run"), texts(bg(() -> repository.getNotesForDay((byte) -1, at(5, 0, 0)))));
        // Five, not four, because both Run occurrences count alongside Alpha, Beta and Gamma.
        assertEquals(5, bg(() -> repository.getNotesBetween(at(5, 0, 0), at(7, 0, 0))).length);

        LiveData<List<Event>> live = repository.getNotesLiveData((byte) 3, at(6, 0, 0));
        // LiveData computes its value only while it has an active observer, so empty observers are
        // attached before flush().
        live.observeForever(notes -> { });
        LiveData<PagedList<Event>> paged = new LivePagedListBuilder<>(
                repository.getNotesLiveMapped((byte) 3, at(6, 0, 0)), 10).build();
        paged.observeForever(notes -> { });
        flush();
        assertEquals(Arrays.asList("Gamma", "Run"), texts(live.getValue()));
        assertEquals(Arrays.asList("Gamma", "Run"), texts(paged.getValue()));
        // The paged view gives Run its 6 March occurrence at 18:00, not the first one.
        assertEquals(at(6, 18, 0), paged.getValue().get(1).getViewDate());

        // Beta's update time of 5000 is after 2000; Alpha's 1000 is not.
        assertEquals(Arrays.asList("Beta"), texts(Arrays.asList(bg(() -> repository.getNotesChangedSince(2000)))));

        // The second run keeps its 15 minutes before the occurrence; Beta has no due time.
        List<Date> due = new ArrayList<>();
        for (Event event : bg(() -> repository.getNotificationNotes(at(5, 0, 0), at(7, 0, 0))))
            due.add(event.getDueDate());
        // The list is ordered by due time. Gamma, like Beta, has no due date and is left out.
        assertEquals(Arrays.asList(at(5, 8, 30), at(5, 17, 45), at(6, 17, 45)), due);

        // Each title appears once, in alphabetical order, so Run's two occurrences give one entry.
        assertArrayEquals(new String[]{"Alpha", "Beta", "Gamma", "Run"}, bg(() -> repository.getTitles()));
        // ic_star is used by both Alpha and Beta, more often than ic_moon or ic_sun, so it is the
        // single icon returned.
        assertArrayEquals(new String[]{"ic_star"}, bg(() -> repository.getMostUsedIcons(1)));
        // This counts stored notes, not occurrences.
        assertEquals(4, (int) bg(() -> repository.countNotes()));

        // insertNote writes a schedule and one done-flagged day row per date for a stored note.
        Event gamma = bg(() -> repository.getNotesForDay((byte) 3, at(6, 0, 0))).get(0);
        gamma.setRepeatCount(2);
        gamma.setDone(true);
        gamma.dates = new Date[]{at(6, 9, 0), at(7, 9, 0)};
        DreamieDatabase db = DreamieDatabase.getInstance(app);
        // insertNote is a direct call, so it and the DAO reads run inside bg. Gamma's first done
        // day row is stamped 6 March in year-month-day form.
        assertEquals("2024-03-06", bg(() -> {
            repository.insertNote(gamma);
            assertEquals(2, db.itemKeysDao().findByNoteId(gamma.noteId).getRepeatCount());
            assertEquals(2, db.repeatDayDao().findAllByNoteId(gamma.noteId).length);
            return db.repeatDayDao().findDoneByNoteId(gamma.noteId)[0].dateStamp;
        }));
    }

    @Test
    public void unknownIdLoadsAsNull() {
        repository.loadNoteForEdit(999, null, recorder);
        flush();
        assertTrue(recorder.loadCalled);
        // An unknown id still runs onLoaded, with null.
        assertNull(recorder.loaded);
        assertNull(bg(() -> repository.loadNote("event_id", 999, null)));
        // Unreadable text gives null rather than an exception.
        assertNull(formats.parseDbDateTime("not a date"));
        assertEquals(1709629200000L, formats.parseIcalDateTime("20240305T090000Z").getTime());
    }
}
