package com.galmevan.android.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, keyed by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * Returns the purchase of the given SKU, or null if the user does not own it.
     */
    public Purchase getPurchase(final String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns all owned purchases, in the order they were added.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Adds a purchase, replacing an earlier one of the same SKU.
     */
    public void addPurchase(final Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
