/*
 * Shows one year as a grid of twelve mini months, each carrying the notes the shared view model
 * returns for that month. loadData binds a fresh empty list and adapter to the grid. A
 * LoadMonthsTask then builds the twelve months off the main thread and appends them to that list
 * on the main thread. YearFragment calls loadData when this page is selected and reads the public
 * year, which newInstance sets from the page position. Tapping a month opens a note list dialog
 * for it.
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

import com.zallera.dreamie_planner.custom.MiniMonthAdapter;
import com.zallera.dreamie_planner.custom.YearGridView;
import com.zallera.dreamie_planner.data.CalendarMonth;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class YearGridPagerFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    private LoadMonthsTask loadTask;
    private List<CalendarMonth> months;
    private YearGridView gridView;
    private MiniMonthAdapter adapter;
    private NotesViewModel viewModel;
    /**
     * Public so the owning pager can check that a page fragment matches its position.
     */
    public int year;


    public YearGridPagerFragment() {
        // Required empty public constructor
    }

    public static YearGridPagerFragment newInstance(int year) {
        YearGridPagerFragment fragment = new YearGridPagerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call only while the view exists, since it uses gridView and getViewLifecycleOwner. The grid
     * is cleared at once, and the previous task is cancelled so it cannot refresh the grid after
     * this load.
     */
    void loadData() {
        Utils.logDebug("LoadData " + year);
        months = new ArrayList<>();
        adapter = new MiniMonthAdapter(getActivity(), months, getViewLifecycleOwner());
        gridView.setAdapter(adapter);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadMonthsTask(getActivity(), gridView, adapter, months, year, viewModel);
        loadTask.execute();
    }

    void refreshGrid() {
        gridView.refreshLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.logDebug("onActivityResult " + resultCode + "/" + requestCode);
        // Only an OK result for request code 1 reloads the months.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utils.logDebug("onItemClick " + position);
        // Positions follow the load order, month index 0 first. The dialog opens on day 1 of the
        // tapped month.
        CalendarMonth month = months.get(position);
        NoteListDialogFragment.newInstance((byte) 2, 1, month.month, month.year)
                .show(getChildFragmentManager(), "noteListDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            year = getArguments().getInt("year");
        }
        viewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_yearly_pager, container, false);

        // The layout's root view is the grid itself, so fragment_yearly_pager must have a
        // YearGridView as its root.
        gridView = (YearGridView) rootView;
        gridView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Dropping these lets the task's weak references clear after the view is gone; loadData
        // rebuilds both.
        months = null;
        adapter = null;
        super.onDestroyView();

    }

    /**
     * The class is static and holds only weak references, so a pending load keeps neither the
     * view, its adapter nor the activity alive.
     */
    private static class LoadMonthsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<YearGridView> gridRef;
        private final WeakReference<MiniMonthAdapter> adapterRef;
        private final WeakReference<List<CalendarMonth>> monthsRef;
        private final WeakReference<NotesViewModel> viewModelRef;
        private final int year;
        private final List<CalendarMonth> loaded = new ArrayList<>();

        LoadMonthsTask(Context context, YearGridView gridView, MiniMonthAdapter adapter,
                       List<CalendarMonth> months, int year, NotesViewModel viewModel) {
            contextRef = new WeakReference<>(context);
            gridRef = new WeakReference<>(gridView);
            adapterRef = new WeakReference<>(adapter);
            monthsRef = new WeakReference<>(months);
            viewModelRef = new WeakReference<>(viewModel);
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            List<CalendarMonth> monthsReference = monthsRef.get();
            NotesViewModel viewModelReference = viewModelRef.get();
            if (context != null && monthsReference != null && viewModelReference != null) {
                DateFormats dateFormats = DateFormats.getInstance();
                CalendarMonth month;
                // i runs from 0 to 11 and serves as the zero-based month index. Each month's notes
                // are looked up by the date of its first day, makeDate(year, i, 1).
                for (int i = 0; i < 12; i++) {
                    month = new CalendarMonth(i, year);
                    month.notes = viewModelReference.
                            getNotesByDate((byte) 2, dateFormats.makeDate(year, i, 1));
                    // Handed to the adapter's list in onPostExecute, on the main thread.
                    loaded.add(month);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            YearGridView grid = gridRef.get();
            MiniMonthAdapter adapter = adapterRef.get();
            Context context = contextRef.get();
            List<CalendarMonth> days = monthsRef.get();
            // Nothing is applied when the task was cancelled by loadData or onDestroyView, or when
            // any referent has been collected.
            if (!isCancelled() && context != null &&
                    grid != null && adapter != null && days != null) {
                Utils.logDebug("Load done " + year);
                // The months show only after they are appended into the adapter's list and the
                // adapter is notified; the grid is then re-laid out and made visible.
                days.addAll(loaded);
                adapter.notifyDataSetChanged();
                grid.refreshLayout();
                grid.setVisibility(View.VISIBLE);
            }
        }
    }
}
