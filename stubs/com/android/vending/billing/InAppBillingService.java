// Stand-in for the app store's in-app billing service (not rebuilt here). It lists every SKU asked
// for at one price and answers every purchase as unpaid; it holds no purchases except those a
// test records itself.
package com.android.vending.billing;

import com.zallera.dreamie_planner.billing.BillingException;
import com.zallera.dreamie_planner.billing.Inventory;
import com.zallera.dreamie_planner.billing.Purchase;
import com.zallera.dreamie_planner.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InAppBillingService {
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_UNPAID = 6;
    private static final InAppBillingService instance = new InAppBillingService();
    private final Map<String, Purchase> purchases = new HashMap<>();
    private boolean available = true;

    public static InAppBillingService getInstance() {
        return instance;
    }

    /** Details of the given SKUs and the purchases the store holds for them. */
    public synchronized Inventory queryInventory(List<String> skus) throws BillingException {
        if (!available) {
            throw new BillingException(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        }
        Inventory inventory = new Inventory();
        // This is formatted with the US locale, so every SKU shows "$0.99" whatever the device
        // locale. The store gives each SKU its own listed price in the buyer's currency.
        String price = NumberFormat.getCurrencyInstance(Locale.US).format(0.99);
        for (String sku : skus) {
            inventory.addSkuDetails(new SkuDetails(sku, price));
            if (purchases.containsKey(sku)) {
                inventory.addPurchase(purchases.get(sku));
            }
        }
        return inventory;
    }

    /** No payment can be made here: every purchase ends unpaid. */
    public Purchase purchase(String sku) throws BillingException {
        throw new BillingException(RESULT_UNPAID, "Payment not completed for " + sku);
    }

    /** For tests only: the store then reports this purchase. */
    public synchronized void recordPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** For tests: a store that can't be reached when false. */
    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }
}
