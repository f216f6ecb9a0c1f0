/*
 * Hosts a horizontal pager of year grids above a list of notes. The page index is itself the year
 * shown, so setting the current item to year opens that year's grid. Selecting a page reloads the
 * page fragment and reports the year to the host through SelectionListener. The notes list follows
 * the shared NotesViewModel's paged notes and hides itself when empty. The host activity must
 * implement both SelectionListener and NoteEditorListener, and the pager is sized from
 * GridMetrics, which is recomputed on configuration changes.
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
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.paging.PagedList;

import com.zallera.dreamie_planner.custom.NoteListAdapter;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.GridMetrics;
import com.zallera.dreamie_planner.data.NoteEditorListener;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.SelectionListener;
import com.zallera.dreamie_planner.data.Utils;

import java.util.List;

public class YearFragment extends Fragment
        implements ViewPager.OnPageChangeListener {

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int year;
    private SelectionListener pagerListener;
    private NoteEditorListener noteListListener;
    private NotesViewModel notesViewModel;
    private NoteListAdapter noteListAdapter;
    private RecyclerView noteRecyclerView;

    /**
     * The jump is posted so that it runs on a later pass of the main thread, after onCreateView
     * has set the adapter. onDestroyView removes it in case it has not run yet.
     */
    private final Runnable setPageRunnable = () ->
            viewPager.setCurrentItem(year);

    public YearFragment() {
    }

    public static YearFragment newInstance(int year) {
        YearFragment fragment = new YearFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * instantiateItem returns the page fragment the adapter already holds for that position, or
     * creates one. Since newInstance(position) stores the position as the page's year, the check
     * matches for pages this adapter built; only then is data loaded and the year reported. For
     * example, selecting position 2025 loads the 2025 grid and calls setYear(2025).
     */
    private void refreshCurrentPage(int position) {
        YearGridPagerFragment f = (YearGridPagerFragment)
                pagerAdapter.instantiateItem(viewPager, position);
        if (position == f.year) {
            Utils.logDebug("Current pager " + f.year);
            f.loadData();
            if (pagerListener != null) {
                pagerListener.setYear(position);
            }
        }
    }

    /**
     * This only re-lays out the current grid for new dimensions; its data is not reloaded.
     */
    private void refreshCurrentPageView() {
        YearGridPagerFragment f = (YearGridPagerFragment)
                pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (viewPager.getCurrentItem() == f.year) {
            Utils.logDebug("Current pager " + f.year);
            f.refreshGrid();
        }
    }

    /**
     * When there are no notes the list is set to GONE, so it takes no space and the pager stands
     * alone.
     */
    private void updateNotes(PagedList<Event> notes) {
        noteListAdapter.submitList(notes);
        noteRecyclerView.setVisibility(
                notes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void postRefreshPage(int position) {
        // The posted call can come after onDestroyView has dropped the pager.
        if (viewPager != null) refreshCurrentPage(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required. A host missing either one fails here, at attach time, with
        // a RuntimeException instead of failing later on first use.
        if (context instanceof SelectionListener) {
            pagerListener = (SelectionListener) context;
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
        // Cleared on detach; refreshCurrentPage checks pagerListener for null, so a later page
        // refresh skips the report.
        pagerListener = null;
        noteListListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            year = getArguments().getInt("year");
        }
        notesViewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_grid_and_list, container, false);
        noteRecyclerView = rootView.findViewById(R.id.rv_note_list_sticky);
        viewPager = rootView.findViewById(R.id.pager_grid);

        // Uses the child fragment manager, so the page fragments belong to this fragment and are
        // removed along with it.
        pagerAdapter = new YearPagerAdapter(getChildFragmentManager());
        GridMetrics metrics = GridMetrics.getInstance(getActivity());
        noteRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noteRecyclerView.setNestedScrollingEnabled(false);
        noteListAdapter = new NoteListAdapter(getActivity(), noteListListener, false);
        // Observed with the view's lifecycle owner, so the observer is dropped when the view is
        // destroyed and added again by the next onCreateView.
        notesViewModel.getNotes().observe(getViewLifecycleOwner(), this::updateNotes);
        noteRecyclerView.setAdapter(noteListAdapter);

        // The pager's width is the screen width and its height is the card grid width from
        // GridMetrics.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                metrics.getScreenWidth(), metrics.getCardGridWidth());
        viewPager.setLayoutParams(layoutParams);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.post(setPageRunnable);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridMetrics metrics = GridMetrics.getInstance(getActivity());
        // The metrics are refreshed first, so the new layout params use the new screen size.
        metrics.refresh(getActivity());
        Utils.logDebug("onConfigurationChanged "
                + metrics.getScreenWidth() + " x " + metrics.getScreenHeight());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                metrics.getScreenWidth(), metrics.getCardGridWidth());
        viewPager.setLayoutParams(layoutParams);
        refreshCurrentPageView();
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy YearFrag");
        // The pending jump and the page listener are removed before viewPager is dropped, so
        // neither can reach a null pager. Refreshes already posted by onPageSelected go through
        // postRefreshPage, which checks for null.
        viewPager.removeCallbacks(setPageRunnable);
        viewPager.removeOnPageChangeListener(this);
        viewPager = null;
        super.onDestroyView();
    }

    /**
     * Unselects every note in the list, not only the selected ones. It then leaves
     * selection mode.
     */
    void clearSelections() {
        if (noteListAdapter.isSelectionMode()) {
            List<Event> notes = noteListAdapter.getCurrentList();
            // If the adapter has no list, nothing is cleared and selection mode stays on.
            if (notes != null) {
                for (int i = 0; i < notes.size(); i++) {
                    notes.get(i).selected = false;
                }
                noteListAdapter.exitSelectionMode();
                // Every row is redrawn because every flag was reset, not only the ones that had
                // been set.
                noteListAdapter.notifyItemRangeChanged(0, notes.size());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Deferred to the main thread queue, so the refresh runs after the pager has finished
        // handling the selection.
        viewPager.post(() -> postRefreshPage(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class YearPagerAdapter extends FragmentStatePagerAdapter {

        YearPagerAdapter(FragmentManager fm) {
            // With this behavior only the current page fragment is resumed, and the neighbouring
            // pages the pager keeps stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return YearGridPagerFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Doubling the year leaves about as many pages after the current year as before it.
            // For example, year 2024 gives 4048 pages, indices 0 to 4047, and opens at 2024.
            return year * 2;
        }
    }
}
