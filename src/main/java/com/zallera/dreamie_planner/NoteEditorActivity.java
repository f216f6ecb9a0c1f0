package com.zallera.dreamie_planner;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zallera.dreamie_planner.data.AnalyticsLogger;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.DialogCallback;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteRepository;
import com.zallera.dreamie_planner.data.NoteSaveListener;
import com.zallera.dreamie_planner.data.RecurrenceHelper;
import com.zallera.dreamie_planner.data.Schedule;
import com.zallera.dreamie_planner.data.ThemeCatalog;

import java.util.Calendar;
import java.util.Date;

/**
 * Editor of one note: title, notes text, date, icon and colour (SymbolPickerDialog), repeat
 * (RepeatDialogFragment), done, save and delete. Started for a new note on EXTRA_DATE with
 * EXTRA_ORIGIN, or for the note EXTRA_NOTE_ID (EXTRA_DATE then names the occurrence).
 * Finishes with RESULT_OK and the note's EXTRA_NOTE_ID once the note is saved or deleted.
 */
public class NoteEditorActivity extends AppCompatActivity
        implements DialogCallback, NoteSaveListener, NoteRepository.NoteCallback, View.OnClickListener {
    public static final String EXTRA_NOTE_ID = "note_id";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_ORIGIN = "origin";

    private NoteRepository repository;
    private AnalyticsLogger analytics;
    private DateFormats formats;
    private Event note;
    private Date date;
    private EditText titleField, notesField;
    private TextView dateView, repeatView;
    private ImageView iconView;
    private Switch doneSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialogs put their own toolbar in place of the action bar, so the theme has none.
        setTheme(ThemeCatalog.getInstance().getThemeStyle(this, false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);
        titleField = findViewById(R.id.et_editor_title);
        notesField = findViewById(R.id.et_editor_notes);
        dateView = findViewById(R.id.tv_editor_date);
        repeatView = findViewById(R.id.tv_editor_repeat);
        iconView = findViewById(R.id.img_editor_icon);
        doneSwitch = findViewById(R.id.sw_editor_done);
        for (View view : new View[]{dateView, repeatView, iconView, findViewById(R.id.btn_editor_save), findViewById(R.id.btn_editor_delete)})
            view.setOnClickListener(this);

        repository = new NoteRepository(getApplication());
        analytics = AnalyticsLogger.getInstance(this);
        formats = DateFormats.getInstance();
        date = new Date(getIntent().getLongExtra(EXTRA_DATE, System.currentTimeMillis()));
        long noteId = getIntent().getLongExtra(EXTRA_NOTE_ID, 0);
        if (noteId != 0) {
            repository.loadNoteForEdit(noteId, formats.formatDbDate(date), this);
        } else {
            Event event = new Event();
            event.setOrigin(getIntent().getByteExtra(EXTRA_ORIGIN, (byte) 0));
            onLoaded(event);
        }
    }

    @Override
    public void onLoaded(Event loaded) {
        if (loaded == null) { // the note is gone
            finish();
            return;
        }
        note = loaded;
        if (note.noteId != 0)
            date = note.getDateTime();
        if (note.schedule == null)
            note.schedule = new Schedule();
        else // the stored dates are rebuilt from the schedule, so saving keeps the occurrences
            setOptions(true, note.schedule.getRepeatCount(), note.schedule.getFrequency(), note.schedule.getEndType(),
                    note.schedule.getByDay(), note.schedule.endTime == null ? 0 : note.schedule.endTime.getTime());
        titleField.setText(note.getTitle());
        notesField.setText(note.getNotes());
        doneSwitch.setChecked(note.repeatDay != null ? note.repeatDay.getDone() : note.getDone());
        findViewById(R.id.btn_editor_delete).setVisibility(note.noteId != 0 ? View.VISIBLE : View.GONE);
        showDate();
        showIcon();
        showRepeat();
    }

    private void showDate() {
        dateView.setText(formats.formatDateStyled(date, DateFormats.STYLE_FULL));
    }

    private void showIcon() {
        RecurrenceHelper helper = RecurrenceHelper.getInstance(this);
        iconView.setImageResource(helper.getResourceId(this, note.getIcon(), "drawable"));
        iconView.setColorFilter(ContextCompat.getColor(this, helper.getResourceId(this, note.getColor(), "color")),
                PorterDuff.Mode.SRC_ATOP);
    }

    private void showRepeat() {
        Schedule schedule = note.schedule;
        if (!note.getRepeating())
            repeatView.setText(R.string.label_repeat_off);
        else if (!schedule.getByDay().isEmpty())
            repeatView.setText(getString(R.string.label_repeat_days, schedule.getByDay()));
        else
            repeatView.setText(getString(R.string.label_repeat_times, schedule.getRepeatCount(),
                    getResources().getStringArray(R.array.spinner_repeat)[schedule.getFrequency()]));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_editor_save) {
            save();
        } else if (id == R.id.btn_editor_delete) {
            repository.deleteNote(note, this);
        } else if (id == R.id.img_editor_icon) {
            SymbolPickerDialog.newInstance(note.getIcon(), note.getColor())
                    .show(getSupportFragmentManager(), "symbols");
        } else if (id == R.id.tv_editor_repeat) {
            Schedule schedule = note.schedule;
            byte origin = note.getOrigin();
            // A note without repeat starts on the smallest unit its origin offers.
            byte unit = note.getRepeating() ? schedule.getFrequency() : (byte) (origin == 1 ? 3 : origin == 2 ? 2 : 0);
            RepeatDialogFragment.newInstance(origin, note.getRepeating(), schedule.getRepeatCount(), unit,
                    schedule.getEndType(), schedule.getByDay(), date.getTime(),
                    schedule.endTime == null ? date.getTime() : schedule.endTime.getTime())
                    .show(getSupportFragmentManager(), "repeat");
        } else if (id == R.id.tv_editor_date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            new DatePickerDialog(this, (picker, year, month, day) -> setDate(year, month, day),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Month and year notes sit on the first of their month.
     */
    private void setDate(int year, int month, int day) {
        byte origin = note.getOrigin();
        date = formats.makeDate(year, month, origin == 1 || origin == 2 ? 1 : day);
        analytics.logSetDate();
        if (note.getRepeating())
            setOptions(true, note.schedule.getRepeatCount(), note.schedule.getFrequency(), note.schedule.getEndType(),
                    note.schedule.getByDay(), note.schedule.endTime == null ? 0 : note.schedule.endTime.getTime());
        showDate();
    }

    private void save() {
        note.setTitle(titleField.getText().toString());
        note.setNotes(notesField.getText().toString());
        note.setDone(doneSwitch.isChecked());
        note.setDateTime(date);
        note.setUpdatedAt(System.currentTimeMillis());
        note.schedule.scheduleId = note.noteId;
        note.schedule.startTime = date;
        repository.saveNoteAsync(note, this);
    }

    /**
     * The repeat options become the note's schedule and its occurrence dates, counted from the
     * note's date.
     */
    @Override
    public void setOptions(boolean isRepeat, int repeatNo, byte repeatUnit, byte repeatCounting, String repeatDays, long repeatEnd) {
        note.setRepeating(isRepeat);
        note.setRepeatCount(repeatNo);
        note.setFrequency(repeatUnit);
        note.schedule.setRepeatCount(repeatNo);
        note.schedule.setFrequency(repeatUnit);
        note.schedule.setEndType(repeatCounting);
        note.schedule.setByDay(repeatDays);
        note.schedule.endTime = repeatEnd > 0 ? new Date(repeatEnd) : null;
        note.dates = isRepeat
                ? RecurrenceHelper.getInstance(this).generateRecurrentDates(date, repeatUnit, repeatNo, repeatEnd, repeatDays)
                : null;
        showRepeat();
    }

    /**
     * An icon from the picker: the description is its drawable name.
     */
    @Override
    public void onSelect(int which, String item) {
        note.setIcon(item);
        analytics.logIconSelect(note.getColor(), item);
        showIcon();
    }

    /**
     * A colour from the picker: the description is its colour name.
     */
    @Override
    public void onColorSelect(int which, String item) {
        note.setColor(item);
        analytics.logIconSelect(item, note.getIcon());
        showIcon();
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onSaved(long noteId) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_NOTE_ID, noteId));
        finish();
    }

    @Override
    public void onError() {
        Toast.makeText(this, R.string.toast_save_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeleted() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_NOTE_ID, note.noteId));
        finish();
    }

    @Override
    public void onNotDeleted() {
        Toast.makeText(this, R.string.toast_delete_error, Toast.LENGTH_LONG).show();
    }
}
