package com.zallera.dreamie_planner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.zallera.dreamie_planner.billing.BillingException;
import com.zallera.dreamie_planner.billing.Inventory;
import com.zallera.dreamie_planner.billing.Purchase;
import com.zallera.dreamie_planner.custom.ThemeAdapter;
import com.zallera.dreamie_planner.data.ActionModeCallback;
import com.zallera.dreamie_planner.data.AnalyticsLogger;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.AppTheme;
import com.zallera.dreamie_planner.data.ThemeCatalog;
import com.zallera.dreamie_planner.data.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme gallery: lists the themes with their store prices, previews the one tapped, buys a locked
 * one from the store and restarts the app in the one applied.
 */
public class ThemeActivity extends AppCompatActivity implements ActionModeCallback {
    private static final String PREVIEW_TAG = "themePreview";
    private final List<AppTheme> themes = new ArrayList<>();
    // Held here because ThemeLoadTask keeps only a weak reference to it.
    private Inventory inventory;
    private Toolbar toolbar;
    private boolean enabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeCatalog catalog = ThemeCatalog.getInstance();
        // The preview sets its own toolbar as the action bar, so this screen has none from the window.
        setTheme(catalog.getThemeStyle(this, false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        toolbar = findViewById(R.id.toolbar_theme);
        toolbar.setTitle(R.string.title_themes);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeAdapter adapter = new ThemeAdapter(this, themes, this);
        adapter.setSelectedTheme(AppPreferences.getInstance(this).getCurrentTheme());
        RecyclerView list = findViewById(R.id.rv_themes);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(adapter);

        List<String> skus = new ArrayList<>();
        skus.add(catalog.getPackSku());
        for (AppTheme item : catalog.buildPackItems(this)) {
            skus.add(item.purchaseSku);
        }
        try {
            inventory = InAppBillingService.getInstance().queryInventory(skus);
        } catch (BillingException e) {
            // Without the store, owned themes are those whose files are kept.
            Utils.logError(e.getMessage());
        }
        new ThemeCatalog.ThemeLoadTask(this, adapter, themes, inventory, this, new AppTheme(catalog.getPackSku()))
                .execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the preview is shown, its own handler takes its close button.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().findFragmentByTag(PREVIEW_TAG) == null) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean active) {
        enabled = active;
    }

    /**
     * A theme tapped in the list: preview it
     */
    @Override
    public void onAdd(AppTheme theme) {
        ThemePreviewFragment preview = ThemePreviewFragment.newInstance();
        preview.setTheme(theme);
        preview.show(getSupportFragmentManager(), PREVIEW_TAG);
    }

    /**
     * A locked theme: buy it from the store; the preview unlocks it or, unpaid, enables its button again
     */
    @Override
    public void onRemove(AppTheme theme) {
        AnalyticsLogger.getInstance(this).logPurchase(theme.themeName);
        Purchase purchase = null;
        try {
            purchase = InAppBillingService.getInstance().purchase(theme.purchaseSku);
        } catch (BillingException e) {
            Utils.logError(e.getMessage());
        }
        ThemePreviewFragment preview = (ThemePreviewFragment) getSupportFragmentManager().findFragmentByTag(PREVIEW_TAG);
        if (preview != null) {
            preview.onThemePurchased(purchase);
        }
    }

    /**
     * Apply: save the theme and restart the app in it
     */
    @Override
    public void onUpdate(AppTheme theme) {
        AppPreferences.getInstance(this).setCurrentTheme(theme.themeName, theme.isDark());
        AnalyticsLogger.getInstance(this).logThemeSelect(theme.themeName);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The preview took the action bar for its own toolbar: give it back to this screen's
     */
    @Override
    public void onFinish() {
        setSupportActionBar(toolbar);
    }
}
