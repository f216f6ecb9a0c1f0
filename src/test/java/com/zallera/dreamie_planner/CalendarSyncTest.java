/*
 * Drives the app's calendar integration end to end under Robolectric, against a calendar content
 * provider registered under the standard calendar authority for every test. Helpers build the
 * state each test needs: a calendar row with a saved AccountInfo in AppPreferences, notes saved
 * through NoteRepository, and activities built and then settled with flush(). Notes reach the
 * provider either through the editor's result handed back to MainActivity or through the Sync menu
 * item, and provider events come back as notes through sync. The provider is then queried directly
 * to check what arrived, while repository reads run on a worker thread through inBackground.
 */
package com.zallera.dreamie_planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.calendar.CalendarProvider;
import com.zallera.dreamie_planner.data.AccountInfo;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteRepository;
import com.zallera.dreamie_planner.data.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calendar sync against the provider stand-in: connect, push, two-way sync, lost calendar.
 */
public class CalendarSyncTest extends AppTest {
    /**
     * Account name and type shared by every calendar row, the saved AccountInfo and the chooser's
     * answer, so the app can match them to one another.
     */
    private static final String ACCOUNT = "me@example.com";
    private static final String TYPE = "com.example";

    private Application app;

    /**
     * Runs before each test: the provider must be registered under CalendarContract.AUTHORITY
     * before any resolver call, and both calendar permissions are granted so the app's reads and
     * writes succeed unless a test denies them.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Inserts a calendar for ACCOUNT with the given access level and returns its row id, parsed
     * from the URI the insert answers with.
     */
    private long addCalendar(String name, int access) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, ACCOUNT);
        values.put(Calendars.ACCOUNT_TYPE, TYPE);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    /**
     * Stores an owner-level "Work" calendar as the connected account, so saves and syncs have a
     * target; the id is returned for tests that add or delete events in it.
     */
    private long connect() {
        AccountInfo calendar = new AccountInfo();
        calendar.accountName = ACCOUNT;
        calendar.accountType = TYPE;
        calendar.calendarId = addCalendar("Work", Calendars.CAL_ACCESS_OWNER);
        AppPreferences.getInstance(app).saveAccount(calendar);
        return calendar.calendarId;
    }

    /** Rows of the calendar's events: title, description, location. */
    private List<String[]> events() {
        List<String[]> rows = new ArrayList<>();
        // Reads every event in the provider, not only those of one calendar; each test creates a
        // single connected calendar, so all rows belong to it. try-with-resources closes the
        // cursor.
        try (Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION}, null, null, null)) {
            while (cursor.moveToNext())
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        return rows;
    }

    /** Room refuses queries on the main thread. */
    private static <T> T inBackground(Callable<T> query) throws Exception {
        // A fresh single-thread executor per call; get() blocks until the query ends and rethrows
        // its failure wrapped in an ExecutionException, and shutdown in finally lets the thread
        // end in that case too.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(query).get();
        } finally {
            executor.shutdown();
        }
    }

    private Event loadNote(long noteId) throws Exception {
        // Looks the note up by its note_id column; a null result means the row is gone, as the
        // delete step of the push test expects.
        return inBackground(() -> new NoteRepository(app).loadNote("note_id", noteId, null));
    }

    private CalendarAccountActivity openAccountScreen() {
        // setup() takes the activity through create, start and resume; flush() then settles the
        // work it started before the screen is read.
        CalendarAccountActivity activity = Robolectric.buildActivity(CalendarAccountActivity.class).setup().get();
        flush();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connect, then the device's account chooser answers with this account. */
    private void chooseAccount(Activity activity, String name) {
        // The button starts the account chooser for a result; taking that started intent and
        // feeding RESULT_OK with the account name and type back to it reproduces the user's
        // choice.
        activity.findViewById(R.id.btn_connect).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, TYPE));
        flush();
    }

    private long addEvent(long calendarId, String title, String place, Date day) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, place);
        // All-day events start at midnight UTC.
        long start = day.getTime() + TimeZone.getDefault().getOffset(day.getTime());
        // The local offset is added so the stored start is midnight UTC of the same calendar day:
        // with an offset of +2 hours, local midnight is 22:00 UTC the day before, and adding
        // 7200000 ms moves it to 00:00 UTC. The end is exactly one day, 86400000 ms, later.
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + 86400000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        values.put(Events.ALL_DAY, 1);
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, values));
    }

    private Date day15() {
        Date today = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, so this is the 15th of the current
        // month at the midnight makeDate gives.
        return DateFormats.getInstance().makeDate(today.getYear() + 1900, today.getMonth(), 15);
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
        return main;
    }

    /** Opens the note in the editor from the host, sets its title, presses the button and hands the result back. */
    private void edit(MainActivity main, long noteId, String title, int button) {
        // openNote starts the editor for a result; that same intent builds the editor, so it opens
        // this note for the 15th.
        main.openNote(noteId, day15());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        flush();
        ((TextView) editor.findViewById(R.id.et_editor_title)).setText(title);
        editor.findViewById(button).performClick();
        flush();
        // Handing the editor's result code and intent back to the host runs the host's result
        // handling; the pushes and deletes asserted after edit depend on this step.
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        flush();
    }

    /**
     * With a calendar connected, saving the note through the editor creates one event; a second
     * save updates that event rather than adding another, and delete removes both the event and
     * the note.
     */
    @Test
    public void savingANotePushesItAndDeletingItRemovesItsEvent() throws Exception {
        connect();
        Event note = new Event();
        note.setTitle("Lunch");
        note.setPlace("Cafe");
        note.setColor("palette_red");
        note.setIcon("ic_star");
        note.setOrigin((byte) 3);
        note.setViewDate(day15());
        note.schedule = new Schedule();
        new NoteRepository(app).saveNoteAsync(note, null);
        flush();
        MainActivity main = openMain();

        edit(main, note.noteId, "Lunch with Ann", R.id.btn_editor_save);
        List<String[]> events = events();
        assertEquals(1, events.size());
        assertEquals("Lunch with Ann", events.get(0)[0]);
        assertEquals("Cafe", events.get(0)[2]);
        // The description must carry the marker that ties the event to its note; only its presence
        // is checked.
        assertTrue(events.get(0)[1].contains("[dreamie:"));

        edit(main, note.noteId, "Lunch with Bob", R.id.btn_editor_save);
        events = events();
        assertEquals(1, events.size());
        assertEquals("Lunch with Bob", events.get(0)[0]);

        edit(main, note.noteId, "Lunch with Bob", R.id.btn_editor_delete);
        assertEquals(0, events().size());
        assertNull(loadNote(note.noteId));
    }

    private List<Event> notesOfDay15() throws Exception {
        Date day = day15();
        // 86399999 ms is one millisecond short of a day, so the window holds the 15th only and not
        // midnight of the 16th.
        return inBackground(() -> new NoteRepository(app).getNotesListBetween(day, new Date(day.getTime() + 86399999L)));
    }

    /** Presses Sync: the dialog shows until the sync is done. */
    private void sync(MainActivity main) {
        // The "syncing" dialog must be found right after the click, once pending transactions have
        // run, and must be gone once flush() has let the sync finish.
        shadowOf(main).clickMenuItem(R.id.action_sync);
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("syncing") != null);
        flush();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("syncing"));
    }

    /**
     * Three sync rounds: a new provider event becomes a note linked by its event id; a note with a
     * newer updatedAt overwrites its event's title; an event deleted from the provider removes its
     * note.
     */
    @Test
    public void syncPullsNewEventsPushesNewerNotesAndDropsNotesOfDeletedEvents() throws Exception {
        long calendarId = connect();
        long eventId = addEvent(calendarId, "Dentist", "Clinic", day15());
        MainActivity main = openMain();
        sync(main);
        List<Event> notes = notesOfDay15();
        assertEquals(1, notes.size());
        Event note = notes.get(0);
        assertEquals("Dentist", note.getTitle());
        assertEquals("Clinic", note.getPlace());
        assertEquals(eventId, (long) note.getEventId());

        // The note from the date query is reloaded by id and given an empty schedule before
        // saving, as the other saves in these tests are.
        note = loadNote(note.noteId);
        note.schedule = new Schedule();
        note.setTitle("Dentist at 9");
        // Stamping updatedAt with the current time makes the note newer than the event, so the
        // second sync pushes the note's title instead of pulling the old one.
        note.setUpdatedAt(System.currentTimeMillis());
        new NoteRepository(app).saveNoteAsync(note, null);
        flush();
        sync(main);
        assertEquals("Dentist at 9", events().get(0)[0]);
        assertEquals("Dentist at 9", notesOfDay15().get(0).getTitle());

        // The event is deleted in the provider directly, outside the app, which is what the third
        // sync must notice.
        app.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
        sync(main);
        assertEquals(0, notesOfDay15().size());
    }

    /**
     * With calendar permissions denied, sync shows the denied message as a toast; once they are
     * granted again, the next sync pushes the note saved earlier.
     */
    @Test
    public void syncWithCalendarAccessRefusedTellsTheUserAndPushesTheNoteOnceAllowed() {
        connect();
        Event note = new Event();
        note.setTitle("Lunch");
        note.setViewDate(day15());
        note.setUpdatedAt(System.currentTimeMillis());
        note.schedule = new Schedule();
        new NoteRepository(app).saveNoteAsync(note, null);
        flush();
        // Denying comes after the save, so only the sync meets the refused permissions.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        MainActivity main = openMain();
        sync(main);
        assertEquals(app.getString(R.string.msg_calendar_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        sync(main);
        assertEquals("Lunch", events().get(0)[0]);
    }

    @Test
    public void syncWritesTheDurationOfARepeatingTimedNote() throws Exception {
        connect();
        // 9 × 3600000 ms after midnight of the 15th, so 09:00, and the end is 45 × 60000 ms later.
        Date start = new Date(day15().getTime() + 9 * 3600000L);
        Event note = new Event();
        note.setTitle("Standup");
        note.setHasTime(true);
        note.setDateTime(start);
        note.setEndTime(new Date(start.getTime() + 45 * 60000L));
        note.setRepeating(true);
        note.setUpdatedAt(System.currentTimeMillis());
        note.schedule = new Schedule();
        // Two occurrences a day apart, with the schedule's start matching the note's start.
        note.schedule.setRepeatCount(2);
        note.schedule.startTime = start;
        note.dates = new Date[]{start, new Date(start.getTime() + 86400000L)};
        new NoteRepository(app).saveNoteAsync(note, null);
        flush();
        sync(openMain());
        try (Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.DURATION}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // 45 minutes written as the ISO 8601 duration PT0H45M; the calendar provider takes
            // DURATION rather than DTEND for recurring events.
            assertEquals("PT0H45M", cursor.getString(0));
        }
    }

    /**
     * Only the contributor-level calendar is listed and the read-only one is left out. An account
     * without calendars shows the empty text, tapping a row saves that calendar and switches the
     * screen to its connected state, and remove sets calendarId back to 0.
     */
    @Test
    public void connectListsOnlyWritableCalendarsAndStoresTheChosenOne() {
        long work = addCalendar("Work", Calendars.CAL_ACCESS_CONTRIBUTOR);
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ);
        CalendarAccountActivity activity = openAccountScreen();
        assertEquals(app.getString(R.string.btn_connect), text(activity, R.id.btn_connect));

        // No calendar belongs to this account, so the empty message must show.
        chooseAccount(activity, "nobody@example.com");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_calendars).getVisibility());

        chooseAccount(activity, ACCOUNT);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_calendars).getVisibility());
        RecyclerView list = activity.findViewById(R.id.list_calendars);
        // measure and layout make the RecyclerView bind its first row, so
        // findViewHolderForAdapterPosition(0) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = (TextView) list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Work", row.getText().toString());

        row.performClick();
        flush();
        assertEquals(work, AppPreferences.getInstance(app).getAccount().calendarId);
        assertEquals(app.getString(R.string.btn_change), text(activity, R.id.btn_connect));
        assertEquals("Work", text(activity, R.id.txt_calendar_name));

        activity.findViewById(R.id.btn_remove).performClick();
        flush();
        assertEquals(0, AppPreferences.getInstance(app).getAccount().calendarId);
        assertEquals(app.getString(R.string.btn_connect), text(activity, R.id.btn_connect));
    }

    /**
     * The saved account still holds the calendar id after the provider row is deleted; the screen,
     * opened again, must show the connect state and hide the calendar name.
     */
    @Test
    public void calendarGoneFromTheProviderShowsNotConnected() {
        long id = connect();
        assertEquals(app.getString(R.string.btn_change), text(openAccountScreen(), R.id.btn_connect));
        app.getContentResolver().delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, id), null, null);
        CalendarAccountActivity activity = openAccountScreen();
        assertEquals(app.getString(R.string.btn_connect), text(activity, R.id.btn_connect));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_calendar_name).getVisibility());
    }
}
