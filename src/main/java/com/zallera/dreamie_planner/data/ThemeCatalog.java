/*
 * Builds the app's theme lists and resolves theme names to Android style resources, and
 * ThemeLoadTask loads them off the UI thread. That task builds basic style items and paid pack
 * items through the shared ThemeCatalog singleton. When an Inventory is given, it prices the items
 * from store details and marks purchases, and it deletes stored backgrounds of unpurchased themes
 * unless a purchase made before the offer cutoff is found. Without an inventory, it keeps only the
 * pack themes with a cached background file. On the UI thread it then appends both lists to the
 * adapter's backing list and enables the action callback only if such an offer purchase was found.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.custom.ThemeAdapter;
import com.zallera.dreamie_planner.billing.Inventory;
import com.zallera.dreamie_planner.billing.Purchase;
import com.zallera.dreamie_planner.billing.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeCatalog {
    /**
     * Basic theme names; their count is what getThemeCount reports (9), and createItem sets
     * forPurchase to true only for names in this array.
     */
    private static final String[] styleNames = new String[]{
            "Light",
            "Dark",
            "Polar Bear",
            "Navy",
            "Autumn",
            "Little House",
            "Dogwood",
            "Watercolor",
            "Watercolorful"
    };
    /**
     * Pack theme names, paired by index with themeIds in buildPackItems, so both arrays must keep
     * the same length and order.
     */
    private static final String[] packNames = new String[]{
            "Spring Boat",
            "Chinchilla",
            "Kitten BFF",
            "Lil Dog",
            "Night Camping",
            "Penguins",
            "Landscape Sunset",
            "Sweet Ice Cream",
            "Floral",
            "Love",
            "Lambretta",
            "Scone",
            "Vacay Cat",
            "School Girl",
            "Forest",
            "Happy Winter",
            "Space",
            "Rose",
            "Summer Beach",
            "IceCream",
            "Easter"
    };
    /**
     * Purchase SKUs in reverse order of packNames: index 0 pairs "Spring Boat" with "theme_021",
     * and index 20 pairs "Easter" with "theme_001".
     */
    private static final String[] themeIds = new String[]{
            "theme_021",
            "theme_020",
            "theme_019",
            "theme_018",
            "theme_017",
            "theme_016",
            "theme_015",
            "theme_014",
            "theme_013",
            "theme_012",
            "theme_011",
            "theme_010",
            "theme_009",
            "theme_008",
            "theme_007",
            "theme_006",
            "theme_005",
            "theme_004",
            "theme_003",
            "theme_002",
            "theme_001"
    };
    /**
     * Created eagerly when the class loads, so getInstance's null branch only matters if this
     * field is cleared.
     */
    private static ThemeCatalog instance = new ThemeCatalog();

    /**
     * Return input color with alpha 165
     *
     * @param color - input color
     * @return - semi-transparent version of input color
     */
    public static int dimColor(int color) {
        // For example, 0xFF336699 becomes 0xA5336699: the RGB channels are kept and alpha becomes
        // 165 (0xA5).
        return withAlpha(color, 165);
    }

    /**
     * Convert color with alpha
     *
     * @param color      - input color
     * @param colorAlpha - input alpha
     * @return - new RGBA color value
     */
    public static int withAlpha(int color, int colorAlpha) {
        // Splits out the RGB channels and rebuilds the color with the given alpha, discarding the
        // input's own alpha.
        int[] rgb = new int[]{
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        };
        return Color.argb(colorAlpha, rgb[0], rgb[1], rgb[2]);
    }


    private ThemeCatalog() {

    }

    /**
     * Builds one item per entry in styleNames, in array order.
     */
    private List<AppTheme> buildStyleItems(Context context) {
        List<AppTheme> result = new ArrayList<>();
        for (String name : styleNames) {
            AppTheme item = createItem(context, name);
            result.add(item);
        }
        return result;
    }

    /**
     * Get working instance, create if not exist
     */
    public static ThemeCatalog getInstance() {
        // Lazily recreates the singleton if it is missing; there is no synchronization, so
        // concurrent first calls could each create one.
        if (null == instance) {
            instance = new ThemeCatalog();
        }
        return instance;
    }

    /**
     * @return purchase SKU for theme pack
     */
    public String getPackSku() {
        return "pack_001";
    }

    /**
     * @return special offer timestamp
     */
    private long getSpecialOfferCutoff() {
        // Compared against Purchase.getPurchaseTime() in applyInventory to decide whether a pack
        // purchase counts as the special offer.
        return Long.parseLong("1519966800000");
    }

    /**
     * Return integer value of app theme
     *
     * @param context  - current working context
     * @param noAction - true to load theme with action bar, false for the no action bar variant
     * @return - theme related integer
     */
    public int getThemeStyle(Context context, boolean noAction) {
        // current theme
        String themeName = AppPreferences.getInstance(context).getCurrentTheme();
        // The stored theme name goes through getStyleResource, so an unrecognized or unmapped name
        // falls back to the Light style.
        return getStyleResource(themeName, noAction);
    }

    /**
     * Return total number of available themes
     *
     * @return number of existing themes
     */
    public int getThemeCount() {
        // Counts only the basic styles, not the pack themes.
        return styleNames.length;
    }

    /**
     * Maps a theme name to its style resource: hasAction picks the variant with an action bar,
     * otherwise the _NoActionBar variant. For example, ("Navy", false) returns
     * R.style.Navy_NoActionBar. A null theme throws NullPointerException from the string switch.
     */
    public int getStyleResource(String theme, boolean hasAction) {
        switch (theme) {
            case "Spring Boat":
                return hasAction ? R.style.SpringBoat : R.style.SpringBoat_NoActionBar;
            case "Chinchilla":
                return hasAction ? R.style.Chinchilla : R.style.Chinchilla_NoActionBar;
            case "Lil Dog":
                return hasAction ? R.style.LilDog : R.style.LilDog_NoActionBar;
            case "Night Camping":
                return hasAction ? R.style.NightCamping : R.style.NightCamping_NoActionBar;
            case "Penguins":
                return hasAction ? R.style.Penguins : R.style.Penguins_NoActionBar;
            case "Landscape Sunset":
                return hasAction ? R.style.LandscapeSunset : R.style.LandscapeSunset_NoActionBar;
            case "Floral":
                return hasAction ? R.style.Floral : R.style.Floral_NoActionBar;
            case "Love":
                return hasAction ? R.style.Love : R.style.Love_NoActionBar;
            case "Sweet Ice Cream":
                return hasAction ? R.style.SweetIceCream : R.style.SweetIceCream_NoActionBar;
            case "Autumn":
                return hasAction ? R.style.Autumn : R.style.Autumn_NoActionBar;
            case "Watercolorful":
                return hasAction ? R.style.Watercolorful : R.style.Watercolorful_NoActionBar;
            case "Watercolor":
                return hasAction ? R.style.Watercolor : R.style.Watercolor_NoActionBar;
            case "Dark":
                return hasAction ? R.style.DarkTheme : R.style.DarkTheme_NoActionBar;
            case "Dogwood":
                return hasAction ? R.style.Dogwood : R.style.Dogwood_NoActionBar;
            case "Navy":
                return hasAction ? R.style.Navy : R.style.Navy_NoActionBar;
            case "Lambretta":
                return hasAction ? R.style.Lambretta : R.style.Lambretta_NoActionBar;
            case "Scone":
                return hasAction ? R.style.Scone : R.style.Scone_NoActionBar;
            case "Polar Bear":
                return hasAction ? R.style.PolarBear : R.style.PolarBear_NoActionBar;
            case "Rose":
                return hasAction ? R.style.Rose : R.style.Rose_NoActionBar;
            case "Easter":
                return hasAction ? R.style.Easter : R.style.Easter_NoActionBar;
            case "Little House":
                return hasAction ? R.style.LittleHouse : R.style.LittleHouse_NoActionBar;
            case "Forest":
                return hasAction ? R.style.Forest : R.style.Forest_NoActionBar;
            case "Happy Winter":
                return hasAction ? R.style.HappyWinter : R.style.HappyWinter_NoActionBar;
            case "Space":
                return hasAction ? R.style.Space : R.style.Space_NoActionBar;
            case "Vacay Cat":
                return hasAction ? R.style.VacayCat : R.style.VacayCat_NoActionBar;
            case "Kitten BFF":
                return hasAction ? R.style.KittenBFF : R.style.KittenBFF_NoActionBar;
            case "School Girl":
                return hasAction ? R.style.SchoolGirl : R.style.SchoolGirl_NoActionBar;
            case "Summer Beach":
                return hasAction ? R.style.SummerBeach : R.style.SummerBeach_NoActionBar;
            case "IceCream":
                return hasAction ? R.style.IceCream : R.style.IceCream_NoActionBar;
        }
        // Any name without a case lands here, including "Light", which has no case of its own, so
        // ("Light", true) yields R.style.LightTheme.
        return hasAction ? R.style.LightTheme : R.style.LightTheme_NoActionBar;
    }

    /**
     * Create theme item
     *
     * @param context   - current working context
     * @param styleName - resources style name
     * @return - app theme item
     */
    public AppTheme createItem(Context context, String styleName) {
        List<String> styleItems = Arrays.asList(styleNames);
        int styleIndex = styleItems.indexOf(styleName);
        // true for the basic style themes
        boolean forPurchase = styleIndex > -1;
        // The no-action-bar style variant is always used for items, whatever the caller's layout.
        int style = getStyleResource(styleName, false);
        // The label starts empty; applyInventory later fills it with the store price when details
        // exist.
        return new AppTheme(context, styleName, "", style, forPurchase);
    }

    /**
     * Return purchase items for theme pack
     *
     * @param context - current working context
     * @return list of pack theme items with their SKU
     */
    public List<AppTheme> buildPackItems(Context context) {
        List<AppTheme> availableItems = new ArrayList<>();

        // Relies on packNames and themeIds having equal length; a longer packNames would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < packNames.length; i++) {
            String themeName = packNames[i];
            AppTheme item = createItem(context, themeName);
            // Set after construction, so every pack item carries the SKU at the same index as its
            // name.
            item.purchaseSku = themeIds[i];
            availableItems.add(item);
        }

        return availableItems;
    }

    /**
     * Helper class to collect and format data
     */
    public static class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak references let the activity, adapter, list, inventory and callback be garbage
         * collected while the task runs; each is re-checked for null before use.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<ThemeAdapter> viewRef;
        private final WeakReference<List<AppTheme>> listRef;
        private final WeakReference<Inventory> inventoryRef;
        private final WeakReference<ActionModeCallback> callbackRef;
        private final ThemeCatalog catalog;
        /**
         * The pack item, held strongly; applyInventory sets its price label and purchase data from
         * the pack SKU.
         */
        private final AppTheme item;
        private List<AppTheme> styleItems;
        private List<AppTheme> packItems;
        /**
         * Set only in applyInventory when a pack purchase predates the offer cutoff; it stops the
         * deletion of unpurchased backgrounds and drives the callback's enabled state.
         */
        private boolean specialFound;

        public ThemeLoadTask(Context hostActivity, ThemeAdapter adapter, List<AppTheme> styleItems, Inventory inventory, ActionModeCallback callback, AppTheme item) {
            super();
            contextRef = new WeakReference<>(hostActivity);
            viewRef = new WeakReference<>(adapter);
            listRef = new WeakReference<>(styleItems);
            inventoryRef = new WeakReference<>(inventory);
            callbackRef = new WeakReference<>(callback);
            this.item = item;
            catalog = ThemeCatalog.getInstance();
        }

        /**
         * Removes the stored data of the given themes
         * @param context       - current working context
         * @param skuArray      - array of theme names
         */
        private void consumeSkus(Context context, String[] skuArray) {
            // Passes each entry, a theme name collected in applyInventory, to ThemeBackgrounds to
            // delete that theme's stored data.
            ThemeBackgrounds backgrounds = ThemeBackgrounds.getInstance(context);
            for (String sku : skuArray) {
                backgrounds.deleteUnpurchasedThemes(context, sku);
            }
        }

        /**
         * Load up billing info and publish it
         *
         * @param context         - current working context
         * @param purchaseService - billing service instance
         */
        private void applyInventory(Context context, Inventory purchaseService) {
            // Checks the whole-pack SKU first, so an owned pack skips the per-theme pricing and
            // cleanup below.
            String packSku = catalog.getPackSku();
            SkuDetails packDetails = purchaseService.getSkuDetails(packSku);

            Utils.logDebug("QueryInventoryFinishedListener PACK " + packDetails);

            if (null != packDetails) {
                item.label = packDetails.getPrice();
                // log pack purchase state
                Utils.logDebug("Purchase PACK " + purchaseService.hasPurchase(packSku));

                // Only a purchased pack attaches purchase data to item; otherwise item keeps just
                // the price label.
                if (purchaseService.hasPurchase(packSku)) {
                    Purchase purchase = purchaseService.getPurchase(packSku);
                    item.setPurchase(purchase);
                }
            }

            // When item still has no purchase info, each pack theme is checked on its own against
            // the inventory.
            if (!item.hasPurchaseInfo()) {
                AppTheme[] themeItems = packItems.toArray(new AppTheme[0]);
                List<String> removeItems = new ArrayList<>();
                // Walks a snapshot array from the end so that removals by index from packItems do
                // not shift the positions still to be visited.
                for (int i = themeItems.length - 1; i >= 0; i--) {
                    AppTheme themeItem = themeItems[i];

                    // get locked purchase details
                    SkuDetails details = purchaseService.getSkuDetails(themeItem.purchaseSku);

                    Utils.logDebug("QueryInventoryFinishedListener " + themeItem.purchaseSku + " " + details);

                    if (null != details) {
                        String message = "Purchase " + themeItem.purchaseSku + " " + purchaseService.hasPurchase(themeItem.purchaseSku);
                        Utils.logDebug(message);
                        // item price from store
                        themeItem.label = details.getPrice();

                        if (purchaseService.hasPurchase(themeItem.purchaseSku)) {
                            Purchase purchase = purchaseService.getPurchase(themeItem.purchaseSku);
                            // update this item with purchase info
                            themeItem.setPurchase(purchase);
                            // A purchased theme is moved to the front of packItems so owned themes
                            // are listed first.
                            packItems.remove(i);
                            packItems.add(0, themeItem);

                            // Only the first qualifying purchase is recorded, because
                            // item.hasPurchaseInfo() becomes true once setPurchaseInfo runs.
                            if (purchase.getPurchaseTime() < catalog.getSpecialOfferCutoff() && !item.hasPurchaseInfo()) {
                                item.setPurchaseInfo(purchase);
                                specialFound = true;
                                Utils.logDebug("setSpecialPurchase " + purchase.getPurchaseTime());
                            }
                        } else {
                            // Unpurchased themes stay listed with their price, but their names are
                            // queued for background deletion.
                            removeItems.add(themeItem.themeName);
                        }
                    } else {
                        // A theme the store returns no details for is dropped from the list
                        // entirely.
                        packItems.remove(i);
                    }

                }
                // remove all items that were not purchased
                if (!specialFound && removeItems.size() > 0) {
                    consumeSkus(context, removeItems.toArray(new String[0]));
                }
            }

        }

        /**
         * Collect and initialize local theme array
         *
         * @param context - current working context
         */
        private void checkLocalThemes(Context context) {
            // Offline path: a pack theme counts as owned if any of its four background variants is
            // cached on the device.
            AppTheme[] all = packItems.toArray(new AppTheme[0]);
            ThemeBackgrounds payload = ThemeBackgrounds.getInstance(context);
            for (int i = all.length - 1; i >= 0; i--) {
                boolean isPurchased = false;
                AppTheme item = all[i];
                // Tries suffixes 0 to 3 for the theme's dark or light flavor, and stops at the
                // first cached file.
                for (byte path = 0; path < 4; path++) {
                    String theme = payload.getThemeSuffix(path, item.isDark());
                    String fullTheme = item.themeName + theme;
                    if (payload.hasCachedFile(context, fullTheme, false)) {
                        isPurchased = true;
                        break;
                    }
                }
                // Themes without a cached file are removed; the rest are marked premium.
                if (!isPurchased) {
                    packItems.remove(i);
                } else {
                    item.markPremium();
                }
            }
            Utils.logDebug("Loaded themes " + packItems.size());
        }

        /**
         * Add collected items to list, and update UI
         */
        private void publishResults() {
            ThemeAdapter list = viewRef.get();
            List<AppTheme> target = listRef.get();

            // Does nothing if the adapter or the backing list has been collected, so results are
            // lost rather than published to a dead view.
            if (null != list && null != target) {
                if (null != styleItems) {
                    target.addAll(styleItems);
                    // The insert ranges assume the target list was empty before: style rows start
                    // at 0 and pack rows follow at styleItems.size().
                    list.notifyItemRangeInserted(0, styleItems.size());
                }

                if (null != packItems) {
                    target.addAll(packItems);
                    list.notifyItemRangeInserted(styleItems.size(), packItems.size());
                }
            }
        }

        /**
         * gather required data in background mode
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; if the context is gone, no lists are built and
            // styleItems and packItems stay null.
            Context context = contextRef.get();
            Inventory purchaseService = inventoryRef.get();

            if (null != context) {
                styleItems = catalog.buildStyleItems(context);
                packItems = catalog.buildPackItems(context);

                // A missing inventory, whether never given or already collected, falls back to the
                // local cache check instead of the store data.
                if (null == purchaseService) {
                    checkLocalThemes(context);
                } else {
                    applyInventory(context, purchaseService);
                }
            }

            return null;
        }

        /**
         * Update UI on finish
         */
        @Override
        protected void onPostExecute(Void result) {
            ThemeAdapter list = viewRef.get();
            ActionModeCallback actionCallback = callbackRef.get();

            // Runs on the UI thread; results are published only if the task was not cancelled and
            // both the adapter and the callback still exist.
            if (!isCancelled() && null != list && null != actionCallback) {

                publishResults();
                // The callback is enabled only when an offer purchase was found in applyInventory;
                // the offline path always leaves it disabled.
                actionCallback.setEnabled(specialFound);
            }

        }
    }
}
