/*
 * Holds the planner's current view and date and turns them into paged note lists for the screens.
 * setView writes the origin to preferences only when it changes, then posts the date. The notes
 * list is rebuilt by a switchMap on that date and reads origin at that moment, so origin must be
 * set before the date. The upcoming list is built on demand and kept so that selected ids can be
 * gathered from both lists, while done flags and deletes go straight to the repository.
 */
package com.zallera.dreamie_planner.data;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Notes for the screens, shared by the host and its fragments: the current view (origin: 0
 * overview, 1 yearly, 2 monthly, 3 daily, 4 weekly) and date, the lists and cells read from the
 * repository, marking done and deleting. The origin is kept in AppPreferences.
 */
public class NotesViewModel extends AndroidViewModel {
    /**
     * Page size for every paged list built here.
     */
    private static final int PAGE_SIZE = 20;

    private final NoteRepository repository;
    private final AppPreferences preferences;
    private final MutableLiveData<Date> date = new MutableLiveData<>();
    private final LiveData<PagedList<Event>> notes;
    /**
     * Replaced on each getNotesBetween call and null until the first one; getSelectedIds skips it
     * while null.
     */
    private LiveData<PagedList<Event>> upcoming;
    /**
     * Read by the switchMap lambda when the date changes, not when origin changes.
     */
    private byte origin;

    public NotesViewModel(@NonNull Application application) {
        super(application);
        repository = new NoteRepository(application);
        preferences = AppPreferences.getInstance(application);
        // Restores the last saved view, so the first date set shows it.
        origin = preferences.getCurrentOrigin();
        // The overview's "recent" list is all notes; every other view lists its origin's notes on
        // the current date (month and year notes sit on the 1st).
        notes = Transformations.switchMap(date, day -> origin == 0
                ? new LivePagedListBuilder<>(repository.getAllNotesLive(), PAGE_SIZE).build()
                : getNotesPaged(origin, day));
    }

    /**
     * Shows the view of origin at date (midnight of the day, or the 1st for a month or year).
     */
    public void setView(byte origin, Date date) {
        if (this.origin != origin)
            preferences.setCurrentOrigin(origin);
        this.origin = origin;
        // Must follow the origin assignment, because setting the date fires the switchMap, which
        // reads origin then; setting an equal date still rebuilds the list, and setValue has to be
        // called on the main thread.
        this.date.setValue(date);
    }

    public byte getOrigin() {
        return origin;
    }

    public Date getDate() {
        return date.getValue();
    }

    public LiveData<PagedList<Event>> getNotes() {
        return notes;
    }

    public LiveData<PagedList<Event>> getNotesBetween(Date from, Date to) {
        // Each call builds a new list, and only the latest one is searched for selections.
        upcoming = new LivePagedListBuilder<>(repository.getNotesBetweenLive(from, to), PAGE_SIZE).build();
        return upcoming;
    }

    public LiveData<List<Event>> getNotesByDate(byte origin, Date date) {
        return repository.getNotesLiveData(origin, date);
    }

    public LiveData<PagedList<Event>> getNotesPaged(byte origin, Date date) {
        return new LivePagedListBuilder<>(repository.getNotesLiveMapped(origin, date), PAGE_SIZE).build();
    }

    /**
     * Saves the done flag of a note as shown on its view date.
     */
    public void markAsDone(Event note) {
        repository.markAsDone(note);
    }

    public void setDone(long noteId, boolean done, Date date) {
        // Runs on the disk executor because loading the note blocks; an id with no note is
        // ignored.
        ArchTaskExecutor.getInstance().executeOnDiskIO(() -> {
            Event note = repository.loadNote("note_id", noteId, null);
            if (note != null) {
                note.setDone(done);
                // markAsDone saves the flag for the note's view date, so the date is set before
                // it.
                note.setViewDate(date);
                repository.markAsDone(note);
            }
        });
    }

    /**
     * Ids of the notes selected in the lists shown.
     */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        // Searches both the current view's list and the upcoming list.
        for (LiveData<PagedList<Event>> list : Arrays.asList(notes, upcoming)) {
            // A list not built yet or not loaded yet adds nothing, and unloaded placeholder
            // entries are null and skipped.
            if (list != null && list.getValue() != null)
                for (Event note : list.getValue())
                    if (note != null && note.selected)
                        ids.add(note.noteId);
        }
        return ids;
    }

    public void deleteNotes(List<Long> ids) {
        repository.deleteNotes(ids);
    }
}
