/*
 * Shows one month as a grid of 42 day cells that begins on the week-start day from the app
 * preferences. loadDays gives the grid a new empty list and adapter, then starts a background task
 * that builds the cells and fetches each day's notes from the shared NotesViewModel. When the task
 * ends on the main thread it fills the list and shows the grid. MonthlyFragment calls loadDays
 * when this page becomes current, and an OK result for request code 1 reloads it. Tapping a cell
 * opens NoteListDialogFragment for that day.
 */
package com.zallera.dreamie_planner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.zallera.dreamie_planner.custom.DayCellAdapter;
import com.zallera.dreamie_planner.custom.MonthGridView;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthPagerFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Package-private so MonthlyFragment can read them to check the page it got and to report the
     * month.
     */
    int month, year, pagerPosition;
    private NotesViewModel viewModel;
    /**
     * The list the current adapter shows. loadDays replaces it, the task fills it in
     * onPostExecute, and onDestroyView drops it.
     */
    private List<CalendarDay> days;
    /**
     * At most one load runs at a time; loadDays cancels the old one before starting another.
     */
    private LoadDaysTask loadTask;
    private MonthGridView gridView;
    private DayCellAdapter dayAdapter;


    public MonthPagerFragment() {
        // Required empty public constructor
    }

    public static MonthPagerFragment newInstance(int position, int month, int year) {
        MonthPagerFragment fragment = new MonthPagerFragment();
        Bundle args = new Bundle();
        args.putInt("pagerPosition" ,position);
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pagerPosition = getArguments().getInt("pagerPosition");
            month = getArguments().getInt("month");
            year = getArguments().getInt("year");
        }

        viewModel = androidx.lifecycle.ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_monthly_pager, container, false);
        // The inflated layout's root is the MonthGridView itself.
        gridView = (MonthGridView) v;
        gridView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug("onActivityResult " + resultCode + "/" + requestCode);
        // Only an OK result for request code 1 reloads the grid; every other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadDays();
        }

    }

    /**
     * Needs the view, since it uses gridView and getViewLifecycleOwner(). The grid shows the new
     * empty adapter until the task adds the days.
     */
    void loadDays() {
        Utils.logDebug("LoadData " + month + "/" + year);
        days = new ArrayList<>();
        dayAdapter = new DayCellAdapter(getActivity(), days, 0, getViewLifecycleOwner());
        gridView.setAdapter(dayAdapter);
        if (loadTask != null) {
            // A cancelled task skips onPostExecute's work, so its cells never reach the new list.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadDaysTask(getActivity(), gridView, dayAdapter, days, month, year, viewModel);
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy MonthPager "+month+"/"+year);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        days = null;
        dayAdapter = null;
        super.onDestroyView();
    }

    /**
     * Static and holding only weak references, so a running task does not keep the fragment, its
     * grid, adapter or list in memory.
     */
    private static class LoadDaysTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<MonthGridView> gridRef;
        private final WeakReference<DayCellAdapter> adapterRef;
        private final WeakReference<List<CalendarDay>> daysRef;
        private final WeakReference<NotesViewModel> viewModelRef;
        private final int month, year;
        private final List<CalendarDay> loaded = new ArrayList<>();
        LoadDaysTask(Context c, MonthGridView grid, DayCellAdapter adapter, List<CalendarDay> loadDays, int mon,
                     int yr, NotesViewModel model) {
            super();
            contextRef = new WeakReference<>(c);
            gridRef = new WeakReference<>(grid);
            adapterRef = new WeakReference<>(adapter);
            daysRef = new WeakReference<>(loadDays);
            viewModelRef = new WeakReference<>(model);
            month = mon;
            year = yr;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Context c = contextRef.get();
            List<CalendarDay> loadDays = daysRef.get();
            NotesViewModel model = viewModelRef.get();

            // If any of these has been collected, no cells are built and onPostExecute has nothing
            // to add.
            if (c != null && loadDays != null && model != null) {
                AppPreferences prefs = AppPreferences.getInstance(c);
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                // Moves to the first of the month at midnight, so each getTime() below gives the
                // start of a day.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Determine the first day of the view.
                long firstDayDate = calendar.get(Calendar.DAY_OF_YEAR);
                // Uses the getStartWeek() value as a Calendar day of the week. This moves within
                // the calendar's current week, which can land after the first: if the week runs
                // Sunday to Saturday, the first is a Sunday and the start day is Monday, it lands
                // on the second.
                calendar.set(Calendar.DAY_OF_WEEK, prefs.getStartWeek());
                // In that case it goes back one week, so the grid starts on or before the first.
                // The year check leaves alone a move that crossed into the year before, where
                // DAY_OF_YEAR is larger but the date is earlier.
                if (calendar.get(Calendar.DAY_OF_YEAR) > firstDayDate
                        && calendar.get(Calendar.YEAR) == year) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                }

                // 42 cells make six rows of seven, enough for any month whose first day falls late
                // in the first row; the last constructor argument is true only for days of the
                // displayed month.
                for (int i = 0; i < 42; ++i) {

                    Date time = calendar.getTime();

                    CalendarDay calendarDay = new CalendarDay(
                            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) == month
                    );
                    calendarDay.notes = model.getNotesByDate((byte) 3, time);
                    // Handed to the adapter's list in onPostExecute, on the main thread.
                    loaded.add(calendarDay);
                    // add carries the day over month and year ends, so cells after the month's
                    // last day go on into the next month.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            MonthGridView grid = gridRef.get();
            DayCellAdapter adapter = adapterRef.get();
            Context c = contextRef.get();
            List<CalendarDay> loadDays = daysRef.get();

            // Nothing is shown if the task was cancelled or any target has been collected.
            if (!isCancelled() && c != null && grid != null && adapter != null && loadDays != null) {
                Utils.logDebug("Load done " + month + "/" + year);
                // Adds to the same list object the adapter was built with, so notifyDataSetChanged
                // shows the new cells.
                loadDays.addAll(loaded);
                adapter.notifyDataSetChanged();
                grid.updateLayout();
                grid.setVisibility(View.VISIBLE);
            }

        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cell positions follow the list order, so position 0 is the top-left cell built first by
        // the task.
        CalendarDay day = days.get(position);
        NoteListDialogFragment dialogFragment = NoteListDialogFragment.newInstance((byte) 3, day.day,
                day.month, day.year);
        // Shown through the child fragment manager, so the dialog belongs to this page.
        dialogFragment.show(getChildFragmentManager(), "noteListDialog");

    }

    /**
     * Called by MonthlyFragment after a configuration change, to lay the grid out again at the new
     * size.
     */
    void refreshGrid() {
        gridView.updateLayout();
    }
}
