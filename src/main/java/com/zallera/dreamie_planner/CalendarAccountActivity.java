package com.zallera.dreamie_planner;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.custom.NoteAdapter;
import com.zallera.dreamie_planner.data.AccountInfo;
import com.zallera.dreamie_planner.data.AnalyticsLogger;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.CalendarSync;
import com.zallera.dreamie_planner.data.DialogCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a calendar: one of the device's accounts is chosen, then one of its writable
 * calendars, which is stored as the calendar to sync with.
 */
public class CalendarAccountActivity extends AppCompatActivity implements DialogCallback {
    private static final int REQUEST_ACCOUNT = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private final List<AccountInfo> calendars = new ArrayList<>();
    private final AccountInfo account = new AccountInfo();
    private NoteAdapter adapter;
    private Button connectButton;
    private TextView nameView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_account);
        setTitle(R.string.title_calendar_account);
        connectButton = findViewById(R.id.btn_connect);
        nameView = findViewById(R.id.txt_calendar_name);
        emptyView = findViewById(R.id.txt_no_calendars);
        RecyclerView list = findViewById(R.id.list_calendars);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NoteAdapter(calendars, this);
        list.setAdapter(adapter);
        connectButton.setOnClickListener(v -> chooseAccount());
        findViewById(R.id.btn_remove).setOnClickListener(v -> removeAccount());
        showConnection();
    }

    private void showConnection() {
        new CalendarSync.ConnectCalendarTask(this, connectButton, nameView).execute();
    }

    /**
     * Calendar access is asked for first; the account chooser opens once it is granted.
     */
    private void chooseAccount() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_ACCOUNT);
                return;
            }
        }
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null),
                REQUEST_ACCOUNT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == PERMISSIONS.length && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            chooseAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            account.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            account.accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            new CalendarSync.LoadEventsTask(this, adapter, emptyView, calendars, account).execute();
        }
    }

    @Override
    public void onSelect(int which, String item) {
        AccountInfo calendar = calendars.get(which);
        calendar.calendarName = item;
        AppPreferences preferences = AppPreferences.getInstance(this);
        preferences.saveAccount(calendar);
        preferences.setCalendarIdChanged(true);
        AnalyticsLogger.getInstance(this).logConnectAccount();
        showConnection();
    }

    private void removeAccount() {
        AppPreferences.getInstance(this).saveAccount(new AccountInfo());
        AnalyticsLogger.getInstance(this).logRemoveAccount();
        showConnection();
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onColorSelect(int which, String item) {
    }
}
