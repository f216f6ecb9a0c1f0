/*
 * Seeds the database with a given number of notes, starts MainActivity and reads the dialog
 * Robolectric recorded last. The tests check that the rate prompt appears only above 20 notes and
 * that its answer is stored in AppPreferences and logged to analytics. start() polls because the
 * answer is posted from MainActivity's note count thread.
 */
package com.zallera.dreamie_planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.DreamieDatabase;
import com.zallera.dreamie_planner.data.EventDao;
import com.zallera.dreamie_planner.data.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Executors;

/** The rate prompt at start: shown above 20 notes until answered; the answer is stored and logged. */
public class RatePromptTest extends AppTest {

    private void addNotes(int count) throws Exception {
        EventDao dao = DreamieDatabase.getInstance(RuntimeEnvironment.getApplication()).eventDao();
        // Inserts on a separate thread and blocks on get(), so every row exists before
        // MainActivity counts them.
        Executors.newSingleThreadExecutor().submit(() -> {
            for (int i = 0; i < count; i++) {
                Event note = new Event();
                note.setTitle("note " + i);
                dao.insertEvent(note);
            }
        }).get();
    }

    /** Starts MainActivity and gives its note count thread time to post the answer. */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 20 times, 100 ms apart, about two seconds. It stops as soon as any
        // AlertDialog has been recorded.
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(100);
            flush();
        }
        return activity;
    }

    private AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is not an AlertDialog, or that was shown and then dismissed, reads as
        // none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void noThanksIsStoredAndLoggedAndNotAskedAgain() throws Exception {
        addNotes(21);
        start();
        AlertDialog dialog = shownDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        flush();
        // The refusal sets the same flag that rating sets.
        assertTrue(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).isRequestRating());
        List<android.util.Pair<String, Bundle>> events =
                FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        android.util.Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("select_content", last.first);
        assertEquals("no, thanks", last.second.getString("item_name"));

        // Clears the recorded dialog so the first start's prompt is not taken for a new one.
        ShadowDialog.reset();
        start();
        assertNull(shownDialog());
    }

    @Test
    public void rateOpensTheStorePageOfTheApp() throws Exception {
        addNotes(21);
        MainActivity activity = start();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        flush();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=com.zallera.dreamie_planner", sent.getDataString());
        // Choosing to rate also stores the answer.
        assertTrue(AppPreferences.getInstance(activity).isRequestRating());
    }

    @Test
    public void twentyNotesAreNotEnough() throws Exception {
        // 20 is the boundary; the tests above add 21 and get the prompt.
        addNotes(20);
        start();
        assertNull(shownDialog());
        assertFalse(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).isRequestRating());
    }
}
