/*
 * Shows a dialog for editing a note's repeat settings, in a simple mode (count and unit) and, only
 * when origin is 3, an advanced mode (weekdays plus a counting choice with a date range). Incoming
 * values are read from the arguments into static fields, and the views are inflated and filled
 * from those fields in onCreateDialog. Toggle, switch, spinner and end-field listeners then change
 * which parts are visible. The OK button reads the widgets back into the same fields and hands
 * them to the host activity's NoteSaveListener. readArguments must run before initDayCodes, and
 * initDayCodes before setupViews, because the day check boxes match against dayCodes.
 */
package com.zallera.dreamie_planner;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.zallera.dreamie_planner.data.NoteSaveListener;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RepeatDialogFragment extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * These settings fields are static, so every instance of this dialog shares them, and values
     * persist from one dialog to the next within the process.
     */
    private static boolean isRepeat;
    private static int repeatNo;
    private static byte repeatUnit, origin, unitOffset;
    private static byte repeatCounting;
    private static String repeatDays;
    private static long repeatStart, repeatEnd;

    /**
     * Two-letter upper-case weekday codes indexed like Calendar day constants (1 = Sunday), for
     * example "SU", "MO". They are filled only when origin is 3.
     */
    private String[] dayCodes;

    private Spinner simpleUnitSpinner, advancedUnitSpinner, countingSpinner;
    private EditText simpleRepeatNumber, advancedRepeatNumber, repStartField,
            repEndField;

    private ConstraintLayout simpleLayout, advancedLayout;

    private ToggleButton simpleToggle, advancedToggle;
    private Calendar calendar;
    private NoteSaveListener listener;
    private DateFormats formatter;

    private AppCompatCheckBox[] dayCheckBoxes;
    private Switch repeatSwitch;
    private TextView startLabel, endLabel;

    public RepeatDialogFragment() {
    }

    /**
     * Builds the stored weekday string, with check box o matching dayCodes[o + 1]. For example, if
     * boxes 0 and 2 are checked the result is "SU,TU"; if none are checked it is the empty string.
     */
    private String joinCheckedDays() {
        List<String> checkedDays = new ArrayList<>();

        for (int o = 0; o < dayCheckBoxes.length; o++)
            if (dayCheckBoxes[o].isChecked())
                checkedDays.add(dayCodes[o + 1]);
        return checkedDays.size() > 0 ? TextUtils.join(",", checkedDays) : "";
    }

    /**
     * Arguments take precedence over saved state, so saved state is read only when no arguments
     * were set. newInstance always sets arguments.
     */
    private void readArguments(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            isRepeat = args.getBoolean("isRepeat");
            repeatNo = args.getInt("repeatNo", 1);
            repeatUnit = args.getByte("repeatUnit");
            origin = args.getByte("origin");
            repeatCounting = args.getByte("repeatCounting");
            repeatDays = args.getString("repeatDays");
            repeatStart = args.getLong("repeatStart");
            repeatEnd = args.getLong("repeatEnd");
        } else if (savedInstanceState != null) {
            isRepeat = savedInstanceState.getBoolean("isRepeat");
            repeatNo = savedInstanceState.getInt("repeatNo", 1);
            repeatUnit = savedInstanceState.getByte("repeatUnit");
            origin = savedInstanceState.getByte("origin");
            repeatCounting = savedInstanceState.getByte("repeatCounting");
            repeatDays = savedInstanceState.getString("repeatDays");
            repeatStart = savedInstanceState.getLong("repeatStart");
            repeatEnd = savedInstanceState.getLong("repeatEnd");
        }
        // Clamps a missing, zero or negative count, so 0 becomes 1 and the number fields never
        // start below 1.
        if (repeatNo < 1) repeatNo = 1;
    }

    private void setupViews() {
        // Advanced mode opens only for origin 3 with a non-empty day list. Otherwise simple mode
        // is preselected.
        if (repeatDays != null && !repeatDays.isEmpty() && origin == 3) //advanced
            advancedToggle.setChecked(true);
        else  //simple
            simpleToggle.setChecked(true);

        // The toggles were checked before their listeners are attached below, so no callback fired
        // and visibility must be applied here explicitly.
        updateRepeatVisibility(isRepeat);
        initViews();
        // Listeners are attached after initViews, so the programmatic setChecked on repeatSwitch
        // there does not trigger onCheckedChanged.
        simpleToggle.setOnCheckedChangeListener(this);
        advancedToggle.setOnCheckedChangeListener(this);
        repeatSwitch.setOnCheckedChangeListener(this);
        countingSpinner.setOnItemSelectedListener(this);
        repEndField.setOnClickListener(this);

    }

    private void initViews() {
        String string = String.valueOf(repeatNo);
        simpleRepeatNumber.setText(string);
        advancedRepeatNumber.setText(string);
        simpleRepeatNumber.setSelection(string.length()); //place cursor after text
        advancedRepeatNumber.setSelection(string.length()); //place cursor after text
        initUnitSpinners();
        // Counting, weekday and date widgets are filled only for origin 3, the only case where
        // dayCodes and the advanced unit spinner are set up.
        if (origin == 3) {
            restoreAdvancedSelection();
            initDayCheckBoxes();
            updateDateField(true);
            updateDateField(false);

        }
        Utils.logDebug("repeat initView " + isRepeat + " " + repeatNo + " " + repeatUnit + " " + origin + " " + unitOffset);
        repeatSwitch.setChecked(isRepeat);
    }

    /**
     * Handler for the OK button. Cancel has no handler, so closing the dialog that way leaves the
     * listener uncalled.
     */
    private void onPositiveClick(DialogInterface dialogInterface, int i) {
        saveResult();
    }

    /**
     * create a new instance of this DialogFragment
     *
     * @param origin        it states which screen called the fragment
     * @return fragment
     */
    public static RepeatDialogFragment newInstance(byte origin, boolean isRepeat, int repeatNo, byte repeatUnit, byte repeatCounting, String repeatDays, long repeatStart, long repeatEnd) {
        RepeatDialogFragment fragment = new RepeatDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isRepeat", isRepeat);
        args.putInt("repeatNo", repeatNo);
        args.putByte("repeatUnit", repeatUnit);
        args.putByte("origin", origin);
        args.putByte("repeatCounting", repeatCounting);
        args.putString("repeatDays", repeatDays);
        args.putLong("repeatStart", repeatStart);
        args.putLong("repeatEnd", repeatEnd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * save advance options to be send back to callback method
     */
    private void saveAdvanced() {
        String strNo = advancedRepeatNumber.getText().toString();

        repeatCounting = (byte) countingSpinner.getSelectedItemPosition();
        repeatDays = joinCheckedDays();

        switch (repeatCounting) {
            case 0:
                // An empty field or "0" becomes 1. Otherwise the text is parsed, so "5" gives 5.
                repeatNo = (strNo.isEmpty() || strNo.equals("0")) ? 1 : Integer.parseInt(strNo);
                repeatUnit = (byte) advancedUnitSpinner.getSelectedItemPosition();
                repeatStart = 0;
                repeatEnd = 0;
                break;
            case 1:
                //repeatDays is already set from checked day logic

                calendar.setTimeInMillis(repeatStart);
                setTimeOfDay(false);
                Utils.logDebug("rep Start " + calendar.getTime().toString());
                repeatStart = calendar.getTimeInMillis();
                calendar.setTimeInMillis(repeatEnd);
                setTimeOfDay(true);
                Utils.logDebug("rep End " + calendar.getTime().toString());
                repeatEnd = calendar.getTimeInMillis();
                repeatUnit = 0;
                repeatNo = 0;
                break;
        }
    }

    /**
     * save simple options to be send back to callback method
     */
    private void saveSimple() {
        String string = simpleRepeatNumber.getText().toString();

        repeatNo = (string.isEmpty() || string.equals("0")) ? 1 : Integer.parseInt(string);
        // The spinner position is relative to the trimmed unit list, so the offset is added back.
        // With origin 2, position 1 plus offset 2 stores unit 3.
        repeatUnit = (byte) (simpleUnitSpinner.getSelectedItemPosition() + unitOffset);
        repeatCounting = 0;
        repeatEnd = 0;
        repeatDays = "";
    }

    /**
     * this restores advance fragments fields
     */
    private void restoreAdvancedSelection() {
        // Restores the counting choice and its matching field visibility only when advanced mode
        // is active.
        if (advancedToggle.isChecked()) {
            countingSpinner.setSelection(repeatCounting);
            updateCountVisibility(repeatCounting == 0);
            updateDateVisibility(repeatCounting == 1);
        }
    }

    /**
     * update date fields based on given is start
     *
     * @param isStart determines which date(start or end dates)
     */
    private void updateDateField(boolean isStart) {
        calendar.setTimeInMillis(isStart ? repeatStart : repeatEnd);
        if (isStart)
            repStartField.setText(formatter.formatDateStyled(calendar.getTime(), DateFormats.STYLE_MEDIUM));
        else
            repEndField.setText(formatter.formatDateStyled(calendar.getTime(), DateFormats.STYLE_MEDIUM));
    }

    /**
     * initiate day codes in repeat dialog
     */
    private void initDayCodes() {
        // Uses US symbols so the stored codes do not depend on the device locale. The short names
        // are cut to two upper-case letters, so "Mon" becomes "MO". Index 0 is skipped because
        // Calendar day numbers start at 1.
        dayCodes = DateFormatSymbols.getInstance(Locale.US).getShortWeekdays();

        for (int d = 1; d < dayCodes.length; d++) {
            dayCodes[d] = dayCodes[d].substring(0, 2).toUpperCase();
        }
        Utils.logDebug("setDayCodes " + TextUtils.join(",", dayCodes));
    }

    /**
     * initiate weekday options all checked by default in repeat dialog
     */
    private void initDayCheckBoxes() {
        // Labels use the device-locale full weekday names, but checking matches against the
        // US-based dayCodes, so stored strings stay the same across languages.
        String[] everydayOption = DateFormatSymbols.getInstance().getWeekdays();
        Utils.logDebug("setEveryDaysOptions " + TextUtils.join(",", everydayOption));

        for (int i = 1; i < everydayOption.length; i++) {
            dayCheckBoxes[i - 1].setText(everydayOption[i]);
            // With a stored day list, a box is checked only when its code appears in that list.
            // With no list, every box is checked. Boxes are never unchecked here.
            if (repeatDays != null && !repeatDays.isEmpty() && repeatDays.contains(dayCodes[i])) {
                dayCheckBoxes[i - 1].setChecked(true);
            } else if (repeatDays == null || repeatDays.isEmpty())
                dayCheckBoxes[i - 1].setChecked(true);
        }
    }

    /**
     * initialize different repeat unit spinners in reminder dialog
     */
    private void initUnitSpinners() {
        // Trims the unit list by origin and records how many leading entries were dropped. Origin
        // 2 keeps entries 2 and 3 (offset 2), origin 1 keeps only entry 3 (offset 3), and any
        // other origin keeps all entries (offset 0).
        String[] units = getResources().getStringArray(R.array.spinner_repeat);
        unitOffset = 0;

        switch (origin) {
            case 2:
                unitOffset = 2;
                units = Arrays.copyOfRange(units, 2, 4);
                break;

            case 1:
                unitOffset = 3;
                units = Arrays.copyOfRange(units, 3, 4);
                break;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.item_spinner, units);
        adapter.setDropDownViewResource(R.layout.item_spinner_drop_item);

        simpleUnitSpinner.setAdapter(adapter);
        // Converts the stored unit to a position in the trimmed list. With origin 1 and unit 3,
        // position 0 is selected.
        simpleUnitSpinner.setSelection(repeatUnit - unitOffset);

        if (origin == 3) {
            // Both spinners share one adapter, so the advanced spinner uses the same trimmed list
            // and offset.
            advancedUnitSpinner.setAdapter(adapter);
            advancedUnitSpinner.setSelection(repeatUnit - unitOffset);
        }
    }

    /**
     * send fetched attributes to callback method
     */
    private void saveResult() {
        // The switch decides everything. When on, the active toggle picks the simple or advanced
        // reader. When off, all fields reset to their defaults before being sent.
        isRepeat = repeatSwitch.isChecked();
        if (isRepeat) {
            if (simpleToggle.isChecked())
                saveSimple();
            else saveAdvanced();
        } else { //Save settings when repeat is off
            repeatNo = 1;
            repeatUnit = 0;
            repeatCounting = 0;
            repeatDays = "";
            repeatStart = 0;
            repeatEnd = 0;
        }
        listener.setOptions(isRepeat, repeatNo, repeatUnit, repeatCounting, repeatDays, repeatEnd);
    }

    /**
     * set the calendar's time to the start or end of its day
     *
     * @param dayEnd to decide if they should consider day start or end
     */
    private void setTimeOfDay(boolean dayEnd) {
        if (dayEnd) {
            // getActualMaximum gives 23, 59 and 59 here, so the calendar ends up at 23:59:59 of
            // the same day.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

        }
    }

    /**
     * updates repeat Options based on given spinner position
     *
     * @param visibility whether the count fields are shown
     */
    private void updateCountVisibility(boolean visibility) {
        // Count fields appear only for counting position 0.
        advancedRepeatNumber.setVisibility(visibility ? View.VISIBLE : View.GONE);
        advancedUnitSpinner.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * updates dates visibility of repeat view
     *
     * @param visibility whether the date fields are shown
     */
    private void updateDateVisibility(boolean visibility) {
        // Date labels and fields appear only for counting position 1, so any other position hides
        // both groups.
        startLabel.setVisibility(visibility ? View.VISIBLE : View.GONE);
        endLabel.setVisibility(visibility ? View.VISIBLE : View.GONE);
        repStartField.setVisibility(visibility ? View.VISIBLE : View.GONE);
        repEndField.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * show advanced options
     *
     * @param visibility whether the advanced options are shown
     */
    private void setAdvancedVisible(boolean visibility) {
        advancedLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * show end Date picker dialog
     */
    private void showEndDatePicker() {
        // The calendar is left holding repeatEnd so that onDateSet, which changes only year, month
        // and day on the same calendar, keeps the previous end time of day.
        calendar.setTimeInMillis(repeatEnd);
        DatePickerDialog pickerDialog = new DatePickerDialog(requireContext(),
                this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The earliest selectable end is one day after the start, so the end date cannot fall on
        // or before the start date.
        pickerDialog.getDatePicker().setMinDate(repeatStart + DateUtils.DAY_IN_MILLIS);
        pickerDialog.show();
    }

    /**
     * update repeat visibility
     *
     * @param visibility is the 'repeatSwitch' state
     */
    private void updateRepeatVisibility(boolean visibility) {
        // Only the layout of the active mode follows the switch. The other mode's layout is left
        // as the toggle handlers set it.
        if (simpleToggle.isChecked())
            setSimpleVisible(visibility);
        else
            setAdvancedVisible(visibility);

        // The mode toggles are shown only for origin 3 while repeat is on.
        advancedToggle.setVisibility(origin == 3 && visibility ? View.VISIBLE : View.GONE);
        simpleToggle.setVisibility(origin == 3 && visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * show simple options
     *
     * @param visibility whether the simple options are shown
     */
    private void setSimpleVisible(boolean visibility) {
        simpleLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the activity reference. onCreateDialog fetches it again when the dialog is
        // rebuilt.
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The host activity must implement NoteSaveListener. A failed cast is rethrown as a
            // ClassCastException with a message.
            listener = (NoteSaveListener) getActivity();
        } catch (Exception e) {
            throw new ClassCastException(requireContext().toString() + " must implement RepeatDialogInteractionListener");
        }

        calendar = Calendar.getInstance();
        formatter = DateFormats.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Inflated with no parent because AlertDialog supplies the container for the view.
        @SuppressLint("InflateParams") View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_repeat_options, null);
        simpleLayout = rootView.findViewById(R.id.repeat_option_simple);
        advancedLayout = rootView.findViewById(R.id.repeat_option_advance);
        // Both mode layouts reuse the same child ids, so the lookups are scoped to each layout to
        // get the right widgets.
        simpleRepeatNumber = simpleLayout.findViewById(R.id.et_repeat_number);
        simpleUnitSpinner = simpleLayout.findViewById(R.id.sp_repeat_unit);
        advancedRepeatNumber = advancedLayout.findViewById(R.id.et_repeat_number);
        advancedUnitSpinner = advancedLayout.findViewById(R.id.sp_repeat_unit);
        repStartField = rootView.findViewById(R.id.et_rep_start);
        repEndField = rootView.findViewById(R.id.et_rep_end);
        countingSpinner = rootView.findViewById(R.id.sp_counting);
        startLabel = rootView.findViewById(R.id.tv_rep_start);
        endLabel = rootView.findViewById(R.id.tv_rep_end);
        repeatSwitch = rootView.findViewById(R.id.sw_repeat);
        simpleToggle = rootView.findViewById(R.id.tg_simple);
        advancedToggle = rootView.findViewById(R.id.tg_advance);

        // Seven boxes in Sunday-first order, matching dayCodes indexes 1 to 7.
        dayCheckBoxes = new AppCompatCheckBox[7];
        dayCheckBoxes[0] = rootView.findViewById(R.id.cb_rep_0);
        dayCheckBoxes[1] = rootView.findViewById(R.id.cb_rep_1);
        dayCheckBoxes[2] = rootView.findViewById(R.id.cb_rep_2);
        dayCheckBoxes[3] = rootView.findViewById(R.id.cb_rep_3);
        dayCheckBoxes[4] = rootView.findViewById(R.id.cb_rep_4);
        dayCheckBoxes[5] = rootView.findViewById(R.id.cb_rep_5);
        dayCheckBoxes[6] = rootView.findViewById(R.id.cb_rep_6);

        readArguments(savedInstanceState);
        if (origin == 3) initDayCodes();
        setupViews();

        builder.setView(rootView);
        builder.setPositiveButton(R.string.btn_ok, this::onPositiveClick)
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                });
        return builder.create();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // The two toggles behave as an exclusive pair. Checking one sets the other to the opposite
        // state, and that callback then sets the first to the state it already has, which does not
        // notify again, so the loop stops.
        switch (compoundButton.getId()) {
            case R.id.tg_simple:
                Utils.logDebug("toggle Simple " + state);
                setSimpleVisible(state);
                advancedToggle.setChecked(!state);
                break;
            case R.id.tg_advance:
                Utils.logDebug("toggle Advance " + state);
                setAdvancedVisible(state);
                simpleToggle.setChecked(!state);
                break;
            case R.id.sw_repeat:
                updateRepeatVisibility(state);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the end field opens a picker. The start field has no click listener.
        switch (view.getId()) {
            case R.id.et_rep_end:
                showEndDatePicker();
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only the date parts change, so the time of day left by showEndDatePicker is kept.
        // Displayed text is refreshed from the new value.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        repeatEnd = calendar.getTimeInMillis();
        updateDateField(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Uses the same visibility rule as restoreAdvancedSelection: position 0 shows the count
        // fields and position 1 shows the dates.
        updateCountVisibility(position == 0);
        updateDateVisibility(position == 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
