/*
 * Checks the year, month and week grids as MainActivity hosts them, with notes saved through
 * NoteRepository beforehand. Each test writes the starting view and first weekday into the default
 * preferences and builds the host. It then reaches the visible page through its pager adapter and
 * lays the window out at 320 by 470 so the GridViews create their cell views. Cells are read
 * through the grid adapters, a tap opens a sheet whose arguments are compared, and paging is
 * checked against the activity title. Origin 1 opens the year view, 2 the month and 4 the week, as
 * the hosted fragment types confirm.
 */
package com.zallera.dreamie_planner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zallera.dreamie_planner.custom.EventGridAdapter;
import com.zallera.dreamie_planner.custom.NoteListAdapter;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.CalendarMonth;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The year, month and week grids in the real host: cells and their notes, the sheet a tap opens,
 * the notes under the grid and the title that follows paging.
 */
public class GridScreensTest extends AppTest {
    /**
     * The same instance the app uses, so dates built here match the ones the screens compute.
     */
    private final DateFormats formats = DateFormats.getInstance();
    private final Calendar today = Calendar.getInstance();
    /**
     * Read once when the test object is made; the tests use them as the current year and the
     * zero-based current month.
     */
    private final int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
    private MainActivity activity;

    /**
     * commit() writes synchronously, so the activity built next already reads the view origin and
     * the start weekday.
     */
    private void start(int origin, String startWeek) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("currentOrigin", origin).putString("prefStartWeek", startWeek).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
    }

    /**
     * Color and icon are set because grid cells draw notes by icon; the date serves as both
     * date-time and due date.
     */
    private void save(String title, int origin, Date date) {
        Event note = new Event();
        note.setTitle(title);
        note.setColor("palette_red");
        note.setIcon("ic_star");
        note.setOrigin((byte) origin);
        note.setDateTime(date);
        note.setDueDate(date);
        new NoteRepository(RuntimeEnvironment.getApplication()).saveNoteAsync(note, null);
        flush();
    }

    /**
     * Midnight of the day from makeDate, moved to the given hour.
     */
    private Date at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(formats.makeDate(year, month, day));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    private Fragment hosted() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The page fragment of host shown at the pager's current item. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Fragment host, int pagerId) {
        // instantiateItem at the current position returns the page fragment the adapter already
        // holds for it, so the visible page's fields and view can be read.
        ViewPager pager = host.getView().findViewById(pagerId);
        return (T) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private void pageTo(Fragment host, int pagerId, int position) {
        ((ViewPager) host.getView().findViewById(pagerId)).setCurrentItem(position);
        // flush() lets the page-change report and the title update settle before the title is
        // read.
        flush();
    }

    /** Lays the screen out, so the grids make their cells. */
    private View layout(View view) {
        // The whole window is measured with exact sizes, not only view, because the grids create
        // their child cells only in a layout pass; view is returned so calls can chain.
        View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        return view;
    }

    /** Titles of the notes in a grid cell, and whether the titles show (full style). */
    private List<String> notesIn(View cell, int gridId) {
        GridView grid = cell.findViewById(gridId);
        EventGridAdapter adapter = (EventGridAdapter) grid.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with nothing to reuse binds a fresh item whose title view is visible only in
            // the full style; otherwise the title is listed in parentheses, so ["(Gym)", "(Run)"]
            // means two notes drawn as icons only.
            View item = adapter.getView(i, null, grid);
            titles.add(item.findViewById(R.id.tv_grid_event).getVisibility() == View.VISIBLE
                    ? adapter.getItem(i).getTitle() : "(" + adapter.getItem(i).getTitle() + ")");
        }
        return titles;
    }

    private List<String> listed(View root) {
        RecyclerView list = root.findViewById(R.id.rv_note_list_sticky);
        List<String> titles = new ArrayList<>();
        // getCurrentList gives the notes the adapter last received, without laying the list out.
        for (Event note : ((NoteListAdapter) list.getAdapter()).getCurrentList())
            titles.add(note.getTitle());
        return titles;
    }

    /** Taps position of grid and returns the arguments of the sheet it opened. */
    private int[] tap(Fragment page, GridView grid, int position) {
        // The child view is needed for the click and the position doubles as the id; the sheet is
        // then looked up under the tag noteListDialog among the page's child fragments.
        grid.performItemClick(grid.getChildAt(position), position, position);
        flush();
        Fragment sheet = page.getChildFragmentManager().findFragmentByTag("noteListDialog");
        assertNotNull(sheet);
        // Arguments in the order origin, day, month, year, with the day stored under dateTime.
        return new int[]{sheet.getArguments().getByte("origin"), sheet.getArguments().getInt("dateTime"),
                sheet.getArguments().getInt("month"), sheet.getArguments().getInt("year")};
    }

    /**
     * Year notes are listed under the grid and month notes appear in the cell of their month; a
     * day note (origin 3) is not drawn in the year grid.
     */
    @Test
    public void yearViewShowsMonthNotesInCellsAndYearNotesBelow() {
        save("Budget", 2, at(year, 2, 1, 0));
        save("Goals", 1, at(year, 0, 1, 0));
        save("Dentist", 3, at(year, 2, 1, 10));
        start(1, "1");
        YearFragment yearView = (YearFragment) hosted();
        YearGridPagerFragment page = page(yearView, R.id.pager_grid);
        assertEquals(year, page.year);
        assertEquals(String.valueOf(year), activity.getTitle().toString());
        GridView grid = (GridView) layout(page.getView());
        assertEquals(12, grid.getAdapter().getCount());
        // Cell 2 is March: the month note of 1 March shows, while the day note at 10:00 that same
        // day does not.
        assertEquals(Arrays.asList("Budget"), notesIn(grid.getChildAt(2), R.id.gv_grid_month));
        // April has no notes, so its note grid is hidden.
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.gv_grid_month).getVisibility());
        assertEquals(Arrays.asList("Goals"), listed(yearView.getView()));

        // Tapping March opens a month-level sheet: origin 2, day 1, month 2 and the current year.
        assertEquals("[2, 1, 2, " + year + "]", Arrays.toString(tap(page, grid, 2)));

        // The year pager's positions are year numbers, so year + 1 is next year; it has no year
        // notes, so the list below the grid hides.
        pageTo(yearView, R.id.pager_grid, year + 1);
        assertEquals(String.valueOf(year + 1), activity.getTitle().toString());
        assertEquals(View.GONE, yearView.getView().findViewById(R.id.rv_note_list_sticky).getVisibility());
    }

    @Test
    public void monthViewShowsSixWeeksFromTheFirstWeekdayWithDayNotes() {
        save("Dentist", 3, at(year, month, 15, 10));
        save("Gym", 3, at(year, month, 16, 8));
        save("Run", 3, at(year, month, 16, 18));
        save("Budget", 2, at(year, month, 1, 0));
        // With start weekday "2" the week begins on Monday; the grid holds 42 cells, six weeks,
        // and the 1st is searched for among the first seven.
        start(2, "2");
        MonthlyFragment monthView = (MonthlyFragment) hosted();
        MonthPagerFragment page = page(monthView, R.id.pager_grid);
        assertEquals(formats.formatMonthYear(formats.makeDate(year, month, 1), DateFormats.STYLE_FULL),
                activity.getTitle().toString());
        GridView grid = (GridView) layout(page.getView());
        assertEquals(42, grid.getAdapter().getCount());
        int first = -1;
        for (int i = 0; i < 7 && first < 0; i++)
            if (((CalendarDay) grid.getAdapter().getItem(i)).day == 1) first = i;
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.setTime(formats.makeDate(year, month, 1));
        // Calendar numbers Sunday as 1, and adding 5 modulo 7 gives a Monday-based index: Monday
        // (2) maps to 0, Sunday (1) to 6. A 1st falling on Wednesday (4) therefore sits in cell 2.
        assertEquals((firstOfMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7, first);
        RecyclerView labels = layout(monthView.getView()).findViewById(R.id.rv_week_day);
        assertEquals(7, labels.getAdapter().getItemCount());
        assertEquals("Mon", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("Sun", ((TextView) labels.getChildAt(6)).getText().toString());
        // One note shows its title; more than a cell holds show as icons only.
        assertEquals(Arrays.asList("Dentist"), notesIn(grid.getChildAt(first + 14), R.id.gv_grid_day));
        // first + 14 is the 15th and first + 15 the 16th, which holds two notes.
        assertEquals(Arrays.asList("(Gym)", "(Run)"), notesIn(grid.getChildAt(first + 15), R.id.gv_grid_day));
        assertEquals(Arrays.asList("Budget"), listed(monthView.getView()));

        // Tapping the 15th opens a day-level sheet with origin 3 and the shown month and year.
        assertEquals("[3, 15, " + month + ", " + year + "]",
                Arrays.toString(tap(page, grid, first + 14)));

        // Month pages are indexed year * 12 + month, so + 1 is the next month.
        pageTo(monthView, R.id.pager_grid, year * 12 + month + 1);
        assertEquals(formats.formatMonthYear(formats.makeDate(year, month + 1, 1), DateFormats.STYLE_FULL),
                activity.getTitle().toString());
    }

    /** The grid starts on the start weekday on or before the 1st, in the year before for January. */
    @Test
    public void monthGridStartsOnOrBeforeTheFirst() {
        start(2, "2");
        MonthlyFragment monthView = (MonthlyFragment) hosted();
        // Each row is a page index, then the expected first cell's day, zero-based month and year:
        // September 2025 begins on Monday 1 September, June 2025 on Monday 26 May, and January
        // 2025 on Monday 30 December 2024. Only a first cell that is the 1st lies inside the month
        // shown.
        int[][] monthAndFirstCell = {{2025 * 12 + 8, 1, 8, 2025}, {2025 * 12 + 5, 26, 4, 2025},
                {2025 * 12, 30, 11, 2024}};
        for (int[] expected : monthAndFirstCell) {
            pageTo(monthView, R.id.pager_grid, expected[0]);
            MonthPagerFragment page = page(monthView, R.id.pager_grid);
            CalendarDay cell = (CalendarDay) ((GridView) page.getView()).getAdapter().getItem(0);
            assertEquals(expected[1] + "/" + expected[2] + "/" + expected[3],
                    cell.day + "/" + cell.month + "/" + cell.year);
            assertEquals(expected[1] == 1, cell.inMonth);
        }
    }

    @Test
    public void weekViewShowsSevenDaysWithNotes() {
        // Noon today, so the note falls in today's cell whatever time the test runs.
        Date noon = at(year, month, today.get(Calendar.DAY_OF_MONTH), 12);
        save("Dentist", 3, noon);
        start(4, "1");
        WeekFragment weekView = (WeekFragment) hosted();
        WeekPagerFragment page = page(weekView, R.id.pager);
        assertEquals(today.get(Calendar.WEEK_OF_YEAR), page.week);
        assertEquals(activity.getString(R.string.title_week, page.week, page.year), activity.getTitle().toString());
        GridView grid = (GridView) layout(page.getView());
        assertEquals(7, grid.getAdapter().getCount());
        // Start weekday "1" begins the week on Sunday, so today's cell index is DAY_OF_WEEK minus
        // 1: Sunday 0 through Saturday 6.
        int position = today.get(Calendar.DAY_OF_WEEK) - 1;
        CalendarDay day = (CalendarDay) grid.getAdapter().getItem(position);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.day);
        assertEquals(Arrays.asList("Dentist"), notesIn(grid.getChildAt(position), R.id.gv_grid_month));

        assertEquals("[3, " + day.day + ", " + day.month + ", " + day.year + "]",
                Arrays.toString(tap(page, grid, position)));

        ViewPager pager = weekView.getView().findViewById(R.id.pager);
        // The next pager item is the following week, and the title must follow it.
        pageTo(weekView, R.id.pager, pager.getCurrentItem() + 1);
        WeekPagerFragment next = page(weekView, R.id.pager);
        assertEquals(activity.getString(R.string.title_week, next.week, next.year), activity.getTitle().toString());
    }

    /** Before the week view's page 0, the year before ends on its own last week. */
    @Test
    public void weekViewOfAnotherYearPagesBackToTheLastWeekOfTheYearBefore() {
        start(4, "1");
        // 2022 has 53 weeks and 2025 has 52 (weeks from Sunday, week 1 holding 1 January).
        int[][] yearAndWeeksBefore = {{2023, 53}, {2026, 52}};
        for (int[] expected : yearAndWeeksBefore) {
            // showView with origin 4 moves to the week holding 1 January of that year, which the
            // title reports as week 1; one page back must be the last week of the year before.
            activity.showView((byte) 4, formats.makeDate(expected[0], 0, 1));
            flush();
            assertEquals(activity.getString(R.string.title_week, 1, expected[0]), activity.getTitle().toString());
            ViewPager pager = hosted().getView().findViewById(R.id.pager);
            pageTo(hosted(), R.id.pager, pager.getCurrentItem() - 1);
            assertEquals(activity.getString(R.string.title_week, expected[1], expected[0] - 1),
                    activity.getTitle().toString());
        }
    }

    /** A page chosen just before the view is replaced: its posted report finds no pager and is dropped. */
    @Test
    public void pageSelectedAsTheViewGoesAwayIsDropped() {
        // Each view's origin with the id of its pager: year and month use pager_grid, origins 3
        // and 4 use pager.
        int[][] originAndPager = {{1, R.id.pager_grid}, {2, R.id.pager_grid}, {3, R.id.pager}, {4, R.id.pager}};
        for (int[] view : originAndPager) {
            start(view[0], "1");
            ViewPager pager = hosted().getView().findViewById(view[1]);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            // commitNow replaces the host's fragment at once, after the page change but before
            // flush() runs what it posted; the test passes as long as nothing throws.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).commitNow();
            flush();
        }
    }

    /** The week and year pages fill their grid's list on the main thread, when the load is done. */
    @Test
    public void loadedCellsReachTheGridOnlyOnTheMainThread() throws Exception {
        // Each row is origin, pager id and the cell count once loaded: seven days for a week,
        // twelve months for a year.
        int[][] originPagerAndCells = {{4, R.id.pager, 7}, {1, R.id.pager_grid, 12}};
        for (int[] view : originPagerAndCells) {
            start(view[0], "1");
            ViewPager pager = hosted().getView().findViewById(view[1]);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            shadowOf(getMainLooper()).idle();
            runBackground();
            GridView grid = (GridView) page(hosted(), view[1]).getView();
            // After the main looper idles and runBackground() runs, the new page's grid must still
            // have no cells; they may appear only after flush().
            assertEquals(0, grid.getAdapter().getCount());
            flush();
            assertEquals(view[2], grid.getAdapter().getCount());
        }
    }

    /** A cell reused for another day or month shows it plain and stops following today's notes. */
    @Test
    public void cellReusedForAnotherDayIsPlainAndLetsTodayGo() {
        start(4, "1");
        // Sunday-based index of today in the week grid; (weekday + 1) % 7 wraps Saturday's
        // neighbour round to Sunday's cell.
        int weekday = today.get(Calendar.DAY_OF_WEEK) - 1;
        GridView grid = (GridView) layout(page(hosted(), R.id.pager).getView());
        assertReusedCellLetsGo(grid, weekday, (weekday + 1) % 7, ((CalendarDay) grid.getAdapter().getItem(weekday)).notes);
        start(1, "1");
        grid = (GridView) layout(page(hosted(), R.id.pager_grid).getView());
        assertReusedCellLetsGo(grid, month, (month + 1) % 12, ((CalendarMonth) grid.getAdapter().getItem(month)).notes);
        start(2, "1");
        grid = (GridView) layout(page(hosted(), R.id.pager_grid).getView());
        // The month grid also shows days of the neighbouring months, so the search needs both
        // today's day number and inMonth.
        int cell = 0;
        while (((CalendarDay) grid.getAdapter().getItem(cell)).day != today.get(Calendar.DAY_OF_MONTH)
                || !((CalendarDay) grid.getAdapter().getItem(cell)).inMonth) cell++;
        assertReusedCellLetsGo(grid, cell, (cell + 1) % 42, ((CalendarDay) grid.getAdapter().getItem(cell)).notes);
    }

    /**
     * Today's cell has a bold label and an observed notes LiveData; rebinding that same view for
     * another position must give it the plain cell's typeface and color and drop the observer. The
     * first child of a cell is read as its label.
     */
    private void assertReusedCellLetsGo(GridView grid, int todayCell, int otherCell, LiveData<?> notes) {
        View cell = grid.getChildAt(todayCell);
        TextView label = (TextView) ((ViewGroup) cell).getChildAt(0);
        TextView plain = (TextView) ((ViewGroup) grid.getChildAt(otherCell)).getChildAt(0);
        assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
        assertTrue(notes.hasObservers());
        // Passing cell as the view to reuse binds today's view for otherCell.
        grid.getAdapter().getView(otherCell, cell, grid);
        assertEquals(plain.getTypeface(), label.getTypeface());
        assertEquals(plain.getCurrentTextColor(), label.getCurrentTextColor());
        assertFalse(notes.hasObservers());
    }
}
