/*
 * Shows a bottom sheet listing the notes for one day or one month, and passes the user's choices
 * on to the hosting activity. newInstance packs the date and origin into the arguments.
 * onViewCreated copies them into static fields, builds the selected date, sets the title and
 * starts LoadNotesTask. That task fetches a paged LiveData from the activity-scoped view model in
 * the background, then observes it into the adapter on the main thread. Button and title taps, and
 * openNote or addNote calls from the adapter, are forwarded to the host captured in onAttach.
 */
package com.zallera.dreamie_planner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.custom.NoteAdapter2;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.ReminderCallback;
import com.zallera.dreamie_planner.data.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Date;

public class NoteListDialogFragment extends BottomSheetDialogFragment
		implements View.OnClickListener, ReminderCallback {

	
	private TextView titleView;
	private RecyclerView noteList;
	private NoteAdapter2 adapter;
	private ReminderCallback listener;
	private NotesViewModel viewModel;
	private LoadNotesTask loadTask;
	/**
	 * These fields are static, so every instance and the static LoadNotesTask share whatever
	 * values the latest onViewCreated wrote.
	 */
	private static int day;
	private static int month;
	private static int year;
	private static byte origin;
	
	/**
	 * Built in onViewCreated and read by doInBackground, so it must be set before the task
	 * executes.
	 */
	private static Date selectedDate;
	
	public static NoteListDialogFragment newInstance(byte origin, int dayOfMonth, int month, int year){
		NoteListDialogFragment f = new NoteListDialogFragment ();
		Bundle b = new Bundle();
		// The day of month goes under the key "dateTime". onViewCreated reads the same keys back.
		b.putInt("dateTime", dayOfMonth);
		b.putInt("month", month);
		b.putInt("year", year);
		b.putByte("origin", origin);
		
		f.setArguments(b);
		return f;
	}
/**
 * Part of ReminderCallback but ignored here. Adding a note is forwarded from onClick instead.
 */
@Override
public void addNoteOn (byte origin, final int day, int month, int year) {}

    @Override
    public void onDetach() {
		listener = null;
		super.onDetach();
	}
	@Override
	public void openNote(long oldNoteId, Date date) {
		// Forwarded only while a host is attached. dismiss runs only after a successful forward.
		if (listener != null){
			listener.openNote(oldNoteId, date);
			dismiss();
		}
		
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		if(savedInstanceState != null){
			//Get the date arguments
			day = savedInstanceState.getInt("dateTime");
			month = savedInstanceState.getInt("month");
			year = savedInstanceState.getInt("year");
			origin = savedInstanceState.getByte("origin");
		}
			
		// For a fragment made by newInstance, arguments are always present, so they overwrite any
		// values just read from savedInstanceState.
		if(getArguments() != null){
			Bundle arg = getArguments();
			
			//Get the date arguments
			day = arg.getInt("dateTime");
			month = arg.getInt("month");
			year = arg.getInt("year");
			origin = arg.getByte("origin");
		}
            DateFormats f = DateFormats.getInstance();
		selectedDate = f.makeDate(year, month, day);
		// Origin 3 gives a full-date title and origin 2 a month-and-year title. Any other origin
		// keeps the layout's own title text.
		if (origin == 3){
			titleView.setText(f.formatDateStyled(selectedDate, DateFormats.STYLE_FULL));
		}
		else if(origin == 2){
			
			titleView.setText(f.formatMonthYear(selectedDate, DateFormats.STYLE_FULL));
		}

		noteList.setLayoutManager(new LinearLayoutManager(getContext()));
		if (loadTask != null)
			loadTask = null;
        // Observed for the view's life, so a dismissed sheet leaves no observer behind.
        loadTask = new LoadNotesTask(getViewLifecycleOwner(), adapter, noteList, viewModel);
		loadTask.execute();
	}
	/**
	 * Adds the sheet to the back stack, so Back removes it. If commit throws
	 * IllegalStateException, for example after the host's state was saved, the error is only
	 * logged and the sheet is not shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
	    try {
	        FragmentTransaction ft = manager.beginTransaction();
	        ft.add(this, tag);
	        ft.addToBackStack(null);
	        ft.commit();
	    } catch (IllegalStateException e) {
	    	Utils.logError(e.getMessage());
	    }
	}
	@Override
	public void addNote(Event note) {
		if (listener != null)
			listener.addNote(note);

		
	}
	/**
	 * The add button dismisses the sheet, then sends the stored date to addNoteOn. A title tap
	 * sends the same date to showDate and leaves the sheet open.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_note_list_add){

			// dismiss runs before the host gets the date, so it runs even without a host.
			dismiss();
			
			if (listener != null)
				listener.addNoteOn(origin, day, month, year);
			
		} else if (id == R.id.tv_note_list_title){

			if (listener != null)
				listener.showDate(origin, day, month, year);
		}
		
	}
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		
		// The host must implement ReminderCallback; any other context fails at attach time with a
		// RuntimeException.
		if (context instanceof ReminderCallback) {
			listener = (ReminderCallback)context;
	    } else {
	        throw new RuntimeException(context.toString()
	                + " must implement NoteListDialogInteractionListener");
	    }
	}
	/**
	 * Part of ReminderCallback but ignored here; title taps are forwarded from onClick instead.
	 */
	@Override
	public void showDate(byte origin, int dayOfMonth, int month, int year) {}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view model comes from the activity's scope, so this sheet shares one NotesViewModel
		// instance with other fragments of the same activity.
		super.onCreate(savedInstanceState);

		//talk to the viewmodel
		viewModel = ViewModelProviders.of(requireActivity()).get(NotesViewModel.class);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_note_list_dialog, container, false);
		titleView = rootView.findViewById(R.id.tv_note_list_title); 
		noteList = rootView.findViewById(R.id.rv_dialog_note_list);
		Button add = rootView.findViewById(R.id.btn_note_list_add);
		add.setOnClickListener(this);
		// The adapter calls back into this fragment, so row actions reach the host through
		// openNote and addNote.
		adapter = new NoteAdapter2(getActivity(), this);
		noteList.setAdapter(adapter);

		titleView.setOnClickListener(this);
		return rootView;
	}
    @Override
    public void onDestroyView() {

		Utils.logDebug("Destroy MonthFrag");
		// Once cancelled, the task's onPostExecute either does not run or returns on isCancelled,
		// so no observer is attached for a destroyed view.
		if (loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        adapter = null;
        super.onDestroyView();
    }
    /**
     * Holds only weak references, so a pending task keeps neither the views nor the adapter alive.
     * The origin and date it queries come from the outer static fields.
     */
    private static class LoadNotesTask extends AsyncTask<Void, Void, LiveData<PagedList<Event>>> {
        private final WeakReference<LifecycleOwner> activityRef;
        private final WeakReference<NoteAdapter2> adapterRef;
        private final WeakReference<RecyclerView> recyclerRef;
        private final WeakReference<NotesViewModel> viewModelRef;
        LoadNotesTask(LifecycleOwner activity, NoteAdapter2 adapter,
                      RecyclerView listView, NotesViewModel viewModel) {
            activityRef = new WeakReference<>(activity);
            adapterRef = new WeakReference<>(adapter);
            recyclerRef = new WeakReference<>(listView);
            viewModelRef = new WeakReference<>(viewModel);
        }

        /**
         * Only obtains the LiveData off the main thread; observing it must happen on the main
         * thread in onPostExecute.
         */
        @Override
        protected LiveData<PagedList<Event>> doInBackground(Void... unused) {
            NotesViewModel viewModel = viewModelRef.get();

            if (viewModel != null)
                return viewModel.getNotesPaged(origin, selectedDate);

            return null;
        }
        @Override
        protected void onPostExecute(LiveData<PagedList<Event>> result) {

            RecyclerView list = recyclerRef.get();
            NoteAdapter2 adapter = adapterRef.get();
            LifecycleOwner activity = activityRef.get();
            // Skips observing if the task was cancelled or any referenced object has already been
            // collected.
            if (isCancelled() || list == null || adapter == null || activity == null)
                return;

            // Each new PagedList is handed to submitList. The owner is the view's lifecycle, so
            // the observer is removed once the view is destroyed.
            result.observe(activity, adapter::submitList);
        }
    }
	
}
