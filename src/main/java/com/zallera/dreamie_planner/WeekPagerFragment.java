/*
 * Shows one week as a seven-cell grid whose days and notes are loaded off the main thread.
 * onCreate reads the week, year and pager position from the arguments and gets the activity-scoped
 * notes view model. onCreateView binds the grid. loadData, called by the owner or after an OK
 * activity result, binds a fresh empty list and adapter to the grid, then starts a LoadWeekTask
 * that computes the days in the background and appends them to that same list on the main thread.
 * Any running task is cancelled before a new one starts and when the view is destroyed.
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
import androidx.lifecycle.ViewModelProviders;

import com.zallera.dreamie_planner.custom.MonthGridAdapter;
import com.zallera.dreamie_planner.custom.WeekGridView;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.RecurrenceHelper;
import com.zallera.dreamie_planner.data.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekPagerFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    int pagerPosition;
    int week;
    int year;
    /**
     * This is the same list instance the adapter displays, so grid positions index straight into
     * it. It is filled only in LoadWeekTask.onPostExecute and nulled in onDestroyView.
     */
    private List<CalendarDay> weekDays;
    private NotesViewModel notesViewModel;
    private WeekGridView weekGrid;
    private MonthGridAdapter weekAdapter;
    private RecurrenceHelper titleFormatter;
    private LoadWeekTask loadTask;

    public WeekPagerFragment() {
        // Required empty public constructor
    }

    public static WeekPagerFragment newInstance(int pagerPosition, int week, int year) {
        WeekPagerFragment fragment = new WeekPagerFragment();
        Bundle args = new Bundle();
        args.putInt("pagerPosition", pagerPosition);
        args.putInt("week", week);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call only while the view exists, since it uses weekGrid and getViewLifecycleOwner. Binding
     * an adapter over a new empty list clears the grid at once, and the earlier task is cancelled
     * so it cannot refresh the grid after this load.
     */
    void loadData() {
        Utils.logDebug("LoadData " + week + "/" + year);
        weekDays = new ArrayList<>();
        weekAdapter = new MonthGridAdapter(getActivity(), weekDays, getViewLifecycleOwner());
        weekGrid.setAdapter(weekAdapter);
        weekGrid.setContentDescription(titleFormatter.formatWeek(week, year));
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadWeekTask(getActivity(), weekGrid, weekAdapter, weekDays, week, year, notesViewModel);
        loadTask.execute();
    }

    void refreshGrid() {
        weekGrid.refreshLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug("onActivityResult " + resultCode + "/" + requestCode);
        // Only an OK result for request code 1 reloads; any other result leaves the grid as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // weekDays is the adapter's own list, so the clicked position maps directly to the tapped
        // day.
        CalendarDay day = weekDays.get(position);
        NoteListDialogFragment.newInstance((byte) 3, day.day, day.month, day.year)
                .show(getChildFragmentManager(), "noteListDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pagerPosition = getArguments().getInt("pagerPosition");
            week = getArguments().getInt("week");
            year = getArguments().getInt("year");
        }
        // The model is scoped to the activity, so every page shares one NotesViewModel.
        notesViewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
        titleFormatter = RecurrenceHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_weekly_pager, container, false);
        // The layout's root view is the grid itself, so this cast requires fragment_weekly_pager
        // to have a WeekGridView as its root.
        weekGrid = (WeekGridView) rootView;
        weekGrid.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Dropping these lets the task's weak references clear once the view is gone; loadData
        // rebuilds both.
        weekDays = null;
        weekAdapter = null;
        super.onDestroyView();

    }

    /**
     * The class is static and holds only weak references, so a pending task keeps neither the
     * fragment's view, its adapter nor the activity alive.
     */
    private static class LoadWeekTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<WeekGridView> gridRef;
        private final WeakReference<MonthGridAdapter> adapterRef;
        private final WeakReference<List<CalendarDay>> weekDaysRef;
        private final WeakReference<NotesViewModel> viewModelRef;
        private final int week;
        private final int year;
        /**
         * Filled on the background thread and copied into the shared list only on the main thread.
         */
        private final List<CalendarDay> loaded = new ArrayList<>();

        LoadWeekTask(Context context, WeekGridView gridView, MonthGridAdapter adapter,
                     List<CalendarDay> weekDays, int week, int year, NotesViewModel viewModel) {
            contextRef = new WeakReference<>(context);
            gridRef = new WeakReference<>(gridView);
            adapterRef = new WeakReference<>(adapter);
            weekDaysRef = new WeakReference<>(weekDays);
            viewModelRef = new WeakReference<>(viewModel);
            this.week = week;
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            List<CalendarDay> weekDaysReference = weekDaysRef.get();
            NotesViewModel viewModelReference = viewModelRef.get();
            // The days are collected here and handed to the adapter's list in onPostExecute, on
            // the main thread, where the grid reads it.
            if (context != null && weekDaysReference != null && viewModelReference != null) {
                AppPreferences prefs = AppPreferences.getInstance(context);
                DateFormats dateFormats = DateFormats.getInstance();
                Calendar cal = Calendar.getInstance();
                // The calendar is pinned to the requested year and week, then to the preferred
                // first weekday at midnight, so the loop begins on that week's first day.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.WEEK_OF_YEAR, week);
                cal.set(Calendar.DAY_OF_WEEK, prefs.getStartWeek());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                CalendarDay day;
                for (int i = 0; i < 7; i++) {
                    // MONTH is Calendar's zero-based month, and the same value goes to makeDate
                    // for the notes lookup.
                    day = new CalendarDay(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH),
                            cal.get(Calendar.YEAR), true);
                    day.notes = viewModelReference.
                            getNotesByDate((byte) 3, dateFormats.makeDate(day.year, day.month, day.day));
                    loaded.add(day);
                    // add, unlike roll, carries into the next month and year. A week starting on
                    // 30 December yields 30 and 31 December, then 1 to 5 January of the following
                    // year.
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            WeekGridView grid = gridRef.get();
            MonthGridAdapter adapter = adapterRef.get();
            Context context = contextRef.get();
            List<CalendarDay> days = weekDaysRef.get();
            // Nothing is applied when the task was cancelled, which loadData and onDestroyView
            // both do, or when any referent has been collected.
            if (!isCancelled() && context != null &&
                    grid != null && adapter != null && days != null) {
                Utils.logDebug("Load done " + week + "/" + year);
                // The days appear only after they are appended into the adapter's list and the
                // adapter is notified; the grid is then re-laid out and made visible.
                days.addAll(loaded);
                adapter.notifyDataSetChanged();
                grid.refreshLayout();
                grid.setVisibility(View.VISIBLE);
            }
        }
    }

}
