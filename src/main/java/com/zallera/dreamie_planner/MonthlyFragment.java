/*
 * Pages through months in a ViewPager of MonthPagerFragment pages, with a seven-column row of
 * weekday labels and a list of the notes from the activity-scoped NotesViewModel. A page index is
 * year * 12 + month, and a runnable posted from onCreateView moves the pager to the starting
 * month. Each page selection is posted; when it runs, that page loads its days and the host is
 * told its month and year. A configuration change resizes the pager from GridMetrics and lays the
 * current page out again. The host must implement both SelectionListener and NoteEditorListener,
 * or onAttach throws.
 */
package com.zallera.dreamie_planner;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.paging.PagedList;

import com.zallera.dreamie_planner.custom.NoteListAdapter;
import com.zallera.dreamie_planner.custom.WeekdayLabelAdapter;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.GridMetrics;
import com.zallera.dreamie_planner.data.NoteEditorListener;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.SelectionListener;
import com.zallera.dreamie_planner.data.Utils;

import java.util.List;

public class MonthlyFragment extends Fragment implements ViewPager.OnPageChangeListener{

    private NotesViewModel viewModel;
    private int month, year;
    private SelectionListener listener;
    private NoteEditorListener noteListListener;
    private ViewPager pager;
    private MonthPagerAdapter pagerAdapter;
    private NoteListAdapter noteAdapter;
    private RecyclerView weekDayList;
    private RecyclerView stickyList;

    /**
     * Posted in onCreateView and removed in onDestroyView. Page 29 maps back in getItem to year 29
     * / 12 = 2 and month 29 % 12 = 5, so year * 12 + month is the page of the starting month.
     */
    private final Runnable scrollToCurrentMonth = new Runnable() {
        @Override
        public void run() {
            try {
                int pos = year * 12 + month;
                pager.setCurrentItem(pos);

                weekDayList.setAdapter(new WeekdayLabelAdapter(getActivity()));
            } catch (Exception e) {
                Utils.logError(e.getMessage());
            }

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // SelectionListener is checked first, so a host missing both fails on that one.
        if (context instanceof SelectionListener) {
            listener = (SelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PagerInteractionListener");
        }
        if (context instanceof NoteEditorListener) {
            noteListListener = (NoteEditorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NoteListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        noteListListener = null;
    }

    private void dispatchPageSelected(int position) {
        MonthPagerFragment monthPage = (MonthPagerFragment) pagerAdapter.instantiateItem(pager, position);
        // The fragment must carry the position it was made for; otherwise nothing is loaded or
        // reported.
        if (position != monthPage.pagerPosition) return;
        Utils.logDebug("Current pager "+monthPage.month+"/"+monthPage.year);
        // loadDays is called here and on an OK activity result, so a page's cells are built when
        // it becomes current.
        monthPage.loadDays();
        if (listener != null) {
            listener.setMonth(monthPage.month, monthPage.year);
        }
    }

    private void schedulePageSelected(int position) {
        // The posted call can come after onDestroyView has dropped the pager.
        if (pager != null) dispatchPageSelected(position);
    }

    public MonthlyFragment() {
        // Required empty public constructor
    }

    public static MonthlyFragment newInstance(int month, int year) {
        MonthlyFragment fragment = new MonthlyFragment();
        Bundle args = new Bundle();
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs the work after the pager has finished handling the change; schedulePageSelected
        // then drops it if the view is gone.
        pager.post(() -> schedulePageSelected(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void onNotesChanged(PagedList<Event> notes) {
        Utils.logDebug("[observe] MonthlyFragment " + notes.size() + " " + viewModel.getDate().toString());
        noteAdapter.submitList(notes);
        // The list is hidden when there are no notes and shown again when some arrive.
        stickyList.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridMetrics metrics = GridMetrics.getInstance(getActivity());
        // The metrics are refreshed before being read, so the new size is used.
        metrics.refresh(getActivity());
        Utils.logDebug("onConfigurationChanged "+metrics.getScreenWidth()+" x " + metrics.getScreenHeight());
        // Width comes from getScreenWidth() and height from getFullGridWidth(), the same sizes
        // onCreateView uses.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                metrics.getScreenWidth(), metrics.getFullGridWidth());
        pager.setLayoutParams(params);
        refreshCurrentPage();
    }

    private class MonthPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        MonthPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        @Override
        public int getCount() {
            // Pages run from 0 to year * 24 - 1, covering years 0 to 2 * year - 1, so the starting
            // page year * 12 + month falls in the middle.
            return year * 24;
        }

        @Override
        public Fragment getItem(int position) {
            // This local year hides the outer field, which stays the starting year.
            int year = position / 12;
            return MonthPagerFragment.newInstance(position, position % 12, year);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            month = getArguments().getInt("month");
            year = getArguments().getInt("year");
        }

        viewModel = androidx.lifecycle.ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_monthly, container, false);
        stickyList = v.findViewById(R.id.rv_note_list_sticky);
        pager = v.findViewById(R.id.pager_grid);
        weekDayList = v.findViewById(R.id.rv_week_day);

        // Seven columns, one per weekday label.
        LinearLayoutManager weekLayout = new GridLayoutManager(getActivity(), 7);
        weekDayList.setLayoutManager(weekLayout);

        // The child fragment manager makes the month pages belong to this fragment.
        pagerAdapter = new MonthPagerAdapter(getChildFragmentManager());

        stickyList.setLayoutManager(new LinearLayoutManager(getContext()));
        stickyList.setNestedScrollingEnabled(false);

        GridMetrics metrics = GridMetrics.getInstance(getActivity());

        noteAdapter = new NoteListAdapter(getActivity(), noteListListener, false);

        // Tied to the view's lifecycle, so onNotesChanged only runs while the view and noteAdapter
        // exist.
        viewModel.getNotes().observe(getViewLifecycleOwner(), notes -> onNotesChanged(notes));
        stickyList.setAdapter(noteAdapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                metrics.getScreenWidth(), metrics.getFullGridWidth());
        Utils.logDebug("onCreateView cell "+metrics.getScreenWidth()+"x"+metrics.getScreenHeight());
        pager.setLayoutParams(params);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        // Posted after the adapter and listener are set, so the jump to the starting month is
        // reported through onPageSelected and that page loads its days.
        pager.post(scrollToCurrentMonth);
        return v;
    }
    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy MonthFrag");
        // Removes a scroll that has not run yet, since it would use the pager after it is cleared
        // below.
        pager.removeCallbacks(scrollToCurrentMonth);
        pager.removeOnPageChangeListener(this);
        pager = null;
        pagerAdapter = null;
        noteAdapter = null;
        super.onDestroyView();
    }

    /**
     * Does nothing outside selection mode; otherwise it clears every event's flag and redraws all
     * rows without counting them.
     */
    void clearCurrentSelection() {
        if (noteAdapter.isSelectionMode()) {
            List<Event> list = noteAdapter.getCurrentList();
            if (list != null) {
                for (Event event : list){
                        event.selected = false;
                }
                noteAdapter.exitSelectionMode();
                noteAdapter.notifyItemRangeChanged(0, list.size());
            }
        }
    }

    private void refreshCurrentPage() {

        MonthPagerFragment monthPage = (MonthPagerFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        // Redraws only when the fragment returned is the one made for the current position.
        if (pager.getCurrentItem() != monthPage.pagerPosition) return;
        Utils.logDebug("Current pager "+monthPage.month+"/"+monthPage.year);
        monthPage.refreshGrid();
    }
}
