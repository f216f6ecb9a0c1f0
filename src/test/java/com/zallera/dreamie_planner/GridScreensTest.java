package com.zallera.dreamie_planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zallera.dreamie_planner.custom.EventGridAdapter;
import com.zallera.dreamie_planner.custom.NoteListAdapter;
import com.zallera.dreamie_planner.data.CalendarDay;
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
    private final DateFormats formats = DateFormats.getInstance();
    private final Calendar today = Calendar.getInstance();
    private final int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
    private MainActivity activity;

    private void start(int origin, String startWeek) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("currentOrigin", origin).putString("prefStartWeek", startWeek).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
    }

    private void save(String title, int origin, Date date) {
        Event note = new Event();
        note.setColor(title);
        note.setTitle("palette_red");
        note.setLocation("ic_star");
        note.setRepeatMode((byte) origin);
        note.setEndDate(date);
        note.setDueDate(date);
        new NoteRepository(RuntimeEnvironment.getApplication()).saveNoteAsync(note, null);
        flush();
    }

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
        ViewPager pager = host.getView().findViewById(pagerId);
        return (T) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private void pageTo(Fragment host, int pagerId, int position) {
        ((ViewPager) host.getView().findViewById(pagerId)).setCurrentItem(position);
        flush();
    }

    /** Lays the screen out, so the grids make their cells. */
    private View layout(View view) {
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
            View item = adapter.getView(i, null, grid);
            titles.add(item.findViewById(R.id.tv_grid_event).getVisibility() == View.VISIBLE
                    ? adapter.getItem(i).getColor() : "(" + adapter.getItem(i).getColor() + ")");
        }
        return titles;
    }

    private List<String> listed(View root) {
        RecyclerView list = root.findViewById(R.id.rv_note_list_sticky);
        List<String> titles = new ArrayList<>();
        for (Event note : ((NoteListAdapter) list.getAdapter()).getCurrentList())
            titles.add(note.getColor());
        return titles;
    }

    /** Taps position of grid and returns the arguments of the sheet it opened. */
    private int[] tap(Fragment page, GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        flush();
        Fragment sheet = page.getChildFragmentManager().findFragmentByTag("noteListDialog");
        assertNotNull(sheet);
        return new int[]{sheet.getArguments().getByte("origin"), sheet.getArguments().getInt("dateTime"),
                sheet.getArguments().getInt("month"), sheet.getArguments().getInt("year")};
    }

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
        assertEquals(Arrays.asList("Budget"), notesIn(grid.getChildAt(2), R.id.gv_grid_month));
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.gv_grid_month).getVisibility());
        assertEquals(Arrays.asList("Goals"), listed(yearView.getView()));

        assertEquals("[2, 1, 2, " + year + "]", Arrays.toString(tap(page, grid, 2)));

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
        assertEquals((firstOfMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7, first);
        RecyclerView labels = layout(monthView.getView()).findViewById(R.id.rv_week_day);
        assertEquals(7, labels.getAdapter().getItemCount());
        assertEquals("Mon", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("Sun", ((TextView) labels.getChildAt(6)).getText().toString());
        // One note shows its title; more than a cell holds show as icons only.
        assertEquals(Arrays.asList("Dentist"), notesIn(grid.getChildAt(first + 14), R.id.gv_grid_day));
        assertEquals(Arrays.asList("(Gym)", "(Run)"), notesIn(grid.getChildAt(first + 15), R.id.gv_grid_day));
        assertEquals(Arrays.asList("Budget"), listed(monthView.getView()));

        assertEquals("[3, 15, " + month + ", " + year + "]",
                Arrays.toString(tap(page, grid, first + 14)));

        pageTo(monthView, R.id.pager_grid, year * 12 + month + 1);
        assertEquals(formats.formatMonthYear(formats.makeDate(year, month + 1, 1), DateFormats.STYLE_FULL),
                activity.getTitle().toString());
    }

    /** The grid starts on the start weekday on or before the 1st, in the year before for January. */
    @Test
    public void monthGridStartsOnOrBeforeTheFirst() {
        start(2, "2");
        MonthlyFragment monthView = (MonthlyFragment) hosted();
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
        Date noon = at(year, month, today.get(Calendar.DAY_OF_MONTH), 12);
        save("Dentist", 3, noon);
        start(4, "1");
        WeekFragment weekView = (WeekFragment) hosted();
        WeekPagerFragment page = page(weekView, R.id.pager);
        assertEquals(today.get(Calendar.WEEK_OF_YEAR), page.week);
        assertEquals(activity.getString(R.string.title_week, page.week, page.year), activity.getTitle().toString());
        GridView grid = (GridView) layout(page.getView());
        assertEquals(7, grid.getAdapter().getCount());
        int position = today.get(Calendar.DAY_OF_WEEK) - 1;
        CalendarDay day = (CalendarDay) grid.getAdapter().getItem(position);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.day);
        assertEquals(Arrays.asList("Dentist"), notesIn(grid.getChildAt(position), R.id.gv_grid_month));

        assertEquals("[3, " + day.day + ", " + day.month + ", " + day.year + "]",
                Arrays.toString(tap(page, grid, position)));

        ViewPager pager = weekView.getView().findViewById(R.id.pager);
        pageTo(weekView, R.id.pager, pager.getCurrentItem() + 1);
        WeekPagerFragment next = page(weekView, R.id.pager);
        assertEquals(activity.getString(R.string.title_week, next.week, next.year), activity.getTitle().toString());
    }
}
