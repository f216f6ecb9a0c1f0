/*
 * Shows the notes from the activity-scoped NotesViewModel in a RecyclerView and swaps in an empty
 * view when that list is empty. Every instance observes the same getNotes() data; the pager
 * position and date from its arguments are read by DailyPagerFragment to check the page and report
 * the day. clearSelection lets that parent drop any selected notes when the page changes. The host
 * must implement NoteEditorListener, or onAttach throws.
 */
package com.zallera.dreamie_planner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.custom.NoteListAdapter;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteEditorListener;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.Utils;

import java.util.List;

public class DayNoteListFragment extends Fragment {


    private NoteEditorListener listener;
    /**
     * Package-private so DailyPagerFragment can read them; pagerPosition lets it check that
     * instantiateItem returned the fragment made for that page.
     */
    int pagerPosition, month, day, year;

    /**
     * Scoped to the activity, so this is the same instance the other fragments of that activity
     * get.
     */
    private NotesViewModel viewModel;
    private View emptyView;
    private NoteListAdapter noteAdapter;

    /**
     * Always submits the list first, then shows either the list or the empty view, never both.
     */
    private void updateNoteList(RecyclerView rvNoteList, PagedList<Event> events) {
        noteAdapter.submitList(events);
        if (events.isEmpty()) {
            rvNoteList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            rvNoteList.setVisibility(View.VISIBLE);
        }
    }

    public DayNoteListFragment() {
        // Required empty public constructor
    }

    public static DayNoteListFragment newInstance(int position, int date, int month, int year) {
        DayNoteListFragment fragment = new DayNoteListFragment();
        Bundle args = new Bundle();
        args.putInt("pagerPosition",position);
        // The day of the month is stored under "dateTime", matching the key onCreate reads.
        args.putInt("dateTime", date);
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
            day = getArguments().getInt("dateTime");
            month = getArguments().getInt("month");
            year = getArguments().getInt("year");
        }
        // Runs after onAttach, so requireActivity() finds the host here.
        viewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recycler_view, container, false);
        RecyclerView rvNoteList = v.findViewById(R.id.rv_note_list);

        emptyView = v.findViewById(R.id.item_empty);

        rvNoteList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvNoteList.setNestedScrollingEnabled(false);

        // Gets the host listener saved in onAttach, so that listener is set before the view is
        // built.
        noteAdapter = new NoteListAdapter(getActivity(), listener, false);

        // The observer is tied to the view's lifecycle, so updates stop when the view is destroyed
        // and resume with a new view; the lambda keeps this view's RecyclerView.
        viewModel.getNotes().observe(getViewLifecycleOwner(), tasks -> updateNoteList(rvNoteList, tasks));
        rvNoteList.setAdapter(noteAdapter);


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NoteEditorListener) {
            listener = (NoteEditorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NoteListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy MonthFrag");
        // clearSelection uses noteAdapter, so it needs the view to exist.
        noteAdapter = null;
        super.onDestroyView();
    }

    /**
     * Clears the selected flag on each event and counts them. Only when at least one was selected,
     * for example 3 out of 10, does it leave selection mode and redraw all 10 rows; with none
     * selected the adapter is left as it was.
     */
    void clearSelection() {
        List<Event> list = noteAdapter.getCurrentList();
        // A null list means there is nothing to clear.
        if (list != null) {
            int count = 0;
            for (Event stock : list){
                if (stock.selected) {
                    ++count;
                    stock.selected = false;
                }
            }
            Utils.logDebug("cancelSelection "+count);
            if (count > 0) {
                noteAdapter.exitSelectionMode();
                noteAdapter.notifyItemRangeChanged(0, list.size());
            }
        }
    }
}
