/*
 * Drives NoteEditorActivity through Robolectric, then checks what NoteRepository stored and what
 * the day view lists. Editors are started either with intents built here or with the intent
 * MainActivity sent. Repository reads run on a one-off executor thread through background() and
 * are awaited before any assert. Each test follows the same order: start an editor, type into it,
 * optionally set a repeat through the repeat dialog, and close it with finish(). When a day view
 * was started, finish() also hands RESULT_OK back to main so the list is checked after
 * MainActivity has handled the return.
 */
package com.zallera.dreamie_planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The note editor with its repeat and symbol dialogs, started the way MainActivity starts it.
 */
public class NoteEditorTest extends AppTest {
    private final DateFormats formats = DateFormats.getInstance();
    /**
     * Tests read and seed data through the same repository the app uses, not through the editor's
     * views.
     */
    private final NoteRepository repository = new NoteRepository(RuntimeEnvironment.getApplication());
    /** A Sunday. */
    private final Date sunday = formats.makeDate(2030, Calendar.JUNE, 2);
    /**
     * Built from the current calendar's year, month and day, so it matches the day the day view
     * and the day sheet open on.
     */
    private final Date today = formats.makeDate(Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    /**
     * Stays null unless startDayView() ran, since JUnit builds a fresh instance for every test;
     * finish() checks this before passing a result back.
     */
    private MainActivity main;

    /**
     * Each call makes a new single-thread executor and blocks on get(), so the test thread waits
     * for the result. An exception thrown by the call surfaces wrapped in an ExecutionException.
     */
    private <T> T background(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private Date plusDays(Date date, int days) {
        // The long literal makes the product a long. For example, plusDays(sunday, 7) adds
        // 604,800,000 ms. From 25 days on, the product would no longer fit in an int.
        return new Date(date.getTime() + days * 86400000L);
    }

    /** Titles of the notes listed on a day, as the day view queries them. */
    private List<String> notesOn(Date day) throws Exception {
        // Keeps only titles, in the order the repository returns them, so callers can check
        // get(0), size() or contains().
        List<String> titles = new ArrayList<>();
        for (Event note : background(() -> repository.getNotesForDay((byte) -1, day)))
            titles.add(note.getTitle());
        return titles;
    }

    private void startDayView() {
        // commit() writes synchronously, so MainActivity reads origin 3, the day view origin, when
        // setup() creates it on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("currentOrigin", 3).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        flush();
    }

    /**
     * The current day page's rows as "title;" ("~title;" when struck through), polled until they
     * read as expected (the reloaded list is diffed on a pool).
     */
    private void assertDayRows(String expected) throws InterruptedException {
        String rows = "";
        // Runs up to 100 rounds of 20 ms, about two seconds. The text is rebuilt each round and
        // polling stops as soon as it equals expected; the final assert reports the last reading.
        for (int round = 0; round < 100 && !rows.equals(expected); round++) {
            flush();
            Thread.sleep(20);
            ViewPager pager = main.findViewById(R.id.pager);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            StringBuilder text = new StringBuilder();
            for (Fragment page : shown.getChildFragmentManager().getFragments()) {
                // The ViewPager keeps neighbouring pages attached as child fragments, so only the
                // page whose pagerPosition matches the current item is read.
                if (((DayNoteListFragment) page).pagerPosition != pager.getCurrentItem()) continue;
                RecyclerView list = page.getView().findViewById(R.id.rv_note_list);
                // Lays the list out by hand so its rows exist as children before they are counted.
                layout(list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    CharSequence title = ((TextView) list.getChildAt(i).findViewById(R.id.tv_note_item_title)).getText();
                    // A title counts as struck when any StrikethroughSpan covers part of it. A
                    // title that is not Spanned is never struck.
                    boolean struck = title instanceof Spanned
                            && ((Spanned) title).getSpans(0, title.length(), StrikethroughSpan.class).length > 0;
                    text.append(struck ? "~" : "").append(title).append(';');
                }
            }
            rows = text.toString();
        }
        assertEquals(expected, rows);
    }

    private static void layout(View view) {
        // A fixed 480 px width and at most 4000 px of height give the view a size without a
        // window; layout() then uses whatever height it measured.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** Starts the editor with the intent MainActivity sent last. */
    private NoteEditorActivity editorFromMain() {
        // Robolectric removes the intent it returns, so each call takes the next editor start. Two
        // openNote() calls therefore need two calls here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return editor(intent);
    }

    private NoteEditorActivity editor(Intent intent) {
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        flush();
        return editor;
    }

    private NoteEditorActivity newNote(int origin, Date date) {
        // A new note gets its origin as a byte and its date as epoch millis; unlike open(), no
        // note id is put.
        return editor(new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class)
                .putExtra(NoteEditorActivity.EXTRA_ORIGIN, (byte) origin)
                .putExtra(NoteEditorActivity.EXTRA_DATE, date.getTime()));
    }

    private NoteEditorActivity open(long noteId, Date date) {
        // Opening passes the note id together with an occurrence's date. The done check on week
        // one shows that this date picks which occurrence of a repeating note the edit applies to.
        return editor(new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class)
                .putExtra(NoteEditorActivity.EXTRA_NOTE_ID, noteId)
                .putExtra(NoteEditorActivity.EXTRA_DATE, date.getTime()));
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        flush();
    }

    /** Saves (or deletes) and checks that the editor closed with RESULT_OK. */
    private void finish(NoteEditorActivity editor, int button) {
        click(editor, button);
        // Both the save and the delete button must finish the activity with RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        if (main != null) {
            // Feeds the result to MainActivity as if the editor had returned, so whatever it does
            // on return runs before rows are checked. This is skipped when no day view was
            // started.
            shadowOf(main).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
            flush();
        }
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private long saveTitled(String title, int origin, Date date) throws Exception {
        NoteEditorActivity editor = newNote(origin, date);
        type(editor, R.id.et_editor_title, title);
        finish(editor, R.id.btn_editor_save);
        // get(0) takes the first note returned for that day, so callers save onto a day that holds
        // no other note.
        return background(() -> repository.getNotesForDay((byte) -1, date).get(0).noteId);
    }

    /** Opens the repeat dialog, switches repeat on or off, lets set() fill it and presses OK. */
    private void repeat(NoteEditorActivity editor, boolean on, java.util.function.Consumer<AlertDialog> set) {
        // Clicking the repeat label shows the dialog fragment tagged "repeat". The switch is set
        // before set() runs, so fields are filled in the state the switch leaves them in.
        click(editor, R.id.tv_editor_repeat);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("repeat")).getDialog();
        ((Switch) dialog.findViewById(R.id.sw_repeat)).setChecked(on);
        set.accept(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flush();
    }

    private static void simple(AlertDialog dialog, String number, int unitPosition) {
        View block = dialog.findViewById(R.id.repeat_option_simple);
        // Fails before typing if the simple block is not the one shown.
        assertEquals(View.VISIBLE, block.getVisibility());
        ((EditText) block.findViewById(R.id.et_repeat_number)).setText(number);
        ((Spinner) block.findViewById(R.id.sp_repeat_unit)).setSelection(unitPosition);
    }

    @Test
    public void newNoteFromTheDaySheetIsSavedAndShownOnThatDay() throws Exception {
        startDayView();
        Calendar now = Calendar.getInstance();
        // The sheet opens for today with origin 3, so its add button makes MainActivity send its
        // own editor intent, which editorFromMain() picks up.
        NoteListDialogFragment sheet = NoteListDialogFragment.newInstance((byte) 3,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        sheet.show(main.getSupportFragmentManager(), "sheet");
        flush();
        sheet.getView().findViewById(R.id.btn_note_list_add).performClick();
        flush();

        NoteEditorActivity editor = editorFromMain();
        // A note that has not been saved yet shows no delete button.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_editor_delete).getVisibility());
        type(editor, R.id.et_editor_title, "Call mum");
        finish(editor, R.id.btn_editor_save);

        // Reading with origin 3 for today checks that the note kept the sheet's origin, not just
        // its date.
        Event saved = background(() -> repository.getNotesForDay((byte) 3, today).get(0));
        assertEquals("Call mum", saved.getTitle());
        assertEquals(3, (int) saved.getOrigin());
        assertDayRows("Call mum;");
    }

    @Test
    public void editChangesTitleIconAndColourThroughThePicker() throws Exception {
        // Saves a Sunday note with icon ic_cake first, so the picker's most-used list has an
        // entry; it is then asserted to be the first child.
        Event used = new Event();
        used.setTitle("Cake");
        used.setIcon("ic_cake");
        used.setDateTime(sunday);
        repository.saveNoteAsync(used, null);
        flush();
        long id = saveTitled("Gym", 3, today);
        startDayView();
        main.openNote(id, today);
        NoteEditorActivity editor = editorFromMain();
        assertEquals("Gym", ((EditText) editor.findViewById(R.id.et_editor_title)).getText().toString());
        type(editor, R.id.et_editor_title, "Swim");

        click(editor, R.id.img_editor_icon);
        SymbolPickerDialog picker = (SymbolPickerDialog) editor.getSupportFragmentManager().findFragmentByTag("symbols");
        View root = picker.getView();
        // The picker's view is laid out by hand so its lists have children to find by content
        // description.
        layout(root);
        RecyclerView mostUsed = root.findViewById(R.id.rv_most_use);
        assertEquals(View.VISIBLE, mostUsed.getVisibility());
        assertEquals("ic_cake", mostUsed.getChildAt(0).getContentDescription());
        clickItem(root.findViewById(R.id.rv_symbols), "ic_star");
        clickItem(root.findViewById(R.id.rv_colors), "palette_red");
        picker.dismiss();
        flush();
        finish(editor, R.id.btn_editor_save);

        Event saved = background(() -> repository.loadNote("note_id", id, null));
        assertEquals("Swim", saved.getTitle());
        assertEquals("ic_star", saved.getIcon());
        assertEquals("palette_red", saved.getColor());
        assertDayRows("Swim;");
        boolean logged = false;
        // Scans every logged event, so events logged after the choice do not matter. One event
        // with content_type icon, icon ic_star and color palette_red is enough.
        for (android.util.Pair<String, android.os.Bundle> event : FirebaseAnalytics.getInstance(editor).getEvents())
            logged |= "icon".equals(event.second.getString("content_type")) && "ic_star".equals(event.second.getString("icon"))
                    && "palette_red".equals(event.second.getString("color"));
        assertTrue(logged);
    }

    private void clickItem(RecyclerView list, String description) {
        // Searches only attached children, so the item must be among the laid-out rows; otherwise
        // an AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++)
            if (description.contentEquals(list.getChildAt(i).getContentDescription())) {
                list.getChildAt(i).performClick();
                flush();
                return;
            }
        throw new AssertionError("no item " + description);
    }

    @Test
    public void repeatStoresOccurrencesOnTheirDaysAndOffSavesASingleNote() throws Exception {
        NoteEditorActivity editor = newNote(3, sunday);
        type(editor, R.id.et_editor_title, "Run");
        // The number "3" with unit position 1 (week, as the label test shows) gives three notes:
        // on the Sunday, 7 days later and 14 days later. Nothing is stored on day 21.
        repeat(editor, true, dialog -> simple(dialog, "3", 1));
        finish(editor, R.id.btn_editor_save);
        for (int week = 0; week < 3; week++)
            assertEquals("Run", notesOn(plusDays(sunday, 7 * week)).get(0));
        assertTrue(notesOn(plusDays(sunday, 21)).isEmpty());
        long id = background(() -> repository.getNotesForDay((byte) 3, sunday).get(0).noteId);

        // Done on the second occurrence marks that one alone.
        editor = open(id, plusDays(sunday, 7));
        ((Switch) editor.findViewById(R.id.sw_editor_done)).setChecked(true);
        finish(editor, R.id.btn_editor_save);
        for (int week = 0; week < 3; week++) {
            Date day = plusDays(sunday, 7 * week);
            // Each occurrence is read by its own date, and only week 1, the one opened, comes back
            // done.
            assertEquals("week " + week, week == 1, background(() -> repository.getNotesForDay((byte) 3, day).get(0).getDone()));
        }

        // Turned off: one note on its own day.
        editor = open(id, plusDays(sunday, 7));
        // Switching repeat off with nothing else filled in. The note then stays on the Sunday, not
        // on the occurrence date it was opened with.
        repeat(editor, false, dialog -> { });
        finish(editor, R.id.btn_editor_save);
        assertEquals(1, notesOn(sunday).size());
        assertTrue(notesOn(plusDays(sunday, 7)).isEmpty());

        // Advanced (day view origin): Monday and Wednesday for one week, from the Sunday on.
        editor = newNote(3, sunday);
        type(editor, R.id.et_editor_title, "Yoga");
        repeat(editor, true, dialog -> {
            // tg_advance brings up the advanced block. Each listed checkbox is clicked once, which
            // toggles it from whatever state the dialog gave it.
            dialog.findViewById(R.id.tg_advance).performClick();
            View block = dialog.findViewById(R.id.repeat_option_advance);
            assertEquals(View.VISIBLE, block.getVisibility());
            ((EditText) block.findViewById(R.id.et_repeat_number)).setText("1");
            ((Spinner) block.findViewById(R.id.sp_repeat_unit)).setSelection(1);
            int[] boxes = {R.id.cb_rep_0, R.id.cb_rep_2, R.id.cb_rep_4, R.id.cb_rep_5, R.id.cb_rep_6};
            for (int box : boxes)
                dialog.findViewById(box).performClick();
        });
        finish(editor, R.id.btn_editor_save);
        // Indexes count days after the Sunday. The Sunday itself, the Monday (1) and the Wednesday
        // (3) hold Yoga, and days 4 to 8 show the single week ends there.
        int[] expected = {1, 1, 0, 1, 0, 0, 0, 0, 0};
        for (int day = 0; day < expected.length; day++)
            assertEquals("day " + day, expected[day], notesOn(plusDays(sunday, day)).contains("Yoga") ? 1 : 0);
    }

    @Test
    public void repeatUntilADateSwitchedToSimpleRepeatsByCount() throws Exception {
        NoteEditorActivity editor = newNote(3, sunday);
        type(editor, R.id.et_editor_title, "Swim");
        repeat(editor, true, dialog -> {
            // First pass: advanced mode with counting at position 1, which ends on a date.
            dialog.findViewById(R.id.tg_advance).performClick();
            ((Spinner) dialog.findViewById(R.id.sp_counting)).setSelection(1);
        });
        // The second pass reopens the dialog and goes back to simple with 3 weeks; the end type
        // checked below shows that this replaces the date-bounded end.
        repeat(editor, true, dialog -> {
            dialog.findViewById(R.id.tg_simple).performClick();
            simple(dialog, "3", 1);
        });
        finish(editor, R.id.btn_editor_save);
        // Day 14 is the third weekly occurrence.
        assertEquals("Swim", notesOn(plusDays(sunday, 14)).get(0));
        long id = background(() -> repository.getNotesForDay((byte) 3, sunday).get(0).noteId);
        // Counted (0), no longer bounded by a date (1).
        assertEquals(0, (int) background(() -> repository.loadNote("note_id", id, null)).schedule.getEndType());
    }

    @Test
    public void symbolPickerRecreatedShowsTheChosenIcon() {
        // Only a date is given, so the editor starts as a new note with neither an origin nor a
        // note id extra.
        ActivityController<NoteEditorActivity> controller = Robolectric.buildActivity(NoteEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoteEditorActivity.class)
                        .putExtra(NoteEditorActivity.EXTRA_DATE, sunday.getTime())).setup();
        flush();
        click(controller.get(), R.id.img_editor_icon);
        View root = controller.get().getSupportFragmentManager().findFragmentByTag("symbols").getView();
        layout(root);
        clickItem(root.findViewById(R.id.rv_symbols), "ic_star");
        // recreate() destroys and rebuilds the activity as on a configuration change. The picker
        // is looked up again by tag because the old fragment instance is gone.
        controller.recreate();
        flush();
        ImageView selected = controller.get().getSupportFragmentManager().findFragmentByTag("symbols")
                .getView().findViewById(R.id.img_symbol_selected);
        // The restored picker must show the icon chosen before recreation.
        assertEquals(R.drawable.ic_star, shadowOf(selected.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyRepeatNumberIsOneAndMonthNotesRepeatByMonth() throws Exception {
        NoteEditorActivity editor = newNote(3, sunday);
        repeat(editor, true, dialog -> simple(dialog, "", 1));
        // The label is compared with the string resource formatted for 1 week, so the empty field
        // was read as 1.
        assertEquals(editor.getString(R.string.label_repeat_times, 1, "week"),
                ((TextView) editor.findViewById(R.id.tv_editor_repeat)).getText().toString());
        finish(editor, R.id.btn_editor_save);
        // One repetition leaves a single note, on the Sunday only.
        assertEquals(1, notesOn(sunday).size());
        assertTrue(notesOn(plusDays(sunday, 7)).isEmpty());

        // A month note offers month and year only; the first position is month.
        Date first = formats.makeDate(2030, Calendar.JUNE, 1);
        editor = newNote(2, first);
        type(editor, R.id.et_editor_title, "Rent");
        // Here position 0 is month, so 2 months from 1 June 2030 puts the second note on 1 July.
        repeat(editor, true, dialog -> simple(dialog, "2", 0));
        finish(editor, R.id.btn_editor_save);
        assertEquals("Rent", notesOn(formats.makeDate(2030, Calendar.JULY, 1)).get(0));
    }

    @Test
    public void doneStrikesTheNoteThroughAndDeleteRemovesIt() throws Exception {
        long id = saveTitled("Read", 3, today);
        startDayView();
        main.openNote(id, today);
        NoteEditorActivity editor = editorFromMain();
        ((Switch) editor.findViewById(R.id.sw_editor_done)).setChecked(true);
        finish(editor, R.id.btn_editor_save);
        // Saving with done switched on renders the title struck through, which reads as "~Read;".
        assertDayRows("~Read;");

        main.openNote(id, today);
        editor = editorFromMain();
        assertTrue(((Switch) editor.findViewById(R.id.sw_editor_done)).isChecked());
        // Deleting clears the row, and loadNote then returns null for the id.
        finish(editor, R.id.btn_editor_delete);
        assertDayRows("");
        assertNull(background(() -> repository.loadNote("note_id", id, null)));
    }
}
