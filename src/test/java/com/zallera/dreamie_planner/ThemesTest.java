/*
 * Opens ThemeActivity against a stubbed storage folder and a stubbed billing service. It checks
 * the gallery rows, the preview fragment, applying a theme and an unpaid pack purchase. Rows are
 * reached through row(), which scrolls and idles the main looper so the adapter binds them.
 * Expected colours are resolved from the theme styles by color() rather than written down.
 * Asynchronous results are awaited with waitFor(), and analytics are read back from the last
 * logged event.
 */
package com.zallera.dreamie_planner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallera.dreamie_planner.custom.MonthGridView;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Theme screen: gallery, preview, apply and the unpaid purchase of a pack theme.
 */
public class ThemesTest extends AppTest {
    // Gallery rows: the 9 style themes first, then the 21 pack themes in catalog order.
    private static final int DARK = 1, POLAR_BEAR = 2, NAVY = 3, SPRING_BOAT = 9;
    /**
     * Set by openGallery(); every test opens its own activity.
     */
    private ThemeActivity activity;
    private RecyclerView list;

    @Before
    public void setUpServices() throws Exception {
        // Every test starts with storage at stubs/storage and the store available. Single tests
        // override one of these before opening the gallery.
        System.setProperty("firebase.storage.dir", "stubs/storage");
        InAppBillingService.getInstance().setAvailable(true);
    }

    private void openGallery() {
        activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        flush();
        list = activity.findViewById(R.id.rv_themes);
    }

    /** The row at position, bound by the gallery's own adapter. */
    private View row(int position) {
        // Scrolling and then idling the looper binds the position even when it starts off screen.
        // findViewHolderForAdapterPosition returns null for an unbound position, and the assert
        // reports which one.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View openPreview(int position) {
        openGallery();
        // A row click opens the preview fragment tagged themePreview; requireView() throws if it
        // has no view yet.
        row(position).performClick();
        shadowOf(getMainLooper()).idle();
        return ((ThemePreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("themePreview"))
                .requireView();
    }

    /** Runs the main looper, the clock and the app's threads until done is true. */
    private void waitFor(BooleanSupplier done) {
        // Runs up to 100 rounds of 50 ms of looper time, about five seconds of clock; the final
        // assert fails if the condition is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            flush();
        }
        assertTrue(done.getAsBoolean());
    }

    private int color(int style, int attr) {
        TypedValue value = new TypedValue();
        // A fresh Theme with only this style applied, so the value comes from that style and not
        // from the activity's current theme.
        android.content.res.Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(style, true);
        theme.resolveAttribute(attr, value, true);
        return value.data;
    }

    private void keepFile(String name) throws Exception {
        // Creates an empty file under the app's files folder with the given name.
        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name)).close();
    }

    private Bundle lastEvent() {
        List<android.util.Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getEvents();
        // Returns only the parameters of the newest event, not its name.
        return events.get(events.size() - 1).second;
    }

    @Test
    public void galleryListsEveryThemeInItsColoursWithPrices() throws Exception {
        keepFile("Forest_bg1.png");
        openGallery();

        // 9 style themes plus 21 pack themes.
        assertEquals(30, list.getAdapter().getItemCount());
        View light = row(0), dark = row(DARK), navy = row(NAVY);
        // Only the first row, the current theme, shows the check.
        assertEquals(View.VISIBLE, light.findViewById(R.id.img_theme_check).getVisibility());
        assertEquals(View.GONE, dark.findViewById(R.id.img_theme_check).getVisibility());
        assertEquals("", text(dark, R.id.tv_theme_price));
        assertEquals("Navy", text(navy, R.id.tv_theme_title));
        assertEquals(activity.getString(R.string.label_free), text(navy, R.id.tv_theme_price));
        int navyBg = color(R.style.Navy, R.attr.bgColor);
        // Navy's background must differ from the light theme's, so matching it proves the row's
        // colour comes from Navy.
        assertNotEquals(color(R.style.LightTheme, R.attr.bgColor), navyBg);
        assertEquals(navyBg, ((ColorDrawable) navy.getBackground()).getColor());
        assertEquals(color(R.style.Navy, R.attr.actionIconColor),
                ((TextView) navy.findViewById(R.id.tv_theme_title)).getCurrentTextColor());
        View springBoat = row(SPRING_BOAT);
        assertEquals("Spring Boat", text(springBoat, R.id.tv_theme_title));
        assertEquals("$0.99", text(springBoat, R.id.tv_theme_price));
        // The store holds no purchase of Forest, so its kept background is removed.
        assertFalse(new File(activity.getFilesDir(), "Forest_bg1.png").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowReboundBeforeItsPreviewLoadsShowsOnlyTheNewTheme() throws Exception {
        openGallery();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        // The holder is bound to Polar Bear and rebound to row 0 before the main looper runs.
        // Anything the first binding posts therefore arrives after the rebind, and row 0 must
        // still show no background image.
        adapter.bindViewHolder(holder, POLAR_BEAR);
        joinAppThreads();
        adapter.bindViewHolder(holder, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.img_theme_bg).getVisibility());
    }

    @Test
    public void withoutStoreOnlyPackThemesWithKeptFilesAreListed() throws Exception {
        InAppBillingService.getInstance().setAvailable(false);
        keepFile("Forest_bg2.png");
        openGallery();

        // With the store off, the list holds the 9 style themes plus Forest alone, whose file is
        // kept, at position 9 right after them.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Forest", text(row(9), R.id.tv_theme_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDrawsMonthInThemeWithBackgroundFromStorage() {
        // Robolectric's native runtime sets up its JNI class references at the first image decode;
        // on one of the app's own threads that can abort the JVM, so the first decode runs here.
        BitmapFactory.decodeFile("stubs/storage/themes/Autumn_preview.png");
        View preview = openPreview(POLAR_BEAR);
        View loading = preview.findViewById(R.id.pg_theme_loading);
        MonthGridView grid = preview.findViewById(R.id.gv_monthly);
        // The preview is ready once the loading spinner is gone and the month grid has its
        // adapter.
        waitFor(() -> loading.getVisibility() == View.GONE && grid.getAdapter() != null);

        assertEquals("Polar Bear", text(preview, R.id.tv_theme_title_preview));
        assertEquals(color(R.style.PolarBear, R.attr.bgColor), ((ColorDrawable) preview.getBackground()).getColor());
        ListAdapter days = grid.getAdapter();
        // Six rows of seven days.
        assertEquals(42, days.getCount());
        Calendar now = Calendar.getInstance();
        int today = days.getCount();
        for (int i = 0; i < days.getCount(); i++) {
            CalendarDay day = (CalendarDay) days.getItem(i);
            // Only cells inside the month may match, because days from the neighbouring months at
            // either end can repeat the same number.
            if (day.inMonth && day.day == now.get(Calendar.DATE)) {
                today = i;
            }
        }
        TextView todayView = days.getView(today, null, grid).findViewById(R.id.tv_grid_day);
        assertEquals(color(R.style.PolarBear, R.attr.colorAccent), todayView.getCurrentTextColor());
        assertNotNull(((ImageView) preview.findViewById(R.id.img_theme_preview)).getDrawable());
        // The preview's background is cached under the theme's title.
        assertTrue(new File(activity.getCacheDir(), "Polar Bear_bg.png").exists());
        // It fills the screen's width, and its X closes it alone.
        assertEquals(activity.getWindow().getDecorView().getWidth(), preview.getWidth());
        // The first home press closes only the preview; the second finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        flush();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("themePreview"));
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyingFreeThemeSavesItAndRestartsAppInIt() throws Exception {
        View preview = openPreview(NAVY);
        preview.findViewById(R.id.btn_theme_apply).performClick();
        // Applying ends by finishing the activity, so the test waits on isFinishing().
        waitFor(activity::isFinishing);

        assertEquals("Navy", AppPreferences.getInstance(activity).getCurrentTheme());
        assertTrue(new File(activity.getFilesDir(), "Navy_bg.png").exists());
        assertEquals("Navy", lastEvent().getString("theme"));
        assertEquals("apply", lastEvent().getString("item_name"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(restart.getComponent().getClassName());
        Activity restarted = Robolectric.buildActivity(main, restart).setup().get();
        TypedValue value = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.bgColor, value, true);
        // The restarted activity resolves bgColor to Navy's value.
        assertEquals(color(R.style.Navy, R.attr.bgColor), value.data);
        // Its menu opens the theme screen again.
        shadowOf(restarted).clickMenuItem(R.id.action_themes);
        assertEquals(ThemeActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadLeavesThemeUnapplied() {
        // A storage folder that does not exist makes the download fail.
        System.setProperty("firebase.storage.dir", "stubs/missing");
        View preview = openPreview(NAVY);
        preview.findViewById(R.id.btn_theme_apply).performClick();
        // The failure shows up as the insufficient memory toast.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.toast_insufficient_memory)));

        assertFalse(activity.isFinishing());
        // The theme stays Light and no Navy file is written.
        assertEquals("Light", AppPreferences.getInstance(activity).getCurrentTheme());
        assertFalse(new File(activity.getFilesDir(), "Navy_bg.png").exists());
    }

    @Test
    public void packThemeStaysLockedWhenStoreAnswersUnpaid() {
        View preview = openPreview(SPRING_BOAT);
        Button apply = preview.findViewById(R.id.btn_theme_apply);
        // For a pack theme, the apply button shows the price.
        assertEquals("$0.99", apply.getText().toString());

        apply.performClick();
        flush();

        assertEquals("Spring Boat", lastEvent().getString("theme"));
        assertEquals("purchase", lastEvent().getString("item_name"));
        // After the unpaid answer, the button stays enabled with its price, the theme is unchanged
        // and no activity is started.
        assertTrue(apply.isEnabled());
        assertEquals("$0.99", apply.getText().toString());
        assertEquals("Light", AppPreferences.getInstance(activity).getCurrentTheme());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
