/*
 * Exercises the overview, day view, note-list sheet and selection in MainActivity, with notes
 * saved beforehand through one NoteRepository per test. Each test stores the starting view in
 * preferences and builds the host; origin 0 opens the overview and 3 the day pager, as the hosted
 * fragment types confirm. Lists are read by laying RecyclerViews out and joining each row's title.
 * Changes made in the UI are checked both on screen and by reloading the note off the main thread,
 * while the action bar title and menu follow paging and selection.
 */
package com.zallera.dreamie_planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The list screens in the real host: overview, day view, note list sheet, selection and delete.
 */
public class ListScreensTest extends AppTest {
    private final DateFormats formats = DateFormats.getInstance();
    private NoteRepository repository;
    private MainActivity activity;

    @Before
    public void openRepository() {
        // Made fresh before each test, so saves and loads use the application under test.
        repository = new NoteRepository(RuntimeEnvironment.getApplication());
    }

    private void start(int origin) {
        // commit() writes synchronously, so the activity built next sees the origin in onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("currentOrigin", origin).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
    }

    /** A day's date at hour, days from today. */
    private Date day(int days, int hour) {
        // Calendar rolls over month and year ends when adding days; seconds and milliseconds stay
        // as the clock gave them.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    private Event save(String title, int origin, Date date) {
        Event note = new Event();
        note.setTitle(title);
        note.setOrigin((byte) origin);
        note.setDateTime(date);
        note.setDueDate(date);
        repository.saveNoteAsync(note, null);
        flush();
        return note;
    }

    private Event load(long id) throws Exception {
        // A null result means the note is gone, as the delete test expects.
        return Executors.newSingleThreadExecutor().submit(() -> repository.loadNote("note_id", id, null)).get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private CharSequence title() {
        return activity.getSupportActionBar().getTitle();
    }

    /** Lays the list out and returns its row views' titles. */
    private static String titles(RecyclerView list) {
        // Without an item animator, changes show in the rows at once; measuring up to 2000 pixels
        // high lets every row be laid out. Each title is followed by ';', so two rows read
        // "Keep;Drop;".
        list.setItemAnimator(null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_note_item_title)).getText()).append(';');
        return titles.toString();
    }

    /** The first row's title once it shows struck through (the reloaded list is diffed on a pool). */
    private TextView struckRow(RecyclerView list) throws InterruptedException {
        // Polls up to 100 times with 20 ms pauses, about two seconds, because the struck-through
        // text shows only after the pool's diff returns and flush() delivers it.
        for (int i = 0; i < 100; i++) {
            flush();
            titles(list);
            TextView row = list.getChildAt(0).findViewById(R.id.tv_note_item_title);
            // The title counts as struck through when exactly one StrikethroughSpan covers its
            // first character.
            if (row.getText() instanceof Spanned
                    && ((Spanned) row.getText()).getSpans(0, 1, StrikethroughSpan.class).length == 1)
                return row;
            Thread.sleep(20);
        }
        throw new AssertionError("not struck through");
    }

    private DayNoteListFragment currentDay() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager keeps neighbouring day pages alive as child fragments, so the current one is
        // the page whose pagerPosition equals the current item.
        for (Fragment page : shown().getChildFragmentManager().getFragments())
            if (((DayNoteListFragment) page).pagerPosition == pager.getCurrentItem())
                return (DayNoteListFragment) page;
        throw new AssertionError("no current day page");
    }

    private RecyclerView dayList() {
        return currentDay().getView().findViewById(R.id.rv_note_list);
    }

    private boolean deleteShown() {
        // The menu is rebuilt first, so the delete item's visibility reflects the selection as it
        // now stands.
        activity.invalidateOptionsMenu();
        flush();
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_delete).isVisible();
    }

    /**
     * The recent list shows every note in date order, past first, and the upcoming list only those
     * within the next seven days; each shows its placeholder while empty.
     */
    @Test
    public void overviewListsRecentAndNextSevenDaysWithPlaceholders() {
        start(0);
        assertTrue(shown() instanceof OverviewFragment);
        assertEquals(activity.getString(R.string.title_overview), title());
        View recent = activity.findViewById(R.id.rv_ov_recent), upcoming = activity.findViewById(R.id.rv_ov_upcoming);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_empty_recent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_empty_upcoming).getVisibility());

        // A note 30 days out fills the recent list but is too far for upcoming, whose placeholder
        // stays.
        save("Later", 3, day(30, 10));
        assertEquals("Later;", titles((RecyclerView) recent));
        assertEquals(View.GONE, activity.findViewById(R.id.item_empty_recent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_empty_upcoming).getVisibility());

        save("Soon", 3, day(2, 10));
        save("Past", 3, day(-3, 10));
        assertEquals("Past;Soon;Later;", titles((RecyclerView) recent));
        assertEquals("Soon;", titles((RecyclerView) upcoming));
        assertEquals(View.GONE, activity.findViewById(R.id.item_empty_upcoming).getVisibility());
        assertEquals(View.VISIBLE, upcoming.getVisibility());
    }

    /**
     * The month note saved for today is not listed; the day view shows day notes (origin 3) only.
     */
    @Test
    public void dayViewShowsTheDaysNotesAndPagesOneDay() throws Exception {
        save("Today", 3, day(0, 9));
        save("Month note", 2, day(0, 9));
        Event tomorrow = save("Tomorrow", 3, day(1, 9));
        start(3);
        assertTrue(shown() instanceof DailyPagerFragment);
        assertEquals(formats.formatDateStyled(day(0, 0), DateFormats.STYLE_FULL), title());
        assertEquals("Today;", titles(dayList()));

        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        flush();
        assertEquals(formats.formatDateStyled(day(1, 0), DateFormats.STYLE_FULL), title());
        assertEquals("Tomorrow;", titles(dayList()));

        // The icon toggles done: saved, struck through and dimmed.
        RecyclerView list = dayList();
        list.getChildAt(0).findViewById(R.id.img_note_item_icon).performClick();
        flush();
        assertTrue(load(tomorrow.noteId).getDone());
        TextView row = struckRow(list);
        // A done note's title is dimmed to 0.4 alpha.
        assertEquals(0.4f, row.getAlpha(), 0.001f);

        // Two days ahead there are no notes, so the placeholder shows and the list hides.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        flush();
        assertEquals(View.VISIBLE, currentDay().getView().findViewById(R.id.item_empty).getVisibility());
        assertEquals(View.GONE, dayList().getVisibility());
    }

    @Test
    public void sheetTogglesDoneOpensNotesAddsAndGoesToItsDate() throws Exception {
        Event note = save("Dentist", 3, day(5, 14));
        start(0);
        Calendar date = Calendar.getInstance();
        date.setTime(day(5, 0));
        // The observer count before the sheet exists; tapping a row must close the sheet and bring
        // the count back to this value.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        NoteListDialogFragment sheet = NoteListDialogFragment.newInstance((byte) 3,
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR));
        sheet.show(shown().getChildFragmentManager(), "noteListDialog");
        flush();
        View root = sheet.getView();
        assertEquals(formats.formatDateStyled(day(5, 0), DateFormats.STYLE_FULL),
                ((TextView) root.findViewById(R.id.tv_note_list_title)).getText().toString());
        RecyclerView list = root.findViewById(R.id.rv_dialog_note_list);
        assertEquals("Dentist;", titles(list));

        list.getChildAt(0).findViewById(R.id.img_note_item_icon).performClick();
        flush();
        assertTrue(load(note.noteId).getDone());
        TextView row = struckRow(list);

        // Tapping the note row opens the editor for that note id.
        row.performClick();
        flush();
        // The sheet is gone, and so is its list's observer.
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(note.noteId, open.getLongExtra(NoteEditorActivity.EXTRA_NOTE_ID, 0));

        sheet = NoteListDialogFragment.newInstance((byte) 3,
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR));
        sheet.show(shown().getChildFragmentManager(), "noteListDialog");
        flush();
        sheet.getView().findViewById(R.id.btn_note_list_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        // Note id 0 asks the editor for a new note; the default of -1 tells a missing extra apart
        // from it.
        assertEquals(0, add.getLongExtra(NoteEditorActivity.EXTRA_NOTE_ID, -1));
        assertEquals(3, add.getByteExtra(NoteEditorActivity.EXTRA_ORIGIN, (byte) 0));
        // The date passed is midnight of the sheet's day, as makeDate builds it.
        assertEquals(formats.makeDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)).getTime(), add.getLongExtra(NoteEditorActivity.EXTRA_DATE, 0));

        sheet = NoteListDialogFragment.newInstance((byte) 3,
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH), date.get(Calendar.YEAR));
        sheet.show(shown().getChildFragmentManager(), "noteListDialog");
        flush();
        // Tapping the sheet's title switches the host to the day view on that date.
        sheet.getView().findViewById(R.id.tv_note_list_title).performClick();
        flush();
        assertTrue(shown() instanceof DailyPagerFragment);
        assertEquals(formats.formatDateStyled(day(5, 0), DateFormats.STYLE_FULL), title());
        assertEquals("Dentist;", titles(dayList()));
    }

    /**
     * A long tap selects "Drop" and shows delete; tapping "Keep" twice selects and then unselects
     * it, so no editor opens and only "Drop" is deleted.
     */
    @Test
    public void longTapSelectsAndDeleteRemovesTheSelectedNotes() throws Exception {
        save("Keep", 3, day(0, 8));
        Event gone = save("Drop", 3, day(0, 9));
        start(3);
        RecyclerView list = dayList();
        assertEquals("Keep;Drop;", titles(list));
        assertFalse(deleteShown());

        list.getChildAt(1).performLongClick();
        // Laying the list out again rebinds the rows, so the activated state shows.
        titles(list);
        assertTrue(list.getChildAt(1).isActivated());
        assertTrue(deleteShown());
        // While selecting, a tap selects rather than opens.
        list.getChildAt(0).performClick();
        titles(list);
        list.getChildAt(0).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Delete removes the selected note, clears the selection and logs an analytics event whose
        // item_name is "delete".
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        flush();
        assertEquals(null, load(gone.noteId));
        assertEquals("Keep;", titles(dayList()));
        assertFalse(deleteShown());
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getEvents();
        Bundle logged = events.get(events.size() - 1).second;
        assertEquals("delete", logged.getString("item_name"));
    }

    /**
     * Paging to another day clears the selection; back on the first day, a tap opens the note
     * instead of selecting it.
     */
    @Test
    public void pagingAwayClearsTheSelection() {
        Event note = save("Keep", 3, day(0, 8));
        start(3);
        dayList().getChildAt(0).performLongClick();
        assertTrue(deleteShown());
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        flush();
        assertFalse(deleteShown());
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        flush();
        // Not selected any more: a tap opens the note.
        titles(dayList());
        dayList().getChildAt(0).performClick();
        assertEquals(note.noteId, shadowOf(activity).getNextStartedActivity()
                .getLongExtra(NoteEditorActivity.EXTRA_NOTE_ID, 0));
    }

    /**
     * Each menu item switches view at the date shown, and the last view chosen is kept, so a newly
     * built host opens on the week view.
     */
    @Test
    public void menuSwitchesViewsAtTheDateShownAndTheNextStartOpensTheLastOne() {
        start(3);
        shadowOf(activity).clickMenuItem(R.id.action_month);
        flush();
        assertTrue(shown() instanceof MonthlyFragment);
        assertEquals(formats.formatMonthYear(day(0, 0), DateFormats.STYLE_FULL), title());
        shadowOf(activity).clickMenuItem(R.id.action_year);
        flush();
        assertTrue(shown() instanceof YearFragment);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(String.valueOf(year), title());
        // The year view stands on 1 January, so the week view opens on week 1.
        shadowOf(activity).clickMenuItem(R.id.action_week);
        flush();
        assertTrue(shown() instanceof WeekFragment);
        assertEquals(activity.getString(R.string.title_week, 1, year), title());
        // A new activity built from scratch must open on the last view chosen in the previous one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
        assertTrue(shown() instanceof WeekFragment);
    }
}
