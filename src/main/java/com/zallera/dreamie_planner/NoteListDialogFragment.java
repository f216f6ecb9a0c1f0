package com.zallera.dreamie_planner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.m;
import androidx.fragment.app.u;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.c0;
import androidx.lifecycle.l;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.p.g;

import com.zallera.dreamie_planner.custom.NoteAdapter2;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.Logger;
import com.zallera.dreamie_planner.data.NotesViewModel;
import com.zallera.dreamie_planner.data.ReminderCallback;
import com.google.android.material.bottomsheet.b_2;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Bottom-sheet list of notes for one day or month. Date and origin are kept in static fields, so
 * every instance shares them, and LoadNotesTask reads origin and selectedDate directly.
 */
public class NoteListDialogFragment extends b_2
		implements View.OnClickListener, ReminderCallback {

	
	private TextView titleView;
	private RecyclerView noteList;
	private NoteAdapter2 adapter;
	private ReminderCallback listener;
	private NotesViewModel viewModel;
	private LoadNotesTask loadTask;
	private static int day;
	private static int month;
	private static int year;
	private static byte origin;
	
	private static Date selectedDate;
	
	public static NoteListDialogFragment newInstance(byte origin, int dayOfMonth, int month, int year){
		NoteListDialogFragment f = new NoteListDialogFragment ();
		Bundle b = new Bundle();
		// The day of month goes under the key "dateTime". S0 reads the same keys back.
		b.putInt("dateTime", dayOfMonth);
		b.putInt("month", month);
		b.putInt("year", year);
		b.putByte("origin", origin);
		
		f.y1(b);
		return f;
	}
/**
 * Part of ReminderCallback but ignored here. Adding a reminder is forwarded from onClick instead.
 */
@Override
public void setAlarm (byte origin, final int day, int month, int year) {}

    @Override
    public void B0() {
		listener = null;
		super.B0();
	}
	@Override
	public void setDate(long oldNoteId, Date date) {
		// Forwarded only while a host is attached. L1 runs only after a successful forward.
		if (listener != null){
			listener.setDate(oldNoteId, date);
			L1();
		}
		
	}
	@Override
	public void S0(View view, Bundle savedInstanceState) {

		if(savedInstanceState != null){
			//Get the date arguments
			day = savedInstanceState.getInt("dateTime");
			month = savedInstanceState.getInt("month");
			year = savedInstanceState.getInt("year");
			origin = savedInstanceState.getByte("origin");
		}
			
		// Arguments are read after the saved state, so they win when both exist.
		if(v() != null){
			Bundle arg = v();
			
			//Get the date arguments
			day = arg.getInt("dateTime");
			month = arg.getInt("month");
			year = arg.getInt("year");
			origin = arg.getByte("origin");
		}
            DateFormats f = DateFormats.getInstance();
		// Must be set before the task starts, because doInBackground reads it.
		selectedDate = f.makeDate(year, month, day);
		// Origin 3 shows the full date, origin 2 shows month and year. Any other origin leaves the
		// title as it is.
		if (origin == (byte)3){
			titleView.setText(f.formatDateStyled(selectedDate, DateFormats.STYLE_FULL));
		}
		else if(origin == (byte)2){
			
			titleView.setText(f.formatMonthYear(selectedDate, DateFormats.STYLE_FULL));
		}

		noteList.setLayoutManager(new LinearLayoutManager(y()));
		if (loadTask != null)
			loadTask = null;
        loadTask = new LoadNotesTask(n(), adapter, noteList, viewModel);
		loadTask.execute();
	}
	@Override
	public void W1(m manager, String tag) {
	    // An IllegalStateException from the transaction is logged, not rethrown.
	    try {
	        u ft = manager.i();
	        ft.e(this, tag);
	        ft.h(null);
	        ft.j();
	    } catch (IllegalStateException e) {
	    	Logger.logError(e.getMessage());
	    }
	}
	@Override
	public void addNote(Event note) {
		if (listener != null)
			listener.addNote(note);

		
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_note_list_add){

			// L1 runs before the host gets the date, so it runs even without a host.
			L1();
			
			if (listener != null)
				listener.setAlarm(origin, day, month, year);
			
		} else if (id == R.id.tv_note_list_title){

			if (listener != null)
				listener.setReminder(origin, day, month, year);
		}
		
	}
	@Override
	public void q0(Context context){
		super.q0(context);
		
		// The host must implement ReminderCallback, or attaching fails with a RuntimeException.
		if (context instanceof ReminderCallback) {
			listener = (ReminderCallback)context;
	    } else {
	        throw new RuntimeException(context.toString()
	                + " must implement NoteListDialogInteractionListener");
	    }
	}
	@Override
	public void setReminder(byte origin, int dayOfMonth, int month, int year) {}
	@Override
	public void t0(Bundle savedInstanceState) {
		super.t0(savedInstanceState);

		//talk to the viewmodel
		viewModel = c0.a(r1()).a(NotesViewModel.class);
		
	}
	@Override
	public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_note_list_dialog, container, false);
		titleView = rootView.findViewById(R.id.tv_note_list_title); 
		noteList = rootView.findViewById(R.id.rv_dialog_note_list);
		Button add = rootView.findViewById(R.id.btn_note_list_add);
		add.setOnClickListener(this);
		adapter = new NoteAdapter2(n(), this);
		noteList.setAdapter(adapter);

		titleView.setOnClickListener(this);
		return rootView;
	}
    @Override
    public void y0() {

		Logger.logDebug("Destroy MonthFrag");
		// Cancelling lets onPostExecute skip observing after the view is gone.
		if (loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        adapter = null;
        super.y0();
    }
    /**
     * Weak references keep the task from holding the view, adapter or view model once the fragment
     * is destroyed.
     */
    private static class LoadNotesTask extends AsyncTask<Void, Void, LiveData<g<Event>>> {
        private final WeakReference<l> activityRef;
        private final WeakReference<NoteAdapter2> adapterRef;
        private final WeakReference<RecyclerView> recyclerRef;
        private final WeakReference<NotesViewModel> viewModelRef;
        LoadNotesTask(l activity, NoteAdapter2 adapter,
                      RecyclerView listView, NotesViewModel viewModel) {
            activityRef = new WeakReference<>(activity);
            adapterRef = new WeakReference<>(adapter);
            recyclerRef = new WeakReference<>(listView);
            viewModelRef = new WeakReference<>(viewModel);
        }

        @Override
        protected LiveData<g<Event>> doInBackground(Void... unused) {
            NotesViewModel viewModel = viewModelRef.get();

            if (viewModel != null)
                return viewModel.getNotesPaged(origin, selectedDate);

            return null;
        }
        @Override
        protected void onPostExecute(LiveData<g<Event>> result) {

            RecyclerView list = recyclerRef.get();
            NoteAdapter2 adapter = adapterRef.get();
            l activity = activityRef.get();
            // Nothing is observed if the task was cancelled or any reference was collected.
            if (isCancelled() || list == null || adapter == null || activity == null)
                return;

            result.f(activity, adapter::setNotes);
        }
    }
	
}
