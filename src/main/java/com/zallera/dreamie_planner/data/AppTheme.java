/*
 * Describes one selectable theme: its colors are attributes resolved against a Resources.Theme
 * built from a style id, kept with dark, premium and purchase state. The five-argument constructor
 * sets up the context and theme that the color getters read. The SKU-only constructor sets just
 * purchaseSku, so the color getters and getPrimaryDarkColor need an instance from the other
 * constructor.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.billing.Purchase;

public class AppTheme {
    private boolean premium, dark;
    private Purchase purchase;
    private Context context;
    private Resources.Theme theme;
    public String themeName, purchaseSku, label;
    public Drawable background;

    AppTheme(Context context, String themeName, String sku, int themeId, boolean dark) {
        this.context = context;
        this.themeName = themeName;
        this.purchaseSku = sku;
        this.dark = dark;
        this.theme = context.getResources().newTheme();
        // force true lets this style's values override any already present in the new theme.
        theme.applyStyle(themeId, true);
    }

    public AppTheme(String sku) {
        this.purchaseSku = sku;
    }

    public int getBgColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.bgColor, value, true);
        // resolveRefs true follows attribute references, so data holds the final value rather than
        // a reference.
        return value.data;
    }

    public int getContentBackgroundColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.contentBackground, value, true);
        return value.data;
    }

    public int getTextColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.textColor, value, true);
        return value.data;
    }

    public int getPrimaryDarkColor() {
        // A theme named exactly "Dark" (the check is case-sensitive) skips the colorPrimaryDark
        // attribute and uses a fixed color resource.
        if (themeName.equals("Dark")) {
            return ContextCompat.getColor(context, R.color.dark_colorFont_hint);
        } else {
            TypedValue value = new TypedValue();
            theme.resolveAttribute(R.attr.colorPrimaryDark, value, true);
            return value.data;
        }
    }

    public int getGridIconColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.gridIconColor, value, true);
        return value.data;
    }

    public int getPrimaryColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    public int getActionIconColor() {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.actionIconColor, value, true);
        return value.data;
    }

    public boolean isDark() {
        return dark;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean hasPurchaseInfo() {
        // True when a purchase is stored for this theme.
        return purchase != null;
    }

    void markPremium() {
        // One-way: nothing here sets premium back to false.
        premium = true;
    }

    /**
     * Stores the purchase without the SKU check that setPurchase applies.
     */
    void setPurchaseInfo(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setPurchase(Purchase purchase) {
        // A purchase for another SKU clears any stored one, and hasPurchaseInfo then returns
        // false. Example: purchaseSku "a" with a purchase for "b" leaves purchase null.
        if (purchase.getSku().equals(purchaseSku)) {
            this.purchase = purchase;
            Utils.logDebug("setPurchase " + purchase.getOrderId() + " " + purchase.getToken());
        } else {
            this.purchase = null;
        }
    }
}
