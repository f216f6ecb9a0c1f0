/*
 * Shows the overview screen with two note lists: recent notes from getNotes, and upcoming notes
 * from getNotesBetween. The upcoming window starts one minute after the view is created and runs
 * seven days. Each list's observer submits the paged list to its adapter and swaps the
 * RecyclerView with an empty placeholder when nothing is loaded. Both adapters receive the
 * NoteEditorListener host captured in onAttach. resetSelection clears selection marks in both
 * lists.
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

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OverviewFragment extends Fragment {
	
	private NotesViewModel viewModel;
	private NoteEditorListener listener;
	/**
	 * Set once in onCreateView, so the upcoming window is not moved forward while the view lives.
	 */
	private Date startDate;
	private Date endDate;
	private NoteListAdapter recentAdapter;
	private NoteListAdapter upcomingAdapter;
	private View emptyRecentView;
	private View emptyUpcomingView;

	// empty constructor
	public OverviewFragment() {}

	/**
	 * Submits first, then toggles visibility. For example, an empty list hides the RecyclerView
	 * and shows the placeholder, and a list of three notes does the reverse.
	 */
	private void updateRecent(RecyclerView recentRecyclerView, PagedList<Event> notes){

		recentAdapter.submitList(notes);
		//Check if need to show empty RV warning
		if(notes.isEmpty()){
			recentRecyclerView.setVisibility(View.GONE);
			emptyRecentView.setVisibility(View.VISIBLE);
		}else{
			emptyRecentView.setVisibility(View.GONE);
			recentRecyclerView.setVisibility(View.VISIBLE);
		}
	}
	private void updateUpcoming(RecyclerView upcomingRecyclerView, PagedList<Event> notes){

		upcomingAdapter.submitList(notes);
		if(notes.isEmpty()){
			upcomingRecyclerView.setVisibility(View.GONE);
			emptyUpcomingView.setVisibility(View.VISIBLE);
		}else {
			emptyUpcomingView.setVisibility(View.GONE);
			upcomingRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	public static OverviewFragment newInstance() {

		return new OverviewFragment();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Clears the selected flag on every loaded note in both lists. A list that is still null is
	 * skipped.
	 */
	void resetSelection() {
		// Needs both adapters non-null, so call it only while the view exists; onDestroyView sets
		// them to null.
		final List<Event> recentList = recentAdapter.getCurrentList();
		final List<Event> upcomingList = upcomingAdapter.getCurrentList();
		recentAdapter.exitSelectionMode();
		if (recentList != null) {
			for (Event note : recentList)
				note.selected = false;
			// Rebinds every loaded row so the cleared flag is drawn.
			recentAdapter.notifyItemRangeChanged(0, recentList.size());
		}
		if (upcomingList != null) {
			for (Event note : upcomingList)
				note.selected = false;
			upcomingAdapter.notifyItemRangeChanged(0, upcomingList.size());
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement NoteEditorListener; any other context fails at attach time with
		// a RuntimeException.
		if (context instanceof NoteEditorListener) {
			listener = (NoteEditorListener)context;
		} else {
			throw new RuntimeException(context.toString()
	                + " must implement NoteListListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the viewmodel
		viewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_overview, container, false);
		RecyclerView upcomingRecyclerView = rootView.findViewById(R.id.rv_ov_upcoming);
		RecyclerView recentRecyclerView = rootView.findViewById(R.id.rv_ov_recent);
		emptyRecentView = rootView.findViewById(R.id.item_empty_recent);
		emptyUpcomingView = rootView.findViewById(R.id.item_empty_upcoming);

		upcomingRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// Both lists have nested scrolling turned off, so they do not take part in nested
		// scrolling with a scrolling parent.
		upcomingRecyclerView.setNestedScrollingEnabled(false);
		recentRecyclerView.setNestedScrollingEnabled(false);


		// Upcoming period: from one minute from now until seven days later
		final Calendar startCal = Calendar.getInstance();
		// The default Calendar is lenient, so minute overflow rolls into the next hour: 14:59
		// becomes 15:00. Seconds are kept unchanged.
		startCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE)+1);
		startDate = startCal.getTime();

		// Leniency also rolls the day into the next year, for example day 360 plus 7 in a 365-day
		// year. The end keeps the start's time of day.
		startCal.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR)+7);
		endDate = startCal.getTime();


		// The listener is already set here because onAttach runs before onCreateView. Both adapters are created
		// before the observers, whose callbacks use these fields.
		recentAdapter = new NoteListAdapter(getActivity(), listener, true);
		upcomingAdapter = new NoteListAdapter(getActivity(), listener, true);

		// Both observers use the view lifecycle, so they are removed when the view is destroyed
		// and never hit the nulled adapters afterwards.
		viewModel.getNotes().observe(getViewLifecycleOwner(), notes -> updateRecent(recentRecyclerView, notes));
		viewModel.getNotesBetween(startDate, endDate).observe(getViewLifecycleOwner(),
				notes -> updateUpcoming(upcomingRecyclerView, notes));

        recentRecyclerView.setAdapter(recentAdapter);
        upcomingRecyclerView.setAdapter(upcomingAdapter);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// A new view recomputes the window and creates fresh adapters in onCreateView.
		startDate = null;
		endDate = null;
		recentAdapter = null;
		upcomingAdapter = null;
		super.onDestroyView();
	}


}
